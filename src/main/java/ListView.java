import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Scrollable menu/list renderer with focus, text wrapping and
 *  two layouts.
 *  
 *  <p> Hosts a collection of menu rows, each carrying its own icon array,
 *  label, and value. Supports two layout modes: a menu of focusable rows
 *  (icon plus single-line label, with marquee for long labels) and a
 *  free-scrolling list whose labels wrap across multiple lines when they
 *  exceed the column width. Title row is optional and styled separately
 *  from regular items.
 */
public final class ListView {
    /** Layout mode: one focusable row per item, moved through with up/down. */
    private final static int LAYOUT_GRID   = 0;
    /** Layout mode: wrapped text that scrolls freely with up/down. */
    private final static int LAYOUT_LIST   = 1;
    
    /** Scroll arrow strip: the upper half is the up arrow, the lower half the down arrow. */
    private static Image arrowImage;
    /** Arrow height including inset. Computed once as (arrowImage.height >> 1) + 2. */
    private static int arrowHeight;
    /** Space reserved below the items for the down arrow. Equals arrowHeight. */
    private static int arrowMargin;
    /** Current scrolling action: 0 (idle), 1 (down), 2 (up). */
    private int scrollDirection;
    /** Current vertical scroll offset within item viewport. */
    private int scrollPos;
    /** Elapsed time not yet turned into scroll steps, carried from frame to frame. */
    private int scrollRemainder;
    /** Total height of all items after layout. */
    private int contentHeight;
    /** Arrow X position (centered horizontally). */
    private int upArrowX;
    /** Arrow Y position for up arrow. */
    private int upArrowY;
    /** Arrow Y position for down arrow. */
    private int downArrowY;
    /** Scroll key phase: 0 = key just pressed, 1 = scrolling, 2 = stop requested. */
    private int scrollPhase;
    
    /** Working marquee offset shared by the title and item marquees. Ranges from -25 upward. */
    private int marqueeOffset;
    /** Working marquee direction: 1 = offset increasing, 0 = offset decreasing. */
    private int marqueeDirection;
    /** Working marquee timer in milliseconds, decremented each update(). */
    private int marqueeTimer;
    
    /** Default title font. */
    private static TextLabel titleFontDefault;
    /** Default list font. */
    private static TextLabel listFontDefault;
    /** Default grid font. */
    private static TextLabel gridFontDefault;
    
    /** Title font for this instance (may equal titleFontDefault). */
    private TextLabel titleFont;
    /** Title font line height. */
    private int titleFontHeight;
    /** Text font for list mode. */
    private TextLabel listFont;
    /** List font line height. */
    private int listFontHeight;
    /** Text font for grid mode and choice labels. */
    private TextLabel gridFont;
    /** Grid font line height. */
    private int gridFontHeight;
    
    /** MIDP font used for wrapping when no TextLabel font is used. */
    private static Font measureFallbackFont;
    /** Font used during text wrapping; cleared when wrapping is done. */
    private static TextLabel activeMeasureFont;
    
    /** When true, the title bar is placed at altClipX/altClipY and spans the screen width. */
    private boolean altLayout;
    /** When true, the title bar background is filled with titleBgColor. */
    private boolean showHeader;
    
    /** Title row background color (used when showHeader is true). */
    private int titleBgColor;
    /** Secondary color set by some styles. */
    private int shadowColor;
    /** Item text color. */
    private int textColor;
    
    /** Horizontal padding of the item area (pixels). */
    private int horizontalPad;
    /** Vertical padding above and below the items (pixels). */
    private int verticalPad;
    
    /** Title bar X origin when altLayout is set. */
    private int altClipX;
    /** Title bar Y origin when altLayout is set. */
    private int altClipY;
    /** Screen width. */
    private int screenWidth;
    /** Screen height. */
    private int screenHeight;
    /** Soft key bar height. */
    private int softKeyBarHeight;
    
    /** Current layout mode. LAYOUT_GRID or LAYOUT_LIST. */
    private int layoutMode;
    /** Top of the menu area. */
    private int areaTop;
    /** Menu area width. */
    private int areaWidth;
    /** Menu area height available for items. */
    private int areaHeight;
    
    /** Total item count in this menu. */
    private int itemCount;
    
    /** Flag raised when handleKey() or user action detects a commit. Cleared by update() to consume. */
    private boolean resultReady;
    
    /** Result payload: [type, data] where type=1 (item selected, data = item value) or 0 (key passed on, data = key code). */
    private final int[] resultData = new int[2];
    
    /** Soft key mapping: [0] confirms the focused row, [1] is passed on; -1 == unbound. */
    private final int[] softKeys = new int[2];
    
    /** True when a title text or title icon has been set via setTitle(). */
    private boolean hasTitle;
    /** Title alignment flags; bit 1 centers the title. */
    private int titleAlign;
    /** Marquee offset for title text when it exceeds bounds. */
    private int titleMarqueeOffset;
    /** Marquee direction for title text. */
    private int titleMarqueeDirection;
    /** Marquee timer for title text in milliseconds. */
    private int titleMarqueeTimer;
    /** Title string until layout moves it into titleLines. */
    private String titleText;
    /** Title lines; only the first one is drawn. */
    private String[] titleLines;
    /** Title icon, if any. */
    private Image titleIcon;
    /** Horizontal pixel offset for title center alignment. */
    private int titleTextOffset;
    /** Total title bar height including padding. */
    private int titleBarHeight;
    /** Width of title text region including horizontal padding. */
    private int titleTextWidth;
    /** Width of title icon region including padding. */
    private int titleIconWidth;
    
    /** Left edge of the item area; equals horizontalPad. */
    private int innerLeft;
    /** Top of the item viewport. Adjusted for arrows. */
    private int innerTop;
    /** Item area width (areaWidth minus side padding). */
    private int innerWidth;
    /** Item viewport height (viewport for scrolling). */
    private int innerHeight;
    
    /** Layout flags: bit 1 centers rows horizontally, bit 2 centers short content vertically. */
    private int layoutFlags;
    
    /** Item type per row; -1 marks an empty slot. Types 4 and 5 cycle through choices, type 5 also draws the current choice. */
    private int[] itemTypes;
    /** Flat bounds per row: [x, y, width, height] consecutively; length = itemCount * 4. */
    private int[] itemBounds;
    /** Per-row number of text lines that sit beside the icon (list mode). */
    private int[] itemLineCounts;
    /** Per-row label column width including trailing padding. */
    private int[] itemTextWidths;
    /** Per-row icon column width including trailing padding. */
    private int[] itemIconWidths;
    /** Per-row icon images, indexed 0 normal, 1 focused, 2 disabled, 3 first choice selected. */
    private Image[][] itemImages;
    /** Per-row label string until layout, or null if empty. */
    private String[] itemLabels;
    /** Per-row label lines produced by layout. */
    private String[][] itemWrappedLines;
    /** Currently focused row index. -1 if none focused. */
    private int focusIndex;
    /** Per-row disabled flag (0 = enabled, 1 = disabled). Length = itemCount. */
    private int[] itemDisabled;
    /** Per-row selection value, returned to observer on commit. */
    private int[] itemValues;
    
