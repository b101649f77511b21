import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The ways a level ends (state 42): caught, the same level again with nothing kept; cleared, the result screen, the
 * best score kept and saved, the next level opened once; the last level, which only ends when the bulls catch the
 * runner, with its items as its score.
 */
public class LevelResultTest {
    @Test
    public void caughtRetriesClearedKeepsTheBestAndTheLastLevelEndsWhenCaught() throws Exception {
        Board board = Phone.toMainMenu();
        // This opens the level list after the tutorial choice.
        board.levelSelectUnlocked = true;
        Phone.choose("Play");
        Phone.key(-6);
        Phone.waitFor(() -> board.currentScreen == 14 && board.phase == 1);
        start(board);
        catchRunner(board);
        // Caught: the same level again, no score and nothing unlocked.
        Phone.waitFor(() -> board.gameState == 42 && board.levelTransition);
        assertEquals(1, board.currentLevel);
        assertEquals(0, board.levelScores[0]);
        assertEquals(1, board.highestLevel);

        Phone.key(-5);
        Phone.waitFor(() -> board.levelPhase == 1);
        clear(board, 12);
        assertEquals(1, board.clearedLevel);
        assertEquals(12, board.levelScores[0]);
        assertEquals(12, board.totalScore);
        assertEquals(2, board.highestLevel);
        // Clearing the values in memory and reloading them proves that the clear was saved.
        board.levelScores[0] = 0;
        board.highestLevel = 1;
        Method load = Board.class.getDeclaredMethod("loadData");
        load.setAccessible(true);
        load.invoke(board);
        assertEquals(12, board.levelScores[0]);
        assertEquals(2, board.highestLevel);

        Phone.key(-6);
        // After a clear the cursor is on the next level; UP goes back to level 1.
        Phone.waitFor(() -> board.currentScreen == 14 && board.selectedItem == 2);
        Phone.key(-1);
        start(board);
        // A lower score keeps 12, and the next level is opened only once.
        clear(board, 5);
        assertEquals(12, board.levelScores[0]);
        assertEquals(2, board.highestLevel);

        Phone.key(-6);
        Phone.waitFor(() -> board.currentScreen == 14);
        // Opening every level in memory lets the cursor reach the last one.
        board.highestLevel = 9;
        while (board.selectedItem < 9) {
            Phone.key(-2);
        }
        start(board);
        // On the last level the items become the score.
        board.player.stats[6] = 7;
        catchRunner(board);
        Phone.waitFor(() -> board.currentScreen == 14 && board.phase == 1);
        assertEquals(7, board.levelScores[8]);
    }

    /** Chooses the level under the cursor, passes the tip and the banner, and waits for the run. */
    private static void start(Board board) throws Exception {
        Phone.key(-5);
        Phone.waitFor(() -> board.gameState == 50);
        Phone.key(-6);
        Phone.waitFor(() -> board.gameState == 42 && board.levelTransition);
        Phone.key(-5);
        Phone.waitFor(() -> board.levelPhase == 1);
    }

    /** Puts the bulls on the runner. */
    private static void catchRunner(Board board) throws Exception {
        Sprite runner = board.player;
        // The bulls are moved onto the runner again on every pass until the catch registers.
        while (runner.state != 7) {
            for (Sprite bull : board.enemies) {
                bull.posX = runner.posX;
                bull.posY = runner.posY;
            }
            Thread.sleep(20);
        }
    }

    /** Puts the runner past the top of the street with this many items, and waits for the result screen. */
    private static void clear(Board board, int items) throws Exception {
        Sprite runner = board.player;
        while (board.levelPhase != 2) {
            runner.stats[6] = items;
            // The position is set again on each pass until the level reaches phase 2.
            runner.posY = Sprite.toWorld(-30);
            Thread.sleep(20);
        }
        // This is set once more after the phase change so the result counts these items.
        runner.stats[6] = items;
        Phone.waitFor(() -> board.currentScreen == 16);
    }
}
