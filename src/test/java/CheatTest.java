import static org.junit.Assert.*;

import org.junit.Test;

/**
 * 888 22222 7777 in the main menu adds CHEATS; its entries unlock the secret runner and every level, and make
 * the runner one the bulls cannot catch.
 */
public class CheatTest {
    @Test
    public void cheatMenuDoesWhatItSays() throws Exception {
        Board board = Phone.toMainMenu();
        // The digits are typed while the main menu is showing.
        for (char digit : "888222227777".toCharArray()) {
            Phone.key(digit);
        }
        // CHEATS becomes the menu's last row.
        Phone.waitFor(() -> "CHEATS".equals(board.itemTexts[board.itemTexts.length - 1][0]));
        Phone.choose("CHEATS");
        Phone.waitFor(() -> board.currentScreen == 19);
        Phone.key(-4); // inmunity: yes
        Phone.choose("unlock levels");
        Phone.key(-6);
        Phone.choose("unlock secret character");
        Phone.key(-6);
        Phone.key(-7);
        // the first runner: skip the tutorial, the level list shows every level open, with its score
        Phone.choose("Play");
        Phone.key(-6);
        Phone.waitFor(() -> board.gameState == 50);
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-6);
        Phone.waitFor(() -> board.currentScreen == 14 && board.phase == 1);
        // Rows 1 to 9 are the levels, and each shows a score, so each is open.
        for (int row = 1; row <= 9; row++) {
            assertEquals("0", board.itemTexts[row][1]);
        }
        // level 3 left alone: the bulls, who catch an idle runner there after about 12 s, never do; the level is cleared
        Phone.choose("Level 3");
        Phone.waitFor(() -> board.gameState == 50);
        Phone.key(-5);
        Phone.key(-5);
        // Up to 400 waits of 100 ms, about 40 s, is well past the 12 s catch.
        for (int wait = 0; wait < 400 && board.currentScreen != 16; wait++) {
            // Between screens there may be no runner.
            Sprite runner = board.player;
            // State 7 is the state catchRunner in LevelResultTest waits for once the bulls are on
            // the runner.
            assertTrue(runner == null || runner.state != 7);
            Thread.sleep(100);
        }
        assertEquals(16, board.currentScreen);
        // the third runner, locked until all secret items are found, can be chosen
        Phone.key(-6);
        Phone.waitFor(() -> board.currentScreen == 14);
        Phone.key(-7);
        Phone.choose("Play");
        // Two steps from the first runner reach the third, index 2.
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-6);
        Phone.waitFor(() -> board.currentScreen == 14);
        assertEquals(2, board.character);
    }
}