    /** Visible row count in grid mode (innerHeight / rowHeight). Unused in list mode. */
    private int visibleRows;
    /** Height of one grid row including padding. Grid mode only. */
    private int rowHeight;
    
    /** Marquee offset for current item label (list mode marquee). */
    private int itemMarqueeOffset;
    /** Marquee direction for current item. */
    private int itemMarqueeDirection;
    /** Marquee timer for current item in milliseconds. */
    private int itemMarqueeTimer;
    
    /** Per-row width of the choice label column. */
    private int[] itemChoiceLabelWidths;
    /** Per-row width of the choice icon column. */
    private int[] itemChoiceIconWidths;
    /** Per-row current choice index (0 to choiceCounts[i]-1). */
    private int[] itemChoiceIndex;
    /** Per-row total choice count. */
    private int[] itemChoiceCounts;
    /** Per-row choice labels, one per choice. */
    private String[][] itemChoiceLabels;
    /** Per-row choice icons, one per choice. */
    private Image[][] itemChoiceImages;

    // ----- static configuration -----
    
    /** Installs the default fonts applied by initialize(). A null slot leaves that font unchanged there. */
    public static void setFonts(TextLabel title, TextLabel list, TextLabel grid) {
        titleFontDefault = title;
        listFontDefault = list;
        gridFontDefault = grid;
    }

    /** Installs the shared scroll arrow image. */
    public static void setArrowImage(Image img) {
        arrowImage = img;
        // The image holds both arrows stacked, so one arrow is half its height; 2 px are added as
        // a gap.
        arrowHeight = (arrowImage.getHeight() >> 1) + 2;
        arrowMargin = arrowHeight;
    }

    /** Pre-allocates {@code total} menu rows and resets layout state. Call setBounds() next. */
    public final void initialize(int layout, int total, int flags) {
        layoutMode = layout;
        focusIndex = -1;
        scrollPos = 0;
        scrollDirection = 0;
        layoutFlags = flags;
        scrollRemainder = 0;
        // Title alignment starts out equal to the layout flags until setTitle() overrides it.
        titleAlign = flags;
        
        itemTypes = new int[total];
        for (int i = 0; i < total; i++) {
            itemTypes[i] = -1;
        }
        itemLabels = new String[total];
        itemWrappedLines = new String[total][];
        itemValues = new int[total];
        itemDisabled = new int[total];
        itemImages = new Image[total][];
        itemChoiceIndex = new int[total];
        itemChoiceCounts = new int[total];
        itemChoiceLabels = new String[total][];
        itemChoiceImages = new Image[total][];
        itemCount = total;
        titleMarqueeDirection = 1;
        hasTitle = false;
        itemMarqueeDirection = 1;
        softKeys[0] = -1;
        softKeys[1] = -1;
    
        applyFonts(titleFontDefault, listFontDefault, gridFontDefault);
        // Style 2 sets only the text color; the padding set at the end of applyStyle() is the same
        // for all styles.
        applyStyle(2);
        screenWidth  = GameView.getScreenWidth();
        // layoutItems() uses the screen height as the lower limit of the item area.
        screenHeight = GameView.getScreenHeight();
        softKeyBarHeight = GameView.getSoftKeyBarHeight();
    }

    /** Binds a soft key code to one of the two soft key slots. <code>slot</code> in 0..1. */
    public final void setSoftKey(int keyCode, int slot) {
        softKeys[slot] = keyCode;
    }
    
    /** Applies one of the predefined color and padding styles. */
    private void applyStyle(int mode) {
        switch (mode) {
        case 1:
            altLayout  = false;
            showHeader = false;
            textColor  = 0;
            break;
        case 2:
            altLayout  = false;
            textColor  = 0xFFFFFF;
            break;
        case 3:
            altLayout  = false;
            showHeader = false;
            titleBgColor = 0xB0B0C0;
            shadowColor  = 0x101020;
            textColor    = 0xFFFFFF;
            break;
        case 4:
            altLayout  = false;
            showHeader = false;
            titleBgColor = 0xB0B0C0;
            shadowColor  = 0x101020;
            textColor    = 0xFFFFFF;
            break;
        case 5:
            altLayout  = false;
            showHeader = false;
            textColor  = 0xFFFFFF;
            break;
        default:
            break;
        }
        horizontalPad = 6;
        verticalPad   = 8;
    }
    
    /** Sets menu title text and optional icon. Pass null for title/icon to hide title row. */
    public final void setTitle(String title, Image icon, int align) {
        hasTitle = (title != null) || (icon != null);
        titleText = title;
        titleIcon = icon;
        titleAlign = align;
    }

    // ----- item population -----
    
    public final void setItem(int index, int type, String label, Image[] images, int value) {
        // Replacing an occupied slot goes through clearItem() first so focus and the cached
        // wrapped lines do not refer to the old content.
        if (itemTypes[index] != -1) {
            clearItem(index);
        }
        itemTypes[index] = type;
        itemValues[index] = value;
        itemImages[index] = images;
        itemLabels[index] = label;
    }
    
    /** Clears item at <code>index</code> and advances focus if that item was focused. */
    private void clearItem(int index) {
        // Only when the cleared row had focus, focus moves to the next focusable row; if that
        // search wrapped past the end, the previous focusable row is taken instead so focus stays
        // nearby.
        if ((itemTypes[index] != -1) && (focusIndex == index)) {
            focusIndex = nextFocus(index);
            if (focusIndex < index) {
                focusIndex = previousFocus(index);
            }
        }
        if (itemImages != null) {
            itemImages[index] = null;
        }
        if (itemChoiceImages != null) {
            itemChoiceImages[index] = null;
        }
        itemLabels[index] = null;
        itemWrappedLines[index] = null;
        itemTypes[index] = -1;
        if (itemChoiceLabels != null) {
            itemChoiceLabels[index] = null;
        }
    }

    /** Installs per-instance fonts. Pass null for any slot to keep its current font. */
    private void applyFonts(TextLabel title, TextLabel list, TextLabel grid) {
        if (title != null) {
            titleFont = title;
            titleFontHeight = title.getLineHeight();
        }
        if (list != null) {
            listFont = list;
            listFontHeight = list.getLineHeight();
        }
        if (grid != null) {
            gridFont = grid;
            gridFontHeight = grid.getLineHeight();
        }
    }

