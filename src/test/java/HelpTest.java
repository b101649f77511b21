import static org.junit.Assert.*;

import org.junit.Test;

/** The help topics and the about page are text pages that scroll; Back leaves them. */
public class HelpTest {
    @Test
    public void helpAndAboutPagesScroll() throws Exception {
        Board board = Phone.toMainMenu();
        Phone.choose("Help");
        for (String topic : new String[] {"How to play", "Controls"}) {
            Phone.choose(topic);
            Phone.waitFor(() -> board.currentScreen == 4);
            assertEquals(topic, board.panelText);
            scrolls(board);
            Phone.key(-7);
            Phone.waitFor(() -> board.currentScreen == 1);
        }
        Phone.key(-7);
        Phone.choose("About");
        Phone.waitFor(() -> board.currentScreen == 4);
        assertEquals("Version 1.0", board.itemTexts[2][0]);
        scrolls(board);
        Phone.key(-7);
        Phone.waitFor(() -> board.currentScreen == 0);
    }

    /** More lines than fit: holding DOWN scrolls to the last page and stops there, UP scrolls back a line. */
    private static void scrolls(Board board) throws Exception {
        // This is the top row of the last page: 12 lines with 5 visible give 7.
        int last = board.itemTexts.length - board.visibleRows;
        assertTrue(board.hasScrollBar && last > 0);
        Phone.press(-2);
        Phone.waitFor(() -> board.menuTop == last);
        // Extra frames while DOWN is held check that scrolling stops at the last page.
        for (int i = 0; i < 3; i++) {
            Phone.frame();
        }
        Phone.release(-2);
        Phone.frame();
        assertEquals(last, board.menuTop);
        // A single UP press moves exactly one line.
        Phone.key(-1);
        assertEquals(last - 1, board.menuTop);
    }
}
