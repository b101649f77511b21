import javax.microedition.lcdui.Image;

public final class Board {
    public static Board instance;
    public static DCVacas08 midlet;
    public boolean ready;
    public static int screenWidth;
    public static int screenHeight;
    public int brightness;
    public int requiredHits;
    public int totalScore;
    public int completedLevels;
    public int pausedCycles;
    public int fadeOutDir;
    public boolean active;
    public int level = 1;
    public boolean musicOn = true;
    public int language = -1;
    public boolean cheatsEnabled;
    public int platformId;
    public String userName = " ";
    public String[] names;
    public int[] bonusScores;
    public int[] records;
    /**
     * Starts at 1024, so the first rank compared against it counts as an improvement unless it is
     * 1024 or more.
     */
    public int r1 = 1024;
    public int rank1 = -1;
    public boolean compareRank;
    public int highScores;
    public int currentLevel;
    public int difficulty = 1;
    public int finalScore;
    public int high1;
    public byte[] extraBonusData = new byte[8];
    public boolean confirmArmed = true;
    /**
     * Indices 0 to 7 hold the eight levels, index 8 the final row of the level table.
     */
    public int[] completedScores = new int[9];
    public int[] completedTimes = new int[9];
    public boolean levelSelectEnabled;
    public boolean instantKill;
    public int hitCount;
    public boolean newHighScore;
    public boolean secretUnlocked;
    public int bgOffsetX;
    public String statusText;
    public int titleY;
    public int cursorX;
    public int cursorY;
    public int scrollSpeed;
    public int timerTicks = 0;
    public Sprite player;
    public int searchY;
    public int historyTop = 0;
    /**
     * Sixteen {screen, selected item} entries; the oldest are overwritten once historyTop wraps.
     */
    public int[][] history = new int[16][2];
    public String[] titleLines;
    public String[] infoLines;
    public int phase;
    public int previousScreen;
    public Image bannerImage;
    public Image bgImage;
    public Image logoImage;
    public static int itemHeight;
    public int fontHeight;
    public byte[] fontData;
    public Image fontImage;
    public String[][] iconTypes;
    public int xOffset;
    public int selectedItem;
    public String[] footerLines;
    public boolean showLevelTable;
    public int mode;
    public String[] extraLines;
    public boolean showScoreTable;
    public int topMargin;
    public int headerHeight;
    public String titleText;
    public String headerText;
    public int numVisibleRows;
    public int blockSize;
    public String promptTitle = " ";
    public String bodyText = " ";

    private void initResources(boolean initFlag) {
        if (initFlag) {
            if (bannerImage == null) {
                bannerImage = GameView.loadImage(131076);
            }
            if (bgImage == null) {
                bgImage = GameView.loadImage(131077);
            }
            // itemHeight follows the background image: a 16-pixel image gives 20. It is updated
            // only when initFlag is true.
            itemHeight = bgImage.getHeight() + 4;
            if (logoImage == null) {
                logoImage = GameView.loadImage(131073);
            }
        }
        loadFont();
        layoutPanel();
    }

    private void releaseImages() {
        // Collection is requested both before and after dropping the images and text.
        System.gc();
        bannerImage = bgImage = logoImage = null;
        clearText();
        System.gc();
    }

    private void changeScreen(int colType) {
        buildScreen(colType, 0);
    }

