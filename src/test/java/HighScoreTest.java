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
        Phone.waitFor(() -> board.animY == 6);
        type(board, "\b\b\b\b\b\bT");
        Phone.waitFor(() -> board.animY == 2);
        // a blank name keeps T
        Phone.choose("Player name");
        Phone.waitFor(() -> board.animY == 6);
        type(board, "\b");
        Phone.waitFor(() -> board.animY == 2);
        Phone.key(-7);
        Phone.choose("High scores");
        Phone.waitFor(() -> board.animY == 7);
        // 20 stored records, all above a score of 0: T is 21st, the selected row
        assertArrayEquals(new String[] {"21", "T", "0"}, board.itemTexts[board.selectedItem]);
        Phone.key(-7);
        // Reset progress: No keeps everything, Yes resets and saves
        Phone.choose("Options");
        Phone.choose("Reset progress");
        Phone.waitFor(() -> board.phase == 2);
        Phone.key(-7);
        Phone.waitFor(() -> board.phase == 1);
        assertEquals("T", board.playerName);
        Phone.key(-5);
        Phone.waitFor(() -> board.phase == 2);
        Phone.key(-6);
        Phone.waitFor(() -> "Progress deleted.".equals(board.softKeyLabels[0]));
        assertEquals("Player", board.playerName);
        DataInputStream game = new DataInputStream(
                new ByteArrayInputStream(RecordStore.openRecordStore("game", false).getRecord(1)));
        game.readInt();
        assertEquals("Player", game.readUTF());
    }

    /** Types on the name screen's letter grid: '\b' presses Delete; then Done. */
    private static void type(Board board, String text) throws Exception {
        for (char c : text.toCharArray()) {
            int cells = board.iconX * board.iconY;
            // Done is the action row's first column, Delete its last
            int target = c == '\b' ? cells + board.iconX - 1 : board.statusText.indexOf(c);
            walk(board, target);
            Phone.key(-5);
        }
        walk(board, board.iconX * board.iconY);
        Phone.key(-5);
    }

    /** Moves the grid cursor as a user would: leaves the action row at column 0, moves across, then up or down. */
    private static void walk(Board board, int target) throws Exception {
        int lastRow = board.iconY;
        for (int step = 0; step < 40 && board.selectedItem != target; step++) {
            int row = board.selectedItem / board.iconX;
            int column = board.selectedItem % board.iconX;
            int targetRow = target / board.iconX;
            int targetColumn = target % board.iconX;
            if (row == lastRow && targetRow != lastRow) {
                Phone.key(column != 0 ? -3 : -1);
            } else if (row != lastRow && targetRow == lastRow) {
                Phone.key(-2);
            } else if (column != targetColumn && !(row == board.viewY && targetColumn > board.viewX)) {
                Phone.key(column < targetColumn ? -4 : -3);
            } else {
                Phone.key(row < targetRow ? -2 : -1);
            }
        }
        assertEquals(target, board.selectedItem);
    }
}
