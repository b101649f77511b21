/*
 * Drives the game through the phone harness into the SMS flow and the link page, and after each
 * test checks that control came back to the main menu with the soft keys it had at start. The
 * board and that soft-key snapshot are taken once for the whole class, so each test must leave the
 * game in the main menu for the next one. The tests treat an existing outbox file as a sent
 * message.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: the branches of the link and SMS flows that lead back to the game's main menu. */
public class FlowBranchesTest {
    static Board board;
    static Object[] softKeys;
    static File outbox = new File(System.getProperty("sms.outbox"));

    @BeforeClass
    public static void start() throws Exception {
        board = Phone.toMainMenu();
        softKeys = SendToFriendTest.softKeys();
    }

    /** Each case ends in the main menu with its soft keys. */
    @After
    public void backInTheMainMenu() throws Exception {
        Phone.waitFor(() -> DCVacas08.currentState == 2);
        assertEquals(0, board.currentScreen);
        assertArrayEquals(softKeys, SendToFriendTest.softKeys());
    }

    /**
     * Opens the SMS flow from the menu item whose text is resource string 6, passes its first
     * screen with key -6, and fills the form's first field; the caller submits it.
     */
    static void toNumberForm(String number) throws Exception {
        Phone.choose(GameView.readString(6));
        Phone.waitFor(() -> SendToFriendTest.smsScreen(0));
        Phone.key(-6);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString(number);
    }

    @Test
    public void anEmptyNumberAsksAgainAndBackOnTheFormSendsNothing() throws Exception {
        // Deleting first lets the final assertFalse show that this test sent nothing.
        outbox.delete();
        toNumberForm("");
        Displayable form = Phone.current();
        Phone.command(GameView.readString(127));
        Phone.waitFor(() -> SendToFriendTest.smsScreen(5));
        Phone.key(-6);
        // The new form is told apart from the first one by identity, not by type.
        Phone.waitFor(() -> Phone.current() instanceof Form && Phone.current() != form);
        Phone.command(GameView.readString(26));
        Phone.waitFor(() -> DCVacas08.currentState == 2);
        assertFalse(outbox.exists());
    }

    @Test
    public void aFailedSendShowsFailed() throws Exception {
        // a folder as the outbox: the SMS network cannot deliver
        System.setProperty("sms.outbox", outbox.getParent());
        try {
            toNumberForm("5551234");
            Phone.command(GameView.readString(127));
            Phone.waitFor(() -> SendToFriendTest.smsScreen(4));
        } finally {
            // Restored in finally, so a timeout above does not leave the folder as the outbox for
            // later tests.
            System.setProperty("sms.outbox", outbox.getPath());
        }
        Phone.key(-6);
    }

    @Test
    public void backOnTheLinkPageReturns() throws Exception {
        Phone.choose(GameView.readString(4));
        Phone.waitFor(() -> Phone.field(LinkMenu.class, "menu") != null);
        Phone.key(-7);
        Phone.waitFor(() -> DCVacas08.currentState == 2);
        // Leaving the link page this way must not set quitting.
        assertFalse(GameMidlet.getInstance().quitting);
    }
}
