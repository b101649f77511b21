/*
 * Follows More games from the main menu: a listener records MicroEmulator's messages, the test
 * chooses the entry, presses key -6 in the link menu, compares the reported URL with one built
 * from the game's strings, then waits for a different MIDlet to be current.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games, from the main menu to the link handed to the phone; then the game closes. */
public class MoreGamesTest {
    @Test
    public void visitHandsTheLinkToThePhoneThenTheGameCloses() throws Exception {
        // MicroEmulator answers platformRequest with this message
        List<String> messages = new Vector<>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.toMainMenu();
        // Kept so that the last wait can tell when this MIDlet is no longer current.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.choose(GameView.readString(4));
        Phone.waitFor(() -> Phone.field(LinkMenu.class, "menu") != null);
        Phone.key(-6);
        Phone.waitFor(() -> !messages.isEmpty());
        String url = GameView.getStringResource(5) + "&aid=YOUR_APP_ID&clk=0&car=" + GameView.getStringResource(2)
                + "&lng=" + GameView.readString(118);
        assertEquals("MIDlet requests that the device handle the following URL: " + url, messages.get(0));
        assertTrue(url.startsWith("http://localhost"));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