    private void buildScreen(int colType, int cursor) {
        previousScreen = phase;
        phase = colType;
        // The pause value is kept in fadeOutDir so commitScreen can restore it when this screen is
        // left.
        fadeOutDir = pausedCycles;
        pausedCycles = 1;
        resetScreenState();
        resetMenuState();
        switch (colType) {
            case 18:
                topMargin = itemHeight;
            // Screen 18 sets its margin and falls through, sharing the language list with screen
            // 17.
            case 17:
                String[][] langs = GameView.getLanguageTable();
                for (int i = 0; i < langs.length; i++) {
                    // Each language row carries action 17 with its table index in the upper 16
                    // bits, which handleCommand passes to GameView.setLanguage.
                    addMenuItemsWithOffset(0, new String[]{langs[i][0]}, 17 | i << 16);
                }
                if (colType == 17) {
                    layoutItems(257, cursor, -5, -5);
                } else {
                    layoutItems(1, cursor, -10, -5);
                }
                if (colType == 17) {
                    promptTitle = " ";
                    bodyText = langs[cursor][1];
                    setLabels(colType == 18 ? 16 : -1, -1);
                } else {
                    setLabels(16, 14);
                }
                return;

            case 4:
                if (screenHeight - 8 > screenWidth) {
                    topMargin = itemHeight;
                }
                addMenuItems(0, splitLines(44));
                layoutItems(2, cursor, -5, -5);
                // This first layout is discarded; the visible list is the one rebuilt from
                // infoLines below.
                resetLayout();
                resetMenuState();
                for (int i = 0; i < infoLines.length; i++) {
                    // "_" marks a blank line in the text and is shown as a space.
                    if (infoLines[i].equals("_")) {
                        infoLines[i] = " ";
                    }
                }
                // titleLines must already be set by the command that opened this screen.
                titleText = titleLines[0];
                addMenuItems(0, infoLines);
                layoutItems(2, cursor, -10, -5);
                setLabels(16, 0);
                return;

            case 10:
                addMenuItems(0, splitLines(43));
                layoutItems(2, cursor, -5, -5);
                setLabels(0, 0);
                resetLayout();
                return;

            case 15:
                topMargin = itemHeight;
                titleText = splitLines(50)[0];
                for (int i = 0; i < 2; i++) {
                    addMenuItemWithOffset(0, splitLines(59)[i], -5);
                }
                layoutItems(5, cursor, -10, 21);
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 0:
                topMargin = itemHeight;
                int count = 0;
                // These rows use action 1, change screen, with the target in the upper half:
                // 983041 opens screen 15, 458753 screen 7, 131073 screen 2, 65537 screen 1 and
                // 1245185 screen 19.
                addMenuItemsWithOffset(0, splitLines(28), 983041);
                addMenuItemsWithOffset(0, splitLines(62), 458753);
                addMenuItemsWithOffset(0, splitLines(3), 131073);
                if (GameView.getStringResource(5) != null) {
                    addMenuItemsWithOffset(0, splitLines(4), 26);
                }
                if (GameView.getStringResource(6) != null) {
                    addMenuItemsWithOffset(0, splitLines(6), 0x1b);
                }
                addMenuItemsWithOffset(0, splitLines(39), 65537);
                addMenuItemsWithOffset(0, splitLines(40), 3);
                if (cheatsEnabled) {
                    addMenuItemWithOffset(0, "CHEATS", 1245185);
                }
                layoutItems(1, cursor, 4, -5);
                setLabels(17, 14);
                playTrack(0, -1);
                return;

            case 1:
                if (platformId != 42) {
                    topMargin = itemHeight;
                }
                addMenuItemsWithOffset(0, splitLines(63), 2);
                addMenuItemsWithOffset(0, splitLines(65), 2);
                layoutItems(1, cursor, -10, -5);
                setLabels(16, 14);
                if (previousScreen == 0) {
                    playTrack(0, -1);
                    return;
                }
                break;

            case 3:
                addMenuItemsWithOffset(0, splitLines(29), 9);
                appendMenuItem(0, splitLines(30), 6, active ? 1 : 0);
                appendMenuItem(0, splitLines(32), 8, musicOn ? 1 : 0);
                addMenuItemsWithOffset(0, splitLines(39), 65537);
                addMenuItemsWithOffset(0, splitLines(41), 5);
                if (cheatsEnabled) {
                    addMenuItemWithOffset(0, "CHEATS", 1245185);
                }
                layoutItems(1, cursor, -5, -5);
                setLabels(0, 14);
                return;

            case 2:
                if (previousScreen == 0) {
                    stopMusic();
                }
                topMargin = itemHeight;
                appendMenuItem(0, splitLines(30), 6, active ? 1 : 0);
                appendMenuItem(0, new String[]{splitLines(31)[0] + " " + splitLines(31)[1], splitLines(31)[0] + " " + splitLines(31)[2], splitLines(31)[0] + " " + splitLines(31)[3]}, 7, level);
                appendMenuItem(0, splitLines(32), 8, musicOn ? 1 : 0);
                addMenuItemWithOffset(0, getLine(33, 0), 1179649);
                addMenuItemWithOffset(0, splitLines(54)[0], 393217);
                addMenuItemsWithOffset(0, splitLines(35), 20);
                layoutItems(1, cursor, -10, -5);
                setLabels(16, 14);
                return;

            case 6:
                topMargin = itemHeight;
                titleText = splitLines(54)[0];
                layoutItems(3, cursor, -10, 11);
                setLabels(16, 14);
                return;

            case 7:
                topMargin = itemHeight;

                boolean exists = false;

                int r = 1;

                int previousGroup = 0;
                for (int i = 0; i < names.length; i++) {
                    // the player's own entry is inserted before the first record it beats
                    if (!exists && highScores >= records[i]) {
                        // At the first row the decrement and the reset both leave r at 1, so
                        // beating the top record ranks the player first. Ties go to the player
                        // because the test is >=.
                        if (i == 0 && --r <= 0) {
                            r = 1;
                        }
                        exists = true;
                        previousGroup = r;
                        appendMenuItem(0, new String[]{"" + r++, userName, "" + highScores}, 0, high1);
                        cursor = i;
                    }
                    String[] entry = {
                            "" + r++,
                            names[i],
                            "" + records[i]
                    };
                    appendMenuItem(0, entry, 0, bonusScores[i]);
                }

                // No record was beaten, so the player's row goes last with rank names.length + 1
                // and the cursor on it.
                if (!exists) {
                    previousGroup = r;
                    appendMenuItem(0, new String[]{"" + r, userName, "" + highScores}, 0, high1);
                    cursor = names.length;
                }

                titleText = splitLines(69)[0];
                if (compareRank) {
                    compareRank = false;
                    rank1 = -1;
                    // rank1 becomes 0 when the new rank is better than the last one compared, 1
                    // when worse and -1 when unchanged. r1 then keeps this rank for the next
                    // comparison.
                    if (r1 > previousGroup) {
                        rank1 = 0;
                    } else if (r1 < previousGroup) {
                        rank1 = 1;
                    }
                }
                r1 = previousGroup;
                showScoreTable = true;
                mode = 0;
                layoutItems(6, cursor, -10, -5);
                setLabels(16, 0);

                // Centres the selection in the visible rows, then clamps to the list: with
                // selectedItem 7 and 5 visible rows, xOffset is 5.
                xOffset = selectedItem - (numVisibleRows >> 1);
                if (xOffset < 0) {
                    xOffset = 0;
                } else if (xOffset > iconTypes.length - numVisibleRows) {
                    xOffset = iconTypes.length - numVisibleRows;
                }
                playTrack(0, -1);
                return;

            case 12:
                if (screenHeight - 8 > screenWidth) {
                    topMargin = itemHeight;
                }
                addMenuItems(0, splitLines(44));
                layoutItems(2, cursor, -5, -5);
                setLabels(0, 0);
                resetLayout();
                return;

            case 14:
                // Without level select the screen is never built: level 0 is chosen and the
                // current screen is pushed.
                if (!levelSelectEnabled) {
                    currentLevel = 0;
                    saveScreen();
                    return;
                }
                topMargin = itemHeight;
                if (GameView.getScreenHeight() >= 80) {
                    titleText = splitLines(79)[0];
                }
                // Row 0 is a header, so the level labelled n sits at row n, and both the cursor
                // and selectedItem count from that header.
                appendMenuItem(0, new String[]{splitLines(78)[0], null}, 0, -1);
                for (int i = 0; i < 8; i++) {
                    // Only the first difficulty levels show time, score and, when their
                    // extraBonusData byte is nonzero, an icon. The rest show only their label.
                    if (i < difficulty) {
                        appendMenuItem(completedTimes[i], new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                "" + completedScores[i]
                        }, 0, extraBonusData[i] != 0 ? i : -1);
                    } else {
                        appendMenuItem(0, new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                null
                        }, 0, -1);
                    }
                }

