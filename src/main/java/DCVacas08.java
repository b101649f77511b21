/*
 * Drives a MIDlet through loading, splash, game and the SMS and link sub-flows as a small state
 * machine stepped once per frame by onPage. Any code asks for a change by writing nextState,
 * through setNextState or setExitState. onPage applies that request at the start of the next frame
 * through applyState, which runs the setup for the new state before making it current. The
 * sub-flows finish by returning a result other than NONE, which setExitState turns into the change
 * state with a pending result; doResult then restores the game soft keys and queues the game state
 * again. onKey and drawScreen dispatch on the same currentState as onPage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCVacas08 extends GameMidlet {
	private static final int STATE_LOADING = 0;

	private static final int STATE_SPLASH = 1;

	private static final int STATE_GAME = 2;

	private static final int STATE_SMS_FLOW = 3;

	private static final int STATE_URL_FLOW = 4;

	private static final int STATE_INFO_FLOW = 5;

	private static final int STATE_WAIT = 7;

	/**
	 * STATE_CHANGE has no case in onKey, onPage's update switch or drawScreen, so nothing runs in
	 * it except doResult, which leaves it in the same frame it is applied.
	 */
	private static final int STATE_CHANGE = 8;

	// results returned by the SMS and link flows
	static final int STATE_OPERATION_NONE = 0;

	static final int STATE_OPERATION_OK = 1;

	static final int STATE_OPERATION_FAIL = 2;

	/**
	 * Sentinel for "nothing pending", used both in nextState (no requested change) and in
	 * resultState (no pending result).
	 */
	private static final int STATE_OPERATION_DISABLED = -1;

	private static final int RESULT_EXIT = 0;

	/**
	 * Resource ids given to GameView.loadImage: the first for the splash image, the second for the
	 * list arrow.
	 */
	private static final int IMAGE_MAIN = 65536;

	private static final int IMAGE_ARROW = 65537;

	/**
	 * Splash length in milliseconds, compared with splashTime, which adds up frame times; a key
	 * press ends the splash earlier.
	 */
	private static final int DELAY_SPLASH = 3000;

	/**
	 * String ids used as soft key captions in initResources.
	 */
	private static final int STR_EXIT = 13;

	private static final int STR_SOUND = 14;

	private static final int STR_BACK = 15;

	private static final int STR_YES = 16;

	private static final int STR_NO = 17;

	private static final int STR_URL = 18;

	private static final int STR_OPERATION_OK = 19;

	private static final int STR_OPERATION_FAIL = 20;

	// index 1 holds the loading progress
	private int[] loadState = new int[9];

	/**
	 * Read by onKey, onPage and drawScreen. doResult sets it to -1 for one frame so that the
	 * queued game state is applied as a fresh change.
	 */
	static int currentState;

	/**
	 * Pending state, or -1 for none. A write from key handling or an update takes effect only at
	 * the start of the following onPage call, and the last write before then wins.
	 */
	static int nextState = STATE_OPERATION_DISABLED;

	/**
	 * Result carried through STATE_CHANGE; only RESULT_EXIT gets special handling in doResult, and
	 * any other value is just cleared.
	 */
	private static int resultState;

	/**
	 * Set true by setState type 1 and cleared at the end of every onPage frame.
	 */
	public static boolean running;

	public boolean isReady;

	public boolean hasExtraCredit;

	/**
	 * Bit set that gathers key presses during the splash; any non-zero value ends the splash in
	 * updateTimer.
	 */
	private int keyBuffer;

	private int splashTime;
	/**
	 * The splash image array has SPLASH_NUM slots, and only index currentImage is filled or
	 * cleared.
	 */
	private static final int SPLASH_NUM = 1;
	private Image[] images;
	private int currentImage = 0;		

	private Board board;

	public boolean dirtySoftKeys;

	/**
	 * When either flag is set, the next setExitState skips its board.press call; setExitState
	 * clears both afterwards.
	 */
	private boolean ignoreRelease;

	private boolean skipPress;

	/**
	 * Bit ORed into keyBuffer for each splash key press.
	 */
	private int pressEventLow = 16;

	public DCVacas08() {
		// The board is created here with a back reference, but updateLoading initialises it later.
		board = new Board(this);
	}

	// ---------------------------------------------------------------------
	public final ListView createStats() {
		return new ListView();
	}

	// ---------------------------------------------------------------------
	public final void onKey(int key, int event) {

		// Dispatches on currentState. In the game state, event 0 sets pending board input and
		// event 1 clears it; the board reads these fields in its own update.
		switch (currentState) {
		case STATE_SPLASH:
			// updateTimer runs here as well as in onPage, so the press can end the splash at once;
			// each key event also adds the last frame time to splashTime again.
			if (event == 0)
				keyBuffer |= pressEventLow;
			updateTimer();
			return;
		case STATE_GAME:
			// All input is dropped while the board is in game state 25.
			if (board.gameState == 25)
				return;

			if (event == 0) {
				// direction keys
				switch (GameView.toNumericKey(key)) {
				case 50:
					board.pendingActionY = -1;
					break;
				case 52:
					board.pendingActionX = -1;
					break;
				case 53:
					board.pendingAction = 2;
					break;
				case 54:
					board.pendingActionX = 1;
					break;
				case 56:
					board.pendingActionY = 1;
					break;
				}

				// raw keypad codes
				switch (key) {
				case 35:
					board.pendingGameKey = 12;
					break;
				case 42:
					board.pendingGameKey = 11;
					break;
				case 48:
					board.pendingGameKey = 10;
					break;
				case 49:
					board.pendingGameKey = 1;
					break;
				case 50:
					board.pendingGameKey = 2;
					break;
				case 51:
					board.pendingGameKey = 3;
					break;
				case 52:
					board.pendingGameKey = 4;
					break;
				case 53:
					board.pendingGameKey = 5;
					break;
				case 54:
					board.pendingGameKey = 6;
					break;
				case 55:
					board.pendingGameKey = 7;
					break;
				case 56:
					board.pendingGameKey = 8;
					break;
				case 57:
					board.pendingGameKey = 9;
					break;
				}
			}

			// A release clears every pending input at once, whichever key was released.
			if (event == 1) {
				board.pendingActionX = 0;
				board.pendingActionY = 0;
				board.pendingAction = 0;
				board.pendingGameKey = 0;
			}

			// Event 3 sets pendingAction to 1 for key 1 and to -1 for any other key.
			if (event == 3) {
				if (key == 1) {
					board.pendingAction = 1;
					return;
				}
				board.pendingAction = -1;
				return;
			}
			break;
		case STATE_SMS_FLOW:
			SmsFlow.keyEvent(key, event);
			break;
		case STATE_INFO_FLOW:
		case STATE_URL_FLOW:
			LinkMenu.handleKeyEvent(key, event);
			return;
		}

	}

	// ---------------------------------------------------------------------
	public final void setState(int type) {
		// Type 0 clears Board.currentTrack and may set board.retry instead of breaking. Type 1
		// resets input and marks running. Type 3 does nothing.
		switch (type) {
		case 0:
			Board.currentTrack = -1;

			// In sub state 0 with game state 42, the board is asked to pause instead, and
			// currentTrack stays cleared.
			if (board.phase == 0 && board.gameState == 42) {
				board.retry = true;
				return;
			}
			break;
		case 1:
			DCVacas08.running = true;
			keyBuffer = 0;

			// Clears pending input so that no key pressed before this call acts on the board.
			board.pendingActionX = 0;
			board.pendingActionY = 0;
			board.pendingAction = 0;
			board.pendingGameKey = 0;

			if (currentState == STATE_GAME) {
				board.syncFlags();
			}

			if (currentState == STATE_GAME)
				Board.currentTrack = -1;
			break;
		case 3:
			break;
		}
	}

	// ---------------------------------------------------------------------
	public final void onPage(int timeElapsed) {
		try {

			// applyState must come before doResult. After setExitState in frame N, frame N+1
			// applies STATE_CHANGE and doResult queues the game state in that same frame; frame
			// N+2 then applies the game state.
			if (nextState != STATE_OPERATION_DISABLED)
				applyState();

			doResult();

			switch (currentState) {
			case STATE_LOADING:
				updateLoading();
				break;
			case STATE_SPLASH:
			case STATE_WAIT:
				updateTimer();
				break;
			case STATE_GAME:
				board.update();
				break;
			case STATE_SMS_FLOW:
				// Both OK and FAIL end the SMS flow the same way.
				if (SmsFlow.process(timeElapsed) != STATE_OPERATION_NONE)
					setExitState(RESULT_EXIT);
				break;
			case STATE_URL_FLOW:
			case STATE_INFO_FLOW:
				int result = LinkMenu.update(timeElapsed);
				if (result != STATE_OPERATION_NONE) {
					// After a link opens, ignoreRelease makes setExitState skip board.press.
					if (result == STATE_OPERATION_OK)
						ignoreRelease = true;
					setExitState(RESULT_EXIT);
				}
				break;
			}

			running = false;

			int sleep = 100 - timeElapsed;

			if (sleep <= 0)
				return;

			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
			}

		} catch (Exception e) {
			// An exception is printed and the frame is dropped; the next onPage call carries on.
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------
	public static final void setNextState(int state) {
		nextState = state;
	}

	// ---------------------------------------------------------------------
	public final void setExitState(int value) {
		nextState = STATE_CHANGE;
		resultState = value;

		// board.press(0, -1) runs unless one of the flags suppressed it for this exit.
		if (!ignoreRelease && !skipPress)
			board.press(0, -1);

		skipPress = false;
		ignoreRelease = false;
	}

	// ---------------------------------------------------------------------
	private void doResult() {

		// Acts only once the change state is current, so a result set earlier waits for
		// applyState.
		if (resultState != STATE_OPERATION_DISABLED
				&& currentState == STATE_CHANGE) {

			switch (resultState) {
			case RESULT_EXIT:
				resultState = STATE_OPERATION_DISABLED;
				setNextState(STATE_GAME);
				Board.needsRedraw = true;
				// Clearing currentState stops the change state from running again while the game
				// state waits in nextState.
				currentState = STATE_OPERATION_DISABLED;

				// Gives soft keys 5 and 1 action 0 and the board's label texts again before the
				// game resumes.
				GameView.assignSoftKey(5, 0);
				GameView.assignSoftKey(1, 0);

				GameView.setSoftKeyCaption(5, board.leftLabelText);
				GameView.setSoftKeyCaption(1, board.rightLabelText);
				break;
			default:
				resultState = STATE_OPERATION_DISABLED;
				break;
			}
		}
	}

	// ---------------------------------------------------------------------
	private void applyState() {

		switch (nextState) {
		case STATE_LOADING:
			// Resetting loadState[1] to 0 restarts the loading steps and empties the progress bar.
			loadState[1] = 0;
			splashTime = 0;
			keyBuffer = 0;
			GameMidlet.getInstance().resetTimer();
			GameView.reset();
			break;
		case STATE_SPLASH:
			splashTime = 0;
			keyBuffer = 0;
			GameMidlet.getInstance().resetTimer();
			GameView.reset();
			break;
		case STATE_SMS_FLOW:
			// Reads string 27 as the message body. SmsFlow.reset clears the body, so it must be
			// set again on every entry.
			SmsFlow.setMessage(GameView.readString(27));
			break;
		case STATE_INFO_FLOW:
		case STATE_URL_FLOW:
			showLinkMenu();
			break;
		}

		currentState = nextState;
		nextState = STATE_OPERATION_DISABLED;

	}

	// ---------------------------------------------------------------------
	private void updateTimer() {
		// Shared by the splash and wait states. Once DELAY_SPLASH ms have passed or a key was
		// pressed, it drops the splash image and queues the game state; with 100 ms frames the
		// splash lasts about 30 frames.
		splashTime += GameMidlet.getInstance().getLastFrameTime();

		if (splashTime >= DELAY_SPLASH || keyBuffer != 0) {
			images[currentImage] = null;
			setNextState(STATE_GAME);
			keyBuffer = 0;
		}

	}

	// ---------------------------------------------------------------------
	private void updateLoading() {

		// Runs one loading step per frame. loadState[1] is both the step id and the percent drawn
		// by drawScreen, going 0, 10, 25, 60, 70, 100; at 100 the game state is queued. Only steps
		// 10 and 25 do real work, so the bar is repainted between them.
		switch (loadState[1]) {
		case 0:
			loadState[1] = 10;
			break;
		case 10:
			GameView.setLightsMode(3);

			GameView.setVibrationMode(3);
			GameView.setVibrationEnabled(true);	
			

			loadSplash();

			initResources();
					
			// board.init runs before the TextLabels below are built, because their constructors
			// query Board.instance.
			board.init();

			Font normalFont = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);

			Font boldFont = Font.getFont(Font.FACE_MONOSPACE,
					Font.STYLE_BOLD, Font.SIZE_SMALL);

			try {

				// These 1x1 images only make TextLabel take its image-font branch. That branch
				// never reads their pixels and does not keep the colours passed with them.
				Image base = Image.createImage(1, 1);

				Image highlight = Image.createImage(1, 1);

				Image borderMask = Image.createImage(1, 1);

				TextLabel titleLine = new TextLabel(base, normalFont,
						0xffffff, -1, 0);

				TextLabel normalLine = new TextLabel(highlight, boldFont,
						0xffffff, 0, 0);

				TextLabel arrow = new TextLabel(borderMask, boldFont,
						0xffff00, 0x000000, 0);

				ListView.setFonts(arrow, titleLine, normalLine);

				TextLabel textLabel = new TextLabel(base, normalFont,
						0xffffff, TextLabel.NO_OUTLINE, 1);

				GameView.setTextRenderer(textLabel);

			} catch (IOException e) {
			}
			loadState[1] = 25;
			break;

		case 25:
			ListView.setArrowImage(GameView.loadImage(IMAGE_ARROW));
			
			resetScreen();			
			
			loadState[0] = 1;
			loadState[1] = 60;
			break;

		case 60:

			loadState[1] = 70;
			break;
		case 70:

			loadState[1] = 100;
			break;
		case 100:

			setNextState(STATE_GAME);

			break;
		}

	}

	// ---------------------------------------------------------------------
	private void drawBoardArea(Graphics g) {
		int sw, sh;

		sw = GameView.getScreenWidth();
		sh = GameView.getScreenHeight();

		board.graphics = g;

		board.drawBackground();

		board.drawSliderPanel(Board.topMarginHeight, sh - GameView.getSoftKeyBarHeight()
				- Board.topMarginHeight, true);

		board.graphics = null;

		g.setClip(0, 0, sw, sh);

		g.setColor(0);
		g.fillRect(0, sh - GameView.getSoftKeyBarHeight(), sw,
				GameView.getSoftKeyBarHeight());

		g.setClip(0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
	}

	// ---------------------------------------------------------------------
	public final void drawScreen(Graphics g) {
		try {
			switch (currentState) {
			case STATE_LOADING:
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameView.getScreenWidth(), GameView
						.getScreenHeight());

				// The bar is three quarters of the screen width and centred. For a 240 px screen,
				// w = 180 and x = (240 - 180) >> 1 = 30; at step 60 it fills 108 px.
				int w = GameView.getScreenWidth() - (GameView.getScreenWidth() >> 2);
				int x = GameView.getScreenWidth() - w >> 1;
				int y = GameView.getScreenHeight() >> 1;

				int percent = (loadState[1] * w) / 100;

				g.setColor(0x000000);
				g.drawRect(x - 2, y - 2, w + 3, 8 + 1);
				g.fillRect(x, y, percent, 6);

				break;
			case STATE_WAIT:
			case STATE_SPLASH:
				drawSplash(g);
				break;
			case STATE_GAME:
				board.render(g);
				break;
			case STATE_SMS_FLOW:
				drawBoardArea(g);
				SmsFlow.paintMenu(g);
				break;
			case STATE_INFO_FLOW:
			case STATE_URL_FLOW:				
				drawBoardArea(g);
				LinkMenu.paintLinks(g);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------	
	private void drawSplash(Graphics g)
	{
		int sw, sh, x, y;
		
		sw = GameView.getScreenWidth();
		sh = GameView.getScreenHeight();
		
		// Once updateTimer has cleared the image, the splash paints nothing.
		if(images[currentImage] != null) {
			g.setClip(0, 0, sw, sh);
			
			g.setColor(0xffffff);
			g.fillRect(0, 0, sw, sh);
			
			x = sw>>1;
			y = sh>>1;
			
			GameView.drawAligned(g, images[currentImage], x, y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	// ---------------------------------------------------------------------
	public static final void initResources() {
		// Registers soft key ids with their caption strings; the game later reassigns ids 5 and 1
		// in doResult.
		GameView.registerSoftKey(1, STR_EXIT, null, 0);
		GameView.registerSoftKey(0, STR_SOUND, null, 0);
		GameView.registerSoftKey(2, STR_BACK, null, 0);
		GameView.registerSoftKey(5, STR_YES, null, 2);
		GameView.registerSoftKey(6, STR_NO, null, 3);
		GameView.registerSoftKey(7, STR_URL, null, 2);
		GameView.registerSoftKey(9, STR_OPERATION_OK, null, 2);
		GameView.registerSoftKey(13, STR_OPERATION_FAIL, null, 2);
	}

	// ---------------------------------------------------------------------
	private void loadSplash() {
		images = new Image[SPLASH_NUM];

		images[currentImage] = GameView.loadImage(IMAGE_MAIN);
		
	}

	
	// ------------------------------------------------------------------------
	private static final void resetScreen() {
		// Called from loading step 25: builds the link pages ahead of use, then resets the view.
		showLinkMenu();

		GameView.reset();
	}

	// ------------------------------------------------------------------------
	private static final void showLinkMenu() {
		// Skips everything when string resource 5 is absent. Otherwise it passes one title (string
		// 4) and one label (string 5); parseLinks reads resource 5 again for the link list.
		if (GameView.getStringResource(5) == null)
			return;

		String[] titles = { GameView.readString(4) };
		String[] items = { GameView.readString(5) };
		Image[] title_icons = null;
		Image[] icons = { null };

		LinkMenu.showLinks(titles, title_icons, items, icons);
	}
}
