import javax.microedition.lcdui.Image;

public final class Board {
    public static Board instance;
    public boolean active;
    public static int screenWidth;
    public static int screenHeight;
    public int actionId;
    public int focusHint;
    public int currentHint;
    public int stage;
    public int lastFocus;
    public int lastHintCode;
    public static final int[] OFFSETS = {8, 8, 8, 2, 2, 2, 2, 2, 7, 7, 7, 7, -6};
    public int state;
    public String[] itemLabels;
    public int lastLevel = -1;
    public int footerValue;
    public int headerRows = 1;
    public int level;
    public int difficulty;
    public byte[] buffer = new byte[8];
    public boolean lastOptionLocked = true;
    public String statusText;
    public int originX = 0;
    public int originY = 0;
    public int cursorWidth;
    public int cursorHeight;
    public int itemCount;
    public Sprite player;
    public int mode;
    public Image backgroundImage;
    public Image overlayImage;
    public Image portraitImage;
    public int arrowBoxHeight;
    public byte[] fontData;
    public Image bgImage;
    public String[][] itemTexts;
    public int[][] itemData;
    public int cameraX;
    public int selectedIndex;
    public int rowHeight;
    public boolean hasScrollbar;
    public int arrowX;
    public int arrowY;
    public int arrowSpan;
    public int[] columnX;
    public int[] columnWidth2;
    public String[] footerLines;
    public int[] footerScroll;
    public int[] itemScroll;
    public int[] titleScroll;
    public int itemMode;
    public String[] extraLines;
    public String summary;
    public int[] summaryScroll;
    public int iconKind;
    public boolean showDetails;
    public int itemX;
    public int animFrame;
    public boolean freeScroll;
    public boolean cursorMoved;
    public int cursorCell;
    public boolean needsFullRedraw;
    public int titleX;
    public int titleY;
    public int titleWidth;
    public int titleHeight;
    public String title;
    public int highlightX;
    public int areaY;
    public int areaWidth;
    public int availHeight;
    public int layoutType;
    public int listStyle;
    public int listX;
    public int listY;
    public int listAreaWidth;
    public int cellWidth;
    public int bossHp;
    public int gridY;
    public int bossPhase;
    public int bossX;
    public int bossY;
    public int bossDir;
    public String enteredText;
    public boolean textChanged;
    public int visibleRows;
    public int arrowOffsetY;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public static boolean hideFrames;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int fontHeight;
    public int fontColor;