                // The final row, index 8 of completedScores, shows a score only once all nine are
                // open. The unlock cheat sets difficulty to 9 for this.
                if (difficulty >= 9) {
                    appendMenuItem(0, new String[]{
                            splitLines(73)[0],
                            "" + completedScores[8]
                    }, 0, -1);
                } else {
                    appendMenuItem(0, new String[]{
                            splitLines(73)[0],
                            null
                    }, 0, -1);
                }

                footerLines = splitLines(74);
                showLevelTable = true;
                mode = 1;
                layoutItems(6, currentLevel, -10, 22);
                xOffset = selectedItem - (numVisibleRows >> 1);
                if (xOffset < 0) {
                    xOffset = 0;
                } else if (xOffset > iconTypes.length - numVisibleRows) {
                    xOffset = iconTypes.length - numVisibleRows;
                }
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 16:
                topMargin = itemHeight;
                if (GameView.getScreenHeight() >= 80) {
                    titleText = splitLines(71)[0];
                }
                layoutItems(7, cursor, 458753, 23);
                setLabels(10, 23);
                return;

            case 19:
                appendMenuItem(0, new String[]{"inmunity: no", "inmunity: yes"}, 32, instantKill ? 1 : 0);
                addMenuItemWithOffset(0, "unlock levels", 31);
                addMenuItemWithOffset(0, "unlock secret character", 33);
                layoutItems(1, cursor, -10, -5);
                setLabels(16, 0);
                playTrack(0, -1);
                break;

