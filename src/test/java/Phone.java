import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in MicroEmulator's headless runner inside the test JVM, with the
 * MIDlet's classes from the normal class path (so a test reaches its statics) and record stores in
 * memory. A MIDlet starts once per JVM; the build forks a fresh JVM for each test class.
 */
public final class Phone {
    private static MIDlet midlet;

    public static synchronized MIDlet start(String midletClass) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midletClass});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Waits up to 20 s for the condition, checking it every 20 ms. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** A key press as the phone's keypad sends it: queued, then handled on the MIDlet's event thread. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses and releases the key, then gives the game loop time for a few frames. */
    public static void key(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(150);
        release(keyCode);
        Thread.sleep(150);
    }

    /** Chooses the command with this label on the current screen, as its soft key would. */
    public static void command(String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, current());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Reads a field, private ones too: of the class itself (static) or of an object. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The game's board: animY is its screen, hitCount2 its state, phase its input mode. */
    public static Board board() throws Exception {
        return (Board) field(GameMidlet.getInstance(), "board");
    }

    /** Starts the game and goes as a first-time user to the main menu: English, sound off. */
    public static Board toMainMenu() throws Exception {
        start("DCVacas08");
        waitFor(() -> Board.instance != null && Board.instance.animY == 17);
        key(-5);
        waitFor(() -> board().hitCount2 == 11);
        key(-7);
        waitFor(() -> board().animY == -1 && board().phase == 1);
        key(-6);
        waitFor(() -> board().animY == 0 && board().phase == 1);
        return board();
    }

    /** Moves a menu's cursor up or down to the row with this text and chooses it with FIRE. */
    public static void choose(String row) throws Exception {
        Board board = board();
        int target = 0;
        while (!row.equals(board.itemTexts[target][0])) {
            target++;
        }
        for (int i = 0; i < board.itemTexts.length && board.selectedItem != target; i++) {
            key(board.selectedItem < target ? -2 : -1);
        }
        key(-5);
    }
}
