import static org.junit.Assert.*;

import org.junit.Test;

/** Loading, splash, first-run language choice, sound prompt, main menu. */
public class StartTest {
    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        Board board = Phone.toMainMenu();
        // Index 0 is English, the first-run choice toMainMenu makes.
        assertEquals(0, board.languageIndex);
        assertFalse(board.soundOn);
        assertEquals("Play", board.itemTexts[0][0]);
    }
}
