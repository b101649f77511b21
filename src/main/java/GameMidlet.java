/*
 * Runs the game loop as a MIDlet that re-queues itself with Display.callSerially, so every frame
 * runs on the display's event thread. The first run sets up the frame timer and loads game data
 * through GameView, and each later frame passes the averaged frame time to onPage and then redraws
 * through GameView. startApp, pauseApp and destroyApp only set flags (started, paused,
 * resumePending, quitting); the next run reads them. Subclasses supply drawing, per-frame logic,
 * key handling and the state callback.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private boolean forcedDestroy;
    /**
     * Set when a run is queued and cleared only when the loop stops, under the object lock, so
     * startApp queues a new run only when none is pending.
     */
    private boolean redrawScheduled;
    private boolean initialized;
    public boolean quitting;
    private boolean started;
    /**
     * Set by startApp after a pause and consumed by the next run, which does the resume work on
     * the event thread.
     */
    private boolean resumePending;
    private boolean paused;

    /**
     * Ring of the last 8 raw frame durations in ms; frameIndex is the slot the next sample
     * overwrites.
     */
    private int[] frameTimes;
    private long lastFrameTime;
    private int frameTimeSum;
    private int frameIndex;
    private static Thread gameThread;
    private static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        GameView.attachMidlet(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void run() {
        try {
            // One-time setup on the first run: the timer needs frameTimes allocated, and
            // loadGameData must finish before setState(2) or any drawing.
            if (!this.initialized) {
                this.frameTimes = new int[8];
                this.resetTimer();
                GameView.loadGameData();
                this.setState(2);
                this.initialized = true;
            }
            // Resume after a pause: setState(1), clear paused so the finally block re-queues, then
            // draw one frame at once.
            if (this.resumePending) {
                this.setState(1);
                GameView.releaseHeldKeys(1);
                this.paused = false;
                this.resumePending = false;
                GameView.refresh();
            }
            // One frame: game logic with the smoothed frame time, then drawScreen plus soft keys,
            // then the backlight refresh.
            if (!this.paused && !this.quitting) {
                this.onPage(this.getAverageFrameTime());
                GameView.releaseHeldKeys(2);
                GameView.refresh();
                GameView.flashLights();
            }
            // Gives other threads a chance to run between frames, since the loop never sleeps.
            Thread.yield();
        } catch (Exception e) {
            // a failed frame is skipped; the next one is still scheduled
        } finally {
            // Re-queueing here runs even after an exception, so one failed frame does not stop the
            // loop; when paused or quitting the loop ends and redrawScheduled is cleared so
            // startApp can restart it.
            if (!this.quitting && !this.paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    this.redrawScheduled = false;
                }
            }
        }
        // An ordinary quit, from destroyApp(false) or openLink, ends here on the event thread; a
        // forced destroy already called setState(3) and needs no notifyDestroyed.
        if (this.quitting && !this.forcedDestroy) {
            GameView.releasePendingMedia();
            GameView.stopCurrentSound();
            this.setState(3);
            this.notifyDestroyed();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameView.releasePendingMedia();
        GameView.stopCurrentSound();
        // forcedDestroy tells run not to call notifyDestroyed again for an unconditional destroy.
        this.forcedDestroy = unconditional;
        this.quitting = true;
        if (unconditional) {
            this.setState(3);
            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Runs only once per pause; releaseHeldKeys(0) sends a release for every key still down so the
     * game sees no stuck keys.
     */
    public void pauseApp() {
        if (!this.paused) {
            GameView.stopSound();
            GameView.releasePendingMedia();
            this.setState(0);
            GameView.releaseHeldKeys(0);
            this.paused = true;
        }
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.started && this.paused) {
            // Restarting the clock keeps the time spent paused from entering the frame average as
            // one huge sample.
            this.lastFrameTime = System.currentTimeMillis();
            this.resumePending = true;
            synchronized (this) {
                if (this.paused && !this.redrawScheduled) {
                    this.redrawScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!this.started) {
            // First start: shows the canvas and queues the first run, which does the one-time
            // setup.
            GameView.activate(true);
            synchronized (this) {
                if (!this.redrawScheduled) {
                    this.redrawScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    public abstract void drawScreen(Graphics g);

    public abstract void onPage(int frameTime);

    public abstract void onKey(int keyCode, int eventType);

    /**
     * The values this class passes are 0 on pause, 1 on resume, 2 after setup and 3 on quit.
     */
    public abstract void setState(int state);

    public ListView createStats() {
        return new ListView();
    }

    /**
     * Seeds all 8 slots with 40 ms, so the first averages read 40 until real samples replace them;
     * frameTimeSum must equal the sum of the slots.
     */
    public final void resetTimer() {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            this.frameTimes[i] = 40;
        }
        this.frameTimeSum = 320;
    }

    public final int getAverageFrameTime() {
        long now = System.currentTimeMillis();
        // Example with all slots at 40 and sum 320: a 100 ms frame gives 320 - 40 + 100 = 380, and
        // 380 >> 3 returns 47.
        int elapsed = (int) (now - this.lastFrameTime);
        this.lastFrameTime = now;
        // Both removal and addition cap at 500, so the sum stays the capped total of the slots,
        // while the slot itself keeps the raw value.
        this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
        this.frameTimeSum += Math.min(elapsed, 500);
        this.frameTimes[this.frameIndex] = elapsed;
        // Addition binds tighter than &, so this is (frameIndex + 1) & 7 and wraps 7 back to 0.
        this.frameIndex = this.frameIndex + 1 & 7;
        return this.frameTimeSum >> 3;
    }

    /**
     * Returns the raw, uncapped duration of the latest sample, the slot just before frameIndex.
     */
    public final int getLastFrameTime() {
        int index = this.frameIndex - 1;
        if (index < 0) {
            index = 7;
        }
        return this.frameTimes[index];
    }

    public static void showScreen(Displayable displayable) {
        Display.getDisplay(getInstance()).setCurrent(displayable);
    }

    public static boolean openLink(String url) {
        try {
            // On success the app marks itself quitting; the loop then ends and calls
            // notifyDestroyed. Any exception, including from platformRequest, returns false.
            getInstance().platformRequest(url);
            getInstance().destroyApp(false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
