public final class Board
{
    public static Board instance;
    public static int screenWidth;
    public static int screenHeight;
    public int cursorIndex;
    public int lastHintCode;
    public int currentHint;
    public int itemIndex;
    public int cursorIndex2;
    public int dragActive;
    public int lastFocus;
    public int focusHint;
    public String playerName = " ";
    public String[] itemLabels;
    public int[] bonusTable;
    public int difficulty = 1;
    public int bonus;
    public int bonus2;
    public byte[] buffer = new byte[8];
    public boolean confirmArmed = true;
    public int[] levelTimes = new int[9];
    public int extraX;
    public int bonusCounter;
    public String statusText;
    public int lastColumn = 0;
    public int lastRow = 0;
    public int animY;
    public int digitCount;
    public Sprite player;
    public int actionId;
    public int menuMin;
    public int menuMax;
    public byte[] fontData;
    public String[][] itemTexts;
    public int[][] itemData;
    public int cameraX;
    public int selectedIndex;
    public int focusX;
    public int cellWidth;
    public boolean hasScrollbar;
    public int arrowY;
    public int arrowX;
    public int arrowSpan;
    public int[] columnX;
    public int[] columnWidth2;
    public String[] footerLines;
    public int footerHeight;
    public int[] buttonBounds;
    public int[] colY;
    public int[] colSpeed;
    public boolean isMoving;
    public int itemMode;
    public String[] extraLines;
    public String summary;
    public int[] spawnTable;
    public int iconKind;
    public boolean showHelp;
    public int fadeLevel;
    public int animFrame;
    public boolean animating;
    public boolean cursorMoved;
    public int cursorCell;
    public boolean painted;
    public boolean needsFullRedraw;
    public int gridCols;
    public int headerY;
    public int cellPad;
    public int headerHeight;
    public String title;
    public int itemX;
    public int areaY;
    public int frameHeight;
    public int availHeight;
    public int layoutType;
    public int colBonus;
    public int listX;
    public int listY;
    public int listAreaWidth;
    public int columnWidth;
    public int bossHp;
    public int gridY;
    public int bossPhase;
    public int bossX;
    public int bossY;
    public int bossDir;
    public int bossSpeed;
    public String enteredText;
    public boolean debugMode;
    public int visibleRows;
    public int backScreen;
    public int confirmScreen;
    public int bottomOffset;
    public int bgY;
    public int gemCount;
    public int bgWidth;
    public int bgHeight;
    public int iconSlot;
    public int iconCode;
    public String blankText = " ";
    public String labelSuffix = " ";
    public int lineHeight;