            case -1:
                setLabels(0, 20);
                layoutItems(8, cursor, -5, 1);
                return;
        }
    }

    private void saveScreen() {
        commitScreen(false);
    }

    /**
     * With fromSelection true the labels and pause state are restored without pushing a history
     * entry.
     */
    private void commitScreen(boolean fromSelection) {
        if (!fromSelection) {
            // ring buffer of visited screens and their selected items
            history[historyTop][0] = phase;
            history[historyTop][1] = selectedItem;
            if (++historyTop >= history.length) {
                historyTop -= history.length;
            }
        }
        setLabels(0, 0);
        reset();
        pausedCycles = fadeOutDir;
    }

    private void popScreen() {
        // saveScreen has just pushed the current screen, so stepping back two entries reaches the
        // one before it; from historyTop 1 this wraps to 15. Callers must push first, as the back
        // and name-entry commands do.
        if ((historyTop -= 2) < 0) {
            historyTop += history.length;
        }
        buildScreen(history[historyTop][0], history[historyTop][1]);
    }

    private void handleCommand(int cmd) {
        String subLabel;
        // the upper 16 bits carry the command's argument
        int argA = cmd >> 16;
        // Negative commands are kept whole because masking would change them: -10 & 0xffff is
        // 65526, not the back command. Non-negative ones split, so 983041 (0xF0001) is action 1
        // with argument 15.
        int action = cmd >= 0 ? cmd & 0xffff : cmd;
        switch (action) {
            case -10:
                saveScreen();
                popScreen();
                return;
            case 1:
                saveScreen();
                changeScreen(argA);
                return;
            case 2:
                saveScreen();
                // The selection is read before changing screens, because building screen 12 resets
                // the menu.
                int sel = selectedItem;
                changeScreen(12);
                resetLayout();
                switch (sel) {
                    case 0:
                        titleLines = splitLines(63);
                        infoLines = splitLines(106);
                        break;
                    case 1:
                        titleLines = splitLines(65);
                        infoLines = splitLines(107);
                        break;
                }
                // Screen 12 is committed without a history entry, so going back from the info
                // screen skips it.
                commitScreen(true);
                changeScreen(4);
                return;
            case 3:
                saveScreen();
                titleLines = splitLines(40);
                infoLines = splitLines(52);
                if (midlet.hasExtraCredit) {
                    String[] t = new String[infoLines.length + 1];
                    System.arraycopy(infoLines, 0, t, 1, infoLines.length);
                    // Moves the first line back to the front and puts the extra line second: [A,
                    // B] becomes [A, extra, B].
                    t[0] = t[1];
                    t[1] = GameView.readString(-2);
                    infoLines = t;
                }
                changeScreen(4);
                return;
            case 4:
                stopMusic();
                subLabel = splitLines(60)[0];
                showMessage(subLabel, splitLines(49), 18, 15);
                blockSize = 3;
                return;
            case 5:
            case 28:
                subLabel = splitLines(60)[0];
                showMessage(subLabel, splitLines(49), 18, 15);
                blockSize = 2;
                return;
            case 6:
                // Option 0 of this toggle means off.
                active = getSelectedItemKind() != 0;
                if (!active) {
                    stopMusic();
                    return;
                }
                playTrack(5, 1);
                return;
            case 7:
                level = getSelectedItemKind();
                stopMusic();
                playTrack(5, 1);
                return;
            case 8:
                musicOn = getSelectedItemKind() != 0;
                if (musicOn) {
                    playEffect(300);
                    return;
                } else {
                    return;
                }
            case 9:
                commitScreen(true);
                setLabels(cursorX, cursorY);
                releaseImages();

                // Music is not restarted while the player is in state 7 or 8, or above tileY -20.
                if (player.state == 8 || player.state == 7 || player.tileY < -20 && player.state != 7) {
                    return;
                }
                // Even levels resume track 1, odd levels track 6.
                playTrack((currentLevel & 1) == 0 ? 1 : 6, -1);
                return;
            case 10:
                saveScreen();
                changeScreen(7);
                return;
            case 20:

                subLabel = getLine(34, 0);
                showMessage(subLabel, splitLines(36), 18, 15);
                blockSize = 4;
                return;
            case 21:
                saveScreen();
                changeScreen(14);
                return;
            case 22:
                currentLevel = selectedItem;
                saveScreen();
                return;
            case 23:

                // The main menu is pushed beneath the next screen, so going back from level select
                // or screen 15 returns to it.
                saveScreen();
                changeScreen(0);
                saveScreen();
                if (!secretUnlocked) {
                    changeScreen(14);
                } else {
                    high1 = 2;
                    changeScreen(15);
                }
                if (newHighScore || secretUnlocked) {
                    int i = 0;
                    // Message 81 is for a new high score, 82 for the secret and 83 for both. Only
                    // secretUnlocked is cleared afterwards.
                    if (newHighScore) {
                        i = 81;
                    }
                    if (secretUnlocked) {
                        i = 82;
                    }
                    if (newHighScore && secretUnlocked) {
                        i = 83;
                    }
                    showDefaultMessage(null, splitLines(i));
                    secretUnlocked = false;
                }
                return;
            case 11:
                // A blank or all-space entry keeps the previous name.
                headerText = headerText.trim();
                if (headerText.length() > 0) {
                    userName = headerText;
                    saveSettings();
                }
                saveScreen();
                popScreen();
                return;
            case 32:
                instantKill = getSelectedItemKind() != 0;
                return;
            case 31:
                difficulty = 9;
                showDefaultMessage(null, new String[]{"All levels unlocked"});
                return;
            case 33:
                confirmArmed = false;
                showDefaultMessage(null, new String[]{"Secret character unlocked"});
                return;
            case 17:

                // A name equal to the old language's default is cleared so it takes the new
                // language's default; a chosen name is kept.
                if (userName.equals(getLine(58, 0))) {
                    userName = null;
                }
                language = argA;
                GameView.setLanguage(language);
                DCVacas08.initResources();
                statusText = " " + splitLines(55)[0];
                if (userName == null) {
                    userName = getLine(58, 0);
                }
                saveSettings();
                // The first language screen has no history entry to return to, so it is only
                // committed.
                if (phase == 17) {
                    commitScreen(true);

                    return;
                }
                saveScreen();
                // The background image and the name list are reloaded after the language change,
                // then the previous screen returns.
                bgImage = null;
                bgImage = GameView.loadImage(131077);
                names = splitLines(75);
                popScreen();
                return;
            case 25:
            case 26:
                loadResources();
                DCVacas08.setNextState(5);
                return;
            case 27:
                loadResources();
                DCVacas08.setNextState(3);
                return;
        }
    }

    private void loadFont() {
        // Font data and image are loaded once; fontHeight is recomputed on every call.
        if (fontData == null) {
            fontData = GameView.readResource(131074);
        }
        if (fontImage == null) {
            fontImage = GameView.loadImage(131075);
        }
        fontHeight = glyphHeight(fontData, 14);
    }

    private void resetScreenState() {
        topMargin = 0;
        titleText = null;
        headerHeight = 0;
        footerLines = null;
        showScoreTable = false;
        extraLines = null;
    }
}
