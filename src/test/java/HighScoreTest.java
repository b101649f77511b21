import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 6 and 3: the high score table shows the player's rank and name; a name typed in the options shows there, a
 * blank one keeps it; reset progress asks first, then restores the default name and saves it.
 */
public class HighScoreTest {
    @Test
    public void tableShowsTheNamedPlayerAndResetAsksFirst() throws Exception {
        Board board = Phone.toMainMenu();
        Phone.choose("Options");
        Phone.choose("Player name");
        Phone.waitFor(() -> board.currentScreen == 6);
        // Six deletes clear a six-letter name such as the default Player, then T is typed.
        type(board, "\b\b\b\b\b\bT");
        Phone.waitFor(() -> board.currentScreen == 2);
        // a blank name keeps T
        Phone.choose("Player name");
        Phone.waitFor(() -> board.currentScreen == 6);
        type(board, "\b");
        Phone.waitFor(() -> board.currentScreen == 2);
        Phone.key(-7);
        Phone.choose("High scores");
        Phone.waitFor(() -> board.currentScreen == 7);
        // 20 stored records, all above a score of 0: T is 21st, the selected row
        assertArrayEquals(new String[] {"21", "T", "0"}, board.itemTexts[board.selectedItem]);
        Phone.key(-7);
        // Reset progress: No keeps everything, Yes resets and saves
        Phone.choose("Options");
        Phone.choose("Reset progress");
        // Phase 2 is the confirmation; -7 answers No.
        Phone.waitFor(() -> board.phase == 2);
        Phone.key(-7);
        Phone.waitFor(() -> board.phase == 1);
        assertEquals("T", board.playerName);
        Phone.key(-5);
        Phone.waitFor(() -> board.phase == 2);
        Phone.key(-6);
        Phone.waitFor(() -> "Progress deleted.".equals(board.messageLines[0]));
        assertEquals("Player", board.playerName);
        DataInputStream game = new DataInputStream(
                new ByteArrayInputStream(RecordStore.openRecordStore("game", false).getRecord(1)));
        // Record 1 of the game store starts with an int, skipped here, followed by the name in
        // UTF.
        game.readInt();
        assertEquals("Player", game.readUTF());
    }

    /** Types on the name screen's letter grid: '\b' presses Delete; then Done. */
    private static void type(Board board, String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Letter cells are numbered first, and the action row's indices follow them.
            int cells = board.gridColumns * board.gridRows;
            // Done is the action row's first column, Delete its last
            int target = c == '\b' ? cells + board.gridColumns - 1 : board.nameChars.indexOf(c);
            walk(board, target);
            Phone.key(-5);
        }
        walk(board, board.gridColumns * board.gridRows);
        Phone.key(-5);
    }

    /** Moves the grid cursor as a user would: leaves the action row at column 0, moves across, then up or down. */
    private static void walk(Board board, int target) throws Exception {
        int actionRow = board.gridRows;
        // The 40-step bound makes a wrong move fail the assert instead of looping forever.
        for (int step = 0; step < 40 && board.selectedItem != target; step++) {
            int row = board.selectedItem / board.gridColumns;
            int column = board.selectedItem % board.gridColumns;
            int targetRow = target / board.gridColumns;
            int targetColumn = target % board.gridColumns;
            if (row == actionRow && targetRow != actionRow) {
                // The action row is left only from column 0, so the cursor moves left first.
                Phone.key(column != 0 ? -3 : -1);
            } else if (row != actionRow && targetRow == actionRow) {
                Phone.key(-2);
            } else if (column != targetColumn && !(row == board.lastRow && targetColumn > board.lastColumn)) {
                Phone.key(column < targetColumn ? -4 : -3);
            } else {
                Phone.key(row < targetRow ? -2 : -1);
            }
        }
        assertEquals(target, board.selectedItem);
    }
}