	/**
	 * The low 8 bits of alignment select the layout type and the higher bits a variant, so 257
	 * gives type 1, variant 1.
	 */
	private void layoutItems(int alignment, int cursorId, int backScreen, int confirmScreen) {
		colBonus = alignment >> 8;
		layoutType = alignment & 255;
		selectedIndex = cursorId;
		this.backScreen = backScreen;
		this.confirmScreen = confirmScreen;
		hasScrollbar = false;
		arrowX = 0;
		int space = gridCols;
		if (title != null) {
			drawIcon(0);
			cellPad = screenWidth;
			// The header is 1.5 lines tall; lineHeight 12 gives 18.
			headerHeight = lineHeight + (lineHeight >> 1);
			headerY = space;
			space += headerHeight + 1;
		} else {
			headerY = space;
			headerHeight = 0;
		}
		frameHeight = screenWidth;
		itemX = 0;
		areaY = space;
		availHeight = screenHeight - areaY;
		if (footerLines != null) {
			footerHeight = lineHeight * footerLines.length + 8;
		} else {
			footerHeight = 0;
		}
		buttonBounds = new int[5];
		int contentHeight = availHeight - footerHeight;
		int baseY = areaY;
		boolean widthGrew = false;
		colY = new int[5];
		colSpeed = new int[5];
		switch (layoutType) {
		case 1:
			switch (colBonus) {
			case 0: {
				drawIcon(0);
				cellWidth = lineHeight + 4;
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
				// frameHeight and screenWidth; frameHeight 240 gives a floor of 160.
				listAreaWidth = 6 + widthEnd + 8 + (collision ? 4 + (glyphAdvance(fontData, 0) << 1) : 0);
				if (listAreaWidth < frameHeight - frameHeight / 3) {
					listAreaWidth = frameHeight - frameHeight / 3;
				} else if (listAreaWidth > screenWidth) {
					listAreaWidth = screenWidth;
				}
				columnWidth = cellWidth;
				// Shift binds looser than minus, so this is (frameHeight - listAreaWidth) / 2,
				// which centres the list.
				listX = itemX + (frameHeight - listAreaWidth >> 1);
				visibleRows = contentHeight / cellWidth;
				if (visibleRows >= itemTexts.length) {
					visibleRows = itemTexts.length;
				} else {
					// Parses as (8 + glyph 4 height) * 2, reserving that band above and below the
					// rows.
					visibleRows = (contentHeight - (8 + glyphHeight(fontData, 4) << 1)) / cellWidth;
				}
				visibleRows = 3;
				availHeight = visibleRows * cellWidth + 16 + (glyphHeight(fontData, 4) << 1);
				// With a top margin the box sits at the bottom of the content area; without one it
				// is centred.
				if (gridCols != 0) {
					areaY = baseY + (contentHeight - availHeight);
				} else {
					areaY = baseY + (contentHeight - availHeight >> 1);
				}
				listY = areaY + 8 + glyphHeight(fontData, 4);
				// arrowY holds the scrollbar's x position and arrowX its y position.
				arrowY = listX + listAreaWidth + 7;
				arrowX = listY;
				// The span covers the rows and a 4 px gap between each pair of rows, with no gap
				// after the last row.
				arrowSpan = visibleRows * (columnWidth + 4) - 4;
				break;
			}
			case 1:
				drawIcon(257);
				cellWidth = lineHeight + 4;
				listAreaWidth = 0;
				for (int i = 0; i < itemTexts.length; i++) {
					for (int k = 0; k < itemTexts[i].length; k++) {
						int width = textWidth(itemTexts[i][k]);
						if (listAreaWidth < width) {
							listAreaWidth = width;
						}
					}
				}
				columnWidth = cellWidth;
				listX = itemX + (frameHeight - listAreaWidth >> 1);
				visibleRows = contentHeight / cellWidth;
				if (visibleRows >= itemTexts.length) {
					visibleRows = itemTexts.length;
				} else {
					visibleRows = (contentHeight - (8 + glyphHeight(fontData, 4) << 1)) / cellWidth;
				}
				availHeight = visibleRows * cellWidth;
				areaY = baseY + (contentHeight - availHeight >> 1);
				listY = areaY;
				break;
			default:
				break;
			}
			break;
		case 2: {
			drawIcon(0);
			cellWidth = lineHeight;
			listAreaWidth = frameHeight - 15;
			listX = itemX + 4;
			int lineCount = 0;
			for (int i = 0; i < itemTexts.length; i++) {
				// Only text 0 of each item is rewrapped and kept; any further option texts are
				// dropped.
				itemTexts[i] = wrapText(itemTexts[i][0], listAreaWidth);
				lineCount += itemTexts[i].length;
			}
			int[][] tempValues = new int[lineCount][];
			String[][] tempTexts = new String[lineCount][1];
			int line = 0;
			for (int i = 0; i < itemTexts.length; i++) {
				for (int k = 0; k < itemTexts[i].length; k++) {
					// Every wrapped line shares its source item's itemData row array, so a change
					// made through one line is seen by all lines of that item.
					tempValues[line] = itemData[i];
					tempTexts[line++][0] = itemTexts[i][k];
				}
			}
			itemData = tempValues;
			itemTexts = tempTexts;
			visibleRows = (contentHeight - 8) / cellWidth;
			if (visibleRows >= itemTexts.length) {
				visibleRows = itemTexts.length;
			} else {
				hasScrollbar = true;
			}
			// columnWidth here is the height of all visible rows, used both for centring and as
			// the scrollbar span.
			columnWidth = visibleRows * cellWidth;
			listY = baseY + (contentHeight - columnWidth >> 1);
			if (hasScrollbar) {
				arrowY = itemX + frameHeight - 7;
				arrowX = listY;
				arrowSpan = columnWidth;
			}
			break;
		}
		case 3: {
			drawIcon(0);
			bossSpeed = 0;
			for (int i = 0; i < statusText.length(); i++) {
				int width = textWidth(statusText.substring(i, i + 1));
				if (bossSpeed < width) {
					bossSpeed = width;
				}
			}
			columnWidth = lineHeight << 1;
			listY = baseY + 4;
			bossPhase = bossSpeed + 3;
			bossX = lineHeight;
			// bossPhase is the cell pitch (the widest single character + 3 px) and bossY is the
			// column count. bossY must be at least 1, or the divisions below throw
			// ArithmeticException.
			bossY = (frameHeight - 8) / bossPhase;
			// The row count is rounded up. For 26 characters in 8 columns: 26/8 = 3, and 3*8 < 26,
			// so there are 4 rows. lastRow is 3 and lastColumn is 26%8 - 1 = 1, so the last row
			// holds only columns 0..1.
			bossDir = statusText.length() / bossY;
			lastColumn = statusText.length() % bossY - 1;
			lastRow = statusText.length() / bossY;
			if (bossY * bossDir < statusText.length()) {
				bossDir++;
			}
			bossHp = itemX + (frameHeight - bossY * bossPhase >> 1);
			int gridBottom = areaY + availHeight - (lineHeight << 1) - 4;
			gridY = listY + columnWidth;
			// Centres the grid between the header band and gridBottom. If less than 4 px remain
			// above the grid, the layout is flagged as not fitting.
			gridY += gridBottom - gridY - bossDir * bossX >> 1;
			enteredText = playerName;
			// Starts the cursor on the row after the characters, at column 1.
			selectedIndex = bossY * bossDir + 1;
			if (gridY - 4 < listY + columnWidth)
				widthGrew = true;
			break;
		}
		case 5:
			drawIcon(0);
			columnWidth = (lineHeight << 1) + 8 + 75;
			listY = areaY + (availHeight - columnWidth >> 1) + 4;
			if (availHeight < columnWidth + 8)
				widthGrew = true;
			break;
		case 6: {
			drawIcon(0);
			cellWidth = lineHeight + 4;
			// Row height is the tallest of lineHeight + 4 and the glyphs used as fixed columns
			// below.
			if (cellWidth < glyphHeight(fontData, 11))
				cellWidth = glyphHeight(fontData, 11);
			if (cellWidth < glyphHeight(fontData, 37))
				cellWidth = glyphHeight(fontData, 37);
			if (cellWidth < glyphHeight(fontData, 16))
				cellWidth = glyphHeight(fontData, 16);
			if (cellWidth < glyphHeight(fontData, 9))
				cellWidth = glyphHeight(fontData, 9);
			if (cellWidth < glyphHeight(fontData, 33))
				cellWidth = glyphHeight(fontData, 33);
			visibleRows = (contentHeight - (glyphHeight(fontData, 4) << 1))
					/ cellWidth;
			int textSpace = 0;
			if (visibleRows >= itemTexts.length) {
				visibleRows = itemTexts.length;
			} else {
				textSpace = 7;
				hasScrollbar = true;
			}
			int gapCount = 0;
			// Only itemMode 0 and 1 set gapCount. Any other value leaves it at 0, and the division
			// below throws ArithmeticException.
			switch (itemMode) {
			case 0:
				columnWidth2 = new int[5];
				columnWidth2[0] = glyphAdvance(fontData, 9);
				columnWidth2[1] = maxItemWidth(0);
				columnWidth2[2] = glyphAdvance(fontData, 33);
				columnWidth2[3] = maxItemWidth(1);
				columnWidth2[4] = maxItemWidth(2);
				gapCount = 6;
				break;
			case 1:
				columnWidth2 = new int[5];
				if (isMoving)
					columnWidth2[0] = glyphAdvance(fontData, 11);
				columnWidth2[1] = maxItemWidth(0);
				columnWidth2[2] = glyphAdvance(fontData, 37);
				columnWidth2[3] = maxItemWidth(1);
				columnWidth2[4] = glyphAdvance(fontData, 16);
				gapCount = isMoving ? 6 : 5;
				// Mode 1 uses 5 gaps, or 4 when column 0 stays empty.
				gapCount--;
				break;
			default:
				break;
			}
			// gapCount equal gaps share the width left over after the five columns and an optional
			// 7 px scrollbar. For example, screenWidth 240, widths 10, 80, 12, 50, 30 and 6 gaps
			// give (240 - 182) / 6 = 9, and columnX becomes 9, 28, 117, 138, 197.
			int columnSpan = (screenWidth - (columnWidth2[0] + columnWidth2[1]
					+ columnWidth2[2] + columnWidth2[3] + columnWidth2[4] + (hasScrollbar ? 7
					: 0))) / gapCount;
			if (columnSpan <= 0) {
				// When there is too little room, the gaps shrink to 1 px and one text column
				// (column 3 in mode 0, column 1 in mode 1) takes whatever width remains.
				columnSpan = 1;
				if (itemMode == 0) {
					columnWidth2[3] = screenWidth - (columnWidth2[0] + columnWidth2[1]
									   + columnWidth2[2] + columnWidth2[4] + (hasScrollbar ? 7 : 0) + gapCount);
				}
				if (itemMode == 1) {
					columnWidth2[1] = screenWidth - (columnWidth2[0] + columnWidth2[2]
									   + columnWidth2[3] + columnWidth2[4] + (hasScrollbar ? 7 : 0) + gapCount);
				}
			}
			columnX = new int[5];
			// An empty column 0 gets no leading gap, so column 1 starts one gap from the left.
			if (columnWidth2[0] != 0)
				columnX[0] = columnSpan;
			columnX[1] = columnX[0] + columnWidth2[0] + columnSpan;
			columnX[2] = columnX[1] + columnWidth2[1] + columnSpan;
			columnX[3] = columnX[2] + columnWidth2[2] + columnSpan;
			columnX[4] = columnX[3] + columnWidth2[3] + columnSpan;
			listAreaWidth = frameHeight - columnSpan
					- (hasScrollbar ? textSpace : 0);
			listX = itemX
					+ (frameHeight - (hasScrollbar ? textSpace : 0) - listAreaWidth >> 1);
			columnWidth = cellWidth;
			listY = baseY
					+ (contentHeight - (visibleRows * cellWidth + 4) >> 1);
			arrowY = screenWidth - 7;
			arrowX = listY;
			arrowSpan = visibleRows * cellWidth;
			// Flags the layout as not fitting when a list of 4 or more items shows fewer than 4
			// rows.
			if (itemTexts.length >= 4 && visibleRows < 4)
				widthGrew = true;
			break;
		}
		case 7: {
			drawIcon(0);
			listAreaWidth = screenWidth - 12;
			listX = 8;
			int rowCount = showHelp ? 5 : 3;
			columnWidth2 = new int[rowCount];
			columnWidth2[0] = lineHeight;
			columnWidth2[1] = glyphHeight(fontData, 36);
			columnWidth2[2] = Math.max(lineHeight,
					glyphHeight(fontData, 42));
			if (showHelp) {
				extraLines = wrapText(getLine(77, buffer[bonus - 1]),
						listAreaWidth);
			}
			if (showHelp) {
				columnWidth2[3] = lineHeight * extraLines.length;
				columnWidth2[4] = glyphHeight(fontData, 16);
			}
			int rank = 0;
			iconKind = -1;
			// There are three descending thresholds per level, indexed by bonus * 3. bonus must be
			// 1..8 to stay inside this table, levelTimes and buffer. For bonus 2 the thresholds
			// are 60, 50, 35: a digitCount of 55 passes only 50, giving rank 2 and icon 41.
			int[] thresholds = { 0, 0, 0, 50, 45, 30, 60, 50, 35, 75, 60, 50,
					80, 70, 55, 100, 75, 60, 105, 80, 65, 105, 80, 65, 110, 95,
					75 };
			if (digitCount > thresholds[bonus * 3 + 0]) {
				iconKind = 42;
				rank = 3;
			} else if (digitCount > thresholds[bonus * 3 + 1]) {
				iconKind = 41;
				rank = 2;
			} else if (digitCount > thresholds[bonus * 3 + 2]) {
				iconKind = 40;
				rank = 1;
			}
			// Keeps the best rank reached for the level; a worse result never lowers it.
			levelTimes[bonus - 1] = Math.max(levelTimes[bonus - 1], rank);
			summary = new StringBuffer().append(getLine(76, 0)).append(" ")
					.append(getLine(76, 1 + rank)).toString();
			spawnTable = new int[5];
			spawnTable[0] = listAreaWidth;
			spawnTable[1] = textWidth(summary);
			if (iconKind != -1)
				spawnTable[1] += glyphAdvance(fontData, iconKind) + 4;
			stepAnimation(spawnTable, true);
			int rowsHeight = 0;
			for (int i = 0; i < rowCount; i++) {
				rowsHeight += columnWidth2[i];
			}
			// Spreads the leftover height equally between the rows. Here columnX holds vertical
			// offsets.
			int columnSpan = (availHeight - rowsHeight) / rowCount;
			columnX = new int[rowCount];
			for (int row = 1; row < rowCount; row++) {
				columnX[row] = columnX[row - 1] + columnWidth2[row - 1]
						+ columnSpan;
			}
			columnWidth = availHeight - columnSpan;
			listY = baseY + (columnSpan >> 1);
			widthGrew = columnX[rowCount - 1] + columnWidth2[rowCount - 1] >= availHeight;
			if (!widthGrew && showHelp) {
				int iconsWidth = 0;
				for (int j = 0; j < buffer.length; j++) {
					// Each buffer slot adds its icon's advance plus 4 px: glyph 16 + j when set,
					// glyph 7 when zero. The row is then centred.
					iconsWidth += glyphAdvance(fontData,
							buffer[j] != 0 ? 16 + j : 7) + 4;
				}
				fadeLevel = screenWidth - iconsWidth >> 1;
				animFrame = 0;
			}
			break;
		}
		case 8:
			drawIcon(1);
			bgHeight = 3 * glyphHeight(fontData, 6) >> 1;
			bgWidth = 2 + Math.max(glyphAdvance(fontData, 6),
					textWidth(GameView.readString(iconCode)));
			bottomOffset = 0;
			// Step for the bobbing offset that handleInput bounces between 0 and half of glyph 6's
			// height.
			gemCount = -2;
			bgY = screenHeight - 2 - bgHeight;
			break;
		default:
			break;
		}
		// layout does not fit: retry without the top margin
		if (widthGrew && gridCols != 0) {
			gridCols = 0;
			// Recurses at most once: gridCols is now 0, so the inner call cannot take this branch
			// again.
			layoutItems(alignment, cursorId, backScreen, confirmScreen);
		}
		if (itemTexts != null && selectedIndex >= itemTexts.length) {
			selectedIndex = 0;
		}
		painted = true;
		needsFullRedraw = true;
	}

