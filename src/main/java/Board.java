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
	public int spawnDepth;
	public int spawnTimer;
	public int blinkTimer;
	public int frameCounter;
	public boolean exiting;
	public static boolean needsRedraw;
	public Image hudImage;
	public boolean active;
	public int level = 1;
	public boolean musicOn = true;
	public int languageIndex = -1;
	public boolean cheatsEnabled;
	public int lastTile = -1;
	public int hitCount2;
	public int hudY3;
	public String playerName = " ";
	public String[] itemLabels;
	public int[] bonusTable;
	public int[] charIndexes;
	/**
	 * Starts at 1024, so the first rank compared against it counts as an improvement unless it is
	 * 1024 or more.
	 */
	public int maxScore = 1024;
	public int lastLevel = -1;
	public boolean levelDone;
	public int totalScore;
	public int currentLevel;
	public int difficulty = 1;
	public int bonus;
	public int bonus2;
	public byte[] buffer = new byte[8];
	public boolean confirmArmed = true;
	/**
	 * Indexed by level minus one, for levels 1 to 9.
	 */
	public int[] levelScores = new int[9];
	public int[] levelTimes = new int[9];
	public boolean completed;
	public boolean optionFlag;
	public int extraX;
	public boolean introShown;
	public boolean newHighScore;
	public boolean firstTry;
	public int bonusCounter;
	public boolean retry;
	public String statusText;
	public int viewX = 0;
	public int viewY = 0;
	public int animX;
	public int scrollX;
	public boolean done;
	public int cursorX;
	public int cursorY;
	public int cursorZ;
	public int aimOffset;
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
	public static final boolean[] flags = {false, false, false, false, true, false, false, false, true};
	public Image tileImage;
	public Image frameSheet;
	public Image dotSheet;
	public byte[] tileData;
	public byte[] dotData;
	public int hitY;
	public int flashBar;
	public int bannerBar = 0;
	public int digitCount;
	public int scoreBase;
	public Sprite player;
	public Sprite[] enemies;
	public Sprite targetSprite;
	public Sprite cursorSprite;
	public Sprite extraSprite;
	public int spawnX;
	public int spawnY;
	public int spawnZ;
	public static Sprite[] spriteList;
	public static int spriteCount;
	public boolean levelTransition;
	public int comboCount;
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
	public int focusIndex;
	public int[][] menuLinks = {{0, 1, 0, 0}, {0, 2, 0, 0}, {0, 3, 4, 0, 0}, {0, 0}, {0, 5, 6, 0, 0}, {0, 7, 8, 0, 0},
			{0, 0, 9, 0, 0}, {0}, {0}, {0, 0, 0, 0, 16, 0, 10, 0, 0}, {0, 0, 0, 0, 0, 16, 0, 11, 0, 0},
			{0, 0, 12, 0, 0}, {0, 13, 0, 0}, {0, 0, 0, 14, 15, 0, 0}};
	public int[] textIds = {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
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
	public boolean active2 = true;
	private int layerOffsetX;
	private int layerOffsetY;
	private int layerStep;
	public int boardRight;
	public int menuScroll = 0;
	/**
	 * Sixteen {screen, selected item} entries; the oldest are overwritten once menuScroll wraps.
	 */
	public int[][] touchAreas = new int[16][2];
	public String[] menuItems;
	public String[] menuTexts;
	public int animY;
	public int animFrame;
	public Image logoImage;
	public Image fontImage;
	public Image titleImage;
	public int textX;
	public int textY;
	public static int frameTick;
	public int textColor;
	public byte[] fontData;
	public Image arrowImage;
	public String[][] itemTexts;
	public int[][] itemValues;
	public int menuTop;
	public int selectedItem;
	public int focusX;
	public int menuCount;
	public boolean menuOpen;
	public int listTop;
	public int listHeight;
	public int listOffset;
	public int[] itemX;
	public int[] itemY;
	public String[] helpLines;
	public int helpPage;
	public int[] columnX;
	public int[] columnWidth;
	public int[] columnAlign;
	public boolean scrolling;
	public int scrollPos;
	public String[] dialogLines;
	public String dialogTitle;
	public int[] dialogIds;
	public int dialogType;
	public boolean showHelp;
	public int dialogX;
	public int dialogY;
	public boolean dialogVisible;
	public boolean dialogModal;
	public int dialogTimer;
	public boolean painted;
	public boolean needsFullRedraw;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int panelColor;
	public String panelText;
	public int hudX;
	public int hudY;
	public int hudWidth;
	public int hudHeight;
	public int scoreX;
	public int scoreY;
	public int timeX;
	public int timeY;
	public int livesX;
	public int livesY;
	public int barX;
	public int barY;
	public int barWidth;
	public int barHeight;
	public int iconX;
	public int iconY;
	public int iconSize;
	public String enteredText;
	public boolean editing;
	public int editCursor;
	public int boxWidth;
	public int boxHeight;
	public int boxX;
	public int boxY;
	public int boxColor;
	public int boxBorder;
	public int boxStyle;
	public static boolean soundPlaying;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int viewLeft;
	public int viewTop;
	public int viewRight;
	public int viewBottom;
	public int viewCenterX;
	public int viewCenterY;
	public String[] softKeyLabels;
	public String softKeyText;
	public boolean labelsDirty;
	public boolean needsLayout;
	public boolean needsRebuild;
	public int softKeyX;
	public int softKeyY;
	public int softKeyWidth;
	public int lastMenuItem = -1;
	public int barColorDefault = 16777215;
	public int arrowY;
	public int arrowX;
	public int softKeyHeight;
	public int barColor;
	public String leftLabelText = " ";
	public String rightLabelText = " ";
	public int[] labelWidths;
	public int randomCounter = 0;
	/**
	 * Bits 8 to 11 of the clock, giving 0 to 15.
	 */
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
	public int[] seedTable = {440777937, 1385877358, -210086711, 541049956, 838251821};
	public long lastTime;
	public byte[] soundData;
	public int soundId;
	public int soundVolume;
	public int soundLoop;
	public int soundPriority;
	public byte[] textBuffer;
	public int textLength;
	public int textPos;
	public int textLine;
	public int textLines;
	public int messageId;
	public int messageTime;
	public int messageX;
	public int messageY;
	public int messageWidth;
	public int messageHeight;
	public byte[] paletteData;
	public int paletteStart;
	public int paletteSize;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int areaOffsetX;
	public int areaOffsetY;
	public byte[] areaData;
	public Image bufferImage;
	public Image backImage;
	public Graphics bufferGraphics;
	public int bufferX;
	public int bufferY;
	public int bufferWidth;
	public int bufferHeight;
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
	public Image[] frameImages;
	public Image[] icons;
	public byte[][] iconFrames = {{96, 8, 0}, {-56, -128, -128}};
	public int[] iconColors = {13631488, 16291976};
	public byte[][] shadowFrames = {{-8, -8, -8}};
	public int[] shadowColors = {1052688};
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
		if (!midlet.isReady && phase == 1 && animY == 0) {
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
			if (lastMenuItem < 0)
				drawFrame();
			else
				paintState();
			this.graphics = null;
		}
	}

	private void loadResources()
	{
		GameView.reset();
		GameView.clearCacheEntry(5);
		GameView.clearCacheEntry(1);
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
		drawIcon(1);
		softKeyHeight = GameView.getSoftKeyBarHeight();
		softKeyHeight += 2;
		// From here on screenHeight excludes the soft key bar plus a 2-pixel margin.
		screenHeight -= softKeyHeight;
		barColor = barColorDefault;
		hitCount2 = 0;
	}

	private void updateState() {
		switch (this.phase) {
			case 0: {
				this.runStateMachine();
				return;
			}
			case 1: {
				if (this.handleInput()) {
					this.handleCommand(focusX);
					return;
				}
				break;
			}
			case 2: {
				this.handleInput2();
				break;
			}
			default:
				break;
		}
	}

	public final void syncFlags() {
		needsFullRedraw = painted;
		needsLayout = needsRebuild;
		// State 42 with scrollX 0 means a level is running, so the world is redrawn.
		if (hitCount2 == 42 && scrollX == 0)
			done = true;
	}

	private void resetLevelState() {
		currentLevel = 0;
		difficulty = 1;
		bonus2 = 0;
		buffer = new byte[8];
		confirmArmed = true;
		levelScores = new int[9];
		levelTimes = new int[9];
		totalScore = 0;
		completed = false;
		playerName = getLine(58, 0);
		enteredText = playerName;
		maxScore = 1024;
		lastLevel = -1;
		levelDone = false;
	}

	private void initTables() {
		resetLevelState();
		songIds = new int[] { 131082, 131083, 131084, 131085, 131086,
				131087, 131088 };
		bobOffsets = new int[] { 0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1 };
		baseY = 60 + scaleValue(screenHeight - 208, 12, 10);
		statusText = new StringBuffer().append(" ")
				.append(splitLines(55)[0]).toString();
	}

	private void runStateMachine() {
		// hitCount2 is the state number and hudY3 holds the state that states 6 and 11 return to.
		switch (hitCount2) {
			case 0: {
				initResources(false);
				// With more than one language, the language step (5, then 6) runs first and
				// returns to state 1.
				this.hudY3 = ++hitCount2;
				if (GameView.getLanguageTable().length > 1) {
					hitCount2 = 5;
					return;
				}
				this.hudY3 = ++hitCount2;
				break;
			}
			case 1: {
				this.hudY3 = ++hitCount2;
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				loadResources();
				DCVacas08.setNextState(1);
				hitCount2 = 20;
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
					statusText = new StringBuffer().append(" ")
							.append(splitLines(55)[0]).toString();
					this.fontImage = null;
					initResources(false);
				}
				// Moves on to state 6 whether or not a language is set yet.
				hitCount2++;
				return;
			}
			case 6: {
				setState(0);
				setLabels(0, 0);
				clearLayers();
				saveData();
				hitCount2 = this.hudY3;
				return;
			}
			case 10: {
				barColor = 12990464;
				setState(0);
				hitCount2++;
				return;
			}
			case 11: {
				setState(3);
				setLabels(18, 15);
				if (action != 0) {
					setLabels(0, 0);
					clearLayers();
					// A positive soft key sets active; any other nonzero action clears it.
					active = action > 0;
					setState(0);
					releaseImages();
					hitCount2 = this.hudY3;
					return;
				}
				return;
			}
			case 20: {
				// Play resumes at the highest level reached.
				this.currentLevel = this.difficulty;
				if (this.playerName.equals(" ")) {
					this.playerName = getLine(58, 0);
				}
				bonusTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0 };
				itemLabels = splitLines(75);
				charIndexes = new int[] { 1010, 916, 860, 708, 623, 519, 472, 456, 395, 350, 301, 278, 220, 205, 198, 165, 120, 99, 58, 20 };
				initResources(true);
				extraX = -1;
				hitCount2 = 25;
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
				// loadLevelAssets points frameImages[1] back at frameImages[0] to drop the
				// recoloured copy, so equal references mean it has to be rebuilt.
				if (this.frameImages[1] == this.frameImages[0]) {
					this.frameImages[1] = this.recolorImage(GameView.readResource(131078), this.iconFrames, this.iconColors);
				}
				this.icons[1] = this.icons[0];
				this.icons[2] = this.icons[0];
				// extraX picks the next screen; 16 follows a cleared level and shows screen 16
				// only for levels 1 to 8. Levels 0 and 9 instead get screen 0, which is saved, and
				// then screen 14.
				if (extraX != 16) {
					this.changeScreen(extraX);
				} else if (bonus > 0 && bonus < 9) {
					this.changeScreen(16);
				} else {
					this.changeScreen(0);
					this.saveScreen();
					this.changeScreen(14);
				}
				this.playTrack(0, -1);
				barColor = 0;
				hitCount2++;
				return;
			}
			case 26: {
				stopMusic();
				// lastTile cycles through the lines of text 85, wrapping to 0.
				if (++lastTile >= this.splitLines(85).length) {
					lastTile = 0;
				}
				blinkTimer = 1;
				this.frameCounter = 0;
				this.setState(2);
				commitScreen(true);
				this.releaseImages();
				hitCount2 = 40;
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
				scrollX = 0;
				hitCount2++;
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
				// position in cursorX and cursorY.
				if ((action == -1 && prevAction == 0) || retry) {
					retry = false;
					stopMusic();
					cursorX = arrowY;
					cursorY = arrowX;
					initResources(false);
					this.changeScreen(3);
					return;
				}
				// On level 0, a new press ends the level as if it were cleared.
				if (currentLevel == 0 && action == 1 && prevAction == 0) {
					scrollX = 1;
				}
				// The level keeps running while scrollX stays 0 and updateGame returns false.
				if (scrollX == 0 && !this.updateGame()) {
					return;
				}
				this.setLabels(0, 0);
				this.stopMusic();
				cleanupLevel();
				levelDone = true;
				hitCount2 = 41;
				// hitCount2 is already 41 here, so any scrollX other than 1 or 3 respawns the same
				// level with its assets still loaded.
				switch (scrollX) {
					case 1: {
						bonus = currentLevel;
						// levelScores[i] keeps the best digitCount for level i + 1; level 0 is
						// never recorded.
						if (currentLevel > 0 && levelScores[currentLevel - 1] < digitCount) {
							levelScores[currentLevel - 1] = digitCount;
						}
						totalScore = 0;
						for (int i = 0; i < levelScores.length; i++) {
							totalScore += levelScores[i];
						}
						releaseLevelAssets();
						// The body is reached at j == 7 only when all eight buffer bytes are
						// nonzero; confirmArmed is then cleared, so firstTry is set at most once.
						for (int j = 0; j < 8 && buffer[j] != 0; j++) {
							if (j == 7) {
								firstTry = confirmArmed;
								confirmArmed = false;
							}
						}
						newHighScore = difficulty == currentLevel && difficulty == 8;
						// difficulty is the highest level reached. Clearing that level advances
						// both values, up to 9; clearing level 0 moves on to level 1; replaying an
						// earlier level leaves currentLevel unchanged.
						if (currentLevel == difficulty) {
							if (difficulty < 9) {
								difficulty++;
								currentLevel++;
							}
						}
						else if (currentLevel == 0) {
							currentLevel++;
						}
						extraX = 16;
						hitCount2 = 25;
						break;
					}
					case 3: {
						releaseLevelAssets();
						extraX = 0;
						hitCount2 = 25;
						break;
					}
					default:
						break;
				}
				scrollX = 0;
				return;
			}
			case 50: {
				setState(2);
				if (action > 0 && prevAction == 0) {
					hitCount2 = 41;
				}
				return;
			}
			default: {
				return;
			}
		}
		// States 0, 1 and 2 all end here with hudY3 = 3, so after the prompt in states 10 and 11
		// the machine resumes at state 3.
		this.hudY3 = ++hitCount2;
		hitCount2 = 10;
	}

	private void drawFrame() {
		// The HUD image is drawn once and then dropped.
		if (this.hudImage != null) {
			this.drawCentered(this.hudImage);
			this.hudImage = null;
		}
		// During play a full redraw request redraws the world every frame; otherwise drawWorld
		// runs once per set of done.
		if (this.phase == 1 && hitCount2 == 42 && this.needsFullRedraw) {
			this.done = true;
		}
		if (this.done) {
			this.done = false;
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
		frameImages[1] = frameImages[0];
		System.gc();
		randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
		completed = true;
		bonusCounter = 0;
		resetTimer();
		blinkTimer = 8;
		setState(2);
		try {
			// each character's animation data gets its frame offsets adjusted after loading
			if (bonus2 == 0) {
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
			if (bonus2 == 1) {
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
			if (bonus2 == 2) {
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
			// bulletPool always uses layoutA, which is built here when bonus2 did not select it.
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
		blinkTimer = 0;
		this.setLabels(0, 13);
		hitCount2 = 50;
	}

	private void releaseLevelAssets() {
		mapImage = null;
		mapIndex = null;
		mapData = null;
		mapAttr = null;
		reset2();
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
		player.variant = bonus2;
		player.configure();
		player.animator = new Animator(activeLayout);
		player.animator.play(4);
		enemies = new Sprite[3];
		cursorSprite = new Sprite(-1);
		Sprite.loadMap(GameView.readResource(
				(new int[] { 131089, 131090, 131091, 131092, 131093,
						131094, 131095, 131096, 131097, 131098 })[currentLevel]));
		if (currentLevel == 9) {
			Sprite.backupMap();
			Sprite.clearBottomArea();
		}
		focusIndex = -1;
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
			showHelp = false;
		}
		spawnTurrets();
		Sprite sprite;
		(sprite = new Sprite(5)).variant = 3;
		// With mapRows 5 this sprite starts at y = 145, below the map.
		sprite.setPosition(0, Sprite.mapRows * 16 + 65, 0);
		sprite.timeLimit = 20;
		sprite.velX = 0;
		sprite.velY = -1024;
		sprite.velZ = 2048;
		sprite.accelZ = 0;
		addSprite(sprite);
		hitY = (currentLevel == 0) ? (screenHeight / 3) : 0;
		flashBar = 0;
		bannerBar = 20;
		aimOffset = 0;
		animX = 0;
		// flags has only nine entries (levels 0 to 8), so level 9 must be tested first; the &&
		// keeps flags[9] from being read, which would throw.
		active2 = currentLevel != 9 && flags[currentLevel];
		if (active2) {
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
		cursorSprite = null;
	}

	/**
	 * Updates stuff associated with a game session
	 */
	private boolean updateGame()
	{

		aimOffset++;

		updateStage();
		
		if (currentLevel == 9)
			updateEnemies();

		if (animX != 3)
			updateSprites();
		

		//updating for camera purposes
		if (player.state != 7)
		{
			cursorSprite.posX = 0;
			cursorSprite.posY = player.posY;
			cursorSprite.posZ = 0;
			// The camera's posY is held at no less than 90 * 256 = 23040, except on level 9, and
			// on level 0 only once focusIndex is 14.
			if (cursorSprite.posY < 90 * 16 * 16)
				if (currentLevel != 9)
				{
					if(currentLevel != 0 || focusIndex == 14)
						cursorSprite.posY = (int)(90 * 16 * 16);
				}
		
			cursorSprite.updateTiles();
		}
		
		// Phase 0 lasts 41 frames before play starts; phase 1 ends when the player leaves the top
		// of the map, phase 2 hands off after another 41 frames.
		if (animX == 0 && aimOffset > 40)
		{
			animX = 1;
			
			player.setState(1);
			player.animator.play(0);
			playTrack((currentLevel % 2) == 0 ? 1 : 6, -1);	
		}
		
		if (animX == 1)
		{
			
			if (hitY > 0 && currentLevel != 0)
				hitY -= 4;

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
							digitCount = player.stats[6];
							scrollX = 1;
						}
						else
						{
							scrollX = 2;
						}
					}
				}
			}
			
			//level completed
			if (player.tileY < -20 && player.state != 7)
			{
				animX = 2;
				aimOffset = 0;
				playTrack(2, 1);
				
				if (player.stats[7] != 0)
				{		
					// Same bounds as the lookup in drawWorld: currentLevel must be from 1 to 8
					// here.
					buffer[currentLevel - 1] = 1;
					showHelp = true;
				}
			}
			
		}

		updateLayers();
	
		if (animX == 2)
		{
			if (hitY > 0)
				hitY -= 4;
			if (flashBar > 0)
				flashBar -= 4;
					
			drawIcon(0);
			
			// The banner grows 2 pixels a frame up to 20 pixels per wrapped line of the message,
			// e.g. 3 lines stop it at 60.
			if (bannerBar < (10 << 1) * (wrapLines(splitLines(80), screenWidth)).length)
				bannerBar += 2;
		
			if (aimOffset > 40)
			{
				digitCount = player.stats[6];
				scrollX = 1;
            }
		}
		
		//start song
		if (aimOffset == 10 && animX == 0)
			playTrack(4, 1);		

		//valid displacement values related to the horizontal bars
		if (hitY > screenHeight >> 1)
			hitY = screenHeight >> 1;

		if (hitY < 0)
			hitY = 0;//level bar displacement

		if (flashBar > screenHeight >> 1)
			flashBar = screenHeight >> 1;

		if (flashBar < 0)
			flashBar = 0;

		// A non-zero scrollX asks the caller to leave the session; done is set only while play
		// continues.
		if (scrollX != 0)
			return true;

		done = true;
		return false;
	}

	/**
	 * Draws the graphical representation of a stage
	 */
	private void drawWorld()
	{
		extraSprite =  cursorSprite;

		//background position, scrolled along with the camera
		int bgY = (extraSprite.tileY + bonusCounter) % 608 + 752;
		// bgX must be taken before bgY is overwritten, since both use the wrapped value.
		int bgX = diff(extraSprite.tileX, bgY);
		bgY = depthOffset(extraSprite.tileX, bgY, extraSprite.tileZ) - ((screenHeight - (17 * 12)) / 6 + 64);

		// spawnZ keeps the previous frame's camera x before it is replaced below.
		spawnZ = spawnX;

		spawnX = diff(extraSprite.tileX, extraSprite.tileY);
	
		spawnY = depthOffset(extraSprite.tileX, extraSprite.tileY, extraSprite.tileZ);
		centerOn(bgX, bgY);

		//draw the background first
		drawBackground(graphics);

		int screenTop, screenBottom, row, col;

		//in order to only draw visible tiles/objects, get top and bottom screen boundaries
		screenTop = cursorSprite.tileY / 16 * 16 - 140;
		screenBottom = cursorSprite.tileY / 16 * 16 + 120;
	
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
							Sprite sp;
							int spCenterX;
							if ((sp = spriteList[spriteIndex]).kind == 5)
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
						int tileY = (screenHeight << 1) / 3 + 20 + ((tileRow * 16 + 8 >> 1) + (col * 16 - 48 >> 1)) - spawnY;
						int tileX;
						int baseX = tileX = (screenWidth >> 1) + (col * 16 - 48 - tileRow * 16) - spawnX;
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
								if (focusIndex == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
								}
								break;
							case 9:
								drawSprite(tileImage, tileX, tileY, 22, tileData);
								if (focusIndex == 5)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
								}
								break;
							case 10:
								drawSprite(tileImage, tileX, tileY, 20, tileData);
								if (focusIndex == 4)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
								}
								break;
							case 11:
								drawSprite(tileImage, tileX, tileY, 35 + aimOffset % 4, tileData);
								if (focusIndex == 6)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
								}
								break;
							case 12:
								//animated while the player is acting on this very tile
								drawSprite(tileImage, tileX, tileY,
										cursorZ == tileRow * 6 + col && player.state == 5 && player.ticks < 20
										&& (player.tileX + (player.width >> 1) + 48) / 16 == col ? 32 + player.ticks % 3 : 32, tileData);
								break;
							case 13:
								drawSprite(dotSheet, tileX + 5, tileY + 11, 72, dotData);
								if (focusIndex == 9)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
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
								// Tile 26 is hidden once its entry in buffer is set on completing
								// the level; needs currentLevel from 1 to 8, as buffer holds 8
								// entries.
								if (buffer[currentLevel - 1] == 0)
									drawSprite(tileImage, tileX, tileY, 24 + currentLevel - 1, tileData);
								break;
							case 27:
								drawSprite(dotSheet, tileX + 5, tileY + 11 + 28, 73, dotData);
								if (focusIndex == 10)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -34 + bobOffsets[comboCount], 91, 10, dotData);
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
								drawSprite(tileImage, tileX, tileY, 39 + aimOffset % 4, tileData);
								if (focusIndex == 13)
								{
									setTextBounds(baseX, baseY, 1, 1);
									drawSpriteAt(dotSheet, 0, -32 + bobOffsets[comboCount], 91, 10, dotData);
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
		if (aimOffset == 21 && animX == 0)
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
			int b = (screenHeight - bannerBar) >> 1;
			
			fillRect(16722208, 0, b, screenWidth, bannerBar);
			
			if (bannerBar >= 7)
				fillRect(16734783, 0, b + 5, screenWidth, 2);
			if (bannerBar >= 5)
				fillRect(16741465, 0, b + 3, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, b + 1, screenWidth, 1);
			if (bannerBar >= 1)
				fillRect(0, 0, b, screenWidth, 1);
			if (bannerBar >= 5)
				fillRect(15400982, 0, b + bannerBar - 5, screenWidth, 2);
			if (bannerBar >= 3)
				fillRect(13369344, 0, b + bannerBar - 3, screenWidth, 2);
			if (bannerBar >= 1)
				fillRect(0, 0, b + bannerBar - 1, screenWidth, 2);

			String[] r = null;
			
			// Text waits until the banner is at least 10 pixels tall.
			if (animX == 0 && bannerBar >= 10)
			{
				if (currentLevel == 9)
					r = splitLines(73);
				else if (currentLevel == 0)
					r = splitLines(78);
				else
					r = new String[] {splitLines(72)[0] + " " + currentLevel};
			}
			if (animX == 2 && bannerBar >= 10)
			{
				drawIcon(0);
				r = splitLines(80);
			}
				
			if (r != null)
			{
				drawIcon(0);
				setTextBounds(0, 0, screenWidth, screenHeight);
				drawLines(r, 0, 0, 0xffffff, 32778);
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
	 * Horizontal origin is the screen centre, shifted by the camera value spawnX.
	 */
	private int screenX(int tileX, int tileY)
	{
		return (screenWidth >> 1) + diff(tileX, tileY) - spawnX;
	}
	
	/**
	 * Vertical origin sits two thirds down the screen plus 20, shifted by the camera value spawnY.
	 */
	private int screenY(int tileX, int tileY, int tileZ)
	{
		return ((screenHeight << 1) / 3 + 20) + depthOffset(tileX, tileY, tileZ) - spawnY;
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
					drawIcon(0);
					drawText("+1", 0, 0, 0xffffff, 24586);
					return;
			   case 9:
					setTextBounds(screenX(sprite.posX >> 8, sprite.posY >> 8) - 8, screenY(sprite.posX >> 8, sprite.posY >> 8, sprite.posZ >> 8) - 8, 16, 16);
					drawIcon(0);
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
		
	private void drawShadow(Sprite sprite, int dy)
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
		
		// Ellipse dy wide and dy / 2 high, centred at ground height, e.g. dy = 10 gives 10 by 5.
		graphics.fillArc(x - (dy >> 1), y - (dy >> 2), dy, dy >> 1, 0, 360);
	}
	
	private void drawAnimation(Sprite sprite)
	{
		sprite.animator.x = screenX(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1));
		sprite.animator.y = screenY(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ);
		
		sprite.animator.draw(graphics);
	}
	
	//MISC SPRITE
	
	public static void spawnExplosion(int a, int b)
	{
		Sprite sprite;
		(sprite = new Sprite(3)).setPosition(a, b, -9);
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
			
			int b = 0;
			for (int c = 0; c < 3; c++)
				if (c != a)//if this is not a reference to the entity we're affecting
				{
					enemies[a].peers[b] = enemies[c];
					b++;
				}
			
			addSprite(enemies[a]);
		}
	}
	
	private void spawnTurrets()
	{
		int i, j;
		
		// Every cell holding 14 gets its own sprite; targetSprite keeps only the last one created.
		for (i = 0; i < 6; i++)
			for (j = 0; j < Sprite.mapRows; j++)
				if (Sprite.mapData[6 * j + i] == 14)
				{
					targetSprite = new Sprite(4);

					targetSprite.variant = nextRandom(2);
					
					targetSprite.animator = new Animator(bulletPool);
		
					targetSprite.animator.play(targetSprite.variant == 0 ? 16 : 20);
					
					targetSprite.target = player;
					
					// x = i * 16 - 48, the same column placement the map drawing uses.
					targetSprite.setPosition(i * 16 - (6 * 16) / 2, j * 16, 0);

					addSprite(targetSprite);
				}
		
	}
	
	public static void spawnBurst(int a, int b)
	{
		for (int c = 0; c < 3; c++)
		{
			Sprite sprite;
			(sprite = new Sprite(5)).variant = 0;
			// Three particles: x offsets 0, 5, 0 and heights 1, 1, 6.
			sprite.setPosition(a + 5 * (c % 2), b, 1 + 5 * (c >> 1));
			sprite.timeLimit = 40;
			// These static spawners use instance for random numbers, so instance must be set
			// before they run.
			sprite.velX = instance.nextRandom(2048) - 1024;
			sprite.velY = -instance.nextRandom(1024);
			sprite.velZ = instance.nextRandom(1536);
			addSprite(sprite);
		}
	}
	
	public static void spawnSpark(int a, int b, int c)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = c;
		
		sprite.setPosition(a, b, 1);
		sprite.timeLimit = 12;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 1024;
		addSprite(sprite);
	}
	
	public static void spawnRing(int a, int b)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = 2;
		
		sprite.setPosition(a, b, 1);
		sprite.timeLimit = 22;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		addSprite(sprite);
	}
	
	public static void spawnTrail(Sprite sprite)
	{
		Sprite trail;
		(trail = new Sprite(5)).variant = 4;
		trail.setPosition(sprite.tileX + (sprite.width >> 1), sprite.tileY + (sprite.height >> 1), sprite.tileZ + (sprite.depth >> 1));
		trail.timeLimit = 40;
		trail.velX = sprite.velX;
		trail.velY = sprite.velY;
		
		trail.velZ = 0;
		trail.accelZ = 512;
		addSprite(trail);
	}
	
	public static void spawnPuff(int a, int b, int c, int d)
	{
		Sprite sprite;
		(sprite = new Sprite(5)).variant = d;		
		sprite.setPosition(a, b, c);
		
		sprite.timeLimit = 15;
		
		sprite.velX = 0;
		sprite.velY = 0;
		sprite.velZ = 0;
		sprite.accelZ = 0;
		addSprite(sprite);
	}

	public static void spawnFlash(int a, int b)
	{
		Sprite left;
		(left = new Sprite(5)).variant = 7;
		left.setPosition(a, b, 1);
		left.timeLimit = 10;
		left.velX = -128 - instance.nextRandom(256);
		left.velY = 0;
		left.velZ = 512;
		addSprite(left);

		Sprite right;
		(right = new Sprite(5)).variant = 7;
		right.setPosition(a, b, 1);
		right.timeLimit = 10;
		right.velX = 128 + instance.nextRandom(256);
		right.velY = 0;
		right.velZ = 512;
		addSprite(right);
	}

    private void initResources(boolean initFlag) {
        if (initFlag) {
            if (logoImage == null) {
                logoImage = GameView.loadImage(131076);
            }
            if (fontImage == null) {
                fontImage = GameView.loadImage(131077);
            }
            // frameTick follows the background image: a 16-pixel image gives 20. It is updated
            // only when initFlag is true.
            frameTick = fontImage.getHeight() + 4;
            if (titleImage == null) {
                titleImage = GameView.loadImage(131073);
            }
        }
        loadFont();
        layoutPanel();
    }

    private void releaseImages() {
        // Collection is requested both before and after dropping the images and text.
        System.gc();
        logoImage = fontImage = titleImage = null;
        clearText();
        System.gc();
    }

    private void changeScreen(int colType) {
        buildScreen(colType, 0);
    }

    private void buildScreen(int colType, int cursor) {
        animFrame = animY;
        animY = colType;
        // The pause value is kept in spawnDepth so commitScreen can restore it when this screen is
        // left.
        spawnDepth = phase;
        phase = 1;
        resetScreenState();
        resetMenuState();
        switch (colType) {
            case 18:
                panelX = frameTick;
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
                    leftLabelText = " ";
                    rightLabelText = langs[cursor][1];
                    setLabels(colType == 18 ? 16 : -1, -1);
                } else {
                    setLabels(16, 14);
                }
                return;

            case 4:
                if (screenHeight - 8 > screenWidth) {
                    panelX = frameTick;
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
                panelX = frameTick;
                panelText = splitLines(50)[0];
                for (int i = 0; i < 2; i++) {
                    addMenuItemWithOffset(0, splitLines(59)[i], -5);
                }
                layoutItems(5, cursor, -10, 21);
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 0:
                panelX = frameTick;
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
                if (hitCount2 != 42) {
                    panelX = frameTick;
                }
                addMenuItemsWithOffset(0, splitLines(63), 2);
                addMenuItemsWithOffset(0, splitLines(65), 2);
                layoutItems(1, cursor, -10, -5);
                setLabels(16, 14);
                if (animFrame == 0) {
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
                if (animFrame == 0) {
                    stopMusic();
                }
                panelX = frameTick;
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
                panelX = frameTick;
                panelText = splitLines(54)[0];
                layoutItems(3, cursor, -10, 11);
                setLabels(16, 14);
                return;

            case 7:
                panelX = frameTick;

                boolean exists = false;

                int r = 1;

                int previousGroup = 0;
                for (int i = 0; i < itemLabels.length; i++) {
                    // the player's own entry is inserted before the first record it beats
                    if (!exists && totalScore >= charIndexes[i]) {
                        // At the first row the decrement and the reset both leave r at 1, so
                        // beating the top record ranks the player first. Ties go to the player
                        // because the test is >=.
                        if (i == 0 && --r <= 0) {
                            r = 1;
                        }
                        exists = true;
                        previousGroup = r;
                        appendMenuItem(0, new String[]{"" + r++, playerName, "" + totalScore}, 0, bonus2);
                        cursor = i;
                    }
                    String[] entry = {
                            "" + r++,
                            itemLabels[i],
                            "" + charIndexes[i]
                    };
                    appendMenuItem(0, entry, 0, bonusTable[i]);
                }

                // No record was beaten, so the player's row goes last with rank itemLabels.length + 1
                // and the cursor on it.
                if (!exists) {
                    previousGroup = r;
                    appendMenuItem(0, new String[]{"" + r, playerName, "" + totalScore}, 0, bonus2);
                    cursor = itemLabels.length;
                }

                panelText = splitLines(69)[0];
                if (levelDone) {
                    levelDone = false;
                    lastLevel = -1;
                    // lastLevel becomes 0 when the new rank is better than the last one compared, 1
                    // when worse and -1 when unchanged. maxScore then keeps this rank for the next
                    // comparison.
                    if (maxScore > previousGroup) {
                        lastLevel = 0;
                    } else if (maxScore < previousGroup) {
                        lastLevel = 1;
                    }
                }
                maxScore = previousGroup;
                dialogVisible = true;
                scrollPos = 0;
                layoutItems(6, cursor, -10, -5);
                setLabels(16, 0);

                // Centres the selection in the visible rows, then clamps to the list: with
                // selectedItem 7 and 5 visible rows, menuTop is 5.
                menuTop = selectedItem - (editCursor >> 1);
                if (menuTop < 0) {
                    menuTop = 0;
                } else if (menuTop > itemTexts.length - editCursor) {
                    menuTop = itemTexts.length - editCursor;
                }
                playTrack(0, -1);
                return;

            case 12:
                if (screenHeight - 8 > screenWidth) {
                    panelX = frameTick;
                }
                addMenuItems(0, splitLines(44));
                layoutItems(2, cursor, -5, -5);
                setLabels(0, 0);
                resetLayout();
                return;

            case 14:
                // Without level select the screen is never built: level 0 is chosen and the
                // current screen is pushed.
                if (!completed) {
                    currentLevel = 0;
                    saveScreen();
                    return;
                }
                panelX = frameTick;
                if (GameView.getScreenHeight() >= 80) {
                    panelText = splitLines(79)[0];
                }
                // Row 0 is a header, so the level labelled n sits at row n, and both the cursor
                // and selectedItem count from that header.
                appendMenuItem(0, new String[]{splitLines(78)[0], null}, 0, -1);
                for (int i = 0; i < 8; i++) {
                    // Only the first difficulty levels show time, score and, when their
                    // buffer byte is nonzero, an icon. The rest show only their label.
                    if (i < difficulty) {
                        appendMenuItem(levelTimes[i], new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                "" + levelScores[i]
                        }, 0, buffer[i] != 0 ? i : -1);
                    } else {
                        appendMenuItem(0, new String[]{
                                splitLines(72)[0] + " " + (i + 1),
                                null
                        }, 0, -1);
                    }
                }

                // The final row, index 8 of levelScores, shows a score only once all nine are
                // open. The unlock cheat sets difficulty to 9 for this.
                if (difficulty >= 9) {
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
                scrolling = true;
                scrollPos = 1;
                layoutItems(6, currentLevel, -10, 22);
                menuTop = selectedItem - (editCursor >> 1);
                if (menuTop < 0) {
                    menuTop = 0;
                } else if (menuTop > itemTexts.length - editCursor) {
                    menuTop = itemTexts.length - editCursor;
                }
                setLabels(16, 14);
                playTrack(0, -1);
                return;

            case 16:
                panelX = frameTick;
                if (GameView.getScreenHeight() >= 80) {
                    panelText = splitLines(71)[0];
                }
                layoutItems(7, cursor, 458753, 23);
                setLabels(10, 23);
                return;

            case 19:
                appendMenuItem(0, new String[]{"inmunity: no", "inmunity: yes"}, 32, optionFlag ? 1 : 0);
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
            touchAreas[menuScroll][0] = animY;
            touchAreas[menuScroll][1] = selectedItem;
            if (++menuScroll >= touchAreas.length) {
                menuScroll -= touchAreas.length;
            }
        }
        setLabels(0, 0);
        reset();
        phase = spawnDepth;
    }

    private void popScreen() {
        // saveScreen has just pushed the current screen, so stepping back two entries reaches the
        // one before it; from menuScroll 1 this wraps to 15. Callers must push first, as the back
        // and name-entry commands do.
        if ((menuScroll -= 2) < 0) {
            menuScroll += touchAreas.length;
        }
        buildScreen(touchAreas[menuScroll][0], touchAreas[menuScroll][1]);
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
                    String[] t = new String[menuTexts.length + 1];
                    System.arraycopy(menuTexts, 0, t, 1, menuTexts.length);
                    // Moves the first line back to the front and puts the extra line second: [A,
                    // B] becomes [A, extra, B].
                    t[0] = t[1];
                    t[1] = GameView.readString(-2);
                    menuTexts = t;
                }
                changeScreen(4);
                return;
            case 4:
                stopMusic();
                subLabel = splitLines(60)[0];
                showMessage(subLabel, splitLines(49), 18, 15);
                softKeyWidth = 3;
                return;
            case 5:
            case 28:
                subLabel = splitLines(60)[0];
                showMessage(subLabel, splitLines(49), 18, 15);
                softKeyWidth = 2;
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
                softKeyWidth = 4;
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
                if (!firstTry) {
                    changeScreen(14);
                } else {
                    bonus2 = 2;
                    changeScreen(15);
                }
                if (newHighScore || firstTry) {
                    int i = 0;
                    // Message 81 is for a new high score, 82 for the secret and 83 for both. Only
                    // firstTry is cleared afterwards.
                    if (newHighScore) {
                        i = 81;
                    }
                    if (firstTry) {
                        i = 82;
                    }
                    if (newHighScore && firstTry) {
                        i = 83;
                    }
                    showDefaultMessage(null, splitLines(i));
                    firstTry = false;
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
                optionFlag = getSelectedItemKind() != 0;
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
                if (playerName.equals(getLine(58, 0))) {
                    playerName = null;
                }
                languageIndex = argA;
                GameView.setLanguage(languageIndex);
                DCVacas08.initResources();
                statusText = " " + splitLines(55)[0];
                if (playerName == null) {
                    playerName = getLine(58, 0);
                }
                saveData();
                // The first language screen has no history entry to return to, so it is only
                // committed.
                if (animY == 17) {
                    commitScreen(true);

                    return;
                }
                saveScreen();
                // The background image and the name list are reloaded after the language change,
                // then the previous screen returns.
                fontImage = null;
                fontImage = GameView.loadImage(131077);
                itemLabels = splitLines(75);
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
        // Font data and image are loaded once; textColor is recomputed on every call.
        if (fontData == null) {
            fontData = GameView.readResource(131074);
        }
        if (arrowImage == null) {
            arrowImage = GameView.loadImage(131075);
        }
        textColor = getGlyphHeight(fontData, 14);
    }

    private void resetScreenState() {
        panelX = 0;
        panelText = null;
        panelColor = 0;
        helpLines = null;
        dialogVisible = false;
        dialogLines = null;
    }

	/**
	 * The low 8 bits of alignment select the layout type and the higher bits a variant, so 257
	 * gives type 1, variant 1.
	 */
	private void layoutItems(int alignment, int cursorId, int backScreen, int confirmScreen) {
		scoreY = alignment >> 8;
		scoreX = alignment & 255;
		selectedItem = cursorId;
		this.boxWidth = backScreen;
		this.boxHeight = confirmScreen;
		menuOpen = false;
		listHeight = 0;
		int space = panelX;
		if (panelText != null) {
			drawIcon(0);
			panelHeight = screenWidth;
			// The header is 1.5 lines tall; lineHeight 12 gives 18.
			panelColor = lineHeight + (lineHeight >> 1);
			panelWidth = space;
			space += panelColor + 1;
		} else {
			panelWidth = space;
			panelColor = 0;
		}
		hudWidth = screenWidth;
		hudX = 0;
		hudY = space;
		hudHeight = screenHeight - hudY;
		if (helpLines != null) {
			helpPage = lineHeight * helpLines.length + 8;
		} else {
			helpPage = 0;
		}
		columnX = new int[5];
		int contentHeight = hudHeight - helpPage;
		int baseY = hudY;
		boolean widthGrew = false;
		columnWidth = new int[5];
		columnAlign = new int[5];
		switch (scoreX) {
		case 1:
			switch (scoreY) {
			case 0: {
				drawIcon(0);
				menuCount = lineHeight + 4;
				boolean collision = false;
				int widthEnd = 0;
				for (int i = 0; i < itemTexts.length; i++) {
					if (itemTexts[i].length > 1) {
						collision = true;
					}
					for (int k = 0; k < itemTexts[i].length; k++) {
						int width = textWidth(itemTexts[i][k]);
						if (widthEnd < width) {
							widthEnd = width;
						}
					}
				}
				// Width is 6 px + the widest text + 8 px, plus 4 px and two glyph-0 advances when
				// any item has several options. It is then clamped between two thirds of
				// hudWidth and screenWidth; hudWidth 240 gives a floor of 160.
				livesX = 6 + widthEnd + 8 + (collision ? 4 + (getGlyphAdvance(fontData, 0) << 1) : 0);
				if (livesX < hudWidth - hudWidth / 3) {
					livesX = hudWidth - hudWidth / 3;
				} else if (livesX > screenWidth) {
					livesX = screenWidth;
				}
				livesY = menuCount;
				// Shift binds looser than minus, so this is (hudWidth - livesX) / 2,
				// which centres the list.
				timeX = hudX + (hudWidth - livesX >> 1);
				editCursor = contentHeight / menuCount;
				if (editCursor >= itemTexts.length) {
					editCursor = itemTexts.length;
				} else {
					// Parses as (8 + glyph 4 height) * 2, reserving that band above and below the
					// rows.
					editCursor = (contentHeight - (8 + getGlyphHeight(fontData, 4) << 1)) / menuCount;
				}
				editCursor = 3;
				hudHeight = editCursor * menuCount + 16 + (getGlyphHeight(fontData, 4) << 1);
				// With a top margin the box sits at the bottom of the content area; without one it
				// is centred.
				if (panelX != 0) {
					hudY = baseY + (contentHeight - hudHeight);
				} else {
					hudY = baseY + (contentHeight - hudHeight >> 1);
				}
				timeY = hudY + 8 + getGlyphHeight(fontData, 4);
				// listTop holds the scrollbar's x position and listHeight its y position.
				listTop = timeX + livesX + 7;
				listHeight = timeY;
				// The span covers the rows and a 4 px gap between each pair of rows, with no gap
				// after the last row.
				listOffset = editCursor * (livesY + 4) - 4;
				break;
			}
			case 1:
				drawIcon(257);
				menuCount = lineHeight + 4;
				livesX = 0;
				for (int i = 0; i < itemTexts.length; i++) {
					for (int k = 0; k < itemTexts[i].length; k++) {
						int width = textWidth(itemTexts[i][k]);
						if (livesX < width) {
							livesX = width;
						}
					}
				}
				livesY = menuCount;
				timeX = hudX + (hudWidth - livesX >> 1);
				editCursor = contentHeight / menuCount;
				if (editCursor >= itemTexts.length) {
					editCursor = itemTexts.length;
				} else {
					editCursor = (contentHeight - (8 + getGlyphHeight(fontData, 4) << 1)) / menuCount;
				}
				hudHeight = editCursor * menuCount;
				hudY = baseY + (contentHeight - hudHeight >> 1);
				timeY = hudY;
				break;
			default:
				break;
			}
			break;
		case 2: {
			drawIcon(0);
			menuCount = lineHeight;
			livesX = hudWidth - 15;
			timeX = hudX + 4;
			int lineCount = 0;
			for (int i = 0; i < itemTexts.length; i++) {
				// Only text 0 of each item is rewrapped and kept; any further option texts are
				// dropped.
				itemTexts[i] = wrapText(itemTexts[i][0], livesX);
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
			editCursor = (contentHeight - 8) / menuCount;
			if (editCursor >= itemTexts.length) {
				editCursor = itemTexts.length;
			} else {
				menuOpen = true;
			}
			// livesY here is the height of all visible rows, used both for centring and as
			// the scrollbar span.
			livesY = editCursor * menuCount;
			timeY = baseY + (contentHeight - livesY >> 1);
			if (menuOpen) {
				listTop = hudX + hudWidth - 7;
				listHeight = timeY;
				listOffset = livesY;
			}
			break;
		}
		case 3: {
			drawIcon(0);
			iconSize = 0;
			for (int i = 0; i < statusText.length(); i++) {
				int width = textWidth(statusText.substring(i, i + 1));
				if (iconSize < width) {
					iconSize = width;
				}
			}
			livesY = lineHeight << 1;
			timeY = baseY + 4;
			barWidth = iconSize + 3;
			barHeight = lineHeight;
			// barWidth is the cell pitch (the widest single character + 3 px) and iconX is the
			// column count. iconX must be at least 1, or the divisions below throw
			// ArithmeticException.
			iconX = (hudWidth - 8) / barWidth;
			// The row count is rounded up. For 26 characters in 8 columns: 26/8 = 3, and 3*8 < 26,
			// so there are 4 rows. viewY is 3 and viewX is 25%8 = 1, so the last row
			// holds only columns 0..1; a full last row ends at column iconX - 1.
			iconY = statusText.length() / iconX;
			viewX = (statusText.length() - 1) % iconX;
			viewY = (statusText.length() - 1) / iconX;
			if (iconX * iconY < statusText.length()) {
				iconY++;
			}
			barX = hudX + (hudWidth - iconX * barWidth >> 1);
			int gridBottom = hudY + hudHeight - (lineHeight << 1) - 4;
			barY = timeY + livesY;
			// Centres the grid between the header band and gridBottom. If less than 4 px remain
			// above the grid, the layout is flagged as not fitting.
			barY += gridBottom - barY - iconY * barHeight >> 1;
			enteredText = playerName;
			// Starts the cursor on the row after the characters, at column 1.
			selectedItem = iconX * iconY + 1;
			if (barY - 4 < timeY + livesY)
				widthGrew = true;
			break;
		}
		case 5:
			drawIcon(0);
			livesY = (lineHeight << 1) + 8 + 75;
			timeY = hudY + (hudHeight - livesY >> 1) + 4;
			if (hudHeight < livesY + 8)
				widthGrew = true;
			break;
		case 6: {
			drawIcon(0);
			menuCount = lineHeight + 4;
			// Row height is the tallest of lineHeight + 4 and the glyphs used as fixed columns
			// below.
			if (menuCount < getGlyphHeight(fontData, 11))
				menuCount = getGlyphHeight(fontData, 11);
			if (menuCount < getGlyphHeight(fontData, 37))
				menuCount = getGlyphHeight(fontData, 37);
			if (menuCount < getGlyphHeight(fontData, 16))
				menuCount = getGlyphHeight(fontData, 16);
			if (menuCount < getGlyphHeight(fontData, 9))
				menuCount = getGlyphHeight(fontData, 9);
			if (menuCount < getGlyphHeight(fontData, 33))
				menuCount = getGlyphHeight(fontData, 33);
			editCursor = (contentHeight - (getGlyphHeight(fontData, 4) << 1))
					/ menuCount;
			int textSpace = 0;
			if (editCursor >= itemTexts.length) {
				editCursor = itemTexts.length;
			} else {
				textSpace = 7;
				menuOpen = true;
			}
			int gapCount = 0;
			// Only scrollPos 0 and 1 set gapCount. Any other value leaves it at 0, and the division
			// below throws ArithmeticException.
			switch (scrollPos) {
			case 0:
				itemY = new int[5];
				itemY[0] = getGlyphAdvance(fontData, 9);
				itemY[1] = maxItemWidth(0);
				itemY[2] = getGlyphAdvance(fontData, 33);
				itemY[3] = maxItemWidth(1);
				itemY[4] = maxItemWidth(2);
				gapCount = 6;
				break;
			case 1:
				itemY = new int[5];
				if (scrolling)
					itemY[0] = getGlyphAdvance(fontData, 11);
				itemY[1] = maxItemWidth(0);
				itemY[2] = getGlyphAdvance(fontData, 37);
				itemY[3] = maxItemWidth(1);
				itemY[4] = getGlyphAdvance(fontData, 16);
				gapCount = scrolling ? 6 : 5;
				// Mode 1 uses 5 gaps, or 4 when column 0 stays empty.
				gapCount--;
				break;
			default:
				break;
			}
			// gapCount equal gaps share the width left over after the five columns and an optional
			// 7 px scrollbar. For example, screenWidth 240, widths 10, 80, 12, 50, 30 and 6 gaps
			// give (240 - 182) / 6 = 9, and itemX becomes 9, 28, 117, 138, 197.
			int columnSpan = (screenWidth - (itemY[0] + itemY[1]
					+ itemY[2] + itemY[3] + itemY[4] + (menuOpen ? 7
					: 0))) / gapCount;
			if (columnSpan <= 0) {
				// When there is too little room, the gaps shrink to 1 px and one text column
				// (column 3 in mode 0, column 1 in mode 1) takes whatever width remains.
				columnSpan = 1;
				if (scrollPos == 0) {
					itemY[3] = screenWidth - (itemY[0] + itemY[1]
									   + itemY[2] + itemY[4] + (menuOpen ? 7 : 0) + gapCount);
				}
				if (scrollPos == 1) {
					itemY[1] = screenWidth - (itemY[0] + itemY[2]
									   + itemY[3] + itemY[4] + (menuOpen ? 7 : 0) + gapCount);
				}
			}
			itemX = new int[5];
			// An empty column 0 gets no leading gap, so column 1 starts one gap from the left.
			if (itemY[0] != 0)
				itemX[0] = columnSpan;
			itemX[1] = itemX[0] + itemY[0] + columnSpan;
			itemX[2] = itemX[1] + itemY[1] + columnSpan;
			itemX[3] = itemX[2] + itemY[2] + columnSpan;
			itemX[4] = itemX[3] + itemY[3] + columnSpan;
			livesX = hudWidth - columnSpan
					- (menuOpen ? textSpace : 0);
			timeX = hudX
					+ (hudWidth - (menuOpen ? textSpace : 0) - livesX >> 1);
			livesY = menuCount;
			timeY = baseY
					+ (contentHeight - (editCursor * menuCount + 4) >> 1);
			listTop = screenWidth - 7;
			listHeight = timeY;
			listOffset = editCursor * menuCount;
			// Flags the layout as not fitting when a list of 4 or more items shows fewer than 4
			// rows.
			if (itemTexts.length >= 4 && editCursor < 4)
				widthGrew = true;
			break;
		}
		case 7: {
			drawIcon(0);
			livesX = screenWidth - 12;
			timeX = 8;
			int rowCount = showHelp ? 5 : 3;
			itemY = new int[rowCount];
			itemY[0] = lineHeight;
			itemY[1] = getGlyphHeight(fontData, 36);
			itemY[2] = Math.max(lineHeight,
					getGlyphHeight(fontData, 42));
			if (showHelp) {
				dialogLines = wrapText(getLine(77, buffer[bonus - 1]),
						livesX);
			}
			if (showHelp) {
				itemY[3] = lineHeight * dialogLines.length;
				itemY[4] = getGlyphHeight(fontData, 16);
			}
			int rank = 0;
			dialogType = -1;
			// There are three descending thresholds per level, indexed by bonus * 3. bonus must be
			// 1..8 to stay inside this table, levelTimes and buffer. For bonus 2 the thresholds
			// are 60, 50, 35: a digitCount of 55 passes only 50, giving rank 2 and icon 41.
			int[] thresholds = { 0, 0, 0, 50, 45, 30, 60, 50, 35, 75, 60, 50,
					80, 70, 55, 100, 75, 60, 105, 80, 65, 105, 80, 65, 110, 95,
					75 };
			if (digitCount > thresholds[bonus * 3 + 0]) {
				dialogType = 42;
				rank = 3;
			} else if (digitCount > thresholds[bonus * 3 + 1]) {
				dialogType = 41;
				rank = 2;
			} else if (digitCount > thresholds[bonus * 3 + 2]) {
				dialogType = 40;
				rank = 1;
			}
			// Keeps the best rank reached for the level; a worse result never lowers it.
			levelTimes[bonus - 1] = Math.max(levelTimes[bonus - 1], rank);
			dialogTitle = new StringBuffer().append(getLine(76, 0)).append(" ")
					.append(getLine(76, 1 + rank)).toString();
			dialogIds = new int[5];
			dialogIds[0] = livesX;
			dialogIds[1] = textWidth(dialogTitle);
			if (dialogType != -1)
				dialogIds[1] += getGlyphAdvance(fontData, dialogType) + 4;
			stepAnimation(dialogIds, true);
			int rowsHeight = 0;
			for (int i = 0; i < rowCount; i++) {
				rowsHeight += itemY[i];
			}
			// Spreads the leftover height equally between the rows. Here itemX holds vertical
			// offsets.
			int columnSpan = (hudHeight - rowsHeight) / rowCount;
			itemX = new int[rowCount];
			for (int row = 1; row < rowCount; row++) {
				itemX[row] = itemX[row - 1] + itemY[row - 1]
						+ columnSpan;
			}
			livesY = hudHeight - columnSpan;
			timeY = baseY + (columnSpan >> 1);
			widthGrew = itemX[rowCount - 1] + itemY[rowCount - 1] >= hudHeight;
			if (!widthGrew && showHelp) {
				int iconsWidth = 0;
				for (int j = 0; j < buffer.length; j++) {
					// Each buffer slot adds its icon's advance plus 4 px: glyph 16 + j when set,
					// glyph 7 when zero. The row is then centred.
					iconsWidth += getGlyphAdvance(fontData,
							buffer[j] != 0 ? 16 + j : 7) + 4;
				}
				dialogX = screenWidth - iconsWidth >> 1;
				dialogY = 0;
			}
			break;
		}
		case 8:
			drawIcon(1);
			boxStyle = 3 * getGlyphHeight(fontData, 6) >> 1;
			boxBorder = 2 + Math.max(getGlyphAdvance(fontData, 6),
					textWidth(GameView.readString(arrowX)));
			boxX = 0;
			// Step for the bobbing offset that handleInput bounces between 0 and half of glyph 6's
			// height.
			boxColor = -2;
			boxY = screenHeight - 2 - boxStyle;
			break;
		default:
			break;
		}
		// layout does not fit: retry without the top margin
		if (widthGrew && panelX != 0) {
			panelX = 0;
			// Recurses at most once: panelX is now 0, so the inner call cannot take this branch
			// again.
			layoutItems(alignment, cursorId, backScreen, confirmScreen);
		}
		if (itemTexts != null && selectedItem >= itemTexts.length) {
			selectedItem = 0;
		}
		painted = true;
		needsFullRedraw = true;
	}

    private void reset() {
        painted = false;
        panelX = 0;
        resetMenuState();
        resetScreenState();
        needsFullRedraw = false;
        itemX = null;
        itemY = null;
        System.gc();
    }

    /**
     * Handles one call's input for the current layout. Returns true after storing a result in
     * focusX, false to stay.
     */
    private boolean handleInput() {
        // Moves are taken only while prevActionY is 0. If a held vertical hint stays equal to
        // prevActionY for more than 6 calls, prevActionY is cleared and textY is held at 6, so the
        // move then repeats every call. A zero hint resets the count. actionX, prevActionX and
        // textX work the same way horizontally.
        if (actionY == 0) {
            textY = 0;
        } else if (actionY == prevActionY && ++textY > 6) {
            prevActionY = 0;
            --textY;
        }
        if (actionX == 0) {
            textX = 0;
        } else if (actionX == prevActionX && ++textX > 6) {
            prevActionX = 0;
            --textX;
        }
        switch (scoreX) {
            case 1: {
                if (actionY > 0 && prevActionY == 0 && selectedItem < itemTexts.length - 1) {
                    ++selectedItem;
                    needsFullRedraw = true;
                } else if (actionY < 0 && prevActionY == 0 && selectedItem > 0) {
                    --selectedItem;
                    needsFullRedraw = true;
                }
                // Scrolls just enough to keep the selection visible; with 3 visible rows,
                // selection 5 puts menuTop at 3 or more.
                if (menuTop > selectedItem) {
                    menuTop = selectedItem;
                } else if (menuTop < selectedItem - editCursor + 1) {
                    menuTop = selectedItem - editCursor + 1;
                }
                if (needsFullRedraw && scoreY == 1) {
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
                    focusX = itemValues[selectedItem][1];
                    needsFullRedraw = true;
                    return true;
                }
                // A negative action goes back and a positive one is handled below. Zero, or
                // any drag, only updates labels and animation.
                if (action <= 0 || prevAction != 0) {
                    if (action >= 0 || prevAction != 0) {
                        if (arrowX >= 0) {
                            // Bits 8..15 of the item's first data word choose the label; 0 falls
                            // back to 14.
                            int labelId = itemValues[selectedItem][0] >> 8 & 255;
                            setLabels(arrowY, labelId > 0 ? labelId : 14);
                        }
                        needsFullRedraw |= stepAnimation(columnWidth, true);
                        break;
                    }
                    focusX = boxWidth;
                    return true;
                }
                // Confirm also steps the option forward, wrapping to 0 after the last.
                if (++itemValues[selectedItem][2] == itemTexts[selectedItem].length) {
                    itemValues[selectedItem][2] = 0;
                }
                focusX = itemValues[selectedItem][1];
                needsFullRedraw = true;
                return true;
            }
            case 2: {
                if (action != 0 && prevAction == 0) {
                    focusX = action < 0 ? boxWidth : boxHeight;
                    return true;
                }
                if (actionY != 0 && prevActionY == 0) {
                    menuTop += actionY;
                    if (menuTop < 0) {
                        menuTop = 0;
                    } else if (menuTop > itemTexts.length - editCursor) {
                        menuTop = itemTexts.length - editCursor;
                    }
                    needsFullRedraw = true;
                }
                break;
            }
            case 3: {
                if (action < 0 && prevAction == 0) {
                    focusX = boxWidth;
                    return true;
                }
                int column = selectedItem % iconX;
                int row = selectedItem / iconX;
                if (actionX != 0 && prevActionX == 0) {
                    // On the action row (row iconY), a horizontal move jumps straight to the
                    // first or last column.
                    column = row != iconY ? column + actionX : (actionX > 0 ? iconX - 1 : 0);
                    // Wrapping skips cell 0 of row 0. On the short last row the right edge is
                    // viewX instead of iconX - 1.
                    if (column < 0) {
                        column = row == viewY ? viewX : iconX - 1;
                    } else if (column == 0 && row == 0) {
                        column = actionX > 0 ? 1 : iconX - 1;
                    } else if (column >= iconX || column > viewX && row == viewY) {
                        column = row == 0 ? 1 : 0;
                    }
                    dialogModal = true;
                }
                if (actionY != 0 && prevActionY == 0) {
                    row += actionY;
                    // Moving onto a blank cell of the short last row skips past that row. Leaving
                    // either end wraps between row 0 and the action row, again avoiding cell 0 of
                    // row 0.
                    if (row == viewY && column > viewX) {
                        row = viewY + actionY;
                    } else if (row < 0) {
                        row = iconY;
                    } else if (column == 0 && row == 0) {
                        row = actionY > 0 ? 1 : iconY;
                    } else if (row > iconY) {
                        row = column == 0 ? 1 : 0;
                    }
                    dialogModal = true;
                }
                dialogTimer = selectedItem;
                selectedItem = row * iconX + column;
                if (action > 0 && prevAction == 0) {
                    if (selectedItem >= iconX * iconY) {
                        // On the action row the left half confirms and the right half deletes the
                        // last character. With 8 columns, columns 0..3 confirm and 4..7 delete.
                        if (selectedItem < iconX * iconY + (iconX >> 1)) {
                            focusX = boxHeight;
                            return true;
                        }
                        if (enteredText.length() > 0) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                    } else if (selectedItem < statusText.length()) {
                        // The name holds at most 10 characters; at the limit, the new character
                        // replaces the last one.
                        if (enteredText.length() == 10) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                        enteredText = new StringBuffer().append(enteredText).append(statusText.substring(selectedItem, selectedItem + 1)).toString();
                        enteredText = toSentenceCase(enteredText);
                    }
                    editing = true;
                    dialogModal = true;
                }
                break;
            }
            case 5: {
                if (action > 0 && prevAction == 0) {
                    // With confirmArmed set, confirming on value 2 shows message 66 and stays on
                    // this screen.
                    if (confirmArmed && bonus2 == 2) {
                        showDefaultMessage(null, splitLines(66));
                    } else {
                        focusX = boxHeight;
                        return true;
                    }
                } else {
                    if (action < 0 && prevAction == 0) {
                        focusX = boxWidth;
                        return true;
                    }
                    if (actionX != 0 && prevActionX == 0) {
                        bonus2 += actionX;
                        needsFullRedraw = true;
                    }
                    if (bonus2 < 0) {
                        bonus2 = 0;
                        break;
                    }
                    if (bonus2 > 2) {
                        bonus2 = 2;
                    }
                }
                break;
            }
            case 6: {
                if (action > 0 && prevAction == 0) {
                    // For animY 14, a selection above difficulty is refused with message 47.
                    if (animY == 14 && selectedItem > difficulty) {
                        showDefaultMessage(null, splitLines(47));
                        break;
                    }
                    focusX = boxHeight;
                    return true;
                }
                if (action < 0 && prevAction == 0) {
                    focusX = boxWidth;
                    return true;
                }
                // While animating, vertical input scrolls the view and leaves the selection
                // unchanged.
                if (dialogVisible) {
                    if (actionY < 0 && prevActionY == 0 && menuTop > 0) {
                        --menuTop;
                        needsFullRedraw = true;
                    } else if (actionY > 0 && prevActionY == 0 && menuTop < itemTexts.length - editCursor) {
                        ++menuTop;
                        needsFullRedraw = true;
                    }
                } else if (actionY > 0 && prevActionY == 0 && selectedItem < itemTexts.length - 1) {
                    ++selectedItem;
                    needsFullRedraw = true;
                } else if (actionY < 0 && prevActionY == 0 && selectedItem > 0) {
                    --selectedItem;
                    needsFullRedraw = true;
                }
                needsFullRedraw |= stepAnimation(columnX, false);
                needsFullRedraw |= stepAnimation(columnWidth, false);
                break;
            }
            case 7: {
                if (action != 0 && prevAction == 0) {
                    focusX = action < 0 ? boxWidth : boxHeight;
                    return true;
                }
                // With help shown, the screen is redrawn on every call.
                needsFullRedraw |= showHelp || stepAnimation(dialogIds, true);
                ++dialogY;
                break;
            }
            case 8: {
                if (action != 0 && prevAction == 0) {
                    focusX = action < 0 ? boxWidth : boxHeight;
                    return true;
                }
                boxX += boxColor;
                if (boxX < 0) {
                    boxX = 0;
                    boxColor *= -1;
                }
                if (boxX > getGlyphHeight(fontData, 6) >> 1) {
                    boxX = getGlyphHeight(fontData, 6) >> 1;
                    boxColor *= -1;
                }
                needsFullRedraw = true;
                break;
            }
            default:
                break;
        }
        needsFullRedraw |= stepAnimation(columnAlign, true);
        return false;
    }

    private void drawMenu() {
        if (!this.needsFullRedraw) {
            // Only the cells around the moved cursor are redrawn.
            if (this.dialogModal) {
                this.dialogModal = false;
                // iconX is the column count of the grid and must be non-zero. For example, with
                // iconX 8, dialogTimer 19 gives col 3, row 2.
                int col = this.dialogTimer % this.iconX;
                int row = this.dialogTimer / this.iconX;
                // First the box around the new cursor cell is filled. Then the old selection and
                // the 3x3 block around the cursor are painted over it, in this order. Neighbours
                // off the grid are ignored by drawBoardCell, so edge and corner cells need no
                // special case.
                this.drawBoardCell(col, row, true);
                this.drawBoardCell(this.selectedItem % this.iconX, this.selectedItem / this.iconX, false);
                this.drawBoardCell(col - 1, row, false);
                this.drawBoardCell(col, row, false);
                this.drawBoardCell(col + 1, row, false);
                this.drawBoardCell(col - 1, row - 1, false);
                this.drawBoardCell(col, row - 1, false);
                this.drawBoardCell(col + 1, row - 1, false);
                this.drawBoardCell(col - 1, row + 1, false);
                this.drawBoardCell(col, row + 1, false);
                this.drawBoardCell(col + 1, row + 1, false);
                // This separator at timeY + livesY is painted again after the cells around the
                // cursor.
                this.fillRect(0x9C0800, 0, this.timeY + this.livesY, screenWidth, 1);
                // Entries at or past iconX * iconY lie below the grid. The turn panel is
                // repainted only when the old or the new position is one of them.
                if (this.selectedItem >= this.iconX * this.iconY || this.dialogTimer >= this.iconX * this.iconY) {
                    this.drawTurnPanel();
                }
                if (this.editing) {
                    this.editing = false;
                    this.drawCounterPanel();
                }
            }
            return;
        }
        // A full repaint covers everything, so the partial-update flags are cleared as well.
        this.needsFullRedraw = false;
        this.dialogModal = false;
        this.editing = false;
        if (this.animY == 17) {
            this.fillRect(0xFFFFFF, 0, 0, screenWidth, screenHeight);
        } else if (this.hitCount2 != 42) {
            this.drawBackground();
        }
        switch (this.scoreX) {
            case 1:
                // With scoreY 1 the camera starts at 0; otherwise it starts one row above the
                // selection. The clamps then keep the selection on screen. For example, with
                // selectedItem 7, editCursor 4 and scoreY 1, menuTop becomes 4. With
                // selectedItem 0 and another style, menuTop is -1.
                this.menuTop = this.scoreY == 1 ? 0 : this.selectedItem - 1;
                if (this.menuTop > this.selectedItem) {
                    this.menuTop = this.selectedItem;
                } else if (this.menuTop < this.selectedItem - this.editCursor + 1) {
                    this.menuTop = this.selectedItem - this.editCursor + 1;
                }
                if (this.hitCount2 == 42) {
                    this.drawSliderPanel(this.hudY, this.hudHeight, true);
                }
                if (this.scoreY == 1) {
                    this.fillRect(0xFF9C00, this.hudX, this.timeY + (this.selectedItem - this.menuTop) * this.menuCount, this.hudWidth, this.livesY);
                } else {
                    this.drawVerticalGauge(this.timeX, this.timeY + (this.selectedItem - this.menuTop) * this.menuCount, this.livesX, this.livesY);
                }
                for (int row = 0; row < this.editCursor; row++) {
                    // menuTop can be -1 or run past the end, so rows outside itemTexts are skipped
                    // rather than indexed.
                    if (this.menuTop + row >= 0 && this.menuTop + row < this.itemTexts.length) {
                        int rowY = row * this.menuCount;
                        this.drawIcon(0);
                        if (this.scoreY == 1) {
                            this.drawIcon(this.selectedItem == row ? 1 : 257);
                        }
                        // The arrow gap appears only for rows with more than one text. The text
                        // area shrinks by that width on both sides.
                        int arrowWidth = this.itemTexts[this.menuTop + row].length > 1 ? this.getGlyphAdvance(this.fontData, 0) + 5 : 0;
                        this.setTextBounds(this.timeX + arrowWidth, this.timeY + rowY, this.livesX - (arrowWidth << 1), this.livesY);
                        int textX = 0;
                        int textMode = 28682;
                        if (this.menuTop + row == this.selectedItem) {
                            // A new int[5] restarts the marquee whenever the hint codes differ. In
                            // every other case columnWidth keeps its offset from frame to frame.
                            if (this.actionY != 0 && this.prevActionY != this.actionY
                                    || arrowWidth > 0 && this.actionX != 0 && this.prevActionX != this.actionX) {
                                this.columnWidth = new int[5];
                            }
                            // Slot 0 gets the available width and slot 1 gets the text width.
                            // After stepAnimation, slot 3 is read back as the x offset.
                            this.columnWidth[0] = this.bufferWidth;
                            // Slot 2 of itemValues picks which text of the row is shown.
                            this.columnWidth[1] = this.textWidth(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]]);
                            this.stepAnimation(this.columnWidth, true);
                            textX = this.columnWidth[3];
                            textMode = 28680;
                        }
                        this.drawText(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]], textX, 0, this.fontColor, textMode);
                        if (this.menuTop + row == this.selectedItem && this.itemTexts[this.menuTop + row].length > 1) {
                            this.setTextBounds(this.timeX, this.timeY + rowY, this.livesX, this.livesY);
                            this.drawSpriteAt(this.arrowImage, 4, 1, 0, 8, this.fontData);
                            this.drawSpriteAt(this.arrowImage, -4, 1, 2, 9, this.fontData);
                        }
                    }
                }
                this.setTextBounds(this.timeX, this.timeY, this.livesX, this.editCursor * this.menuCount);
                if (this.menuTop > 0) {
                    this.drawSpriteAt(this.arrowImage, 0, -5 - this.getGlyphHeight(this.fontData, 4), 4, 2, this.fontData);
                }
                if (this.menuTop < this.itemTexts.length - this.editCursor) {
                    this.drawSpriteAt(this.arrowImage, 0, 4 + this.getGlyphHeight(this.fontData, 6), 6, 6, this.fontData);
                }
                if (this.menuOpen) {
                    this.drawIconButton(this.selectedItem, this.itemTexts.length - 1, this.listTop, this.listHeight, this.listOffset);
                }
                break;
            case 2:
                this.drawSliderPanel(this.panelWidth, this.hudHeight + this.panelColor + 1, true);
                this.setTextBounds(this.timeX, this.timeY, this.livesX, this.livesY);
                this.drawIcon(256);
                for (int row = 0; row < this.editCursor; row++) {
                    // Rows are indexed without a bounds check. menuTop + editCursor must not
                    // exceed itemTexts.length.
                    this.drawText(this.itemTexts[this.menuTop + row][this.itemValues[this.menuTop + row][2]], 1, row * this.menuCount, this.fontColor, this.editCursor == 1 ? 2 : 0);
                }
                if (this.menuOpen) {
                    this.drawIconButton(this.menuTop, this.itemTexts.length - this.editCursor, this.listTop, this.listHeight, this.listOffset);
                }
                break;
            case 3: {
                this.drawSliderPanel(this.panelWidth, this.hudHeight + this.panelColor + 1, false);
                this.drawCounterPanel();
                int col = this.selectedItem % this.iconX;
                int row = this.selectedItem / this.iconX;
                if (row < this.iconY) {
                    this.setTextBounds(this.barX + col * this.barWidth, this.barY + row * this.barHeight, this.barWidth, this.barHeight);
                    this.drawSpriteAt(this.arrowImage, 0, 1, 8, 10, this.fontData);
                }
                for (int y = 0; y < this.iconY; y++) {
                    for (int x = 0; x < this.iconX; x++) {
                        this.drawBoardCell(x, y, false);
                    }
                }
                this.drawTurnPanel();
                break;
            }
            case 5: {
                this.drawSliderPanel(this.panelWidth, this.hudHeight + this.panelColor + 1, true);
                this.setTextBounds(0, this.timeY, screenWidth, this.livesY);
                // This centres the 75-pixel portrait. For example, screenWidth 176 gives 50.
                int portraitX = screenWidth - 75 >> 1;
                int portrait = this.bonus2;
                // When the last option is locked, option 2 shows frame 3 and takes that frame's
                // text as well.
                if (this.confirmArmed && portrait == 2) {
                    portrait = 3;
                }
                // Each frame of titleImage is 75 wide, at source x portrait * 75. The frame
                // strips and side pieces are cut from the fixed source rectangles below.
                this.drawImageClipped(this.titleImage, portrait * 75, 0, 75, 75, portraitX, this.bufferY);
                this.drawImageClipped(this.titleImage, 0, 75, 93, 9, portraitX - 9, this.bufferY - 9);
                this.drawImageClipped(this.titleImage, 93, 75, 93, 9, portraitX - 9, this.bufferY + 75);
                this.drawImageClipped(this.titleImage, 300, 0, 9, 75, portraitX - 9, this.bufferY);
                this.drawImageClipped(this.titleImage, 309, 0, 9, 75, portraitX + 75, this.bufferY);
                this.drawIcon(0);
                int arrowWidth = this.getGlyphAdvance(this.fontData, 0);
                this.setTextBounds(arrowWidth, this.bufferY + 75 + 8, screenWidth - (arrowWidth << 1), this.lineHeight << 1);
                String[] lines = this.wrapText(this.splitLines(59)[portrait], this.bufferWidth);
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
                // The left arrow is hidden at bonus2 0 and the right arrow at 2, so the range
                // is 0..2.
                if (this.bonus2 > 0) {
                    this.drawSpriteAt(this.arrowImage, -arrowWidth + arrowGap, 0, 0, 8, this.fontData);
                }
                if (this.bonus2 < 2) {
                    this.drawSpriteAt(this.arrowImage, arrowWidth - arrowGap, 0, 2, 9, this.fontData);
                }
                break;
            }
            case 6:
                if (!this.dialogVisible) {
                    if (this.menuTop > this.selectedItem) {
                        this.menuTop = this.selectedItem;
                    } else if (this.menuTop < this.selectedItem - this.editCursor + 1) {
                        this.menuTop = this.selectedItem - this.editCursor + 1;
                    }
                }
                // In scrollPos 1 the camera keeps one row of context above and below the selection,
                // except at the first and last item.
                if (this.scrollPos == 1) {
                    if (this.menuTop == this.selectedItem && this.menuTop > 0) {
                        this.menuTop = this.selectedItem - 1;
                    } else if (this.menuTop == this.selectedItem - this.editCursor + 1 && this.selectedItem < this.itemValues.length - 1) {
                        this.menuTop = this.selectedItem - this.editCursor + 2;
                    }
                }
                this.drawSliderPanel(this.panelWidth, this.hudHeight + this.panelColor + 1, true);
                // The gauge is drawn only while the selection is on screen. With dialogVisible the
                // camera may move away from it.
                if (this.selectedItem >= this.menuTop && this.selectedItem < this.menuTop + this.editCursor) {
                    this.drawVerticalGauge(this.timeX, this.timeY + (this.selectedItem - this.menuTop) * this.menuCount, this.livesX, this.livesY);
                }
                for (int row = 0; row < this.editCursor; row++) {
                    int rowY = row * this.menuCount;
                    this.drawIcon(0);
                    switch (this.scrollPos) {
                        case 0:
                            this.drawIcon(0);
                            if (this.menuTop + row == this.selectedItem && this.lastLevel >= 0) {
                                this.setTextBounds(this.itemX[0], this.timeY + rowY, this.itemY[0], this.livesY);
                                this.drawSpriteAt(this.arrowImage, 0, 0, 9 + this.lastLevel, 10, this.fontData);
                            }
                            this.setTextBounds(this.itemX[1], this.timeY + rowY, this.itemY[1], this.livesY);
                            this.drawText(this.itemTexts[this.menuTop + row][0], 0, 0, this.fontColor, 4105);
                            this.setTextBounds(this.itemX[2], this.timeY + rowY, this.itemY[2], this.livesY);
                            this.drawSpriteAt(this.arrowImage, 0, 0, 33 + this.itemValues[this.menuTop + row][2], 10, this.fontData);
                            this.setTextBounds(this.itemX[3], this.timeY + rowY, this.itemY[3], this.livesY);
                            this.drawText(this.clipText(this.itemTexts[this.menuTop + row][1], this.bufferWidth + this.itemY[4] - this.textWidth(this.itemTexts[this.menuTop + row][2])), 0, 0, this.fontColor, 4104);
                            this.setTextBounds(this.itemX[4], this.timeY + rowY, this.itemY[4], this.livesY);
                            this.drawText(this.itemTexts[this.menuTop + row][2], 0, 0, this.fontColor, 4105);
                            break;
                        case 1: {
                            if (this.itemY[0] != 0) {
                                this.setTextBounds(this.itemX[0], this.timeY + rowY, this.itemY[0], this.livesY);
                                if (this.selectedItem > this.difficulty && this.menuTop + row == this.selectedItem) {
                                    this.drawSpriteAt(this.arrowImage, 0, 0, 11, 10, this.fontData);
                                }
                            }
                            this.setTextBounds(this.itemX[1], this.timeY + rowY, this.itemY[1], this.livesY);
                            // For rows past difficulty, bufferWidth grows by the widths of columns
                            // 2–4 before it is stored as the scroll width.
                            if (this.menuTop + row > this.difficulty) {
                                this.drawIcon(256);
                                this.bufferWidth += this.itemY[2] + this.itemY[3] + this.itemY[4];
                            }
                            int textX = 0;
                            if (this.menuTop + row == this.selectedItem) {
                                if (this.actionY != 0 && this.prevActionY != this.actionY) {
                                    this.columnWidth = new int[5];
                                }
                                this.columnWidth[0] = this.bufferWidth;
                                this.columnWidth[1] = this.textWidth(this.itemTexts[this.menuTop + row][0]);
                                textX = this.columnWidth[3];
                            }
                            this.drawText(this.itemTexts[this.menuTop + row][0], textX, 0, this.fontColor, 28680);
                            if (this.itemTexts[this.menuTop + row][1] != null) {
                                this.setTextBounds(this.itemX[2], this.timeY + rowY, this.itemY[2], this.livesY);
                                // Only the low 4 bits are used, so the glyph lies in 36..51.
                                this.drawSpriteAt(this.arrowImage, 0, 0, 36 + (this.itemValues[this.menuTop + row][0] & 0xf), 10, this.fontData);
                                this.setTextBounds(this.itemX[3], this.timeY + rowY, this.itemY[3], this.livesY);
                                this.drawText(this.itemTexts[this.menuTop + row][1], 0, 0, this.fontColor, 4105);
                                // A negative value in slot 2 means no glyph in column 4.
                                if (this.itemValues[this.menuTop + row][2] >= 0) {
                                    this.setTextBounds(this.itemX[4], this.timeY + rowY, this.itemY[4], this.livesY);
                                    this.drawSpriteAt(this.arrowImage, 0, 0, 16 + this.itemValues[this.menuTop + row][2], 10, this.fontData);
                                }
                            }
                            if (!this.dialogVisible && this.selectedItem >= this.menuTop && this.selectedItem < this.menuTop + this.editCursor) {
                                // This centres the arrow box in the row, plus one pixel. For
                                // example, menuCount 20 and textColor 10 give an offset of 6.
                                this.setTextBounds(this.itemX[0], this.timeY + (this.selectedItem - this.menuTop) * this.menuCount + (this.menuCount - this.textColor >> 1) + 1, this.itemY[0], this.textColor);
                                if (this.selectedItem > 0) {
                                    this.drawSpriteAt(this.arrowImage, 0, -this.bufferHeight - 1, 4, 6, this.fontData);
                                }
                                if (this.selectedItem < this.itemTexts.length - 1) {
                                    this.drawSpriteAt(this.arrowImage, 0, this.bufferHeight + 1, 6, 2, this.fontData);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // With dialogVisible the bar tracks the camera over the scrollable range. Otherwise
                // it tracks the selection over all items.
                if (this.menuOpen) {
                    if (this.dialogVisible) {
                        this.drawIconButton(this.menuTop, this.itemTexts.length - this.editCursor, this.listTop, this.listHeight, this.listOffset);
                        break;
                    }
                    this.drawIconButton(this.selectedItem, this.itemTexts.length - 1, this.listTop, this.listHeight, this.listOffset);
                }
                break;
            case 7: {
                this.drawSliderPanel(this.panelWidth, this.hudHeight + this.panelColor + 1, true);
                this.drawIcon(0);
                this.setTextBounds(this.timeX, this.timeY + this.itemX[0], this.livesX, this.itemY[0]);
                this.drawText(this.splitLines(72)[0] + " " + this.bonus, 0, 0, this.fontColor, 10);
                this.setTextBounds(this.timeX, this.timeY + this.itemX[1], this.livesX, this.itemY[1]);
                // The glyph, a 4-pixel gap and "xN" are centred together. For example, bufferWidth
                // 120, advance 12 and text width 20 give countX (120 - 36) >> 1 = 42.
                int countX = this.bufferWidth - (this.getGlyphAdvance(this.fontData, 36) + 4 + this.textWidth("x" + this.digitCount)) >> 1;
                this.drawSpriteAt(this.arrowImage, countX, 0, 36, 8, this.fontData);
                this.drawText("x" + this.digitCount, countX + this.getGlyphAdvance(this.fontData, 36) + 4, 0, this.fontColor, 8);
                this.setTextBounds(this.timeX, this.timeY + this.itemX[2], this.livesX, this.itemY[2]);
                this.drawText(this.dialogTitle, this.dialogIds[3], 0, this.fontColor, 24584);
                // An dialogType of -1 means no icon. Otherwise the icon is right-aligned to the end
                // of the scrolled summary text.
                if (this.dialogType != -1) {
                    this.drawSpriteAt(this.arrowImage, this.dialogIds[3] + this.dialogIds[1] - this.getGlyphAdvance(this.fontData, this.dialogType), 0, this.dialogType, 24584, this.fontData);
                }
                if (this.showHelp) {
                    this.setTextBounds(this.timeX, this.timeY + this.itemX[3], this.livesX, this.itemY[3]);
                    this.drawLines(this.dialogLines, 0, 0, this.fontColor, 10);
                }
                if (this.showHelp) {
                    int x = this.dialogX;
                    for (int k = 0; k < this.buffer.length; k++) {
                        // Each byte of buffer gets glyph 16 + k when it is non-zero, and glyph 7
                        // when it is zero.
                        int width = this.getGlyphAdvance(this.fontData, this.buffer[k] != 0 ? 16 + k : 7) + 4;
                        // The entry for the current level blinks.
                        if (k != this.bonus - 1 || !this.showHelp || this.dialogY % 10 >= 5) {
                            this.setTextBounds(x, this.timeY + this.itemX[4], width, this.itemY[4]);
                            this.drawSpriteAt(this.arrowImage, 0, 0, this.buffer[k] != 0 ? 16 + k : 7, 10, this.fontData);
                        }
                        // x advances even when the entry is hidden, so the other entries do not
                        // shift while it blinks.
                        x += width;
                    }
                }
                break;
            }
            case 8:
                this.setTextBounds(0, this.boxY, this.boxBorder, this.boxStyle);
                this.drawSpriteAt(this.arrowImage, 0, this.boxX, 6, 2, this.fontData);
                break;
            default:
                break;
        }
        this.drawTitle(this.panelText, this.panelY, this.panelWidth, this.panelHeight, this.panelColor, false);
        if (this.helpLines != null) {
            this.drawIcon(0);
            // The footer takes what is left after the list rows and twice the top margin. For
            // example, hudHeight 200, 8 rows of 20 and a margin of 6 leave 28.
            int footerHeight = this.hudHeight - this.editCursor * this.menuCount - ((this.timeY - this.hudY) << 1);
            this.setTextBounds(this.timeX, this.hudY + this.hudHeight - footerHeight, this.hudWidth - (this.timeX << 1), footerHeight);
            this.drawText("" + this.totalScore, 0, 0, this.fontColor, 9);
            // The footer text width is reduced by the width of the number plus 8, so the scrolling
            // lines stay clear of it.
            this.bufferWidth -= this.textWidth("" + this.totalScore) + 8;
            this.columnX[0] = this.bufferWidth;
            this.columnX[1] = this.textWidth(this.helpLines[0]);
            this.drawLines(this.helpLines, this.columnX[3], 0, this.fontColor, 24584);
            this.fillRect(0x9C0800, 0, this.bufferY, screenWidth, 1);
        }
    }

    public final void drawBackground() {
        this.fillRect(0x70B8F8, 0, 0, screenWidth, screenHeight);
        int imageY = 0;
        // The image is centred vertically only when the screen is taller. Otherwise it is drawn
        // from the top.
        if (this.logoImage != null && screenHeight > this.logoImage.getHeight()) {
            imageY = screenHeight - this.logoImage.getHeight() >> 1;
        }
        if (this.logoImage != null) {
            this.drawImage(this.logoImage, screenWidth - this.logoImage.getWidth() >> 1, imageY);
        }
        if (this.fontImage != null) {
            // The overlay shares the background's y and is centred on its own width.
            this.drawImage(this.fontImage, screenWidth - this.fontImage.getWidth() >> 1, imageY);
        }
    }

    private void drawTitle(String text, int x, int y, int width, int height, boolean centered) {
        if (text != null) {
            this.drawIcon(0);
            this.setTextBounds(x, y, width, height);
            if (centered) {
                this.drawText(text, 0, 0, this.fontColor, 4106);
            } else {
                this.columnAlign[0] = this.bufferWidth;
                this.columnAlign[1] = this.textWidth(text);
                this.stepAnimation(this.columnAlign, true);
                this.drawText(text, this.columnAlign[3], 0, this.fontColor, 4104);
            }
            // After the title is drawn, the box becomes a 1-pixel underline below the text. Its
            // width is width - 60, but never narrower than the title.
            this.bufferY += (this.bufferHeight - this.lineHeight >> 1) + this.lineHeight;
            this.bufferHeight = 1;
            this.bufferWidth = width - 60;
            int titleTextWidth = this.textWidth(text);
            if (this.bufferWidth < titleTextWidth) {
                this.bufferWidth = titleTextWidth;
            }
            this.bufferX = (this.bufferX + (width - this.bufferWidth)) >> 1;
            int arrowWidth = this.getGlyphAdvance(this.fontData, 43);
            this.drawSpriteAt(this.arrowImage, -arrowWidth, 0, 43, 8, this.fontData);
            this.drawSpriteAt(this.arrowImage, arrowWidth, 0, 44, 9, this.fontData);
            this.fillRect(0xFFFFFF, this.bufferX, this.bufferY, this.bufferWidth, 1);
        }
    }

    public final void drawSliderPanel(int worldY, int height, boolean bImageMirror) {
        this.setTextBounds(0, worldY, screenWidth, height);
        this.fillRect(0xEE1111, this.bufferX, this.bufferY, this.bufferWidth, this.bufferHeight);
        // The advance of glyph 25 must be positive, or this loop never ends.
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            if (!soundPlaying) {
                this.drawSpriteAt(this.arrowImage, i, 0, 25, 0, this.fontData);
            }
            this.drawSpriteAt(this.arrowImage, i, 0, 31, 4, this.fontData);
        }
        if (bImageMirror) {
            int gradTop = worldY + this.getGlyphHeight(this.fontData, 25);
            // The gradient height excludes glyph 31's height twice.
            int gradHeight = height - (this.getGlyphHeight(this.fontData, 31) << 1);
            this.drawGradient(0, gradTop, screenWidth, gradHeight, 16);
        }
    }

    private void drawVerticalGauge(int worldX, int worldY, int maxValue, int height) {
        this.setTextBounds(worldX, worldY, maxValue, height);
        int width = this.getGlyphAdvance(this.fontData, 13);
        // Ceiling division, so the segments cover the full width. For example, width 100 with
        // 12-pixel segments gives 9. The glyph width must be non-zero.
        int segmentCount = this.livesX / width;
        if (this.livesX % width != 0) {
            segmentCount++;
        }
        for (int index = 0; index < segmentCount; index++) {
            int posX = scaleValue(index, segmentCount, this.livesX);
            int glyph = 14;
            if (index == 0) {
                glyph--;
            } else if (index == segmentCount - 1) {
                glyph++;
                // The last segment is pinned to the right edge, so it ends exactly at
                // livesX. Glyph 13 is the first cap, 15 the last, and 14 fills between.
                posX = this.livesX - width;
            }
            this.drawSpriteAt(this.arrowImage, posX, 1, glyph, 8, this.fontData);
        }
    }

    private void drawCounterPanel() {
        this.setTextBounds(0, this.hudY, screenWidth, this.livesY);
        this.fillRect(0xEE1111, this.bufferX, this.bufferY, this.bufferWidth, this.bufferHeight);
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            this.drawSpriteAt(this.arrowImage, i, 0, 25, 0, this.fontData);
        }
        this.drawIcon(0);
        String prompt = this.splitLines(70)[0] + " " + this.enteredText;
        // The prompt starts at barX. It moves left only when it is too wide to end at the screen
        // edge.
        int offsetX = screenWidth - this.textWidth(prompt);
        if (offsetX > this.barX) {
            offsetX = this.barX;
        }
        this.setTextBounds(offsetX, this.timeY, screenWidth, this.livesY);
        this.drawText(
                prompt + ((this.enteredText.length() < 10) ? "_" : ""),
                0, 1, this.fontColor, 8);
    }

    private void drawBoardCell(int col, int row, boolean skipDraw) {
        // Coordinates off the grid are ignored. This lets callers pass neighbours of edge cells
        // without checking.
        if (col < 0 || col >= this.iconX || row < 0 || row >= this.iconY) {
            return;
        }
        // This is the inverse of the col/row split used for selectedItem and dialogTimer, so i
        // matches those indices.
        int i = row * this.iconX + col;
        int x = col * this.barWidth;
        int y = row * this.barHeight;
        this.setTextBounds(this.barX + x, this.barY + y, this.barWidth, this.barHeight);
        if (skipDraw) {
            this.bufferWidth = this.getGlyphAdvance(this.fontData, 8) + 2;
            this.bufferHeight = this.getGlyphHeight(this.fontData, 8) + 2;
            this.bufferX -= (this.bufferWidth - this.barWidth) >> 1;
            this.bufferY -= (this.bufferHeight - this.barHeight) >> 1;
            this.fillRect(0xEE1111, this.bufferX, this.bufferY, this.bufferWidth, this.bufferHeight);
            return;
        }
        if (i == this.selectedItem) {
            this.drawSpriteAt(this.arrowImage, 0, 1, 8, 10, this.fontData);
        }
        // Each cell shows one character of statusText. Cells past its length draw nothing.
        if (i < this.statusText.length()) {
            this.drawIcon(0);
            // Bit 0x1000 is added only for the selected cell.
            int textMode = 0xA | (i == this.selectedItem ? 0x1000 : 0);
            this.drawText(
                    this.statusText.substring(i, i + 1), 1, 1, this.fontColor, textMode);
        }
    }

    private void drawTurnPanel() {
        this.setTextBounds(0, this.hudY + this.hudHeight - this.livesY, screenWidth, this.livesY);
        this.fillRect(0xEE1111, this.bufferX, this.bufferY, this.bufferWidth, this.bufferHeight);
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            this.drawSpriteAt(this.arrowImage, i, 0, 31, 4, this.fontData);
        }
        this.drawIcon(0);
        this.fillRect(0x9C0800, 0, this.timeY + this.livesY, screenWidth, 1);
        this.fillRect(0x9C0800, 0, this.hudY + this.hudHeight - this.livesY, screenWidth, 1);
        this.fillRect(0x9C0800, screenWidth >> 1, this.hudY + this.hudHeight - this.livesY, 1, this.livesY);

        boolean playerTurn = false;
        boolean bossTurn = false;
        // The first iconX >> 1 entries past the grid set bossTurn, and the rest set playerTurn.
        // For example, with iconX 8 and iconY 4, the grid holds indices 0..31, indices 32..35
        // set bossTurn and 36 and up set playerTurn.
        if (this.selectedItem >= this.iconX * this.iconY) {
            if (this.selectedItem < this.iconX * this.iconY + (this.iconX >> 1)) {
                bossTurn = true;
            } else {
                playerTurn = true;
            }
        }

        this.setTextBounds(screenWidth >> 1, this.hudY + this.hudHeight - this.livesY, screenWidth >> 1, this.livesY);
        this.drawIcon(0);
        if (playerTurn) {
            int textWidth = this.textWidth(this.splitLines(56)[0]);
            // The highlight is as wide as the first character of the label.
            int highlight = this.textWidth(this.splitLines(56)[0].substring(0, 1));
            this.drawSpriteClipped(this.arrowImage, 0, 1, 8, this.fontData, 26, this.bufferX + ((this.bufferWidth - textWidth) >> 1), this.bufferY, highlight, this.bufferHeight);
        }
        this.drawText(this.splitLines(56)[0], 0, 1, this.fontColor, 0xA);

        this.setTextBounds(0, this.hudY + this.hudHeight - this.livesY, screenWidth >> 1, this.livesY);
        this.drawIcon(0);
        if (bossTurn) {
            int textWidth = this.textWidth(this.splitLines(57)[0]);
            int highlight = this.textWidth(this.splitLines(57)[0].substring(0, 1));
            this.drawSpriteClipped(this.arrowImage, 0, 1, 8, this.fontData, 26, this.bufferX + ((this.bufferWidth - textWidth) >> 1), this.bufferY, highlight, this.bufferHeight);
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

    private void addMenuItemWithOffset(int id, String text, int offset) {
        this.appendMenuItem(id, new String[]{text}, offset, 0);
    }

    private void addMenuItemsWithOffset(int id, String[] msg, int labelX) {
        this.appendMenuItem(id, new String[]{msg[0]}, labelX, 0);
    }

    private void appendMenuItem(int id, String[] label, int offsetX, int momentum) {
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
        newItemTexts[i] = label;
        // Slot layout is {id, offsetX, momentum}. Slot 2 is what getSelectedItemKind and the text
        // pickers read.
        newItemData[i] = new int[]{id, offsetX, momentum};
        this.itemTexts = newItemTexts;
        this.itemValues = newItemData;
    }

    private int getSelectedItemKind() {
        return this.itemValues[this.selectedItem][2];
    }

    private int maxItemWidth(int absWidth) {
        int maxWidth = 0;
        for (int i = 0; i < this.itemTexts.length; i++) {
            // Rows with no text at this index throw and are skipped, so they add nothing to the
            // maximum.
            try {
                int width = this.textWidth(this.itemTexts[i][absWidth]);
                if (maxWidth < width) {
                    maxWidth = width;
                }
            } catch (Exception e) {
            }
        }
        return maxWidth;
    }

    private void drawIconButton(int worldX, int divisor, int viewOffsetY, int viewOffsetX, int layer) {
        int capHeight = this.getGlyphHeight(this.fontData, 3);
        this.drawSprite(this.arrowImage, viewOffsetY, viewOffsetX, 5, this.fontData);
        this.drawSprite(this.arrowImage, viewOffsetY, viewOffsetX + layer - capHeight, 3,
                this.fontData);
        int innerTop = viewOffsetX + (capHeight + 2);
        int innerHeight = layer - ((capHeight << 1) + 4);
        // The thumb is a quarter of the inner track. For example, layer 100 and cap height 6 give
        // an inner height of 84, a thumb of 21, and 63 pixels of travel.
        int trackHeight = innerHeight >> 2;
        int pos = innerTop + scaleValue(worldX, divisor, innerHeight - trackHeight);
        this.fillRect(0x7F0808, viewOffsetY + 2, pos + 1, 4, trackHeight - 1);
        this.fillRect(0xD2AAAA, viewOffsetY + 1, pos, 4, trackHeight - 1);
        this.fillRect(0xFFFFFF, viewOffsetY + 2, pos + 1, 2, trackHeight - 3);
        this.fillRect(0x9C0800, viewOffsetY, innerTop, 1, innerHeight);
    }

	private void showMessage(final String optionText, final String[] labels, final int iconSlot, final int iconCode) {
		this.clearText();
		this.softKeyText = optionText;
		this.softKeyLabels = labels;
		this.initLayout(iconSlot, iconCode);
	}
	
	private void showChoice(final String optionText, final String[] choices, final int iconSlot, final int iconCode) {
		this.clearText();
		this.softKeyText = optionText;
		this.softKeyLabels = choices;
		this.initLayout(iconSlot, iconCode);
	}
	
	private void showDefaultMessage(final String optionText, final String[] labels) {
		this.showChoice(optionText, labels, 0, 13);
	}
	
	private void clearText() {
		this.softKeyText = null;
		this.softKeyLabels = null;
	}
	
	private void layoutPanel() {
		final int panelWidth = Board.screenWidth - (Board.screenWidth >> 3);
		// Width leaves out an eighth of the screen. Height drops a third below 128 pixels and half
		// otherwise. Example at 240x320: a 210x160 panel at x 15, y 80 plus frameTick / 4.
		final int panelHeight = Board.screenHeight - Board.screenHeight / ((Board.screenHeight < 128) ? 3 : 2);
		final int panelX = Board.screenWidth - panelWidth >> 1;
		int panelY;
		// The panel is pushed up so that at least 4 pixels stay below it.
		if ((panelY = (Board.screenHeight - panelHeight >> 1) + (Board.frameTick >> 2)) + panelHeight + 4 > Board.screenHeight) {
			panelY = Board.screenHeight - panelHeight - 4;
		}
		this.setBounds(panelX, panelY, panelWidth, panelHeight);
	}
	
	private void setBounds(final int panelX, final int panelY, final int panelWidth, final int panelHeight) {
		this.clipX = panelX;
		this.clipY = panelY;
		this.clipWidth = panelWidth;
		this.clipHeight = panelHeight;
	}
	
	private void initLayout(final int softkeyLeft, final int softkeyRight) {
		// The previous phase and softkeys are kept in spawnTimer, softKeyX and softKeyY so closeText
		// can restore them.
		this.spawnTimer = this.phase;
		this.phase = 2;
		this.viewCenterX = 0;
		this.softKeyWidth = 0;
		this.softKeyX = this.arrowY;
		this.softKeyY = this.arrowX;
		this.setLabels(softkeyLeft, softkeyRight);
		this.viewLeft = 10;
		this.viewTop = 10;
		this.viewRight = this.clipWidth - 20;
		this.viewBottom = this.clipHeight - 20;
		this.drawIcon(0);
		if (this.softKeyText != null) {
			// A title reserves one and a half line heights at the top of the text area.
			this.viewTop += this.lineHeight * 3 >> 1;
			this.viewBottom -= this.lineHeight * 3 >> 1;
		}
		this.softKeyLabels = wrapLines(this.softKeyLabels, this.viewRight - 4 - 6);
		this.viewCenterY = this.viewBottom / this.lineHeight;
		if (this.viewCenterY >= this.softKeyLabels.length) {
			this.viewCenterY = this.softKeyLabels.length;
		} else {
			this.viewCenterY = this.viewBottom / this.lineHeight;
			// When not all lines fit, the text narrows by 10 pixels to leave room for the scroll
			// indicator paintPanel draws to its right.
			this.viewRight -= 10;
		}
		final int area1Y = this.viewBottom;
		this.viewBottom = this.viewCenterY * this.lineHeight;
		// The height is cut to whole lines and the spare pixels are split above and below.
		// Example: 100 pixels with 14-pixel lines gives 7 lines, 98 pixels, and 1 pixel more top
		// offset.
		this.viewTop += area1Y - this.viewBottom >> 1;
		this.needsLayout = true;
		this.needsRebuild = true;
	}
	
	private void closeText() {
		this.needsLayout = false;
		this.needsRebuild = false;
		// Restores the softkeys saved by initLayout.
		this.setLabels(this.softKeyX, this.softKeyY);
		Board.needsRedraw = true;
		this.phase = this.spawnTimer;
		this.layoutPanel();
	}
	
	private boolean handleInput2() {
		if (this.action != 0 && this.prevAction == 0) {
			this.labelsDirty = (this.action > 0);
			// A negative action picks the left softkey and a positive one the right. A key
			// with id 0 does nothing.
			if ((!this.labelsDirty && this.arrowY != 0) || (this.labelsDirty && this.arrowX != 0)) {
				// The text is closed first so the action runs with the previous phase and softkeys
				// restored and can open a new message of its own.
				this.closeText();
				this.runAction(this.softKeyWidth);
			}
		}
		if (this.actionY != 0 && this.prevActionY == 0) {
			this.viewCenterX += this.actionY;
			if (this.viewCenterX < 0) {
				this.viewCenterX = 0;
			} else if (this.viewCenterX > this.softKeyLabels.length - this.viewCenterY) {
				this.viewCenterX = this.softKeyLabels.length - this.viewCenterY;
			}
			this.needsLayout = true;
		}
		return false;
	}
	
	private void paintPanel() {
		// Painting runs only after a layout or scroll change, and the flag is cleared first.
		if (!this.needsLayout) {
			return;
		}
		this.needsLayout = false;
		if (this.hitCount2 != 42) {
			drawBackground();
		}
		final int bw = getGlyphAdvance(this.fontData, 25);
		final int bh = getGlyphHeight(this.fontData, 25);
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
				drawSprite(this.arrowImage, this.clipX + drawX, this.clipY + drawY, frame, this.fontData);
			}
		}
		drawGradient(this.clipX + getGlyphAdvance(this.fontData, 27), this.clipY + getGlyphHeight(this.fontData, 25),
				this.clipWidth - (getGlyphAdvance(this.fontData, 27) << 1), this.clipHeight - (getGlyphHeight(this.fontData, 25) << 1), 16);
		drawTitle(this.softKeyText, this.clipX, this.clipY + 10, this.clipWidth, this.lineHeight, true);
		drawIcon(256);
		setTextBounds(this.clipX + this.viewLeft, this.clipY + this.viewTop, this.viewRight, this.viewBottom);
		for (int i = 0; i < this.viewCenterY; ++i) {
			drawText(this.softKeyLabels[this.viewCenterX + i], 0, i * this.lineHeight, this.fontColor, 2);
		}
		if (this.viewCenterY < this.softKeyLabels.length) {
			drawIconButton(this.viewCenterX, this.softKeyLabels.length - this.viewCenterY, this.clipX + this.viewLeft + this.viewRight + 4,
					this.clipY + this.viewTop, this.viewBottom);
		}
	}
	
	
	private void runAction(final int action) {
		
		
		switch (action) {
		case 1: {
			break;
		}
		case 2: {
			refreshMenu();
			if (this.labelsDirty) {
				saveScreen();
				releaseImages();
				this.setLabels(0, 0);
				this.scrollX = 3;
				return;
			}
			return;
		}
		case 3: {
			refreshMenu();
			if (this.labelsDirty) {
				saveScreen();
				this.hitCount2 = 30;
				return;
			}
			this.playTrack(0, -1);
			return;
		}
		case 4:
			if (this.labelsDirty) {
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
		
			switch (this.lastMenuItem) {
			case 0: {
				fillRect(this.barColorDefault, 0, 0, Board.screenWidth, screenHeight);
				break;
			}
			case 1:
			case 2: {
				int maxWeight2;
				int maxWeight3;
				int barY;
				if (this.lastMenuItem == 2) {
					if (this.frameCounter == 0 || this.arrowImage != null) {
						this.drawSliderPanel(0, screenHeight, true);
					}
					
					this.drawIcon(0);
					final int n = this.lineHeight << 1;
					String[] r = wrapText(getLine(85, this.lastTile), screenWidth - 8);
					int n4 = r.length * this.lineHeight;
					int startX = screenHeight - (this.lineHeight << 1) - n4 - 4 - n >> 1;
					int i = 0;
					// Skip to a hint that fits above the bottom text
					while (i < splitLines(85).length) {
						if (startX > 4) {
							break;
						}
						if (++this.lastTile >= splitLines(85).length) {
							this.lastTile = 0;
						}
						r = wrapText(getLine(85, this.lastTile), screenWidth - 8);
						n4 = r.length * this.lineHeight;
						++i;
						startX = screenHeight - (this.lineHeight << 1) - n4 - 4 - n >> 1;
					}
					if (startX <= 4) {
						r = new String[] { " " };
					}
					if (this.frameCounter == 0 || this.arrowImage != null) {
						this.drawIcon(0);
						setTextBounds(0, screenHeight - n4 - this.lineHeight, screenWidth, n4);
						drawLines(r, 0, 0, 16777215, 10);
						final String s2 = clipText(getLine(84, 0), screenWidth - 16);
						this.bufferWidth = getGlyphAdvance(this.fontData, 36) + 4 + textWidth(s2);
						this.bufferX = screenWidth - this.bufferWidth >> 1;
						this.bufferHeight = this.lineHeight;
						this.bufferY -= this.lineHeight + 4;
						drawText(s2, 0, 0, 16777215, 9);
						drawSpriteAt(this.arrowImage, 0, 0, 36, 8, this.fontData);
					}
					
					this.drawIcon(0);
					setTextBounds(0, startX, screenWidth, this.lineHeight << 1);
					if (this.hitCount2 == 50) {
						// The prompt is drawn for 4 frames and hidden for the next 4.
						if ((++this.frameCounter & 0x4) == 0x0) {
							drawLines(splitLines(110), 0, 0, 16777215, 32778);
						}
					} else {
						drawLines(splitLines(43), 0, 0, 16777215, 2);
					}
					maxWeight2 = 16247552;
					maxWeight3 = 10225664;
					barY = this.bufferY + this.bufferHeight - 4;
				} else {
					maxWeight2 = 16544796;
					maxWeight3 = 8553084;
					fillRect(this.barColorDefault, 0, 0, Board.screenWidth, Board.screenHeight);
					barY = -2 + (Board.screenHeight >> 1);
				}
				if (this.blinkTimer != 0) {
					final int startY = (screenWidth - 106) >> 1;
					final int barWidth = 106;
					final int barHeight = 4;
					// fillWidth is frameCounter / blinkTimer of 106 pixels, so 5 of 10 gives 53.
					// frameCounter is incremented here, so the check below sees the new value and
					// draws the bar full once it equals blinkTimer.
					final int fillWidth = scaleValue(this.frameCounter++, this.blinkTimer, barWidth);
					fillRect(maxWeight3, startY, barY, barWidth, barHeight);
					if (this.blinkTimer <= 1 || this.blinkTimer != this.frameCounter) {
						fillRect(maxWeight2, startY, barY, fillWidth, barHeight);
					}
					else {
						fillRect(maxWeight2, startY, barY, barWidth, barHeight);
					}
					
					if (this.lastMenuItem == 2) {
						drawRect(maxWeight3, startY - 2, barY - 2, barWidth + 4, barHeight + 4);
					}
				}
				break;
			}
			case 3: {
				fillRect(16777215, 0, 0, Board.screenWidth, Board.screenHeight);
				final int divW = Board.screenWidth / 4;
				final int iconSpace = getGlyphAdvance(this.fontData, 45) + 2;
				setTextBounds(divW - iconSpace, 0, divW, Board.screenHeight);
				drawSpriteAt(this.arrowImage, -5, 0, 45, 10, this.fontData);
				this.drawIcon(257);
				setTextBounds(divW + iconSpace, 0, Board.screenWidth - divW, Board.screenHeight);
				drawText(getLine(61, 0), 0, 0, this.fontColor, 32776);
				break;
			}
			}
			
			
		
	}
	
	
	private void refreshMenu() {
		GameView.refresh();
		this.lastMenuItem = -1;
	}
	
	private void setState(final int mode) {
		this.lastMenuItem = mode;
		this.refreshMenu();
	}
	
	private void setLabels(final int softkeyLeft, final int softkeyRight) {
		// Unchanged ids skip re-reading the captions. A negative id keeps the previous caption
		// text.
		if (this.arrowY == softkeyLeft && this.arrowX == softkeyRight) {
			return;
		}
		this.arrowY = softkeyLeft;
		this.arrowX = softkeyRight;
		GameView.assignSoftKey(5, 0);
		GameView.assignSoftKey(1, 0);
		if (this.arrowY > 0) {
			this.leftLabelText = GameView.readString(this.arrowY);
		} else if (this.arrowY == 0) {
			this.leftLabelText = " ";
		}
		if (this.arrowX > 0) {
			this.rightLabelText = GameView.readString(this.arrowX);
		} else if (this.arrowX == 0) {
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
			this.active = input.readByte() != 0;
			this.musicOn = (input.readByte() != 0);
			// Bytes come back sign-extended, so level, difficulty and bonus2 survive a save only
			// within -128..127.
			this.level = input.readByte();
			this.languageIndex = input.readInt();
		} catch (Exception ex) {}
		byte[] gameRecord = null;
		if ((gameRecord = readWriteRecord("game", null)) == null) {
			this.saveData();
			return;
		}
		try {
			final DataInputStream input = new DataInputStream(new ByteArrayInputStream(gameRecord, 0, gameRecord.length));
			this.lastTile = input.readInt();
			this.playerName = input.readUTF();
			this.totalScore = input.readInt();
			this.confirmArmed = (input.readByte() != 0);
			this.difficulty = input.readByte();
			this.bonus2 = input.readByte();
			// The array lengths (9, 9 and 8) are part of the record layout. Changing one shifts
			// every later field in stored records.
			for (int i = 0; i < this.levelScores.length; ++i) {
				this.levelScores[i] = input.readInt();
			}
			for (int i = 0; i < this.levelTimes.length; ++i) {
				this.levelTimes[i] = input.readInt();
			}
			for (int i = 0; i < this.buffer.length; ++i) {
				this.buffer[i] = input.readByte();
			}
			this.maxScore = input.readInt();
			this.lastLevel = input.readInt();
			this.levelDone = (input.readByte() != 0);
			this.completed = (input.readByte() != 0);
		} catch (Exception ex2) {}
	}
	
	private void saveData() {
		final ByteArrayOutputStream record = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(record);
		try {
			output.writeByte(this.active ? 1 : 0);
			output.writeByte(this.musicOn ? 1 : 0);
			output.writeByte(this.level);
			output.writeInt(this.languageIndex);
			readWriteRecord("basic", record.toByteArray());
		} catch (Exception ex) {}
		// The basic record is always written, but the game record only when midlet.isReady and
		// cheatsEnabled are both false.
		final boolean modified = !Board.midlet.isReady && !this.cheatsEnabled;
		if (modified) {
			final ByteArrayOutputStream record2 = new ByteArrayOutputStream();
			final DataOutputStream output2 = new DataOutputStream(record2);
			try {
				output2.writeInt(this.lastTile);
				output2.writeUTF(this.playerName);
				output2.writeInt(this.totalScore);
				output2.writeByte(this.confirmArmed ? 1 : 0);
				output2.writeByte(this.difficulty);
				output2.writeByte(this.bonus2);
				for (int i = 0; i < this.levelScores.length; ++i) {
					output2.writeInt(this.levelScores[i]);
				}
				for (int i = 0; i < this.levelTimes.length; ++i) {
					output2.writeInt(this.levelTimes[i]);
				}
				for (int i = 0; i < this.buffer.length; ++i) {
					output2.writeByte(this.buffer[i]);
				}
				output2.writeInt(this.maxScore);
				output2.writeInt(this.lastLevel);
				output2.writeByte(this.levelDone ? 1 : 0);
				output2.writeByte(this.completed ? 1 : 0);
				readWriteRecord("game", record2.toByteArray());
			} catch (Exception ex2) {}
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
	
	private static String[] splitLines(final int lang) {
		final String line = GameView.readString(lang);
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
	
	private String getLine(final int lines, final int i) {
		// The string is re-read and re-split on every call, and i must be below the line count.
		return splitLines(lines)[i];
	}
	
	private static Image createImage(byte[] image, final byte[] palette) {
		// Collecting before and after the copy leaves the decoder as much free heap as possible. A
		// decode failure returns null.
		System.gc();
		if (palette != null) {
			try {
				// The first int of the palette data gives the offset to copy the rest to
				final DataInputStream in;
				// Example: a header int of 33 puts palette[4] at image[37] and the rest after it.
				// A failed copy is ignored and the image is still decoded.
				int n = (in = new DataInputStream(new ByteArrayInputStream(palette))).readInt() + 4;
				in.close();
				for (int i = 4; i < palette.length; ++i) {
					image[n++] = palette[i];
				}
			} catch (Exception ex) {}
		}
		System.gc();
		try {
			return Image.createImage(image, 0, image.length);
		} catch (Exception ex2) {
			return null;
		}
	}
	
	private Image recolorImage(final byte[] image, final byte[][] oldColors, final int[] newColors) {
		if (oldColors != null && newColors != null) {
			// Find the PNG "PLTE" chunk
			int n = 32;
			// The image must contain a PLTE chunk. The scan starts at byte 32, past the PNG
			// signature and most of IHDR.
			while (image[n] != 80 || image[n + 1] != 76 || image[n + 2] != 84 || image[n + 3] != 69) {
				++n;
			}
			final int n2 = n;
			n += 4;
			// The chunk length comes only from the two low bytes of the 4-byte length field just
			// before "PLTE", so palettes are taken to be under 64 KiB. Each entry is 3 bytes (r,
			// g, b).
			final int n3 = (image[n - 6] & 0xFF) << 8 | (image[n - 5] & 0xFF);
			for (int i = 0; i < n3; i += 3) {
				boolean b = false;
				for (int j = 0; !b && j < newColors.length; ++j) {
					// Colors match on the high 4 bits of each channel only, and the first matching
					// row of oldColors wins. oldColors needs at least newColors.length rows.
					if ((image[n + i] & 0xF0) == (oldColors[j][0] & 0xF0) && (image[n + i + 1] & 0xF0) == (oldColors[j][1] & 0xF0)
							&& (image[n + i + 2] & 0xF0) == (oldColors[j][2] & 0xF0)) {
						final int n4 = n + i;
						final byte b2 = (byte) (newColors[j] >> 16 & 0xFF);
						image[n4] = b2;
						final int n5 = n + i + 1;
						final byte b3 = (byte) (newColors[j] >> 8 & 0xFF);
						image[n5] = b3;
						final int n6 = n + i + 2;
						final byte b4 = (byte) (newColors[j] & 0xFF);
						image[n6] = b4;
						b = true;
					}
				}
			}
			// Rewrite the chunk's CRC after the palette data
			final int n7 = n;
			// The CRC covers the 4-byte chunk type plus the palette data. It is stored big-endian
			// right after the data, as PNG requires.
			final int crc32 = this.crc32(image, n2, n3 + 4);
			image[n7 + n3 + 0] = (byte) ((crc32 & 0xFF000000) >> 24);
			image[n7 + n3 + 1] = (byte) ((crc32 & 0xFF0000) >> 16);
			image[n7 + n3 + 2] = (byte) ((crc32 & 0xFF00) >> 8);
			image[n7 + n3 + 3] = (byte) (crc32 & 0xFF);
		}
		return Image.createImage(image, 0, image.length);
	}
	
	private int crc32(final byte[] data, final int fromPos, final int n) {
		// Table-driven CRC-32 with the reflected polynomial, an all-ones start and a final
		// inversion, the variant PNG chunk CRCs use. The table is built once and kept in
		// labelWidths.
		int positiveOne = -1;
		if (this.labelWidths == null) {
			this.labelWidths = new int[256];
			int i = 0;
			while (i < 256) {
				int n2;
				int j = (n2 = i);
				for (int k = 0; k < 8; ++k) {
					int n3;
					if ((n3 = (n2 & 0x1)) == 1) {
						n3 = -306674912;
					}
					n2 = (n3 ^ n2 >>> 1);
				}
				this.labelWidths[j] = n2;
				++i;
			}
		}
		for (int i = 0; i < n; ++i) {
			positiveOne = this.labelWidths[(positiveOne ^ data[fromPos + i]) & 0xFF] ^ positiveOne >>> 8;
		}
		return ~positiveOne;
	}
	
	public static int scaleValue(final int factor, final int dividend, final int divisor) {
		// Multiplying before dividing keeps precision: scaleValue(3, 8, 160) = 60. A zero dividend
		// throws ArithmeticException, and factor * divisor must fit in an int.
		return factor * divisor / dividend;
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
		this.randomCounter = (this.seedTable[this.randomIndex % 5] >> this.randomIndex & 0xFF) * maxValue >> 8;
		return this.randomCounter;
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
					final int n = i;
					chars[n] += ' ';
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
	
	private void setupTiles(final byte[] metaData, final byte[] mapData, final int mapCols, final int mapRows, final Image tileImage, final byte[] soundData) {
		this.areaData = soundData;
		this.bufferImage = tileImage;
		this.paletteStart = (mapData[1] & 0xFF);
		this.paletteSize = (mapData[2] & 0xFF);
		this.soundData = metaData;
		this.soundId = mapCols;
		this.soundVolume = mapRows;
		this.paletteData = mapData;
		this.messageId = (this.messageTime = 0);
		this.textLine = (this.textLines = 0);
		this.soundPriority = (this.soundLoop = 0);
		this.messageX = this.areaWidth;
		this.messageY = this.areaHeight;
		// The cache holds the view's tiles rounded up plus one spare, capped at the map size. A
		// 100-pixel view gives 6 + 1 partial + 1 spare = 8 columns.
		this.textLength = this.messageX / 16 + (((this.messageX % 16 == 0) ? 0 : 1) + 1);
		this.textPos = this.messageY / 16 + (((this.messageY % 16 == 0) ? 0 : 1) + 1);
		if (this.textLength > this.soundId) {
			this.textLength = this.soundId;
			this.messageX = this.soundId * 16;
		}
		if (this.textPos > this.soundVolume) {
			this.textPos = this.soundVolume;
			this.messageY = this.soundVolume * 16;
		}
		this.textBuffer = new byte[this.textLength * this.textPos];
		for (int i = 0; i < this.textBuffer.length; ++i) {
			// -1 marks a cache cell with no tile drawn yet.
			this.textBuffer[i] = -1;
		}
		// A map smaller than the view is centered in the area.
		this.areaOffsetX = this.areaWidth - this.messageX >> 1;
		this.areaOffsetY = this.areaHeight - this.messageY >> 1;
		this.messageWidth = this.areaX + this.areaOffsetX;
		this.messageHeight = this.areaY + this.areaOffsetY;
		if (this.backImage == null) {
			this.backImage = Image.createImage(this.textLength * 16, this.textPos * 16);
			this.bufferGraphics = this.backImage.getGraphics();
		}
	}
	
	private void releaseBuffers() {
		this.backImage = null;
		this.bufferGraphics = null;
		this.soundData = null;
		this.textBuffer = null;
		this.bufferImage = null;
	}
	
	private void reset2() {
		this.releaseBuffers();
	}
	
	private void scrollTo(int x, int y) {
		// Coordinates wrap into the map, so soundId and soundVolume must be above 0. Example with 10
		// columns: x -20 becomes 140, tile 8, cache column 8 modulo textLength.
		while (x < 0) {
			x += this.soundId * 16;
		}
		while (y < 0) {
			y += this.soundVolume * 16;
		}
		while (x >= this.soundId * 16) {
			x -= this.soundId * 16;
		}
		while (y >= this.soundVolume * 16) {
			y -= this.soundVolume * 16;
		}
		this.messageId = x;
		this.messageTime = y;
		this.soundLoop = this.messageId / 16;
		this.soundPriority = this.messageTime / 16;
		this.textLine = this.soundLoop % this.textLength;
		this.textLines = this.soundPriority % this.textPos;
		this.redrawTiles();
	}
	
	private void centerOn(final int tileX, final int tileY) {
		// The arguments are pixels, since half the view size in pixels is subtracted to center the
		// point.
		this.scrollTo(tileX - (this.messageX >> 1), tileY - (this.messageY >> 1));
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
		frameImages = new Image[2];
		frameImages[0] = GameView.loadImage(131078);
		// Equal references make state 25 build the recoloured copy.
		frameImages[1] = frameImages[0];
		// Fonts 0x100 and 0x101 draw from icons. Font 0x101 is used on white screens before state
		// 25 (the language list and the sound prompt), so its glyph bodies are turned dark; state
		// 25 then points icons[1] and icons[2] back at icons[0].
		icons = new Image[3];
		icons[0] = frameImages[0];
		icons[1] = recolorImage(GameView.readResource(131078), shadowFrames, shadowColors);
		icons[2] = frameImages[0];
		drawIcon(0);
	}

	/**
	 * Selects the font used by textWidth and the text drawing methods. The low bit picks the plain
	 * or the recoloured image, bit 0x100 the variants in icons; all share the same metrics.
	 */
	public final void drawIcon(int fontId)
	{
		glyphImage = ((fontId & 0x100) != 0 ? icons : frameImages)[fontId & 1];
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
		int x = bufferX + dx;
		int y = bufferY + dy;
		if ((flags & 1) != 0) {
			x += bufferWidth - textWidth(text);
		} else if ((flags & 2) != 0) {
			x += bufferWidth - textWidth(text) >> 1;
		}
		if ((flags & 4) != 0) {
			y += bufferHeight - lineHeight;
		} else if ((flags & 8) != 0) {
			y += bufferHeight - lineHeight >> 1;
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		if ((flags & 0x6000) != 0) {
			graphics.clipRect(bufferX, bufferY, bufferWidth, bufferHeight);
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
			dy += bufferHeight - blockHeight;
		} else if ((flags & 8) != 0) {
			dy += bufferHeight - blockHeight >> 1;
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
	public final boolean stepAnimation(int[] scroll, boolean wrap)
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
		bufferX = x;
		bufferY = y;
		bufferWidth = width;
		bufferHeight = height;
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
				getGlyphAdvance(table, frame), getGlyphHeight(table, frame), x, y);
	}

	/**
	 * Draws frame at (dx, dy) inside the box set by setTextBounds, aligned by anchor as drawText
	 * aligns text; 0x6000 keeps it inside the box.
	 */
	public final void drawSpriteAt(Image sheet, int dx, int dy, int frame, int anchor, byte[] table)
	{
		int x = bufferX + dx;
		int y = bufferY + dy;
		if ((anchor & 1) != 0) {
			x += bufferWidth - getGlyphAdvance(table, frame);
		} else if ((anchor & 2) != 0) {
			x += bufferWidth - getGlyphAdvance(table, frame) >> 1;
		}
		if ((anchor & 4) != 0) {
			y += bufferHeight - getGlyphHeight(table, frame);
		} else if ((anchor & 8) != 0) {
			y += bufferHeight - getGlyphHeight(table, frame) >> 1;
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		if ((anchor & 0x6000) != 0) {
			graphics.clipRect(bufferX, bufferY, bufferWidth, bufferHeight);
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
		int oldBoxX = bufferX;
		int oldBoxY = bufferY;
		int oldBoxWidth = bufferWidth;
		int oldBoxHeight = bufferHeight;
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
	public final int getGlyphHeight(byte[] table, int frame)
	{
		int record = 2 + (frame << 3);
		return table[record + 6] << 8 | table[record + 7] & 0xff;
	}

	/**
	 * Width of frame in its frame table, which is also its advance.
	 */
	public final int getGlyphAdvance(byte[] table, int frame)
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
		if (!active || track == currentTrack && loops == -1) {
			return;
		}
		stopMusic();
		// The volume option (level 0 to 2) gives 1, 3 or 5, which the player scales by 20 to 20,
		// 60 or 100. Nothing is playing now, so setting it restarts nothing.
		GameView.setSoundVolume((level << 1) + 1);
		currentTrack = track;
		GameView.playSound(songIds[track], loops);
	}

	public final void stopMusic()
	{
		GameView.stopCurrentSound();
		currentTrack = -1;
	}

	/**
	 * Vibrates for ms milliseconds when the vibration option (musicOn) is on.
	 */
	public final void playEffect(int ms)
	{
		if (musicOn) {
			GameView.vibrate2(ms);
		}
	}

	/**
	 * Drops a layout that is not shown, keeping the items and the top margin.
	 */
	private void resetLayout()
	{
		painted = false;
		needsFullRedraw = false;
		itemX = null;
		itemY = null;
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
		cursorSprite.posY += Sprite.toWorld(rows * 16);
		cursorSprite.updateTiles();
		cursorZ += rows * 6;
	}

	/**
	 * Runs first in every tick of a level: steps the bobbing of the tutorial markers and, on level
	 * 0, the tutorial.
	 *
	 * The tutorial map starts empty. Step focusIndex (0 to 13) adds the rows listed in
	 * menuLinks[focusIndex] above the map, taken from the rows of the level-0 map kept in
	 * Sprite.mapBackup (0 is its first row, an empty one); the first entry is the lowest row, the
	 * one met first. Rows are added once the player has run into the top two rows, so past
	 * everything before. A step with an eventFlags requirement that is not met yet adds its rows
	 * again instead of moving on. A step that brings a new text (tutorialText) stops the sprites
	 * (animX 3) until fire is pressed. focusIndex 14 ends the tutorial: six empty rows go below the
	 * player, who then runs off the top with the camera held at y 90.
	 */
	private void updateStage()
	{
		comboCount = (comboCount + 1) % bobOffsets.length;
		if (currentLevel != 0)
			return;
		// The first tick of the level empties the map; spawnPlayer has backed it up.
		if (focusIndex == -1 && aimOffset == 1)
			for (int i = 0; i < Sprite.mapData.length; i++)
				Sprite.mapData[i] = 0;
		if (animX == 3)
		{
			// Fire goes on, on the tick after the press, so the press does not jump as well.
			if (prevAction == 2 && action == 0)
				animX = 1;
			return;
		}
		if (animX != 1 || focusIndex == 14)
			return;
		// What each step waits for, as eventFlags bits set by Sprite: 1 power-up taken, 4 boost
		// used (Up), 8 ride tile taken, 0x10 super-jump tile taken, 0x20 launched onto a chaser.
		int[] needed = {0, 0, 0, 0, 0, 0, 1, 0, 4, 8, 0x10, 0, 0, 0x20};
		if (focusIndex >= 0 && (eventFlags & needed[focusIndex]) == needed[focusIndex])
			advanceReady = true;
		if (player.tileY >= 32)
			return;
		if (advanceReady)
		{
			int text = tutorialText();
			focusIndex++;
			advanceReady = false;
			if (tutorialText() != text)
				animX = 3;
			// The chasers come for the last two steps; on level 0 they run but never catch, and
			// demoMode lets them animate.
			if (focusIndex == 12)
			{
				spawnEnemies(270, -1100);
				demoMode = true;
			}
		}
		int[] rows = focusIndex == 14 ? new int[6] : menuLinks[focusIndex];
		// The map moves down by the new rows; the lowest rows drop off when it is full.
		System.arraycopy(Sprite.mapData, 0, Sprite.mapData, rows.length * 6, Sprite.mapData.length - rows.length * 6);
		for (int i = 0; i < rows.length; i++)
			System.arraycopy(Sprite.mapBackup, rows[i] * 6, Sprite.mapData, (rows.length - 1 - i) * 6, 6);
		Sprite.mapRows = Math.min(Sprite.mapRows + rows.length, Sprite.mapData.length / 6);
		shiftWorld(rows.length);
		// The background must not move with the world: drawWorld adds bonusCounter to the camera y,
		// modulo 608.
		bonusCounter = (bonusCounter - rows.length * 16) % 608;
	}

	/**
	 * Index into textIds of the tutorial text for focusIndex: one text for each step whose rows
	 * hold anything (steps of empty rows keep the text before them) and a last one for the end
	 * (14); -1 before the first step.
	 */
	private int tutorialText()
	{
		int text = -1;
		for (int i = 0; i <= focusIndex && i < menuLinks.length; i++)
			for (int j = 0; j < menuLinks[i].length; j++)
				if (menuLinks[i][j] != 0)
				{
					text++;
					break;
				}
		if (focusIndex == 14)
			text++;
		return text;
	}

	/**
	 * Level 9 has no top: once the player is in the top eight rows, the top ten rows are copied to
	 * the bottom ten (copyTopToBottom then deals the others anew from the backup) and everything
	 * moves down 190 rows, onto the same tiles. 190 rows are 3040 units, five loops of the 608-unit
	 * background, which therefore stays put. The level ends only when the player is caught.
	 */
	private void updateEnemies()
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
	 * They also drift sideways against the camera's last move (spawnZ is its previous x).
	 */
	private void updateLayers()
	{
		if (!active2)
			return;
		layerOffsetX += spawnZ - spawnX;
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
		if (!active2)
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
	 * (soundLoop + i, soundPriority + j), wrapping around the map, and cache cell (textLine + i,
	 * textLines + j), wrapping around the cache. A map cell (soundData) holds v, and tile
	 * areaData[v] is drawn; tile t is the 16-pixel square t % paletteStart across, t / paletteStart
	 * down in the tileset image (bufferImage). textBuffer keeps each cache cell's tile, -1 when none
	 * has been drawn, so tile 255 is never drawn.
	 */
	private void redrawTiles()
	{
		for (int j = 0; j < textPos; j++)
			for (int i = 0; i < textLength; i++)
			{
				int tile = areaData[soundData[(soundPriority + j) % soundVolume * soundId + (soundLoop + i) % soundId] & 0xff] & 0xff;
				int cacheX = (textLine + i) % textLength;
				int cacheY = (textLines + j) % textPos;
				if (textBuffer[cacheY * textLength + cacheX] != (byte) tile)
				{
					textBuffer[cacheY * textLength + cacheX] = (byte) tile;
					bufferGraphics.setClip(cacheX * 16, cacheY * 16, 16, 16);
					bufferGraphics.drawImage(bufferImage, (cacheX - tile % paletteStart) * 16, (cacheY - tile / paletteStart) * 16,
							Graphics.TOP | Graphics.LEFT);
				}
			}
	}

	/**
	 * Draws the tile view, messageX by messageY pixels, at (messageWidth, messageHeight) on g. The
	 * view starts at pixel (messageId, messageTime) of the map, which is in the cache at the same
	 * point modulo the cache size; where the view runs past the cache's right or bottom edge it
	 * goes on at its left or top, so it takes up to four pieces.
	 */
	private void drawBackground(Graphics g)
	{
		int cacheWidth = textLength * 16;
		int cacheHeight = textPos * 16;
		int top = 0;
		int sourceY = messageTime % cacheHeight;
		while (top < messageY)
		{
			int height = Math.min(messageY - top, cacheHeight - sourceY);
			int left = 0;
			int sourceX = messageId % cacheWidth;
			while (left < messageX)
			{
				int width = Math.min(messageX - left, cacheWidth - sourceX);
				g.setClip(messageWidth + left, messageHeight + top, width, height);
				g.drawImage(backImage, messageWidth + left - sourceX, messageHeight + top - sourceY, Graphics.TOP | Graphics.LEFT);
				left += width;
				sourceX = 0;
			}
			top += height;
			sourceY = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * On level 0 the top hitY pixels are a band with the tutorial text, and a bobbing arrow while
	 * the sprites wait for fire. Below it: energy (stats[4], 0 to 1000) as a bar, an up arrow
	 * while a boost is held (stats[5]; Up uses it), and at the right the collectibles (stats[6]),
	 * out of the map's total except on the endless level 9.
	 */
	private void drawHud()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawIcon(0);
		if (hitY > 0)
		{
			fillRect(16722208, 0, 0, screenWidth, hitY);
			fillRect(0, 0, hitY - 2, screenWidth, 2);
			int text = tutorialText();
			if (text >= 0)
			{
				setTextBounds(4, 0, screenWidth - 8, hitY - getGlyphHeight(fontData, 6) - 4);
				drawLines(wrapLines(splitLines(textIds[text]), screenWidth - 8), 0, 0, 0xffffff, 24586);
			}
			if (animX == 3)
			{
				setTextBounds(0, 0, screenWidth, hitY - 2);
				drawSpriteAt(arrowImage, 0, bobOffsets[comboCount], 6, 6, fontData);
			}
		}
		int top = hitY + 4;
		int barWidth = screenWidth / 3;
		fillRect(0, 4, top, barWidth + 2, 8);
		fillRect(16722208, 5, top + 1, scaleValue(player.stats[4], 1000, barWidth), 6);
		if (player.stats[5] > 0)
		{
			setTextBounds(barWidth + 10, top, getGlyphAdvance(fontData, 4), 8);
			drawSpriteAt(arrowImage, 0, 0, 4, 8, fontData);
		}
		String count = currentLevel == 9 ? "" + player.stats[6] : player.stats[6] + "/" + totalCollectibles;
		setTextBounds(0, top, screenWidth - 4, lineHeight);
		drawText(count, 0, 0, 0xffffff, 9);
		drawSpriteAt(arrowImage, -textWidth(count) - 2, 0, 36, 9, fontData);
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
