import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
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
    private static Display screen;

    public static synchronized MIDlet start(String midletClass) throws Exception {
        if (midlet == null) {
            // Record stores in memory start empty in each JVM, which is why toMainMenu can count
            // on the first-run screens.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", midletClass});
            // Waits until the MIDlet shows a screen, so the Display lookup and key events have
            // somewhere to go.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
            screen = Display.getDisplay(midlet);
        }
        return midlet;
    }

    /**
     * Waits up to 20 s for the condition, checking it every 20 ms between two of the MIDlet's events, so that it never
     * sees a screen that a key or a frame is still building.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!between(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Calls the task on the MIDlet's event thread, after the events queued so far, and returns its result; before the
     * MIDlet has started and once it has gone, calls it here.
     */
    public static <T> T between(Callable<T> task) throws Exception {
        FutureTask<T> call = new FutureTask<>(task);
        if (midlet != null) {
            // callSerially runs the task after the events already queued.
            screen.callSerially(call);
        }
        long end = System.currentTimeMillis() + 20000;
        // Stops waiting once the MIDlet has gone, because its queue may then never run the task.
        while (!call.isDone() && midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet's event thread is stuck");
            }
            Thread.sleep(1);
        }
        // FutureTask.run does nothing if the event thread already ran the task, so the task runs
        // only once.
        call.run();
        // get rethrows a failure of the task wrapped in an ExecutionException.
        return call.get();
    }

    /**
     * Returns once the game has run a whole frame after the events queued so far: its next frame is queued behind them.
     */
    public static void frame() throws Exception {
        between(() -> null);
        between(() -> null);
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

    /**
     * Presses the key and holds it for a frame of the game, then releases it on the same phone (the key may have closed
     * the game) and waits for a frame without it.
     */
    public static void key(int keyCode) throws Exception {
        DisplayAccess keypad = display();
        keypad.keyPressed(keyCode);
        frame();
        keypad.keyReleased(keyCode);
        frame();
    }

    /** Chooses the command with this label on the current screen, as its soft key would. */
    public static void command(String label) throws Exception {
        // Reached by reflection because getCommands is not part of the public MIDP Displayable.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current())) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes through the emulator the way a soft key would, so the screen's command
                // listener runs.
                display().commandAction((Command) c, current());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Reads a field, private ones too: of the class itself (static) or of an object. */
    public static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field; getDeclaredField finds fields of that exact class
        // only, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The game's board: currentScreen is its screen, gameState its state, phase its input mode. */
    public static Board board() throws Exception {
        return (Board) field(GameMidlet.getInstance(), "board");
    }

    /** Starts the game and goes as a first-time user to the main menu: English, sound off. */
    public static Board toMainMenu() throws Exception {
        start("DCVacas08");
        // Board.instance is null until the game creates it, so it is checked first.
        waitFor(() -> Board.instance != null && Board.instance.currentScreen == 17);
        key(-5);
        waitFor(() -> board().gameState == 11);
        key(-7);
        waitFor(() -> board().currentScreen == -1 && board().phase == 1);
        key(-6);
        waitFor(() -> board().currentScreen == 0 && board().phase == 1);
        return board();
    }

    /** Waits for a menu with a row of this text, moves its cursor up or down to the row and chooses it with FIRE. */
    public static void choose(String row) throws Exception {
        Board board = board();
        // An array, so the lambda can hand the found row back.
        int[] target = new int[1];
        waitFor(() -> {
            String[][] rows = board.itemTexts;
            target[0] = 0;
            // The rows are read afresh on every check, since the menu may not be built yet.
            while (rows != null && target[0] < rows.length && !row.equals(rows[target[0]][0])) {
                target[0]++;
            }
            // Sends no key until the row is there and the menu takes input.
            return board.phase == 1 && rows != null && target[0] < rows.length;
        });
        // At most one step per row, so a row the cursor never reaches ends the loop and does not
        // hang; FIRE is pressed anyway.
        for (int i = 0; i < board.itemTexts.length && board.selectedItem != target[0]; i++) {
            // -2 moves the cursor down, -1 moves it up.
            key(board.selectedItem < target[0] ? -2 : -1);
        }
        key(-5);
    }
}
