import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play from the main menu: the first runner, the tutorial (skipped), then level 1 run to its end; the result
 * screen shows the level's score, which the level table keeps, and level 2 opens.
 */
public class PlayTest {
    @Test
    public void levelOneRunsToItsResultAndOpensLevelTwo() throws Exception {
        Board board = Phone.toMainMenu();
        Phone.choose("Play");
        Phone.waitFor(() -> board.currentScreen == 15);
        Phone.key(-6);
        // the first play goes straight to the tutorial: a tip, then its banner, then the run
        Phone.waitFor(() -> board.gameState == 50);
        // Level 0 is the tutorial.
        assertEquals(0, board.currentLevel);
        Phone.key(-6);
        Phone.waitFor(() -> board.gameState == 42 && board.levelTransition);
        Phone.key(-5);
        Phone.key(-6);
        // skipped, the tutorial hands on to the level table, at level 1
        Phone.waitFor(() -> board.currentScreen == 14 && board.phase == 1);
        // Row 1 is level 1; row 0 is the tutorial.
        assertEquals(1, board.selectedItem);
        Phone.key(-5);
        Phone.waitFor(() -> board.gameState == 50);
        Phone.key(-6);
        Phone.waitFor(() -> board.gameState == 42 && board.levelTransition);
        Phone.key(-5);
        // left alone the runner takes the energy on its lane, stays ahead of the bulls and reaches the top
        Phone.waitFor(() -> board.levelPhase == 1);
        Phone.waitFor(() -> board.levelPhase == 2);
        Phone.waitFor(() -> board.currentScreen == 16);
        assertEquals(1, board.clearedLevel);
        assertTrue(board.collected > 0);
        // Level 1's score goes in slot 0; the total equals it because the store started empty.
        assertEquals(board.collected, board.levelScores[0]);
        assertEquals(board.collected, board.totalScore);
        // highestLevel 2 means level 2 is open.
        assertEquals(2, board.highestLevel);
    }
}
