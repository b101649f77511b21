import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Sound starts and stops the music at the chosen volume, vibration buzzes, the language changes and is saved. */
public class OptionsTest {
    @Test
    public void optionsTakeEffectAndAreSaved() throws Exception {
        Board board = Phone.toMainMenu();
        // the phone's vibrator: every vibrate request the game makes is recorded
        List<Integer> buzzes = new Vector<>();
        Device phone = DeviceFactory.getDevice();
        // Every Device call still goes on to the real device; only vibrate is also recorded. It is
        // set before any Options key, so the first buzz is caught.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        buzzes.add((Integer) args[0]);
                    }
                    return method.invoke(phone, args);
                }));
        Phone.choose("Options");
        Phone.key(-4);
        Phone.waitFor(() -> music() != null && music().getState() == Player.STARTED);
        // Medium volume is 3 in GameView.
        assertEquals(3, Phone.field(GameView.class, "soundVolume"));
        // Volume: medium -> high -> low, the sample replays at 5 and then 1
        Phone.key(-2);
        Phone.key(-4);
        Phone.waitFor(() -> (Integer) Phone.field(GameView.class, "soundVolume") == 5);
        Phone.key(-4);
        Phone.waitFor(() -> (Integer) Phone.field(GameView.class, "soundVolume") == 1);
        assertEquals(Player.STARTED, music().getState());
        // Sound: off stops the music
        Player playing = music();
        Phone.key(-1);
        Phone.key(-4);
        Phone.waitFor(() -> music() == null);
        // The old player is closed, not just stopped, and the field is cleared.
        assertEquals(Player.CLOSED, playing.getState());
        // Vibration: off, then on buzzes once
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-4);
        // Turning vibration off must not buzz.
        assertTrue(buzzes.isEmpty());
        Phone.key(-4);
        Phone.waitFor(() -> buzzes.size() == 1);
        assertEquals(300, (int) buzzes.get(0));
        // Language: Español turns the options into Spanish and is saved with the other settings
        Phone.choose("Language");
        Phone.choose("Español");
        Phone.waitFor(() -> board.currentScreen == 2 && board.phase == 1);
        assertEquals("Sonido: no", board.itemTexts[0][0]);
        assertEquals("Elegir", board.rightLabelText);
        // Read straight from the store: the language change was saved at once.
        RecordStore basic = RecordStore.openRecordStore("basic", false);
        // sound off, vibration on, volume 0 (low), language 1
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 1}, basic.getRecord(1));
    }

    /**
     * currentMedia is null while no music plays.
     */
    private static Player music() throws Exception {
        return (Player) Phone.field(GameView.class, "currentMedia");
    }
}
