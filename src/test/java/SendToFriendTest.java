import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Send to a friend, from the main menu through the number form to "sent" and back to the game. */
public class SendToFriendTest {
    @Test
    public void aNumberSendsTheMessageThenTheGameReturns() throws Exception {
        File outbox = new File(System.getProperty("sms.outbox"));
        // Deleted first because send appends; the assertion expects exactly one line.
        outbox.delete();
        Board board = Phone.toMainMenu();
        // The captions before leaving, so the test can check they come back the same.
        Object[] softKeys = softKeys();
        Phone.choose(GameView.readString(6));
        Phone.waitFor(() -> smsScreen(0));
        Phone.key(-6);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString("5551234");
        Phone.command(GameView.readString(127));
        Phone.waitFor(() -> smsScreen(3));
        // The message text from the game's resources, followed by the newline that send adds.
        assertEquals("SMS to 5551234: " + GameView.readString(27) + "\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        Phone.key(-6);
        Phone.waitFor(() -> DCVacas08.currentState == 2);
        // The game returns to its main menu.
        assertEquals(0, board.currentScreen);
        assertArrayEquals(softKeys, softKeys());
    }

    /** Whether the SMS flow shows the menu of this step (0 confirm, 3 sent, 4 failed, 5 empty number). */
    static boolean smsScreen(int step) throws Exception {
        Object[] menus = (Object[]) Phone.field(SmsFlow.class, "m_menus");
        return menus != null && Phone.field(SmsFlow.class, "m_currentMenu") == menus[step];
    }

    /** The captions on the phone's two soft keys. */
    static Object[] softKeys() throws Exception {
        return new Object[] {Phone.field(GameView.class, "leftCaption"), Phone.field(GameView.class, "rightCaption")};
    }
}