    /** Sets the menu area rectangle and triggers a full layout pass. */
    public final void setBounds(int width, int height) {
        // The height above the board and the soft key bar are taken off before layout; these are
        // read at call time, so a change later needs another setBounds().
        int usableHeight = height - (Board.topMarginHeight + GameView.getSoftKeyBarHeight());
        areaWidth = width;
        areaHeight = usableHeight;
        innerLeft = horizontalPad;
        innerWidth = width - (horizontalPad << 1);
        
        // The title must be laid out first because layoutItems() starts the items below
        // titleBarHeight.
        layoutTitle();
        layoutItems();
        if (layoutMode == LAYOUT_GRID) {
            // rowHeight is at least the grid font height plus 8, so this division is safe once
            // layoutItems() has run in grid mode.
            visibleRows = innerHeight / rowHeight;
        }
        
        // With no focus yet, the search starts at row 0; the next-then-previous pair lands on the
        // first focusable row at or after row 0 in wrapping order.
        if (focusIndex == -1) {
            focusIndex = 0;
        }
        // nextFocus then previousFocus returns the original row when it is focusable, else the
        // focusable row just before the next one found.
        focusIndex = nextFocus(focusIndex);
        if (focusIndex != -1) {
            focusIndex = previousFocus(focusIndex);
        }
        scrollPos = 0;
        if (focusIndex != -1) {
            scrollToItem(focusIndex);
        }
    }

    /** Re-registers the soft keys, stops scrolling and restarts the title marquee timer. */
    public final void resetScroll() {
        registerSoftKeys();
        scrollDirection = 0;
        titleMarqueeTimer = 0;
    }

    /** Advances scroll animation and label marquees by <code>elapsed</code> ms. Returns pending commit or null. */
    public final int[] update(int elapsed) {
        // While the game is busy a running scroll is asked to stop, so the next update moves one
        // last time and then goes idle.
        if (DCVacas08.running && scrollPhase == 1) {
            scrollPhase = 2;
        }
        if (scrollDirection != 0 && contentHeight > innerHeight) {
            scrollRemainder += elapsed;
            // Steps are pixels: one text row (font height plus 4) every 300 ms. With a 12 px font
            // and 100 ms elapsed that is 100*16/300 = 5 px.
            int steps = scrollRemainder * (listFontHeight + 4) / 300;
            // Keeps the time not yet turned into whole pixels so slow frames still add up; with
            // the numbers above 100 - 5*300/16 = 7 ms is carried to the next frame.
            scrollRemainder -= steps * 300 / (listFontHeight + 4);
            if (scrollDirection == 2) {
                scrollPos -= steps;
            } else if (scrollDirection == 1) {
                scrollPos += steps;
            }
            // Phase 2 means the key was released or a stop was requested; the scroll performed
            // above is still applied once, so a short tap moves the list by at least one step.
            if (scrollPhase == 2) {
                scrollDirection = 0;
            } else {
                scrollPhase = 1;
            }
            // The lower clamp runs first, so when contentHeight is not above innerHeight the upper
            // clamp wins; the enclosing check keeps that case from reaching here.
            scrollPos = Math.max(scrollPos, 0);
            scrollPos = Math.min(scrollPos, contentHeight - innerHeight);
        }
        if (hasTitle) {
            updateTitleMarquee(elapsed);
        }
        for (int i = 0; i < itemCount; i++) {
            updateItemMarquee(i, elapsed);
        }
        if (resultReady) {
            resultReady = false;
            return resultData;
        }
        return null;
    }