    private void drawMenu() {
        if (!this.needsFullRedraw) {
            // Only the cells around the moved cursor are redrawn.
            if (this.cursorMoved) {
                this.cursorMoved = false;
                // bossY is the column count of the grid and must be non-zero. For example, with
                // bossY 8, cursorCell 19 gives col 3, row 2.
                int col = this.cursorCell % this.bossY;
                int row = this.cursorCell / this.bossY;
                // First the box around the new cursor cell is filled. Then the old selection and
                // the 3x3 block around the cursor are painted over it, in this order. Neighbours
                // off the grid are ignored by drawBoardCell, so edge and corner cells need no
                // special case.
                this.drawBoardCell(col, row, true);
                this.drawBoardCell(this.selectedIndex % this.bossY, this.selectedIndex / this.bossY, false);
                this.drawBoardCell(col - 1, row, false);
                this.drawBoardCell(col, row, false);
                this.drawBoardCell(col + 1, row, false);
                this.drawBoardCell(col - 1, row - 1, false);
                this.drawBoardCell(col, row - 1, false);
                this.drawBoardCell(col + 1, row - 1, false);
                this.drawBoardCell(col - 1, row + 1, false);
                this.drawBoardCell(col, row + 1, false);
                this.drawBoardCell(col + 1, row + 1, false);
                // This separator at listY + cellWidth is painted again after the cells around the
                // cursor.
                this.fillRect(0x9C0800, 0, this.listY + this.cellWidth, screenWidth, 1);
                // Entries at or past bossY * bossDir lie below the grid. The turn panel is
                // repainted only when the old or the new position is one of them.
                if (this.selectedIndex >= this.bossY * this.bossDir || this.cursorCell >= this.bossY * this.bossDir) {
                    this.drawTurnPanel();
                }
                if (this.textChanged) {
                    this.textChanged = false;
                    this.drawCounterPanel();
                }
            }
            return;
        }
        // A full repaint covers everything, so the partial-update flags are cleared as well.
        this.needsFullRedraw = false;
        this.cursorMoved = false;
        this.textChanged = false;
        if (this.mode == 17) {
            this.fillRect(0xFFFFFF, 0, 0, screenWidth, screenHeight);
        } else if (this.state != 42) {
            this.drawBackground();
        }
        switch (this.layoutType) {
            case 1:
                // With listStyle 1 the camera starts at 0; otherwise it starts one row above the
                // selection. The clamps then keep the selection on screen. For example, with
                // selectedIndex 7, visibleRows 4 and listStyle 1, cameraX becomes 4. With
                // selectedIndex 0 and another style, cameraX is -1.
                this.cameraX = this.listStyle == 1 ? 0 : this.selectedIndex - 1;
                if (this.cameraX > this.selectedIndex) {
                    this.cameraX = this.selectedIndex;
                } else if (this.cameraX < this.selectedIndex - this.visibleRows + 1) {
                    this.cameraX = this.selectedIndex - this.visibleRows + 1;
                }
                if (this.state == 42) {
                    this.drawSliderPanel(this.areaY, this.availHeight, true);
                }
                if (this.listStyle == 1) {
                    this.fillRect(0xFF9C00, this.highlightX, this.listY + (this.selectedIndex - this.cameraX) * this.rowHeight, this.areaWidth, this.cellWidth);
                } else {
                    this.drawVerticalGauge(this.listX, this.listY + (this.selectedIndex - this.cameraX) * this.rowHeight, this.listAreaWidth, this.cellWidth);
                }
                for (int row = 0; row < this.visibleRows; row++) {
                    // cameraX can be -1 or run past the end, so rows outside itemTexts are skipped
                    // rather than indexed.
                    if (this.cameraX + row >= 0 && this.cameraX + row < this.itemTexts.length) {
                        int rowY = row * this.rowHeight;
                        this.drawIcon(0);
                        if (this.listStyle == 1) {
                            this.drawIcon(this.selectedIndex == row ? 1 : 257);
                        }
                        // The arrow gap appears only for rows with more than one text. The text
                        // area shrinks by that width on both sides.
                        int arrowWidth = this.itemTexts[this.cameraX + row].length > 1 ? this.getGlyphAdvance(this.fontData, 0) + 5 : 0;
                        this.setTextBounds(this.listX + arrowWidth, this.listY + rowY, this.listAreaWidth - (arrowWidth << 1), this.cellWidth);
                        int textX = 0;
                        int textMode = 28682;
                        if (this.cameraX + row == this.selectedIndex) {
                            // A new int[5] restarts the marquee whenever the hint codes differ. In
                            // every other case itemScroll keeps its offset from frame to frame.
                            if (this.currentHint != 0 && this.lastHintCode != this.currentHint
                                    || arrowWidth > 0 && this.focusHint != 0 && this.lastFocus != this.focusHint) {
                                this.itemScroll = new int[5];
                            }
                            // Slot 0 gets the available width and slot 1 gets the text width.
                            // After updateScroll, slot 3 is read back as the x offset.
                            this.itemScroll[0] = this.boxWidth;
                            // Slot 2 of itemData picks which text of the row is shown.
                            this.itemScroll[1] = this.textWidth(this.itemTexts[this.cameraX + row][this.itemData[this.cameraX + row][2]]);
                            this.updateScroll(this.itemScroll, true);
                            textX = this.itemScroll[3];
                            textMode = 28680;
                        }
                        this.drawText(this.itemTexts[this.cameraX + row][this.itemData[this.cameraX + row][2]], textX, 0, this.fontColor, textMode);
                        if (this.cameraX + row == this.selectedIndex && this.itemTexts[this.cameraX + row].length > 1) {
                            this.setTextBounds(this.listX, this.listY + rowY, this.listAreaWidth, this.cellWidth);
                            this.drawSpriteAt(this.bgImage, 4, 1, 0, 8, this.fontData);
                            this.drawSpriteAt(this.bgImage, -4, 1, 2, 9, this.fontData);
                        }
                    }
                }
                this.setTextBounds(this.listX, this.listY, this.listAreaWidth, this.visibleRows * this.rowHeight);
                if (this.cameraX > 0) {
                    this.drawSpriteAt(this.bgImage, 0, -5 - this.getGlyphHeight(this.fontData, 4), 4, 2, this.fontData);
                }
                if (this.cameraX < this.itemTexts.length - this.visibleRows) {
                    this.drawSpriteAt(this.bgImage, 0, 4 + this.getGlyphHeight(this.fontData, 6), 6, 6, this.fontData);
                }
                if (this.hasScrollbar) {
                    this.drawIconButton(this.selectedIndex, this.itemTexts.length - 1, this.arrowX, this.arrowY, this.arrowSpan);
                }
                break;
            case 2:
                this.drawSliderPanel(this.titleY, this.availHeight + this.titleHeight + 1, true);
                this.setTextBounds(this.listX, this.listY, this.listAreaWidth, this.cellWidth);
                this.drawIcon(256);
                for (int row = 0; row < this.visibleRows; row++) {
                    // Rows are indexed without a bounds check. cameraX + visibleRows must not
                    // exceed itemTexts.length.
                    this.drawText(this.itemTexts[this.cameraX + row][this.itemData[this.cameraX + row][2]], 1, row * this.rowHeight, this.fontColor, this.visibleRows == 1 ? 2 : 0);
                }
                if (this.hasScrollbar) {
                    this.drawIconButton(this.cameraX, this.itemTexts.length - this.visibleRows, this.arrowX, this.arrowY, this.arrowSpan);
                }
                break;
            case 3: {
                this.drawSliderPanel(this.titleY, this.availHeight + this.titleHeight + 1, false);
                this.drawCounterPanel();
                int col = this.selectedIndex % this.bossY;
                int row = this.selectedIndex / this.bossY;
                if (row < this.bossDir) {
                    this.setTextBounds(this.bossHp + col * this.bossPhase, this.gridY + row * this.bossX, this.bossPhase, this.bossX);
                    this.drawSpriteAt(this.bgImage, 0, 1, 8, 10, this.fontData);
                }
                for (int y = 0; y < this.bossDir; y++) {
                    for (int x = 0; x < this.bossY; x++) {
                        this.drawBoardCell(x, y, false);
                    }
                }
                this.drawTurnPanel();
                break;
            }
            case 5: {
                this.drawSliderPanel(this.titleY, this.availHeight + this.titleHeight + 1, true);
                this.setTextBounds(0, this.listY, screenWidth, this.cellWidth);
                // This centres the 75-pixel portrait. For example, screenWidth 176 gives 50.
                int portraitX = screenWidth - 75 >> 1;
                int portrait = this.difficulty;
                // When the last option is locked, option 2 shows frame 3 and takes that frame's
                // text as well.
                if (this.lastOptionLocked && portrait == 2) {
                    portrait = 3;
                }
                // Each frame of portraitImage is 75 wide, at source x portrait * 75. The frame
                // strips and side pieces are cut from the fixed source rectangles below.
                this.drawImageClipped(this.portraitImage, portrait * 75, 0, 75, 75, portraitX, this.boxY);
                this.drawImageClipped(this.portraitImage, 0, 75, 93, 9, portraitX - 9, this.boxY - 9);
                this.drawImageClipped(this.portraitImage, 93, 75, 93, 9, portraitX - 9, this.boxY + 75);
                this.drawImageClipped(this.portraitImage, 300, 0, 9, 75, portraitX - 9, this.boxY);
                this.drawImageClipped(this.portraitImage, 309, 0, 9, 75, portraitX + 75, this.boxY);
                this.drawIcon(0);
                int arrowWidth = this.getGlyphAdvance(this.fontData, 0);
                this.setTextBounds(arrowWidth, this.boxY + 75 + 8, screenWidth - (arrowWidth << 1), this.fontHeight << 1);
                String[] lines = this.wrapText(this.splitLines(59)[portrait], this.boxWidth);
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
                // The left arrow is hidden at difficulty 0 and the right arrow at 2, so the range
                // is 0..2.
                if (this.difficulty > 0) {
                    this.drawSpriteAt(this.bgImage, -arrowWidth + arrowGap, 0, 0, 8, this.fontData);
                }
                if (this.difficulty < 2) {
                    this.drawSpriteAt(this.bgImage, arrowWidth - arrowGap, 0, 2, 9, this.fontData);
                }
                break;
            }
            case 6:
                if (!this.freeScroll) {
                    if (this.cameraX > this.selectedIndex) {
                        this.cameraX = this.selectedIndex;
                    } else if (this.cameraX < this.selectedIndex - this.visibleRows + 1) {
                        this.cameraX = this.selectedIndex - this.visibleRows + 1;
                    }
                }
                // In itemMode 1 the camera keeps one row of context above and below the selection,
                // except at the first and last item.
                if (this.itemMode == 1) {
                    if (this.cameraX == this.selectedIndex && this.cameraX > 0) {
                        this.cameraX = this.selectedIndex - 1;
                    } else if (this.cameraX == this.selectedIndex - this.visibleRows + 1 && this.selectedIndex < this.itemData.length - 1) {
                        this.cameraX = this.selectedIndex - this.visibleRows + 2;
                    }
                }
                this.drawSliderPanel(this.titleY, this.availHeight + this.titleHeight + 1, true);
                // The gauge is drawn only while the selection is on screen. With freeScroll the
                // camera may move away from it.
                if (this.selectedIndex >= this.cameraX && this.selectedIndex < this.cameraX + this.visibleRows) {
                    this.drawVerticalGauge(this.listX, this.listY + (this.selectedIndex - this.cameraX) * this.rowHeight, this.listAreaWidth, this.cellWidth);
                }
                for (int row = 0; row < this.visibleRows; row++) {
                    int rowY = row * this.rowHeight;
                    this.drawIcon(0);
                    switch (this.itemMode) {
                        case 0:
                            this.drawIcon(0);
                            if (this.cameraX + row == this.selectedIndex && this.lastLevel >= 0) {
                                this.setTextBounds(this.columnX[0], this.listY + rowY, this.columnWidth2[0], this.cellWidth);
                                this.drawSpriteAt(this.bgImage, 0, 0, 9 + this.lastLevel, 10, this.fontData);
                            }
                            this.setTextBounds(this.columnX[1], this.listY + rowY, this.columnWidth2[1], this.cellWidth);
                            this.drawText(this.itemTexts[this.cameraX + row][0], 0, 0, this.fontColor, 4105);
                            this.setTextBounds(this.columnX[2], this.listY + rowY, this.columnWidth2[2], this.cellWidth);
                            this.drawSpriteAt(this.bgImage, 0, 0, 33 + this.itemData[this.cameraX + row][2], 10, this.fontData);
                            this.setTextBounds(this.columnX[3], this.listY + rowY, this.columnWidth2[3], this.cellWidth);
                            this.drawText(this.clipText(this.itemTexts[this.cameraX + row][1], this.boxWidth + this.columnWidth2[4] - this.textWidth(this.itemTexts[this.cameraX + row][2])), 0, 0, this.fontColor, 4104);
                            this.setTextBounds(this.columnX[4], this.listY + rowY, this.columnWidth2[4], this.cellWidth);
                            this.drawText(this.itemTexts[this.cameraX + row][2], 0, 0, this.fontColor, 4105);
                            break;
                        case 1: {
                            if (this.columnWidth2[0] != 0) {
                                this.setTextBounds(this.columnX[0], this.listY + rowY, this.columnWidth2[0], this.cellWidth);
                                if (this.selectedIndex > this.headerRows && this.cameraX + row == this.selectedIndex) {
                                    this.drawSpriteAt(this.bgImage, 0, 0, 11, 10, this.fontData);
                                }
                            }
                            this.setTextBounds(this.columnX[1], this.listY + rowY, this.columnWidth2[1], this.cellWidth);
                            // For rows past headerRows, boxWidth grows by the widths of columns
                            // 2–4 before it is stored as the scroll width.
                            if (this.cameraX + row > this.headerRows) {
                                this.drawIcon(256);
                                this.boxWidth += this.columnWidth2[2] + this.columnWidth2[3] + this.columnWidth2[4];
                            }
                            int textX = 0;
                            if (this.cameraX + row == this.selectedIndex) {
                                if (this.currentHint != 0 && this.lastHintCode != this.currentHint) {
                                    this.itemScroll = new int[5];
                                }
                                this.itemScroll[0] = this.boxWidth;
                                this.itemScroll[1] = this.textWidth(this.itemTexts[this.cameraX + row][0]);
                                textX = this.itemScroll[3];
                            }
                            this.drawText(this.itemTexts[this.cameraX + row][0], textX, 0, this.fontColor, 28680);
                            if (this.itemTexts[this.cameraX + row][1] != null) {
                                this.setTextBounds(this.columnX[2], this.listY + rowY, this.columnWidth2[2], this.cellWidth);
                                // Only the low 4 bits are used, so the glyph lies in 36..51.
                                this.drawSpriteAt(this.bgImage, 0, 0, 36 + (this.itemData[this.cameraX + row][0] & 0xf), 10, this.fontData);
                                this.setTextBounds(this.columnX[3], this.listY + rowY, this.columnWidth2[3], this.cellWidth);
                                this.drawText(this.itemTexts[this.cameraX + row][1], 0, 0, this.fontColor, 4105);
                                // A negative value in slot 2 means no glyph in column 4.
                                if (this.itemData[this.cameraX + row][2] >= 0) {
                                    this.setTextBounds(this.columnX[4], this.listY + rowY, this.columnWidth2[4], this.cellWidth);
                                    this.drawSpriteAt(this.bgImage, 0, 0, 16 + this.itemData[this.cameraX + row][2], 10, this.fontData);
                                }
                            }
                            if (!this.freeScroll && this.selectedIndex >= this.cameraX && this.selectedIndex < this.cameraX + this.visibleRows) {
                                // This centres the arrow box in the row, plus one pixel. For
                                // example, rowHeight 20 and arrowBoxHeight 10 give an offset of 6.
                                this.setTextBounds(this.columnX[0], this.listY + (this.selectedIndex - this.cameraX) * this.rowHeight + (this.rowHeight - this.arrowBoxHeight >> 1) + 1, this.columnWidth2[0], this.arrowBoxHeight);
                                if (this.selectedIndex > 0) {
                                    this.drawSpriteAt(this.bgImage, 0, -this.boxHeight - 1, 4, 6, this.fontData);
                                }
                                if (this.selectedIndex < this.itemTexts.length - 1) {
                                    this.drawSpriteAt(this.bgImage, 0, this.boxHeight + 1, 6, 2, this.fontData);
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
                if (this.hasScrollbar) {
                    if (this.freeScroll) {
                        this.drawIconButton(this.cameraX, this.itemTexts.length - this.visibleRows, this.arrowX, this.arrowY, this.arrowSpan);
                        break;
                    }
                    this.drawIconButton(this.selectedIndex, this.itemTexts.length - 1, this.arrowX, this.arrowY, this.arrowSpan);
                }
                break;
            case 7: {
                this.drawSliderPanel(this.titleY, this.availHeight + this.titleHeight + 1, true);
                this.drawIcon(0);
                this.setTextBounds(this.listX, this.listY + this.columnX[0], this.listAreaWidth, this.columnWidth2[0]);
                this.drawText(this.splitLines(72)[0] + " " + this.level, 0, 0, this.fontColor, 10);
                this.setTextBounds(this.listX, this.listY + this.columnX[1], this.listAreaWidth, this.columnWidth2[1]);
                // The glyph, a 4-pixel gap and "xN" are centred together. For example, boxWidth
                // 120, advance 12 and text width 20 give countX (120 - 36) >> 1 = 42.
                int countX = this.boxWidth - (this.getGlyphAdvance(this.fontData, 36) + 4 + this.textWidth("x" + this.itemCount)) >> 1;
                this.drawSpriteAt(this.bgImage, countX, 0, 36, 8, this.fontData);
                this.drawText("x" + this.itemCount, countX + this.getGlyphAdvance(this.fontData, 36) + 4, 0, this.fontColor, 8);
                this.setTextBounds(this.listX, this.listY + this.columnX[2], this.listAreaWidth, this.columnWidth2[2]);
                this.drawText(this.summary, this.summaryScroll[3], 0, this.fontColor, 24584);
                // An iconKind of -1 means no icon. Otherwise the icon is right-aligned to the end
                // of the scrolled summary text.
                if (this.iconKind != -1) {
                    this.drawSpriteAt(this.bgImage, this.summaryScroll[3] + this.summaryScroll[1] - this.getGlyphAdvance(this.fontData, this.iconKind), 0, this.iconKind, 24584, this.fontData);
                }
                if (this.showDetails) {
                    this.setTextBounds(this.listX, this.listY + this.columnX[3], this.listAreaWidth, this.columnWidth2[3]);
                    this.drawLines(this.extraLines, 0, 0, this.fontColor, 10);
                }
                if (this.showDetails) {
                    int x = this.itemX;
                    for (int k = 0; k < this.buffer.length; k++) {
                        // Each byte of buffer gets glyph 16 + k when it is non-zero, and glyph 7
                        // when it is zero.
                        int width = this.getGlyphAdvance(this.fontData, this.buffer[k] != 0 ? 16 + k : 7) + 4;
                        // The entry for the current level blinks.
                        if (k != this.level - 1 || !this.showDetails || this.animFrame % 10 >= 5) {
                            this.setTextBounds(x, this.listY + this.columnX[4], width, this.columnWidth2[4]);
                            this.drawSpriteAt(this.bgImage, 0, 0, this.buffer[k] != 0 ? 16 + k : 7, 10, this.fontData);
                        }
                        // x advances even when the entry is hidden, so the other entries do not
                        // shift while it blinks.
                        x += width;
                    }
                }
                break;
            }
            case 8:
                this.setTextBounds(0, this.panelY, this.panelWidth, this.panelHeight);
                this.drawSpriteAt(this.bgImage, 0, this.arrowOffsetY, 6, 2, this.fontData);
                break;
            default:
                break;
        }
        this.drawTitle(this.title, this.titleX, this.titleY, this.titleWidth, this.titleHeight, false);
        if (this.footerLines != null) {
            this.drawIcon(0);
            // The footer takes what is left after the list rows and twice the top margin. For
            // example, availHeight 200, 8 rows of 20 and a margin of 6 leave 28.
            int footerHeight = this.availHeight - this.visibleRows * this.rowHeight - ((this.listY - this.areaY) << 1);
            this.setTextBounds(this.listX, this.areaY + this.availHeight - footerHeight, this.areaWidth - (this.listX << 1), footerHeight);
            this.drawText("" + this.footerValue, 0, 0, this.fontColor, 9);
            // The footer text width is reduced by the width of the number plus 8, so the scrolling
            // lines stay clear of it.
            this.boxWidth -= this.textWidth("" + this.footerValue) + 8;
            this.footerScroll[0] = this.boxWidth;
            this.footerScroll[1] = this.textWidth(this.footerLines[0]);
            this.drawLines(this.footerLines, this.footerScroll[3], 0, this.fontColor, 24584);
            this.fillRect(0x9C0800, 0, this.boxY, screenWidth, 1);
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
        if (this.overlayImage != null) {
            // The overlay shares the background's y and is centred on its own width.
            this.drawImage(this.overlayImage, screenWidth - this.overlayImage.getWidth() >> 1, imageY);
        }
    }

    private void drawTitle(String text, int x, int y, int width, int height, boolean centered) {
        if (text != null) {
            this.drawIcon(0);
            this.setTextBounds(x, y, width, height);
            if (centered) {
                this.drawText(text, 0, 0, this.fontColor, 4106);
            } else {
                this.titleScroll[0] = this.boxWidth;
                this.titleScroll[1] = this.textWidth(text);
                this.updateScroll(this.titleScroll, true);
                this.drawText(text, this.titleScroll[3], 0, this.fontColor, 4104);
            }
            // After the title is drawn, the box becomes a 1-pixel underline below the text. Its
            // width is width - 60, but never narrower than the title.
            this.boxY += (this.boxHeight - this.fontHeight >> 1) + this.fontHeight;
            this.boxHeight = 1;
            this.boxWidth = width - 60;
            int titleTextWidth = this.textWidth(text);
            if (this.boxWidth < titleTextWidth) {
                this.boxWidth = titleTextWidth;
            }
            this.boxX = (this.boxX + (width - this.boxWidth)) >> 1;
            int arrowWidth = this.getGlyphAdvance(this.fontData, 43);
            this.drawSpriteAt(this.bgImage, -arrowWidth, 0, 43, 8, this.fontData);
            this.drawSpriteAt(this.bgImage, arrowWidth, 0, 44, 9, this.fontData);
            this.fillRect(0xFFFFFF, this.boxX, this.boxY, this.boxWidth, 1);
        }
    }

    public final void drawSliderPanel(int worldY, int height, boolean bImageMirror) {
        this.setTextBounds(0, worldY, screenWidth, height);
        this.fillRect(0xEE1111, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        // The advance of glyph 25 must be positive, or this loop never ends.
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            if (!hideFrames) {
                this.drawSpriteAt(this.bgImage, i, 0, 25, 0, this.fontData);
            }
            this.drawSpriteAt(this.bgImage, i, 0, 31, 4, this.fontData);
        }
        if (bImageMirror) {
            int gradTop = worldY + this.getGlyphHeight(this.fontData, 25);
            // The gradient height excludes glyph 31's height twice.
            int gradHeight = height - (this.getGlyphHeight(this.fontData, 31) << 1);
            // The gradient is drawn in 16 bands. Each band's bottom is computed exactly as the
            // next band's top, so the bands meet without gaps or overlap.
            for (int i = 0; i < 16; i++) {
                int color = blendColor(0xF4020F, 0xCB0000, scaleValue(i, 16, 256));
                int top = scaleValue(i, 16, gradHeight);
                int bottom = scaleValue(i + 1, 16, gradHeight);
                this.fillRect(color, 0, gradTop + top, screenWidth, bottom - top);
            }
        }
    }

    private void drawVerticalGauge(int worldX, int worldY, int maxValue, int height) {
        this.setTextBounds(worldX, worldY, maxValue, height);
        int width = this.getGlyphAdvance(this.fontData, 13);
        // Ceiling division, so the segments cover the full width. For example, width 100 with
        // 12-pixel segments gives 9. The glyph width must be non-zero.
        int segmentCount = this.listAreaWidth / width;
        if (this.listAreaWidth % width != 0) {
            segmentCount++;
        }
        for (int index = 0; index < segmentCount; index++) {
            int posX = scaleValue(index, segmentCount, this.listAreaWidth);
            int glyph = 14;
            if (index == 0) {
                glyph--;
            } else if (index == segmentCount - 1) {
                glyph++;
                // The last segment is pinned to the right edge, so it ends exactly at
                // listAreaWidth. Glyph 13 is the first cap, 15 the last, and 14 fills between.
                posX = this.listAreaWidth - width;
            }
            this.drawSpriteAt(this.bgImage, posX, 1, glyph, 8, this.fontData);
        }
    }

    private void drawCounterPanel() {
        this.setTextBounds(0, this.areaY, screenWidth, this.cellWidth);
        this.fillRect(0xEE1111, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            this.drawSpriteAt(this.bgImage, i, 0, 25, 0, this.fontData);
        }
        this.drawIcon(0);
        String prompt = this.splitLines(70)[0] + " " + this.enteredText;
        // The prompt starts at bossHp. It moves left only when it is too wide to end at the screen
        // edge.
        int offsetX = screenWidth - this.textWidth(prompt);
        if (offsetX > this.bossHp) {
            offsetX = this.bossHp;
        }
        this.setTextBounds(offsetX, this.listY, screenWidth, this.cellWidth);
        this.drawText(
                prompt + ((this.enteredText.length() < 10) ? "_" : ""),
                0, 1, this.fontColor, 8);
    }

    private void drawBoardCell(int col, int row, boolean skipDraw) {
        // Coordinates off the grid are ignored. This lets callers pass neighbours of edge cells
        // without checking.
        if (col < 0 || col >= this.bossY || row < 0 || row >= this.bossDir) {
            return;
        }
        // This is the inverse of the col/row split used for selectedIndex and cursorCell, so i
        // matches those indices.
        int i = row * this.bossY + col;
        int x = col * this.bossPhase;
        int y = row * this.bossX;
        this.setTextBounds(this.bossHp + x, this.gridY + y, this.bossPhase, this.bossX);
        if (skipDraw) {
            this.boxWidth = this.getGlyphAdvance(this.fontData, 8) + 2;
            this.boxHeight = this.getGlyphHeight(this.fontData, 8) + 2;
            this.boxX -= (this.boxWidth - this.bossPhase) >> 1;
            this.boxY -= (this.boxHeight - this.bossX) >> 1;
            this.fillRect(0xEE1111, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            return;
        }
        if (i == this.selectedIndex) {
            this.drawSpriteAt(this.bgImage, 0, 1, 8, 10, this.fontData);
        }
        // Each cell shows one character of statusText. Cells past its length draw nothing.
        if (i < this.statusText.length()) {
            this.drawIcon(0);
            // Bit 0x1000 is added only for the selected cell.
            int textMode = 0xA | (i == this.selectedIndex ? 0x1000 : 0);
            this.drawText(
                    this.statusText.substring(i, i + 1), 1, 1, this.fontColor, textMode);
        }
    }

    private void drawTurnPanel() {
        this.setTextBounds(0, this.areaY + this.availHeight - this.cellWidth, screenWidth, this.cellWidth);
        this.fillRect(0xEE1111, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        for (int i = 0; i < screenWidth; i += this.getGlyphAdvance(this.fontData, 25)) {
            this.drawSpriteAt(this.bgImage, i, 0, 31, 4, this.fontData);
        }
        this.drawIcon(0);
        this.fillRect(0x9C0800, 0, this.listY + this.cellWidth, screenWidth, 1);
        this.fillRect(0x9C0800, 0, this.areaY + this.availHeight - this.cellWidth, screenWidth, 1);
        this.fillRect(0x9C0800, screenWidth >> 1, this.areaY + this.availHeight - this.cellWidth, 1, this.cellWidth);

        boolean playerTurn = false;
        boolean bossTurn = false;
        // The first bossY >> 1 entries past the grid set bossTurn, and the rest set playerTurn.
        // For example, with bossY 8 and bossDir 4, the grid holds indices 0..31, indices 32..35
        // set bossTurn and 36 and up set playerTurn.
        if (this.selectedIndex >= this.bossY * this.bossDir) {
            if (this.selectedIndex < this.bossY * this.bossDir + (this.bossY >> 1)) {
                bossTurn = true;
            } else {
                playerTurn = true;
            }
        }

        this.setTextBounds(screenWidth >> 1, this.areaY + this.availHeight - this.cellWidth, screenWidth >> 1, this.cellWidth);
        this.drawIcon(0);
        if (playerTurn) {
            int textWidth = this.textWidth(this.splitLines(56)[0]);
            // The highlight is as wide as the first character of the label.
            int highlight = this.textWidth(this.splitLines(56)[0].substring(0, 1));
            this.drawSpriteClipped(this.bgImage, 0, 1, 8, this.fontData, 26, this.boxX + ((this.boxWidth - textWidth) >> 1), this.boxY, highlight, this.boxHeight);
        }
        this.drawText(this.splitLines(56)[0], 0, 1, this.fontColor, 0xA);

        this.setTextBounds(0, this.areaY + this.availHeight - this.cellWidth, screenWidth >> 1, this.cellWidth);
        this.drawIcon(0);
        if (bossTurn) {
            int textWidth = this.textWidth(this.splitLines(57)[0]);
            int highlight = this.textWidth(this.splitLines(57)[0].substring(0, 1));
            this.drawSpriteClipped(this.bgImage, 0, 1, 8, this.fontData, 26, this.boxX + ((this.boxWidth - textWidth) >> 1), this.boxY, highlight, this.boxHeight);
        }
        this.drawText(this.splitLines(57)[0], 0, 1, this.fontColor, 0xA);
    }

    private void resetMenuState() {
        this.cameraX = 0;
        this.itemTexts = null;
        this.itemData = null;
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
        // Only itemData is tested for null. itemTexts must be null exactly when itemData is, as
        // resetMenuState leaves them.
        if (this.itemData != null) {
            oldCount = this.itemData.length;
        } else {
            oldCount = 0;
        }
        // Both arrays are rebuilt one slot larger on every append, so adding n items costs O(n²)
        // copies. Existing rows are shared, not copied.
        String[][] newItemTexts = new String[oldCount + 1][];
        int[][] newItemData = new int[oldCount + 1][];
        int i = 0;
        while (i < oldCount) {
            newItemData[i] = this.itemData[i];
            newItemTexts[i] = this.itemTexts[i];
            i++;
        }
        newItemTexts[i] = label;
        // Slot layout is {id, offsetX, momentum}. Slot 2 is what getSelectedItemKind and the text
        // pickers read.
        newItemData[i] = new int[]{id, offsetX, momentum};
        this.itemTexts = newItemTexts;
        this.itemData = newItemData;
    }

    private int getSelectedItemKind() {
        return this.itemData[this.selectedIndex][2];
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
        this.drawSprite(this.bgImage, viewOffsetY, viewOffsetX, 5, this.fontData);
        this.drawSprite(this.bgImage, viewOffsetY, viewOffsetX + layer - capHeight, 3,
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
}
