import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
	public static Board instance;
	public static DCVacas08 midlet;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public int cursorIndex;
	public int currentHint;
	public int gameTick;
	public int lastKey;
	public int keyDelay;
	public int dragActive;
	public int keyRepeat;
	public int focusHint;
	
	public static final int[] CHEAT_CODE = { 8, 8, 8, 2, 2, 2, 2, 2, 7, 7, 7, 7, -6 };
	public int phase;
	public int lastX;
	public int blinkTimer;
	public int frameCounter;
	public static boolean needsRedraw;
	public Image bufferImage;
	public boolean active;
	public int level = 1;
	public boolean musicOn = true;
	public int selectedItem = -1;
	public boolean cheatsEnabled;
	public int lastTile = -1;
	public int hitCount2;
	public String playerName = " ";
	public String[] itemLabels;
	public int maxScore = 1024;
	public int lastLevel = -1;
	public boolean levelDone;
	public int totalScore;
	public int currentLevel;
	public int difficulty = 1;
	public int bonus2;
	public byte[] buffer = new byte[8];
	public boolean confirmArmed = true;
	public int[] levelScores = new int[9];
	public int[] levelTimes = new int[9];
	public boolean completed;
	public int animY;
	public int animTimer;
	public int animStep;
	public int animLimit;
	public int moveX;
	public int moveY;
	public int stepX;
	public int stepY;
	public int stepCount;
	public int stepIndex = 0;
	public int limitX;
	public int limitY;
	public Entity currentEntity;
	public int entityIndex;
	private int cycleCounter;
	public static int frameNumber;
	public byte[] fontData;
	public Image bgImage;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int margin;
	public int area1X;
	public int area2X;
	public int area1Y;
	public int scrollIndex;
	public int visibleLines;
	public String[] optionLabels;
	public String optionText;
	public boolean dragForward;
	public boolean needsLayout;
	public boolean needsRebuild;
	public int cursorRow;
	public int cursorCol;
	public int blockSize;
	public int lastMenuItem = -1;
	public int bgColor = 16777215;
	public int iconSlot;
	public int iconCode;
	public int bottomBarHeight;
	public int bottomBarColor;
	public String blankText = " ";
	public String labelSuffix = " ";
	public int[] colorTable;
	public int randomSeed = 0;
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
	public int[] keyHashes = { 440777937, 1385877358, -210086711, 541049956, 838251821 };
	public long lastTime;
	public byte[] mapData2;
	public int mapCols;
	public int mapHeight;
	public int scrollX;
	public int scrollY;
	public byte[] cachedMap;
	public int cacheCols;
	public int cacheRows;
	public int cacheCol;
	public int cacheRow;
	public int hudX2;
	public int hudY2;
	public int bannerTimer;
	public int bannerY;
	public int bannerAlpha;
	public int bannerSpeed;
	public byte[] paletteData;
	public int baseTileCount;
	public int layerCount;
	public int areaX;
	public int areaY2;
	public int areaWidth;
	public int areaHeight;
	public int offsetX;
	public int offsetY;
	public byte[] soundData;
	public Image fontImage2;
	public Image backgroundImage2;
	public Graphics bufferGraphics;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int lineHeight;
	public int fontColor;
	
	private void showMessage(final String optionText, final String[] labels, final int iconSlot, final int iconCode) {
		this.clearText();
		this.optionText = optionText;
		this.optionLabels = labels;
		this.initLayout(iconSlot, iconCode);
	}
	
	private void showChoice(final String optionText, final String[] choices, final int iconSlot, final int iconCode) {
		this.clearText();
		this.optionText = optionText;
		this.optionLabels = choices;
		this.initLayout(iconSlot, iconCode);
	}
	
	private void showDefaultMessage(final String optionText, final String[] labels) {
		this.showChoice(optionText, labels, 0, 13);
	}
	
	private void clearText() {
		this.optionText = null;
		this.optionLabels = null;
	}
	
	private void layoutPanel() {
		final int panelWidth = Board.SCREEN_WIDTH - (Board.SCREEN_WIDTH >> 3);
		// Width leaves out an eighth of the screen. Height drops a third below 128 pixels and half
		// otherwise. Example at 240x320: a 210x160 panel at x 15, y 80 plus frameNumber / 4.
		final int panelHeight = Board.SCREEN_HEIGHT - Board.SCREEN_HEIGHT / ((Board.SCREEN_HEIGHT < 128) ? 3 : 2);
		final int panelX = Board.SCREEN_WIDTH - panelWidth >> 1;
		int panelY;
		// The panel is pushed up so that at least 4 pixels stay below it.
		if ((panelY = (Board.SCREEN_HEIGHT - panelHeight >> 1) + (Board.frameNumber >> 2)) + panelHeight + 4 > Board.SCREEN_HEIGHT) {
			panelY = Board.SCREEN_HEIGHT - panelHeight - 4;
		}
		this.setBounds(panelX, panelY, panelWidth, panelHeight);
	}
	
	private void setBounds(final int panelX, final int panelY, final int panelWidth, final int panelHeight) {
		this.panelX = panelX;
		this.panelY = panelY;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
	}
	
	private void initLayout(final int softkeyLeft, final int softkeyRight) {
		// The previous phase and softkeys are kept in lastX, cursorRow and cursorCol so closeText
		// can restore them.
		this.lastX = this.phase;
		this.phase = 2;
		this.scrollIndex = 0;
		this.blockSize = 0;
		this.cursorRow = this.iconSlot;
		this.cursorCol = this.iconCode;
		this.setLabels(softkeyLeft, softkeyRight);
		this.margin = 10;
		this.area1X = 10;
		this.area2X = this.panelWidth - 20;
		this.area1Y = this.panelHeight - 20;
		this.drawIcon(0);
		if (this.optionText != null) {
			// A title reserves one and a half line heights at the top of the text area.
			this.area1X += this.lineHeight * 3 >> 1;
			this.area1Y -= this.lineHeight * 3 >> 1;
		}
		this.optionLabels = wrapLines(this.optionLabels, this.area2X - 4 - 6);
		this.visibleLines = this.area1Y / this.lineHeight;
		if (this.visibleLines >= this.optionLabels.length) {
			this.visibleLines = this.optionLabels.length;
		} else {
			this.visibleLines = this.area1Y / this.lineHeight;
			// When not all lines fit, the text narrows by 10 pixels to leave room for the scroll
			// indicator paintPanel draws to its right.
			this.area2X -= 10;
		}
		final int area1Y = this.area1Y;
		this.area1Y = this.visibleLines * this.lineHeight;
		// The height is cut to whole lines and the spare pixels are split above and below.
		// Example: 100 pixels with 14-pixel lines gives 7 lines, 98 pixels, and 1 pixel more top
		// offset.
		this.area1X += area1Y - this.area1Y >> 1;
		this.needsLayout = true;
		this.needsRebuild = true;
	}
	
	private void closeText() {
		this.needsLayout = false;
		this.needsRebuild = false;
		// Restores the softkeys saved by initLayout.
		this.setLabels(this.cursorRow, this.cursorCol);
		Board.needsRedraw = true;
		this.phase = this.lastX;
		this.layoutPanel();
	}
	
	private boolean handleInput2() {
		if (this.cursorIndex != 0 && this.dragActive == 0) {
			this.dragForward = (this.cursorIndex > 0);
			// A negative cursorIndex picks the left softkey and a positive one the right. A key
			// with id 0 does nothing.
			if ((!this.dragForward && this.iconSlot != 0) || (this.dragForward && this.iconCode != 0)) {
				// The text is closed first so the action runs with the previous phase and softkeys
				// restored and can open a new message of its own.
				this.closeText();
				this.runAction(this.blockSize);
			}
		}
		if (this.currentHint != 0 && this.focusHint == 0) {
			this.scrollIndex += this.currentHint;
			if (this.scrollIndex < 0) {
				this.scrollIndex = 0;
			} else if (this.scrollIndex > this.optionLabels.length - this.visibleLines) {
				this.scrollIndex = this.optionLabels.length - this.visibleLines;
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
		final int bw = glyphAdvance(this.fontData, 25);
		final int bh = glyphHeight(this.fontData, 25);
		// Tile counts round up so the border covers the whole panel. The last column and row are
		// snapped to the far edges and may overlap their neighbors.
		int horizontalTileCount = this.panelWidth / bw;
		if (this.panelWidth % bw != 0) {
			++horizontalTileCount;
		}
		int verticalTileCount = this.panelHeight / bh;
		if (this.panelHeight % bh != 0) {
			++verticalTileCount;
		}
		for (int i = 0; i < verticalTileCount; ++i) {
			for (int j = 0; j < horizontalTileCount; ++j) {
				int drawX = scaleValue(j, horizontalTileCount, this.panelWidth);
				int drawY = scaleValue(i, verticalTileCount, this.panelHeight);
				// Frames form a 3x3 grid around 28: left/right add -1/+1 and top/bottom add -3/+3,
				// so the top-left corner is 24 and the bottom-right 32.
				int frame = 28;
				if (j == 0) {
					--frame;
				} else if (j == horizontalTileCount - 1) {
					++frame;
					drawX = this.panelWidth - bw;
				}
				if (i == 0) {
					frame -= 3;
				} else if (i == verticalTileCount - 1) {
					frame += 3;
					drawY = this.panelHeight - bh;
				}
				drawSprite(this.bgImage, this.panelX + drawX, this.panelY + drawY, frame, this.fontData);
			}
		}
		drawGradient(this.panelX + glyphAdvance(this.fontData, 27), this.panelY + glyphHeight(this.fontData, 25),
				this.panelWidth - (glyphAdvance(this.fontData, 27) << 1), this.panelHeight - (glyphHeight(this.fontData, 25) << 1), 16);
		drawTextBox(this.optionText, this.panelX, this.panelY + 10, this.panelWidth, this.lineHeight, true);
		drawIcon(256);
		setTextBounds(this.panelX + this.margin, this.panelY + this.area1X, this.area2X, this.area1Y);
		for (int i = 0; i < this.visibleLines; ++i) {
			drawText(this.optionLabels[this.scrollIndex + i], 0, i * this.lineHeight, this.fontColor, 2);
		}
		if (this.visibleLines < this.optionLabels.length) {
			drawIconButton(this.scrollIndex, this.optionLabels.length - this.visibleLines, this.panelX + this.margin + this.area2X + 4,
					this.panelY + this.area1X, this.area1Y);
		}
	}
	
	
	private void runAction(final int action) {
		
		
		switch (action) {
		case 1: {
			break;
		}
		case 2: {
			refreshMenu();
			if (this.dragForward) {
				saveScreen();
				releaseImages();
				this.setLabels(0, 0);
				this.animY = 3;
				return;
			}
			return;
		}
		case 3: {
			refreshMenu();
			if (this.dragForward) {
				saveScreen();
				this.hitCount2 = 30;
				return;
			}
			this.playTrack(0, -1);
			return;
		}
		case 4:
			if (this.dragForward) {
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
				fillRect(this.bgColor, 0, 0, Board.SCREEN_WIDTH, SCREEN_HEIGHT);
				break;
			}
			case 1:
			case 2: {
				int maxWeight2;
				int maxWeight3;
				int barY;
				if (this.lastMenuItem == 2) {
					if (this.frameCounter == 0 || this.bgImage != null) {
						this.drawSliderPanel(0, SCREEN_HEIGHT, true);
					}
					
					this.drawIcon(0);
					final int n = this.lineHeight << 1;
					String[] r = wrapText(getLine(85, this.lastTile), SCREEN_WIDTH - 8);
					int n4 = r.length * this.lineHeight;
					int startX = SCREEN_HEIGHT - (this.lineHeight << 1) - n4 - 4 - n >> 1;
					int i = 0;
					// Skip to a hint that fits above the bottom text
					while (i < splitLines(85).length) {
						if (startX > 4) {
							break;
						}
						if (++this.lastTile >= splitLines(85).length) {
							this.lastTile = 0;
						}
						r = wrapText(getLine(85, this.lastTile), SCREEN_WIDTH - 8);
						n4 = r.length * this.lineHeight;
						++i;
						startX = SCREEN_HEIGHT - (this.lineHeight << 1) - n4 - 4 - n >> 1;
					}
					if (startX <= 4) {
						r = new String[] { " " };
					}
					if (this.frameCounter == 0 || this.bgImage != null) {
						this.drawIcon(0);
						setTextBounds(0, SCREEN_HEIGHT - n4 - this.lineHeight, SCREEN_WIDTH, n4);
						drawLines(r, 0, 0, 16777215, 10);
						final String s2 = clipText(getLine(84, 0), SCREEN_WIDTH - 16);
						this.boxWidth = glyphAdvance(this.fontData, 36) + 4 + textWidth(s2);
						this.boxX = SCREEN_WIDTH - this.boxWidth >> 1;
						this.boxHeight = this.lineHeight;
						this.boxY -= this.lineHeight + 4;
						drawText(s2, 0, 0, 16777215, 9);
						drawSpriteAt(this.bgImage, 0, 0, 36, 8, this.fontData);
					}
					
					this.drawIcon(0);
					setTextBounds(0, startX, SCREEN_WIDTH, this.lineHeight << 1);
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
					barY = this.boxY + this.boxHeight - 4;
				} else {
					maxWeight2 = 16544796;
					maxWeight3 = 8553084;
					fillRect(this.bgColor, 0, 0, Board.SCREEN_WIDTH, Board.SCREEN_HEIGHT);
					barY = -2 + (Board.SCREEN_HEIGHT >> 1);
				}
				if (this.blinkTimer != 0) {
					final int startY = (SCREEN_WIDTH - 106) >> 1;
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
				fillRect(16777215, 0, 0, Board.SCREEN_WIDTH, Board.SCREEN_HEIGHT);
				final int divW = Board.SCREEN_WIDTH / 4;
				final int iconSpace = glyphAdvance(this.fontData, 45) + 2;
				setTextBounds(divW - iconSpace, 0, divW, Board.SCREEN_HEIGHT);
				drawSpriteAt(this.bgImage, -5, 0, 45, 10, this.fontData);
				this.drawIcon(257);
				setTextBounds(divW + iconSpace, 0, Board.SCREEN_WIDTH - divW, Board.SCREEN_HEIGHT);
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
		if (this.iconSlot == softkeyLeft && this.iconCode == softkeyRight) {
			return;
		}
		this.iconSlot = softkeyLeft;
		this.iconCode = softkeyRight;
		GameView.assignSoftKey(5, 0);
		GameView.assignSoftKey(1, 0);
		if (this.iconSlot > 0) {
			this.blankText = GameView.readString(this.iconSlot);
		} else if (this.iconSlot == 0) {
			this.blankText = " ";
		}
		if (this.iconCode > 0) {
			this.labelSuffix = GameView.readString(this.iconCode);
		} else if (this.iconCode == 0) {
			this.labelSuffix = " ";
		}
		GameView.setSoftKeyCaption(5, this.blankText);
		GameView.setSoftKeyCaption(1, this.labelSuffix);
	}
	
	private void paintBottomBar() {
		this.fillRect(this.bottomBarColor, 0, SCREEN_HEIGHT, SCREEN_WIDTH, this.bottomBarHeight);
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
			this.selectedItem = input.readInt();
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
			output.writeInt(this.selectedItem);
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
		// colorTable.
		int positiveOne = -1;
		if (this.colorTable == null) {
			this.colorTable = new int[256];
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
				this.colorTable[j] = n2;
				++i;
			}
		}
		for (int i = 0; i < n; ++i) {
			positiveOne = this.colorTable[(positiveOne ^ data[fromPos + i]) & 0xFF] ^ positiveOne >>> 8;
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
		this.keyHashes[this.randomIndex % 5] ^= this.keyHashes[++this.randomIndex % 5];
		if (this.randomIndex > 23) {
			this.randomIndex = 0;
		}
		// The result is one byte of state scaled into [0, maxValue). For example, byte 200 with
		// maxValue 6 gives 1200 >> 8 = 4. randomIndex stays within 0..23, so the shifted byte
		// stays inside the int.
		this.randomSeed = (this.keyHashes[this.randomIndex % 5] >> this.randomIndex & 0xFF) * maxValue >> 8;
		return this.randomSeed;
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
		this.areaY2 = canvasY;
		this.areaWidth = canvasWidth;
		this.areaHeight = canvasHeight;
	}
	
	private void setupTiles(final byte[] metaData, final byte[] mapData, final int mapCols, final int mapRows, final Image tileImage, final byte[] soundData) {
		this.soundData = soundData;
		this.fontImage2 = tileImage;
		this.baseTileCount = (mapData[1] & 0xFF);
		this.layerCount = (mapData[2] & 0xFF);
		this.mapData2 = metaData;
		this.mapCols = mapCols;
		this.mapHeight = mapRows;
		this.paletteData = mapData;
		this.hudX2 = (this.hudY2 = 0);
		this.cacheCol = (this.cacheRow = 0);
		this.scrollY = (this.scrollX = 0);
		this.bannerTimer = this.areaWidth;
		this.bannerY = this.areaHeight;
		// The cache holds the view's tiles rounded up plus one spare, capped at the map size. A
		// 100-pixel view gives 6 + 1 partial + 1 spare = 8 columns.
		this.cacheCols = this.bannerTimer / 16 + (((this.bannerTimer % 16 == 0) ? 0 : 1) + 1);
		this.cacheRows = this.bannerY / 16 + (((this.bannerY % 16 == 0) ? 0 : 1) + 1);
		if (this.cacheCols > this.mapCols) {
			this.cacheCols = this.mapCols;
			this.bannerTimer = this.mapCols * 16;
		}
		if (this.cacheRows > this.mapHeight) {
			this.cacheRows = this.mapHeight;
			this.bannerY = this.mapHeight * 16;
		}
		this.cachedMap = new byte[this.cacheCols * this.cacheRows];
		for (int i = 0; i < this.cachedMap.length; ++i) {
			// -1 marks a cache cell with no tile drawn yet.
			this.cachedMap[i] = -1;
		}
		// A map smaller than the view is centered in the area.
		this.offsetX = this.areaWidth - this.bannerTimer >> 1;
		this.offsetY = this.areaHeight - this.bannerY >> 1;
		this.bannerAlpha = this.areaX + this.offsetX;
		this.bannerSpeed = this.areaY2 + this.offsetY;
		if (this.backgroundImage2 == null) {
			this.backgroundImage2 = Image.createImage(this.cacheCols * 16, this.cacheRows * 16);
			this.bufferGraphics = this.backgroundImage2.getGraphics();
		}
	}
	
	private void releaseBuffers() {
		this.backgroundImage2 = null;
		this.bufferGraphics = null;
		this.mapData2 = null;
		this.cachedMap = null;
		this.fontImage2 = null;
	}
	
	private void reset2() {
		this.releaseBuffers();
	}
	
	private void scrollTo(int x, int y) {
		// Coordinates wrap into the map, so mapCols and mapHeight must be above 0. Example with 10
		// columns: x -20 becomes 140, tile 8, cache column 8 modulo cacheCols.
		while (x < 0) {
			x += this.mapCols * 16;
		}
		while (y < 0) {
			y += this.mapHeight * 16;
		}
		while (x >= this.mapCols * 16) {
			x -= this.mapCols * 16;
		}
		while (y >= this.mapHeight * 16) {
			y -= this.mapHeight * 16;
		}
		this.hudX2 = x;
		this.hudY2 = y;
		this.scrollX = this.hudX2 / 16;
		this.scrollY = this.hudY2 / 16;
		this.cacheCol = this.scrollX % this.cacheCols;
		this.cacheRow = this.scrollY % this.cacheRows;
		this.redrawTiles();
	}
	
	private void centerOn(final int tileX, final int tileY) {
		// The arguments are pixels, since half the view size in pixels is subtracted to center the
		// point.
		this.scrollTo(tileX - (this.bannerTimer >> 1), tileY - (this.bannerY >> 1));
	}
}