    private void reset() {
        painted = false;
        gridCols = 0;
        resetMenuState();
        resetScreenState();
        needsFullRedraw = false;
        columnX = null;
        columnWidth2 = null;
        System.gc();
    }

    /**
     * Handles one call's input for the current layout. Returns true after storing a result in
     * focusX, false to stay.
     */
    private boolean handleInput() {
        // Moves are taken only while focusHint is 0. If a held vertical hint stays equal to
        // focusHint for more than 6 calls, focusHint is cleared and menuMax is held at 6, so the
        // move then repeats every call. A zero hint resets the count. lastHintCode, lastFocus and
        // menuMin work the same way horizontally.
        if (currentHint == 0) {
            menuMax = 0;
        } else if (currentHint == focusHint && ++menuMax > 6) {
            focusHint = 0;
            --menuMax;
        }
        if (lastHintCode == 0) {
            menuMin = 0;
        } else if (lastHintCode == lastFocus && ++menuMin > 6) {
            lastFocus = 0;
            --menuMin;
        }
        switch (layoutType) {
            case 1: {
                if (currentHint > 0 && focusHint == 0 && selectedIndex < itemTexts.length - 1) {
                    ++selectedIndex;
                    needsFullRedraw = true;
                } else if (currentHint < 0 && focusHint == 0 && selectedIndex > 0) {
                    --selectedIndex;
                    needsFullRedraw = true;
                }
                // Scrolls just enough to keep the selection visible; with 3 visible rows,
                // selection 5 puts cameraX at 3 or more.
                if (cameraX > selectedIndex) {
                    cameraX = selectedIndex;
                } else if (cameraX < selectedIndex - visibleRows + 1) {
                    cameraX = selectedIndex - visibleRows + 1;
                }
                if (needsFullRedraw && colBonus == 1) {
                    labelSuffix = GameView.getLanguageTable()[selectedIndex][1];
                    GameView.assignSoftKey(5, 0);
                    GameView.assignSoftKey(1, 0);
                    GameView.setSoftKeyCaption(5, blankText);
                    GameView.setSoftKeyCaption(1, labelSuffix);
                }

                // A horizontal move cycles the item's option index in itemData[i][2], wrapping at
                // both ends.
                if (lastHintCode != 0 && lastFocus == 0 && itemTexts[selectedIndex].length > 1) {
                    itemData[selectedIndex][2] += lastHintCode;
                    if (itemData[selectedIndex][2] < 0) {
                        itemData[selectedIndex][2] = itemTexts[selectedIndex].length - 1;
                    } else if (itemData[selectedIndex][2] == itemTexts[selectedIndex].length) {
                        itemData[selectedIndex][2] = 0;
                    }
                    focusX = itemData[selectedIndex][1];
                    needsFullRedraw = true;
                    return true;
                }
                // A negative cursorIndex goes back and a positive one is handled below. Zero, or
                // any drag, only updates labels and animation.
                if (cursorIndex <= 0 || dragActive != 0) {
                    if (cursorIndex >= 0 || dragActive != 0) {
                        if (iconCode >= 0) {
                            // Bits 8..15 of the item's first data word choose the label; 0 falls
                            // back to 14.
                            int labelId = itemData[selectedIndex][0] >> 8 & 255;
                            setLabels(iconSlot, labelId > 0 ? labelId : 14);
                        }
                        needsFullRedraw |= stepAnimation(colY, true);
                        break;
                    }
                    focusX = backScreen;
                    return true;
                }
                // Confirm also steps the option forward, wrapping to 0 after the last.
                if (++itemData[selectedIndex][2] == itemTexts[selectedIndex].length) {
                    itemData[selectedIndex][2] = 0;
                }
                focusX = itemData[selectedIndex][1];
                needsFullRedraw = true;
                return true;
            }
            case 2: {
                if (cursorIndex != 0 && dragActive == 0) {
                    focusX = cursorIndex < 0 ? backScreen : confirmScreen;
                    return true;
                }
                if (currentHint != 0 && focusHint == 0) {
                    cameraX += currentHint;
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (cameraX > itemTexts.length - visibleRows) {
                        cameraX = itemTexts.length - visibleRows;
                    }
                    needsFullRedraw = true;
                }
                break;
            }
            case 3: {
                if (cursorIndex < 0 && dragActive == 0) {
                    focusX = backScreen;
                    return true;
                }
                int column = selectedIndex % bossY;
                int row = selectedIndex / bossY;
                if (lastHintCode != 0 && lastFocus == 0) {
                    // On the action row (row bossDir), a horizontal move jumps straight to the
                    // first or last column.
                    column = row != bossDir ? column + lastHintCode : (lastHintCode > 0 ? bossY - 1 : 0);
                    // Wrapping skips cell 0 of row 0. On the short last row the right edge is
                    // lastColumn instead of bossY - 1.
                    if (column < 0) {
                        column = row == lastRow ? lastColumn : bossY - 1;
                    } else if (column == 0 && row == 0) {
                        column = lastHintCode > 0 ? 1 : bossY - 1;
                    } else if (column >= bossY || column > lastColumn && row == lastRow) {
                        column = row == 0 ? 1 : 0;
                    }
                    cursorMoved = true;
                }
                if (currentHint != 0 && focusHint == 0) {
                    row += currentHint;
                    // Moving onto a blank cell of the short last row skips past that row. Leaving
                    // either end wraps between row 0 and the action row, again avoiding cell 0 of
                    // row 0.
                    if (row == lastRow && column > lastColumn) {
                        row = lastRow + currentHint;
                    } else if (row < 0) {
                        row = bossDir;
                    } else if (column == 0 && row == 0) {
                        row = currentHint > 0 ? 1 : bossDir;
                    } else if (row > bossDir) {
                        row = column == 0 ? 1 : 0;
                    }
                    cursorMoved = true;
                }
                cursorCell = selectedIndex;
                selectedIndex = row * bossY + column;
                if (cursorIndex > 0 && dragActive == 0) {
                    if (selectedIndex >= bossY * bossDir) {
                        // On the action row the left half confirms and the right half deletes the
                        // last character. With 8 columns, columns 0..3 confirm and 4..7 delete.
                        if (selectedIndex < bossY * bossDir + (bossY >> 1)) {
                            focusX = confirmScreen;
                            return true;
                        }
                        if (enteredText.length() > 0) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                    } else if (selectedIndex < statusText.length()) {
                        // The name holds at most 10 characters; at the limit, the new character
                        // replaces the last one.
                        if (enteredText.length() == 10) {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                        }
                        enteredText = new StringBuffer().append(enteredText).append(statusText.substring(selectedIndex, selectedIndex + 1)).toString();
                        enteredText = toSentenceCase(enteredText);
                    }
                    debugMode = true;
                    cursorMoved = true;
                }
                break;
            }
            case 5: {
                if (cursorIndex > 0 && dragActive == 0) {
                    // With confirmArmed set, confirming on value 2 shows message 66 and stays on
                    // this screen.
                    if (confirmArmed && bonus2 == 2) {
                        showDefaultMessage(null, splitLines(66));
                    } else {
                        focusX = confirmScreen;
                        return true;
                    }
                } else {
                    if (cursorIndex < 0 && dragActive == 0) {
                        focusX = backScreen;
                        return true;
                    }
                    if (lastHintCode != 0 && lastFocus == 0) {
                        bonus2 += lastHintCode;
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
                if (cursorIndex > 0 && dragActive == 0) {
                    // For actionId 14, a selection above difficulty is refused with message 47.
                    if (actionId == 14 && selectedIndex > difficulty) {
                        showDefaultMessage(null, splitLines(47));
                        break;
                    }
                    focusX = confirmScreen;
                    return true;
                }
                if (cursorIndex < 0 && dragActive == 0) {
                    focusX = backScreen;
                    return true;
                }
                // While animating, vertical input scrolls the view and leaves the selection
                // unchanged.
                if (animating) {
                    if (currentHint < 0 && focusHint == 0 && cameraX > 0) {
                        --cameraX;
                        needsFullRedraw = true;
                    } else if (currentHint > 0 && focusHint == 0 && cameraX < itemTexts.length - visibleRows) {
                        ++cameraX;
                        needsFullRedraw = true;
                    }
                } else if (currentHint > 0 && focusHint == 0 && selectedIndex < itemTexts.length - 1) {
                    ++selectedIndex;
                    needsFullRedraw = true;
                } else if (currentHint < 0 && focusHint == 0 && selectedIndex > 0) {
                    --selectedIndex;
                    needsFullRedraw = true;
                }
                needsFullRedraw |= stepAnimation(buttonBounds, false);
                needsFullRedraw |= stepAnimation(colY, false);
                break;
            }
            case 7: {
                if (cursorIndex != 0 && dragActive == 0) {
                    focusX = cursorIndex < 0 ? backScreen : confirmScreen;
                    return true;
                }
                // With help shown, the screen is redrawn on every call.
                needsFullRedraw |= showHelp || stepAnimation(spawnTable, true);
                ++animFrame;
                break;
            }
            case 8: {
                if (cursorIndex != 0 && dragActive == 0) {
                    focusX = cursorIndex < 0 ? backScreen : confirmScreen;
                    return true;
                }
                bottomOffset += gemCount;
                if (bottomOffset < 0) {
                    bottomOffset = 0;
                    gemCount *= -1;
                }
                if (bottomOffset > glyphHeight(fontData, 6) >> 1) {
                    bottomOffset = glyphHeight(fontData, 6) >> 1;
                    gemCount *= -1;
                }
                needsFullRedraw = true;
                break;
            }
            default:
                break;
        }
        needsFullRedraw |= stepAnimation(colSpeed, true);
        return false;
    }
}
