import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Hidden by the phone, the game stops its music and pauses; shown again, it resumes where it was. */
public class PauseTest {
    @Test
    public void hiddenGamePausesAndResumes() throws Exception {
        Board board = Phone.toMainMenu();
        Phone.choose("Options");
        // Sound on, so the level has music to stop.
        Phone.key(-4);
        Phone.key(-7);
        Phone.choose("Play");
        Phone.key(-6);
        Phone.waitFor(() -> board.gameState == 50);
        Phone.key(-5);
        Phone.key(-5);
        // the level runs with its music
        Phone.waitFor(() -> board.phase == 0 && !board.levelTransition && Board.currentTrack == 1 && music() != null);
        Player music = music();
        Sprite runner = board.player;
        GameView canvas = (GameView) Phone.current();
        // Called on the event thread, as the phone would call it, so it cannot run in the middle
        // of a frame.
        Phone.between(() -> {
            canvas.hideNotify();
            return null;
        });
        assertEquals(Player.CLOSED, music.getState());
        // no frame runs while hidden (once the frame queued before it has ended)
        Phone.frame();
        int tick = board.levelTicks;
        long frame = lastFrame();
        // Half a second covers many frames; neither the frame time nor the level's ticks may move.
        Thread.sleep(500);
        assertEquals(frame, lastFrame());
        assertEquals(tick, board.levelTicks);
        Phone.between(() -> {
            canvas.showNotify();
            return null;
        });
        // the level waits behind its pause menu; Resume goes on with the same runner and its music
        Phone.waitFor(() -> board.currentScreen == 3 && board.phase == 1);
        assertEquals("Resume", board.itemTexts[board.selectedItem][0]);
        Phone.key(-6);
        // A new player, not the closed one; levelTicks rising shows the level went on.
        Phone.waitFor(() -> board.phase == 0 && board.levelTicks > tick && music() != null && music() != music);
        // Resume keeps the level's state and does not restart it.
        assertSame(runner, board.player);
        assertEquals(1, Board.currentTrack);
        assertEquals(Player.STARTED, music().getState());
    }

    private static long lastFrame() throws Exception {
        Field field = GameMidlet.class.getDeclaredField("lastFrameTime");
        field.setAccessible(true);
        return field.getLong(GameMidlet.getInstance());
    }

    private static Player music() throws Exception {
        return (Player) Phone.field(GameView.class, "currentMedia");
    }
}
