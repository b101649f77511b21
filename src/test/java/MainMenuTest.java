import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each main menu item opens its screen, Back returns to it, exit asks first and then ends the MIDlet. */
public class MainMenuTest {
    @Test
    public void itemsOpenTheirScreensAndExitAsksFirst() throws Exception {
        Board board = Phone.toMainMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        String[] menu = {"Play", "High scores", "Options", "More games", "Tell a friend", "Help", "About"};
        // the screen (currentScreen) each row opens; More games and Tell a friend open the MIDlet's flows 5 and 3
        int[] opens = {15, 7, 2, 5, 3, 1, 4};
        for (int i = 0; i < menu.length; i++) {
            // A final copy lets the lambdas use the row.
            int row = i;
            // More games and Tell a friend are followed through DCVacas08.currentState instead of
            // currentScreen.
            boolean flow = i == 3 || i == 4;
            Phone.choose(menu[row]);
            Phone.waitFor(() -> flow ? DCVacas08.currentState == opens[row] : board.currentScreen == opens[row]);
            Phone.key(-7);
            // Back returns with the cursor still on the row it left.
            Phone.waitFor(() -> DCVacas08.currentState == 2 && board.currentScreen == 0 && board.phase == 1
                    && board.selectedItem == row);
        }
        // Exit asks first; No stays in the menu
        Phone.key(-7);
        Phone.waitFor(() -> board.phase == 2);
        assertEquals("Are you sure?", board.messageLines[0]);
        Phone.key(-7);
        Phone.waitFor(() -> board.phase == 1 && board.currentScreen == 0);
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        // Yes ends the MIDlet: notifyDestroyed hands the phone back to its launcher
        Phone.key(-7);
        Phone.key(-6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(GameMidlet.getInstance().quitting);
    }
}
