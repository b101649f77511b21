import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Rules the menu jobs rest on: the screen history ring, the record layout read back by loadData, the keypad and held
 * keys, the name grid when its last row is full. One phone for all; each test starts and ends in the main menu.
 */
public class MenuRulesTest {
    private static Board board;

    /**
     * Starts the phone once for the class; every test then waits here until the main menu takes
     * input again, so a key left over from the previous test cannot land on the wrong screen.
     */
    private static synchronized Board menu() throws Exception {
        if (board == null) {
            board = Phone.toMainMenu();
        }
        Phone.waitFor(() -> board.currentScreen == 0 && board.phase == 1);
        return board;
    }

    @Test
    public void historyRingWrapsBothWays() throws Exception {
        Board board = menu();
        // the next entry is the ring's last slot: Options is saved there, Language in slot 0
        board.historyPos = 15;
        Phone.choose("Options");
        Phone.choose("Language");
        Phone.waitFor(() -> board.currentScreen == 18);
        // -7 steps back through the ring to Options, which comes back with the row it was left on.
        Phone.key(-7);
        Phone.waitFor(() -> board.currentScreen == 2 && board.selectedItem == 3);
        Phone.key(-7);
        Phone.waitFor(() -> board.currentScreen == 0 && board.selectedItem == 2);
        // Two saves and two steps back leave the position where it was set, across the wrap from
        // 15 to 0 and back.
        assertEquals(15, board.historyPos);
    }

    @Test
    public void loadDataReadsBackWhatSaveDataWrote() throws Exception {
        Board board = menu();
        board.soundOn = true;
        board.volume = 2;
        board.playerName = "Kay";
        board.totalScore = 321;
        board.levelScores[8] = 77;
        board.secretsFound[7] = 1;
        board.levelSelectUnlocked = true;
        call("saveData");
        board.soundOn = false;
        board.volume = 0;
        board.playerName = "?";
        board.totalScore = 0;
        board.levelScores[8] = 0;
        board.secretsFound[7] = 0;
        board.levelSelectUnlocked = false;
        // Every field was changed after the save, so each assertion shows loadData read the value
        // back and did not just keep it.
        call("loadData");
        assertTrue(board.soundOn);
        assertEquals(2, board.volume);
        assertEquals("Kay", board.playerName);
        assertEquals(321, board.totalScore);
        assertEquals(77, board.levelScores[8]);
        assertEquals(1, board.secretsFound[7]);
        assertTrue(board.levelSelectUnlocked);
        // with cheats on only the settings are saved, not the progress
        board.cheatsEnabled = true;
        board.playerName = "Cheat";
        board.volume = 1;
        call("saveData");
        board.cheatsEnabled = false;
        call("loadData");
        // Kay, from the first save: the name is not among what this save wrote.
        assertEquals("Kay", board.playerName);
        assertEquals(1, board.volume);
        // Record 1 of "basic" is 7 bytes whether or not cheats are on.
        assertEquals(7, RecordStore.openRecordStore("basic", false).getRecord(1).length);
    }

    @Test
    public void heldKeysRepeatAndKeypadDigitsMoveAndSelect() throws Exception {
        Board board = menu();
        int last = board.itemTexts.length - 1;
        // a held DOWN repeats after a short delay: one press reaches the last row
        Phone.press(-2);
        Phone.waitFor(() -> board.selectedItem == last);
        Phone.release(-2);
        // A frame without the key, so the repeat has stopped before UP is tested.
        Phone.frame();
        Phone.key(-1);
        assertEquals(last - 1, board.selectedItem);
        // 2 and 8 move like UP and DOWN, 5 selects like FIRE
        Phone.key('2');
        assertEquals(last - 2, board.selectedItem);
        Phone.key('8');
        assertEquals(last - 1, board.selectedItem);
        Phone.key('5');
        Phone.waitFor(() -> board.currentScreen == 1);
        Phone.key(-7);
    }

    @Test
    public void nameGridWithAFullLastRowReachesDelete() throws Exception {
        Board board = menu();
        Phone.choose("Options");
        Phone.choose("Language");
        Phone.choose("Español");
        Phone.choose("Nombre");
        Phone.waitFor(() -> board.currentScreen == 6);
        // 30 letters fill three rows of ten: RIGHT on the action row goes to Delete ("Borrar")
        assertEquals(0, board.nameChars.length() % board.gridColumns);
        String name = board.enteredText;
        Phone.key(-4);
        Phone.key(-5);
        // FIRE on Delete drops the last letter.
        assertEquals(name.substring(0, name.length() - 1), board.enteredText);
        Phone.key(-7);
        // Back to English, since the other tests find rows by their English text.
        Phone.choose("Idioma");
        Phone.choose("English");
        Phone.key(-7);
    }

    /**
     * Reaches the private, argument-free methods, run on the shared board.
     */
    private static void call(String method) throws Exception {
        Method m = Board.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(board);
    }
}