    /** Renders the title strip, all item rows, icons, labels and scroll arrows. */
    public final void paint(Graphics g, int x, int y) {
        // Board.topMarginHeight is added here and in setBounds(), so the drawn body starts below the
        // same strip that was taken off areaHeight.
        int contentY = y + Board.topMarginHeight;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerX = 0, headerY = 0, headerW = 0, headerH = 0;
        int bodyY = contentY;
        int screenW = GameView.getScreenWidth();
        int bodyH = areaHeight;
        if (hasTitle) {
            if (altLayout) {
                headerX = altClipX;
                headerY = altClipY;
                headerW = screenWidth;
            } else {
                headerX = x;
                headerY = contentY;
                headerW = areaWidth;
            }
            headerH = titleBarHeight;
        }
        if (hasTitle && showHeader) {
            g.setClip(headerX, headerY, headerW, headerH);
            drawTitleBackground(g, headerX, headerY, headerW, headerH);
            bodyY += headerH;
            bodyH -= headerH;
        }
        g.setClip(0, bodyY, screenW, bodyH);
        int titleY = contentY;
        if (hasTitle) {
            int titleX = headerX + titleTextOffset;
            // The title clip is shifted by titleTextOffset so a centered title stays inside its
            // bar.
            g.setClip(titleX, headerY, headerW, titleBarHeight);
            drawTitle(g, titleX, headerY, headerH);
            titleY += titleBarHeight;
        }
        // The item clip excludes the title bar height; with no title titleBarHeight is 0.
        g.setClip(x, titleY, areaWidth, areaHeight - titleBarHeight);
        if (((layoutFlags & 2) != 0) && contentHeight < innerHeight) {
            // Bit 2 centers short content: with innerHeight 100 and contentHeight 60 everything
            // moves down 20 px. The shift also moves the arrows, which only draw when scrolling is
            // possible.
            contentY += innerHeight - contentHeight >> 1;
        }
        if (layoutMode == LAYOUT_GRID) {
            for (int row = 0; row < itemCount; row++) {
                int itemX = (x + innerLeft) + itemBounds[row * 4 + 0];
                int itemY = itemBounds[row * 4 + 1] - scrollPos;
                int itemW = itemBounds[row * 4 + 2];
                int itemH = itemBounds[row * 4 + 3];
                // Grid rows are drawn only when fully inside the viewport, so a partly visible row
                // is skipped instead of cut.
                if (itemY < 0 || itemY + itemH > innerHeight) {
                    continue;
                }
                int drawY = itemY + (contentY + innerTop);
                g.setClip(x + innerLeft, contentY + innerTop, innerWidth, innerHeight);
                drawItem(g, row, itemX, drawY, itemW, itemH, x);
            }
        } else if (layoutMode == LAYOUT_LIST) {
            for (int row = 0; row < itemCount; row++) {
                int itemX = innerLeft + itemBounds[row * 4 + 0];
                int itemY = (innerTop + itemBounds[row * 4 + 1]) - scrollPos;
                int itemW = itemBounds[row * 4 + 2];
                int itemH = itemBounds[row * 4 + 3];
                // List rows are drawn when any part is inside the viewport; drawItemText() then
                // draws only the lines within the clip.
                if (itemY + itemH < innerTop || itemY >= innerTop + innerHeight) {
                    continue;
                }
                g.setClip(x + innerLeft, contentY + innerTop, innerWidth, innerHeight);
                drawItem(g, row, x + itemX, contentY + itemY, itemW, itemH, x);
            }
        }
        int canScrollUp = scrollPos > 0 ? 1 : 0;
        int canScrollDown = (scrollPos + innerHeight) < contentHeight ? 1 : 0;
        if (canScrollUp != 0) {
            int arrowCenterX = x + upArrowX;
            int arrowCenterY = contentY + upArrowY;
            int arrowX = arrowCenterX - (arrowImage.getWidth() >> 1);
            // Both arrows are drawn with a clip one arrow high, centered on the arrow Y position.
            int arrowY = arrowCenterY - (arrowImage.getHeight() >> 2);
            g.setClip(arrowX, arrowY, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
            GameView.drawAligned(g, arrowImage, arrowX, arrowY, 20);
        }
        if (canScrollDown != 0) {
            int arrowCenterX = x + upArrowX;
            int arrowCenterY = contentY + downArrowY;
            int arrowX = arrowCenterX - (arrowImage.getWidth() >> 1);
            int arrowY = arrowCenterY - (arrowImage.getHeight() >> 2);
            g.setClip(arrowX, arrowY, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
            // The image is drawn half its height higher so the lower half, the down arrow, falls
            // inside the clip.
            GameView.drawAligned(g, arrowImage, arrowX, arrowY - (arrowImage.getHeight() >> 1), 20);
        }
        // The caller's clip is put back so later drawing is not limited to the arrow area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Routes a key event to scroll, focus-shift, or selection behavior. Raises resultReady on commit. */
    public final void handleKey(int keyCode, int action) {
        int result = -1;
        if (!resultReady) {
            switch (action) {
            // key press
            case 0:
                int numKey = GameView.toNumericKey(keyCode);
                // Reads itemTypes[focusIndex] directly, so focusIndex must not be -1 when a key
                // arrives in grid mode.
                if ((layoutMode == LAYOUT_GRID) && ((itemTypes[focusIndex] == 4) || (itemTypes[focusIndex] == 5)) && (itemDisabled[focusIndex] != 1)) {
                    int prevChoice = itemChoiceIndex[focusIndex];
                    if (numKey == 52) {
                        itemChoiceIndex[focusIndex]--;
                    } else if (numKey == 54) {
                        itemChoiceIndex[focusIndex]++;
                    }
                    // Adding the count before the modulo wraps a step back from choice 0 to the
                    // last choice instead of going negative; a row with zero choices would divide
                    // by zero here.
                    itemChoiceIndex[focusIndex] = (itemChoiceIndex[focusIndex] + itemChoiceCounts[focusIndex]) % itemChoiceCounts[focusIndex];
                    if (itemChoiceIndex[focusIndex] != prevChoice) {
                        result = 1;
                    }
                }
                // Numeric keys 52/54 step the choice of the focused row, 53 confirms, 50 and 56
                // move up and down, as compared on the value returned by toNumericKey.
                if (numKey == 53) {
                    if (layoutMode == LAYOUT_GRID) {
                        if (itemDisabled[focusIndex] != 1) {
                            // A plain row (type 0) commits at once; the break skips the up and
                            // down checks below.
                            if (itemTypes[focusIndex] == 0) {
                                result = 1;
                                break;
                            }
                            if ((itemTypes[focusIndex] == 5) || (itemTypes[focusIndex] == 4)) {
                                itemChoiceIndex[focusIndex] = (itemChoiceIndex[focusIndex] + 1) % itemChoiceCounts[focusIndex];
                                result = 1;
                            }
                        }
                    } else {
                        result = 0;
                        // In list mode the confirm key acts as the first soft key, so the observer
                        // receives softKeys[0] as the key code.
                        keyCode = softKeys[0];
                    }
                }
                else if (numKey == 50) {
                    if (layoutMode == LAYOUT_GRID) {
                        int prev;
                        if ((prev = previousFocus(focusIndex)) != -1) {
                            scrollToItem(prev);
                            registerSoftKeys();
                        }
                    } else if (layoutMode == LAYOUT_LIST) {
                        scrollDirection = 2;
                        scrollPhase = 0;
                    }
                }
                else if (numKey == 56) {
                    if (layoutMode == LAYOUT_GRID) {
                        int next;
                        if ((next = nextFocus(focusIndex)) != -1) {
                            scrollToItem(next);
                            registerSoftKeys();
                        }
                    } else if (layoutMode == LAYOUT_LIST) {
                        scrollDirection = 1;
                        scrollPhase = 0;
                    }
                }
                break;
            // key release
            case 1:
                // A release during active scrolling stops at once; a release before the first
                // update sets phase 2 so update() still moves one step and then stops.
                if (scrollPhase == 1) {
                    scrollDirection = 0;
                } else {
                    scrollPhase = 2;
                }
                break;
            // soft key
            case 3:
                if (layoutMode == LAYOUT_GRID) {
                    // The second soft key is always passed on; when it equals softKeys[0] the
                    // confirm check below overrides it with a commit.
                    if (keyCode == softKeys[1]) {
                        result = 0;
                    }
                    if ((itemDisabled[focusIndex] != 1) && (keyCode == softKeys[0])) {
                        if ((itemTypes[focusIndex] == 4) || (itemTypes[focusIndex] == 5)) {
                            itemChoiceIndex[focusIndex] = (itemChoiceIndex[focusIndex] + 1) % itemChoiceCounts[focusIndex];
                        }
                        result = 1;
                    }
                } else {
                    result = 0;
                }
                break;
            }
        }
        // At most one result is pending: while resultReady is set, key events are ignored until
        // update() hands the result over.
        if (result != -1) {
            resultReady = true;
            resultData[0] = result;
            if (result == 1) {
                // A commit reports the value of the focused row and leaves resultData[1] without
                // the key code.
                resultData[1] = itemValues[focusIndex];
                return;
            }
            resultData[1] = keyCode;
        }
    }

    // ----- internals -----
    
    /** Focuses <code>index</code>, scrolls the viewport to keep it near the middle and resets the label marquee. */
    private void scrollToItem(int index) {
        // Starting the search one row earlier focuses index itself when it is focusable, or the
        // next focusable row after it.
        focusIndex = nextFocus(index - 1);
        if (focusIndex == -1) {
            return;
        }
        itemMarqueeDirection = itemMarqueeOffset = itemMarqueeTimer = 0;
        if ((layoutMode == LAYOUT_GRID) && (contentHeight > innerHeight)) {
            // Works in whole grid rows; rowHeight is set only in grid mode, so a list starts at the
            // top.
            int topRow = scrollPos / rowHeight;
            int maxRow = contentHeight / rowHeight;
            int itemRow = itemBounds[index * 4 + 1] / rowHeight;
            // The focused row is kept between half a screen above and below; for example with 5
            // visible rows, top row 0 and item row 6, max(0, 6-2)=4, min(4, 6-2)=4, so rows 4..8
            // show with the item in the middle. The result is then clamped to
            // 0..maxRow-visibleRows.
            scrollPos = Math.min(Math.max(Math.min(Math.max(topRow,
                                                            itemRow - (visibleRows >> 1)),
                                                   itemRow - (visibleRows - 1 >> 1)),
                                          0),
                                 maxRow - visibleRows) * rowHeight;
        } else {
            scrollPos = 0;
        }
        itemMarqueeDirection = itemMarqueeOffset = 0;
    }

    // ----- primitives -----
    
    /** Fills a rectangle with the given color. */
    private static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Measures the optional icon and title text, then splits the row into icon and text columns. */
    private void layoutTitle() {
        if (hasTitle) {
            int iconW = 0;
            int iconH = 0;
            if (titleIcon != null) {
                // Both icon and text columns carry 8 px of padding, and the bar gets 8 px on top
                // of the taller of font and icon.
                iconW = titleIcon.getWidth() + 8;
                iconH = titleIcon.getHeight();
            }
            titleIconWidth = iconW;
            titleBarHeight = Math.max(titleFontHeight, iconH) + 8;
            int textX = iconW;
            int availW = altLayout ? screenWidth : areaWidth;
            if (titleText != null) {
                titleLines = new String[] { titleText };
            }
            int maxW = 0;
            int hasLines = 0;
            if (titleLines != null) {
                for (int k = 0; k < titleLines.length; k++) {
                    String s = titleLines[k];
                    maxW = Math.max(maxW, titleFont.stringWidth(s));
                }
                hasLines = 1;
                // titleText is cleared once moved into titleLines, so a later layout reuses the
                // lines unless setTitle() supplies new text.
                titleText = null;
            }
            if (hasLines != 0) {
                // The text column is capped to the space left after the icon; longer titles run
                // the marquee inside it. With availW 176, icon 24 and text 200, the column is
                // min(200, 144)+8 = 152.
                titleTextWidth = Math.min(maxW, ((availW - textX) - 8)) + 8;
                textX += titleTextWidth;
            } else {
                titleTextWidth = 0;
            }
            titleTextOffset = 0;
            if ((titleAlign & 1) != 0) {
                // Bit 1 centers icon and text together: the leftover width is split evenly on both
                // sides.
                titleTextOffset = availW - textX >> 1;
                return;
            }
        } else {
            titleBarHeight = 0;
        }
    }

    /** Measures cell sizes, sizes the viewport and decides whether room is reserved for scroll arrows. */
    private void layoutItems() {
        int top = hasTitle ? titleBarHeight : verticalPad;
        innerTop = top;
        // The lowest usable Y is the screen bottom minus the soft key bar, offset by altClipY.
        int limit = (altClipY + screenHeight) - softKeyBarHeight;
        int bottom = areaTop + areaHeight;
        int fullHeight = Math.min(bottom - innerTop - verticalPad, limit - innerTop);
        // Viewport height when arrows are shown: both arrow strips come off the available height.
        int arrowLimit = Math.min(bottom - verticalPad - arrowMargin, limit) - innerTop - arrowHeight;
        int maxItemW = 0;
        int maxItemH = 0;
        int hasChoice = 0;
        if (layoutMode == LAYOUT_GRID) {
            for (int k = 0; k < itemCount; k++) {
                Image[] images;
                if ((images = itemImages[k]) != null) {
                    for (int m = 0; m < images.length; m++) {
                        if (images[m] != null) {
                            // In grid mode every row uses the widest and tallest icon, so all icon
                            // columns line up.
                            maxItemW = Math.max(maxItemW, images[m].getWidth() + 8);
                            maxItemH = Math.max(maxItemH, images[m].getHeight() + 8);
                        }
                    }
                }
                hasChoice |= ((itemTypes[k] == 4) || (itemTypes[k] == 5)) ? 1 : 0;
                Image[] choiceImages;
                if ((itemTypes[k] == 5) && ((choiceImages = itemChoiceImages[k]) != null)) {
                    for (int m = 0; m < choiceImages.length; m++) {
                        if (choiceImages[m] != null) {
                            maxItemH = Math.max(maxItemH, choiceImages[m].getHeight() + 8);
                        }
                    }
                }
            }
        }
        itemBounds = new int[itemCount * 4];
        itemIconWidths = new int[itemCount];
        itemTextWidths = new int[itemCount];
        if (layoutMode == LAYOUT_LIST) {
            itemLineCounts = new int[itemCount];
        }
        if (hasChoice != 0) {
            itemChoiceIconWidths = new int[itemCount];
            itemChoiceLabelWidths = new int[itemCount];
        }
        if (layoutMode == LAYOUT_GRID) {
            rowHeight = Math.max(maxItemH, gridFontHeight + 8);
        }
        measureItems(maxItemW, maxItemH);
        for (int k = 0; k < itemCount; k++) {
            if ((layoutFlags & 1) != 0) {
                // Bit 1 centers each row; width must be known first, which is why this follows
                // measureItems().
                itemBounds[(k * 4) + 0] = (innerWidth - itemBounds[(k * 4) + 2]) >> 1;
            }
        }
        int pass = 0;
        // A second pass reserves space for the scroll arrows.
        do {
            if (pass != 0) {
                innerTop = top + arrowHeight;
                innerHeight = arrowLimit;
                upArrowX = areaWidth >> 1;
                upArrowY = innerTop - (arrowHeight >> 1);
                downArrowY = innerTop + innerHeight + (arrowMargin >> 1);
            } else {
                innerHeight = fullHeight;
            }
            if (layoutMode == LAYOUT_LIST) {
                // List mode keeps 4 px of margin on both sides and shrinks the viewport to whole
                // text rows, centering the rest: with 110 px and 16 px rows, 102 gives 6 rows (96
                // px) and 3 px extra top margin.
                innerTop += 4;
                innerHeight -= 8;
                int step = (listFontHeight + 4);
                innerTop += innerHeight % step >> 1;
                innerHeight = (innerHeight / step) * step;
            }
            int offset = 0;
            for (int k = 0; k < itemCount; k++) {
                itemBounds[(k * 4) + 1] = offset;
                offset += itemBounds[(k * 4) + 3];
                if (layoutMode == LAYOUT_LIST && offset != 0) {
                    // In list mode each row starts on a text row boundary: a row ending at 20 px
                    // with 16 px steps moves the next one to 32.
                    offset = (((offset - 1) / (listFontHeight + 4)) + 1) * (listFontHeight + 4);
                }
            }
            if (itemCount > 0) {
                contentHeight = itemBounds[((itemCount - 1) * 4) + 1] + itemBounds[((itemCount - 1) * 4) + 3];
            }
            if (pass != 0) {
                pass = 0;
            } else if (contentHeight > innerHeight) {
                pass = 1;
            } else if ((layoutMode == LAYOUT_GRID) && (arrowLimit / rowHeight >= 3)) {
                pass = 1;
            } else if ((layoutMode == LAYOUT_LIST) && (arrowLimit / (listFontHeight + 4) >= 3)) {
                pass = 1;
            }
        } while (pass != 0);
    }

    /** Wraps labels, measures icon/choice widths and assigns per-row cell heights. */
    private void measureItems(int maxW, int maxH) {
        for (int k = 0; k < itemCount; k++) {
            int slotW = 0;
            int slotH = 0;
            if (layoutMode != LAYOUT_GRID) {
                if (itemImages[k] != null) {
                    // In list mode only image 0 of each row is measured.
                    slotW = itemImages[k][0].getWidth() + 8;
                    slotH = itemImages[k][0].getHeight();
                }
            } else {
                slotW = maxW;
                slotH = maxH;
            }
            itemIconWidths[k] = slotW;
            
            int rowW = 0;
            int rowH = slotH;
            
            if (itemTypes[k] == 5) {
                int choiceIconW = 0;
                Image[] images;
                if ((images = itemChoiceImages[k]) != null) {
                    for (int m = 0; m < images.length; m++) {
                        if (images[m] != null) {
                            choiceIconW = Math.max(choiceIconW, images[m].getWidth() + 8);
                        }
                    }
                }
                itemChoiceIconWidths[k] = choiceIconW;
                int choiceLabelW = 0;
                if (itemChoiceLabels[k] != null) {
                    for (int m = 0; m < itemChoiceLabels[k].length; m++) {
                        String choiceLabel;
                        if ((choiceLabel = itemChoiceLabels[k][m]) != null) {
                            choiceLabelW = Math.max(choiceLabelW, gridFont.stringWidth(choiceLabel));
                        }
                    }
                    choiceLabelW += 8;
                }
                itemChoiceLabelWidths[k] = choiceLabelW;
                rowW = choiceIconW + choiceLabelW;
            }
            
            int textIconW = 0;
            int lineCount = 0;
            if (layoutMode == LAYOUT_LIST) {
                if (itemImages[k] != null) {
                    textIconW = itemImages[k][0].getWidth() + 8;
                    // Number of text rows the icon spans, rounded up: a 20 px icon with 16 px rows
                    // covers 2 lines, which wrapText narrows by the icon width.
                    lineCount = (itemImages[k][0].getHeight() - 1) / (listFontHeight + 4) + 1;
                }
                itemLineCounts[k] = lineCount;
            }
            if (layoutMode == LAYOUT_GRID) {
                rowW += slotW;
            }
            
            String[] lines = itemWrappedLines[k];
            String label;
            if ((label = itemLabels[k]) != null) {
                if (layoutMode != LAYOUT_GRID) {
                    // Wrapping happens only in list mode; grid labels stay on one line and scroll
                    // as a marquee when too long.
                    int wrapWidth = ((this.innerWidth - 8) - rowW);
                    activeMeasureFont = layoutMode == LAYOUT_GRID
                            ? gridFont : listFont;
                    lines = wrapText(label, wrapWidth, textIconW, lineCount, true);
                    
                } else {
                    lines = new String[] { label };
                }
            }
            
            if (lines != null) {
                int maxLineW = 0;
                for (int j = 0; j < lines.length; j++) {
                    String line = lines[j];
                    int lineW;
                    if (layoutMode != LAYOUT_GRID) {
                        lineW = listFont.stringWidth(line);
                    } else {
                        lineW = gridFont.stringWidth(line);
                    }
                    if (j < lineCount) {
                        lineW += textIconW;
                    }
                    maxLineW = Math.max(maxLineW, lineW);
                }
                // The text column never exceeds the space left after the choice columns, keeping 8
                // px of padding.
                int textSlotW = Math.min(maxLineW, this.innerWidth - rowW - 8);
                itemTextWidths[k] = textSlotW + 8;
                rowW += itemTextWidths[k];
                int wrapH;
                if (layoutMode != LAYOUT_GRID) {
                    wrapH = listFontHeight * lines.length + 4 * lines.length;
                    
                } else {
                    wrapH = gridFontHeight + 8;
                }
                rowH = Math.max(rowH, wrapH);
                // Labels are consumed by layout; after this only itemWrappedLines holds the text,
                // so another layout keeps the lines already made.
                itemLabels[k] = null;
                itemWrappedLines[k] = lines;
                
            } else if (itemImages[k] == null) {
                // A row with neither text nor icon takes no height.
                rowH = 0;
            }
            
            if (layoutMode == LAYOUT_LIST && lines == null) {
                rowW += slotW;
            }
            if ((itemTypes[k] == 5) || (itemTypes[k] == 4)) {
                // Choice rows span the full width so the choice can be drawn at the right edge.
                rowW = this.innerWidth;
            }
            if ((layoutMode == LAYOUT_GRID) && (rowH > 0)) {
                // Every nonempty grid row gets the same height so scrolling by rowHeight stays
                // aligned.
                rowH = rowHeight;
            }
            
            itemBounds[(k * 4) + 2] = rowW;
            itemBounds[(k * 4) + 3] = rowH;
        }
    }

    /** Ticks the title marquee. Only advances when the title exceeds available width. */
    private void updateTitleMarquee(int elapsed) {
        String[] lines = null;
        if (titleLines != null) {
            lines = titleLines;
        }
        if (lines != null) {
            marqueeTimer = titleMarqueeTimer;
            marqueeOffset = titleMarqueeOffset;
            marqueeDirection = titleMarqueeDirection;
            advanceMarquee(elapsed, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 8);
            titleMarqueeOffset = marqueeOffset;
            titleMarqueeDirection = marqueeDirection;
            titleMarqueeTimer = marqueeTimer;
        }
    }

    /** Ticks the marquee of the focused row's label. */
    private void updateItemMarquee(int index, int elapsed) {
        // Only the focused row scrolls; others keep their offset and the focused one is reset when
        // focus moves.
        if ((index != focusIndex) || (itemWrappedLines[index] == null)) {
            return;
        }
        marqueeTimer = itemMarqueeTimer;
        String[] lines;
        if ((lines = itemWrappedLines[index]) != null) {
            marqueeOffset = itemMarqueeOffset;
            marqueeDirection = itemMarqueeDirection;
            // Measured with the grid font whatever the layout, matching the single line drawn for
            // grid rows.
            advanceMarquee(elapsed, gridFont.stringWidth(lines[0]), itemTextWidths[index] - 8);
            itemMarqueeOffset = marqueeOffset;
            itemMarqueeDirection = marqueeDirection;
        }
        itemMarqueeTimer = marqueeTimer;
    }

    /** Shared marquee logic: scrolls text horizontally when it overflows available width. */
    private void advanceMarquee(int elapsed, int textWidth, int boxWidth) {
        int overflow;
        // Text that fits keeps offset 0 and leaves timer and direction alone.
        if ((overflow = textWidth - boxWidth) <= 0) {
            marqueeOffset = 0;
            return;
        }
        // The offset runs from -25 to overflow+25; values below 0 and above the overflow are
        // pauses, because drawing clamps the shift to 0..overflow.
        int range = overflow + 25;
        marqueeTimer -= elapsed;
        // One pixel per 40 ms; a long elapsed time catches up with several steps in one call.
        while (marqueeTimer < 0) {
            if (marqueeDirection == 1) {
                marqueeOffset++;
            } else {
                marqueeOffset--;
            }
            if (marqueeOffset > range) {
                marqueeOffset = range;
                marqueeDirection = 0;
            } else if (marqueeOffset < -25) {
                marqueeOffset = -25;
                marqueeDirection = 1;
            }
            marqueeTimer += 40;
        }
    }

    /** Draws the icon of a row, or the title icon when <code>index</code> is -2. */
    private void drawItemIcon(Graphics g, int index, int x, int y, int slotW, int h) {
        int isTitle;
        int imageIndex;
        if ((isTitle = (index == -2) ? 1 : 0) == 0 && (layoutMode != LAYOUT_LIST)) {
            if (itemDisabled[index] == 0) {
                imageIndex = focusIndex == index ? 1 : 0;
            } else {
                imageIndex = 2;
            }
            // Choice rows show image 3 while the first choice is selected, overriding focus and
            // disabled images.
            if (((itemTypes[index] == 5) || (itemTypes[index] == 4)) && (itemChoiceIndex[index] == 0)) {
                imageIndex = 3;
            }
        } else {
            imageIndex = 0;
        }
        Image image = null;
        if (isTitle != 0) {
            image = titleIcon;
        } else if (itemImages[index] != null) {
            image = itemImages[index][imageIndex];
        }
        if (image != null) {
            int imgX = x + (slotW - image.getWidth() >> 1);
            int imgY = y;
            // In list mode an icon that spans wrapped lines is centered on those lines only;
            // otherwise it stays at the top of the row.
            if ((isTitle == 0) && (layoutMode != LAYOUT_GRID)) {
                if ((itemWrappedLines[index] != null) && (itemWrappedLines[index].length > itemLineCounts[index])) {
                    // The lines' height drops the last 4 px of spacing unless the icon is taller
                    // than that.
                    int lineH = itemLineCounts[index] * (listFontHeight + 4) - 4;
                    if (image.getHeight() > lineH) {
                        lineH += 4;
                    }
                    imgY += lineH - image.getHeight() >> 1;
                }
            } else {
                imgY += h - image.getHeight() >> 1;
            }
            GameView.drawAligned(g, image, imgX, imgY, 20);
        }
    }

    /** Draws the label of a row, or the title text when <code>index</code> is -2. */
    private void drawItemText(Graphics g, int index, int x, int y, int w, int h) {
        String[] lines;
        if (index == -2) {
            lines = titleLines;
        } else {
            lines = itemWrappedLines[index];
        }
        if (lines != null) {
            int textX = x + 4;
            int fontHeight;
            TextLabel font;
            
            if (index == -2) {
                fontHeight = titleFontHeight;
                font = titleFont;
            } else if (layoutMode != LAYOUT_GRID) {
                fontHeight = listFontHeight;
                font = listFont;
            } else {
                fontHeight = gridFontHeight;
                font = gridFont;
            }
    
            // The focused row and the title are tested before the disabled state; the title uses
            // index -2 so it never matches a row.
            if (index == focusIndex) {
                g.setColor(0);
            } else if (index == -2) {
                g.setColor(0xffffff);
            } else if (itemDisabled[index] == 0) {
                g.setColor(textColor);
            } else if (itemDisabled[index] == 1) {
                g.setColor(0x7F7F7F);
            }
    
            // Title and grid rows draw one line, vertically centered; list rows fall through to
            // multi-line drawing.
            if ((index == -2) || (layoutMode != LAYOUT_LIST)) {
                int textY = y + (h - fontHeight >> 1);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                
                int textWidth;
                int fits = ((textWidth = font.stringWidth(lines[0])) <= w - 8) ? 1 : 0;
    
                if (fits == 0) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int clipLeft = Math.max(clipX, textX);
                    int clipTop = Math.max(clipY, y);
    
                    // The clip is narrowed to the text column, kept within the current clip;
                    // widths never go negative thanks to the max against the left and top edge.
                    g.setClip(clipLeft,
                              clipTop,
                              Math.max(clipLeft, Math.min(clipRight, textX + (w - 8))) - clipLeft,
                              Math.max(clipTop, Math.min(clipBottom, y + h)) - clipTop);
    
                    if (index == -2) {
                        if (titleMarqueeOffset >= 0) {
                            // Negative offsets leave the text at rest, and the shift never goes
                            // past the overflow so the text end stays at the column edge.
                            textX -= Math.min(textWidth - (titleTextWidth - 8), titleMarqueeOffset);
                        }
                    }
                    else if ((index == focusIndex) && (itemMarqueeOffset >= 0)) {
                        textX -= Math.min(textWidth - (itemTextWidths[index] - 8), itemMarqueeOffset);
                    }
                }
                
                font.drawText(g, lines[0], textX, textY, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            
            // Only the lines inside the current clip are drawn.
            int lineStep = fontHeight + 4;
            int rowY = y;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int firstLine = 0;
            if (rowY < clipY) {
                // Lines above the clip are skipped by whole line steps; lines below are cut off by
                // endLine.
                firstLine = (clipY - rowY) / lineStep;
            }
            int remain;
            // Rounds up the remaining clip height to whole lines: 40 px left with 16 px lines
            // gives 3 lines.
            int endLine = Math.min(firstLine + (((remain = (clipY + clipHeight) - (rowY + (firstLine * lineStep))) == 0) ? 0 : ((remain - 1) / lineStep) + 1),
                                   lines.length);
            int iconOffset = 0;
            int lineCount = 0;
            if (layoutMode == LAYOUT_LIST) {
                iconOffset = itemIconWidths[index];
                lineCount = itemLineCounts[index];
            }
            for (int line = firstLine; line < endLine; line++) {
                String s = lines[line];
                int lineX = textX;
                int lineY = rowY + (lineStep * line);
                // Lines beside the icon are pushed right by the icon column; others are centered
                // only when bit 1 is set.
                if (line < lineCount) {
                    lineX += iconOffset;
                } else if ((layoutFlags & 1) != 0) {
                    lineX += ((w - font.stringWidth(s)) >> 1) - 4;
                }
                font.drawText(g, s, lineX, lineY, 20);
            }
        }
    }

    /** Draws the current choice icon and label at the right end of a row. */
    private void drawItemChoice(Graphics g, int index, int x, int y, int w, int h) {
        int labelW = itemChoiceLabelWidths[index];
        int iconW = itemChoiceIconWidths[index];
        int choiceX = (x + w - labelW) - iconW;
        Image image;
        int choiceIdx = itemChoiceIndex[index];
        if ((itemChoiceImages[index] != null)
                && ((image = itemChoiceImages[index][choiceIdx]) != null)) {
            GameView.drawAligned(g, image, choiceX + (iconW >> 1), y + (h >> 1), 3);
        }
        String choiceLabel;
        if ((itemChoiceLabels[index] != null)
                && ((choiceLabel = itemChoiceLabels[index][choiceIdx]) != null)) {
            int labelX = choiceX + iconW + 4;
            int labelY = y + (h - gridFontHeight >> 1);
            gridFont.drawText(g, choiceLabel, labelX, labelY, 20);
        }
    }

    /** Re-registers the soft keys; the confirm key only when the focused row is not disabled. */
    private void registerSoftKeys() {
        GameView.reset();
        int disabledFlag = 0;
        // A disabled focused row does not get the confirm soft key.
        if ((itemDisabled != null) && (focusIndex < itemDisabled.length) && (focusIndex != -1)) {
            disabledFlag = itemDisabled[focusIndex];
        }
        
        // if bound, set up the key
        if (softKeys[0] != -1 && disabledFlag != 1) {
            GameView.assignSoftKey(softKeys[0], 0);
        }
        // if bound, set up the key
        if (softKeys[1] != -1) {
            GameView.assignSoftKey(softKeys[1], 0);
        }
        
        if (layoutMode == LAYOUT_LIST) {
            scrollPos = 0;
        }
        
        itemMarqueeTimer = 0;
    }

    /** Returns the next focusable row after <code>index</code>, wrapping around, or -1 if none. */
    private int nextFocus(int index) {
        if (itemCount == 0) {
            return -1;
        }
        int remaining = itemCount;
        do {
            // Stepping wraps to row 0, and at most itemCount rows are tried, so a list with no
            // focusable row returns -1.
            index = (index + 1) % itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isFocusable(index));
        return index;
    }

    /** Returns the previous focusable row before <code>index</code>, wrapping around, or -1 if none. */
    private int previousFocus(int index) {
        if (itemCount == 0) {
            return -1;
        }
        // With no current focus the search starts from the last row backwards.
        if (index == -1) {
            index = 0;
        }
        int remaining = itemCount;
        do {
            index = (index + itemCount - 1) % itemCount;
            if (remaining-- <= 0) {
                return -1;
            }
        } while (!isFocusable(index));
        return index;
    }

    /** Returns true when the row type accepts keyboard focus (types 0, 3, 4, 5 and 7). */
    private boolean isFocusable(int index) {
        if (itemTypes[index] != 0 && itemTypes[index] != 3 && itemTypes[index] != 4 && itemTypes[index] != 5 && itemTypes[index] != 7) {
            return false;
        }
        return true;
    }

    /**
     * Wraps <code>text</code> at <code>maxWidth</code>, breaking at spaces or after separator chars.
     * The first <code>narrowLineCount</code> lines are narrowed by <code>narrowWidth</code> pixels.
     */
    private static String[] wrapText(String text, int maxWidth, int narrowWidth, int narrowLineCount, boolean useTextLabel) {
        char[] breakChars = { '.', '/' };
        
        if (useTextLabel) {
            // The shadow width is taken off so text with its shadow still fits.
            maxWidth -= activeMeasureFont.outlineWidth();
        }
        int lineStart = 0;
        int lineEnd = 0;
        int length = text.length();
        Vector lineList = new Vector();
        int lineIndex = 0;
        if (text.length() == 0) {
            lineList.addElement(text);
        }
        while (lineEnd < length) {
            // Explicit breaks are the two characters backslash and n, not a newline; the break is
            // skipped by adding 2 below.
            if ((lineEnd = text.indexOf("\\n", lineStart)) == -1) {
                lineEnd = length;
            }
            int done = 0;
            while (done == 0) {
                int end = lineStart;
                int lineW = 0;
                int lastSpace = -1;
                int limit = maxWidth;
                if (lineIndex < narrowLineCount) {
                    limit -= narrowWidth;
                }
                // Characters are added until the width limit is reached, so the last added one may
                // overshoot.
                while (lineW < limit && end < lineEnd) {
                    char ch;
                    if (useTextLabel) {
                        lineW += activeMeasureFont.charWidth(ch = text.charAt(end));
                    } else {
                        lineW += measureFallbackFont.charWidth(ch = text.charAt(end));
                    }
                    end++;
                    if (ch == ' ') {
                        lastSpace = end;
                    }
                }
                if ((end == lineEnd) && (lineW <= limit)) {
                    done = 1;
                } else if (lastSpace != -1) {
                    // Breaks before the last space; the space is skipped when the next line
                    // starts.
                    end = lastSpace - 1;
                } else {
                    // Without a space the overflowing character is dropped; a '.' or '/' earlier
                    // on the line is preferred as a break after it.
                    end--;
                    int found = 0;
                    for (int k = end; k > lineStart && found == 0; k--) {
                        char ch = text.charAt(k);
                        int breakIndex = breakChars.length;
                        while (--breakIndex >= 0 && found == 0) {
                            if (ch == breakChars[breakIndex]) {
                                end = k + 1;
                                found = 1;
                            }
                        }
                    }
                }
                lineList.addElement(text.substring(lineStart, end));
                lineIndex++;
                if ((done == 0) || (end >= length)) {
                    if (lastSpace != -1) {
                        end++;
                    }
                } else {
                    end += 2;
                }
                lineStart = end;
            }
        }
        String[] lines = new String[lineList.size()];
        for (int k = 0; k < lines.length; k++) {
            lines[k] = (String) lineList.elementAt(k);
        }
        if (useTextLabel) {
            // The measuring font is cleared after each call, so activeMeasureFont must be set
            // before every wrap.
            activeMeasureFont = null;
        } else {
            measureFallbackFont = null;
        }
        return lines;
    }

    /** Fills the title bar background. */
    private void drawTitleBackground(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h, titleBgColor);
    }
    
    private void drawTitle(Graphics g, int x, int y, int h) {
        int textWidth = titleTextWidth;
        int iconWidth = titleIconWidth;
        drawItemIcon(g, -2, x, y, iconWidth, h);
        drawItemText(g, -2, x + iconWidth, y, textWidth, h);
    }

    private void drawItem(Graphics g, int index, int x, int y, int w, int h, int baseX) {
        int textW = itemTextWidths[index];
        int iconW = itemIconWidths[index];
        // In list mode a row with text draws its label at the left edge; the icon offset is
        // applied per line inside drawItemText().
        if ((this.layoutMode == LAYOUT_LIST) && (textW > 0)) {
            iconW = 0;
        }
        
        // highlight the focused row
        if ((index == focusIndex) && (layoutMode == LAYOUT_GRID)) {
            g.setColor(0xffff00);
            g.fillRect(baseX + innerLeft, y, innerWidth, h);
        }
        
        drawItemIcon(g, index, x, y, itemIconWidths[index], h);
        drawItemText(g, index, x + iconW, y, textW, h);
        
        if (itemTypes[index] == 5) {
            drawItemChoice(g, index, x, y, w, h);
        }
    }
}
