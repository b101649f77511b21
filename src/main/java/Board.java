import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board
{
	public static Board instance;
	public static DCVacas08 midlet;
	public Graphics graphics;
	public boolean initialized;
	public static int screenWidth;
	public static int screenHeight;
	public int action;
	public int actionX;
	public int actionY;
	public int gameKey;
	public int pendingAction;
	public int pendingActionX;
	public int pendingActionY;
	public int pendingGameKey;
	public int prevAction;
	public int prevActionX;
	public int prevActionY;
	public int prevGameKey;
	public int cheatPos;
	// Key sequence that unlocks the cheat menu; -6 marks the end
	public static final int[] cheatCode = {8, 8, 8, 2, 2, 2, 2, 2, 7, 7, 7, 7, -6};
	public int phase;
	public int phaseBeforeScreen;
	public int phaseBeforeMessage;
	public int progressSteps;
	public int frameCounter;
	public boolean exiting;
	public static boolean needsRedraw;
	public Image hudImage;
	public boolean soundOn;
	public int volume = 1;
	public boolean vibrationOn = true;
	public int languageIndex = -1;
	public boolean cheatsEnabled;
	public int hintIndex = -1;
	public int gameState;
	public int returnState;
	public String playerName = " ";
	public String[] scoreNames;
	public int[] scoreCharacters;
	public int[] scoreValues;
	/**
	 * Starts at 1024, so the first rank compared against it counts as an improvement unless it is
	 * 1024 or more.
	 */
	public int lastRank = 1024;
	public int rankChange = -1;
	public boolean levelDone;
	public int totalScore;
	public int currentLevel;
	public int highestLevel = 1;
	public int clearedLevel;
	public int character;
	public byte[] secretsFound = new byte[8];
	public boolean secretLocked = true;
	/**
	 * Indexed by level minus one, for levels 1 to 9.
	 */
	public int[] levelScores = new int[9];
	public int[] levelRanks = new int[9];
	public boolean levelSelectUnlocked;
	public boolean immunity;
	public int nextScreen;
	public boolean introShown;
	public boolean newHighScore;
	public boolean secretUnlocked;
	public int backgroundShift;
	public boolean retry;
	public String nameChars;
	public int lastColumn = 0;
	public int lastRow = 0;
	public int levelPhase;
	public int levelOutcome;
	public boolean worldDirty;
	public int pausedLeftKey;
	public int pausedRightKey;
	public int actedTile;
	public int levelTicks;
	public AnimationPool activeLayout;
	public AnimationPool layoutA;
	public AnimationPool layoutB;
	public AnimationPool layoutC;
	public AnimationPool animPool;
	public AnimationPool bulletPool;
	public int colCount;
	public int rowCount;
	public byte[] mapData;
	public byte[] mapAttr;
	public byte[] mapIndex;
	public Image mapImage;
	public static final boolean[] streakLevels = {false, false, false, false, true, false, false, false, true};
	public Image tileImage;
	public Image frameSheet;
	public Image dotSheet;
	public byte[] tileData;
	public byte[] dotData;
	public int topBarHeight;
	public int flashBar;
	public int bannerBar = 0;
	public int collected;
	public int scoreBase;
	public Sprite player;
	public Sprite[] enemies;
	public Sprite turret;
	public Sprite cameraSprite;
	public Sprite extraSprite;
	public int cameraX;
	public int cameraY;
	public int prevCameraX;
	public static Sprite[] spriteList;
	public static int spriteCount;
	public boolean levelTransition;
	public int bobIndex;
	public int[] bobOffsets;
	public int bonusTimer;
	public int eventFlags;
	public int eventTimer;
	public int bombTimer;
	public boolean hasBonus;
	public boolean advanceReady;
	public boolean exploded;
	public int totalCollectibles;
	public int bumpCount;
	public int energyPickups;
	public boolean demoMode;
	public int tutorialStep;
	public int[][] tutorialRows = {{0, 1, 0, 0}, {0, 2, 0, 0}, {0, 3, 4, 0, 0}, {0, 0}, {0, 5, 6, 0, 0}, {0, 7, 8, 0, 0},
			{0, 0, 9, 0, 0}, {0}, {0}, {0, 0, 0, 0, 16, 0, 10, 0, 0}, {0, 0, 0, 0, 0, 16, 0, 11, 0, 0},
			{0, 0, 12, 0, 0}, {0, 13, 0, 0}, {0, 0, 0, 14, 15, 0, 0}};
	public int[] tutorialTextIds = {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
	private int[][][] layerData;
	private int baseY;
	private int layerCount;
	private int layerIndex;
	private int[] layerX;
	private int[] layerY;
	private int[] layerW;
	private int[] layerH;
	private int[] layerColor;
	private int gridBottom;
	public boolean streaksOn = true;
	private int layerOffsetX;
	private int layerOffsetY;
	private int layerStep;
	public int boardRight;
	public int historyPos = 0;
	/**
	 * Sixteen {screen, selected item} entries; the oldest are overwritten once historyPos wraps.
	 */
	public int[][] screenHistory = new int[16][2];
	public String[] menuItems;
	public String[] menuTexts;
	public int currentScreen;
	public int previousScreen;
	public Image backgroundImage;
	public Image headerImage;
	public Image portraitImage;
	public int repeatX;
	public int repeatY;
	public static int topMarginHeight;
	public int markerHeight;
	public byte[] uiFrames;
	public Image uiSheet;
	public String[][] itemTexts;
	public int[][] itemValues;
	public int menuTop;
	public int selectedItem;
	public int chosenCommand;
	public int rowHeight;
	public boolean hasScrollBar;
	public int scrollBarX;
	public int scrollBarY;
	public int scrollBarHeight;
	public int[] cellPos;
	public int[] cellSize;
	public String[] helpLines;
	public int helpHeight;
	public int[] helpScroll;
	public int[] rowScroll;
	public int[] titleScroll;
	public boolean markerColumn;
	public int tableMode;
	public String[] dialogLines;
	public String rankText;
	public int[] rankScroll;
	public int rankGlyph;
	public boolean secretFound;
	public int secretsX;
	public int blinkCount;
	public boolean freeScroll;
	public boolean cursorMoved;
	public int prevCursor;
	public boolean menuShown;
	public boolean menuDirty;
	public int topMargin;
	public int titleX;
	public int titleY;
	public int titleWidth;
	public int titleHeight;
	public String panelText;
	public int hudX;
	public int hudY;
	public int hudWidth;
	public int hudHeight;
	public int layoutType;
	public int layoutVariant;
	public int listX;
	public int listY;
	public int itemWidth;
	public int itemHeight;
	public int gridX;
	public int gridY;
	public int cellWidth;
	public int cellHeight;
	public int gridColumns;
	public int gridRows;
	public int maxCharWidth;
	public String enteredText;
	public boolean nameChanged;
	public int visibleRows;
	public int backCommand;
	public int confirmCommand;
	public int bobOffset;
	public int arrowBoxY;
	public int bobStep;
	public int arrowBoxWidth;
	public int arrowBoxHeight;
	public static boolean soundPlaying;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int viewLeft;
	public int viewTop;
	public int viewWidth;
	public int viewHeight;
	public int messageScroll;
	public int messageRows;
	public String[] messageLines;
	public String messageTitle;
	public boolean confirmed;
	public boolean messageDirty;
	public boolean messageShown;
	public int savedLeftKey;
	public int savedRightKey;
	public int messageAction;
	public int splashMode = -1;
	public int barColorDefault = 16777215;
	public int leftKeyId;
	public int rightKeyId;
	public int softKeyHeight;
	public int barColor;
	public String leftLabelText = " ";
	public String rightLabelText = " ";
	public int[] crcTable;
	public int lastRandom = 0;
	/**
	 * Bits 8 to 11 of the clock, giving 0 to 15.
	 */
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
	public int[] seedTable = {440777937, 1385877358, -210086711, 541049956, 838251821};
	public long lastTime;
	public byte[] tileMap;
	public int tileMapCols;
	public int tileMapRows;
	public int scrollCol;
	public int scrollRow;
	public byte[] cacheTiles;
	public int cacheCols;
	public int cacheRows;
	public int cacheCol;
	public int cacheRow;
	public int scrollPixelX;
	public int scrollPixelY;
	public int tileViewWidth;
	public int tileViewHeight;
	public int tileViewX;
	public int tileViewY;
	public byte[] tileAttr;
	public int tilesetCols;
	public int paletteSize;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int areaOffsetX;
	public int areaOffsetY;
	public byte[] tileIndex;
	public Image tilesetImage;
	public Image backImage;
	public Graphics bufferGraphics;
	public int textBoxX;
	public int textBoxY;
	public int textBoxWidth;
	public int textBoxHeight;
	public static final int[] SPECIAL_CHARS = {8482, 339, 915, 916, 920, 923, 926, 928, 931, 934, 936, 937, 902, 904, 905, 906,
			908, 910, 911, 939, 945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 958, 959, 960, 961, 962, 963,
			964, 965, 966, 967, 968, 969, 940, 941, 942, 943, 972, 973, 974, 971, 912, 944, 913, 914, 917, 918, 919,
			921, 922, 924, 925, 927, 929, 932, 933, 935, 938, 957, 970, 956};
	public int highlightColor = 16711680;
	public int fontColor;
	public int fontShadow;
	public int fontStyle;
	public int fontSize;
	public Font systemFont;
	public Image glyphImage;
	public byte[] glyphWidths;
	public int glyphHeight;
	public int glyphSpacing;
	public int lineHeight;
	public int spaceWidth;
	public short[] charMap;
	public short[] charOffsets = new short[512];
	public byte[] imageData;
	public byte[] paletteMap;
	public Image[] fontImages;
	public Image[] fontVariants;
	public byte[][] recolorFrom = {{96, 8, 0}, {-56, -128, -128}};
	public int[] recolorTo = {13631488, 16291976};
	public byte[][] darkenFrom = {{-8, -8, -8}};
	public int[] darkenTo = {1052688};
	public int[] outlineColors = {6842472};
	public int fontIndex;
	public static int currentTrack = -1;
	public int[] songIds;

	public Board(DCVacas08 midlet)
	{
		Board.midlet = midlet;
		Board.instance = this;
	}

	public final void update()
	{
		// The first call only initializes and loads saved data; input is handled from the second
		// call on.
		if (!this.initialized) {
			this.initialized = true;
			this.initGame();
			this.loadData();
			return;
		}
		if (this.exiting) {
			saveData();
			GameMidlet.getInstance().quitting = true;
			return;
		}
		this.prevAction = this.action;
		this.prevActionX = this.actionX;
		this.prevActionY = this.actionY;
		this.prevGameKey = this.gameKey;
		// pendingAction is cleared after each copy, so an action lasts one tick; coordinates and
		// gameKey stay until replaced. A new press is action > 0 while prevAction == 0.
		this.action = this.pendingAction;
		this.actionX = this.pendingActionX;
		this.actionY = this.pendingActionY;
		this.gameKey = this.pendingGameKey;
		this.pendingAction = 0;
		updateState();
		if (!midlet.isReady && phase == 1 && currentScreen == 0) {
			// A completed sequence is acted on at the start of the next qualifying update, after
			// the last matching key has been counted.
			if (cheatCode[cheatPos] == -6) {
				cheatPos = 0;
				this.cheatsEnabled = true;
				this.commitScreen(true);
				this.changeScreen(0);
				this.selectedItem = itemTexts.length - 1;
			}
			// Only the key-down edge counts; a wrong key restarts the sequence without being
			// matched against its first entry.
			if (gameKey != 0 && prevGameKey == 0) {
				if (cheatCode[cheatPos] == gameKey) {
					cheatPos++;
					return;
				}
				cheatPos = 0;
			}
		}
	}

	public final void render(Graphics graphics) {
		// Painting happens only in state 2 with no state change pending; graphics is non-null only
		// during this call.
		if (DCVacas08.currentState == 2 && DCVacas08.nextState == -1) {
			this.graphics = graphics;
			if (needsRedraw) {
				needsRedraw = false;
				syncFlags();
			}
			if (splashMode < 0)
				drawFrame();
			else
				paintState();
			this.graphics = null;
		}
	}

	private void loadResources()
	{
		GameView.reset();
		GameView.unregisterSoftKey(5);
		GameView.unregisterSoftKey(1);
		GameView.registerSoftKey(1, 13, null, 0);
		GameView.registerSoftKey(5, 16, null, 2);
		stopMusic();
	}

	private void initGame() {
		screenWidth = GameView.getScreenWidth();
		screenHeight = GameView.getScreenHeight();
		// initTables runs before the soft key bar is subtracted, so baseY is based on the full
		// screen height.
		this.initTables();
		selectFont(1);
		softKeyHeight = GameView.getSoftKeyBarHeight();
		softKeyHeight += 2;
		// From here on screenHeight excludes the soft key bar plus a 2-pixel margin.
		screenHeight -= softKeyHeight;
		barColor = barColorDefault;
		gameState = 0;
	}

	private void updateState() {
		switch (this.phase) {
			case 0: {
				this.runStateMachine();
				return;
			}
			case 1: {
				if (this.handleInput()) {
					this.handleCommand(chosenCommand);
					return;
				}
				break;
			}
			case 2: {
				this.handleMessageInput();
				break;
			}
			default:
				break;
		}
	}

	public final void syncFlags() {
		menuDirty = menuShown;
		messageDirty = messageShown;
		// State 42 with levelOutcome 0 means a level is running, so the world is redrawn.
		if (gameState == 42 && levelOutcome == 0)
			worldDirty = true;
	}

	private void resetLevelState() {
		currentLevel = 0;
		highestLevel = 1;
		character = 0;
		secretsFound = new byte[8];
		secretLocked = true;
		levelScores = new int[9];
		levelRanks = new int[9];
		totalScore = 0;
		levelSelectUnlocked = false;
		playerName = getLine(58, 0);
		enteredText = playerName;
		lastRank = 1024;
		rankChange = -1;
		levelDone = false;
	}

	private void initTables() {
		resetLevelState();
		songIds = new int[] { 131082, 131083, 131084, 131085, 131086,
				131087, 131088 };
		bobOffsets = new int[] { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
		baseY = 60 + scaleValue(screenHeight - 208, 12, 10);
		nameChars = new StringBuffer().append(" ")
				.append(splitLines(55)[0]).toString();
	}

	private void runStateMachine() {
		// gameState is the state number and returnState holds the state that states 6 and 11 return to.
		switch (gameState) {
			case 0: {
				initResources(false);
				// With more than one language, the language step (5, then 6) runs first and
				// returns to state 1.
				this.returnState = ++gameState;
				if (GameView.getLanguageTable().length > 1) {
					gameState = 5;
					return;
				}
				this.returnState = ++gameState;
				break;
			}
			case 1: {
				this.returnState = ++gameState;
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				loadResources();
				DCVacas08.setNextState(1);
				gameState = 20;
				return;
			}
			case 5: {
				if (this.languageIndex < 0) {
					if (GameView.getStringResource(7) == null) {
						changeScreen(17);
						barColor = 12990464;
					}
				} else {
					GameView.setLanguage(this.languageIndex);
					DCVacas08.initResources();
					nameChars = new StringBuffer().append(" ")
							.append(splitLines(55)[0]).toString();
					this.headerImage = null;
					initResources(false);
				}
				// Moves on to state 6 whether or not a language is set yet.
				gameState++;
				return;
			}
			case 6: {
				setState(0);
				setLabels(0, 0);
				clearLayers();
				saveData();
				gameState = this.returnState;
				return;
			}
			case 10: {
				barColor = 12990464;
				setState(0);
				gameState++;
				return;
			}
			case 11: {
				setState(3);
				setLabels(18, 15);
				if (action != 0) {
					setLabels(0, 0);
					clearLayers();
					// A positive soft key sets soundOn; any other nonzero action clears it.
					soundOn = action > 0;
					setState(0);
					releaseImages();
					gameState = this.returnState;
					return;
				}
				return;
			}
			case 20: {
				// Play resumes at the highest level reached.
				this.currentLevel = this.highestLevel;
				if (this.playerName.equals(" ")) {
					this.playerName = getLine(58, 0);
				}
				scoreCharacters = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0 };
				scoreNames = splitLines(75);
				scoreValues = new int[] { 1010, 916, 860, 708, 623, 519, 472, 456, 395, 350, 301, 278, 220, 205, 198, 165, 120, 99, 58, 20 };
				initResources(true);
				nextScreen = -1;
				gameState = 25;
			}
			// fall through
			case 25: {
				if (this.introShown) {
					initResources(false);
					this.changeScreen(10);
					this.clearLayers();
					this.commitScreen(true);
					this.saveData();
					initResources(true);
				}
				this.introShown = true;
				// loadLevelAssets points fontImages[1] back at fontImages[0] to drop the
				// recoloured copy, so equal references mean it has to be rebuilt.
				if (this.fontImages[1] == this.fontImages[0]) {
					this.fontImages[1] = this.recolorImage(GameView.readResource(131078), this.recolorFrom, this.recolorTo);
				}
				this.fontVariants[1] = this.fontVariants[0];
				this.fontVariants[2] = this.fontVariants[0];
				// nextScreen picks the next screen; 16 follows a cleared level and shows screen 16
				// only for levels 1 to 8. Levels 0 and 9 instead get screen 0, which is saved, and
				// then screen 14.
				if (nextScreen != 16) {
					this.changeScreen(nextScreen);
				} else if (clearedLevel > 0 && clearedLevel < 9) {
					this.changeScreen(16);
				} else {
					this.changeScreen(0);
					this.saveScreen();
					this.changeScreen(14);
				}
				this.playTrack(0, -1);
				barColor = 0;
				gameState++;
				return;
			}
			case 26: {
				stopMusic();
				// hintIndex cycles through the lines of text 85, wrapping to 0.
				if (++hintIndex >= this.splitLines(85).length) {
					hintIndex = 0;
				}
				progressSteps = 1;
				this.frameCounter = 0;
				this.setState(2);
				commitScreen(true);
				this.releaseImages();
				gameState = 40;
				loadResources();
				return;
			}
			case 30: {
				stopMusic();
				exiting = true;
				return;
			}
			case 40: {
				loadLevelAssets();
				return;
			}
			case 41: {
				spawnPlayer();
				levelOutcome = 0;
				gameState++;
				setLabels(0, 21);
				levelTransition = true;
				updateGame();
				retry = false;
				return;
			}
			case 42: {
				// While the level banner is up, only a new press (action > 0 after 0) dismisses
				// it; everything else is ignored.
				if (levelTransition) {
					if (action > 0 && prevAction == 0) {
						levelTransition = false;
						setLabels(19, (currentLevel == 0) ? 25 : 0);
						bannerBar = 0;
						retry = false;
						return;
					}
					return;
				}
				// A back press or a pending retry leaves the level for screen 3, keeping the arrow
				// position in pausedLeftKey and pausedRightKey.
				if ((action == -1 && prevAction == 0) || retry) {
					retry = false;
					stopMusic();
					pausedLeftKey = leftKeyId;
					pausedRightKey = rightKeyId;
					initResources(false);
					this.changeScreen(3);
					return;
				}
				// On level 0, a new press ends the level as if it were cleared.
				if (currentLevel == 0 && action == 1 && prevAction == 0) {
					levelOutcome = 1;
				}
				// The level keeps running while levelOutcome stays 0 and updateGame returns false.
				if (levelOutcome == 0 && !this.updateGame()) {
					return;
				}
				this.setLabels(0, 0);
				this.stopMusic();
				cleanupLevel();
				levelDone = true;
				gameState = 41;
				// gameState is already 41 here, so any levelOutcome other than 1 or 3 respawns the same
				// level with its assets still loaded.
				switch (levelOutcome) {
					case 1: {
						clearedLevel = currentLevel;
						// levelScores[i] keeps the best collected for level i + 1; level 0 is
						// never recorded.
						if (currentLevel > 0 && levelScores[currentLevel - 1] < collected) {
							levelScores[currentLevel - 1] = collected;
						}
						totalScore = 0;
						for (int i = 0; i < levelScores.length; i++) {
							totalScore += levelScores[i];
						}
						releaseLevelAssets();
						// The body is reached at j == 7 only when all eight secretsFound bytes are
						// nonzero; secretLocked is then cleared, so secretUnlocked is set at most once.
						for (int j = 0; j < 8 && secretsFound[j] != 0; j++) {
							if (j == 7) {
								secretUnlocked = secretLocked;
								secretLocked = false;
							}
						}
						newHighScore = highestLevel == currentLevel && highestLevel == 8;
						// highestLevel is the highest level reached. Clearing that level advances
						// both values, up to 9; clearing level 0 moves on to level 1; replaying an
						// earlier level leaves currentLevel unchanged.
						if (currentLevel == highestLevel) {
							if (highestLevel < 9) {
								highestLevel++;
								currentLevel++;
							}
						}
						else if (currentLevel == 0) {
							currentLevel++;
						}
						nextScreen = 16;
						gameState = 25;
						break;
					}
					case 3: {
						releaseLevelAssets();
						nextScreen = 0;
						gameState = 25;
						break;
					}
					default:
						break;
				}
				levelOutcome = 0;
				return;
			}
			case 50: {
				setState(2);
				if (action > 0 && prevAction == 0) {
					gameState = 41;
				}
				return;
			}
			default: {
				return;
			}
		}
		// States 0, 1 and 2 all end here with returnState = 3, so after the prompt in states 10 and 11
		// the machine resumes at state 3.
		this.returnState = ++gameState;
		gameState = 10;
	}

	private void drawFrame() {
		// The HUD image is drawn once and then dropped.
		if (this.hudImage != null) {
			this.drawCentered(this.hudImage);
			this.hudImage = null;
		}
		// During play a full redraw request redraws the world every frame; otherwise drawWorld
		// runs once per set of worldDirty.
		if (this.phase == 1 && gameState == 42 && this.menuDirty) {
			this.worldDirty = true;
		}
		if (this.worldDirty) {
			this.worldDirty = false;
			this.drawWorld();
		}
		this.drawMenu();
		this.paintPanel();
		this.paintBottomBar();
	}

	/**
	 * Builds and caches the assets of the current level and ends in state 50, which waits for a
	 * press before spawning.
	 */
	private void loadLevelAssets() {
		// Drops the recoloured frame image before collecting garbage, so that memory is free for
		// loading.
		fontImages[1] = fontImages[0];
		System.gc();
		randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
		levelSelectUnlocked = true;
		backgroundShift = 0;
		resetTimer();
		progressSteps = 8;
		setState(2);
		try {
			// each character's animation data gets its frame offsets adjusted after loading
			if (character == 0) {
				if (layoutA == null) {
					layoutA = new AnimationPool(new int[] { 65563, 65564, 65565, 65566, 65567 });
					// These patches shift values inside the loaded animation data in place, so
					// they run only when the pool is first built; running them again on a cached
					// pool would shift the values twice.
					layoutA.data[layoutA.data[layoutA.data[layoutA.data[2] + 7]] + 2] -= 8;
					layoutA.data[layoutA.data[layoutA.data[layoutA.data[2] + 8]] + 2] -= 8;
				}
				activeLayout = layoutA;
			}
			if (character == 1) {
				if (layoutB == null) {
					layoutB = new AnimationPool(new int[] { 65568, 65569, 65570 });
					layoutB.data[layoutB.data[layoutB.data[layoutB.data[7] + 6]] + 1] += 15;
					layoutB.data[layoutB.data[layoutB.data[layoutB.data[7] + 7] + 1] + 1] += 15;
					layoutB.data[layoutB.data[layoutB.data[layoutB.data[7] + 8] + 1] + 1] += 15;
					layoutB.data[layoutB.data[layoutB.data[layoutB.data[12] + 3]] + 1] += 15;
					layoutB.data[layoutB.data[layoutB.data[layoutB.data[12] + 4] + 1] + 1] += 15;
				}
				activeLayout = layoutB;
			}
			if (character == 2) {
				if (layoutC == null) {
					layoutC = new AnimationPool(new int[] { 65571, 65572, 65573 });
					layoutC.data[layoutC.data[layoutC.data[layoutC.data[2] + 6] + 1] + 0]--;
					layoutC.data[layoutC.data[layoutC.data[layoutC.data[2] + 7]] + 0]--;
					layoutC.data[layoutC.data[layoutC.data[layoutC.data[7] + 3]] + 0]--;
					layoutC.data[layoutC.data[layoutC.data[layoutC.data[7] + 4] + 1] + 0]--;
				}
				activeLayout = layoutC;
			}
			if (animPool == null) {
				animPool = new AnimationPool(new int[] { 65574, 131072 });
			}
			// bulletPool always uses layoutA, which is built here when character did not select it.
			if (layoutA != null) {
				bulletPool = layoutA;
			} else {
				layoutA = new AnimationPool(new int[] { 65563, 65564, 65565, 65566, 65567 });
				bulletPool = layoutA;
			}
		} catch (Exception ex) {}
		setState(2);
		if (tileImage == null) {
			tileData = GameView.readResource(65549);
			tileImage = GameView.loadImage(65548);
		}
		if (frameSheet == null) {
			frameSheet = GameView.loadImage(65562);
		}
		setState(2);
		if (dotSheet == null) {
			dotData = GameView.readResource(65547);
			dotSheet = GameView.loadImage(65546);
		}
		setState(2);
		setState(2);
		setArea(0, 0, screenWidth, screenHeight);
		mapIndex = GameView.readResource(65551);
		byte[] levelPalette = null;
		// Level 0 uses no palette; the table is indexed by currentLevel, so it must be 0 to 9.
		if (currentLevel > 0) {
			levelPalette = GameView.readResource((new int[] { 65552, 65553, 65554, 65555, 65556,
					65557, 65558, 65559, 65560, 65561 })[currentLevel]);
		}
		mapImage = createImage(GameView.readResource(65550), levelPalette);
		// the first two bytes of the map file hold its column and row count
		byte[] mapFile = GameView.readResource(196608);
		mapData = new byte[mapFile.length - 2];
		// Both counts are read unsigned, so each is 0 to 255.
		colCount = mapFile[0] & 0xff;
		rowCount = mapFile[1] & 0xff;
		System.arraycopy(mapFile, 2, mapData, 0, mapData.length);
		mapAttr = GameView.readResource(196609);
		setupTiles(mapData, mapAttr, colCount, rowCount, mapImage, mapIndex);
		setState(2);
		setState(2);
		frameCounter = 0;
		progressSteps = 0;
		this.setLabels(0, 13);
		gameState = 50;
	}

	private void releaseLevelAssets() {
		mapImage = null;
		mapIndex = null;
		mapData = null;
		mapAttr = null;
		releaseTiles();
		layoutA = null;
		layoutB = null;
		layoutC = null;
		animPool = null;
		activeLayout = null;
		bulletPool = null;
		tileImage = null;
		tileData = null;
		frameSheet = null;
		dotSheet = null;
		dotData = null;
		// References are cleared before the collection so the released images and data can
		// actually be reclaimed.
		System.gc();
		releaseLayers();
	}

	private void spawnPlayer() {
		player = new Sprite(1);
		player.variant = character;
		player.configure();
		player.animator = new Animator(activeLayout);
		player.animator.play(4);
		enemies = new Sprite[3];
		cameraSprite = new Sprite(-1);
		Sprite.loadMap(GameView.readResource(
				(new int[] { 131089, 131090, 131091, 131092, 131093,
						131094, 131095, 131096, 131097, 131098 })[currentLevel]));
		if (currentLevel == 9) {
			Sprite.backupMap();
			Sprite.clearBottomArea();
		}
		tutorialStep = -1;
		advanceReady = true;
		exploded = false;
		eventFlags = 0;
		hasBonus = false;
		bombTimer = 0;
		// Level 0 keeps only five map rows; the full map is backed up first.
		if (currentLevel == 0) {
			Sprite.backupMap();
			Sprite.mapRows = 5;
		}
		initSprites();
		addSprite(player);
		// The player starts 20 pixels above the map bottom; with mapRows 5 that is y = 60.
		player.setPosition(0, Sprite.mapRows * 16 - 20, 0);
		player.updateTiles();
		if (currentLevel > 0) {
			this.spawnEnemies(270, -1100);
			secretFound = false;
		}
		spawnTurrets();
		Sprite sprite = new Sprite(5);
		sprite.variant = 3;
		// With mapRows 5 this sprite starts at y = 145, below the map.
		sprite.setPosition(0, Sprite.mapRows * 16 + 65, 0);
		sprite.timeLimit = 20;
		sprite.velX = 0;
		sprite.velY = -1024;
		sprite.velZ = 2048;
		sprite.accelZ = 0;
		addSprite(sprite);
		topBarHeight = (currentLevel == 0) ? (screenHeight / 3) : 0;
		flashBar = 0;
		bannerBar = 20;
		levelTicks = 0;
		levelPhase = 0;
		// streakLevels has only nine entries (levels 0 to 8), so level 9 must be tested first; the &&
		// keeps streakLevels[9] from being read, which would throw.
		streaksOn = currentLevel != 9 && streakLevels[currentLevel];
		if (streaksOn) {
			initLayers(2);
			int horizon;
			// Shift binds looser than minus, so horizon = baseY + (boardRight - baseY) / 2 and
			// leftRef = ((horizon - gridBottom) * 256) / -131. For example, baseY 60, boardRight
			// 100 and gridBottom 200 give horizon 80 and leftRef 30720 / 131 = 234.
			int leftRef = ((horizon = baseY + (boardRight - baseY >> 1)) - gridBottom << 8) / -131;
			this.addLayer(leftRef, 0, screenWidth - leftRef, horizon, 6710886, 2);
			this.addLayer(0, 0, screenWidth, screenHeight, 9869007, 2);
		}
	}

	private void cleanupLevel() {
		clearSprites();
		player = null;
		enemies = null;
		cameraSprite = null;
	}

	/**
	 * Updates stuff associated with a game session
	 */
	private boolean updateGame()
	{

		levelTicks++;

		updateStage();
		
		if (currentLevel == 9)
			wrapEndlessLevel();

		if (levelPhase != 3)
			updateSprites();
		

		//updating for camera purposes
		if (player.state != 7)
		{
			cameraSprite.posX = 0;
			cameraSprite.posY = player.posY;
			cameraSprite.posZ = 0;
			// The camera's posY is held at no less than 90 * 256 = 23040, except on level 9, and
			// on level 0 only once tutorialStep is 14.
			if (cameraSprite.posY < 90 * 16 * 16)
				if (currentLevel != 9)
				{
					if(currentLevel != 0 || tutorialStep == 14)
						cameraSprite.posY = 90 * 16 * 16;
				}
		
			cameraSprite.updateTiles();
		}
		
		// Phase 0 lasts 41 frames before play starts; phase 1 ends when the player leaves the top
		// of the map, phase 2 hands off after another 41 frames.
		if (levelPhase == 0 && levelTicks > 40)
		{
			levelPhase = 1;
			
			player.setState(1);
			player.animator.play(0);
			playTrack((currentLevel % 2) == 0 ? 1 : 6, -1);	
		}
		
		if (levelPhase == 1)
		{
			
			if (topBarHeight > 0 && currentLevel != 0)
				topBarHeight -= 4;

			if (flashBar > 0)
				flashBar -= 4;

			if (bannerBar > 0)
				bannerBar -= 2;
			
			if (player.state == 7)
			{
				if (player.ticks > 40)
				{
					if (hasElapsed(4500))
					{
						//finishing the last level takes you to the end screen
						if (currentLevel == 9)
						{
							collected = player.stats[6];
							levelOutcome = 1;
						}
						else
						{
							levelOutcome = 2;
						}
					}
				}
			}
			
			//level completed
			if (player.tileY < -20 && player.state != 7)
			{
				levelPhase = 2;
				levelTicks = 0;
				playTrack(2, 1);
				
				if (player.stats[7] != 0)
				{		
					// Same bounds as the lookup in drawWorld: currentLevel must be from 1 to 8
					// here.
					secretsFound[currentLevel - 1] = 1;
					secretFound = true;
				}
			}
			
		}

		updateLayers();
	
		if (levelPhase == 2)
		{
			if (topBarHeight > 0)
				topBarHeight -= 4;
			if (flashBar > 0)
				flashBar -= 4;
					
			selectFont(0);
			
			// The banner grows 2 pixels a frame up to 20 pixels per wrapped line of the message,
			// e.g. 3 lines stop it at 60.
			if (bannerBar < (10 << 1) * (wrapLines(splitLines(80), screenWidth)).length)
				bannerBar += 2;
		
			if (levelTicks > 40)
			{
				collected = player.stats[6];
				levelOutcome = 1;
            }
		}
		
		//start song
		if (levelTicks == 10 && levelPhase == 0)
			playTrack(4, 1);		

		//valid displacement values related to the horizontal bars
		if (topBarHeight > screenHeight >> 1)
			topBarHeight = screenHeight >> 1;

		if (topBarHeight < 0)
			topBarHeight = 0;//level bar displacement

		if (flashBar > screenHeight >> 1)
			flashBar = screenHeight >> 1;

		if (flashBar < 0)
			flashBar = 0;

		// A non-zero levelOutcome asks the caller to leave the session; worldDirty is set only while play
		// continues.
		if (levelOutcome != 0)
			return true;

		worldDirty = true;
		return false;
	}

	/**
	 * Draws the graphical representation of a stage
	 */
	private void drawWorld()
	{
		extraSprite =  cameraSprite;

		//background position, scrolled along with the camera
		int bgY = (extraSprite.tileY + backgroundShift) % 608 + 752;
		// bgX must be taken before bgY is overwritten, since both use the wrapped value.
		int bgX = diff(extraSprite.tileX, bgY);
		bgY = depthOffset(extraSprite.tileX, bgY, extraSprite.tileZ) - ((screenHeight - (17 * 12)) / 6 + 64);

		// prevCameraX keeps the previous frame's camera x before it is replaced below.
		prevCameraX = cameraX;

		cameraX = diff(extraSprite.tileX, extraSprite.tileY);
	
		cameraY = depthOffset(extraSprite.tileX, extraSprite.tileY, extraSprite.tileZ);
		centerOn(bgX, bgY);

		//draw the background first
		drawBackground(graphics);

		int screenTop, screenBottom, row, col;

		//in order to only draw visible tiles/objects, get top and bottom screen boundaries
		screenTop = cameraSprite.tileY / 16 * 16 - 140;
		screenBottom = cameraSprite.tileY / 16 * 16 + 120;
	
		//draw the floor tiles first, below every sprite
		for (col = 0; col < 6; col++)
		{
			for (row = screenTop; row < screenBottom; row += 16)
			{
				int tileRow;
				byte tileID;
				
				//if row is within map bounds and the tile is not empty
				if ((tileRow = row / 16) >= 0 && tileRow < Sprite.mapRows && (tileID = Sprite.mapData[tileRow * 6 + col]) != 0)
				{
					int tileX = screenX(col * 16 - 48, tileRow * 16);
					int tileY = screenY(col * 16 - 48, tileRow * 16 + 8, 0);
					tileX -= 18;
					tileY -= 43;
					
					//draw current tile
					switch (tileID)
					{
						case 1:
							drawSprite(tileImage, tileX, tileY, 5, tileData);
							break;
						case 2:
							drawSprite(tileImage, tileX, tileY, 4, tileData);
							break;
						case 5:
							drawSprite(tileImage, tileX, tileY, 1, tileData);
							break;
						case 6:
							drawSprite(tileImage, tileX, tileY, 0, tileData);
							break;
						case 15:
							drawSprite(tileImage, tileX, tileY, 16, tileData);
							break;
						case 23:
							drawSprite(tileImage, tileX, tileY, 17, tileData);
							break;
						case 24:
							drawSprite(tileImage, tileX, tileY, 18, tileData);
							break;
						case 25:
							drawSprite(tileImage, tileX, tileY, 19, tileData);
							break;
						default:
							break;
					}
				}
			}
		}
	
		//iterate through the columns and rows again, drawing sprites in order along with the objects
		int spriteIndex = 0;
		for (col = 0; col < 6; col++)
		{
			for (row = screenTop; row < screenBottom; row += 16)
			{
				int tileRow;
				
				//if row according to our calculated boundaries is within bounds
				if ((tileRow = row / 16) >= 0 && tileRow < Sprite.mapRows)
				{
					//for each sprite, draw it if in current column and below current row
					if (spriteIndex < spriteCount)
					{
						// Sprites are consumed strictly in array order and the loop stops at the
						// first one belonging to a later cell, so the depth interleave only comes
						// out right if spriteList is ordered by column, then row.
						boolean drawSprites = true;

						while (spriteIndex < spriteCount && drawSprites)
						{
							Sprite sp = spriteList[spriteIndex];
							int spCenterX;
							if (sp.kind == 5)
								spCenterX = ((sp.posX >> 8) + 48) / 16;
							else
								spCenterX = (sp.tileX + (sp.width >> 1) + 48) / 16;

							//decide wether or not to draw current
							if (spCenterX < col)//current sprite is in LOWER column, so draw
								drawSprites = true;
							else if (spCenterX == col)//current sprite is in SAME column
							{
								int spCenterY;
								if (sp.kind == 5)
									spCenterY = (sp.posY >> 8) / 16;
								else
									spCenterY = (sp.tileY + (sp.height >> 1)) / 16;
								
								drawSprites = spCenterY <= tileRow;
							}
							else//current sprite is in HIGHER COLUMN, so do not draw
								drawSprites = false;
							
							if (drawSprites)
							{
								drawObject(spriteList[spriteIndex]);
								spriteIndex++;//and advance sprite index
							}
						}
					}

					//then, if there is an object on this position, on the map, draw it
					byte tileID;
					if ((tileID = Sprite.mapData[tileRow * 6 + col]) != 0)
					{
						// Same projection as screenY with height 0, written out inline; baseX and
						// baseY keep the untranslated point for the bobbing marker.
						int tileY = (screenHeight << 1) / 3 + 20 + ((tileRow * 16 + 8 >> 1) + (col * 16 - 48 >> 1)) - cameraY;
						int tileX;
						int baseX = tileX = (screenWidth >> 1) + (col * 16 - 48 - tileRow * 16) - cameraX;
						int baseY = tileY;
						
						//local tile coordinates
						tileX -= 18;
						tileY -= 43;
						
						switch (tileID)
						{	
							case 3:
								drawSprite(tileImage, tileX, tileY, 3, tileData);
								break;
							case 4:
								drawSprite(tileImage, tileX, tileY, 2, tileData);
								break;
							case 7:
								drawSprite(tileImage, tileX, tileY, 8, tileData);
								break;
							case 8:
								drawSprite(tileImage, tileX, tileY, 23, tileData);
								if (tutorialStep == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 9:
								drawSprite(tileImage, tileX, tileY, 22, tileData);
								if (tutorialStep == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 10:
								drawSprite(tileImage, tileX, tileY, 20, tileData);
								if (tutorialStep == 4)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 11:
								drawSprite(tileImage, tileX, tileY, 35 + levelTicks % 4, tileData);
								if (tutorialStep == 6)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 12:
								//animated while the player is acting on this very tile
								drawSprite(tileImage, tileX, tileY,
										actedTile == tileRow * 6 + col && player.state == 5 && player.ticks < 20
										&& (player.tileX + (player.width >> 1) + 48) / 16 == col ? 32 + player.ticks % 3 : 32, tileData);
								break;
							case 13:
								drawSprite(dotSheet, tileX + 5, tileY + 11, 72, dotData);
								if (tutorialStep == 9)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 16:
								drawSprite(tileImage, tileX, tileY, 9, tileData);
								break;
							case 17:
								drawSprite(tileImage, tileX, tileY, 10, tileData);
								break;
							case 18:
								drawSprite(tileImage, tileX, tileY, 11, tileData);
								break;
							case 19:
								drawSprite(tileImage, tileX, tileY, 12, tileData);
								break;
							case 20:
								drawSprite(tileImage, tileX, tileY, 13, tileData);
								break;
							case 21:
								drawSprite(tileImage, tileX, tileY, 14, tileData);
								break;
							case 22:
								drawSprite(tileImage, tileX, tileY, 15, tileData);
								break;
							case 26:
								// Tile 26 is hidden once its entry in secretsFound is set on completing
								// the level; needs currentLevel from 1 to 8, as secretsFound holds 8
								// entries.
								if (secretsFound[currentLevel - 1] == 0)
									drawSprite(tileImage, tileX, tileY, 24 + currentLevel - 1, tileData);
								break;
							case 27:
								drawSprite(dotSheet, tileX + 5, tileY + 11 + 28, 73, dotData);
								if (tutorialStep == 10)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -34 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							case 28:
							{
								// Tile 28 is removed from the shared map for good on levels above
								// 0 once no enemy is left within 200 vertical units of the player.
								int nearest = nearestSprite(player, enemies);
								
								//no enemies close by, the tile goes away
								if (currentLevel > 0 && (nearest == -1 || Math.abs(player.tileY - enemies[nearest].tileY) > 200))
								{
									Sprite.mapData[tileRow * 6 + col] = 0;
									break;
								}
								drawSprite(tileImage, tileX, tileY, 39 + levelTicks % 4, tileData);
								if (tutorialStep == 13)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[bobIndex], 91, 10, dotData);
								}
								break;
							}
							case 29:
								drawSprite(tileImage, tileX, tileY, 21, tileData);
								break;
							default:
								break;
						}
					}
				}
			}	
		}
	
		// Sprites left over after the grid walk, such as those right of column 5, are drawn last,
		// but only if they start above the bottom of the window.
		for (; spriteIndex < spriteCount; spriteIndex++)
			if (spriteList[spriteIndex].tileY < screenBottom)
				drawObject(spriteList[spriteIndex]);
			
		drawLayers();
		drawHud();		
		drawAimMarkers();

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// A single white frame is flashed at frame 21 of the intro phase.
		if (levelTicks == 21 && levelPhase == 0)
			fillRect(0xffffff, 0, 0, screenWidth, screenHeight);
		
		//draw the level bar
		if (flashBar > 0)
		{
			fillRect(16722208, 0, screenHeight - flashBar, screenWidth, flashBar);
			// Each stripe is drawn only when the bar is tall enough to hold it.
			if (flashBar >= 1)
				fillRect(0, 0, screenHeight - flashBar, screenWidth, 2);

			if (flashBar >= 3)
				fillRect(13369344, 0, screenHeight - flashBar + 1, screenWidth, 2);

			if (flashBar >= 5)
				fillRect(15400982, 0, screenHeight - flashBar + 3, screenWidth, 2);
		}
	
		//draw the level banner
		if (bannerBar > 0)
		{
			int bannerTop = (screenHeight - bannerBar) >> 1;
			
			fillRect(16722208, 0, bannerTop, screenWidth, bannerBar);
			
			if (bannerBar >= 7)
				fillRect(16734783, 0, bannerTop + 5, screenWidth, 2);
			if (bannerBar >= 5)
				fillRect(16741465, 0, bannerTop + 3, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, bannerTop + 1, screenWidth, 1);
			if (bannerBar >= 1)
				fillRect(0, 0, bannerTop, screenWidth, 1);
			if (bannerBar >= 5)
				fillRect(15400982, 0, bannerTop + bannerBar - 5, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, bannerTop + bannerBar - 3, screenWidth, 2);
			if (bannerBar >= 1)
				fillRect(0, 0, bannerTop + bannerBar - 1, screenWidth, 2);

			String[] lines = null;
			
			// Text waits until the banner is at least 10 pixels tall.
			if (levelPhase == 0 && bannerBar >= 10)
			{
				if (currentLevel == 9)
					lines = splitLines(73);
				else if (currentLevel == 0)
					lines = splitLines(78);
				else
					lines = new String[] {splitLines(72)[0] + " " + currentLevel};
			}
			if (levelPhase == 2 && bannerBar >= 10)
			{
				selectFont(0);
				lines = splitLines(80);
			}
				
			if (lines != null)
			{
				selectFont(0);
				setTextBounds(0, 0, screenWidth, screenHeight);
				drawLines(lines, 0, 0, 0xffffff, 32778);
			}
		}
	}
	
	/**
	 * Horizontal screen offset of a world point, x minus y; depthOffset gives the vertical one, (x
	 * + y) / 2 minus height.
	 */
	private static int diff(int a, int b)
	{
		return a - b;
	}
	
	private static int depthOffset(int tileX, int tileY, int tileZ)
	{
		// Each coordinate is halved separately, so two odd values lose one, e.g. x = 3, y = 5
		// gives 1 + 2 = 3 rather than 4.
		return (tileY >> 1) + (tileX >> 1) - tileZ;
	}
	
	/**
	 * Horizontal origin is the screen centre, shifted by the camera value cameraX.
	 */
	private int screenX(int tileX, int tileY)
	{
		return (screenWidth >> 1) + diff(tileX, tileY) - cameraX;
	}
	
	/**
	 * Vertical origin sits two thirds down the screen plus 20, shifted by the camera value cameraY.
	 */
	private int screenY(int tileX, int tileY, int tileZ)
	{
		return ((screenHeight << 1) / 3 + 20) + depthOffset(tileX, tileY, tileZ) - cameraY;
	}
	

	/**
	 * Draws the graphical representation of a single sprite
	 */
	private void drawObject(Sprite sprite)
	{
		switch (sprite.kind)
		{
		case 1:
		case 4:
			drawShadow(sprite, 10);

			if (sprite.state == 4)
			{
				if (sprite.variant == 0)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY), screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 45, 8 + sprite.ticks % 4, dotData);
				
				if (sprite.variant == 1)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 20, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 27, 8 + sprite.ticks % 4, dotData);
				
				if (sprite.variant == 2)
					drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 2, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 48, 8 + sprite.ticks % 4, dotData);
			}
		
			if (sprite.kind == 1 && (sprite.stats[9] & 0x200) != 0)
				drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 5, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 4, 73, dotData);
			else if (sprite.state == 6)
				drawSprite(dotSheet, screenX(sprite.tileX, sprite.tileY) - 25, screenY(sprite.tileX, sprite.tileY, sprite.tileZ) - 19, 72, dotData);

			drawAnimation(sprite);
			return;

		case 2:
			drawAnimation(sprite);

			if (sprite.stats[1] != 0)
			{
				int x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
				int y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + sprite.depth);
				drawSprite(dotSheet, x - 22, y - 47, 48, dotData);
				return;
			}
			break;

		case 3:
		{
			int x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
			int y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + sprite.depth);
			// Frames 56 to 60 advance every 2 ticks and hold at 60 from tick 10 on.
			drawSprite(dotSheet, x - 22, y - 22, 56 + (sprite.ticks >= 10 ? 4 : sprite.ticks >> 1), dotData);
			return;
		}
			
		case 5:
		{
			// Kind 5 sprites keep positions in fixed point with 8 fractional bits, hence the
			// shifts.
			int drawX = screenX(sprite.posX >> 8, sprite.posY >> 8);
			int drawY = screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8);
			
			drawX -= 22;
			drawY -= 22;

			if (sprite.variant != 5 && sprite.variant != 6 && sprite.variant != 7)
				drawShadow(sprite, 6);
			
			switch (sprite.variant)
			{
			   case 0:
			   {
				   //frame follows a parabola over the particle's life
				   int frame = (1600 * sprite.ticks - 20 * (sprite.ticks * sprite.ticks)) / 1600;
				   drawSprite(dotSheet, drawX, drawY, 64 + frame % 4, dotData);
				   return;
			   }
			   case 1:
				   drawSprite(dotSheet, drawX, drawY, 32 + (sprite.ticks >> 1), dotData);
				   return;
			   case 2:
				   drawSprite(dotSheet, drawX, drawY, 40 + sprite.ticks / 3, dotData);
				   return;
			   case 3:
			   case 4:
				   drawSprite(dotSheet, drawX, drawY, sprite.ticks % 4, dotData);
				   return;
			   case 5:
				   drawSprite(dotSheet, drawX, drawY, 16 + (sprite.ticks >> 1), dotData);
				   return;
			   case 6:
				   drawSprite(dotSheet, drawX, drawY, 24 + (sprite.ticks >> 1), dotData);
				   return;
			   case 7:
					graphics.setClip(0, 0, screenWidth, screenHeight);
					setColor(0xffffff);
					graphics.fillRect(screenX(sprite.posX >> 8, sprite.posY >> 8) - 1, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 1, 2, 2);
					return;
			   case 8:
					setTextBounds(screenX(sprite.posX >> 8, sprite.posY >> 8) - 8, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 8, 16, 16);
					selectFont(0);
					drawText("+1", 0, 0, 0xffffff, 24586);
					return;
			   case 9:
					setTextBounds(screenX(sprite.posX >> 8, sprite.posY >> 8) - 8, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 8, 16, 16);
					selectFont(0);
					drawText("+5", 0, 0, 0xffffff, 24586);
					return;
			   default:
					return;
			}
		}
		default:
			break;
		}
	}
		
	private void drawShadow(Sprite sprite, int size)
	{
		int x, y;
		
		if (sprite.kind == 5)
		{
			x = screenX(sprite.posX >> 8, sprite.posY >> 8);
			y = screenY(sprite.posX >> 8, sprite.posY >> 8, 0);
		}
		else
		{
			x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
			y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), 0);
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		setColor(0x000000);
		
		// Ellipse size wide and size / 2 high, centred at ground height, e.g. size = 10 gives 10 by 5.
		graphics.fillArc(x - (size >> 1), y - (size >> 2), size, size >> 1, 0, 360);
	}
	
	private void drawAnimation(Sprite sprite)
	{
		sprite.animator.x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
		sprite.animator.y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ);
		
		sprite.animator.draw(graphics);
	}
	
	//MISC SPRITE
	
	public static void spawnExplosion(int x, int y)
	{
		Sprite sprite = new Sprite(3);
		sprite.setPosition(x, y, -9);
		addSprite(sprite);
	}
	
	private void spawnEnemies(int offsetY, int velY)
	{
		int a;
		
		for (a = 0; a < 3; a++)
		{
			enemies[a] = new Sprite(2);
			
			// The three enemies sit at x = -30, -10 and 10, the middle one 5 units further down.
			enemies[a].setPosition(-(3 * 10) + 20 * a, player.tileY - 20 + offsetY + 5 * (a % 2), 0);
			
			enemies[a].target = player;
			enemies[a].stats[0] = velY;
			enemies[a].velY = velY;
			
			enemies[a].updateTiles();
	
			enemies[a].animator = new Animator(animPool);
			enemies[a].animator.play(0);
	
			//desynchronize the animations of the group
			for (int b = 0; b < a; b++)
				enemies[a].animator.loop();
		}
	
		//add peers to entities (AI related)
		for (a = 0; a < 3; a++)
		{
			// Each enemy's peers are the other two in index order.
			enemies[a].peers = new Sprite[2];
			
			int peer = 0;
			for (int c = 0; c < 3; c++)
				if (c != a)//if this is not a reference to the entity we're affecting
				{
					enemies[a].peers[peer] = enemies[c];
					peer++;
				}
			
			addSprite(enemies[a]);
		}
	}
	
	private void spawnTurrets()
	{
		int i, j;
		
		// Every cell holding 14 gets its own sprite; turret keeps only the last one created.
		for (i = 0; i < 6; i++)
			for (j = 0; j < Sprite.mapRows; j++)
				if (Sprite.mapData[6 * j + i] == 14)
				{
					turret = new Sprite(4);

					turret.variant = nextRandom(2);
					
					turret.animator = new Animator(bulletPool);
		
					turret.animator.play(turret.variant == 0 ? 16 : 20);
					
					turret.target = player;
					
					// x = i * 16 - 48, the same column placement the map drawing uses.
					turret.setPosition(i * 16 - (6 * 16) / 2, j * 16, 0);

					addSprite(turret);
				}
		
	}
	
	public static void spawnBurst(int x, int y)
	{
		for (int c = 0; c < 3; c++)
		{
			Sprite sprite = new Sprite(5);
			sprite.variant = 0;
			// Three particles: x offsets 0, 5, 0 and heights 1, 1, 6.
			sprite.setPosition(x + 5 * (c % 2), y, 1 + 5 * (c >> 1));
			sprite.timeLimit = 40;
			// These static spawners use instance for random numbers, so instance must be set
			// before they run.
			sprite.velX = instance.nextRandom(2048) - 1024;
			sprite.velY = -instance.nextRandom(1024);
			sprite.velZ = instance.nextRandom(1536);
			addSprite(sprite);
		}
	}
	
	public static void spawnSpark(int x, int y, int variant)
	{
		Sprite sprite = new Sprite(5);
		sprite.variant = variant;
		
		sprite.setPosition(x, y, 1);
		sprite.timeLimit = 12;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 1024;
		addSprite(sprite);
	}
	
	public static void spawnRing(int x, int y)
	{
		Sprite sprite = new Sprite(5);
		sprite.variant = 2;
		
		sprite.setPosition(x, y, 1);
		sprite.timeLimit = 22;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		addSprite(sprite);
	}
	
	public static void spawnTrail(Sprite sprite)
	{
		Sprite trail = new Sprite(5);
		trail.variant = 4;
		trail.setPosition(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + (sprite.depth >> 1));
		trail.timeLimit = 40;
		trail.velX = sprite.velX;
		trail.velY = sprite.velY;
		
		trail.velZ = 0;
		trail.accelZ = 512;
		addSprite(trail);
	}
	
	public static void spawnPuff(int x, int y, int z, int variant)
	{
		Sprite sprite = new Sprite(5);
		sprite.variant = variant;		
		sprite.setPosition(x, y, z);
		
		sprite.timeLimit = 15;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		sprite.accelZ = 0;
		addSprite(sprite);
	}

	public static void spawnFlash(int x, int y)
	{
		Sprite left = new Sprite(5);
		left.variant = 7;
		left.setPosition(x, y, 1);
		left.timeLimit = 10;
		left.velX = -128 - instance.nextRandom(256);
		left.velY = 0;
		left.velZ = 512;
		addSprite(left);

		Sprite right = new Sprite(5);
		right.variant = 7;
		right.setPosition(x, y, 1);
		right.timeLimit = 10;
		right.velX = 128 + instance.nextRandom(256);
		right.velY = 0;
		right.velZ = 512;
		addSprite(right);
	}

    private void initResources(boolean initFlag) {
        if (initFlag) {
            if (backgroundImage == null) {
                backgroundImage = GameView.loadImage(131076);
            }
            if (headerImage == null) {
                headerImage = GameView.loadImage(131077);
            }
            // topMarginHeight follows the header image: a 16-pixel image gives 20. It is updated
            // only when initFlag is true.
            topMarginHeight = headerImage.getHeight() + 4;
            if (portraitImage == null) {
                portraitImage = GameView.loadImage(131073);
            }
        }
        loadUiSheet();
        layoutPanel();
    }

    private void releaseImages() {
        // Collection is requested both before and after dropping the images and text.
        System.gc();
        backgroundImage = headerImage = portraitImage = null;
        clearText();
        System.gc();
    }

    private void changeScreen(int screen) {
        buildScreen(screen, 0);
    }

    private void buildScreen(int screen, int cursor) {
        previousScreen = currentScreen;
        currentScreen = screen;
        // The pause value is kept in phaseBeforeScreen so commitScreen can restore it when this
        // screen is left.
        phaseBeforeScreen = phase;
        phase = 1;
        resetScreenState();
        resetMenuState();
        switch (screen) {
            case 18:
                topMargin = topMarginHeight;
            // Screen 18 sets its margin and falls through, sharing the language list with screen
            // 17.
            case 17:
                String[][] langs = GameView.getLanguageTable();
                for (int i = 0; i < langs.length; i++) {
                    // Each language row carries action 17 with its table index in the upper 16
                    // bits, which handleCommand passes to GameView.setLanguage.
                    addMenuItemsWithOffset(0, new String[]{langs[i][0]}, 17 | i << 16);
                }
                if (screen == 17) {
                    layoutItems(257, cursor, -5, -5);
                } else {
                    layoutItems(1, cursor, -10, -5);
                }
                if (screen == 17) {
                    leftLabelText = " ";
                    rightLabelText = langs[cursor][1];
                    setLabels(screen == 18 ? 16 : -1, -1);
                } else {
                    setLabels(16, 14);
                }
                return;

            case 4:
                if (screenHeight - 8 > screenWidth) {
                    topMargin = topMarginHeight;
                }
                addMenuItems(0, splitLines(44));
                layoutItems(2, cursor, -5, -5);
                // This first layout is discarded; the visible list is the one rebuilt from
                // menuTexts below.
                resetLayout();
                resetMenuState();
                for (int i = 0; i < menuTexts.length; i++) {
                    // "_" marks a blank line in the text and is shown as a space.
                    if (menuTexts[i].equals("_")) {
                        menuTexts[i] = " ";
                    }
                }
                // menuItems must already be set by the command that opened this screen.
                panelText = menuItems[0];
                addMenuItems(0, menuTexts);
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
                topMargin = topMarginHeight;
                panelText = splitLines(50)[0];
                for (int i = 0; i < 2; i++) {
                    addMenuItemWithOffset(0, splitLines(59)[i], -5);
                }
                layoutItems(5, cursor, -10, 21);
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 0:
                topMargin = topMarginHeight;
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
                if (gameState != 42) {
                    topMargin = topMarginHeight;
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
                appendMenuItem(0, splitLines(30), 6, soundOn ? 1 : 0);
                appendMenuItem(0, splitLines(32), 8, vibrationOn ? 1 : 0);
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
                topMargin = topMarginHeight;
                appendMenuItem(0, splitLines(30), 6, soundOn ? 1 : 0);
                appendMenuItem(0, new String[]{splitLines(31)[0] + " " + splitLines(31)[1], splitLines(31)[0] + " " + splitLines(31)[2], splitLines(31)[0] + " " + splitLines(31)[3]}, 7, volume);
                appendMenuItem(0, splitLines(32), 8, vibrationOn ? 1 : 0);
                addMenuItemWithOffset(0, getLine(33, 0), 1179649);
                addMenuItemWithOffset(0, splitLines(54)[0], 393217);
                addMenuItemsWithOffset(0, splitLines(35), 20);
                layoutItems(1, cursor, -10, -5);
                setLabels(16, 14);
                return;

            case 6:
                topMargin = topMarginHeight;
                panelText = splitLines(54)[0];
                layoutItems(3, cursor, -10, 11);
                setLabels(16, 14);
                return;

            case 7:
                topMargin = topMarginHeight;

                boolean playerListed = false;

                int rank = 1;

                int playerRank = 0;
                for (int i = 0; i < scoreNames.length; i++) {
                    // the player's own entry is inserted before the first record it beats
                    if (!playerListed && totalScore >= scoreValues[i]) {
                        // At the first row the decrement and the reset both leave rank at 1, so
                        // beating the top record ranks the player first. Ties go to the player
                        // because the test is >=.
                        if (i == 0 && --rank <= 0) {
                            rank = 1;
                        }
                        playerListed = true;
                        playerRank = rank;
                        appendMenuItem(0, new String[]{"" + rank++, playerName, "" + totalScore}, 0, character);
                        cursor = i;
                    }
                    String[] entry = {
                            "" + rank++,
                            scoreNames[i],
                            "" + scoreValues[i]
                    };
                    appendMenuItem(0, entry, 0, scoreCharacters[i]);
                }

                // No record was beaten, so the player's row goes last with rank scoreNames.length + 1
                // and the cursor on it.
                if (!playerListed) {
                    playerRank = rank;
                    appendMenuItem(0, new String[]{"" + rank, playerName, "" + totalScore}, 0, character);
                    cursor = scoreNames.length;
                }

                panelText = splitLines(69)[0];
                if (levelDone) {
                    levelDone = false;
                    rankChange = -1;
                    // rankChange becomes 0 when the new rank is better than the last one compared, 1
                    // when worse and -1 when unchanged. lastRank then keeps this rank for the next
                    // comparison.
                    if (lastRank > playerRank) {
                        rankChange = 0;
                    } else if (lastRank < playerRank) {
                        rankChange = 1;
                    }
                }
                lastRank = playerRank;
                freeScroll = true;
                tableMode = 0;
                layoutItems(6, cursor, -10, -5);
                setLabels(16, 0);

                // Centres the selection in the visible rows, then clamps to the list: with
                // selectedItem 7 and 5 visible rows, menuTop is 5.
                menuTop = selectedItem - (visibleRows >> 1);
                if (menuTop < 0) {
                    menuTop = 0;
                } else if (menuTop > itemTexts.length - visibleRows) {
                    menuTop = itemTexts.length - visibleRows;
                }
                playTrack(0, -1);
                return;

            case 12:
                if (screenHeight - 8 > screenWidth) {
                    topMargin = topMarginHeight;
                }
                addMenuItems(0, splitLines(44));
                layoutItems(2, cursor, -5, -5);
                setLabels(0, 0);
                resetLayout();
                return;

            case 14:
                // Without level select the screen is never built: level 0 is chosen and the
                // current screen is pushed.
                if (!levelSelectUnlocked) {
                    currentLevel = 0;
                    saveScreen();
                    return;
                }
                topMargin = topMarginHeight;
                if (GameView.getScreenHeight() >= 80) {
                    panelText = splitLines(79)[0];
                }
                // Row 0 is a header, so the level labelled n sits at row n, and both the cursor
                // and selectedItem count from that header.
                appendMenuItem(0, new String[]{splitLines(78)[0], null}, 0, -1);
                for (int i = 0; i < 8; i++) {
                    // Only the first highestLevel levels show time, score and, when their
                    // secretsFound byte is nonzero, an icon. The rest show only their label.
                    if (i < highestLevel) {
                        appendMenuItem(levelRanks[i], new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                "" + levelScores[i]
                        }, 0, secretsFound[i] != 0 ? i : -1);
                    } else {
                        appendMenuItem(0, new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                null
                        }, 0, -1);
                    }
                }

                // The final row, index 8 of levelScores, shows a score only once all nine are
                // open. The unlock cheat sets highestLevel to 9 for this.
                if (highestLevel >= 9) {
                    appendMenuItem(0, new String[]{
                            splitLines(73)[0],
                            "" + levelScores[8]
                    }, 0, -1);
                } else {
                    appendMenuItem(0, new String[]{
                            splitLines(73)[0],
                            null
                    }, 0, -1);
                }

                helpLines = splitLines(74);
                markerColumn = true;
                tableMode = 1;
                layoutItems(6, currentLevel, -10, 22);
                menuTop = selectedItem - (visibleRows >> 1);
                if (menuTop < 0) {
                    menuTop = 0;
                } else if (menuTop > itemTexts.length - visibleRows) {
                    menuTop = itemTexts.length - visibleRows;
                }
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 16:
                topMargin = topMarginHeight;
                if (GameView.getScreenHeight() >= 80) {
                    panelText = splitLines(71)[0];
                }
                layoutItems(7, cursor, 458753, 23);
                setLabels(10, 23);
                return;

            case 19:
                appendMenuItem(0, new String[]{"inmunity: no", "inmunity: yes"}, 32, immunity ? 1 : 0);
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
     * With skipHistory true the labels and pause state are restored without pushing a history
     * entry.
     */
    private void commitScreen(boolean skipHistory) {
        if (!skipHistory) {
            // ring buffer of visited screens and their selected items
            screenHistory[historyPos][0] = currentScreen;
            screenHistory[historyPos][1] = selectedItem;
            if (++historyPos >= screenHistory.length) {
                historyPos -= screenHistory.length;
            }
        }
        setLabels(0, 0);
        reset();
        phase = phaseBeforeScreen;
    }

    private void popScreen() {
        // saveScreen has just pushed the current screen, so stepping back two entries reaches the
        // one before it; from historyPos 1 this wraps to 15. Callers must push first, as the back
        // and name-entry commands do.
        if ((historyPos -= 2) < 0) {
            historyPos += screenHistory.length;
        }
        buildScreen(screenHistory[historyPos][0], screenHistory[historyPos][1]);
    }

    private void handleCommand(int cmd) {
        String title;
        // the upper 16 bits carry the command's argument
        int arg = cmd >> 16;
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
                changeScreen(arg);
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
                        menuItems = splitLines(63);
                        menuTexts = splitLines(106);
                        break;
                    case 1:
                        menuItems = splitLines(65);
                        menuTexts = splitLines(107);
                        break;
                }
                // Screen 12 is committed without a history entry, so going back from the info
                // screen skips it.
                commitScreen(true);
                changeScreen(4);
                return;
            case 3:
                saveScreen();
                menuItems = splitLines(40);
                menuTexts = splitLines(52);
                if (midlet.hasExtraCredit) {
                    String[] lines = new String[menuTexts.length + 1];
                    System.arraycopy(menuTexts, 0, lines, 1, menuTexts.length);
                    // Moves the first line back to the front and puts the extra line second: [A,
                    // B] becomes [A, extra, B].
                    lines[0] = lines[1];
                    lines[1] = GameView.readString(-2);
                    menuTexts = lines;
                }
                changeScreen(4);
                return;
            case 4:
                stopMusic();
                title = splitLines(60)[0];
                showMessage(title, splitLines(49), 18, 15);
                messageAction = 3;
                return;
            case 5:
            case 28:
                title = splitLines(60)[0];
                showMessage(title, splitLines(49), 18, 15);
                messageAction = 2;
                return;
            case 6:
                // Option 0 of this toggle means off.
                soundOn = selectedOption() != 0;
                if (!soundOn) {
                    stopMusic();
                    return;
                }
                playTrack(5, 1);
                return;
            case 7:
                volume = selectedOption();
                stopMusic();
                playTrack(5, 1);
                return;
            case 8:
                vibrationOn = selectedOption() != 0;
                if (vibrationOn) {
                    playEffect(300);
                    return;
                } else {
                    return;
                }
            case 9:
                commitScreen(true);
                setLabels(pausedLeftKey, pausedRightKey);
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

                title = getLine(34, 0);
                showMessage(title, splitLines(36), 18, 15);
                messageAction = 4;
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
                    character = 2;
                    changeScreen(15);
                }
                if (newHighScore || secretUnlocked) {
                    int textId = 0;
                    // Message 81 is for a new high score, 82 for the secret and 83 for both. Only
                    // secretUnlocked is cleared afterwards.
                    if (newHighScore) {
                        textId = 81;
                    }
                    if (secretUnlocked) {
                        textId = 82;
                    }
                    if (newHighScore && secretUnlocked) {
                        textId = 83;
                    }
                    showDefaultMessage(null, splitLines(textId));
                    secretUnlocked = false;
                }
                return;
            case 11:
                // A blank or all-space entry keeps the previous name.
                enteredText = enteredText.trim();
                if (enteredText.length() > 0) {
                    playerName = enteredText;
                    saveData();
                }
                saveScreen();
                popScreen();
                return;
            case 32:
                immunity = selectedOption() != 0;
                return;
            case 31:
                highestLevel = 9;
                showDefaultMessage(null, new String[]{"All levels unlocked"});
                return;
            case 33:
                secretLocked = false;
                showDefaultMessage(null, new String[]{"Secret character unlocked"});
                return;
            case 17:

                // A name equal to the old language's default is cleared so it takes the new
                // language's default; a chosen name is kept.
                if (playerName.equals(getLine(58, 0))) {
                    playerName = null;
                }
                languageIndex = arg;
                GameView.setLanguage(languageIndex);
                DCVacas08.initResources();
                nameChars = " " + splitLines(55)[0];
                if (playerName == null) {
                    playerName = getLine(58, 0);
                }
                saveData();
                // The first language screen has no history entry to return to, so it is only
                // committed.
                if (currentScreen == 17) {
                    commitScreen(true);

                    return;
                }
                saveScreen();
                // The header image and the name list are reloaded after the language change,
                // then the previous screen returns.
                headerImage = null;
                headerImage = GameView.loadImage(131077);
                scoreNames = splitLines(75);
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

    private void loadUiSheet() {
        // The UI frame table and sheet are loaded once; markerHeight is recomputed on every call.
        if (uiFrames == null) {
            uiFrames = GameView.readResource(131074);
        }
        if (uiSheet == null) {
            uiSheet = GameView.loadImage(131075);
        }
        markerHeight = frameHeight(uiFrames, 14);
    }

    private void resetScreenState() {
        topMargin = 0;
        panelText = null;
        titleHeight = 0;
        helpLines = null;
        freeScroll = false;
        dialogLines = null;
    }

	/**
	 * The low 8 bits of style select the layout type and the higher bits a variant, so 257
	 * gives type 1, variant 1.
	 */
	private void layoutItems(int style, int cursor, int backCommand, int confirmCommand) {
		layoutVariant = style >> 8;
		layoutType = style & 255;
		selectedItem = cursor;
		this.backCommand = backCommand;
		this.confirmCommand = confirmCommand;
		hasScrollBar = false;
		scrollBarY = 0;
		int space = topMargin;
		if (panelText != null) {
			selectFont(0);
			titleWidth = screenWidth;
			// The header is 1.5 lines tall; lineHeight 12 gives 18.
			titleHeight = lineHeight + (lineHeight >> 1);
			titleY = space;
			space += titleHeight + 1;
		} else {
			titleY = space;
			titleHeight = 0;
		}
		hudWidth = screenWidth;
		hudX = 0;
		hudY = space;
		hudHeight = screenHeight - hudY;
		if (helpLines != null) {
			helpHeight = lineHeight * helpLines.length + 8;
		} else {
			helpHeight = 0;
		}
		helpScroll = new int[5];
		int contentHeight = hudHeight - helpHeight;
		int baseY = hudY;
		boolean tooSmall = false;
		rowScroll = new int[5];
		titleScroll = new int[5];
		switch (layoutType) {
		case 1:
			switch (layoutVariant) {
			case 0: {
				selectFont(0);
				rowHeight = lineHeight + 4;
				boolean hasOptions = false;
				int maxWidth = 0;
				for (int i = 0; i < itemTexts.length; i++) {
					if (itemTexts[i].length > 1) {
						hasOptions = true;
					}
					for (int k = 0; k < itemTexts[i].length; k++) {
						int width = textWidth(itemTexts[i][k]);
						if (maxWidth < width) {
							maxWidth = width;
						}
					}
				}
				// Width is 6 px + the widest text + 8 px, plus 4 px and two glyph-0 advances when
				// any item has several options. It is then clamped between two thirds of
				// hudWidth and screenWidth; hudWidth 240 gives a floor of 160.
				itemWidth = 6 + maxWidth + 8 + (hasOptions ? 4 + (frameWidth(uiFrames, 0) << 1) : 0);
				if (itemWidth < hudWidth - hudWidth / 3) {
					itemWidth = hudWidth - hudWidth / 3;
				} else if (itemWidth > screenWidth) {
					itemWidth = screenWidth;
				}
				itemHeight = rowHeight;
				// Shift binds looser than minus, so this is (hudWidth - itemWidth) / 2,
				// which centres the list.
				listX = hudX + (hudWidth - itemWidth >> 1);
				visibleRows = contentHeight / rowHeight;
				if (visibleRows >= itemTexts.length) {
					visibleRows = itemTexts.length;
				} else {
					// Parses as (8 + glyph 4 height) * 2, reserving that band above and below the
					// rows.
					visibleRows = (contentHeight - (8 + frameHeight(uiFrames, 4) << 1)) / rowHeight;
				}
				visibleRows = 3;
				hudHeight = visibleRows * rowHeight + 16 + (frameHeight(uiFrames, 4) << 1);
				// With a top margin the box sits at the bottom of the content area; without one it
				// is centred.
				if (topMargin != 0) {
					hudY = baseY + (contentHeight - hudHeight);
				} else {
					hudY = baseY + (contentHeight - hudHeight >> 1);
				}
				listY = hudY + 8 + frameHeight(uiFrames, 4);
				// scrollBarX holds the scrollbar's x position and scrollBarY its y position.
				scrollBarX = listX + itemWidth + 7;
				scrollBarY = listY;
				// The span covers the rows and a 4 px gap between each pair of rows, with no gap
				// after the last row.
				scrollBarHeight = visibleRows * (itemHeight + 4) - 4;
				break;
			}
			case 1:
				selectFont(257);
				rowHeight = lineHeight + 4;
				itemWidth = 0;
				for (int i = 0; i < itemTexts.length; i++) {
					for (int k = 0; k < itemTexts[i].length; k++) {
						int width = textWidth(itemTexts[i][k]);
						if (itemWidth < width) {
							itemWidth = width;
						}
					}
				}
				itemHeight = rowHeight;
				listX = hudX + (hudWidth - itemWidth >> 1);
				visibleRows = contentHeight / rowHeight;
				if (visibleRows >= itemTexts.length) {
					visibleRows = itemTexts.length;
				} else {
					visibleRows = (contentHeight - (8 + frameHeight(uiFrames, 4) << 1)) / rowHeight;
				}
				hudHeight = visibleRows * rowHeight;
				hudY = baseY + (contentHeight - hudHeight >> 1);
				listY = hudY;
				break;
			default:
				break;
			}
			break;
		case 2: {
			selectFont(0);
			rowHeight = lineHeight;
			itemWidth = hudWidth - 15;
			listX = hudX + 4;
			int lineCount = 0;
			for (int i = 0; i < itemTexts.length; i++) {
				// Only text 0 of each item is rewrapped and kept; any further option texts are
				// dropped.
				itemTexts[i] = wrapText(itemTexts[i][0], itemWidth);
				lineCount += itemTexts[i].length;
			}
			int[][] tempValues = new int[lineCount][];
			String[][] tempTexts = new String[lineCount][1];
			int line = 0;
			for (int i = 0; i < itemTexts.length; i++) {
				for (int k = 0; k < itemTexts[i].length; k++) {
					// Every wrapped line shares its source item's itemValues row array, so a change
					// made through one line is seen by all lines of that item.
					tempValues[line] = itemValues[i];
					tempTexts[line++][0] = itemTexts[i][k];
				}
			}
			itemValues = tempValues;
			itemTexts = tempTexts;
			visibleRows = (contentHeight - 8) / rowHeight;
			if (visibleRows >= itemTexts.length) {
				visibleRows = itemTexts.length;
			} else {
				hasScrollBar = true;
			}
			// itemHeight here is the height of all visible rows, used both for centring and as
			// the scrollbar span.
			itemHeight = visibleRows * rowHeight;
			listY = baseY + (contentHeight - itemHeight >> 1);
			if (hasScrollBar) {
				scrollBarX = hudX + hudWidth - 7;
				scrollBarY = listY;
				scrollBarHeight = itemHeight;
			}
			break;
		}
		case 3: {
			selectFont(0);
			maxCharWidth = 0;
			for (int i = 0; i < nameChars.length(); i++) {
				int width = textWidth(nameChars.substring(i, i + 1));
				if (maxCharWidth < width) {
					maxCharWidth = width;
				}
			}
			itemHeight = lineHeight << 1;
			listY = baseY + 4;
			cellWidth = maxCharWidth + 3;
			cellHeight = lineHeight;
			// cellWidth is the cell pitch (the widest single character + 3 px) and gridColumns is the
			// column count. gridColumns must be at least 1, or the divisions below throw
			// ArithmeticException.
			gridColumns = (hudWidth - 8) / cellWidth;
			// The row count is rounded up. For 26 characters in 8 columns: 26/8 = 3, and 3*8 < 26,
			// so there are 4 rows. lastRow is 3 and lastColumn is 25%8 = 1, so the last row
			// holds only columns 0..1; a full last row ends at column gridColumns - 1.
			gridRows = nameChars.length() / gridColumns;
			lastColumn = (nameChars.length() - 1) % gridColumns;
			lastRow = (nameChars.length() - 1) / gridColumns;
			if (gridColumns * gridRows < nameChars.length()) {
				gridRows++;
			}
			gridX = hudX + (hudWidth - gridColumns * cellWidth >> 1);
			int gridBottom = hudY + hudHeight - (lineHeight << 1) - 4;
			gridY = listY + itemHeight;
			// Centres the grid between the header band and gridBottom. If less than 4 px remain
			// above the grid, the layout is flagged as not fitting.
			gridY += gridBottom - gridY - gridRows * cellHeight >> 1;
			enteredText = playerName;
			// Starts the cursor on the row after the characters, at column 1.
			selectedItem = gridColumns * gridRows + 1;
			if (gridY - 4 < listY + itemHeight)
				tooSmall = true;
			break;
		}
		case 5:
			selectFont(0);
			itemHeight = (lineHeight << 1) + 8 + 75;
			listY = hudY + (hudHeight - itemHeight >> 1) + 4;
			if (hudHeight < itemHeight + 8)
				tooSmall = true;
			break;
		case 6: {
			selectFont(0);
			rowHeight = lineHeight + 4;
			// Row height is the tallest of lineHeight + 4 and the glyphs used as fixed columns
			// below.
			if (rowHeight < frameHeight(uiFrames, 11))
				rowHeight = frameHeight(uiFrames, 11);
			if (rowHeight < frameHeight(uiFrames, 37))
				rowHeight = frameHeight(uiFrames, 37);
			if (rowHeight < frameHeight(uiFrames, 16))
				rowHeight = frameHeight(uiFrames, 16);
			if (rowHeight < frameHeight(uiFrames, 9))
				rowHeight = frameHeight(uiFrames, 9);
			if (rowHeight < frameHeight(uiFrames, 33))
				rowHeight = frameHeight(uiFrames, 33);
			visibleRows = (contentHeight - (frameHeight(uiFrames, 4) << 1))
					/ rowHeight;
			int scrollBarSpace = 0;
			if (visibleRows >= itemTexts.length) {
				visibleRows = itemTexts.length;
			} else {
				scrollBarSpace = 7;
				hasScrollBar = true;
			}
			int gapCount = 0;
			// Only tableMode 0 and 1 set gapCount. Any other value leaves it at 0, and the division
			// below throws ArithmeticException.
			switch (tableMode) {
			case 0:
				cellSize = new int[5];
				cellSize[0] = frameWidth(uiFrames, 9);
				cellSize[1] = maxItemWidth(0);
				cellSize[2] = frameWidth(uiFrames, 33);
				cellSize[3] = maxItemWidth(1);
				cellSize[4] = maxItemWidth(2);
				gapCount = 6;
				break;
			case 1:
				cellSize = new int[5];
				if (markerColumn)
					cellSize[0] = frameWidth(uiFrames, 11);
				cellSize[1] = maxItemWidth(0);
				cellSize[2] = frameWidth(uiFrames, 37);
				cellSize[3] = maxItemWidth(1);
				cellSize[4] = frameWidth(uiFrames, 16);
				gapCount = markerColumn ? 6 : 5;
				// Mode 1 uses 5 gaps, or 4 when column 0 stays empty.
				gapCount--;
				break;
			default:
				break;
			}
			// gapCount equal gaps share the width left over after the five columns and an optional
			// 7 px scrollbar. For example, screenWidth 240, widths 10, 80, 12, 50, 30 and 6 gaps
			// give (240 - 182) / 6 = 9, and cellPos becomes 9, 28, 117, 138, 197.
			int columnSpan = (screenWidth - (cellSize[0] + cellSize[1]
					+ cellSize[2] + cellSize[3] + cellSize[4] + (hasScrollBar ? 7
					: 0))) / gapCount;
			if (columnSpan <= 0) {
				// When there is too little room, the gaps shrink to 1 px and one text column
				// (column 3 in mode 0, column 1 in mode 1) takes whatever width remains.
				columnSpan = 1;
				if (tableMode == 0) {
					cellSize[3] = screenWidth - (cellSize[0] + cellSize[1]
									   + cellSize[2] + cellSize[4] + (hasScrollBar ? 7 : 0) + gapCount);
				}
				if (tableMode == 1) {
					cellSize[1] = screenWidth - (cellSize[0] + cellSize[2]
									   + cellSize[3] + cellSize[4] + (hasScrollBar ? 7 : 0) + gapCount);
				}
			}
			cellPos = new int[5];
			// An empty column 0 gets no leading gap, so column 1 starts one gap from the left.
			if (cellSize[0] != 0)
				cellPos[0] = columnSpan;
			cellPos[1] = cellPos[0] + cellSize[0] + columnSpan;
			cellPos[2] = cellPos[1] + cellSize[1] + columnSpan;
			cellPos[3] = cellPos[2] + cellSize[2] + columnSpan;
			cellPos[4] = cellPos[3] + cellSize[3] + columnSpan;
			itemWidth = hudWidth - columnSpan
					- (hasScrollBar ? scrollBarSpace : 0);
			listX = hudX
					+ (hudWidth - (hasScrollBar ? scrollBarSpace : 0) - itemWidth >> 1);
			itemHeight = rowHeight;
			listY = baseY
					+ (contentHeight - (visibleRows * rowHeight + 4) >> 1);
			scrollBarX = screenWidth - 7;
			scrollBarY = listY;
			scrollBarHeight = visibleRows * rowHeight;
			// Flags the layout as not fitting when a list of 4 or more items shows fewer than 4
			// rows.
			if (itemTexts.length >= 4 && visibleRows < 4)
				tooSmall = true;
			break;
		}
		case 7: {
			selectFont(0);
			itemWidth = screenWidth - 12;
			listX = 8;
			int rowCount = secretFound ? 5 : 3;
			cellSize = new int[rowCount];
			cellSize[0] = lineHeight;
			cellSize[1] = frameHeight(uiFrames, 36);
			cellSize[2] = Math.max(lineHeight,
					frameHeight(uiFrames, 42));
			if (secretFound) {
				dialogLines = wrapText(getLine(77, secretsFound[clearedLevel - 1]),
						itemWidth);
			}
			if (secretFound) {
				cellSize[3] = lineHeight * dialogLines.length;
				cellSize[4] = frameHeight(uiFrames, 16);
			}
			int rank = 0;
			rankGlyph = -1;
			// There are three descending thresholds per level, indexed by clearedLevel * 3. clearedLevel must be
			// 1..8 to stay inside this table, levelRanks and secretsFound. For clearedLevel 2 the thresholds
			// are 60, 50, 35: a collected of 55 passes only 50, giving rank 2 and icon 41.
			int[] thresholds = { 0, 0, 0, 50, 45, 30, 60, 50, 35, 75, 60, 50,
					80, 70, 55, 100, 75, 60, 105, 80, 65, 105, 80, 65, 110, 95,
					75 };
			if (collected > thresholds[clearedLevel * 3 + 0]) {
				rankGlyph = 42;
				rank = 3;
			} else if (collected > thresholds[clearedLevel * 3 + 1]) {
				rankGlyph = 41;
				rank = 2;
			} else if (collected > thresholds[clearedLevel * 3 + 2]) {
				rankGlyph = 40;
				rank = 1;
			}
			// Keeps the best rank reached for the level; a worse result never lowers it.
			levelRanks[clearedLevel - 1] = Math.max(levelRanks[clearedLevel - 1], rank);
			rankText = new StringBuffer().append(getLine(76, 0)).append(" ")
					.append(getLine(76, 1 + rank)).toString();
			rankScroll = new int[5];
			rankScroll[0] = itemWidth;
			rankScroll[1] = textWidth(rankText);
			if (rankGlyph != -1)
				rankScroll[1] += frameWidth(uiFrames, rankGlyph) + 4;
			stepMarquee(rankScroll, true);
			int rowsHeight = 0;
			for (int i = 0; i < rowCount; i++) {
				rowsHeight += cellSize[i];
			}
			// Spreads the leftover height equally between the rows. Here cellPos holds vertical
			// offsets.
			int columnSpan = (hudHeight - rowsHeight) / rowCount;
			cellPos = new int[rowCount];
			for (int row = 1; row < rowCount; row++) {
				cellPos[row] = cellPos[row - 1] + cellSize[row - 1]
						+ columnSpan;
			}
			itemHeight = hudHeight - columnSpan;
			listY = baseY + (columnSpan >> 1);
			tooSmall = cellPos[rowCount - 1] + cellSize[rowCount - 1] >= hudHeight;
			if (!tooSmall && secretFound) {
				int iconsWidth = 0;
				for (int j = 0; j < secretsFound.length; j++) {
					// Each secretsFound slot adds its icon's advance plus 4 px: glyph 16 + j when set,
					// glyph 7 when zero. The row is then centred.
					iconsWidth += frameWidth(uiFrames,
							secretsFound[j] != 0 ? 16 + j : 7) + 4;
				}
				secretsX = screenWidth - iconsWidth >> 1;
				blinkCount = 0;
			}
			break;
		}
		case 8:
			selectFont(1);
			arrowBoxHeight = 3 * frameHeight(uiFrames, 6) >> 1;
			arrowBoxWidth = 2 + Math.max(frameWidth(uiFrames, 6),
					textWidth(GameView.readString(rightKeyId)));
			bobOffset = 0;
			// Step for the bobbing offset that handleInput bounces between 0 and half of glyph 6's
			// height.
			bobStep = -2;
			arrowBoxY = screenHeight - 2 - arrowBoxHeight;
			break;
		default:
			break;
		}
		// layout does not fit: retry without the top margin
		if (tooSmall && topMargin != 0) {
			topMargin = 0;
			// Recurses at most once: topMargin is now 0, so the inner call cannot take this branch
			// again.
			layoutItems(style, cursor, backCommand, confirmCommand);
		}
		if (itemTexts != null && selectedItem >= itemTexts.length) {
			selectedItem = 0;
		}
		menuShown = true;
		menuDirty = true;
	}

    private void reset() {
        menuShown = false;
        topMargin = 0;
        resetMenuState();
        resetScreenState();
        menuDirty = false;
        cellPos = null;
        cellSize = null;
        System.gc();
    }

    /**
     * Handles one call's input for the current layout. Returns true after storing a result in
     * chosenCommand, false to stay.
     */
    private boolean handleInput() {
        // Moves are taken only while prevActionY is 0. If a held vertical hint stays equal to
        // prevActionY for more than 6 calls, prevActionY is cleared and repeatY is held at 6, so the
        // move then repeats every call. A zero hint resets the count. actionX, prevActionX and
        // repeatX work the same way horizontally.
        if (actionY == 0) {
            repeatY = 0;
        } else if (actionY == prevActionY && ++repeatY > 6) {
            prevActionY = 0;
            --repeatY;
        }
        if (actionX == 0) {
            repeatX = 0;
        } else if (actionX == prevActionX && ++repeatX > 6) {
            prevActionX = 0;
            --repeatX;
        }
        switch (layoutType) {
            case 1: {
                if (actionY > 0 && prevActionY == 0 && selectedItem < itemTexts.length - 1) {
                    ++selectedItem;
                    menuDirty = true;
                } else if (actionY < 0 && prevActionY == 0 && selectedItem > 0) {
                    --selectedItem;
                    menuDirty = true;
                }
                // Scrolls just enough to keep the selection visible; with 3 visible rows,
                // selection 5 puts menuTop at 3 or more.
                if (menuTop > selectedItem) {
                    menuTop = selectedItem;
                } else if (menuTop < selectedItem - visibleRows + 1) {
                    menuTop = selectedItem - visibleRows + 1;
                }
                if (menuDirty && layoutVariant == 1) {
                    rightLabelText = GameView.getLanguageTable()[selectedItem][1];
                    GameView.assignSoftKey(5, 0);
                    GameView.assignSoftKey(1, 0);
                    GameView.setSoftKeyCaption(5, leftLabelText);
                    GameView.setSoftKeyCaption(1, rightLabelText);
                }

                // A horizontal move cycles the item's option index in itemValues[i][2], wrapping at
                // both ends.
                if (actionX != 0 && prevActionX == 0 && itemTexts[selectedItem].length > 1) {
                    itemValues[selectedItem][2] += actionX;
                    if (itemValues[selectedItem][2] < 0) {
                        itemValues[selectedItem][2] = itemTexts[selectedItem].length - 1;
                    } else if (itemValues[selectedItem][2] == itemTexts[selectedItem].length) {
                        itemValues[selectedItem][2] = 0;
                    }
                    chosenCommand = itemValues[selectedItem][1];
                    menuDirty = true;
                    return true;
                }
                // A negative action goes back and a positive one is handled below. Zero, or
                // any drag, only updates labels and animation.
                if (action <= 0 || prevAction != 0) {
                    if (action >= 0 || prevAction != 0) {
                        if (rightKeyId >= 0) {
                            // Bits 8..15 of the item's first data word choose the label; 0 falls
                            // back to 14.
                            int labelId = itemValues[selectedItem][0] >> 8 & 255;
                            setLabels(leftKeyId, labelId > 0 ? labelId : 14);
                        }
                        menuDirty |= stepMarquee(rowScroll, true);
                        break;
                    }
                    chosenCommand = backCommand;
                    return true;
                }
                // Confirm also steps the option forward, wrapping to 0 after the last.
                if (++itemValues[selectedItem][2] == itemTexts[selectedItem].length) {
                    itemValues[selectedItem][2] = 0;
                }
                chosenCommand = itemValues[selectedItem][1];
                menuDirty = true;
                return true;
            }
            case 2: {
                if (action != 0 && prevAction == 0) {
                    chosenCommand = action < 0 ? backCommand : confirmCommand;
                    return true;
                }
                if (actionY != 0 && prevActionY == 0) {
                    menuTop += actionY;
                    if (menuTop < 0) {
                        menuTop = 0;
                    } else if (menuTop > itemTexts.length - visibleRows) {
                        menuTop = itemTexts.length - visibleRows;
                    }
                    menuDirty = true;
                }
                break;
            }
            case 3: {
                if (action < 0 && prevAction == 0) {
                    chosenCommand = backCommand;
                    return true;
                }
                int column = selectedItem % gridColumns;
                int row = selectedItem / gridColumns;
                if (actionX != 0 && prevActionX == 0) {
                    // On the action row (row gridRows), a horizontal move jumps straight to the
                    // first or last column.
                    column = row != gridRows ? column + actionX : (actionX > 0 ? gridColumns - 1 : 0);
                    // Wrapping skips cell 0 of row 0. On the short last row the right edge is
                    // lastColumn instead of gridColumns - 1.
                    if (column < 0) {
                        column = row == lastRow ? lastColumn : gridColumns - 1;
                    } else if (column == 0 && row == 0) {
                        column = actionX > 0 ? 1 : gridColumns - 1;
                    } else if (column >= gridColumns || column > lastColumn && row == lastRow) {
                        column = row == 0 ? 1 : 0;
                    }
                    cursorMoved = true;
                }
                if (actionY != 0 && prevActionY == 0) {
                    row += actionY;
                    // Moving onto a blank cell of the short last row skips past that row. Leaving
                    // either end wraps between row 0 and the action row, again avoiding cell 0 of
                    // row 0.
                    if (row == lastRow && column > lastColumn) {
                        row = lastRow + actionY;
                    } else if (row < 0) {
                        row = gridRows;
                    } else if (column == 0 && row == 0) {
                        row = actionY > 0 ? 1 : gridRows;
                    } else if (row > gridRows) {
                        row = column == 0 ? 1 : 0;
                    }
                    cursorMoved = true;
                }
                prevCursor = selectedItem;
                selectedItem = row * gridColumns + column;
                if (action > 0 && prevAction == 0) {
                    if (selectedItem >= gridColumns * gridRows) {
                        // On the action row the left half confirms and the right half deletes the
                        // last character. With 8 columns, columns 0..3 confirm and 4..7 delete.
                        if (selectedItem < gridColumns * gridRows + (gridColumns >> 1)) {
                            chosenCommand = confirmCommand;
                            return true;
                        }
                        if (enteredText.length() > 0) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                    } else if (selectedItem < nameChars.length()) {
                        // The name holds at most 10 characters; at the limit, the new character
                        // replaces the last one.
                        if (enteredText.length() == 10) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                        enteredText = new StringBuffer().append(enteredText).append(nameChars.substring(selectedItem, selectedItem + 1)).toString();
                        enteredText = toSentenceCase(enteredText);
                    }
                    nameChanged = true;
                    cursorMoved = true;
                }
                break;
            }
            case 5: {
                if (action > 0 && prevAction == 0) {
                    // With secretLocked set, confirming on value 2 shows message 66 and stays on
                    // this screen.
                    if (secretLocked && character == 2) {
                        showDefaultMessage(null, splitLines(66));
                    } else {
                        chosenCommand = confirmCommand;
                        return true;
                    }
                } else {
                    if (action < 0 && prevAction == 0) {
                        chosenCommand = backCommand;
                        return true;
                    }
                    if (actionX != 0 && prevActionX == 0) {
                        character += actionX;
                        menuDirty = true;
                    }
                    if (character < 0) {
                        character = 0;
                        break;
                    }
                    if (character > 2) {
                        character = 2;
                    }
                }
                break;
            }
            case 6: {
                if (action > 0 && prevAction == 0) {
                    // For currentScreen 14, a selection above highestLevel is refused with message 47.
                    if (currentScreen == 14 && selectedItem > highestLevel) {
                        showDefaultMessage(null, splitLines(47));
                        break;
                    }
                    chosenCommand = confirmCommand;
                    return true;
                }
                if (action < 0 && prevAction == 0) {
                    chosenCommand = backCommand;
                    return true;
                }
                // With freeScroll, vertical input scrolls the view and leaves the selection
                // unchanged.
                if (freeScroll) {
                    if (actionY < 0 && prevActionY == 0 && menuTop > 0) {
                        --menuTop;
                        menuDirty = true;
                    } else if (actionY > 0 && prevActionY == 0 && menuTop < itemTexts.length - visibleRows) {
                        ++menuTop;
                        menuDirty = true;
                    }
                } else if (actionY > 0 && prevActionY == 0 && selectedItem < itemTexts.length - 1) {
                    ++selectedItem;
                    menuDirty = true;
                } else if (actionY < 0 && prevActionY == 0 && selectedItem > 0) {
                    --selectedItem;
                    menuDirty = true;
                }
                menuDirty |= stepMarquee(helpScroll, false);
                menuDirty |= stepMarquee(rowScroll, false);
                break;
            }
            case 7: {
                if (action != 0 && prevAction == 0) {
                    chosenCommand = action < 0 ? backCommand : confirmCommand;
                    return true;
                }
                // With secretFound, the screen is redrawn on every call.
                menuDirty |= secretFound || stepMarquee(rankScroll, true);
                ++blinkCount;
                break;
            }
            case 8: {
                if (action != 0 && prevAction == 0) {
                    chosenCommand = action < 0 ? backCommand : confirmCommand;
                    return true;
                }
                bobOffset += bobStep;
                if (bobOffset < 0) {
                    bobOffset = 0;
                    bobStep *= -1;
                }
                if (bobOffset > frameHeight(uiFrames, 6) >> 1) {
                    bobOffset = frameHeight(uiFrames, 6) >> 1;
                    bobStep *= -1;
                }
                menuDirty = true;
                break;
            }
            default:
                break;
        }
        menuDirty |= stepMarquee(titleScroll, true);
        return false;
    }

    private void drawMenu() {
        if (!this.menuDirty) {
            // Only the cells around the moved cursor are redrawn.
            if (this.cursorMoved) {
                this.cursorMoved = false;
                // gridColumns is the column count of the grid and must be non-zero. For example, with
                // gridColumns 8, prevCursor 19 gives col 3, row 2.
                int col = this.prevCursor % this.gridColumns;
                int row = this.prevCursor / this.gridColumns;
                // First the box around the new cursor cell is filled. Then the old selection and
                // the 3x3 block around the cursor are painted over it, in this order. Neighbours
                // off the grid are ignored by drawBoardCell, so edge and corner cells need no
                // special case.
                this.drawBoardCell(col, row, true);
                this.drawBoardCell(this.selectedItem % this.gridColumns, this.selectedItem / this.gridColumns, false);
                this.drawBoardCell(col - 1, row, false);
                this.drawBoardCell(col, row, false);
                this.drawBoardCell(col + 1, row, false);
                this.drawBoardCell(col - 1, row - 1, false);
                this.drawBoardCell(col, row - 1, false);
                this.drawBoardCell(col + 1, row - 1, false);
                this.drawBoardCell(col - 1, row + 1, false);
                this.drawBoardCell(col, row + 1, false);
                this.drawBoardCell(col + 1, row + 1, false);
                // This separator at listY + itemHeight is painted again after the cells around the
                // cursor.
                this.fillRect(0x9C0800, 0, this.listY + this.itemHeight, screenWidth, 1);
                // Entries at or past gridColumns * gridRows lie below the grid. The turn panel is
                // repainted only when the old or the new position is one of them.
                if (this.selectedItem >= this.gridColumns * this.gridRows || this.prevCursor >= this.gridColumns * this.gridRows) {
                    this.drawActionRow();
                }
                if (this.nameChanged) {
                    this.nameChanged = false;
                    this.drawNamePanel();
                }
            }
            return;
        }
        // A full repaint covers everything, so the partial-update flags are cleared as well.
        this.menuDirty = false;
        this.cursorMoved = false;
        this.nameChanged = false;
        if (this.currentScreen == 17) {
            this.fillRect(0xFFFFFF, 0, 0, screenWidth, screenHeight);
        } else if (this.gameState != 42) {
            this.drawBackground();
        }
        switch (this.layoutType) {
            case 1:
                // With layoutVariant 1 the camera starts at 0; otherwise it starts one row above the
                // selection. The clamps then keep the selection on screen. For example, with
                // selectedItem 7, visibleRows 4 and layoutVariant 1, menuTop becomes 4. With
                // selectedItem 0 and another style, menuTop is -1.
                this.menuTop = this.layoutVariant == 1 ? 0 : this.selectedItem - 1;
                if (this.menuTop > this.selectedItem) {
                    this.menuTop = this.selectedItem;
                } else if (this.menuTop < this.selectedItem - this.visibleRows + 1) {
                    this.menuTop = this.selectedItem - this.visibleRows + 1;
                }
                if (this.gameState == 42) {
                    this.drawSliderPanel(this.hudY, this.hudHeight, true);
                }
                if (this.layoutVariant == 1) {
                    this.fillRect(0xFF9C00, this.hudX, this.listY + (this.selectedItem - this.menuTop) * this.rowHeight, this.hudWidth, this.itemHeight);
                } else {
                    this.drawVerticalGauge(this.listX, this.listY + (this.selectedItem - this.menuTop) * this.rowHeight, this.itemWidth, this.itemHeight);
                }
                for (int row = 0; row < this.visibleRows; row++) {
                    // menuTop can be -1 or run past the end, so rows outside itemTexts are skipped
                    // rather than indexed.
                    if (this.menuTop + row >= 0 && this.menuTop + row < this.itemTexts.length) {
                        int rowY = row * this.rowHeight;
                        this.selectFont(0);
                        if (this.layoutVariant == 1) {
                            this.selectFont(this.selectedItem == row ? 1 : 257);
                        }
                        // The arrow gap appears only for rows with more than one text. The text
                        // area shrinks by that width on both sides.
                        int arrowWidth = this.itemTexts[this.menuTop + row].length > 1 ? this.frameWidth(this.uiFrames, 0) + 5 : 0;
                        this.setTextBounds(this.listX + arrowWidth, this.listY + rowY, this.itemWidth - (arrowWidth << 1), this.itemHeight);
                        int textX = 0;
                        int textMode = 28682;
                        if (this.menuTop + row == this.selectedItem) {
                            // A new int[5] restarts the marquee whenever the hint codes differ. In
                            // every other case rowScroll keeps its offset from frame to frame.
                            if (this.actionY != 0 && this.prevActionY != this.actionY
                                    || arrowWidth > 0 && this.actionX != 0 && this.prevActionX != this.actionX) {
                                this.rowScroll = new int[5];
                            }
                            // Slot 0 gets the available width and slot 1 gets the text width.
                            // After stepMarquee, slot 3 is read back as the x offset.
                            this.rowScroll[0] = this.textBoxWidth;
                            // Slot 2 of itemValues picks which text of the row is shown.
                            this.rowScroll[1] = this.textWidth(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]]);
                            this.stepMarquee(this.rowScroll, true);
                            textX = this.rowScroll[3];
                            textMode = 28680;
                        }
                        this.drawText(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]], textX, 0, this.fontColor, textMode);
                        if (this.menuTop + row == this.selectedItem && this.itemTexts[this.menuTop + row].length > 1) {
                            this.setTextBounds(this.listX, this.listY + rowY, this.itemWidth, this.itemHeight);
                            this.drawSpriteAt(this.uiSheet, 4, 1, 0, 8, this.uiFrames);
                            this.drawSpriteAt(this.uiSheet, -4, 1, 2, 9, this.uiFrames);
                        }
                    }
                }
                this.setTextBounds(this.listX, this.listY, this.itemWidth, this.visibleRows * this.rowHeight);
                if (this.menuTop > 0) {
                    this.drawSpriteAt(this.uiSheet, 0, -5 - this.frameHeight(this.uiFrames, 4), 4, 2, this.uiFrames);
                }
                if (this.menuTop < this.itemTexts.length - this.visibleRows) {
                    this.drawSpriteAt(this.uiSheet, 0, 4 + this.frameHeight(this.uiFrames, 6), 6, 6, this.uiFrames);
                }
                if (this.hasScrollBar) {
                    this.drawScrollBar(this.selectedItem, this.itemTexts.length - 1, this.scrollBarX, this.scrollBarY, this.scrollBarHeight);
                }
                break;
            case 2:
                this.drawSliderPanel(this.titleY, this.hudHeight + this.titleHeight + 1, true);
                this.setTextBounds(this.listX, this.listY, this.itemWidth, this.itemHeight);
                this.selectFont(256);
                for (int row = 0; row < this.visibleRows; row++) {
                    // Rows are indexed without a bounds check. menuTop + visibleRows must not
                    // exceed itemTexts.length.
                    this.drawText(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]], 1, row * this.rowHeight, this.fontColor, this.visibleRows == 1 ? 2 : 0);
                }
                if (this.hasScrollBar) {
                    this.drawScrollBar(this.menuTop, this.itemTexts.length - this.visibleRows, this.scrollBarX, this.scrollBarY, this.scrollBarHeight);
                }
                break;
            case 3: {
                this.drawSliderPanel(this.titleY, this.hudHeight + this.titleHeight + 1, false);
                this.drawNamePanel();
                int col = this.selectedItem % this.gridColumns;
                int row = this.selectedItem / this.gridColumns;
                if (row < this.gridRows) {
                    this.setTextBounds(this.gridX + col * this.cellWidth, this.gridY + row * this.cellHeight, this.cellWidth, this.cellHeight);
                    this.drawSpriteAt(this.uiSheet, 0, 1, 8, 10, this.uiFrames);
                }
                for (int y = 0; y < this.gridRows; y++) {
                    for (int x = 0; x < this.gridColumns; x++) {
                        this.drawBoardCell(x, y, false);
                    }
                }
                this.drawActionRow();
                break;
            }
            case 5: {
                this.drawSliderPanel(this.titleY, this.hudHeight + this.titleHeight + 1, true);
                this.setTextBounds(0, this.listY, screenWidth, this.itemHeight);
                // This centres the 75-pixel portrait. For example, screenWidth 176 gives 50.
                int portraitX = screenWidth - 75 >> 1;
                int portrait = this.character;
                // When the last option is locked, option 2 shows frame 3 and takes that frame's
                // text as well.
                if (this.secretLocked && portrait == 2) {
                    portrait = 3;
                }
                // Each frame of portraitImage is 75 wide, at source x portrait * 75. The frame
                // strips and side pieces are cut from the fixed source rectangles below.
                this.drawImageClipped(this.portraitImage, portrait * 75, 0, 75, 75, portraitX, this.textBoxY);
                this.drawImageClipped(this.portraitImage, 0, 75, 93, 9, portraitX - 9, this.textBoxY - 9);
                this.drawImageClipped(this.portraitImage, 93, 75, 93, 9, portraitX - 9, this.textBoxY + 75);
                this.drawImageClipped(this.portraitImage, 300, 0, 9, 75, portraitX - 9, this.textBoxY);
                this.drawImageClipped(this.portraitImage, 309, 0, 9, 75, portraitX + 75, this.textBoxY);
                this.selectFont(0);
                int arrowWidth = this.frameWidth(this.uiFrames, 0);
                this.setTextBounds(arrowWidth, this.textBoxY + 75 + 8, screenWidth - (arrowWidth << 1), this.lineHeight << 1);
                String[] lines = this.wrapText(this.splitLines(59)[portrait], this.textBoxWidth);
                int maxWidth = 0;
                for (int k = 0; k < lines.length; k++) {
                    int width = this.textWidth(lines[k]);
                    if (maxWidth < width) {
                        maxWidth = width;
                    }
                }
                // A quarter of the space left beside the widest line, with subtraction done before
                // the shift. For example, 176 - 20 - 100 gives 14.
                int arrowGap = screenWidth - (arrowWidth << 1) - maxWidth >> 2;
                this.drawLines(lines, 0, 0, this.fontColor, 10);
                // The left arrow is hidden at character 0 and the right arrow at 2, so the range
                // is 0..2.
                if (this.character > 0) {
                    this.drawSpriteAt(this.uiSheet, -arrowWidth + arrowGap, 0, 0, 8, this.uiFrames);
                }
                if (this.character < 2) {
                    this.drawSpriteAt(this.uiSheet, arrowWidth - arrowGap, 0, 2, 9, this.uiFrames);
                }
                break;
            }
            case 6:
                if (!this.freeScroll) {
                    if (this.menuTop > this.selectedItem) {
                        this.menuTop = this.selectedItem;
                    } else if (this.menuTop < this.selectedItem - this.visibleRows + 1) {
                        this.menuTop = this.selectedItem - this.visibleRows + 1;
                    }
                }
                // In tableMode 1 the camera keeps one row of context above and below the selection,
                // except at the first and last item.
                if (this.tableMode == 1) {
                    if (this.menuTop == this.selectedItem && this.menuTop > 0) {
                        this.menuTop = this.selectedItem - 1;
                    } else if (this.menuTop == this.selectedItem - this.visibleRows + 1 && this.selectedItem < this.itemValues.length - 1) {
                        this.menuTop = this.selectedItem - this.visibleRows + 2;
                    }
                }
                this.drawSliderPanel(this.titleY, this.hudHeight + this.titleHeight + 1, true);
                // The gauge is drawn only while the selection is on screen. With freeScroll the
                // camera may move away from it.
                if (this.selectedItem >= this.menuTop && this.selectedItem < this.menuTop + this.visibleRows) {
                    this.drawVerticalGauge(this.listX, this.listY + (this.selectedItem - this.menuTop) * this.rowHeight, this.itemWidth, this.itemHeight);
                }
                for (int row = 0; row < this.visibleRows; row++) {
                    int rowY = row * this.rowHeight;
                    this.selectFont(0);
                    switch (this.tableMode) {
                        case 0:
                            this.selectFont(0);
                            if (this.menuTop + row == this.selectedItem && this.rankChange >= 0) {
                                this.setTextBounds(this.cellPos[0], this.listY + rowY, this.cellSize[0], this.itemHeight);
                                this.drawSpriteAt(this.uiSheet, 0, 0, 9 + this.rankChange, 10, this.uiFrames);
                            }
                            this.setTextBounds(this.cellPos[1], this.listY + rowY, this.cellSize[1], this.itemHeight);
                            this.drawText(this.itemTexts[this.menuTop + row][0], 0, 0, this.fontColor, 4105);
                            this.setTextBounds(this.cellPos[2], this.listY + rowY, this.cellSize[2], this.itemHeight);
                            this.drawSpriteAt(this.uiSheet, 0, 0, 33 + this.itemValues[this.menuTop + row][2], 10, this.uiFrames);
                            this.setTextBounds(this.cellPos[3], this.listY + rowY, this.cellSize[3], this.itemHeight);
                            this.drawText(this.clipText(this.itemTexts[this.menuTop + row][1], this.textBoxWidth + this.cellSize[4] - this.textWidth(this.itemTexts[this.menuTop + row][2])), 0, 0, this.fontColor, 4104);
                            this.setTextBounds(this.cellPos[4], this.listY + rowY, this.cellSize[4], this.itemHeight);
                            this.drawText(this.itemTexts[this.menuTop + row][2], 0, 0, this.fontColor, 4105);
                            break;
                        case 1: {
                            if (this.cellSize[0] != 0) {
                                this.setTextBounds(this.cellPos[0], this.listY + rowY, this.cellSize[0], this.itemHeight);
                                if (this.selectedItem > this.highestLevel && this.menuTop + row == this.selectedItem) {
                                    this.drawSpriteAt(this.uiSheet, 0, 0, 11, 10, this.uiFrames);
                                }
                            }
                            this.setTextBounds(this.cellPos[1], this.listY + rowY, this.cellSize[1], this.itemHeight);
                            // For rows past highestLevel, textBoxWidth grows by the widths of columns
                            // 2–4 before it is stored as the scroll width.
                            if (this.menuTop + row > this.highestLevel) {
                                this.selectFont(256);
                                this.textBoxWidth += this.cellSize[2] + this.cellSize[3] + this.cellSize[4];
                            }
                            int textX = 0;
                            if (this.menuTop + row == this.selectedItem) {
                                if (this.actionY != 0 && this.prevActionY != this.actionY) {
                                    this.rowScroll = new int[5];
                                }
                                this.rowScroll[0] = this.textBoxWidth;
                                this.rowScroll[1] = this.textWidth(this.itemTexts[this.menuTop + row][0]);
                                textX = this.rowScroll[3];
                            }
                            this.drawText(this.itemTexts[this.menuTop + row][0], textX, 0, this.fontColor, 28680);
                            if (this.itemTexts[this.menuTop + row][1] != null) {
                                this.setTextBounds(this.cellPos[2], this.listY + rowY, this.cellSize[2], this.itemHeight);
                                // Only the low 4 bits are used, so the glyph lies in 36..51.
                                this.drawSpriteAt(this.uiSheet, 0, 0, 36 + (this.itemValues[this.menuTop + row][0] & 0xf), 10, this.uiFrames);
                                this.setTextBounds(this.cellPos[3], this.listY + rowY, this.cellSize[3], this.itemHeight);
                                this.drawText(this.itemTexts[this.menuTop + row][1], 0, 0, this.fontColor, 4105);
                                // A negative value in slot 2 means no glyph in column 4.
                                if (this.itemValues[this.menuTop + row][2] >= 0) {
                                    this.setTextBounds(this.cellPos[4], this.listY + rowY, this.cellSize[4], this.itemHeight);
                                    this.drawSpriteAt(this.uiSheet, 0, 0, 16 + this.itemValues[this.menuTop + row][2], 10, this.uiFrames);
                                }
                            }
                            if (!this.freeScroll && this.selectedItem >= this.menuTop && this.selectedItem < this.menuTop + this.visibleRows) {
                                // This centres the arrow box in the row, plus one pixel. For
                                // example, rowHeight 20 and markerHeight 10 give an offset of 6.
                                this.setTextBounds(this.cellPos[0], this.listY + (this.selectedItem - this.menuTop) * this.rowHeight + (this.rowHeight - this.markerHeight >> 1) + 1, this.cellSize[0], this.markerHeight);
                                if (this.selectedItem > 0) {
                                    this.drawSpriteAt(this.uiSheet, 0, -this.textBoxHeight - 1, 4, 6, this.uiFrames);
                                }
                                if (this.selectedItem < this.itemTexts.length - 1) {
                                    this.drawSpriteAt(this.uiSheet, 0, this.textBoxHeight + 1, 6, 2, this.uiFrames);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // With freeScroll the bar tracks the camera over the scrollable range. Otherwise
                // it tracks the selection over all items.
                if (this.hasScrollBar) {
                    if (this.freeScroll) {
                        this.drawScrollBar(this.menuTop, this.itemTexts.length - this.visibleRows, this.scrollBarX, this.scrollBarY, this.scrollBarHeight);
                        break;
                    }
                    this.drawScrollBar(this.selectedItem, this.itemTexts.length - 1, this.scrollBarX, this.scrollBarY, this.scrollBarHeight);
                }
                break;
            case 7: {
                this.drawSliderPanel(this.titleY, this.hudHeight + this.titleHeight + 1, true);
                this.selectFont(0);
                this.setTextBounds(this.listX, this.listY + this.cellPos[0], this.itemWidth, this.cellSize[0]);
                this.drawText(this.splitLines(72)[0] + " " + this.clearedLevel, 0, 0, this.fontColor, 10);
                this.setTextBounds(this.listX, this.listY + this.cellPos[1], this.itemWidth, this.cellSize[1]);
                // The glyph, a 4-pixel gap and "xN" are centred together. For example, textBoxWidth
                // 120, advance 12 and text width 20 give countX (120 - 36) >> 1 = 42.
                int countX = this.textBoxWidth - (this.frameWidth(this.uiFrames, 36) + 4 + this.textWidth("x" + this.collected)) >> 1;
                this.drawSpriteAt(this.uiSheet, countX, 0, 36, 8, this.uiFrames);
                this.drawText("x" + this.collected, countX + this.frameWidth(this.uiFrames, 36) + 4, 0, this.fontColor, 8);
                this.setTextBounds(this.listX, this.listY + this.cellPos[2], this.itemWidth, this.cellSize[2]);
                this.drawText(this.rankText, this.rankScroll[3], 0, this.fontColor, 24584);
                // A rankGlyph of -1 means no icon. Otherwise the icon is right-aligned to the end
                // of the scrolled summary text.
                if (this.rankGlyph != -1) {
                    this.drawSpriteAt(this.uiSheet, this.rankScroll[3] + this.rankScroll[1] - this.frameWidth(this.uiFrames, this.rankGlyph), 0, this.rankGlyph, 24584, this.uiFrames);
                }
                if (this.secretFound) {
                    this.setTextBounds(this.listX, this.listY + this.cellPos[3], this.itemWidth, this.cellSize[3]);
                    this.drawLines(this.dialogLines, 0, 0, this.fontColor, 10);
                }
                if (this.secretFound) {
                    int x = this.secretsX;
                    for (int k = 0; k < this.secretsFound.length; k++) {
                        // Each byte of secretsFound gets glyph 16 + k when it is non-zero, and glyph 7
                        // when it is zero.
                        int width = this.frameWidth(this.uiFrames, this.secretsFound[k] != 0 ? 16 + k : 7) + 4;
                        // The entry for the current level blinks.
                        if (k != this.clearedLevel - 1 || !this.secretFound || this.blinkCount % 10 >= 5) {
                            this.setTextBounds(x, this.listY + this.cellPos[4], width, this.cellSize[4]);
                            this.drawSpriteAt(this.uiSheet, 0, 0, this.secretsFound[k] != 0 ? 16 + k : 7, 10, this.uiFrames);
                        }
                        // x advances even when the entry is hidden, so the other entries do not
                        // shift while it blinks.
                        x += width;
                    }
                }
                break;
            }
            case 8:
                this.setTextBounds(0, this.arrowBoxY, this.arrowBoxWidth, this.arrowBoxHeight);
                this.drawSpriteAt(this.uiSheet, 0, this.bobOffset, 6, 2, this.uiFrames);
                break;
            default:
                break;
        }
        this.drawTitle(this.panelText, this.titleX, this.titleY, this.titleWidth, this.titleHeight, false);
        if (this.helpLines != null) {
            this.selectFont(0);
            // The footer takes what is left after the list rows and twice the top margin. For
            // example, hudHeight 200, 8 rows of 20 and a margin of 6 leave 28.
            int footerHeight = this.hudHeight - this.visibleRows * this.rowHeight - ((this.listY - this.hudY) << 1);
            this.setTextBounds(this.listX, this.hudY + this.hudHeight - footerHeight, this.hudWidth - (this.listX << 1), footerHeight);
            this.drawText("" + this.totalScore, 0, 0, this.fontColor, 9);
            // The footer text width is reduced by the width of the number plus 8, so the scrolling
            // lines stay clear of it.
            this.textBoxWidth -= this.textWidth("" + this.totalScore) + 8;
            this.helpScroll[0] = this.textBoxWidth;
            this.helpScroll[1] = this.textWidth(this.helpLines[0]);
            this.drawLines(this.helpLines, this.helpScroll[3], 0, this.fontColor, 24584);
            this.fillRect(0x9C0800, 0, this.textBoxY, screenWidth, 1);
        }
    }

    public final void drawBackground() {
        this.fillRect(0x70B8F8, 0, 0, screenWidth, screenHeight);
        int imageY = 0;
        // The image is centred vertically only when the screen is taller. Otherwise it is drawn
        // from the top.
        if (this.backgroundImage != null && screenHeight > this.backgroundImage.getHeight()) {
            imageY = screenHeight - this.backgroundImage.getHeight() >> 1;
        }
        if (this.backgroundImage != null) {
            this.drawImage(this.backgroundImage, screenWidth - this.backgroundImage.getWidth() >> 1, imageY);
        }
        if (this.headerImage != null) {
            // The overlay shares the background's y and is centred on its own width.
            this.drawImage(this.headerImage, screenWidth - this.headerImage.getWidth() >> 1, imageY);
        }
    }

    private void drawTitle(String text, int x, int y, int width, int height, boolean centered) {
        if (text != null) {
            this.selectFont(0);
            this.setTextBounds(x, y, width, height);
            if (centered) {
                this.drawText(text, 0, 0, this.fontColor, 4106);
            } else {
                this.titleScroll[0] = this.textBoxWidth;
                this.titleScroll[1] = this.textWidth(text);
                this.stepMarquee(this.titleScroll, true);
                this.drawText(text, this.titleScroll[3], 0, this.fontColor, 4104);
            }
            // After the title is drawn, the box becomes a 1-pixel underline below the text. Its
            // width is width - 60, but never narrower than the title.
            this.textBoxY += (this.textBoxHeight - this.lineHeight >> 1) + this.lineHeight;
            this.textBoxHeight = 1;
            this.textBoxWidth = width - 60;
            int titleTextWidth = this.textWidth(text);
            if (this.textBoxWidth < titleTextWidth) {
                this.textBoxWidth = titleTextWidth;
            }
            this.textBoxX = (this.textBoxX + (width - this.textBoxWidth)) >> 1;
            int arrowWidth = this.frameWidth(this.uiFrames, 43);
            this.drawSpriteAt(this.uiSheet, -arrowWidth, 0, 43, 8, this.uiFrames);
            this.drawSpriteAt(this.uiSheet, arrowWidth, 0, 44, 9, this.uiFrames);
            this.fillRect(0xFFFFFF, this.textBoxX, this.textBoxY, this.textBoxWidth, 1);
        }
    }

    public final void drawSliderPanel(int y, int height, boolean withGradient) {
        this.setTextBounds(0, y, screenWidth, height);
        this.fillRect(0xEE1111, this.textBoxX, this.textBoxY, this.textBoxWidth, this.textBoxHeight);
        // The advance of glyph 25 must be positive, or this loop never ends.
        for (int i = 0; i < screenWidth; i += this.frameWidth(this.uiFrames, 25)) {
            if (!soundPlaying) {
                this.drawSpriteAt(this.uiSheet, i, 0, 25, 0, this.uiFrames);
            }
            this.drawSpriteAt(this.uiSheet, i, 0, 31, 4, this.uiFrames);
        }
        if (withGradient) {
            int gradTop = y + this.frameHeight(this.uiFrames, 25);
            // The gradient height excludes glyph 31's height twice.
            int gradHeight = height - (this.frameHeight(this.uiFrames, 31) << 1);
            this.drawGradient(0, gradTop, screenWidth, gradHeight, 16);
        }
    }

    private void drawVerticalGauge(int x, int y, int gaugeWidth, int height) {
        this.setTextBounds(x, y, gaugeWidth, height);
        int width = this.frameWidth(this.uiFrames, 13);
        // Ceiling division, so the segments cover the full width. For example, width 100 with
        // 12-pixel segments gives 9. The glyph width must be non-zero.
        int segmentCount = this.itemWidth / width;
        if (this.itemWidth % width != 0) {
            segmentCount++;
        }
        for (int index = 0; index < segmentCount; index++) {
            int posX = scaleValue(index, segmentCount, this.itemWidth);
            int glyph = 14;
            if (index == 0) {
                glyph--;
            } else if (index == segmentCount - 1) {
                glyph++;
                // The last segment is pinned to the right edge, so it ends exactly at
                // itemWidth. Glyph 13 is the first cap, 15 the last, and 14 fills between.
                posX = this.itemWidth - width;
            }
            this.drawSpriteAt(this.uiSheet, posX, 1, glyph, 8, this.uiFrames);
        }
    }

    private void drawNamePanel() {
        this.setTextBounds(0, this.hudY, screenWidth, this.itemHeight);
        this.fillRect(0xEE1111, this.textBoxX, this.textBoxY, this.textBoxWidth, this.textBoxHeight);
        for (int i = 0; i < screenWidth; i += this.frameWidth(this.uiFrames, 25)) {
            this.drawSpriteAt(this.uiSheet, i, 0, 25, 0, this.uiFrames);
        }
        this.selectFont(0);
        String prompt = this.splitLines(70)[0] + " " + this.enteredText;
        // The prompt starts at gridX. It moves left only when it is too wide to end at the screen
        // edge.
        int offsetX = screenWidth - this.textWidth(prompt);
        if (offsetX > this.gridX) {
            offsetX = this.gridX;
        }
        this.setTextBounds(offsetX, this.listY, screenWidth, this.itemHeight);
        this.drawText(
                prompt + ((this.enteredText.length() < 10) ? "_" : ""),
                0, 1, this.fontColor, 8);
    }

    private void drawBoardCell(int col, int row, boolean boxOnly) {
        // Coordinates off the grid are ignored. This lets callers pass neighbours of edge cells
        // without checking.
        if (col < 0 || col >= this.gridColumns || row < 0 || row >= this.gridRows) {
            return;
        }
        // This is the inverse of the col/row split used for selectedItem and prevCursor, so i
        // matches those indices.
        int i = row * this.gridColumns + col;
        int x = col * this.cellWidth;
        int y = row * this.cellHeight;
        this.setTextBounds(this.gridX + x, this.gridY + y, this.cellWidth, this.cellHeight);
        if (boxOnly) {
            this.textBoxWidth = this.frameWidth(this.uiFrames, 8) + 2;
            this.textBoxHeight = this.frameHeight(this.uiFrames, 8) + 2;
            this.textBoxX -= (this.textBoxWidth - this.cellWidth) >> 1;
            this.textBoxY -= (this.textBoxHeight - this.cellHeight) >> 1;
            this.fillRect(0xEE1111, this.textBoxX, this.textBoxY, this.textBoxWidth, this.textBoxHeight);
            return;
        }
        if (i == this.selectedItem) {
            this.drawSpriteAt(this.uiSheet, 0, 1, 8, 10, this.uiFrames);
        }
        // Each cell shows one character of nameChars. Cells past its length draw nothing.
        if (i < this.nameChars.length()) {
            this.selectFont(0);
            // Bit 0x1000 is added only for the selected cell.
            int textMode = 0xA | (i == this.selectedItem ? 0x1000 : 0);
            this.drawText(
                    this.nameChars.substring(i, i + 1), 1, 1, this.fontColor, textMode);
        }
    }

    private void drawActionRow() {
        this.setTextBounds(0, this.hudY + this.hudHeight - this.itemHeight, screenWidth, this.itemHeight);
        this.fillRect(0xEE1111, this.textBoxX, this.textBoxY, this.textBoxWidth, this.textBoxHeight);
        for (int i = 0; i < screenWidth; i += this.frameWidth(this.uiFrames, 25)) {
            this.drawSpriteAt(this.uiSheet, i, 0, 31, 4, this.uiFrames);
        }
        this.selectFont(0);
        this.fillRect(0x9C0800, 0, this.listY + this.itemHeight, screenWidth, 1);
        this.fillRect(0x9C0800, 0, this.hudY + this.hudHeight - this.itemHeight, screenWidth, 1);
        this.fillRect(0x9C0800, screenWidth >> 1, this.hudY + this.hudHeight - this.itemHeight, 1, this.itemHeight);

        boolean deleteSelected = false;
        boolean confirmSelected = false;
        // The first gridColumns >> 1 entries past the grid set confirmSelected, and the rest set
        // deleteSelected. For example, with gridColumns 8 and gridRows 4, the grid holds indices 0..31,
        // indices 32..35 set confirmSelected and 36 and up set deleteSelected.
        if (this.selectedItem >= this.gridColumns * this.gridRows) {
            if (this.selectedItem < this.gridColumns * this.gridRows + (this.gridColumns >> 1)) {
                confirmSelected = true;
            } else {
                deleteSelected = true;
            }
        }

        this.setTextBounds(screenWidth >> 1, this.hudY + this.hudHeight - this.itemHeight, screenWidth >> 1, this.itemHeight);
        this.selectFont(0);
        if (deleteSelected) {
            int textWidth = this.textWidth(this.splitLines(56)[0]);
            // The highlight is as wide as the first character of the label.
            int highlight = this.textWidth(this.splitLines(56)[0].substring(0, 1));
            this.drawSpriteClipped(this.uiSheet, 0, 1, 8, this.uiFrames, 26, this.textBoxX + ((this.textBoxWidth - textWidth) >> 1), this.textBoxY, highlight, this.textBoxHeight);
        }
        this.drawText(this.splitLines(56)[0], 0, 1, this.fontColor, 0xA);

        this.setTextBounds(0, this.hudY + this.hudHeight - this.itemHeight, screenWidth >> 1, this.itemHeight);
        this.selectFont(0);
        if (confirmSelected) {
            int textWidth = this.textWidth(this.splitLines(57)[0]);
            int highlight = this.textWidth(this.splitLines(57)[0].substring(0, 1));
            this.drawSpriteClipped(this.uiSheet, 0, 1, 8, this.uiFrames, 26, this.textBoxX + ((this.textBoxWidth - textWidth) >> 1), this.textBoxY, highlight, this.textBoxHeight);
        }
        this.drawText(this.splitLines(57)[0], 0, 1, this.fontColor, 0xA);
    }

    private void resetMenuState() {
        this.menuTop = 0;
        this.itemTexts = null;
        this.itemValues = null;
    }

    private void addMenuItem(int id, String text) {
        this.appendMenuItem(id, new String[]{text}, 0, 0);
    }

    private void addMenuItems(int id, String[] texts) {
        for (int i = 0; i < texts.length; i++) {
            this.addMenuItem(id, texts[i]);
        }
    }

    private void addMenuItemWithOffset(int id, String text, int command) {
        this.appendMenuItem(id, new String[]{text}, command, 0);
    }

    private void addMenuItemsWithOffset(int id, String[] texts, int command) {
        this.appendMenuItem(id, new String[]{texts[0]}, command, 0);
    }

    private void appendMenuItem(int id, String[] texts, int command, int option) {
        int oldCount;
        // Only itemValues is tested for null. itemTexts must be null exactly when itemValues is, as
        // resetMenuState leaves them.
        if (this.itemValues != null) {
            oldCount = this.itemValues.length;
        } else {
            oldCount = 0;
        }
        // Both arrays are rebuilt one slot larger on every append, so adding n items costs O(n²)
        // copies. Existing rows are shared, not copied.
        String[][] newItemTexts = new String[oldCount + 1][];
        int[][] newItemData = new int[oldCount + 1][];
        int i = 0;
        while (i < oldCount) {
            newItemData[i] = this.itemValues[i];
            newItemTexts[i] = this.itemTexts[i];
            i++;
        }
        newItemTexts[i] = texts;
        // Slot layout is {id, command, option}. Slot 2 is what selectedOption and the text
        // pickers read.
        newItemData[i] = new int[]{id, command, option};
        this.itemTexts = newItemTexts;
        this.itemValues = newItemData;
    }

    private int selectedOption() {
        return this.itemValues[this.selectedItem][2];
    }

    private int maxItemWidth(int column) {
        int maxWidth = 0;
        for (int i = 0; i < this.itemTexts.length; i++) {
            // Rows with no text at this index throw and are skipped, so they add nothing to the
            // maximum.
            try {
                int width = this.textWidth(this.itemTexts[i][column]);
                if (maxWidth < width) {
                    maxWidth = width;
                }
            } catch (Exception e) {
            }
        }
        return maxWidth;
    }

    private void drawScrollBar(int value, int maxValue, int x, int y, int height) {
        int capHeight = this.frameHeight(this.uiFrames, 3);
        this.drawSprite(this.uiSheet, x, y, 5, this.uiFrames);
        this.drawSprite(this.uiSheet, x, y + height - capHeight, 3,
                this.uiFrames);
        int innerTop = y + (capHeight + 2);
        int innerHeight = height - ((capHeight << 1) + 4);
        // The thumb is a quarter of the inner track. For example, height 100 and cap height 6 give
        // an inner height of 84, a thumb of 21, and 63 pixels of travel.
        int thumbHeight = innerHeight >> 2;
        int thumbY = innerTop + scaleValue(value, maxValue, innerHeight - thumbHeight);
        this.fillRect(0x7F0808, x + 2, thumbY + 1, 4, thumbHeight - 1);
        this.fillRect(0xD2AAAA, x + 1, thumbY, 4, thumbHeight - 1);
        this.fillRect(0xFFFFFF, x + 2, thumbY + 1, 2, thumbHeight - 3);
        this.fillRect(0x9C0800, x, innerTop, 1, innerHeight);
    }

	private void showMessage(final String title, final String[] lines, final int softkeyLeft, final int softkeyRight) {
		this.clearText();
		this.messageTitle = title;
		this.messageLines = lines;
		this.initLayout(softkeyLeft, softkeyRight);
	}
	
	private void showChoice(final String title, final String[] lines, final int softkeyLeft, final int softkeyRight) {
		this.clearText();
		this.messageTitle = title;
		this.messageLines = lines;
		this.initLayout(softkeyLeft, softkeyRight);
	}
	
	private void showDefaultMessage(final String title, final String[] lines) {
		this.showChoice(title, lines, 0, 13);
	}
	
	private void clearText() {
		this.messageTitle = null;
		this.messageLines = null;
	}
	
	private void layoutPanel() {
		final int panelWidth = Board.screenWidth - (Board.screenWidth >> 3);
		// Width leaves out an eighth of the screen. Height drops a third below 128 pixels and half
		// otherwise. Example at 240x320: a 210x160 panel at x 15, y 80 plus topMarginHeight / 4.
		final int panelHeight = Board.screenHeight - Board.screenHeight / ((Board.screenHeight < 128) ? 3 : 2);
		final int panelX = Board.screenWidth - panelWidth >> 1;
		int panelY;
		// The panel is pushed up so that at least 4 pixels stay below it.
		if ((panelY = (Board.screenHeight - panelHeight >> 1) + (Board.topMarginHeight >> 2)) + panelHeight + 4 > Board.screenHeight) {
			panelY = Board.screenHeight - panelHeight - 4;
		}
		this.setBounds(panelX, panelY, panelWidth, panelHeight);
	}
	
	private void setBounds(final int x, final int y, final int width, final int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}
	
	private void initLayout(final int softkeyLeft, final int softkeyRight) {
		// The previous phase and softkeys are kept in phaseBeforeMessage, savedLeftKey and
		// savedRightKey so closeText can restore them.
		this.phaseBeforeMessage = this.phase;
		this.phase = 2;
		this.messageScroll = 0;
		this.messageAction = 0;
		this.savedLeftKey = this.leftKeyId;
		this.savedRightKey = this.rightKeyId;
		this.setLabels(softkeyLeft, softkeyRight);
		this.viewLeft = 10;
		this.viewTop = 10;
		this.viewWidth = this.clipWidth - 20;
		this.viewHeight = this.clipHeight - 20;
		this.selectFont(0);
		if (this.messageTitle != null) {
			// A title reserves one and a half line heights at the top of the text area.
			this.viewTop += this.lineHeight * 3 >> 1;
			this.viewHeight -= this.lineHeight * 3 >> 1;
		}
		this.messageLines = wrapLines(this.messageLines, this.viewWidth - 4 - 6);
		this.messageRows = this.viewHeight / this.lineHeight;
		if (this.messageRows >= this.messageLines.length) {
			this.messageRows = this.messageLines.length;
		} else {
			this.messageRows = this.viewHeight / this.lineHeight;
			// When not all lines fit, the text narrows by 10 pixels to leave room for the scroll
			// indicator paintPanel draws to its right.
			this.viewWidth -= 10;
		}
		final int fullHeight = this.viewHeight;
		this.viewHeight = this.messageRows * this.lineHeight;
		// The height is cut to whole lines and the spare pixels are split above and below.
		// Example: 100 pixels with 14-pixel lines gives 7 lines, 98 pixels, and 1 pixel more top
		// offset.
		this.viewTop += fullHeight - this.viewHeight >> 1;
		this.messageDirty = true;
		this.messageShown = true;
	}
	
	private void closeText() {
		this.messageDirty = false;
		this.messageShown = false;
		// Restores the softkeys saved by initLayout.
		this.setLabels(this.savedLeftKey, this.savedRightKey);
		Board.needsRedraw = true;
		this.phase = this.phaseBeforeMessage;
		this.layoutPanel();
	}
	
	private boolean handleMessageInput() {
		if (this.action != 0 && this.prevAction == 0) {
			this.confirmed = (this.action > 0);
			// A negative action picks the left softkey and a positive one the right. A key
			// with id 0 does nothing.
			if ((!this.confirmed && this.leftKeyId != 0) || (this.confirmed && this.rightKeyId != 0)) {
				// The text is closed first so the action runs with the previous phase and softkeys
				// restored and can open a new message of its own.
				this.closeText();
				this.runAction(this.messageAction);
			}
		}
		if (this.actionY != 0 && this.prevActionY == 0) {
			this.messageScroll += this.actionY;
			if (this.messageScroll < 0) {
				this.messageScroll = 0;
			} else if (this.messageScroll > this.messageLines.length - this.messageRows) {
				this.messageScroll = this.messageLines.length - this.messageRows;
			}
			this.messageDirty = true;
		}
		return false;
	}
	
	private void paintPanel() {
		// Painting runs only after a layout or scroll change, and the flag is cleared first.
		if (!this.messageDirty) {
			return;
		}
		this.messageDirty = false;
		if (this.gameState != 42) {
			drawBackground();
		}
		final int bw = frameWidth(this.uiFrames, 25);
		final int bh = frameHeight(this.uiFrames, 25);
		// Tile counts round up so the border covers the whole panel. The last column and row are
		// snapped to the far edges and may overlap their neighbors.
		int horizontalTileCount = this.clipWidth / bw;
		if (this.clipWidth % bw != 0) {
			++horizontalTileCount;
		}
		int verticalTileCount = this.clipHeight / bh;
		if (this.clipHeight % bh != 0) {
			++verticalTileCount;
		}
		for (int i = 0; i < verticalTileCount; ++i) {
			for (int j = 0; j < horizontalTileCount; ++j) {
				int drawX = scaleValue(j, horizontalTileCount, this.clipWidth);
				int drawY = scaleValue(i, verticalTileCount, this.clipHeight);
				// Frames form a 3x3 grid around 28: left/right add -1/+1 and top/bottom add -3/+3,
				// so the top-left corner is 24 and the bottom-right 32.
				int frame = 28;
				if (j == 0) {
					--frame;
				} else if (j == horizontalTileCount - 1) {
					++frame;
					drawX = this.clipWidth - bw;
				}
				if (i == 0) {
					frame -= 3;
				} else if (i == verticalTileCount - 1) {
					frame += 3;
					drawY = this.clipHeight - bh;
				}
				drawSprite(this.uiSheet, this.clipX + drawX, this.clipY + drawY, frame, this.uiFrames);
			}
		}
		drawGradient(this.clipX + frameWidth(this.uiFrames, 27), this.clipY + frameHeight(this.uiFrames, 25),
				this.clipWidth - (frameWidth(this.uiFrames, 27) << 1), this.clipHeight - (frameHeight(this.uiFrames, 25) << 1), 16);
		drawTitle(this.messageTitle, this.clipX, this.clipY + 10, this.clipWidth, this.lineHeight, true);
		selectFont(256);
		setTextBounds(this.clipX + this.viewLeft, this.clipY + this.viewTop, this.viewWidth, this.viewHeight);
		for (int i = 0; i < this.messageRows; ++i) {
			drawText(this.messageLines[this.messageScroll + i], 0, i * this.lineHeight, this.fontColor, 2);
		}
		if (this.messageRows < this.messageLines.length) {
			drawScrollBar(this.messageScroll, this.messageLines.length - this.messageRows, this.clipX + this.viewLeft + this.viewWidth + 4,
					this.clipY + this.viewTop, this.viewHeight);
		}
	}
	
	
	private void runAction(final int action) {
		
		
		switch (action) {
		case 1: {
			break;
		}
		case 2: {
			refreshMenu();
			if (this.confirmed) {
				saveScreen();
				releaseImages();
				this.setLabels(0, 0);
				this.levelOutcome = 3;
				return;
			}
			return;
		}
		case 3: {
			refreshMenu();
			if (this.confirmed) {
				saveScreen();
				this.gameState = 30;
				return;
			}
			this.playTrack(0, -1);
			return;
		}
		case 4:
			if (this.confirmed) {
				this.showChoice(null, this.splitLines(37), 0, 23);
				this.resetLevelState();
				this.saveData();
			}
			return;
		case 5:
			// Even levels play track 1, odd levels track 6.
			this.playTrack(((this.currentLevel & 0x1) == 0x0) ? 1 : 6, -1);
			break;
		default:
			return;
		}
		// Only actions 1 and 5 reach this point, because the others return earlier.
		releaseImages();
	}
	
	private void paintState() {
		
			switch (this.splashMode) {
			case 0: {
				fillRect(this.barColorDefault, 0, 0, Board.screenWidth, screenHeight);
				break;
			}
			case 1:
			case 2: {
				int fillColor;
				int trackColor;
				int barY;
				if (this.splashMode == 2) {
					if (this.frameCounter == 0 || this.uiSheet != null) {
						this.drawSliderPanel(0, screenHeight, true);
					}
					
					this.selectFont(0);
					final int promptHeight = this.lineHeight << 1;
					String[] hint = wrapText(getLine(85, this.hintIndex), screenWidth - 8);
					int hintHeight = hint.length * this.lineHeight;
					int promptY = screenHeight - (this.lineHeight << 1) - hintHeight - 4 - promptHeight >> 1;
					int i = 0;
					// Skip to a hint that fits above the bottom text
					while (i < splitLines(85).length) {
						if (promptY > 4) {
							break;
						}
						if (++this.hintIndex >= splitLines(85).length) {
							this.hintIndex = 0;
						}
						hint = wrapText(getLine(85, this.hintIndex), screenWidth - 8);
						hintHeight = hint.length * this.lineHeight;
						++i;
						promptY = screenHeight - (this.lineHeight << 1) - hintHeight - 4 - promptHeight >> 1;
					}
					if (promptY <= 4) {
						hint = new String[] { " " };
					}
					if (this.frameCounter == 0 || this.uiSheet != null) {
						this.selectFont(0);
						setTextBounds(0, screenHeight - hintHeight - this.lineHeight, screenWidth, hintHeight);
						drawLines(hint, 0, 0, 16777215, 10);
						final String label = clipText(getLine(84, 0), screenWidth - 16);
						this.textBoxWidth = frameWidth(this.uiFrames, 36) + 4 + textWidth(label);
						this.textBoxX = screenWidth - this.textBoxWidth >> 1;
						this.textBoxHeight = this.lineHeight;
						this.textBoxY -= this.lineHeight + 4;
						drawText(label, 0, 0, 16777215, 9);
						drawSpriteAt(this.uiSheet, 0, 0, 36, 8, this.uiFrames);
					}
					
					this.selectFont(0);
					setTextBounds(0, promptY, screenWidth, this.lineHeight << 1);
					if (this.gameState == 50) {
						// The prompt is drawn for 4 frames and hidden for the next 4.
						if ((++this.frameCounter & 0x4) == 0x0) {
							drawLines(splitLines(110), 0, 0, 16777215, 32778);
						}
					} else {
						drawLines(splitLines(43), 0, 0, 16777215, 2);
					}
					fillColor = 16247552;
					trackColor = 10225664;
					barY = this.textBoxY + this.textBoxHeight - 4;
				} else {
					fillColor = 16544796;
					trackColor = 8553084;
					fillRect(this.barColorDefault, 0, 0, Board.screenWidth, Board.screenHeight);
					barY = -2 + (Board.screenHeight >> 1);
				}
				if (this.progressSteps != 0) {
					final int progressX = (screenWidth - 106) >> 1;
					final int barWidth = 106;
					final int barHeight = 4;
					// fillWidth is frameCounter / progressSteps of 106 pixels, so 5 of 10 gives 53.
					// frameCounter is incremented here, so the check below sees the new value and
					// draws the bar full once it equals progressSteps.
					final int fillWidth = scaleValue(this.frameCounter++, this.progressSteps, barWidth);
					fillRect(trackColor, progressX, barY, barWidth, barHeight);
					if (this.progressSteps <= 1 || this.progressSteps != this.frameCounter) {
						fillRect(fillColor, progressX, barY, fillWidth, barHeight);
					}
					else {
						fillRect(fillColor, progressX, barY, barWidth, barHeight);
					}
					
					if (this.splashMode == 2) {
						drawRect(trackColor, progressX - 2, barY - 2, barWidth + 4, barHeight + 4);
					}
				}
				break;
			}
			case 3: {
				fillRect(16777215, 0, 0, Board.screenWidth, Board.screenHeight);
				final int divW = Board.screenWidth / 4;
				final int iconSpace = frameWidth(this.uiFrames, 45) + 2;
				setTextBounds(divW - iconSpace, 0, divW, Board.screenHeight);
				drawSpriteAt(this.uiSheet, -5, 0, 45, 10, this.uiFrames);
				this.selectFont(257);
				setTextBounds(divW + iconSpace, 0, Board.screenWidth - divW, Board.screenHeight);
				drawText(getLine(61, 0), 0, 0, this.fontColor, 32776);
				break;
			}
			}
			
			
		
	}
	
	
	private void refreshMenu() {
		GameView.refresh();
		this.splashMode = -1;
	}
	
	private void setState(final int mode) {
		this.splashMode = mode;
		this.refreshMenu();
	}
	
	private void setLabels(final int softkeyLeft, final int softkeyRight) {
		// Unchanged ids skip re-reading the captions. A negative id keeps the previous caption
		// text.
		if (this.leftKeyId == softkeyLeft && this.rightKeyId == softkeyRight) {
			return;
		}
		this.leftKeyId = softkeyLeft;
		this.rightKeyId = softkeyRight;
		GameView.assignSoftKey(5, 0);
		GameView.assignSoftKey(1, 0);
		if (this.leftKeyId > 0) {
			this.leftLabelText = GameView.readString(this.leftKeyId);
		} else if (this.leftKeyId == 0) {
			this.leftLabelText = " ";
		}
		if (this.rightKeyId > 0) {
			this.rightLabelText = GameView.readString(this.rightKeyId);
		} else if (this.rightKeyId == 0) {
			this.rightLabelText = " ";
		}
		GameView.setSoftKeyCaption(5, this.leftLabelText);
		GameView.setSoftKeyCaption(1, this.rightLabelText);
	}
	
	private void paintBottomBar() {
		this.fillRect(this.barColor, 0, screenHeight, screenWidth, this.softKeyHeight);
	}
	
	private void loadData() {
		byte[] basicRecord = null;
		// Without a stored record, the current values are saved as defaults and the game record is
		// not read.
		if ((basicRecord = readWriteRecord("basic", null)) == null) {
			this.saveData();
			return;
		}
		try {
			// Fields must be read in the order saveData writes them. An exception stops reading
			// and leaves the remaining fields at their current values.
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(basicRecord, 0, basicRecord.length));
			this.soundOn = input.readByte() != 0;
			this.vibrationOn = (input.readByte() != 0);
			// Bytes come back sign-extended, so volume, highestLevel and character survive a save only
			// within -128..127.
			this.volume = input.readByte();
			this.languageIndex = input.readInt();
		} catch (Exception ex) {}
		byte[] gameRecord = null;
		if ((gameRecord = readWriteRecord("game", null)) == null) {
			this.saveData();
			return;
		}
		try {
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(gameRecord, 0, gameRecord.length));
			this.hintIndex = input.readInt();
			this.playerName = input.readUTF();
			this.totalScore = input.readInt();
			this.secretLocked = (input.readByte() != 0);
			this.highestLevel = input.readByte();
			this.character = input.readByte();
			// The array lengths (9, 9 and 8) are part of the record layout. Changing one shifts
			// every later field in stored records.
			for (int i = 0; i < this.levelScores.length; ++i) {
				this.levelScores[i] = input.readInt();
			}
			for (int i = 0; i < this.levelRanks.length; ++i) {
				this.levelRanks[i] = input.readInt();
			}
			for (int i = 0; i < this.secretsFound.length; ++i) {
				this.secretsFound[i] = input.readByte();
			}
			this.lastRank = input.readInt();
			this.rankChange = input.readInt();
			this.levelDone = (input.readByte() != 0);
			this.levelSelectUnlocked = (input.readByte() != 0);
		} catch (Exception ex) {}
	}
	
	private void saveData() {
		final ByteArrayOutputStream basicRecord = new ByteArrayOutputStream();
		final DataOutputStream basicOutput = new DataOutputStream(basicRecord);
		try {
			basicOutput.writeByte(this.soundOn ? 1 : 0);
			basicOutput.writeByte(this.vibrationOn ? 1 : 0);
			basicOutput.writeByte(this.volume);
			basicOutput.writeInt(this.languageIndex);
			readWriteRecord("basic", basicRecord.toByteArray());
		} catch (Exception ex) {}
		// The basic record is always written, but the game record only when midlet.isReady and
		// cheatsEnabled are both false.
		final boolean modified = !Board.midlet.isReady && !this.cheatsEnabled;
		if (modified) {
			final ByteArrayOutputStream gameRecord = new ByteArrayOutputStream();
			final DataOutputStream gameOutput = new DataOutputStream(gameRecord);
			try {
				gameOutput.writeInt(this.hintIndex);
				gameOutput.writeUTF(this.playerName);
				gameOutput.writeInt(this.totalScore);
				gameOutput.writeByte(this.secretLocked ? 1 : 0);
				gameOutput.writeByte(this.highestLevel);
				gameOutput.writeByte(this.character);
				for (int i = 0; i < this.levelScores.length; ++i) {
					gameOutput.writeInt(this.levelScores[i]);
				}
				for (int i = 0; i < this.levelRanks.length; ++i) {
					gameOutput.writeInt(this.levelRanks[i]);
				}
				for (int i = 0; i < this.secretsFound.length; ++i) {
					gameOutput.writeByte(this.secretsFound[i]);
				}
				gameOutput.writeInt(this.lastRank);
				gameOutput.writeInt(this.rankChange);
				gameOutput.writeByte(this.levelDone ? 1 : 0);
				gameOutput.writeByte(this.levelSelectUnlocked ? 1 : 0);
				readWriteRecord("game", gameRecord.toByteArray());
			} catch (Exception ex) {}
		}
	}
	
	private static byte[] readWriteRecord(final String recordName, final byte[] data) {
		// A non-null data argument writes the record and returns null. A null argument reads the
		// record.
		if (data != null) {
			GameView.writeRecord(recordName, data);
			return null;
		}
		return GameView.readRecord(recordName);
	}
	
	private static String[] splitLines(final int textId) {
		final String line = GameView.readString(textId);
		int count = 0;
		final int[] position = new int[256];
		for (int i = 0; i < line.length() - 1; ++i) {
			// Lines are split on the two characters backslash and 'n', not on a newline. At most
			// 255 separators fit in position. An empty string gives one empty line, and a trailing
			// separator gives a trailing empty line.
			if (line.charAt(i) == '\\' && line.charAt(i + 1) == 'n') {
				position[count++] = i;
			}
		}
		position[count++] = line.length();
		int pos = 0;
		final String[] result = new String[count];
		for (int i = 0; i < count; ++i) {
			result[i] = line.substring(pos, position[i]);
			// pos skips both separator characters, so "ab\ncd" with a literal backslash gives "ab"
			// and "cd".
			pos = position[i] + 2;
		}
		return result;
	}
	
	private String getLine(final int textId, final int line) {
		// The string is re-read and re-split on every call, and line must be below the line count.
		return splitLines(textId)[line];
	}
	
	private static Image createImage(byte[] image, final byte[] palette) {
		// Collecting before and after the copy leaves the decoder as much free heap as possible. A
		// decode failure returns null.
		System.gc();
		if (palette != null) {
			try {
				// The first int of the palette data gives the offset to copy the rest to
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(palette));
				// Example: a header int of 33 puts palette[4] at image[37] and the rest after it.
				// A failed copy is ignored and the image is still decoded.
				int dest = in.readInt() + 4;
				in.close();
				for (int i = 4; i < palette.length; ++i) {
					image[dest++] = palette[i];
				}
			} catch (Exception ex) {}
		}
		System.gc();
		try {
			return Image.createImage(image, 0, image.length);
		} catch (Exception ex) {
			return null;
		}
	}
	
	private Image recolorImage(final byte[] image, final byte[][] oldColors, final int[] newColors) {
		if (oldColors != null && newColors != null) {
			// Find the PNG "PLTE" chunk
			int pos = 32;
			// The image must contain a PLTE chunk. The scan starts at byte 32, past the PNG
			// signature and most of IHDR.
			while (image[pos] != 80 || image[pos + 1] != 76 || image[pos + 2] != 84 || image[pos + 3] != 69) {
				++pos;
			}
			final int chunkTypePos = pos;
			pos += 4;
			// The chunk length comes only from the two low bytes of the 4-byte length field just
			// before "PLTE", so palettes are taken to be under 64 KiB. Each entry is 3 bytes (r,
			// g, b).
			final int paletteLength = (image[pos - 6] & 0xFF) << 8 | (image[pos - 5] & 0xFF);
			for (int i = 0; i < paletteLength; i += 3) {
				boolean matched = false;
				for (int j = 0; !matched && j < newColors.length; ++j) {
					// Colors match on the high 4 bits of each channel only, and the first matching
					// row of oldColors wins. oldColors needs at least newColors.length rows.
					if ((image[pos + i] & 0xF0) == (oldColors[j][0] & 0xF0) && (image[pos + i + 1] & 0xF0) == (oldColors[j][1] & 0xF0)
							&& (image[pos + i + 2] & 0xF0) == (oldColors[j][2] & 0xF0)) {
						image[pos + i] = (byte) (newColors[j] >> 16 & 0xFF);
						image[pos + i + 1] = (byte) (newColors[j] >> 8 & 0xFF);
						image[pos + i + 2] = (byte) (newColors[j] & 0xFF);
						matched = true;
					}
				}
			}
			// Rewrite the chunk's CRC after the palette data
			// The CRC covers the 4-byte chunk type plus the palette data. It is stored big-endian
			// right after the data, as PNG requires.
			final int crc = this.crc32(image, chunkTypePos, paletteLength + 4);
			image[pos + paletteLength + 0] = (byte) ((crc & 0xFF000000) >> 24);
			image[pos + paletteLength + 1] = (byte) ((crc & 0xFF0000) >> 16);
			image[pos + paletteLength + 2] = (byte) ((crc & 0xFF00) >> 8);
			image[pos + paletteLength + 3] = (byte) (crc & 0xFF);
		}
		return Image.createImage(image, 0, image.length);
	}
	
	private int crc32(final byte[] data, final int offset, final int length) {
		// Table-driven CRC-32 with the reflected polynomial, an all-ones start and a final
		// inversion, the variant PNG chunk CRCs use. The table is built once and kept in
		// crcTable.
		int crc = -1;
		if (this.crcTable == null) {
			this.crcTable = new int[256];
			int i = 0;
			while (i < 256) {
				int c = i;
				for (int k = 0; k < 8; ++k) {
					int mask;
					if ((mask = (c & 0x1)) == 1) {
						mask = -306674912;
					}
					c = (mask ^ c >>> 1);
				}
				this.crcTable[i] = c;
				++i;
			}
		}
		for (int i = 0; i < length; ++i) {
			crc = this.crcTable[(crc ^ data[offset + i]) & 0xFF] ^ crc >>> 8;
		}
		return ~crc;
	}
	
	public static int scaleValue(final int value, final int total, final int scale) {
		// Multiplying before dividing keeps precision: scaleValue(3, 8, 160) = 60. A zero total
		// throws ArithmeticException, and value * scale must fit in an int.
		return value * scale / total;
	}
	
	public final int nextRandom(final int maxValue) {
		// Each call XORs one state word into the word before it. The sequence therefore depends on
		// the starting randomIndex, which is taken from the clock, and differs between runs.
		this.seedTable[this.randomIndex % 5] ^= this.seedTable[++this.randomIndex % 5];
		if (this.randomIndex > 23) {
			this.randomIndex = 0;
		}
		// The result is one byte of state scaled into [0, maxValue). For example, byte 200 with
		// maxValue 6 gives 1200 >> 8 = 4. randomIndex stays within 0..23, so the shifted byte
		// stays inside the int.
		this.lastRandom = (this.seedTable[this.randomIndex % 5] >> this.randomIndex & 0xFF) * maxValue >> 8;
		return this.lastRandom;
	}
	
	private static String toSentenceCase(final String input) {
		final char[] chars = input.toCharArray();
		boolean start = true;
		for (int i = 0; i < chars.length; ++i) {
			// Only the first capital after a space is kept, and later capitals A-Z and Ñ are
			// lowered by adding 32. Lowercase letters do not end a word's start, so "HOLA MUNDO"
			// becomes "Hola Mundo" but "aBC" becomes "aBc".
			if ((chars[i] >= 'A' && chars[i] <= 'Z') || chars[i] == '\u00d1') {
				if (!start) {
					chars[i] += ' ';
				}
				start = false;
			} else if (chars[i] == ' ') {
				start = true;
			}
		}
		return new String(chars);
	}
	
	private static int blendColor(final int color1, final int color2, final int percent) {
		// Each channel moves from color1 toward color2 by percent/256, so 0 keeps color1 and 256
		// gives color2. Example: 0xFF0000 toward 0x000000 at 128 gives -128 on red, so 0x7F0000.
		// Negative steps work because the channels are summed back onto color1.
		return (((color2 & 0xFF0000) - (color1 & 0xFF0000) >> 16) * percent >> 8 << 16) + (((color2 & 0xFF00) - (color1 & 0xFF00) >> 8) * percent >> 8 << 8) + (((color2 & 0xFF) - (color1 & 0xFF)) * percent >> 8) + color1;
	}
	
	public final void resetTimer() {
		this.lastTime = System.currentTimeMillis();
	}
	
	private boolean hasElapsed(final int millis) {
		return (int) (System.currentTimeMillis() - this.lastTime) > millis;
	}
	
	private void setArea(final int canvasX, final int canvasY, final int canvasWidth, final int canvasHeight) {
		this.areaX = canvasX;
		this.areaY = canvasY;
		this.areaWidth = canvasWidth;
		this.areaHeight = canvasHeight;
	}
	
	private void setupTiles(final byte[] map, final byte[] attributes, final int cols, final int rows, final Image tileset, final byte[] tileIndex) {
		this.tileIndex = tileIndex;
		this.tilesetImage = tileset;
		this.tilesetCols = (attributes[1] & 0xFF);
		this.paletteSize = (attributes[2] & 0xFF);
		this.tileMap = map;
		this.tileMapCols = cols;
		this.tileMapRows = rows;
		this.tileAttr = attributes;
		this.scrollPixelX = this.scrollPixelY = 0;
		this.cacheCol = this.cacheRow = 0;
		this.scrollRow = this.scrollCol = 0;
		this.tileViewWidth = this.areaWidth;
		this.tileViewHeight = this.areaHeight;
		// The cache holds the view's tiles rounded up plus one spare, capped at the map size. A
		// 100-pixel view gives 6 + 1 partial + 1 spare = 8 columns.
		this.cacheCols = this.tileViewWidth / 16 + (((this.tileViewWidth % 16 == 0) ? 0 : 1) + 1);
		this.cacheRows = this.tileViewHeight / 16 + (((this.tileViewHeight % 16 == 0) ? 0 : 1) + 1);
		if (this.cacheCols > this.tileMapCols) {
			this.cacheCols = this.tileMapCols;
			this.tileViewWidth = this.tileMapCols * 16;
		}
		if (this.cacheRows > this.tileMapRows) {
			this.cacheRows = this.tileMapRows;
			this.tileViewHeight = this.tileMapRows * 16;
		}
		this.cacheTiles = new byte[this.cacheCols * this.cacheRows];
		for (int i = 0; i < this.cacheTiles.length; ++i) {
			// -1 marks a cache cell with no tile drawn yet.
			this.cacheTiles[i] = -1;
		}
		// A map smaller than the view is centered in the area.
		this.areaOffsetX = this.areaWidth - this.tileViewWidth >> 1;
		this.areaOffsetY = this.areaHeight - this.tileViewHeight >> 1;
		this.tileViewX = this.areaX + this.areaOffsetX;
		this.tileViewY = this.areaY + this.areaOffsetY;
		if (this.backImage == null) {
			this.backImage = Image.createImage(this.cacheCols * 16, this.cacheRows * 16);
			this.bufferGraphics = this.backImage.getGraphics();
		}
	}
	
	private void releaseBuffers() {
		this.backImage = null;
		this.bufferGraphics = null;
		this.tileMap = null;
		this.cacheTiles = null;
		this.tilesetImage = null;
	}
	
	private void releaseTiles() {
		this.releaseBuffers();
	}
	
	private void scrollTo(int x, int y) {
		// Coordinates wrap into the map, so tileMapCols and tileMapRows must be above 0. Example with 10
		// columns: x -20 becomes 140, tile 8, cache column 8 modulo cacheCols.
		while (x < 0) {
			x += this.tileMapCols * 16;
		}
		while (y < 0) {
			y += this.tileMapRows * 16;
		}
		while (x >= this.tileMapCols * 16) {
			x -= this.tileMapCols * 16;
		}
		while (y >= this.tileMapRows * 16) {
			y -= this.tileMapRows * 16;
		}
		this.scrollPixelX = x;
		this.scrollPixelY = y;
		this.scrollCol = this.scrollPixelX / 16;
		this.scrollRow = this.scrollPixelY / 16;
		this.cacheCol = this.scrollCol % this.cacheCols;
		this.cacheRow = this.scrollRow % this.cacheRows;
		this.redrawTiles();
	}
	
	private void centerOn(final int x, final int y) {
		// The arguments are pixels, since half the view size in pixels is subtracted to center the
		// point.
		this.scrollTo(x - (this.tileViewWidth >> 1), y - (this.tileViewHeight >> 1));
	}

	/**
	 * Loads the bitmap font (image 131078, metrics 131079) before any TextLabel is built, and
	 * selects font 0.
	 */
	public final void init()
	{
		byte[] metrics = GameView.readResource(131079);
		glyphHeight = metrics[0] & 0xff;
		glyphSpacing = metrics[1] & 0xff;
		spaceWidth = metrics[2] & 0xff;
		int count = (metrics[3] & 0xff) << 8 | metrics[4] & 0xff;
		charMap = new short[count];
		glyphWidths = new byte[count];
		// The glyphs stand side by side in one row of the image, so each one starts where the
		// widths before it end. charOffsets holds these x positions, for at most 512 glyphs.
		int x = 0;
		for (int i = 0; i < count; i++) {
			charMap[i] = (short) ((metrics[5 + (i << 1)] & 0xff) << 8 | metrics[6 + (i << 1)] & 0xff);
			glyphWidths[i] = metrics[5 + (count << 1) + i];
			charOffsets[i] = (short) x;
			x += glyphWidths[i] & 0xff;
		}
		fontImages = new Image[2];
		fontImages[0] = GameView.loadImage(131078);
		// Equal references make state 25 build the recoloured copy.
		fontImages[1] = fontImages[0];
		// Fonts 0x100 and 0x101 draw from fontVariants. Font 0x101 is used on white screens before state
		// 25 (the language list and the sound prompt), so its glyph bodies are turned dark; state
		// 25 then points fontVariants[1] and fontVariants[2] back at fontVariants[0].
		fontVariants = new Image[3];
		fontVariants[0] = fontImages[0];
		fontVariants[1] = recolorImage(GameView.readResource(131078), darkenFrom, darkenTo);
		fontVariants[2] = fontImages[0];
		selectFont(0);
	}

	/**
	 * Selects the font used by textWidth and the text drawing methods. The low bit picks the plain
	 * or the recoloured image, bit 0x100 the variants in fontVariants; all share the same metrics.
	 */
	public final void selectFont(int fontId)
	{
		glyphImage = ((fontId & 0x100) != 0 ? fontVariants : fontImages)[fontId & 1];
		lineHeight = glyphHeight;
	}

	/**
	 * Index of c in charMap, or -1 when the font has no glyph for it.
	 */
	private int glyphIndex(char c)
	{
		int low = 0;
		int high = charMap.length - 1;
		while (low <= high) {
			int middle = low + high >> 1;
			int code = charMap[middle] & 0xffff;
			if (code < c) {
				low = middle + 1;
			} else if (code > c) {
				high = middle - 1;
			} else {
				return middle;
			}
		}
		return -1;
	}

	public final int textWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(text.charAt(i));
			// Characters the font lacks advance by spaceWidth.
			width += (glyph >= 0 ? glyphWidths[glyph] & 0xff : spaceWidth) + glyphSpacing;
		}
		return width;
	}

	/**
	 * Draws one line in the current font, at (dx, dy) inside the box set by setTextBounds. The low
	 * bits of flags align it in the box: 1 right, 2 centred, 4 bottom, 8 centred vertically; 0x6000
	 * keeps it inside the box. The glyphs carry their own colours, so color is not applied.
	 */
	public final void drawText(String text, int dx, int dy, int color, int flags)
	{
		int x = textBoxX + dx;
		int y = textBoxY + dy;
		if ((flags & 1) != 0) {
			x += textBoxWidth - textWidth(text);
		} else if ((flags & 2) != 0) {
			x += textBoxWidth - textWidth(text) >> 1;
		}
		if ((flags & 4) != 0) {
			y += textBoxHeight - lineHeight;
		} else if ((flags & 8) != 0) {
			y += textBoxHeight - lineHeight >> 1;
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		if ((flags & 0x6000) != 0) {
			graphics.clipRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
		}
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(text.charAt(i));
			if (glyph >= 0) {
				drawImageClipped(glyphImage, charOffsets[glyph], 0, glyphWidths[glyph] & 0xff, glyphHeight, x, y);
				x += (glyphWidths[glyph] & 0xff) + glyphSpacing;
			} else {
				x += spaceWidth + glyphSpacing;
			}
		}
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Draws the lines one lineHeight apart. Vertical alignment places the whole block in the box;
	 * each line is aligned horizontally on its own.
	 */
	public final void drawLines(String[] lines, int dx, int dy, int color, int flags)
	{
		int blockHeight = lines.length * lineHeight;
		if ((flags & 4) != 0) {
			dy += textBoxHeight - blockHeight;
		} else if ((flags & 8) != 0) {
			dy += textBoxHeight - blockHeight >> 1;
		}
		for (int i = 0; i < lines.length; i++) {
			drawText(lines[i], dx, dy + i * lineHeight, color, flags & ~12);
		}
	}

	/**
	 * Breaks text at spaces into lines no wider than maxWidth in the current font. A word wider
	 * than maxWidth gets a line of its own.
	 */
	public final String[] wrapText(String text, int maxWidth)
	{
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		int next = 0;
		while (next < text.length()) {
			next = text.indexOf(' ', end + 1);
			if (next < 0) {
				next = text.length();
			}
			// Text up to next does not fit: the line ends at the last space that fitted.
			if (end > start && textWidth(text.substring(start, next)) > maxWidth) {
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			end = next;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final String[] wrapLines(String[] texts, int maxWidth)
	{
		Vector lines = new Vector();
		for (int i = 0; i < texts.length; i++) {
			String[] wrapped = wrapText(texts[i], maxWidth);
			for (int k = 0; k < wrapped.length; k++) {
				lines.addElement(wrapped[k]);
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The longest start of text that fits maxWidth.
	 */
	public final String clipText(String text, int maxWidth)
	{
		int length = text.length();
		while (length > 0 && textWidth(text.substring(0, length)) > maxWidth) {
			length--;
		}
		return text.substring(0, length);
	}

	/**
	 * Steps a marquee. scroll[0] is the box width and scroll[1] the text width, both set by the
	 * caller; scroll[3] is the x offset to draw the text at. scroll[2] counts down a pause and
	 * scroll[4] is the phase: 0 not started, 1 moving left, 2 at the end. A text that fits stays at
	 * offset 0. From the end the text starts over when wrap is set and otherwise moves back. A new
	 * int[5] restarts the marquee. Returns whether the offset changed.
	 */
	public final boolean stepMarquee(int[] scroll, boolean wrap)
	{
		int offset = scroll[3];
		int endOffset = scroll[0] - scroll[1];
		if (endOffset >= 0) {
			scroll[3] = 0;
		} else if (scroll[4] == 0) {
			scroll[2] = 10;
			scroll[4] = 1;
		} else if (scroll[2] > 0) {
			scroll[2]--;
		} else if (scroll[4] == 1) {
			scroll[3] -= 2;
			if (scroll[3] <= endOffset) {
				scroll[3] = endOffset;
				scroll[2] = 10;
				scroll[4] = 2;
			}
		} else {
			scroll[3] = wrap ? 0 : scroll[3] + 2;
			if (scroll[3] >= 0) {
				scroll[3] = 0;
				scroll[2] = 10;
				scroll[4] = 1;
			}
		}
		return scroll[3] != offset;
	}

	/**
	 * Sets the box that drawText, drawLines and drawSpriteAt place themselves in.
	 */
	public final void setTextBounds(int x, int y, int width, int height)
	{
		textBoxX = x;
		textBoxY = y;
		textBoxWidth = width;
		textBoxHeight = height;
	}

	public final void fillRect(int color, int x, int y, int width, int height)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	/**
	 * Outline covering width by height pixels.
	 */
	public final void drawRect(int color, int x, int y, int width, int height)
	{
		graphics.setColor(color);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public final void drawImage(Image image, int x, int y)
	{
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawCentered(Image image)
	{
		graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the width by height area at (srcX, srcY) of image with its top-left at (dstX, dstY),
	 * within the current clip, which is left as it was.
	 */
	public final void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.clipRect(dstX, dstY, width, height);
		graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Draws frame of sheet with its top-left at (x, y). table is the sheet's frame table: a u16
	 * frame count, then srcX, srcY, width and height (s16 each) per frame.
	 */
	public final void drawSprite(Image sheet, int x, int y, int frame, byte[] table)
	{
		int record = 2 + (frame << 3);
		drawImageClipped(sheet, table[record] << 8 | table[record + 1] & 0xff, table[record + 2] << 8 | table[record + 3] & 0xff,
				frameWidth(table, frame), frameHeight(table, frame), x, y);
	}

	/**
	 * Draws frame at (dx, dy) inside the box set by setTextBounds, aligned by anchor as drawText
	 * aligns text; 0x6000 keeps it inside the box.
	 */
	public final void drawSpriteAt(Image sheet, int dx, int dy, int frame, int anchor, byte[] table)
	{
		int x = textBoxX + dx;
		int y = textBoxY + dy;
		if ((anchor & 1) != 0) {
			x += textBoxWidth - frameWidth(table, frame);
		} else if ((anchor & 2) != 0) {
			x += textBoxWidth - frameWidth(table, frame) >> 1;
		}
		if ((anchor & 4) != 0) {
			y += textBoxHeight - frameHeight(table, frame);
		} else if ((anchor & 8) != 0) {
			y += textBoxHeight - frameHeight(table, frame) >> 1;
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		if ((anchor & 0x6000) != 0) {
			graphics.clipRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
		}
		drawSprite(sheet, x, y, frame, table);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * drawSpriteAt in the box (boxX, boxY, boxWidth, boxHeight), which also clips it. The box set
	 * by setTextBounds is kept.
	 */
	public final void drawSpriteClipped(Image sheet, int dx, int dy, int frame, byte[] table, int anchor, int boxX,
			int boxY, int boxWidth, int boxHeight)
	{
		int oldBoxX = textBoxX;
		int oldBoxY = textBoxY;
		int oldBoxWidth = textBoxWidth;
		int oldBoxHeight = textBoxHeight;
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		setTextBounds(boxX, boxY, boxWidth, boxHeight);
		graphics.clipRect(boxX, boxY, boxWidth, boxHeight);
		drawSpriteAt(sheet, dx, dy, frame, anchor, table);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		setTextBounds(oldBoxX, oldBoxY, oldBoxWidth, oldBoxHeight);
	}

	/**
	 * Height of frame in its frame table.
	 */
	public final int frameHeight(byte[] table, int frame)
	{
		int record = 2 + (frame << 3);
		return table[record + 6] << 8 | table[record + 7] & 0xff;
	}

	/**
	 * Width of frame in its frame table, which is also its advance.
	 */
	public final int frameWidth(byte[] table, int frame)
	{
		int record = 2 + (frame << 3);
		return table[record + 4] << 8 | table[record + 5] & 0xff;
	}

	/**
	 * Fills the area with bands horizontal stripes running from 0xF4020F at the top to 0xCB0000.
	 * Each band's bottom is computed exactly as the next band's top, so the bands meet without gaps
	 * or overlap.
	 */
	public final void drawGradient(int x, int y, int width, int height, int bands)
	{
		for (int i = 0; i < bands; i++) {
			int color = blendColor(0xF4020F, 0xCB0000, scaleValue(i, bands, 256));
			int top = scaleValue(i, bands, height);
			int bottom = scaleValue(i + 1, bands, height);
			fillRect(color, x, y + top, width, bottom - top);
		}
	}

	/**
	 * Plays track (an index into songIds) loops times, -1 for endless, when sound is on. A looping
	 * track that is already playing is left running.
	 */
	public final void playTrack(int track, int loops)
	{
		if (!soundOn || track == currentTrack && loops == -1) {
			return;
		}
		stopMusic();
		// The volume option (volume 0 to 2) gives 1, 3 or 5, which the player scales by 20 to 20,
		// 60 or 100. Nothing is playing now, so setting it restarts nothing.
		GameView.setSoundVolume((volume << 1) + 1);
		currentTrack = track;
		GameView.playSound(songIds[track], loops);
	}

	public final void stopMusic()
	{
		GameView.stopCurrentSound();
		currentTrack = -1;
	}

	/**
	 * Vibrates for ms milliseconds when the vibration option (vibrationOn) is on.
	 */
	public final void playEffect(int ms)
	{
		if (vibrationOn) {
			GameView.vibrate(ms);
		}
	}

	/**
	 * Drops a layout that is not shown, keeping the items and the top margin.
	 */
	private void resetLayout()
	{
		menuShown = false;
		menuDirty = false;
		cellPos = null;
		cellSize = null;
	}

	/**
	 * Queues one input for the next update, as DCVacas08.onKey does: action -1 is the left soft key
	 * (back), 1 the right one.
	 */
	public final void press(int gameKey, int action)
	{
		pendingGameKey = gameKey;
		pendingAction = action;
	}

	/**
	 * Appends sprite to the sprite list, which doubles when it is full. updateSprites puts it in
	 * drawing order.
	 */
	private static void addSprite(Sprite sprite)
	{
		if (spriteCount == spriteList.length)
		{
			Sprite[] grown = new Sprite[spriteCount << 1];
			System.arraycopy(spriteList, 0, grown, 0, spriteCount);
			spriteList = grown;
		}
		spriteList[spriteCount++] = sprite;
	}

	private void initSprites()
	{
		spriteList = new Sprite[32];
		spriteCount = 0;
	}

	private void clearSprites()
	{
		spriteList = null;
		spriteCount = 0;
	}

	/**
	 * Updates every sprite, drops the expired ones and sorts the list by column, then by row, the
	 * order in which drawWorld walks the grid.
	 */
	private void updateSprites()
	{
		// Sprites spawned during these updates are first updated on the next tick.
		int count = spriteCount;
		for (int i = 0; i < count; i++)
			spriteList[i].update();

		int kept = 0;
		for (int i = 0; i < spriteCount; i++)
			if (!spriteList[i].expired)
				spriteList[kept++] = spriteList[i];
		for (int i = kept; i < spriteCount; i++)
			spriteList[i] = null;
		spriteCount = kept;

		// Each sprite's cell is worked out as drawWorld does; column * 65536 + row orders by column,
		// then row. The order changes little from one tick to the next, so an insertion sort does.
		int[] cells = new int[spriteCount];
		for (int i = 0; i < spriteCount; i++)
		{
			Sprite sprite = spriteList[i];
			if (sprite.kind == 5)
				cells[i] = (((sprite.posX >> 8) + 48) / 16 << 16) + (sprite.posY >> 8) / 16;
			else
				cells[i] = ((sprite.tileX + (sprite.width >> 1) + 48) / 16 << 16) + (sprite.tileY + (sprite.height >> 1)) / 16;
		}
		for (int i = 1; i < spriteCount; i++)
		{
			Sprite sprite = spriteList[i];
			int cell = cells[i];
			int j = i - 1;
			while (j >= 0 && cells[j] > cell)
			{
				spriteList[j + 1] = spriteList[j];
				cells[j + 1] = cells[j];
				j--;
			}
			spriteList[j + 1] = sprite;
			cells[j + 1] = cell;
		}
	}

	/**
	 * Index of the sprite in sprites nearest to from (squared distance in tile units), or -1 when
	 * every entry is null.
	 */
	public static int nearestSprite(Sprite from, Sprite[] sprites)
	{
		int nearest = -1;
		int nearestDistance = 0;
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] == null)
				continue;
			int distX = from.tileX - sprites[i].tileX;
			int distY = from.tileY - sprites[i].tileY;
			int distance = distX * distX + distY * distY;
			if (nearest == -1 || distance < nearestDistance)
			{
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * Moves every sprite, the camera and the acted-on tile index down by rows map rows, for when
	 * the map under them moves down as well.
	 */
	private void shiftWorld(int rows)
	{
		for (int i = 0; i < spriteCount; i++)
		{
			spriteList[i].posY += Sprite.toWorld(rows * 16);
			spriteList[i].updateTiles();
		}
		cameraSprite.posY += Sprite.toWorld(rows * 16);
		cameraSprite.updateTiles();
		actedTile += rows * 6;
	}

	/**
	 * Runs first in every tick of a level: steps the bobbing of the tutorial markers and, on level
	 * 0, the tutorial.
	 *
	 * The tutorial map starts empty. Step tutorialStep (0 to 13) adds the rows listed in
	 * tutorialRows[tutorialStep] above the map, taken from the rows of the level-0 map kept in
	 * Sprite.mapBackup (0 is its first row, an empty one); the first entry is the lowest row, the
	 * one met first. Rows are added once the player has run into the top two rows, so past
	 * everything before. A step with an eventFlags requirement that is not met yet adds its rows
	 * again instead of moving on. A step that brings a new text (tutorialText) stops the sprites
	 * (levelPhase 3) until fire is pressed. tutorialStep 14 ends the tutorial: six empty rows go below the
	 * player, who then runs off the top with the camera held at y 90.
	 */
	private void updateStage()
	{
		bobIndex = (bobIndex + 1) % bobOffsets.length;
		if (currentLevel != 0)
			return;
		// The first tick of the level empties the map; spawnPlayer has backed it up.
		if (tutorialStep == -1 && levelTicks == 1)
			for (int i = 0; i < Sprite.mapData.length; i++)
				Sprite.mapData[i] = 0;
		if (levelPhase == 3)
		{
			// Fire goes on, on the tick after the press, so the press does not jump as well.
			if (prevAction == 2 && action == 0)
				levelPhase = 1;
			return;
		}
		if (levelPhase != 1 || tutorialStep == 14)
			return;
		// What each step waits for, as eventFlags bits set by Sprite: 1 power-up taken, 4 boost
		// used (Up), 8 ride tile taken, 0x10 super-jump tile taken, 0x20 launched onto a chaser.
		int[] needed = {0, 0, 0, 0, 0, 0, 1, 0, 4, 8, 0x10, 0, 0, 0x20};
		if (tutorialStep >= 0 && (eventFlags & needed[tutorialStep]) == needed[tutorialStep])
			advanceReady = true;
		if (player.tileY >= 32)
			return;
		if (advanceReady)
		{
			int text = tutorialText();
			tutorialStep++;
			advanceReady = false;
			if (tutorialText() != text)
				levelPhase = 3;
			// The chasers come for the last two steps; on level 0 they run but never catch, and
			// demoMode lets them animate.
			if (tutorialStep == 12)
			{
				spawnEnemies(270, -1100);
				demoMode = true;
			}
		}
		int[] rows = tutorialStep == 14 ? new int[6] : tutorialRows[tutorialStep];
		// The map moves down by the new rows; the lowest rows drop off when it is full.
		System.arraycopy(Sprite.mapData, 0, Sprite.mapData, rows.length * 6, Sprite.mapData.length - rows.length * 6);
		for (int i = 0; i < rows.length; i++)
			System.arraycopy(Sprite.mapBackup, rows[i] * 6, Sprite.mapData, (rows.length - 1 - i) * 6, 6);
		Sprite.mapRows = Math.min(Sprite.mapRows + rows.length, Sprite.mapData.length / 6);
		shiftWorld(rows.length);
		// The background must not move with the world: drawWorld adds backgroundShift to the camera y,
		// modulo 608.
		backgroundShift = (backgroundShift - rows.length * 16) % 608;
	}

	/**
	 * Index into tutorialTextIds of the tutorial text for tutorialStep: one text for each step whose rows
	 * hold anything (steps of empty rows keep the text before them) and a last one for the end
	 * (14); -1 before the first step.
	 */
	private int tutorialText()
	{
		int text = -1;
		for (int i = 0; i <= tutorialStep && i < tutorialRows.length; i++)
			for (int j = 0; j < tutorialRows[i].length; j++)
				if (tutorialRows[i][j] != 0)
				{
					text++;
					break;
				}
		if (tutorialStep == 14)
			text++;
		return text;
	}

	/**
	 * Level 9 has no top: once the player is in the top eight rows, the top ten rows are copied to
	 * the bottom ten (copyTopToBottom then deals the others anew from the backup) and everything
	 * moves down 190 rows, onto the same tiles. 190 rows are 3040 units, five loops of the 608-unit
	 * background, which therefore stays put. The level ends only when the player is caught.
	 */
	private void wrapEndlessLevel()
	{
		if (player.tileY < 128)
		{
			Sprite.copyTopToBottom();
			shiftWorld(190);
		}
	}

	private void initLayers(int count)
	{
		layerData = new int[count][][];
		layerX = new int[count];
		layerY = new int[count];
		layerW = new int[count];
		layerH = new int[count];
		layerColor = new int[count];
		layerCount = 0;
		layerOffsetX = 0;
	}

	/**
	 * Adds a layer of falling streaks of color over the rectangle: density streaks per 32 by 32
	 * pixels, each falling 4 to 7 pixels a tick. Each streak is {x, y, speed}, relative to the
	 * rectangle.
	 */
	private void addLayer(int x, int y, int width, int height, int color, int density)
	{
		layerX[layerCount] = x;
		layerY[layerCount] = y;
		layerW[layerCount] = width;
		layerH[layerCount] = height;
		layerColor[layerCount] = color;
		int[][] streaks = new int[width * height * density >> 10][3];
		for (int i = 0; i < streaks.length; i++)
		{
			streaks[i][0] = nextRandom(width);
			streaks[i][1] = nextRandom(height);
			streaks[i][2] = 4 + nextRandom(4);
		}
		layerData[layerCount++] = streaks;
	}

	/**
	 * The streaks fall by their speed; one that leaves the bottom comes back at the top at a new x.
	 * They also drift sideways against the camera's last move (prevCameraX is its previous x).
	 */
	private void updateLayers()
	{
		if (!streaksOn)
			return;
		layerOffsetX += prevCameraX - cameraX;
		for (int i = 0; i < layerCount; i++)
			for (int j = 0; j < layerData[i].length; j++)
			{
				int[] streak = layerData[i][j];
				streak[1] += streak[2];
				if (streak[1] >= layerH[i])
				{
					streak[1] -= layerH[i];
					streak[0] = nextRandom(layerW[i]);
				}
			}
	}

	private void drawLayers()
	{
		if (!streaksOn)
			return;
		for (int i = 0; i < layerCount; i++)
		{
			graphics.setClip(layerX[i], layerY[i], layerW[i], layerH[i]);
			setColor(layerColor[i]);
			for (int j = 0; j < layerData[i].length; j++)
			{
				int[] streak = layerData[i][j];
				int x = (streak[0] + layerOffsetX) % layerW[i];
				if (x < 0)
					x += layerW[i];
				x += layerX[i];
				int y = layerY[i] + streak[1];
				// A streak is as long as its fall in one tick.
				graphics.drawLine(x, y, x - 1, y + streak[2]);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Empties the layers; nothing is drawn until initLayers and addLayer set them up again.
	 */
	private void clearLayers()
	{
		layerCount = 0;
	}

	private void releaseLayers()
	{
		clearLayers();
		layerData = null;
		layerX = null;
		layerY = null;
		layerW = null;
		layerH = null;
		layerColor = null;
	}

	/**
	 * Draws into the tile cache every view cell whose tile changed. View cell (i, j) is map cell
	 * (scrollCol + i, scrollRow + j), wrapping around the map, and cache cell (cacheCol + i,
	 * cacheRow + j), wrapping around the cache. A map cell (tileMap) holds v, and tile
	 * tileIndex[v] is drawn; tile t is the 16-pixel square t % tilesetCols across, t / tilesetCols
	 * down in the tileset image (tilesetImage). cacheTiles keeps each cache cell's tile, -1 when none
	 * has been drawn, so tile 255 is never drawn.
	 */
	private void redrawTiles()
	{
		for (int j = 0; j < cacheRows; j++)
			for (int i = 0; i < cacheCols; i++)
			{
				int tile = tileIndex[tileMap[(scrollRow + j) % tileMapRows * tileMapCols + (scrollCol + i) % tileMapCols] & 0xff] & 0xff;
				int cacheX = (cacheCol + i) % cacheCols;
				int cacheY = (cacheRow + j) % cacheRows;
				if (cacheTiles[cacheY * cacheCols + cacheX] != (byte) tile)
				{
					cacheTiles[cacheY * cacheCols + cacheX] = (byte) tile;
					bufferGraphics.setClip(cacheX * 16, cacheY * 16, 16, 16);
					bufferGraphics.drawImage(tilesetImage, (cacheX - tile % tilesetCols) * 16, (cacheY - tile / tilesetCols) * 16,
							Graphics.TOP | Graphics.LEFT);
				}
			}
	}

	/**
	 * Draws the tile view, tileViewWidth by tileViewHeight pixels, at (tileViewX, tileViewY) on g. The
	 * view starts at pixel (scrollPixelX, scrollPixelY) of the map, which is in the cache at the same
	 * point modulo the cache size; where the view runs past the cache's right or bottom edge it
	 * goes on at its left or top, so it takes up to four pieces.
	 */
	private void drawBackground(Graphics g)
	{
		int cacheWidth = cacheCols * 16;
		int cacheHeight = cacheRows * 16;
		int top = 0;
		int sourceY = scrollPixelY % cacheHeight;
		while (top < tileViewHeight)
		{
			int height = Math.min(tileViewHeight - top, cacheHeight - sourceY);
			int left = 0;
			int sourceX = scrollPixelX % cacheWidth;
			while (left < tileViewWidth)
			{
				int width = Math.min(tileViewWidth - left, cacheWidth - sourceX);
				g.setClip(tileViewX + left, tileViewY + top, width, height);
				g.drawImage(backImage, tileViewX + left - sourceX, tileViewY + top - sourceY, Graphics.TOP | Graphics.LEFT);
				left += width;
				sourceX = 0;
			}
			top += height;
			sourceY = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * On level 0 the top topBarHeight pixels are a band with the tutorial text, and a bobbing arrow while
	 * the sprites wait for fire. Below it: energy (stats[4], 0 to 1000) as a bar, an up arrow
	 * while a boost is held (stats[5]; Up uses it), and at the right the collectibles (stats[6]),
	 * out of the map's total except on the endless level 9.
	 */
	private void drawHud()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		selectFont(0);
		if (topBarHeight > 0)
		{
			fillRect(16722208, 0, 0, screenWidth, topBarHeight);
			fillRect(0, 0, topBarHeight - 2, screenWidth, 2);
			int text = tutorialText();
			if (text >= 0)
			{
				setTextBounds(4, 0, screenWidth - 8, topBarHeight - frameHeight(uiFrames, 6) - 4);
				drawLines(wrapLines(splitLines(tutorialTextIds[text]), screenWidth - 8), 0, 0, 0xffffff, 24586);
			}
			if (levelPhase == 3)
			{
				setTextBounds(0, 0, screenWidth, topBarHeight - 2);
				drawSpriteAt(uiSheet, 0, bobOffsets[bobIndex], 6, 6, uiFrames);
			}
		}
		int top = topBarHeight + 4;
		int barWidth = screenWidth / 3;
		fillRect(0, 4, top, barWidth + 2, 8);
		fillRect(16722208, 5, top + 1, scaleValue(player.stats[4], 1000, barWidth), 6);
		if (player.stats[5] > 0)
		{
			setTextBounds(barWidth + 10, top, frameWidth(uiFrames, 4), 8);
			drawSpriteAt(uiSheet, 0, 0, 4, 8, uiFrames);
		}
		String count = currentLevel == 9 ? "" + player.stats[6] : player.stats[6] + "/" + totalCollectibles;
		setTextBounds(0, top, screenWidth - 4, lineHeight);
		drawText(count, 0, 0, 0xffffff, 9);
		drawSpriteAt(uiSheet, -textWidth(count) - 2, 0, 36, 9, uiFrames);
	}

	/**
	 * A chaser below the bottom edge shows as a red triangle on that edge, at its x kept on the
	 * screen.
	 */
	private void drawAimMarkers()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		setColor(16722208);
		for (int i = 0; i < enemies.length; i++)
		{
			Sprite enemy = enemies[i];
			if (enemy == null)
				continue;
			int x = screenX(enemy.tileX + (enemy.width >> 1), enemy.tileY + (enemy.height >> 1));
			int y = screenY(enemy.tileX + (enemy.width >> 1), enemy.tileY + (enemy.height >> 1), enemy.tileZ);
			if (y > screenHeight)
			{
				x = Math.max(6, Math.min(screenWidth - 6, x));
				graphics.fillTriangle(x - 6, screenHeight - 9, x + 6, screenHeight - 9, x, screenHeight - 2);
			}
		}
	}
}
