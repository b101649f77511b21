/*
 * Provides one full-screen GameCanvas whose static state serves the midlet as its view, input,
 * resource, sound and storage layer. Show and hide events become startApp and pauseApp calls, and
 * key events are tracked as a held-key list and forwarded to onKey, with soft keys turned into
 * command events. Resources come from packed files indexed by id, strings come from per-language
 * files, and sound is played through an MMAPI Player or a com.nokia.mid Sound. attachMidlet must
 * create the instance and loadGameData must build the tables and canvasGraphics before strings,
 * soft keys or refresh are used. refresh draws the game frame, lays the soft-key captions over it
 * and flushes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameView
extends GameCanvas
implements PlayerListener, SoundListener {
    private static boolean suppressPause;
    private static int[] heldKeys;
    private static boolean skipNextShow;
    private static boolean vibrationEnabled;
    private static boolean lightsEnabled = true;
    private static int keyCount;
    private static int soundId;
    private static int vibrationMode;
    private static int languageIndex;
    private static String loadedResource;
    private static int loopCount;
    /**
     * Per-language data from loadGameData, indexed by language number; languageIndex selects the
     * entry used for string file names and override keys.
     */
    private static String[] languageNames;
    private static String[][] languageTable;
    /**
     * Maps language name plus original resource id to a replacement id; null disables overrides.
     */
    private static Hashtable idOverrides;
    /**
     * Soft-key fields keyed by tag plus soft key id; the left and right fields below hold copies
     * for the keys currently shown.
     */
    private static Hashtable softKeyTable;
    private static String[] stringTable;
    private static byte[] resourceData;
    /**
     * Released by releasePendingMedia before sounds start and on pause and quit; nothing in this
     * class assigns it.
     */
    private static Object pendingMedia;
    private static Object currentMedia;
    private static int resourceMode;
    private static GameMidlet midlet;
    private static TextLabel textRenderer;
    private static int softKeyBarHeight;
    private static Font captionFont;
    private static int leftSoftKeyId;
    private static String leftCaption;
    private static Image leftImage;
    private static int leftPriority;
    private static int rightSoftKeyId;
    private static String rightCaption;
    private static Image rightImage;
    private static int rightPriority;
    private static GameView instance;
    private static Graphics canvasGraphics;
    private static int soundVolume;
    /**
     * Indexed by getMimeIndex; the last, null entry pairs with index 4, which takes the Sound path
     * instead of a Player.
     */
    private static final String[] mediaTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg", null};

    public GameView() {
        // false keeps key events flowing to keyPressed and the related callbacks.
        super(false);
        this.setFullScreenMode(true);
        heldKeys = new int[5];
        // -1 marks the held-key list as empty.
        keyCount = -1;
    }

    public final void showNotify() {
        // Set by activate(true): the showNotify caused by showing the canvas on first start is
        // skipped, since startApp is already running.
        if (skipNextShow) {
            skipNextShow = false;
        } else {
            try {
                midlet.startApp();
            } catch (Throwable e) {}
        }
    }

    public final void hideNotify() {
        try {
            // suppressPause, set by activate(false), keeps a switch to another screen from pausing
            // the game.
            if (!suppressPause) {
                midlet.pauseApp();
            }
        } catch (Throwable e) {}
    }

    public final void paint(Graphics graphics) {
        // GameCanvas paints its off-screen buffer, which refresh fills.
        super.paint(graphics);
    }

    /**
     * heldKeys is a list of held keys in slots 0..keyCount, grown by one slot whenever it is
     * full.
     */
    public final void keyPressed(int keyCode) {
        // Only mode 0 clears keys, so this call leaves the list intact.
        GameView.releaseHeldKeys(3);
        ++keyCount;
        if (keyCount >= heldKeys.length) {
            int[] buf = heldKeys;
            heldKeys = new int[buf.length + 1];
            System.arraycopy(buf, 0, heldKeys, 0, buf.length);
        }
        heldKeys[keyCount] = keyCode;
        switch (keyCode) {
            // Soft key codes -6 and -7 send the assigned soft key id as event type 3 instead of
            // the raw key code, and they are ignored when no soft key is assigned.
            case -6: {
                if (leftSoftKeyId == -1) return;
                midlet.onKey(leftSoftKeyId, 3);
                return;
            }
            case -7: {
                if (rightSoftKeyId == -1) return;
                midlet.onKey(rightSoftKeyId, 3);
                return;
            }
        }
        // Event types sent to onKey are 0 press, 1 release, 2 repeat and 3 soft-key command.
        midlet.onKey(keyCode, 0);
    }

    /**
     * Soft keys send no repeat or release events; they are still recorded as held, so a pause
     * while one is down sends a release with the raw code.
     */
    public final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -6: {
                return;
            }
            case -7: {
                return;
            }
        }
        midlet.onKey(keyCode, 2);
    }

    public final void keyReleased(int keyCode) {
        int removed = 0;
        // Removes every copy of keyCode and shifts the rest down; for held [5, 7, 5], releasing 5
        // leaves [7] with keyCount 0.
        for (int i = 0; i <= keyCount; ++i) {
            if (heldKeys[i] == keyCode) {
                ++removed;
                continue;
            }
            heldKeys[i - removed] = heldKeys[i];
        }
        keyCount -= removed;
        switch (keyCode) {
            case -6: {
                return;
            }
            case -7: {
                return;
            }
        }
        midlet.onKey(keyCode, 1);
    }

    public static void releaseHeldKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyCount; ++i) {
                midlet.onKey(heldKeys[i], 1);
            }
            keyCount = -1;
        }
    }

    public static int toNumericKey(int keyCode) {
        // Digit codes 48 to 57, '*' and '#' pass through; other keys map by game action to keypad
        // digits.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        int action = 0;
        try {
            action = instance.getGameAction(keyCode);
        } catch (Exception e) {}
        if (action == 0) {
            return 0;
        }
        // FIRE gives '5', UP '2', DOWN '8', LEFT '4' and RIGHT '6'; any other action gives 0.
        return action == 8 ? 53 : (action == 1 ? 50 : (action == 6 ? 56 : (action == 2 ? 52 : (action == 5 ? 54 : 0))));
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    public static int getSoftKeyBarHeight() {
        return softKeyBarHeight;
    }

    public static DataInputStream openStream(int stringId) {
        return stringId != -1 ? new DataInputStream(new ByteArrayInputStream(GameView.readResource(stringId))) : null;
    }

    public static byte[] readRecord(String name) {
        byte[] ret = null;
        RecordStore store = null;
        try {
            // Reads only record 1; a missing store gives null, and when opening fails store is
            // still null, so the close in the catch throws into the inner catch.
            store = RecordStore.openRecordStore(name, false);
            ret = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
        return ret;
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            // Deleting first makes the data the first record of a new store, which readRecord
            // reads back as id 1; null data just deletes the store.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            Display.getDisplay(GameView.midlet).vibrate(duration);
        }
    }

    public static void flashLights() {
        if (lightsEnabled) {
            // Called every frame, so lights set to level 100 stay on while the game runs.
            DeviceControl.setLights(0, 100);
        }
    }

    public static void stopSound() {
        if (currentMedia != null) {
            try {
                // A Player is closed here but kept as currentMedia, so resumeMedia sees state 0
                // (CLOSED) and rebuilds it from soundId and loopCount.
                if (currentMedia instanceof Player) {
                    ((Player)currentMedia).close();
                } else {
                    ((Sound)currentMedia).stop();
                }
            } catch (Exception e) {}
        }
    }

    public static void stopCurrentSound() {
        GameView.releaseMedia(currentMedia);
        // Clearing soundId makes playerUpdate ignore later events from the dropped player.
        soundId = -1;
        currentMedia = null;
    }

    public static void playSound(int id, int loops) {
        if (soundVolume == 0 || id == -1) {
            return;
        }
        GameView.releasePendingMedia();
        GameView.stopCurrentSound();
        GameView.loopCount = loops;
        GameView.soundId = id;
        // getMimeIndex returns 0, so playback takes the Player path with mediaTypes[0].
        if (GameView.getMimeIndex() == 4) {
            currentMedia = GameView.startSound(id, loops, soundVolume);
        } else {
            currentMedia = GameView.startPlayer(id, loops, soundVolume);
        }
    }

    public static void releasePendingMedia() {
        GameView.releaseMedia(pendingMedia);
        pendingMedia = null;
    }

    public final void soundStateChanged(Sound sound, int state) {
    }

    public final void playerUpdate(Player player, String variable, Object value) {
        // State 400 is STARTED: losing the device while playing closes the player, and in any
        // other state the listener tries to start it again; failures are swallowed.
        if (variable == "deviceUnavailable" && player.getState() == 400 && soundId != -1 && currentMedia != null) {
            try {
                ((Player)currentMedia).close();
            } catch (Exception e) {}
        }
        if (variable == "deviceUnavailable" && player.getState() != 400 && soundId != -1) {
            try {
                ((Player)currentMedia).start();
            } catch (Exception e) {}
        }
    }

    private static void resumeMedia() {
        if (soundVolume == 0 || currentMedia == null) {
            return;
        }
        try {
            if (currentMedia instanceof Player) {
                Player player = (Player)currentMedia;
                // A closed player cannot restart, so a new one is built from the saved id, loops
                // and volume.
                if (player.getState() == 0) {
                    currentMedia = GameView.startPlayer(soundId, loopCount, soundVolume);
                } else {
                    player.start();
                }
            } else {
                ((Sound)currentMedia).resume();
            }
        } catch (Exception e) {}
    }

    public static void setSoundVolume(int volume) {
        soundVolume = volume;
        if (soundVolume == 0) {
            GameView.stopCurrentSound();
        } else {
            // A non-zero change closes the current player and resumeMedia rebuilds it at the new
            // level, restarting it from the beginning.
            GameView.releaseMedia(currentMedia);
            GameView.resumeMedia();
        }
    }

    private static void releaseMedia(Object media) {
        if (media != null) {
            try {
                if (media instanceof Player) {
                    Player player = (Player)media;
                    // Skips a player already closed (state 0); any failure is swallowed.
                    if (player.getState() != 0) {
                        player.close();
                    }
                } else {
                    Sound sound = (Sound)media;
                    sound.release();
                }
            } catch (Exception e) {}
        }
    }

    private static int getMimeIndex() {
        return 0;
    }

    private static Player startPlayer(int resId, int loops, int volume) {
        Player player = null;
        try {
            player = GameView.createPlayer(resId);
            // 300 is PREFETCHED; other states are prefetched before start.
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loops);
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            if (volumeControl != null) {
                // VolumeControl levels are scaled by 20, so volume 3 gives 60.
                volumeControl.setLevel(volume * 20);
            }
            player.start();
        } catch (Exception e) {}
        return player;
    }

    private static Sound startSound(int resId, int loops, int volume) {
        Sound sound = null;
        try {
            sound = GameView.createSound(resId);
            // Gain is scaled by 50, so volume 3 gives 150.
            sound.setGain(volume * 50);
            // Player takes -1 for endless looping, and Sound.play takes 0 for that, so -1 is
            // converted.
            if (loops == -1) {
                loops = 0;
            }
            sound.play(loops);
        } catch (Exception e) {}
        return sound;
    }

    public static void setVibrationMode(int mode) {
        vibrationMode = mode;
        if (vibrationMode == 0) {
            GameView.releasePendingMedia();
        }
    }

    public static void setLightsMode(int mode) {
        lightsEnabled = mode != 0;
    }

    public static void setVibrationEnabled(boolean enabled) {
        if (!enabled) {
            // Vibrating for 0 ms stops any vibration in progress.
            Display.getDisplay(midlet).vibrate(0);
        }
        vibrationEnabled = enabled;
    }

    public static byte[] readResource(int resId) {
        byte[] ret = null;
        if (resId != -1) {
            Integer override;
            // Override keys join the language name and the id, so language "A" with id 5 looks up
            // "A5"; an override of -1 means the resource is absent.
            if (idOverrides != null && (override = (Integer)idOverrides.get(GameView.getLanguageName() + resId)) != null && (resId = override.intValue()) == -1) {
                return null;
            }
            // Top 16 bits pick file "r<n>" and the low 16 bits the entry: 196610 reads entry 2 of
            // file r3.
            GameView.loadResourceFile("r" + (resId >>> 16));
            ret = GameView.readEntry(resId & 65535);
        }
        return ret;
    }

    private static boolean loadResourceFile(String name) {
        boolean ret = false;
        // Only one file is cached at a time, shared with readString, so alternating between files
        // reloads each time.
        if (name.equals(loadedResource)) {
            ret = true;
        } else {
            loadedResource = null;
            resourceData = null;
            try {
                switch (resourceMode) {
                    case 0: {
                        InputStream in;
                        resourceData = new byte[4];
                        if ((in = instance.getClass().getResourceAsStream(name)) == null) break;
                        // the first four bytes hold the total file size
                        in.read(resourceData, 0, 4);
                        // The header sets the size of the whole buffer; bytes 0 to 3 of the new
                        // buffer stay zero and are never read again.
                        int size = GameView.readResourceInt(0);
                        int read = 4;
                        resourceData = new byte[size];
                        while (read < size) {
                            read += in.read(resourceData, read, size - read);
                        }
                        in.close();
                        loadedResource = name;
                        ret = true;
                        break;
                    }
                    // Only mode 0 loads anything; other modes leave nothing loaded and return
                    // false.
                    default:
                        break;
                }
            } catch (Exception e) {}
        }
        return ret;
    }

    private static byte[] readEntry(int entry) {
        int fileLength = resourceData.length;
        // Layout: entry count at offset 4, then one 4-byte start offset per entry from offset 8.
        int entryCount = GameView.readResourceInt(4);
        int entryOffset = GameView.readResourceInt(8 + entry * 4);
        // An entry ends where the next one starts, and the last entry ends at the end of the file.
        int entrySize = entry == entryCount - 1 ? fileLength - entryOffset : GameView.readResourceInt(8 + entry * 4 + 4) - entryOffset;
        byte[] result = new byte[entrySize];
        System.arraycopy(resourceData, entryOffset, result, 0, entrySize);
        return result;
    }

    private static int readResourceInt(int offset) {
        // Big-endian; the masks undo the sign extension of the byte values.
        return resourceData[offset] << 24 & -16777216 | resourceData[offset + 1] << 16 & 16711680 | resourceData[offset + 2] << 8 & 65280 | resourceData[offset + 3] & 255;
    }

    private static Player createPlayer(int resId) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameView.readResource(resId)), mediaTypes[GameView.getMimeIndex()]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static Sound createSound(int resId) {
        // The 1 selects the Sound format constant passed to the Sound constructor.
        return new Sound(GameView.readResource(resId), 1);
    }

    private static String getLanguageName() {
        return languageNames[languageIndex];
    }

    public static String[][] getLanguageTable() {
        return languageTable;
    }

    public static void setLanguage(int index) {
        languageIndex = index;
    }

    public static Image loadImage(int resId) {
        Image image = null;
        if (resId != -1) {
            Integer override;
            if (idOverrides != null && (override = (Integer)idOverrides.get(GameView.getLanguageName() + resId)) != null && override.intValue() == -1) {
                return null;
            }
            byte[] data = GameView.readResource(resId);
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * softKeyTable keys put a field tag in the top byte over the soft key id: 0 for the id,
     * 0x1000000 for the caption, 0x2000000 for the image, 0x3000000 for the priority.
     */
    public static void registerSoftKey(int softKeyId, int captionId, Image icon, int priority) {
        // The caption is read once here and stored as a string; setSoftKeyCaption can replace it
        // later.
        softKeyTable.put(new Integer(0 | softKeyId), new Integer(captionId));
        softKeyTable.put(new Integer(0x1000000 | softKeyId), GameView.readString(captionId));
        if (icon != null) {
            softKeyTable.put(new Integer(0x2000000 | softKeyId), icon);
        }
        softKeyTable.put(new Integer(0x3000000 | softKeyId), new Integer(priority));
    }

    public static String readString(int stringId) {
        String str = null;
        // -1 gives null and -2 the empty string without touching any file.
        if (stringId == -1) {
            return null;
        }
        if (stringId == -2) {
            return "";
        }
        try {
            int entryId = stringId & 65535;
            int fileId = stringId >>> 16;
            GameView.loadResourceFile("l" + languageIndex + "_" + fileId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameView.readEntry(entryId)));
            str = in.readUTF();
            in.close();
        } catch (Exception e) {}
        return str;
    }

    public static String getStringResource(int code) {
        // Codes are 1-based: code 7 reads slot 6.
        return stringTable[code - 1];
    }

    public static void loadGameData() {
        stringTable = new String[22];
        try {
            // Each record in "p" is a one-byte 1-based slot number followed by a UTF string, read
            // until end of file.
            InputStream in = instance.getClass().getResourceAsStream("p");
            if (in != null) {
                DataInputStream dis = new DataInputStream(in);
                try {
                    while (true) {
                        byte index = dis.readByte();
                        stringTable[index - 1] = dis.readUTF();
                    }
                } catch (EOFException e) {
                    dis.close();
                }
            }
        } catch (Exception e) {}
        for (int i = 1; i <= 22; ++i) {
            // JAD or manifest properties "DCHOC-1" to "DCHOC-22" override the matching slots.
            String val = GameMidlet.getInstance().getAppProperty("DCHOC-" + i);
            if (val == null) continue;
            stringTable[i - 1] = val;
        }
        int count = 0;
        Vector<String> languageStrings = new Vector<String>();
        do {
            GameView.setLanguage(count++);
            languageStrings.addElement(GameView.readString(0));
            languageStrings.addElement(GameView.readString(1));
            // Entries 0, 1 and 14 of each l<n>_0 file give the first table column, the language
            // name and the second column.
            languageStrings.addElement(GameView.readString(14));
        } while (GameView.loadResourceFile("l" + count + "_0"));
        languageTable = new String[count][2];
        languageNames = new String[count];
        int pos = 0;
        int defaultLanguage = 0;
        int i = 0;
        while (i < count) {
            GameView.languageTable[i][0] = languageStrings.elementAt(pos++);
            GameView.languageNames[i] = languageStrings.elementAt(pos++);
            // Slot 6, filled from "p" or DCHOC-7, names the starting language; with no match it
            // stays 0.
            if (GameView.languageNames[i].equals(GameView.stringTable[6])) {
                defaultLanguage = i;
            }
            languageTable[i][1] = languageStrings.elementAt(pos++);
            ++i;
        }
        GameView.setLanguage(defaultLanguage);
        // per-language resource id overrides
        idOverrides = new Hashtable();
        try {
            // idOverrides is still empty here, so this read of entry 2 of r3 is not redirected;
            // records hold a language name and then the old and new ids.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameView.readResource(196610)));
            String name = null;
            try {
                while (true) {
                    name = dis.readUTF();
                    // A "void" name turns overrides off entirely.
                    if ("void".equals(name)) {
                        idOverrides = null;
                        break;
                    }
                    int oldId = dis.readInt();
                    int newId = dis.readInt();
                    idOverrides.put(name + oldId, new Integer(newId));
                }
            } catch (EOFException e) {}
            dis.close();
        } catch (Exception e) {}
        softKeyTable = new Hashtable();
        leftSoftKeyId = -1;
        rightSoftKeyId = -1;
        captionFont = Font.getFont(32, 1, 8);
        // The bar height is the caption height plus 6; setTextRenderer can raise it.
        softKeyBarHeight = captionFont.getHeight() + 2 + 2 + 2;
        // Drawing goes through this one Graphics, so refresh needs this to have run.
        canvasGraphics = instance.getGraphics();
    }

    public static void unregisterSoftKey(int softKeyId) {
        softKeyTable.remove(new Integer(0 | softKeyId));
        softKeyTable.remove(new Integer(0x1000000 | softKeyId));
        softKeyTable.remove(new Integer(0x2000000 | softKeyId));
        softKeyTable.remove(new Integer(0x3000000 | softKeyId));
    }

    public static void setSoftKeyCaption(int softKeyId, String caption) {
        softKeyTable.put(new Integer(0x1000000 | softKeyId), caption);
        if (leftSoftKeyId == softKeyId) {
            leftCaption = caption;
        }
        if (rightSoftKeyId == softKeyId) {
            rightCaption = caption;
        }
    }

    public static void assignSoftKey(int softKeyId, int slot) {
        // Slot 0 places the key by priority, slot 1 puts it left and any other slot puts it right.
        String caption = (String)softKeyTable.get(new Integer(0x1000000 | softKeyId));
        Image image = (Image)softKeyTable.get(new Integer(0x2000000 | softKeyId));
        int priority = (Integer)softKeyTable.get(new Integer(0x3000000 | softKeyId));
        boolean placeLeft = true;
        int bumpedKeyId = -1;
        if (slot == 0) {
            // Priority 0 or 1 prefers the left slot and any other value the right; a key that
            // beats the occupant moves it to the other side.
            if (priority != 0 && priority != 1) {
                if (rightSoftKeyId != -1) {
                    if (priority > rightPriority) {
                        bumpedKeyId = rightSoftKeyId;
                        placeLeft = false;
                    }
                } else {
                    placeLeft = false;
                }
            } else if (leftSoftKeyId != -1) {
                if (priority < leftPriority) {
                    bumpedKeyId = leftSoftKeyId;
                } else {
                    placeLeft = false;
                }
            }
            if (bumpedKeyId != -1) {
                // reset clears both sides first, so the key on the untouched side is dropped: with
                // A left at priority 1 and B right, C at priority 0 takes the left, A moves right
                // and B is gone.
                GameView.reset();
                if (placeLeft) {
                    GameView.assignSoftKey(bumpedKeyId, 3);
                } else {
                    GameView.assignSoftKey(bumpedKeyId, 1);
                }
            }
        } else if (slot != 1) {
            placeLeft = false;
        }
        if (placeLeft) {
            leftSoftKeyId = softKeyId;
            leftImage = image;
            leftCaption = caption;
            leftPriority = priority;
        } else {
            rightSoftKeyId = softKeyId;
            rightImage = image;
            rightCaption = caption;
            rightPriority = priority;
        }
    }

    public static void reset() {
        leftSoftKeyId = -1;
        leftImage = null;
        leftCaption = null;
        rightSoftKeyId = -1;
        rightImage = null;
        rightCaption = null;
    }

    public static void activate(boolean resume) {
        if (resume) {
            suppressPause = false;
            skipNextShow = true;
            GameMidlet.showScreen(instance);
        } else {
            suppressPause = true;
        }
    }

    public static void setTextRenderer(TextLabel renderer) {
        textRenderer = renderer;
        if (textRenderer != null) {
            int height = textRenderer.getLineHeight() + 2 + 2;
            if (height > softKeyBarHeight) {
                softKeyBarHeight = height;
            }
        }
    }

    public static void attachMidlet(GameMidlet midlet_) {
        if (instance == null) {
            instance = new GameView();
        }
        midlet = midlet_;
    }

    public static void refresh() {
        midlet.drawScreen(canvasGraphics);
        GameView.drawSoftKeys(canvasGraphics);
        instance.flushGraphics();
    }

    private static void drawSoftKeys(Graphics g) {
        // drawScreen may leave a smaller clip, so it is widened so the captions at the screen
        // edges are drawn.
        g.setClip(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
        int screenWidth = GameView.getScreenWidth();
        int bottomY = GameView.getScreenHeight() - 2;
        g.setFont(captionFont);
        if (leftSoftKeyId != -1) {
            if (leftImage != null) {
                // Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT; captions sit 2 px from the screen
                // edges.
                GameView.drawAligned(g, leftImage, 2, bottomY - leftImage.getHeight(), 20);
            } else if (textRenderer != null) {
                textRenderer.drawText(g, leftCaption, 2, bottomY, 36);
            } else {
                // black outline, then the white caption on top
                int x = 3;
                // Four black copies offset by one pixel form an outline, and the white copy on top
                // stays readable on any background; x starts at 3 so the left outline stays inside
                // the margin.
                int y = bottomY - 1;
                g.setColor(0);
                g.drawString(leftCaption, x - 1, y, 36);
                g.drawString(leftCaption, x, y - 1, 36);
                g.drawString(leftCaption, x + 1, y, 36);
                g.drawString(leftCaption, x, y + 1, 36);
                g.setColor(0xFFFFFF);
                g.drawString(leftCaption, x, y, 36);
            }
        }
        if (rightSoftKeyId != -1) {
            if (rightImage != null) {
                // Right-side images and renderer text are placed by subtracting their width from
                // the right margin.
                GameView.drawAligned(g, rightImage, screenWidth - 2 - rightImage.getWidth(), bottomY - rightImage.getHeight(), 20);
            } else if (textRenderer != null) {
                textRenderer.drawText(g, rightCaption, screenWidth - 2 - textRenderer.stringWidth(rightCaption), bottomY, 36);
            } else {
                int x = screenWidth - 2;
                int y = bottomY - 1;
                g.setColor(0);
                // Anchor 40 is BOTTOM|RIGHT, so plain captions align to the right edge.
                g.drawString(rightCaption, x - 1, y, 40);
                g.drawString(rightCaption, x, y - 1, 40);
                g.drawString(rightCaption, x + 1, y, 40);
                g.drawString(rightCaption, x, y + 1, 40);
                g.setColor(0xFFFFFF);
                g.drawString(rightCaption, x, y, 40);
            }
        }
    }

    public static void drawAligned(Graphics g, Image image, int x, int y, int flags) {
        int dx = x;
        int dy = y;
        // Flag 8 (RIGHT) and 0x20 (BOTTOM) shift by the full size, and 2 (VCENTER) and 1 (HCENTER)
        // by half; a 16x10 image at 100, 50 with flags 40 is drawn at 84, 40.
        if ((flags & 8) != 0) {
            dx -= image.getWidth();
        }
        if ((flags & 0x20) != 0) {
            dy -= image.getHeight();
        }
        if ((flags & 2) != 0) {
            dy -= image.getHeight() >> 1;
        }
        if ((flags & 1) != 0) {
            dx -= image.getWidth() >> 1;
        }
        g.drawImage(image, dx, dy, 20);
    }
}
