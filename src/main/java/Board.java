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
			GameCanvas.getInstance().quitting = true;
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
		if (DCVacas08.state == 2 && DCVacas08.pendingState == -1) {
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
					DCVacas08.reloadResources();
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
		this.paintFrame();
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
		player.variant = bonus2;
		player.configure();
		player.animator = new Animator(activeLayout);
		player.animator.setState(4);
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
}
