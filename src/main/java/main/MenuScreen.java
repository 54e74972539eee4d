/*
 * MenuScreen holds the state and drawing for the game's menus and overlays: inventory grids,
 * scrolling lists, choice and yes/no boxes, the quantity box, story dialog, screen flashes, the
 * HUD, the shop, crafting, upgrade and meridian screens, small moving effects, music, the credits
 * scroll and a sliding banner. Every list and grid shares selIndex (the highlighted visible row or
 * cell) and scrollOffset (how far the list is scrolled), so a list must be reset with resetScroll
 * before a different one is shown. Input handlers set the up, down, left and right flags, and the
 * next draw of the current list applies and clears them. Multi-step flows move through nested
 * states by multiplying or dividing GameVars.secondMenuState or game.menuMode by 10, 100 and
 * larger powers of ten. Dialog playback runs startDialog, then drawDialog each frame, then
 * finishDialog and loadNextLine until the script lines run out.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Canvas2D;
import unnamed.Effects;
import unnamed.Font;
import unnamed.Keys;
import unnamed.TextDraw;

/**
 * A single instance is created with the GameCanvas that owns it. All its methods run once per
 * frame from that canvas's draw and input code, and many of them also read and write shared static
 * state in GameVars and GameData.
 */
final class MenuScreen {
    private GameCanvas game;
    private int selIndex = 0;           //选中的列表项
    int scrollOffset = 0;       //列表已滚动的项数
    /**
     * The four direction flags are set by pressUp, pressDown, pressLeft, pressRight or by a
     * screen's input handler, and are applied and cleared by whichever list or grid is drawn next,
     * so each key press moves the cursor exactly once.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * This index is shared by drawChoiceBox and drawStatBars. It returns to 0 when a choice box is
     * confirmed or cancelled, so the next box opens on its first entry unless setTradeTab sets it
     * first.
     */
    private int choice = 0;           //选择框当前选中项
    /**
     * boxWidth and boxHeight grow on each drawChoiceBox draw until they reach the box size. Input
     * is read only once both have reached it. showQueued reuses boxWidth for the width of its
     * message frame as it grows.
     */
    int boxWidth;           //选择框展开动画的当前宽度
    int boxHeight;           //选择框展开动画的当前高度
    /**
     * This stays true from openMenu until applyMenuChoice gets an answer from its confirm box.
     */
    boolean choiceActive = false;
    /**
     * This is the yes/no position in handleConfirm (0 or 1) and the option index in
     * handleListInput's row. Each of those methods sets it back to 0 when it closes.
     */
    private int subChoice = 0;
    /**
     * handleListInput stores the confirmed option index here. It stays -1 while the list is open
     * or after a cancel.
     */
    int result = -1;
    boolean listOpen = false;
    private int menuId;
    int popupItem;
    boolean itemPopup;
    private int scrollState = 0;            //文字滚动状态
    private int scrollPos = 0;             //文字滚动位置
    boolean hasQueued = false;
    /**
     * There are up to ten pending pop-up messages, and a null slot is free. queueMessage fills the
     * first free slot, and showQueued shows the first filled one and frees it once the player has
     * confirmed it.
     */
    String[] queue = new String[10];
    private int animFrame;
    boolean dialogActive = false;
    private int groupId;
    private int lineIndex;     //剧情表当前行数
    private int kind;     //剧情类型
    /**
     * drawDialog does nothing more each frame while this count is above zero and waitingSpeak is
     * set, so the script waits until the shown emotes are done.
     */
    int pendingCount;    //等待中的表情数
    /**
     * This is set by a script line with the black-screen title. drawDialog then clears the screen
     * and draws the body in white instead of the dialog frame.
     */
    private boolean blackScreen;
    private boolean waitingSpeak;
    private String[] lines;          //剧情语句信息数组
    private String title;         //剧情名字信息变量
    private String body;         //剧情内容信息变量
    /**
     * This is true while GameVars.dialogAnim holds a speaker animation loaded for the current
     * line. finishDialog unloads it and clears the flag.
     */
    private boolean hasAnim = false;
    private boolean animDone = false;
    /**
     * A value of -1 means no line flash is running. resetFlash sets it to 0, and stepFlash then
     * draws one image per frame for four frames before returning it to -1.
     */
    private int flashStage = -1;
    /**
     * This counts down one per frame in drawFlash, and each frame picks a colour from its value
     * modulo 4.
     */
    private int flashTimer = 0;
    /**
     * tintCode is one of 12, 13 or 14 while a full-screen colour is held. tintArg is the key that
     * owns the tint, and clearPending with that key, or with any negative key, releases it.
     */
    private int tintCode = -1;
    private int tintArg = -1;
    /**
     * This is the key that called Effects.lock, or -1. Only that key can unlock through
     * clearPending, and reset always unlocks.
     */
    private int lockId = -1;
    /**
     * This is the first key registered through setPendingKey, or -1 when none is held. Later keys
     * are refused until clearPending is called with this one.
     */
    private int pendingKey = -1;
    /**
     * This is the speaker animation's frame counter. It runs 0 to 22 and wraps, and frames 21 and
     * 22 pick other animation frames.
     */
    private int playFrame = 0;
    int hintTimer = 0;
    int markerBlink = 0;
    int promptEvent = -1;
    boolean digitsReady = false;
    /**
     * digits[0] holds the ones, digits[1] the tens, digits[2] the hundreds and digits[3] the rest
     * of the value divided by 1000, as filled by setDigits.
     */
    int[] digits = new int[4];
    int digitBase = 0;
    int cols = 0;
    boolean hasTarget = false;
    int target;
    private int blinkFrame;
    private int shakeAmp;
    private int shakeX;
    private int shakeY;
    private int shakePhase;
    int menuIndex = 0;
    int stage = 0;
    int dropQuantity = 0;
    int subIndex = 0;
    private int optionIdx = 0;
    int category = 0;
    private int[] values;
    /**
     * This is the quantity shown in drawQuantityBox. It starts at 1, never falls below 1 through
     * input, and is set back to 1 when the box is confirmed or cancelled.
     */
    private short boxQuantity = 1;
    int chosen = 0;
    int secondary = 0;
    private int tick;
    /**
     * There are 50 entries, read as 10 rows of 5 cells. A negative entry marks a cell that is
     * never drawn, and otherwise the value is added to frame 131 when the cell is drawn as
     * learned.
     */
    private byte[] cellMode;
    /**
     * This maps each of the 50 cells to an id that GameData.skillForCell turns into a skill. -1
     * means no id.
     */
    final byte[] cellIds;
    /**
     * These are the 13 cell positions the meridian cursor moves through, in order. They are
     * exactly the cells whose cellMode entry is not negative, and their cellIds are 0 to 12, each
     * used once.
     */
    final byte[] cellOrder;
    byte blink;       //闪烁变量
    int cursor;          //光标选中项指针
    /**
     * There are 30 effect slots of 7 ints each: [0] is the type (0 means free), [1] is x, [2] the
     * animation frame, [3] the ticks spent in that frame, [4] the x step, [5] the y step and [6]
     * y.
     */
    int[][] effects;
    int effectTimer;
    /**
     * Indices 0 to 4 are the music files that playTrack names by track number. Any higher track
     * number plays that entry once.
     */
    final String[] soundFiles;
    /**
     * In drawScrollText this counts up to 30 before the text starts to scroll and counts down
     * after it ends. It is also the height of the black bars drawn at the top and bottom of the
     * screen.
     */
    int delayTimer;
    int textScroll;
    /**
     * In drawScrollText, 0 means scrolling and 1 means the text has ended or been skipped, so the
     * closing countdown runs.
     */
    int skipState;
    String[] textLines;
    private int textScrollOffset;    //文字卷动的偏移量
    private int viewHeight;    //可视区域高度
    private int contentHeight;    //内容绘制位置
    long lastHitTime;
    int hitCount;
    int hitFrame;
    boolean skipEnabled;
    private int bannerState;    //公告显示状态
    private int bannerPos;    //公告显示计数/位置
    private int bannerLife;    //公告剩余次数
    private String[] bannerLines;    //公告分行文字

    /**
     * The two 50-entry tables filled here describe the meridian grid used by drawMeridianCells and
     * handleCellInput. Any index not set explicitly keeps Java's default of 0.
     */
    MenuScreen(GameCanvas game) {
        // The cellMode values: index 2, 11 and 15 stay 0 and are drawn with frame 131, and 12, 18,
        // 19, 22, 23, 26, 33, 36, 39 and 45 carry offsets 1 to 4. All other cells are -1 and are
        // skipped.
        byte[] modes = new byte[50];
        modes[0] = -1;
        modes[1] = -1;
        modes[3] = -1;
        modes[4] = -1;
        modes[5] = -1;
        modes[6] = -1;
        modes[7] = -1;
        modes[8] = -1;
        modes[9] = -1;
        modes[10] = -1;
        modes[12] = 1;
        modes[13] = -1;
        modes[14] = -1;
        modes[16] = -1;
        modes[17] = -1;
        modes[18] = 1;
        modes[19] = 1;
        modes[20] = -1;
        modes[21] = -1;
        modes[22] = 4;
        modes[23] = 3;
        modes[24] = -1;
        modes[25] = -1;
        modes[26] = 2;
        modes[27] = -1;
        modes[28] = -1;
        modes[29] = -1;
        modes[30] = -1;
        modes[31] = -1;
        modes[32] = -1;
        modes[33] = 3;
        modes[34] = -1;
        modes[35] = -1;
        modes[36] = 2;
        modes[37] = -1;
        modes[38] = -1;
        modes[39] = 3;
        modes[40] = -1;
        modes[41] = -1;
        modes[42] = -1;
        modes[43] = -1;
        modes[44] = -1;
        modes[45] = 2;
        modes[46] = -1;
        modes[47] = -1;
        modes[48] = -1;
        modes[49] = -1;

        cellMode = modes;


        // ids[22] is never set, so it stays 0. Cell 22 therefore maps to id 0, while the other
        // cursor cells map to 1 through 12.
        byte[] ids = new byte[50];
        ids[0] = -1;
        ids[1] = -1;
        ids[2] = 1;
        ids[3] = -1;
        ids[4] = -1;
        ids[5] = -1;
        ids[6] = -1;
        ids[7] = -1;
        ids[8] = -1;
        ids[9] = -1;
        ids[10] = -1;
        ids[11] = 2;
        ids[12] = 4;
        ids[13] = -1;
        ids[14] = -1;
        ids[15] = 3;
        ids[16] = -1;
        ids[17] = -1;
        ids[18] = 5;
        ids[19] = 6;
        ids[20] = -1;
        ids[21] = -1;
        ids[23] = 10;
        ids[24] = -1;
        ids[25] = -1;
        ids[26] = 7;
        ids[27] = -1;
        ids[28] = -1;
        ids[29] = -1;
        ids[30] = -1;
        ids[31] = -1;
        ids[32] = -1;
        ids[33] = 11;
        ids[34] = -1;
        ids[35] = -1;
        ids[36] = 8;
        ids[37] = -1;
        ids[38] = -1;
        ids[39] = 12;
        ids[40] = -1;
        ids[41] = -1;
        ids[42] = -1;
        ids[43] = -1;
        ids[44] = -1;
        ids[45] = 9;
        ids[46] = -1;
        ids[47] = -1;
        ids[48] = -1;
        ids[49] = -1;

        cellIds = ids;
        // Trace of the cursor order: the cursor index 0 is cell 2, which is row 0 column 2,
        // because drawMeridianCells places cell n at column n % 5 and row n / 5.
        cellOrder = new byte[]{2, 11, 12, 15, 18, 19, 22, 23, 26, 33, 36, 39, 45};
        blink = 0;
        cursor = 0;
        // Each effect slot starts at type 0, so addEffect sees all 30 as free.
        effects = new int[30][7];
        effectTimer = 0;
        // The first five entries are the music tracks that playTrack loops (0 to 3) or plays once
        // (4). The .wav entries are played once by number.
        soundFiles = new String[]{"cg.mid", "menu.mid", "gate.mid", "battle.mid", "fail.mid", "ui.wav", "system.wav", "attack1.wav", "attack2.wav", "attacknull.wav", "attacksuper.wav", "jump.wav"};
        delayTimer = 0;
        textScroll = 0;
        skipState = 0;
        viewHeight = 0;
        hitFrame = 0;
        skipEnabled = false;
        this.game = game;
    }

    /**
     * This draws the bag items of one group as a grid of 5 columns and 3 rows, each cell 30 by 26
     * pixels. scrollOffset counts items, not rows, and it moves in steps of 5 so that the grid
     * always starts at a row boundary. It also applies any pending direction flag after drawing.
     */
    final void drawItemGrid(Graphics graphics, int group, int x, int y, int w, int h, boolean showCursor) {
        //物品格子显示绘制
        int count;
        // An empty group draws nothing and leaves the direction flags set, so they take effect on
        // the first non-empty list drawn later.
        if ((count = GameData.itemCount(group)) <= 0) return;
        int visible = 15;
        if (count < 15) visible = count;

        // The cursor frame is drawn before the icons, so the icons are drawn over it.
        if (showCursor) {
            drawFrameImage(x + (selIndex % 5) * 30, y + (selIndex / 5) * 26,
                    12, 78);
        }

        for (int slot = 0; slot < visible; slot++) {
            if (slot + scrollOffset < count) {
                drawIcon(GameCanvas.actorImages[65], x + (slot % 5) * 30, y + (slot / 5) * 26,
                        GameData.itemId(group, slot + scrollOffset));
                // Group 0 items show no number. Every other group shows GameData.itemValue in the
                // cell's lower right corner.
                switch (group) {
                    case 0:
                        break;
                    default:
                        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.numImages[0],
                                GameData.itemValue(group, slot + scrollOffset), x + 19 + (slot % 5) * 30,
                                y + 19 - 7 + (slot / 5) * 26, 6, 7, 1, -1);
                        break;
                }
            }
        }
        /* 滚动条 */
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage,
                x - 8 + 150, y - 5, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage,
                x - 8 + 150, y + 75 - 10 + 5, 6, 4, 0, 4);
        Canvas2D.drawBar(graphics, x - 8 + 150 + 1, y, 4, 69,
                new int[]{2312813});
        // Rows are rounded up, so 12 items make 3 rows. The thumb is then 69/3 = 23 pixels tall
        // and is placed at the row of the absolute index times 23.
        int rowCount = (count / 5) + (count % 5 > 0 ? 1 : 0);
        Canvas2D.drawBar(graphics, x - 8 + 150, y + (getAbsoluteIndex()) / 5 * (69 / rowCount), 6, 69 / rowCount,
                new int[]{2312813, 16772700});

        // Up moves one row within the view. At the top row it scrolls one row up instead, and at
        // the very start it does nothing.
        if (upPressed) {
            if (selIndex >= 5) {
                selIndex -= 5;
            } else if (scrollOffset >= 5) {
                scrollOffset -= 5;
            }
            upPressed = false;
        }

        // Down moves one row while the cursor is in rows 0 or 1, and then clamps to the last item.
        // For example, with 12 items and selIndex 8, selIndex becomes 13, which is 2 past item 11,
        // so it is pulled back to 11.
        if (downPressed) {
            if (selIndex < 10) {
                selIndex += 5;
                if (getAbsoluteIndex() > count - 1) {
                    selIndex -= getAbsoluteIndex() - (count - 1);
                }
            } else if (getAbsoluteIndex() / 5 < rowCount - 1) {
                scrollOffset += 5;
                if (getAbsoluteIndex() > count - 1) {
                    selIndex -= getAbsoluteIndex() - (count - 1);
                }
            }
            downPressed = false;
        }

        // Left at the first visible cell scrolls one row back and puts the cursor on cell 4, the
        // right end of the new top row.
        if (leftPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else if (scrollOffset > 0) {
                scrollOffset -= 5;
                selIndex = (selIndex + 5) - 1;
            }
            leftPressed = false;
        }

        // Right moves within the visible cells up to the last item. Past the last visible cell it
        // scrolls one row and moves the cursor back 4 cells, from 14 to 10, the start of the new
        // bottom row.
        if (rightPressed) {
            if ((selIndex < visible - 1) && (getAbsoluteIndex() < (count - 1))) {
                selIndex++;
            } else if (getAbsoluteIndex() < (count - 1)) {
                scrollOffset += 5;
                selIndex = (selIndex - 5) + 1;
            }
            rightPressed = false;
        }
    }

    /**
     * This draws the grid of GameVars.itemList, which holds bag indices in group 0, for choosing a
     * piece of gear. It uses 29-by-24 cells and a 63-pixel track, always draws the cursor, and
     * uses the same row-wise scrolling and clamping as drawItemGrid.
     */
    final void drawGearGrid(Graphics graphics, int x, int y, int w, int h) {
        // A null list, which handleGearGrid sets after a pick or cancel, draws nothing.
        if (GameVars.itemList == null) return;
        int length;
        if ((length = GameVars.itemList.length) <= 0) return;
        int visible = 15;
        if (length < 15) visible = length;
        for (int i1 = 0; i1 < visible; i1++) {
            if (i1 + scrollOffset < length) {
                drawIcon(GameCanvas.actorImages[65],
                        x + (i1 % 5) * 29, y + (i1 / 5) * 24,
                        GameData.itemId(0, GameVars.itemList[i1 + scrollOffset]));
            }
        }
        drawFrameImage(x + (selIndex % 5) * 29, y + (selIndex / 5) * 24,
                12, 78);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x - 5 + 145, y - 5, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x - 5 + 145, y + 69 - 10 + 5, 6, 4, 0, 4);
        Canvas2D.drawBar(graphics, (x - 5) + 145 + 1, y, 4, 63, new int[]{2312813});
        int rowCount = length / 5 + (length % 5 > 0 ? 1 : 0);
        Canvas2D.drawBar(graphics, x - 5 + 145, y + (getAbsoluteIndex()) / 5 * (63 / rowCount), 6, 63 / rowCount, new int[]{2312813, 16772700});
        if (upPressed) {
            if (selIndex >= 5) {
                selIndex -= 5;
            } else if (scrollOffset >= 5) {
                scrollOffset -= 5;
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < 10) {
                selIndex += 5;
                if (getAbsoluteIndex() > length - 1) {
                    selIndex -= getAbsoluteIndex() - (length - 1);
                }
            } else if (getAbsoluteIndex() / 5 < rowCount - 1) {
                scrollOffset += 5;
                if (getAbsoluteIndex() > length - 1) {
                    selIndex -= getAbsoluteIndex() - (length - 1);
                }
            }
            downPressed = false;
        }
        if (leftPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else if (scrollOffset > 0) {
                scrollOffset -= 5;
                selIndex = (selIndex + 5) - 1;
            }
            leftPressed = false;
        }
        if (rightPressed) {
            if ((selIndex < visible - 1) && (getAbsoluteIndex() < (length - 1))) {
                selIndex++;
            } else if (getAbsoluteIndex() < (length - 1)) {
                scrollOffset += 5;
                selIndex = (selIndex - 5) + 1;
            }
            rightPressed = false;
        }
    }

    /**
     * This draws a five-row numbered list from the values array in one of three layouts picked by
     * category, with a scroll bar. It then applies up and down, scrolling one entry at a time.
     */
    final void drawValueList() {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 93);
        drawUiImage(0, 0, 12, 95 + category);
        drawUiImage(0, 0, 12, 94);

        int mode = category;
        // For category 0 or 1 the array holds triples (name index, label index, label set index),
        // so entry j starts at j*3. For category 2 it holds one item id per entry.
        int[] list = values;
        int j;
        String name = "", label = "";
        if (list != null) {
            int length = list.length;
            // This is the top offset that centres a text line in a 25-pixel row. With a font 12
            // pixels high it is (25-12)>>1 = 6.
            int textY = (25 - Font.height) >> 1;
            int visible = 5;
            if (length < 5) visible = length;
            for (int i1 = 0; i1 < visible; i1++) {
                j = scrollOffset + i1;
                switch (mode) {
                    case 0:
                    case 1:
                        name = TextTable.names[list[j * 3]];
                        label = TextTable.labelSet(list[(j * 3) + 2])[list[(j * 3) + 1]];
                        break;
                    case 2:
                        // A negative id is shown as question marks instead of being looked up.
                        if (list[j] >= 0) name = GameData.itemName(list[j]);
                        else
                            name = "???";
                        label = "";
                        break;
                    default:
                        break;
                }
                // Incrementing j here makes the shown numbers start at 1. The first visible row
                // with scrollOffset 0 reads "1.".
                j++;
                if (i1 == selIndex) {
                    Canvas2D.drawString(GameVars.graphics, new StringBuffer(String.valueOf(j)).append(".").append(name).toString(),
                            9699328, 8, textY + 50 + i1 * 25, 20);
                    // The label is right-aligned so that it ends at x 158, whatever its width.
                    Canvas2D.drawString(GameVars.graphics, label, 9699328,
                            (158) - Font.stringWidth(label), textY + 50 + i1 * 25, 20);
                } else {
                    Canvas2D.drawString(GameVars.graphics, new StringBuffer(String.valueOf(j)).append(".").append(name).toString(),
                            0, 8, textY + 50 + i1 * 25, 20);
                    Canvas2D.drawString(GameVars.graphics, label, 0,
                            (158) - Font.stringWidth(label), textY + 50 + i1 * 25, 20);
                }
                /* 表格分隔线 */
                Canvas2D.drawLine(GameVars.graphics, 8, (50 + Font.height) + 1 + textY + i1 * 25,
                        158, (50 + Font.height) + 1 + textY + i1 * 25, 3240634);
            }
            /* 滚动条 */
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage,
                    161, 52, 6, 4, 0, 0);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage,
                    161, 60 + visible * 25 - 15, 6, 4, 0, 4);
            Canvas2D.drawBar(GameVars.graphics, 162, 60, 4, visible * 25 - 16,
                    new int[]{2312813});
            // The thumb height is the track height divided by the entry count. For example, with 5
            // visible rows the track is 109 pixels, and with 20 entries the thumb is 5 pixels tall
            // and moves 5 pixels per entry.
            Canvas2D.drawBar(GameVars.graphics, 161, 60 + (scrollOffset + selIndex) * (visible * 25 - 16) / length, 6,
                    (visible * 25 - 16) / length, new int[]{2312813, 16772700});
            if (upPressed) {
                if (selIndex > 0) selIndex--;
                else if (selIndex == 0) {
                    if (scrollOffset > 0) scrollOffset--;
                }
                upPressed = false;
            }
            if (downPressed) {
                if (selIndex < visible - 1) selIndex++;
                else if (selIndex == visible - 1) if (scrollOffset + selIndex < length - 1) scrollOffset++;
                downPressed = false;
            }
        }
        return;
    }

    /**
     * This is a two-phase centred choice box. A call with active false draws it and grows it by a
     * quarter of its size per call. A call with active true reads keys once the box is full size
     * and returns the picked index, -2 on cancel, or -1 while nothing has been decided.
     */
    final int drawChoiceBox(Graphics graphics, String[] items, int width, boolean active) {
        // Each item takes a 24-pixel row plus 8 pixels of padding. For example, 3 items make a box
        // 80 pixels high, reached after four draws of 20 pixels each.
        int height = items.length * 24 + 8;
        if (!active) {
            boxWidth += width / 4;
            boxHeight += height / 4;
            // The growing size is capped for drawing while boxWidth and boxHeight keep counting.
            // The full-size test below therefore passes once both counters reach the target.
            int shownW = boxWidth > width ? width : boxWidth;
            int shownH = boxHeight > height ? height : boxHeight;
            // The box is centred on a 176 by 208 screen.
            int top = ((208 - shownH) >> 1);
            Canvas2D.drawFrame(GameVars.graphics, GameCanvas.actorImages[36], (176 - shownW) >> 1, top, shownW, shownH, 16, 16);
            if (boxWidth >= width && boxHeight >= height) {
                for (int i1 = 0; i1 < items.length; i1++) {
                    int itemW = (Font.stringWidth(items[i1]) + 8 + 24);
                    // An item's bar is its text width plus 32 pixels, but never wider than the box
                    // minus 8.
                    int boxW = (itemW > shownW - 8) ? shownW - 8 : itemW;
                    if (choice == i1) {
                        // The highlighted row's bar is 8 pixels wider and shifted left by 4, so it
                        // stands out past the plain rows.
                        Canvas2D.drawBar(graphics, (176 - boxW - 8) >> 1, top + 4 + choice * 24, boxW + 8, 24, new int[]{5640552, 16308027, 1674639});
                        TextDraw.drawOutlined(graphics, items[i1], -1, (top + 4) + i1 * 24 + ((24 - Font.height) >> 1), 16777215, 0, 20);
                    } else {
                        Canvas2D.drawBar(graphics, (176 - boxW) >> 1, top + 4 + i1 * 24, boxW, 24, new int[]{5640552, 13681920, 1470834});
                        TextDraw.drawOutlined(graphics, items[i1], -1, (top + 4) + i1 * 24 + ((24 - Font.height) >> 1), 16777215, 0, 20);
                    }
                }
                return -1;
            }
            return -1;
        }
        if (boxWidth >= width && boxHeight >= height) {
            int pick = -1;
            // Confirm and cancel reset the position and size counters, so the next use of the box
            // grows again from nothing and starts on the first item.
            if (GameCanvas.wasPressed(49184)) {
                pick = choice;
                choice = 0;
                boxWidth = 0;
                boxHeight = 0;
            } else if (GameCanvas.wasPressed(65536)) {
                choice = 0;
                pick = -2;
                boxWidth = 0;
                boxHeight = 0;
            } else if (GameCanvas.wasPressed(1028)) {
                if (choice > 0) choice--;
            } else if (GameCanvas.wasPressed(2304)) {
                if (choice < items.length - 1) choice++;
            }
            return pick;
        }
        return -1;
    }

    /**
     * In draw mode this draws one 42-pixel row per party member with HP, MP and experience bars.
     * In input mode it moves the highlighted row and returns the row on confirm, -2 on cancel, or
     * -1 while nothing has been decided. Unlike drawChoiceBox, a confirm leaves choice as it is.
     */
    final int drawStatBars(Graphics graphics, int unused, boolean active) {
        if (!active) {
            int height = GameData.partySize * 42 + 8;
            int top = ((208 - height) >> 1);
            Canvas2D.drawBar(graphics, 22, top, 132, height, new int[]{2072249, 2312811, 2072249, 2312811});

            for (int row = 0; row < GameData.partySize; row++) {
                if (choice == row) {
                    Canvas2D.drawBar(graphics, 26, top + 4 + row * 42, 124, 42, new int[]{2584479, 4635603, 2072249});
                }
                drawFrameImage(27, top - 4 + 4 + row * 42 + 15, 12, 54);
                int rowY = top + 4 + row * 42 + 6;
                Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage,
                        104, rowY - 4, 7, 7, 70, 0);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.hp(row), 103, rowY - 4, 7, 7, 1, -1);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.maxHp(row), 112, rowY - 4, 7, 7, 0, -1);
                // Each bar is 66 pixels wide at full value and is scaled with integer division.
                // For example, 30 HP of 120 gives 66*30/120 = 16 pixels of red over the full-width
                // background bar.
                int hpW = 66 * GameData.hp(row) / GameData.maxHp(row);
                Canvas2D.drawBar(GameVars.graphics, 74, rowY - 4 + 7, 66, 5, new int[]{3355443, 6292738});
                Canvas2D.drawBar(GameVars.graphics, 74, rowY - 4 + 7, hpW, 5, new int[]{3355443, 16711680});
                Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage,
                        104, rowY + 9, 7, 7, 70, 0);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.mp(row), 103, rowY + 9, 7, 7, 1, -1);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.maxMp(row), 112, rowY + 9, 7, 7, 0, -1);
                int mpW = 66 * GameData.mp(row) / GameData.maxMp(row);
                Canvas2D.drawBar(GameVars.graphics, 74, rowY + 7 + 9, 66, 5, new int[]{3355443, 2964570});
                Canvas2D.drawBar(GameVars.graphics, 74, rowY + 7 + 9, mpW, 5, new int[]{3355443, 6210815});
                Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage,
                        104, rowY + 22, 7, 7, 70, 0);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.exp(row), 103, rowY + 22, 7, 7, 1, -1);
                Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage,
                        GameData.expMax(row), 112, rowY + 22, 7, 7, 0, -1);
                int expW = 66 * GameData.exp(row) / GameData.expMax(row);
                Canvas2D.drawBar(GameVars.graphics, 74, rowY + 7 + 22, 66, 5, new int[]{3355443, 2964570});
                Canvas2D.drawBar(GameVars.graphics, 74, rowY + 7 + 22, expW, 5, new int[]{3355443, 16776960});
            }
            return -1;
        }
        int pick = -1;
        if (GameCanvas.wasPressed(49184)) {
            pick = choice;
        } else if (GameCanvas.wasPressed(65536)) {
            choice = 0;
            pick = -2;
        } else if (GameCanvas.wasPressed(1028)) {
            if (choice > 0) choice--;
        } else if (GameCanvas.wasPressed(2304)) {
            if (choice < GameData.partySize - 1) choice++;
        }
        return pick;
    }

    /**
     * This draws a three-row list of bag gear from GameVars.itemList, where each entry is a bag
     * index in group 0. Each row shows the icon and a label made from the name, the item level and
     * surrounding text symbols. Up and down then scroll one entry at a time.
     */
    final void drawUpgradeList(Graphics graphics, int x2, int y2, int w, int h) {
        if (GameVars.itemList == null) {
            return;
        }
        int length = GameVars.itemList.length;
        int textY = (27 - Font.height) >> 1;
        int visible = 3;
        if (length < 3) {
            visible = length;
        }
        // The highlight image is drawn first, one 27-pixel row down per selIndex, so the text
        // lands on top of it.
        drawUiImage(0, selIndex * 27, 12, 77);
        for (int i = 0; i < visible; i++) {
            // The list holds bag positions, so the item id has to be looked up through
            // GameData.itemId before the icon and name can be drawn.
            short bagIdx = GameVars.itemList[i + scrollOffset];
            short id = GameData.itemId(0, bagIdx);
            int x = x2 - 22, y = y2 - 2 + textY + i * 27;
            drawIcon(GameCanvas.actorImages[65]
                    , x
                    , y
                    , id);
            String label = new StringBuffer(String.valueOf(GameData.itemName(id))).append(TextTable.symbols[9]).append(GameData.itemValue(0, bagIdx)).append(TextTable.text[83]).append(TextTable.symbols[10]).toString();
            if (i == selIndex)
                Canvas2D.drawString(graphics, label, 1447749, x2 + ((125 - Font.stringWidth(label)) >> 1), y2 + (textY + (i * 27)), 20);
            else
                Canvas2D.drawString(graphics, label, 13428728, x2 + ((125 - Font.stringWidth(label)) >> 1), y2 + (textY + (i * 27)), 20);
        }
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x2 + 134) - 7, y2 + 2, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x2 + 134) - 7, (y2 + 2) + 8 + visible * 27 - 15, 6, 4, 0, 4);

        Canvas2D.drawBar(graphics, (x2 + 134) - 6, (y2 + 2) + 8, 4, visible * 27 - 16, new int[]{2312813});
        Canvas2D.drawBar(graphics, (x2 + 134) - 7, (y2 + 2) + 8 + (scrollOffset + selIndex) * (visible * 27 - 16) / length, 6, (visible * 27 - 16) / length, new int[]{2312813, 16772700});

        if (upPressed) {
            if (selIndex > 0) selIndex--;
            else if (selIndex == 0) {
                if (scrollOffset > 0) scrollOffset--;
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < visible - 1) selIndex++;
            else {
                if (selIndex == visible - 1) if (scrollOffset + selIndex < length - 1) scrollOffset++;
            }
            downPressed = false;
        }
    }

    /**
     * This draws the three-row crafting list. Each entry of GameVars.itemList is a recipe index,
     * and the icon and name shown are those of the recipe's result item.
     */
    final void drawRecipeList(Graphics graphics, int x, int y, int w, int h) {
        if (GameVars.itemList == null) return;
        int length = GameVars.itemList.length;
        int listY = (27 - Font.height) >> 1;
        int visible = 3;
        if (length < 3) visible = length;
        drawUiImage(0, selIndex * 27, 12, 77);
        for (int i1 = 0; i1 < visible; i1++) {
            short recipe = GameVars.itemList[i1 + scrollOffset];
            int x1 = (x - 22) + 2, y1 = y + 5 + i1 * 27;
            drawIcon(GameCanvas.actorImages[65], x1, y1, GameData.recipeResult(recipe));
            if (i1 == selIndex) {
                Canvas2D.drawString(graphics, GameData.itemName(GameData.recipeResult(recipe)), 1447749, x + ((124 - Font.stringWidth(GameData.itemName(GameData.recipeResult(recipe)))) >> 1), y + listY + i1 * 27, 20);
            } else {
                Canvas2D.drawString(graphics, GameData.itemName(GameData.recipeResult(recipe)), 13428728, x + ((124 - Font.stringWidth(GameData.itemName(GameData.recipeResult(recipe)))) >> 1), y + listY + i1 * 27, 20);
            }
        }
        /* 滚动条 */
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x + 8 + 128) - 7, y + 2, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x + 8 + 128) - 7, (y + 2) + 8 + visible * 27 - 15, 6, 4, 0, 4);
        Canvas2D.drawBar(graphics, (x + 8 + 128) - 6, (y + 1) + 8, 4, visible * 27 - 16, new int[]{2312813});
        // The thumb is kept at least 3 pixels tall, because with many recipes the plain division
        // would make it shrink to nothing.
        int barH = (visible * 27 - 16) / length;
        Canvas2D.drawBar(graphics, (x + 8 + 128) - 7, (y + 8) + (scrollOffset + selIndex) * (visible * 27 - 16) / length, 6, barH > 3 ? barH : 3
                , new int[]{2312813, 16772700});
        if (upPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else if (selIndex == 0) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < visible - 1) {
                selIndex++;
            } else {
                if (selIndex == visible - 1) if (scrollOffset + selIndex < length - 1) scrollOffset++;
            }
            downPressed = false;
        }
    }

    /**
     * This draws a centred, framed list whose text colours come from colors[0] for the highlighted
     * entry and colors[1] for the rest. It shows h / 30 rows and wraps around at both ends.
     */
    final void drawColorList(Graphics graphics, String[] items, int[][] colors,
                             int x2, int y2, int w, int h, int padding, int frameWidth, int flags) {
        int length;
        if ((length = items.length) <= 0) return;
        int y1 = (30 - Font.height) >> 1;
        int w1 = w - 8;
        int visible = h / 30;
        // The row count comes from the given height. For example, h 120 gives 4 rows, or fewer if
        // the list is shorter.
        if (length < visible) visible = length;
        for (int i = 0; i < visible; i++) {
            String str = items[i + scrollOffset];
            int x = (w1 - Font.stringWidth(str)) >> 1;
            if (i == selIndex) {
                drawFrameImage(x2 + ((w1 - frameWidth) >> 1), y2 + (3 + selIndex * 30),
                        12, 7);
                Canvas2D.drawString(graphics, str, colors[0][i + scrollOffset],
                        x2 + x,
                        y2 + y1 + i * 30, 0);
            } else {
                drawFrameImage(x2 + ((w1 - frameWidth) >> 1), y2 + (3 + i * 30),
                        12, 8);
                Canvas2D.drawString(graphics, str, colors[1][i + scrollOffset],
                        x2 + x,
                        y2 + y1 + i * 30, 0);
            }
        }
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x2 + w - 7, y2 + 4, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x2 + w - 7, (y2 + 3) + 8 + visible * 30 - 15, 6, 4, 0, 4);
        Canvas2D.drawBar(graphics, ((x2 + w) - 6), (y2 + 2) + 8, 4, visible * 30 - 16, new int[]{2312813});
        Canvas2D.drawBar(graphics, (x2 + w) - 7, (y2 + 2) + 8 + ((scrollOffset + selIndex) * (visible * 30 - 16) / length), 6, (visible * 30 - 16) / length, new int[]{2312813, 16772208});
        // Up at the very first entry jumps to the end. For example, with 7 entries and 4 rows,
        // selIndex becomes 3 and scrollOffset 7-3-1 = 3, which highlights entry 6.
        if (upPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else if (selIndex == 0) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                } else {
                    selIndex = visible - 1;
                    scrollOffset = length - selIndex - 1;
                }
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < visible - 1) {
                selIndex++;
            } else if (selIndex == visible - 1) {
                // Down at the last entry wraps to the top by setting selIndex and scrollOffset
                // back to 0.
                if (scrollOffset + selIndex < length - 1) {
                    scrollOffset++;
                } else {
                    resetScroll();
                }
            }
            downPressed = false;
        }
    }

    /**
     * The press handlers only record the direction. The movement happens, and is bounded, inside
     * the next list or grid draw.
     */
    final void pressUp() {
        upPressed = true;
    }

    final void pressDown() {
        downPressed = true;
    }

    final void pressLeft() {
        leftPressed = true;
    }

    final void pressRight() {
        rightPressed = true;
    }

    /**
     * This must be called when switching to a different list, because every list reads the same
     * two fields.
     */
    final void resetScroll() {
        selIndex = 0;
        scrollOffset = 0;
    }

    /**
     * This is the index of the highlighted entry within the whole list, which confirm handlers use
     * to look up the chosen item.
     */
    final int getAbsoluteIndex() {
        return (scrollOffset + selIndex);
    }
//-----------------------------------------------------------------------------

    final void openMenu(int id) {
        // openMenu picks which confirm text applyMenuChoice shows; the id is multiplied by 3 to
        // index confirmTexts.
        menuId = id;
        choiceActive = true;
    }

    /**
     * This is run each frame while choiceActive is true. It draws the confirm box and waits, and
     * handleConfirm returns 0 until the player answers.
     */
    final void applyMenuChoice() {
        int result;
        if ((result = handleConfirm(TextTable.confirmTexts[menuId * 3], -1)) == 0) return;
        // On yes, menu 0 calls Sound.start with the home map and entry, and menu 1 opens the save
        // menu. Both close the box. Any other id leaves choiceActive set.
        if (result == 1) {
            switch (menuId) {
                case 0:
                    Sound.start(GameData.homeMap, GameData.homeEntry);
                    choiceActive = false;
                    return;
                case 1:
                    game.openSaveMenu(false);
                    choiceActive = false;
                    break;
                default:
                    break;
            }
            return;
        }
        // No or cancel only closes the box.
        if (result == 2) {
            choiceActive = false;
        }
    }
//-----------------------------------------------------------------------------

    final int handleConfirm(String text, int status) {
        if (status == 0 || status == -1) {
            drawUiImage(0, 0, 12, 126);
            TextDraw.drawWrapped(GameVars.graphics, text, 4600143,
                    ((176 - (174 - Font.padding) + 4) >> 1), 78 + ((24 - Font.height) >> 1),
                    176 - Font.padding, Font.height);
            if (subChoice == 0) drawUiImage(0, 0, 12, 20);
            else if (subChoice == 1) drawUiImage(0, 0, 12, 21);

            // When the wrapped text has more pages, the Keys.poll(10) check turns to the next
            // page.
            if (TextDraw.hasNextPage() && Keys.poll(10)) {
                TextDraw.nextPage();
            }
        }
        if (status == 1 || status == -1) {
            // A confirm press answers with whichever side is highlighted, and it clears inputs so
            // the same press does not also reach the screen underneath.
            if (GameCanvas.wasPressed(49184)) {
                GameCanvas.clearInputs(0);
                TextDraw.setScrolling(false);
                if (subChoice == 0) {
                    subChoice = 0;
                    return 1;
                }
                subChoice = 0;
                return 2;
            }
            if (GameCanvas.wasPressed(65536)) {
                GameCanvas.clearInputs(0);
                TextDraw.setScrolling(false);
                subChoice = 0;
                return 2;
            }
            // Left puts the highlight on yes (0) and right on no (1); there is no wrapping.
            if (GameCanvas.wasPressed(4112)) {
                GameCanvas.clearInputs(0);
                subChoice = 0;
            } else if (GameCanvas.wasPressed(8256)) {
                GameCanvas.clearInputs(0);
                subChoice = 1;
            }
        }
        return 0;
    }

    /**
     * Setting result to -1 lets callers tell a cancel or a still-open list from a confirmed
     * option.
     */
    final void openList(int id) {
        menuId = id;
        result = -1;
        listOpen = true;
    }

    /**
     * This draws a row of options from TextTable.optionTexts[menuId] across the full 176-pixel
     * width, with a highlight bar under the current one, and handles left, right, confirm and
     * cancel.
     */
    final void handleListInput() {
        if (menuId < 0) return;
        String[] arr;
        int size = (arr = TextTable.optionTexts[menuId]).length;
        // Each option gets an equal share of the width. For example, 3 options get 58 pixels each,
        // and the 46-pixel highlight bar is inset by (58-46)>>1 = 6.
        int itemW = 176 / size;
        int x = 0 + ((itemW - 46) >> 1);
        int y = 91 + ((25 - Font.height) >> 1);
        Canvas2D.drawFrame(GameVars.graphics, GameCanvas.actorImages[36], 0, 83, 176, 42, 16, 16);
        Canvas2D.drawBar(GameVars.graphics, (x + subChoice * itemW), 91, 46, 25, new int[]{4328777, 16242232, 16242232, 2259330, 1609359});
        for (int i = 0; i < size; i++) {
            int x2 = x + ((46 - Font.stringWidth(arr[i])) >> 1);
            TextDraw.drawShadowed(GameVars.graphics, arr[i], x2 + i * itemW, y, 15259487, 0, 20);
        }
        if (GameCanvas.wasPressed(49184)) {
            result = subChoice;
            // For list 0, options 0 to 2 set GameData.difficulty to the same number. Every path
            // closes the list and puts the highlight back on the first option.
            switch (menuId) {
                case 0:
                    switch (subChoice) {
                        case 0:
                            GameData.difficulty = 0;
                            subChoice = 0;
                            listOpen = false;
                            return;
                        case 1:
                            GameData.difficulty = 1;
                            subChoice = 0;
                            listOpen = false;
                            return;
                        case 2:
                            GameData.difficulty = 2;
                            subChoice = 0;
                            listOpen = false;
                            return;
                        default:
                            subChoice = 0;
                            listOpen = false;
                            return;
                    }
                default:
                    break;
            }
            subChoice = 0;
            listOpen = false;
            return;
        }
        if (GameCanvas.wasPressed(65536)) {
            subChoice = 0;
            listOpen = false;
            return;
        }
        // Left stops at the first option and right stops at the last.
        if (GameCanvas.wasPressed(4112)) {
            if (subChoice > 0) {
                subChoice--;
                return;
            }
        } else if (GameCanvas.wasPressed(8256) && subChoice < size - 1) {
            subChoice++;
        }
    }

    /**
     * This draws wrapped text clipped to a rectangle. When the lines are taller than the box, it
     * scrolls the text down and back through the scrollState machine, whose position persists
     * between frames until resetTextScroll is called.
     */
    final void drawMessageBox(String text, int x, int y, int width, int height, int color) {
        if (text == null) return;
        Canvas2D.setClip(GameVars.graphics, x, y, width, height);
        String[] lines;
        if ((lines = TextDraw.wrap(text, width)) == null) return;
        // Each line is Font.height + 1 pixels. For example, 5 lines of a 12-pixel font need 65
        // pixels, which is 22 more than a 43-pixel box.
        int overflow = lines.length * (Font.height + 1) - height;
        //文字超出区域时上下自动卷动
        if (overflow > 0) {
            y -= scrollPos;
            // State 0 waits at the top and state 2 waits at the bottom until Keys.poll(10) allows
            // the next state. State 1 moves down 2 pixels a frame and state 3 moves back up. With
            // 22 pixels of overflow each move takes 11 frames.
            switch (scrollState) {
                case 0:
                case 2:
                    if (Keys.poll(10))
                        scrollState++;
                    break;
                case 1:
                    scrollPos += 2;
                    if (scrollPos >= overflow) {
                        scrollPos = overflow;
                        scrollState = 2;
                    }
                    break;
                case 3:
                    scrollPos -= 2;
                    if (scrollPos <= 0) {
                        scrollPos = 0;
                        scrollState = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < lines.length; i++)
            Canvas2D.drawString(GameVars.graphics, lines[i], color, x, y + i * (Font.height + 1), 20);
        Canvas2D.resetClip(GameVars.graphics);
    }

    final void resetTextScroll() {
        scrollState = 0;
        scrollPos = 0;
    }

    /**
     * The message goes into the first free slot. If all ten are taken, the text is not stored and
     * hasQueued is left unchanged.
     */
    final void queueMessage(String text) {
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == null) {
                queue[i] = text;
                hasQueued = true;
                return;
            }
        }
    }

    /**
     * Only the first filled slot is handled per frame. Its frame grows 44 pixels wide per call, so
     * it reaches the full 176 pixels after four calls, and only then is the text drawn and input
     * read.
     */
    final void showQueued() {
        int px = 88;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == null)
                continue;
            String text = queue[i];
            // The box fits the wrapped text. A single line gives 32 pixels, and each further line
            // adds Font.height + 1.
            int boxH = 32 + ((Font.height + 1) * (TextDraw.wrap(text, 162).length - 1));
            int top = ((208 - boxH) >> 1);

            Canvas2D.drawFrame(GameVars.graphics, GameCanvas.actorImages[36], (176 - boxWidth) >> 1, top, boxWidth, boxH, 16, 16);
            if (boxWidth >= 176) {
                boxWidth = 176;
                TextDraw.setScrolling(true);
                TextDraw.drawWrapped(GameVars.graphics, text, 0, 7, top + 5 + ((20 - Font.height) >> 1), 162, boxH);
                // The prompt marker under the box alternates between frames 16 and 17, because
                // animFrame runs 0 to 3 and is halved.
                drawFrameImage(px, top + boxH, 12, 16 + animFrame / 2);
                animFrame++;
                animFrame %= 4;
                // Holding confirm frees this slot and resets the width, so the next queued message
                // grows again. If a dialog is active it also advances the script through
                // finishDialog, since a message line from the script waits here.
                if (GameCanvas.isHeld(49184)) {
                    if (hasQueued) {
                        TextDraw.setScrolling(false);
                        queue[i] = null;
                    }
                    if (dialogActive) finishDialog();
                    GameCanvas.clearInputs(1);
                    boxWidth = 0;
                    animFrame = 0;
                }
                return;
            }
            boxWidth += 44;
            return;
        }
        // This is reached only when no slot is filled, so hasQueued is cleared once the queue has
        // been shown out.
        hasQueued = false;
    }

    /**
     * A call while a dialog is already active is ignored. Otherwise the state is reset and the
     * kind selects the script source: 0 and 4 to 8 use story lines, 1 to 3 use the lines from
     * SaveSlots. It ends by loading the first line.
     */
    public final void startDialog(int groupId, int kind) {
        if (!dialogActive) {
            pendingCount = 0;
            waitingSpeak = false;
            blackScreen = false;
            this.kind = kind;
            lineIndex = 0;
            this.groupId = groupId;
            dialogActive = true;
            TextDraw.setScrolling(false);
            // Any other kind leaves lines as it was, and loadNextLine then reads from that.
            switch (this.kind) {
                default:
                    break;

                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    lines = TextTable.storyLines(groupId);
                    break;

                case 1:
                    lines = SaveSlots.acceptLines(this.groupId);
                    break;

                case 2:
                    lines = SaveSlots.completeLines(this.groupId);
                    break;

                case 3:
                    lines = SaveSlots.progressLines(this.groupId);
                    break;
            }
            loadNextLine();
        }
    }

    /**
     * This is called each frame while a dialog is active. It updates emotes and sprites, then
     * either waits for emotes, shows a queued message, or draws the current line, and it advances
     * on confirm once the text is on its last page.
     */
    public final void drawDialog() {
        GameCanvas.statusPanel.updateEmotes();
        GameCanvas.spriteManager.update();
        GameCanvas.spriteManager.render();
        // An emote line sets waitingSpeak, and the script moves on by itself once pendingCount has
        // dropped to zero.
        if (waitingSpeak) {
            if (pendingCount > 0) return;
            finishDialog();
            return;
        }

        if (hasQueued) {
            showQueued();
            return;
        }
        int textColor = 15597476;
        int textW = GameCanvas.dialogImage.getWidth() - 24;
        // The text height is rounded down to whole lines. For example, with a 12-pixel font each
        // line is 14 pixels and 63/14 = 4 lines, which gives 56 pixels.
        int textH = 63 / (Font.height + 2) * (Font.height + 2);

        if (!blackScreen) {
            if (title != null) {
                Canvas2D.drawImage(GameVars.graphics, GameCanvas.dialogImage, 0, 208 - GameCanvas.dialogImage.getHeight());
                // The speaker's portrait animation is loaded once per line, and only when the
                // speaker's name matches one of the seven listed name entries. Other speakers show
                // no animation.
                if (!hasAnim) {
                    animDone = false;
                    int animNo = -1;
                    if (title.equals(TextTable.names[0])) {
                        animNo = 43;
                    } else if (title.equals(TextTable.names[6])) {
                        animNo = 48;
                    } else if (title.equals(TextTable.names[7])) {
                        animNo = 49;
                    } else if (title.equals(TextTable.names[9])) {
                        animNo = 64;
                    } else if (title.equals(TextTable.names[32])) {
                        animNo = 63;
                    } else if (title.equals(TextTable.names[34])) {
                        animNo = 65;
                    } else if (title.equals(TextTable.names[35])) {
                        animNo = 66;
                    }
                    if (animNo != -1) {
                        GameVars.dialogAnim = new AnimData();
                        GameCanvas.loadAnimation(animNo, GameVars.dialogAnim);
                        GameCanvas.loadAnimActors(GameVars.dialogAnim);
                        hasAnim = true;
                    }
                }
                if (hasAnim) {
                    boolean flag = false;
                    if (GameVars.dialogAnim != null) {
                        // Frames 0 to 20 of the 23-frame cycle draw animation frame 0, frame 21
                        // draws frame 2 and frame 22 draws frame 1, so the other frames appear for
                        // two ticks out of each 23.
                        switch (playFrame) {
                            case 21:
                                GameVars.dialogAnim.draw(176, 137, flag, false, 2);
                                break;
                            case 22:
                                GameVars.dialogAnim.draw(176, 137, flag, false, 1);
                                break;
                            default:
                                GameVars.dialogAnim.draw(176, 137, flag, false, 0);
                                break;
                        }
                        playFrame++;
                        if (playFrame > 22) {
                            playFrame = 0;
                        }
                    }
                }

                Canvas2D.drawImage(GameVars.graphics, game.nameBackground, 0, 109);
                Canvas2D.drawString(GameVars.graphics, title, 15597476
                        , (92 - Font.stringWidth(title)) >> 1
                        , 109 + ((28 - Font.height) >> 1), 20);
                TextDraw.drawWrapped(GameVars.graphics, body, textColor
                        , (176 - textW) >> 1
                        , ((71 - textH) >> 1) + 208 - 71, textW, textH);
            } else {
                Canvas2D.drawImage(GameVars.graphics, GameCanvas.dialogImage, 0, 68);
                TextDraw.drawWrapped(GameVars.graphics, body, textColor,
                        (176 - textW) >> 1, ((71 - textH) >> 1) + 68
                        , textW, textH);
            }
        } else {
            Canvas2D.clear(GameVars.graphics, 0);
            TextDraw.drawWrapped(GameVars.graphics, body, 16777215, (176 - textW) >> 1, ((71 - textH) >> 1) + 68, textW, textH);
            Canvas2D.drawString(GameVars.graphics, TextTable.text[166], 15597476,
                    (176 - Font.stringWidth(TextTable.text[166])) >> 1,
                    208 - Font.height, 20);
        }


        // Confirm only ends the line when the wrapped text is on its last page. Otherwise the
        // press is used up and the page is expected to advance by itself.
        if (GameCanvas.wasPressed(49184)) {
            if (TextDraw.isLastPage())
                finishDialog();
            GameCanvas.clearInputs(0);
        }
    }

    /**
     * This moves the script to the next line and releases that line's portrait animation. After
     * the last line it ends the dialog and runs the follow-up chosen by kind % 10: accepting or
     * completing a task with the group id, or switching the canvas to one of several menu modes.
     */
    private void finishDialog() {
        lineIndex++;
        blackScreen = false;
        waitingSpeak = false;
        if (hasAnim) {
            GameCanvas.unloadAnimActors(GameVars.dialogAnim);
            GameVars.dialogAnim = null;
            hasAnim = false;
            playFrame = 0;
        }
        // Calling the garbage collector here runs it between lines, right after the portrait's
        // images have been released.
        System.gc();
        if (lineIndex >= lines.length) {
            lineIndex = 0;
            dialogActive = false;
            lines = null;
            switch (kind % 10) {
                case 1:
                    SaveSlots.accept(groupId);
                    break;

                case 2:
                    SaveSlots.complete(groupId);
                    break;

                case 4:
                    cMIDlet.canvas.setMenuMode(2);
                    break;

                case 5:
                    cMIDlet.canvas.setMenuMode(4);
                    break;

                case 6:
                    cMIDlet.canvas.setMenuMode(5);
                    break;

                case 7:
                    cMIDlet.canvas.setMenuMode(1);
                    break;

                case 8:
                    cMIDlet.canvas.setMenuMode(6);
                    break;

                default:
                    break;
            }
            TextDraw.setScrolling(false);
            return;
        } else {
            loadNextLine();
            return;
        }
    }

    /**
     * The line is split into a name and a body. Three fixed names are handled specially: one
     * queues the body as a pop-up message, one reads a list of emotes, and one switches to the
     * black-screen layout. Any other name is shown as the speaker.
     */
    private void loadNextLine() {
        title = splitLine(lines[lineIndex])[0];
        body = splitLine(lines[lineIndex])[1];
        // A line with no separator has a null title and goes straight to display as plain
        // narration.
        if (title == null) {
            return;
        }
        GameData.log((new StringBuffer("Dalog-Name:")).append(title).toString());
        if (title.equals("\u63d0\u793a")) {
            queueMessage(body);
        }
        else if (title.equals("\u8868\u60c5")) {
            GameData.log("\u8868\u60c5\uff1a");
            // The emote body is "&"-separated, and each part is "npc<separator>type". Each part
            // shows one emote and adds one to pendingCount, so drawDialog waits for all of them.
            String emotes[] = TextDraw.split(body, "&");
            for (int i = 0; i < emotes.length; i++) {
                GameData.log((new StringBuffer("Data-")).append(emotes[i]).toString());
                String parts[] = TextDraw.split(emotes[i], TextTable.symbols[0]);
                GameData.log(new StringBuffer(" NPC-").append(parts[0]).append(" Type-").append(parts[1]).toString());
                GameCanvas.statusPanel.showEmote(findNpcId(parts[0]), findTypeId(parts[1]));
                pendingCount++;
                waitingSpeak = true;
            }
        }
        else if (title.equals("\u9ed1\u5c4f")) {
            blackScreen = true;
        }
    }

    /**
     * This splits at the first separator only, so the body may contain more separators. Without a
     * separator the name is null and the whole string is the body.
     */
    private static String[] splitLine(String s) {
        String parts[] = new String[2];
        int i = s.indexOf(TextTable.symbols[0]);
        if (i >= 0) {
            parts[0] = s.substring(0, i);
            parts[1] = s.substring(i + 1);
        } else {
            parts[0] = null;
            parts[1] = s;
        }
        return parts;
    }

    /**
     * This matches the name against TextTable.names and then looks among the status panel's sprite
     * range for a live sprite with flags[3] set and that npc number. It returns the sprite slot,
     * not the name index, and goes on to later equal names if no sprite matches. It returns -1 if
     * none does.
     */
    private static int findNpcId(String name) {
        int i = 0;
        do {
            if (i >= TextTable.names.length) {
                break;
            }
            if (name.equals(TextTable.names[i])) {
                GameData.log((new StringBuffer("set speak to npc ")).append(name).append(" ID=").append(i).toString());
                for (int j = GameCanvas.statusPanel.firstSprite; j < GameCanvas.statusPanel.lastSprite; j++) {
                    if (GameVars.sprites[j] != null) {
                        if (GameVars.sprites[j].flags[3] && GameVars.sprites[j].npcId == i) {
                            GameData.log((new StringBuffer("set speak to npc ID=")).append(i).append("---OK").toString());
                            return j;
                        }
                    }
                }

            }
            i++;
        } while (true);
        return -1;
    }

    /**
     * This returns the index of the first expression name equal to the given one, or -1.
     */
    private static int findTypeId(String name) {
        for (int j = 0; j < TextTable.expressions.length; j++) {
            if (name.equals(TextTable.expressions[j])) {
                GameData.log((new StringBuffer("set speak to Type ")).append(name).append("-ID=").append(j).append("---OK").toString());
                return j;
            }
        }
        return -1;
    }
//-----------------------------------------------------------------------------

    final void resetFlash() {
        // resetFlash starts the four-frame line flash that stepFlash draws.
        flashStage = 0;
    }

    final void stepFlash() {
        if (flashStage < 0) return;
        // Stages 0 to 3 draw line images 0, 0, 1, 1, because the stage is halved. The fifth call
        // returns the flash to idle.
        if (flashStage < 4) {
            Canvas2D.drawImage(GameVars.graphics, GameCanvas.lineImages[flashStage / 2], 0, 0);
            flashStage++;
        } else flashStage = -1;
    }

    /**
     * This paints any held tint and any running blink over the whole screen, and returns true when
     * the screen was covered this frame, so the caller can skip the normal scene.
     */
    final boolean drawFlash() {
        if (tintCode >= 0) {
            switch (tintCode) {
                case 12:
                    Canvas2D.clear(GameVars.graphics, 0);
                    break;
                case 13:
                    Canvas2D.clear(GameVars.graphics, 0xff0000);
                    break;
                case 14:
                    Canvas2D.clear(GameVars.graphics, 0xffffff);
                    break;
                // Any tint code other than 12, 13 or 14 is dropped.
                default:
                    tintCode = -1;
                    break;
            }
        }
        if (flashTimer > 0) {
            // startBlink sets the timer to 3, so the three frames are black (3), red (2) and white
            // (1), and the timer then stays at 0.
            switch (flashTimer % 4) {
                default:
                    break;
                case 0:
                case 3:
                    Canvas2D.clear(GameVars.graphics, 0);
                    break;
                case 1:
                    Canvas2D.clear(GameVars.graphics, 0xffffff);
                    break;
                case 2:
                    Canvas2D.clear(GameVars.graphics, 0xff0000);
                    break;
            }
            flashTimer--;
            return true;
        }
        if (tintCode >= 0) return true;
        else return false;
    }

    final void startBlink() {
        // A blink that is already running is not restarted.
        if (flashTimer == 0) flashTimer = 3;
    }

    final void setTint(int tintCode, int tintArg) {
        // A new tint is accepted only when none is owned, and only codes 12, 13 or 14. The key
        // that sets it must later call clearPending to release it.
        if (this.tintArg < 0) {
            switch (tintCode) {
                case 12:
                case 13:
                case 14:
                    this.tintCode = tintCode;
                    this.tintArg = tintArg;
                    break;
            }
        }
    }

    final boolean isFlashing() {
        if (flashTimer != 0 || hasTint()) return true;
        else
            return false;
    }

    final boolean hasTint() {
        if (tintCode >= 0) return true;
        else
            return false;
    }

    final void setLock(boolean lock, int lockId) {
        // Only the first lock request takes effect. Later ones are ignored until clearPending or
        // reset unlocks.
        if (lock && this.lockId < 0) {
            Effects.lock();
            this.lockId = lockId;
        }
    }

    /**
     * A shake starts only when both shake counters are zero. Each counter gets twice the amount,
     * so startShake(5, 3) sets both to 10 with amplitude 3.
     */
    static void startShake(int amount, int amplitude) {
        if (GameVars.shakeCountX == 0 && GameVars.shakeCountY == 0) {
            int step = amount << 1;
            GameVars.shakeCountX += step;
            GameVars.shakeCountY += step;
            GameVars.shakeAmp = amplitude;
        }
    }

    final void setPendingKey(int key) {
        // This holds the first key only. A running key must be cleared before another can
        // register.
        if (pendingKey == -1) {
            pendingKey = key;
        }
    }

    final boolean hasOtherPendingKey(int key) {
        // This is true only when a different key holds the slot. Asking with the holding key, or
        // with none held, gives false.
        if (pendingKey >= 0 && pendingKey != key) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This releases whatever this key owns: the pending slot, the lock and the tint. A negative
     * key also releases the tint whoever owns it.
     */
    final void clearPending(int key) {
        if (pendingKey == key) {
            pendingKey = -1;
        }
        if (lockId == key) {
            Effects.unlock();
            lockId = -1;
        }
        if (tintArg == key || key < 0) {
            tintCode = -1;
            tintArg = -1;
        }
    }

    /**
     * This drops every hold at once: the pending key, the lock, the tint, the blink and the line
     * flash. startShake(0, 0) adds nothing to the counters and only zeroes the amplitude if no
     * shake is counting.
     */
    final void reset() {
        pendingKey = -1;
        startShake(0, 0);
        Effects.unlock();
        lockId = -1;
        tintCode = -1;
        tintArg = -1;
        flashTimer = 0;
        flashStage = -1;
    }

    //以屏幕中心为原点绘制界面图
    final void drawUiImage(int x2, int y2, int id, int frame) {
        // Adding 88 and 104, half of the 176 by 208 screen, makes the offsets count from the
        // screen centre.
        x2 += 88;
        y2 += 104;
        drawFrameImage(x2, y2, id, frame);
    }

    static void drawFrameImage(int x2, int y2, int id, int frame) {
        // A missing animation is logged and skipped instead of drawn, so a screen can still run
        // with one of its images not loaded.
        if (GameVars.animations[id] == null) {
            GameData.log((new StringBuffer("DrawUImuster ERR: imgID=")).append(id).append(" Frame=").append(frame).toString());
            return;
        } else {
            GameVars.animations[id].draw(x2, y2, false, false, frame);
            return;
        }
    }

    /**
     * This splits a value into four decimal places for display. For example, 1234 gives digits 4,
     * 3, 2, 1. Once digitsReady is set, later calls are ignored until a negative value clears it
     * and fills every place with that value.
     */
    final void setDigits(int value, int baseValue) {
        if (value < 0) {
            digits[0] = value;
            digits[1] = value;
            digits[2] = value;
            digits[3] = value;
            digitsReady = false;
            return;
        }
        if (digitsReady) {
            return;
        }
        // A negative base stands for the hero, so the hero's sprite index is used instead.
        if (baseValue < 0) {
            digitBase = GameVars.heroIndex;
        } else {
            digitBase = baseValue;
        }
        digits[0] = value % 10;
        digits[1] = (value / 10) % 10;
        digits[2] = (value / 100) % 10;
        digits[3] = value / 1000;
        digitsReady = true;
    }

    final void drawHud() {
        // In border mode with no lock mask, only film strips along the top and bottom are drawn.
        // One tile more than fits is drawn so the 176-pixel width is always covered.
        if (GameVars.borderMode && GameCanvas.lockMask == 0) {
            int width = game.filmImage.getWidth();
            for (int i = 0; i <= 176 / width; i++) {
                Canvas2D.drawImage(GameVars.graphics, game.filmImage, i * width, 0);
                Canvas2D.drawImageTransformed(GameVars.graphics, game.filmImage, i * width, 208 - game.filmImage.getHeight(), 2);
            }
            return;
        }
        if (GameData.debug) {
            // Debug mode prints the gate and the hero position. The position is stored with 8
            // fractional bits, so >>8 gives whole pixels.
            Canvas2D.drawString(GameVars.graphics, new StringBuffer(String.valueOf(GameData.gate)).append("(\u5173)").toString(), 16711680, 176, 16, 24);
            Canvas2D.drawString(GameVars.graphics, new StringBuffer(String.valueOf(GameVars.sprites[GameVars.heroIndex].posX >> 8)).append("(X)").toString(), 16711680, 176, 32, 24);
            Canvas2D.drawString(GameVars.graphics, new StringBuffer(String.valueOf(GameVars.sprites[GameVars.heroIndex].posY >> 8)).append("(Y)").toString(), 16711680, 176, 48, 24);
        }
        // The normal HUD is drawn only on the state-7 screen, with no dialog, no queued message
        // and no game over.
        if (!dialogActive && !hasQueued && GameVars.gameState == 7 && !GameCanvas.gameOver) {
            Canvas2D.drawImage(GameVars.graphics, GameCanvas.speedKeyImage, 88, 208, 33);
            if (GameData.showArrows) {
                // The two side icons cycle through four 21-pixel frames, one frame per draw.
                Canvas2D.drawRegion(GameVars.graphics, game.iconImage, 2, 172, 21, 18, 21 * blinkFrame, 0);
                Canvas2D.drawRegion(GameVars.graphics, game.iconImage, 152, 172, 21, 18, 21 * blinkFrame, 0);
                blinkFrame++;
                blinkFrame %= 4;
            }
            drawFrameImage(0, 208, 12, 99);
            drawFrameImage(176, 208, 12, 98);

            // On the home map only the bottom-bar images are drawn.
            if (GameVars.currentMap == GameData.homeMap) return;
            Canvas2D.drawImage(GameVars.graphics, GameCanvas.labelImage, 0, 0);
            // The hero's HP, MP and experience bars are 56, 50 and 46 pixels wide at full value.
            // For example, 80 HP of 160 draws 28 pixels.
            int barW = 56 * GameData.hp(0) / GameData.maxHp(0);
            Canvas2D.drawBar(GameVars.graphics, 40, 11, barW, 3, new int[]{16205615});
            barW = 50 * GameData.mp(0) / GameData.maxMp(0);
            Canvas2D.drawBar(GameVars.graphics, 40, 20, barW, 2, new int[]{9305598});
            barW = 46 * GameData.exp(0) / GameData.expMax(0);
            Canvas2D.drawBar(GameVars.graphics, 40, 27, barW, 2, new int[]{16776960});
            // The energy bar is drawn by covering the empty part in colour 0 from the right. For
            // example, 50 of 100 energy gives barW 59 and covers 59 pixels from x 88.
            barW = 118 * GameData.energy(0) / GameData.maxEnergy(0);
            Canvas2D.drawBar(GameVars.graphics, 29 + barW, 185, 118 - barW, 3, new int[1]);
            Canvas2D.drawString(GameVars.graphics, String.valueOf(GameData.level(0))
                    , 16777215
                    , 51, 31 + (14 - Font.height), 20);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.actorImages[65], 0, 54, 16, 16, 112, 0);
            Canvas2D.drawString(GameVars.graphics, new StringBuffer("x").append(GameData.redPotions).toString(),
                    16711680,
                    16, 54 + ((16 - Font.height) >> 1), 20);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.actorImages[65], 0, 72, 16, 16, 80, 0);
            Canvas2D.drawString(GameVars.graphics, new StringBuffer("x").append(GameData.bluePotions).toString(),
                    255,
                    16, 72 + ((16 - Font.height) >> 1), 20);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.actorImages[65], 120, 6, 16, 16, 32, 64);
            Canvas2D.drawString(GameVars.graphics, new StringBuffer("x").append(GameData.money).toString(),
                    16776960,
                    136, 6 + ((16 - Font.height) >> 1), 20);
        }
    }

    final void setTarget(int target) {
        this.target = target;
        hasTarget = true;
    }

    /**
     * This stores the shake marker's position. updateShake draws it while the amplitude is between
     * 1 and 9.
     */
    final void setShake(int amp, int x, int y) {
        shakeAmp = amp;
        shakeX = x;
        shakeY = y;
    }

    final void updateShake() {
        if (shakeAmp > 0 && shakeAmp < 10) {
            drawFrameImage(shakeX, shakeY, 12, 5 + shakePhase);
            // The second marker moves 8 pixels per step as the amplitude changes. At amplitude 5
            // it sits on the first, and at 1 it is 32 pixels to the right.
            drawFrameImage(shakeX + ((5 - shakeAmp) << 3), shakeY, 12, 10);
            shakePhase++;
            shakePhase %= 2;
        }
    }

    /**
     * This moves the main character menu over six entries with wrap-around. On confirm it sets
     * GameVars.secondMenuState to 1, 2, 5 or 6, or switches the canvas menu mode for entries 3 and
     * 4. Cancel closes the menu.
     */
    final void handleMenuInput() {
        if (GameCanvas.wasPressed(65536)) {
            GameCanvas.closeCharacterMenu();
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            // Entries 0 to 2 cannot be opened on the home map, and a one-time banner explains this
            // instead.
            if (menuIndex < 3 && GameVars.currentMap == GameData.homeMap) {
                startBanner(TextTable.text[167], 1);
                return;
            }
            Keys.poll(0);
            GameCanvas.clearInputs(0);
            switch (menuIndex) {
                case 0:
                    GameVars.secondMenuState = 1;
                    return;

                case 1:
                    GameVars.secondMenuState = 2;
                    return;

                case 2:
                    if (!GameData.onlineEnabled) {
                        startBanner(TextTable.text[165], 1);
                        return;
                    }
                    GameVars.secondMenuState = 5;
                    // At tutorial step 2 the banner is replaced with a repeating hint for the next
                    // step.
                    if (GameData.tutorial && Scenario.getStep(0) == 2) {
                        resetBanner();
                        startBanner(TextTable.text[161], -1);
                        return;
                    }
                    return;

                case 3:
                    game.setMenuMode(1);
                    GameCanvas.pendingReset = true;
                    return;

                case 4:
                    game.setMenuMode(7);
                    return;

                case 5:
                    SaveSlots.load();
                    GameVars.secondMenuState = 6;
                    break;

                default:
                    break;
            }
            return;
        }

        // Up (mask 5140) and down (mask 10560) wrap between entry 0 and entry 5.
        if (GameCanvas.wasPressed(5140)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 5;
                return;
            }
        } else if (GameCanvas.wasPressed(10560)) {
            menuIndex++;
            if (menuIndex > 5) {
                menuIndex = 0;
            }
        }
    }

    //选人时、显示装备情况的状态
    final void handleOptionInput() {
        if (GameCanvas.wasPressed(65536)) {
            GameVars.secondMenuState = 0;
            subIndex = 0;
            optionIdx = 0;
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            if (GameData.equippedItem(0, optionIdx) >= 0) {    //有装备就进入操作选择
                GameVars.secondMenuState *= 10;
                return;
            }
            buildList(optionIdx);
            GameVars.secondMenuState *= 100;
            TextDraw.setScrolling(false);
            return;
        }
        if (GameCanvas.wasPressed(4112)) {
            optionIdx--;
            // Stepping left from 2 lands on 1, which is skipped to 0. Stepping left from 0 gives
            // -1, which wraps to 4.
            if (optionIdx == 1 || optionIdx == 3) optionIdx--;
            if (optionIdx < 0) {
                optionIdx = 4;
                return;
            }
        } else if (GameCanvas.wasPressed(8256)) {
            optionIdx++;
            if (optionIdx == 1 || optionIdx == 3) optionIdx++;
            if (optionIdx >= 5) optionIdx = 0;
        }
    }

    /**
     * This draws the hero's equipment page: the hero sprite, five slot icons, the slot cursor,
     * money, level, HP, MP and experience bars and the four stats. While the state is 10 it also
     * draws the equip action box in its growing draw mode.
     */
    final void drawStatusPanel(int x, int y) {
        // offX and offY move the drawing positions from the panel's layout coordinates to screen
        // coordinates.
        int offY = -56;
        int offX = -32;
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 22);
        drawUiImage(0, 0, 12, 36);
        drawFrameImage(offX + 70, offY + 156, GameVars.sprites[GameVars.heroIndex].imageId, 0);

        drawUiImage(0, 0, 12, 31);
        for (int j = 0; j < 5; j++)
            drawIcon(GameCanvas.actorImages[65]
                    , offX + 64 + j * 24
                    , offY + 166
                    , GameData.equippedItem(0, j));

        drawUiImage(24 * optionIdx, 0, 12, 32);

        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money
                , offX + 100, offY + 252
                , 7, 7, 0, -1);

        drawUiImage(0, 0, 12, 35);

        //等级
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.level(0)
                , 135, 42, 7, 7, 2, -1);
        //HP
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, 132, 60, 7, 7, 70, 0);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.hp(0), 131, 60, 7, 7, 1, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxHp(0), 140, 60, 7, 7, 0, -1);
        // The bars here are 50 pixels at full value. For example, 45 HP of 90 draws 25 pixels
        // inside the 54-pixel frame.
        int barW = 50 * GameData.hp(0) / GameData.maxHp(0);
        Canvas2D.drawBar(GameVars.graphics, 108, 53, 54, 7, new int[]{2566144, 1199214});
        Canvas2D.drawBar(GameVars.graphics, 110, 55, barW, 3, new int[]{16711680});

        //MP
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, 132, 76, 7, 7, 70, 0);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.mp(0), 131, 76, 7, 7, 1, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxMp(0), 140, 76, 7, 7, 0, -1);
        barW = 50 * GameData.mp(0) / GameData.maxMp(0);
        Canvas2D.drawBar(GameVars.graphics, 108, 69, 54, 7, new int[]{2566144, 1199214});
        Canvas2D.drawBar(GameVars.graphics, 110, 71, barW, 3, new int[]{255});

        //EXP
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, 132, 92, 7, 7, 70, 0);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.exp(0), 131, 92, 7, 7, 1, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.expMax(0), 140, 92, 7, 7, 0, -1);
        barW = 50 * GameData.exp(0) / GameData.expMax(0);
        Canvas2D.drawBar(GameVars.graphics, 108, 85, 54, 7, new int[]{2566144, 1199214});
        Canvas2D.drawBar(GameVars.graphics, 110, 87, barW, 3, new int[]{16776960});

        //STR / DEF / AGI / WIS
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.attack(0), 64, 140, 7, 7, 2, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.defense(0), 64, 156, 7, 7, 2, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.agility(0), 138, 140, 7, 7, 2, -1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.wisdom(0), 138, 156, 7, 7, 2, -1);

        if (GameVars.secondMenuState == 10) {
            drawChoiceBox(GameVars.graphics, new String[]{
                            TextTable.text[85]
                            , TextTable.text[86]
                            , TextTable.text[87]},
                    176, false);
        }
    }

    /**
     * This reads the action box opened from the equipment page. Option 0 builds the gear list for
     * the slot and moves from state 10 to 100. Option 1 puts the equipped item back in the bag,
     * empties the slot and falls through to option 2, which returns to state 1. Cancel also
     * returns to state 1.
     */
    final void handleSelect() {
        switch (drawChoiceBox(GameVars.graphics, new String[]{
                TextTable.text[85], TextTable.text[86], TextTable.text[87]}, 0, true)) {
            case -2:
                GameVars.secondMenuState /= 10;
                return;
            case 0:
                buildList(optionIdx);
                resetScroll();
                GameVars.secondMenuState *= 10;
                return;
            case 1:
                GameData.addItem(GameData.equippedItem(subIndex, optionIdx),
                        GameData.equippedLevel(subIndex, optionIdx));
                GameData.unequip(subIndex, optionIdx);
                // fall through
            case 2:
                GameVars.secondMenuState /= 10;
                break;
            default:
                break;
        }
    }

    /**
     * This collects the bag indices of items that fit the given slot and that either have no owner
     * (0) or belong to party member subIndex + 1. It counts first so the array is the exact size,
     * then fills it. Slot 0 uses bit mask 128 and each later slot the next bit.
     */
    private void buildList(int group) {
        int mask = new int[]{
                128, 256, 512, 1024, 2048}[group];
        int count = 0;
        for (int i = 0; i < GameData.inventorySize(); i++) {
            if ((GameData.itemFlags(GameData.itemId(0, i)) & mask) != 0 &&
                    (GameData.itemOwner(GameData.itemId(0, i)) == 0 || GameData.itemOwner(GameData.itemId(0, i)) == subIndex + 1))
                count++;
        }
        // When nothing fits, GameVars.itemList is not replaced and keeps its previous contents.
        if (count == 0) return;
        GameVars.itemList = new short[count];
        count = 0;
        for (short i = 0; i < GameData.inventorySize(); i++) {
            if ((GameData.itemFlags(GameData.itemId(0, i)) & mask) != 0 &&
                    (GameData.itemOwner(GameData.itemId(0, i)) == 0 || GameData.itemOwner(GameData.itemId(0, i)) == subIndex + 1))
                GameVars.itemList[count++] = i;
        }
    }

    /**
     * This is the input handler for the gear grid. Cancel drops the list and divides the state by
     * 100, so 100 returns to 1. Confirm equips the highlighted bag index through loadStats. The
     * directions set the grid's flags and restart the description scroll.
     */
    final void handleGearGrid() {
        if (GameCanvas.wasPressed(65536)) {
            GameVars.itemList = null;
            TextDraw.setScrolling(false);
            resetTextScroll();
            resetScroll();
            GameVars.secondMenuState /= 100;
        } else if (GameCanvas.wasPressed(49184)) {
            if (GameVars.itemList == null) return;
            loadStats(subIndex, GameVars.itemList[getAbsoluteIndex()]);
            resetScroll();
            GameVars.itemList = null;
        } else if (GameVars.itemList != null) {
            if (GameCanvas.wasPressed(1028)) {
                resetTextScroll();
                upPressed = true;
            } else if (GameCanvas.wasPressed(2304)) {
                resetTextScroll();
                downPressed = true;
            } else if (GameCanvas.wasPressed(4112)) {
                resetTextScroll();
                leftPressed = true;
            } else if (GameCanvas.wasPressed(8256)) {
                resetTextScroll();
                rightPressed = true;
            }
        }
    }

    /**
     * This draws the six stat changes that loadStats computed, one 16-pixel row each, with a plus
     * or minus sign frame followed by the size of the change.
     */
    final void drawStatChanges(int ox, int oy) {
        drawUiImage(0, 0, 12, 55);
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= 0) {
                Canvas2D.drawRegion(GameVars.graphics,
                        GameCanvas.moneyNumImage, ox + 120, oy + 111 + (i << 4), 7, 7, 84,
                        0);
            } else {
                Canvas2D.drawRegion(GameVars.graphics,
                        GameCanvas.moneyNumImage, ox + 120, oy + 111 + (i << 4), 7, 7, 91,
                        0);
            }
            Canvas2D.drawNumber(GameVars.graphics,
                    GameCanvas.moneyNumImage, Math.abs(values[i]),
                    ox + 120 + 8, oy + 111 + (i << 4), 7, 7, 0, -1);
        }
    }

    final void closeStatChanges() {
        // Any press in mask 114720 closes the result and divides the state by 10000. For example,
        // 10000 returns to 1.
        if (GameCanvas.wasPressed(114720)) {
            values = null;
            resetTextScroll();
            GameVars.secondMenuState /= 10000;
        }
    }

    /**
     * Category 0 equips the highlighted bag item on the hero. Category 1 reads the party member
     * box and uses the highlighted item on rows 0 to 2, and cancel divides the state by 100.
     */
    final void handleItemUse() {
        switch (category) {
            case 0:
                loadStats(0, getAbsoluteIndex());
                return;
            case 1: {
                int pick;
                switch (pick = drawStatBars(GameVars.graphics, 132, true)) {
                    case -2:
                        GameVars.secondMenuState /= 100;
                        return;
                    case 0:
                    case 1:
                    case 2:
                        GameData.useItem(pick, GameData.itemId(category, getAbsoluteIndex()), false);
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    //装备后计算属性变化值
    private void loadStats(int group, int idx) {
        values = new int[6];
        values[0] = GameData.maxHp(group);
        values[1] = GameData.maxMp(group);
        values[2] = GameData.attack(group);
        values[3] = GameData.defense(group);
        values[4] = GameData.agility(group);
        values[5] = GameData.wisdom(group);

        if (GameData.equip(group, idx)) {
            values[0] = GameData.maxHp(group) - values[0];
            values[1] = GameData.maxMp(group) - values[1];
            values[2] = GameData.attack(group) - values[2];
            values[3] = GameData.defense(group) - values[3];
            values[4] = GameData.agility(group) - values[4];
            values[5] = GameData.wisdom(group) - values[5];
            GameVars.secondMenuState *= 100;
            queueMessage(TextTable.text[88]);
        } else {
            values = null;
            GameVars.secondMenuState /= 100;
            queueMessage(TextTable.text[89]);
        }
    }

    final void handleItemAction() {
        // The item action flow uses three states. At 20000, category 0 asks to drop one item and
        // categories 1 to 3 ask for a quantity. At 200000 the quantity is confirmed. At 2000000
        // any press in mask 114720 closes.
        if (GameVars.secondMenuState == 20000) {
            switch (category) {
                case 0:
                    switch (handleConfirm("1", 1)) {
                        case 1:
                            GameData.removeItem(GameData.itemId(category, getAbsoluteIndex()), 1, -1);
                            // After the drop, if the highlight is past the end of the shorter
                            // list, both indices go back to the start.
                            if (getAbsoluteIndex() >= GameData.itemCount(category)) {
                                resetScroll();
                            }
                            GameVars.secondMenuState /= 1000;
                            return;
                        case 2:
                            GameVars.secondMenuState /= 1000;
                            break;
                        default:
                            break;
                    }
                    return;
                case 1:
                case 2:
                case 3:
                    // A confirmed quantity moves the state to 200000 and is kept in dropQuantity
                    // for the confirm step. A cancel returns the state to 200.
                    dropQuantity = drawQuantityBox(true, false, false);
                    switch (dropQuantity) {
                        case -1:
                            GameVars.secondMenuState /= 100;
                            return;
                        case 0:
                            return;
                        default:
                            GameVars.secondMenuState *= 10;
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (GameVars.secondMenuState == 200000) {
            switch (category) {
                case 0:
                    // Category 0 has no quantity step, so 200000 moves straight on to 2000000.
                    GameVars.secondMenuState *= 10;
                    return;
                case 1:
                case 2:
                case 3:
                    switch (handleConfirm("1", 1)) {
                        case 1:
                            GameData.removeItem(GameData.itemId(category, getAbsoluteIndex()), dropQuantity, -1);
                            if (getAbsoluteIndex() >= GameData.itemCount(category)) resetScroll();
                            dropQuantity = 0;
                            GameVars.secondMenuState /= 10000;
                            return;
                        case 2:
                            dropQuantity = 0;
                            GameVars.secondMenuState /= 10000;
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (GameVars.secondMenuState == 2000000 && GameCanvas.wasPressed(114720)) {
            values = null;
            GameVars.secondMenuState /= 100000;
        }
    }

    /**
     * With input false this only draws the box and the price or prompt line. With input true it
     * only reads keys, returning -1 on cancel, the quantity on confirm, or 0 while undecided.
     */
    final int drawQuantityBox(boolean input, boolean showCost, boolean buying) {
        //数量输入框，返回确定的数量（取消返回-1）
        if (!input) {
            Canvas2D.drawFrame(GameVars.graphics, GameCanvas.actorImages[37], 0, 74, 176, 60, 16, 16);

            Canvas2D.fillRect(GameVars.graphics, 4, 82, 64, 20, 9432551);
            Canvas2D.fillRect(GameVars.graphics, 70, 82, 101, 20, 9432551);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.pointImage, 114, 73, 11, 11, 22, 0);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.pointImage, 114, 100, 11, 11, 33, 0);
            TextDraw.drawOutlined(GameVars.graphics, TextTable.text[93], 4 + ((64 - Font.stringWidth(TextTable.text[93])) >> 1), 82 + ((20 - Font.height) >> 1)
                    , 0, 10542272, 20);
            TextDraw.drawOutlined(GameVars.graphics, String.valueOf(boxQuantity), 69 + ((101 - Font.stringWidth(String.valueOf(boxQuantity))) >> 1), 82 + ((20 - Font.height) >> 1),
                    4600143, 10542272, 20);

            if (!showCost) {
                TextDraw.drawOutlined(GameVars.graphics, new StringBuffer(String.valueOf(TextTable.text[94])).append(TextTable.text[93]).toString(),
                        -1, 112, 16776967, 0, 20);
            } else {
                int cost;
                // The cost is the quantity times the unit price: the buy price of a shop entry or
                // the sell price of the bag item. For example, 3 items at 25 gold show 75.
                if (buying)
                    cost = boxQuantity * GameData.buyPrice(GameVars.itemList[getAbsoluteIndex()]);
                else
                    cost = boxQuantity * GameData.sellPrice(GameData.itemId(category, getAbsoluteIndex()));
                TextDraw.drawOutlined(GameVars.graphics,
                        new StringBuffer(String.valueOf(TextTable.text[95])).append(cost).append("\u91d1\u5e01").toString(),
                        -1,
                        112,
                        16776967,
                        0, 20);
            }
        }
        short quantity = 0;
        if (input) {
            if (GameCanvas.wasPressed(65536)) {
                quantity = -1;
                boxQuantity = 1;
            } else if (GameCanvas.wasPressed(49184)) {
                quantity = boxQuantity;
                boxQuantity = 1;
            } else if (GameCanvas.wasPressed(6416)) {
                // Down lowers the quantity to no less than 1. Up raises it without a limit when
                // buying, and when selling only up to the number held.
                if (boxQuantity > 1) {
                    --boxQuantity;
                }
            } else if (GameCanvas.wasPressed(9284)) {
                if (buying) {
                    ++boxQuantity;
                } else if (boxQuantity < GameData.countOf(GameData.itemId(category, getAbsoluteIndex()))) {
                    ++boxQuantity;
                }
            }
        }

        return quantity;
    }

    /**
     * This draws the skill page. There is one tab per party member, 57 pixels apart, with the
     * current member's tab drawn on top. Below are a three-row scrolling list of that member's
     * skills with their levels, and a scrolling description box for the highlighted skill.
     */
    final void drawSkillPage(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 56);
        drawUiImage(0, 0, 12, 76);
        drawUiImage(0, 0, 12, 77);
        drawUiImage(0, 0, 12, 42);
        for (int i = 0; i < GameData.partySize; i++) {
            if (subIndex != i) {
                drawUiImage(i * 57, 0, 12, 27);
                drawUiImage(i * 57, 0, 12, i + 28);
            }
        }
        drawUiImage(57 * subIndex, 0, 12, 23);
        drawUiImage(57 * subIndex, 0, 12, 24 + subIndex);

        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money
                , 68, 196, 7, 7, 0, -1);

        int group = subIndex;
        int h1 = 49, w1 = 32;
        if (GameData.skillCount(group) > 0) {
            int count = GameData.skillCount(group);
            int listY = (27 - Font.height) >> 1;
            int visible = 3;
            if (count < 3) visible = count;
            drawUiImage(0, selIndex * 27, 12, 77);
            for (int i = 0; i < visible; i++) {
                String name = GameData.skillName(GameData.skillId(group, i + scrollOffset));
                String desc = new StringBuffer(String.valueOf(GameData.skillLevel(group, i + scrollOffset))).append(TextTable.text[83]).toString();
                if (i == selIndex) {
                    Canvas2D.drawString(GameVars.graphics, name, 16777215, w1 + ((85 - Font.stringWidth(name)) >> 1), h1 + listY + i * 27, 20);
                    Canvas2D.drawString(GameVars.graphics, desc, 1447749, w1 + 86 + ((42 - Font.stringWidth(desc)) >> 1), h1 + listY + i * 27, 20);
                } else {
                    Canvas2D.drawString(GameVars.graphics, name, 13428728, w1 + ((85 - Font.stringWidth(name)) >> 1), h1 + listY + i * 27, 20);
                    Canvas2D.drawString(GameVars.graphics, desc, 13428728, w1 + 86 + ((42 - Font.stringWidth(desc)) >> 1), h1 + listY + i * 27, 20);
                }
            }

            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, w1 + 136 - 7, h1 + 2, 6, 4, 0, 0);
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, w1 + 136 - 7, h1 + 2 + 8 + visible * 27 - 15, 6, 4, 0, 4);
            Canvas2D.drawBar(GameVars.graphics, w1 + 136 - 6, h1 + 2 + 8, 4, visible * 27 - 16, new int[]{
                    2312813
            });
            Canvas2D.drawBar(GameVars.graphics, w1 + 136 - 7, h1 + 2 + 8 + (scrollOffset + selIndex) * (visible * 27 - 16) / count, 6, (visible * 27 - 16) / count, new int[]{
                    2312813, 16772700});
            if (upPressed) {
                if (selIndex > 0) {
                    selIndex--;
                } else if (selIndex == 0) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                }
                upPressed = false;
            }
            if (downPressed) {
                if (selIndex < visible - 1) {
                    selIndex++;
                } else {
                    if (selIndex == visible - 1) if (scrollOffset + selIndex < count - 1) scrollOffset++;
                }
                downPressed = false;
            }
        }

        // With no skills, a fixed text from TextTable is described instead, and the list and bar
        // are not drawn.
        String description = TextTable.text[79];
        if (GameData.skillCount(subIndex) > 0)
            description = GameData.skillDescription(subIndex, getAbsoluteIndex());
        drawMessageBox(description, 10, 142, 157, 43, 13428728);
    }

    //铁匠：当前人物身上的装备及其等级
    final void drawEquipPanel(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 56);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money, x + 100, y + 252, 7, 7, 0, -1);
        int count = 0;
        while (GameData.equipId(subIndex, count) >= 0) count++;
        if (count == 0) {
            drawMessageBox(TextTable.text[79], 32, 49, 136, 27, 13428728);
            return;
        }
        int listY = (27 - Font.height) >> 1;
        drawUiImage(0, selIndex * 27, 12, 77);
        for (int i = 0; i < count; i++) {
            String name = GameData.itemName(GameData.equipId(subIndex, i));
            String level = new StringBuffer(String.valueOf(GameData.equipLevel(subIndex, i))).append(TextTable.text[83]).toString();
            int color = i == selIndex ? 16777215 : 13428728;
            Canvas2D.drawString(GameVars.graphics, name, color, 32 + ((85 - Font.stringWidth(name)) >> 1), 49 + listY + i * 27, 20);
            Canvas2D.drawString(GameVars.graphics, level, color, 118 + ((42 - Font.stringWidth(level)) >> 1), 49 + listY + i * 27, 20);
        }
        if (upPressed) {
            if (selIndex > 0) selIndex--;
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < count - 1) selIndex++;
            downPressed = false;
        }
    }

    /**
     * This lists only the ranks above GameData.rank, so the first entry is rank + 1. With 10 ranks
     * and rank 6 there are 3 entries, and at the top rank the list is empty and nothing is drawn.
     */
    final void drawRankList(Graphics graphics, String[] items, int x, int y, int w, int h) {
        int length;

        if ((length = items.length - (GameData.rank + 1)) <= 0) return;
        int y2 = (25 - Font.height) >> 1;
        int visible = 3;
        if (length < 3) visible = length;

        drawUiImage(0
                , 0 + selIndex * 25, 12, 69);
        for (int i = 0; i < visible; i++) {
            String str = GameData.rankName(GameData.rank + 1 + i + scrollOffset);
            if (i == selIndex) {
                TextDraw.drawOutlined(graphics, str,
                        x + ((64 - Font.stringWidth(str)) >> 1),
                        y + y2 + i * 25, 13428728, 1382466, 20);
            } else {
                TextDraw.drawOutlined(graphics, str,
                        x + ((64 - Font.stringWidth(str)) >> 1),
                        y + y2 + i * 25, 1382466, 13428728, 20);
            }
        }
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x + 75 - 7, y + 4, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, x + 75 - 7, (y + 3) + 8 + visible * 25 - 15, 6, 4, 0, 4);
        Canvas2D.drawBar(graphics, (x + 75 - 6), (y + 2) + 8, 4, visible * 25 - 16, new int[]{
                2312813});
        Canvas2D.drawBar(graphics, (x + 75 - 7), (y + 2) + 8 + (scrollOffset + selIndex) * (visible * 25 - 16) / length, 6, (visible * 25 - 16) / length, new int[]{
                2312813, 16772208});
        if (upPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else {
                if (selIndex == 0) if (scrollOffset > 0) scrollOffset--;
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < visible - 1) {
                selIndex++;
            } else {
                if (selIndex == visible - 1) if (scrollOffset + selIndex < length - 1) scrollOffset++;
            }
            downPressed = false;
        }
    }

    /**
     * This draws a two-row task list. Each entry of GameVars.itemList is a task number, shown as
     * its name followed by the name of its current state.
     */
    final void drawTaskList(int x, int y, int w, int h) {
        if (GameVars.itemList == null) return;
        int length;
        if ((length = GameVars.itemList.length) <= 0) return;
        int y2 = (27 - Font.height) >> 1;
        int visible = 2;
        if (length < 2) visible = length;
        for (int i1 = 0; i1 < visible; i1++) {
            short task = GameVars.itemList[i1 + scrollOffset];

            String str = new StringBuffer(String.valueOf(SaveSlots.taskName(task))).append(TextTable.stateNames[SaveSlots.taskState(task)]).toString();

            if (i1 == selIndex) Canvas2D.drawString(GameVars.graphics, str, 0, x, y + y2 + i1 * 27, 20);
            else
                Canvas2D.drawString(GameVars.graphics, str, 2072249, x, y + y2 + i1 * 27, 20);
        }
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x + 160) - 7, y + 2, 6, 4, 0, 0);
        Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, (x + 160) - 7, (y + 2) + 8 + visible * 27 - 15, 6, 4, 0, 4);
        Canvas2D.drawBar(GameVars.graphics, (x + 160) - 6, (y + 2) + 8, 4, visible * 27 - 16, new int[]{2312813});
        Canvas2D.drawBar(GameVars.graphics, (x + 160) - 7, (y + 2) + 8 + (scrollOffset + selIndex) * (visible * 27 - 16) / length, 6, (visible * 27 - 16) / length, new int[]{
                2312813, 16772700});
        if (upPressed) {
            if (selIndex > 0) {
                selIndex--;
            } else {
                if (selIndex == 0) if (scrollOffset > 0) scrollOffset--;
            }
            upPressed = false;
        }
        if (downPressed) {
            if (selIndex < visible - 1) {
                selIndex++;
            } else {
                if (selIndex == visible - 1) if (scrollOffset + selIndex < length - 1) scrollOffset++;
            }
            downPressed = false;
        }
    }

    /**
     * Both columns come from the live stat getters. The level is lowered by one to read the left
     * column and then restored for the right one, so the left column shows the stats one level
     * below the current level and the right column the current ones.
     */
    final void drawStatPage(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        // tick runs 0 to 3, so the header alternates between frames 33 and 34 every two draws.
        drawUiImage(0, 0, 12, 33 + tick / 2);

        int leftX = 74, rightX = 138;
        //左列显示当前等级属性，右列显示下一级属性
        GameData.setLevel(0, GameData.level(0) - 1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.level(0), leftX, 41, 7, 7, 2, -1);//LV
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxHp(0), leftX, 57, 7, 7, 2, -1);//HP
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxMp(0), leftX, 73, 7, 7, 2, -1);//MP
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.attack(0), leftX, 89, 7, 7, 2, -1);//STR
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.defense(0), leftX, 105, 7, 7, 2, -1);//DEF
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.agility(0), leftX, 121, 7, 7, 2, -1);//AGI
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.wisdom(0), leftX, 137, 7, 7, 2, -1);//WIS

        GameData.setLevel(0, GameData.level(0) + 1);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.level(0), rightX, 41, 7, 7, 2, -1);//LV
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxHp(0), rightX, 57, 7, 7, 2, -1);//HP
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.maxMp(0), rightX, 73, 7, 7, 2, -1);//MP
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.attack(0), rightX, 89, 7, 7, 2, -1);//STR
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.defense(0), rightX, 105, 7, 7, 2, -1);//DEF
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.agility(0), rightX, 121, 7, 7, 2, -1);//AGI
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.wisdom(0), rightX, 137, 7, 7, 2, -1);//WIS

        tick++;
        tick %= 4;
    }

    /**
     * Buying draws a grid of the shop's item ids from GameVars.itemList with the same row-wise
     * scrolling as drawItemGrid. Selling hands the bag grid for the current category to
     * drawItemGrid. In the deeper menu modes (10 and above) the highlighted item's description is
     * added below.
     */
    final void drawShopList(int x, int y, boolean buying, boolean showCursor) {
        if (buying) {
            int gridY = y + 111;
            int gridX = x + 48;
            if (GameVars.itemList != null) {
                int visible = 15;
                if (GameVars.itemList.length < 15) visible = GameVars.itemList.length;
                for (int i = 0; i < visible; i++) {
                    if (i + scrollOffset < GameVars.itemList.length) {
                        drawIcon(GameCanvas.actorImages[65], gridX + i % 5 * 30, gridY + i / 5 * 26, GameVars.itemList[i + scrollOffset]);
                    }
                }
                if (showCursor) {
                    drawFrameImage(gridX + selIndex % 5 * 30, gridY + selIndex / 5 * 26, 12, 78);
                }
                Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, gridX - 8 + 150, gridY - 5, 6, 4, 0, 0);
                Canvas2D.drawRegion(GameVars.graphics, GameCanvas.listIconImage, gridX - 8 + 150, gridY + 75 - 10 + 5, 6, 4, 0, 4);
                Canvas2D.drawBar(GameVars.graphics, gridX - 8 + 150 + 1, gridY, 4, 69, new int[]{2312813});
                int rowCount = GameVars.itemList.length / 5 + (GameVars.itemList.length % 5 > 0 ? 1 : 0);
                Canvas2D.drawBar(GameVars.graphics, gridX - 8 + 150, gridY + getAbsoluteIndex() / 5 * (69 / rowCount), 6, 69 / rowCount,
                        new int[]{2312813, 16772700});
                if (upPressed) {
                    if (selIndex >= 5) {
                        selIndex -= 5;
                    } else if (scrollOffset >= 5) {
                        scrollOffset -= 5;
                    }
                    upPressed = false;
                }
                if (downPressed) {
                    if (selIndex < 10) {
                        selIndex += 5;
                        if (getAbsoluteIndex() > GameVars.itemList.length - 1) {
                            selIndex -= getAbsoluteIndex() - (GameVars.itemList.length - 1);
                        }
                    } else if (getAbsoluteIndex() / 5 < rowCount - 1) {
                        scrollOffset += 5;
                        if (getAbsoluteIndex() > GameVars.itemList.length - 1) {
                            selIndex -= getAbsoluteIndex() - (GameVars.itemList.length - 1);
                        }
                    }
                    downPressed = false;
                }
                if (leftPressed) {
                    if (selIndex > 0) {
                        selIndex--;
                    } else if (scrollOffset > 0) {
                        scrollOffset -= 5;
                        selIndex = selIndex + 5 - 1;
                    }
                    leftPressed = false;
                }
                if (rightPressed) {
                    if (selIndex < visible - 1 && getAbsoluteIndex() < GameVars.itemList.length - 1) {
                        selIndex++;
                    } else if (getAbsoluteIndex() < GameVars.itemList.length - 1) {
                        scrollOffset += 5;
                        selIndex = selIndex - 5 + 1;
                    }
                    rightPressed = false;
                }
            }
            if (game.menuMode >= 10) {
                short id = GameVars.itemList[getAbsoluteIndex()];
                drawMessageBox(GameData.describeItem(id, GameData.isGear(id) ? 1 : 0, true, true, false), x + 48, y + 194, 144, 50, 0);
                return;
            }
        } else {
            drawItemGrid(GameVars.graphics, category, x + 48, y + 111, 5, 3, showCursor);
            if (game.menuMode >= 10) {
                short id = GameData.itemId(category, getAbsoluteIndex());
                drawMessageBox(GameData.describeItem(id, GameData.isGear(id) ? 1 : 0, true, true, false), x + 48, y + 194, 144, 50, 0);
            }
        }
    }

    /**
     * Cancel divides menuMode by 10. Confirm multiplies it by 10 to open the quantity box, except
     * when selling from beyond the end of the bag list. The directions only set flags, which
     * drawShopList applies.
     */
    final void handleShopList(boolean buying) {
        if (GameCanvas.wasPressed(65536)) {
            game.menuMode /= 10;
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            if (!buying && getAbsoluteIndex() >= GameData.itemCount(category)) {
                return;
            } else {
                game.menuMode *= 10;
                return;
            }
        } else if (GameCanvas.wasPressed(1028)) {
            resetTextScroll();
            upPressed = true;
            return;
        } else if (GameCanvas.wasPressed(2304)) {
            resetTextScroll();
            downPressed = true;
            return;
        } else if (GameCanvas.wasPressed(4112)) {
            resetTextScroll();
            leftPressed = true;
            return;
        } else if (GameCanvas.wasPressed(8256)) {
            resetTextScroll();
            rightPressed = true;
            return;
        } else {
            return;
        }
    }

    /**
     * A confirmed quantity is stored in game.shopQuantity and moves one mode deeper. A cancel
     * moves one mode back.
     */
    final void handleShopQuantity(boolean buying) {
        int amount;
        switch (amount = drawQuantityBox(true, false, buying)) {
            case -1:
                game.menuMode /= 10;
                return;
            case 0:
                return;
            default:
                game.shopQuantity = amount;
                game.menuMode *= 10;
                return;
        }
    }

    /**
     * This draws the shop screen under a draw-only confirm box whose question names the item and
     * the quantity. confirmTrade reads the answer.
     */
    final void drawTradeConfirm(int x, int y, boolean buying) {
        drawShopHeader(-32, -56, buying);
        drawShopList(-32, -56, buying, false);
        if (buying) {
            handleConfirm(new StringBuffer(String.valueOf(TextTable.text[76])).append(GameData.itemName(GameVars.itemList[getAbsoluteIndex()])).append("x").append(game.shopQuantity).append(TextTable.symbols[6])
                    .toString(), 0);
            return;
        }
        handleConfirm(new StringBuffer(String.valueOf(TextTable.text[124])).append(GameData.itemName(GameData.itemId(category, getAbsoluteIndex()))).append("x").append(game.shopQuantity).append(TextTable.symbols[6])
                .toString(), 0);
    }

    /**
     * On yes when buying, money is checked and spent and the item is stored, or a not-enough-money
     * message is queued. On yes when selling, the gold is added first and then the items are
     * removed. Either answer divides menuMode by 100, going back two steps.
     */
    final void confirmTrade(boolean buying) {
        if (buying) {
            switch (handleConfirm("?", 1)) {
                case 1: {
                    int cost;
                    if (GameData.hasMoney(cost = game.shopQuantity * GameData.buyPrice(GameVars.itemList[getAbsoluteIndex()]))) {
                        GameData.spendMoney(cost);
                        GameData.storeItem(GameVars.itemList[getAbsoluteIndex()], game.shopQuantity);
                        queueMessage(new StringBuffer(String.valueOf(TextTable.text[77])).append(GameData.itemName(GameVars.itemList[getAbsoluteIndex()])).append("x").append(game.shopQuantity)
                                .toString());
                    } else {
                        queueMessage(TextTable.text[78]);
                    }
                    game.menuMode /= 100;
                    return;
                }
                case 2:
                    game.menuMode /= 100;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (handleConfirm(TextTable.symbols[6], 1)) {
            case 1: {
                short id = GameData.itemId(category, getAbsoluteIndex());
                int earned;
                GameData.addGold(earned = game.shopQuantity * GameData.sellPrice(id));
                GameData.removeItem(id, game.shopQuantity, -1);
                // If selling emptied the last entry, the highlight would be past the end, so the
                // list is scrolled back to its start.
                if (getAbsoluteIndex() >= GameData.itemCount(category)) {
                    resetScroll();
                }
                queueMessage(new StringBuffer(String.valueOf(TextTable.text[77])).append(earned).append("\u91d1\u5e01").toString());
            }
            // fall through
            case 2:
                game.menuMode /= 100;
                break;
            default:
                break;
        }
    }

    /**
     * Icons are 16-pixel cells in a sheet 10 columns wide. For example, icon 23 is taken from x
     * 48, y 32. A negative icon index draws nothing.
     */
    private static void drawIcon(Image image, int x, int y, int itemId) {
        int icon;
        if ((icon = GameData.iconIndex(itemId)) < 0) {
            return;
        }
        Canvas2D.drawRegion(GameVars.graphics, image, x, y, 16, 16, icon % 10 << 4, icon / 10 << 4);
    }

    final void drawShopHeader(int x, int y, boolean buying) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 70);
        drawUiImage(0, 0, 12, 71);
        drawUiImage(0, 0, 12, 41);
        drawUiImage(0, 0, 12, 42);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money, x + 100, y + 252, 7, 7, 0, -1);
        if (buying) {
            drawUiImage(0, 0, 12, 72);
            return;
        }
        drawUiImage(0, 0, 12, 73);
    }

    /**
     * Cancel closes the shop. A press in mask 51488 goes one mode deeper into the list. A press in
     * mask 12368 switches between buying (mode 1) and selling (mode 2) and resets the list
     * position.
     */
    final void handleShopTabs(boolean buying) {
        if (GameCanvas.wasPressed(65536)) {
            game.closeShop();
            return;
        }
        if (GameCanvas.wasPressed(51488)) {
            game.menuMode *= 10;
            return;
        }
        if (GameCanvas.wasPressed(12368)) {
            game.menuMode = buying ? 2 : 1;
            resetScroll();
        }
    }

    // The craft chooser opens again on the given entry
    final void setTradeTab(int tab) {
        choice = tab;
        boxWidth = 0;
        boxHeight = 0;
    }

    /**
     * This fills GameVars.itemList with every item type whose flags contain all bits of a filter
     * mask. Filter 1 uses mask 0 and filter 2 mask 1. Filter 0 accepts any of masks 1 to 5, and
     * filter 3 any of masks 2 to 5. The break adds an item once even when it matches several
     * masks.
     */
    static void buildFilteredList(int filter) {
        int count = 0;
        int[] masks = {
                20, 132, 260, 2052, 516, 1028
        };
        int flags;
        for (int i = 0; i < GameData.itemTypeCount(); i++) {
            flags = GameData.itemFlags(i);
            switch (filter) {
                case 0:
                    for (int j = 1; j < masks.length; j++)
                        if ((flags & masks[j]) == masks[j]) {
                            count++;
                            break;
                        }

                    break;
                case 1:
                    if ((flags & masks[0]) == masks[0]) count++;
                    break;
                case 2:
                    if ((flags & masks[1]) == masks[1]) count++;
                    break;
                case 3:
                    for (int k = 2; k < masks.length; k++)
                        if ((flags & masks[k]) == masks[k]) {
                            count++;
                            break;
                        }

                    break;
                default:
                    break;
            }
        }

        // With no match the previous list is kept.
        if (count == 0) return;
        GameVars.itemList = new short[count];
        count = 0;
        for (short id = 0; id < GameData.itemTypeCount(); id++) {
            flags = GameData.itemFlags(id);
            switch (filter) {
                case 0:
                    for (int j = 1; j < masks.length; j++)
                        if ((flags & masks[j]) == masks[j]) {
                            GameVars.itemList[count++] = id;
                            break;
                        }

                    break;
                case 1:
                    if ((flags & masks[0]) == masks[0]) GameVars.itemList[count++] = id;
                    break;
                case 2:
                    if ((flags & masks[1]) == masks[1]) GameVars.itemList[count++] = id;
                    break;
                case 3:
                    for (int k = 2; k < masks.length; k++)
                        if ((flags & masks[k]) == masks[k]) {
                            GameVars.itemList[count++] = id;
                            break;
                        }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * This reads the craft category choice box. Cancel closes the shop, and a pick filters the
     * recipes.
     */
    final void handleCraftCategory() {
        int pick;
        switch (pick = drawChoiceBox(GameVars.graphics, TextTable.craftCategories(), 176, true)) {
            case -2:
                game.closeShop();
                return;
            case -1:
                return;
            default:
                filterRecipes(pick);
                return;
        }
    }

    /**
     * The recipes are filtered by the flags of their result items, using the same count-then-fill
     * pattern. menuMode only moves deeper when at least one recipe matches, so an empty category
     * leaves the player in the chooser.
     */
    final void filterRecipes(int filter) {
        int count = 0;
        int[] masks = TextTable.craftMasks();
        for (int i = 0; i < GameData.recipeCount(); i++)
            if ((GameData.itemFlags(GameData.recipeResult(i)) & masks[filter]) == masks[filter]) count++;

        if (count == 0) return;
        GameVars.itemList = new short[count];
        count = 0;
        for (short i1 = 0; i1 < GameData.recipeCount(); i1++)
            if ((GameData.itemFlags(GameData.recipeResult(i1)) & masks[filter]) == masks[filter]) GameVars.itemList[count++] = i1;

        game.menuMode *= 10;
    }

    /**
     * Confirm moves one mode deeper only when a recipe list exists. Up and down set the flags that
     * drawRecipeList applies.
     */
    final void handleRecipeList() {
        if (GameCanvas.wasPressed(65536)) {
            game.closeShop();
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            if (GameVars.itemList == null) return;
            game.menuMode *= 10;
            return;
        } else if (GameCanvas.wasPressed(1028)) {
            resetTextScroll();
            upPressed = true;
            return;
        } else if (GameCanvas.wasPressed(2304)) {
            resetTextScroll();
            downPressed = true;
            return;
        } else {
            return;
        }
    }

    final void drawRecipePanel(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 74);
        drawUiImage(0, 0, 12, 62);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money, x + 100, y + 252, 7, 7, 0, -1);
        drawMessageBox(GameData.recipeText(GameVars.itemList[getAbsoluteIndex()]), x + 42, y + 112, 154, 122, 0);
    }

    final void handleRecipe() {
        if (GameCanvas.wasPressed(65536)) {
            game.menuMode /= 10;
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            game.menuMode *= 10;
            return;
        } else {
            return;
        }
    }

    /**
     * On yes the recipe is crafted, a success message naming the result or a failure message is
     * queued, and the mode steps back one level. On no the mode also steps back.
     */
    final void confirmCraft() {
        int pick;
        if ((pick = handleConfirm(TextTable.text[125], 1)) == 1) {
            if (GameData.craft(GameVars.itemList[getAbsoluteIndex()]))
                queueMessage(new StringBuffer(String.valueOf(TextTable.text[126])).append(TextTable.text[77]).append(TextTable.symbols[0])
                        .append(GameData.itemName(GameData.recipeResult(GameVars.itemList[getAbsoluteIndex()]))).toString());
            else
                queueMessage(TextTable.text[127]);
            game.menuMode /= 10;
            return;
        }
        if (pick == 2) {
            game.menuMode /= 10;
        }
    }

    /**
     * Confirm opens the upgrade view only for gear below GameData.maxItemLevel. For gear at the
     * level limit a message is queued instead.
     */
    final void handleUpgradeList() {
        if (GameCanvas.wasPressed(65536)) {
            game.closeShop();
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            if (GameVars.itemList == null) return;
            if (GameData.itemValue(0, GameVars.itemList[getAbsoluteIndex()]) < GameData.maxItemLevel)
                game.menuMode *= 10;
            else
                queueMessage(TextTable.text[38]);
        } else if (GameCanvas.wasPressed(1028)) {
            resetTextScroll();
            upPressed = true;
        } else if (GameCanvas.wasPressed(2304)) {
            resetTextScroll();
            downPressed = true;
        }
    }

    /**
     * This shows the selected gear at its current level and the next level, and the six stat gains
     * between them, computed as the stat at level + 1 minus the stat at the current level for each
     * stat's base value.
     */
    final void drawUpgradePanel(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 2);
        drawUiImage(0, 0, 12, 3);
        drawUiImage(0, 0, 12, 4);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money, x + 100, y + 252, 7, 7, 0, -1);

        short bagIdx = GameVars.itemList[getAbsoluteIndex()];
        short id = GameData.itemId(0, bagIdx);
        TextDraw.drawOutlined(GameVars.graphics, GameData.itemName(id), -1, y + 94, 15597476
                , 6362880, 20);
        //当前等级与下一等级
        drawIcon(GameCanvas.actorImages[65], x + 69, y + 113, id);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.hitNumImages[3], GameData.itemValue(0, bagIdx), x + 84, y + 135, 13, 15, 0, -1);
        drawIcon(GameCanvas.actorImages[65], x + 154, y + 113, id);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.hitNumImages[3], GameData.itemValue(0, bagIdx) + 1, x + 170, y + 135, 13, 15, 0, -1);

        int hp1 = GameData.hpAtLevel(GameData.hpBase(id), GameData.itemValue(0, bagIdx) + 1);
        int mp1 = GameData.mpAtLevel(GameData.mpBase(id), GameData.itemValue(0, bagIdx) + 1);
        int atk1 = GameData.attackAtLevel(GameData.attackBase(id), GameData.itemValue(0, bagIdx) + 1);
        int def1 = GameData.defenseAtLevel(GameData.defenseBase(id), GameData.itemValue(0, bagIdx) + 1);
        int spd1 = GameData.agilityAtLevel(GameData.agilityBase(id), GameData.itemValue(0, bagIdx) + 1);
        int mag1 = GameData.wisdomAtLevel(GameData.wisdomBase(id), GameData.itemValue(0, bagIdx) + 1);
        int hp2 = hp1 - GameData.hpAtLevel(GameData.hpBase(id), GameData.itemValue(0, bagIdx));
        int mp2 = mp1 - GameData.mpAtLevel(GameData.mpBase(id), GameData.itemValue(0, bagIdx));
        int atk2 = atk1 - GameData.attackAtLevel(GameData.attackBase(id), GameData.itemValue(0, bagIdx));
        int def2 = def1 - GameData.defenseAtLevel(GameData.defenseBase(id), GameData.itemValue(0, bagIdx));
        int spd2 = spd1 - GameData.agilityAtLevel(GameData.agilityBase(id), GameData.itemValue(0, bagIdx));
        int mag2 = mag1 - GameData.wisdomAtLevel(GameData.wisdomBase(id), GameData.itemValue(0, bagIdx));
        //增加值前画"+"号
        if (hp2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 78, y + 178, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, hp2, x + 78 + 8, y + 178, 7, 7, 0, -1);
        if (mp2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 78, y + 202, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, mp2, x + 78 + 8, y + 202, 7, 7, 0, -1);
        if (atk2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 78, y + 226, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, atk2, x + 78 + 8, y + 226, 7, 7, 0, -1);
        if (def2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 153, y + 178, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, def2, x + 153 + 8, y + 178, 7, 7, 0, -1);
        if (spd2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 153, y + 202, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, spd2, x + 153 + 8, y + 202, 7, 7, 0, -1);
        if (mag2 > 0) {
            Canvas2D.drawRegion(GameVars.graphics, GameCanvas.moneyNumImage, x + 153, y + 226, 7, 7, 84, 0);
        }
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, mag2, x + 153 + 8, y + 226, 7, 7, 0, -1);
    }

    final void handleUpgrade() {
        if (GameCanvas.wasPressed(65536)) {
            game.menuMode /= 10;
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            game.menuMode *= 10;
            return;
        } else {
            return;
        }
    }

    /**
     * On yes the upgrade cost for the current level is paid if affordable and the item is
     * upgraded. When that reaches the level limit, menuMode is divided by 10 an extra time, so the
     * flow steps back one level further than usual.
     */
    final void confirmUpgrade() {
        switch (handleConfirm(" ", 1)) {
            case 1: {
                int cost;
                if (GameData.hasMoney(cost = GameData.upgradeCost(GameData.itemValue(0, GameVars.itemList[getAbsoluteIndex()])))) {
                    GameData.spendMoney(cost);
                    GameData.upgradeItem(GameVars.itemList[getAbsoluteIndex()]);
                    if (GameData.itemValue(0, GameVars.itemList[getAbsoluteIndex()]) >= GameData.maxItemLevel)
                        game.menuMode /= 10;
                    queueMessage(TextTable.text[126]);
                } else {
                    queueMessage(TextTable.text[127]);
                }
                game.menuMode /= 10;
                return;
            }
            case 2:
                game.menuMode /= 10;
                TextDraw.setScrolling(false);
                break;
            default:
                break;
        }
    }

    /**
     * This shows the meridian grid, with the skill, title and cost text for the cell under the
     * cursor, or a fixed text when the cell has no skill. In state 50 it also draws the learn
     * question in a draw-only confirm box.
     */
    final void drawMeridianPanel(int x, int y) {
        drawUiImage(0, 0, 12, 100);
        drawUiImage(0, 0, 12, 130);
        Canvas2D.drawNumber(GameVars.graphics, GameCanvas.moneyNumImage, GameData.money, 142, 178, 7, 7, 2, -1);
        // The cursor indexes cellOrder, which gives a grid cell, which cellIds turns into the id
        // that GameData.skillForCell uses.
        byte cell = cellIds[cellOrder[cursor]];
        int meridian = GameData.skillForCell(0, cell);
        StringBuffer info = new StringBuffer(TextTable.text[79]);
        if (meridian >= 0) {
            info.delete(0, info.length());
            info.append(GameData.skillTitle(0, meridian));
            info.append(TextTable.text[47]);
            info.append(GameData.meridianCost(meridian));
            info.append(TextTable.symbols[4]);
        }
        drawMessageBox(info.toString(), 92, 34, 76, 154, 0);

        drawMeridianCells(-32, -56);
        if (GameVars.secondMenuState == 50) {
            String name = GameData.cellSkillName(cell);
            handleConfirm(new StringBuffer("\u662f\u5426").append(TextTable.text[164]).append("0xff0000").append(name).append("^")
                    .append(TextTable.symbols[6]).toString(), 0);
        }
    }

    /**
     * The grid has 10 rows of 5 cells, each 16 pixels. Only cells with a mode and a skill status
     * above 1 are drawn, using frame 131 plus their mode. The cursor frame cycles through frames
     * 136 to 138.
     */
    private void drawMeridianCells(int x, int y) {
        drawUiImage(0, 0, 12, 139);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 5; j++) {
                if (cellMode[i * 5 + j] < 0) continue;
                if (GameData.skillStatus(0, GameData.skillForCell(0, cellIds[i * 5 + j])) > 1)
                    drawFrameImage(x + (j << 4) + 48, y + (i << 4) + 93, 12, 131 + cellMode[i * 5 + j]);
            }

        }

        drawFrameImage(x + ((cellOrder[cursor] % 5) << 4) + 48, y + ((cellOrder[cursor] / 5) << 4) + 93,
                12, 136 + blink);
        blink++;
        blink %= 3;
    }

    //技能选择界面
    final void handleCellInput() {
        if (GameCanvas.wasPressed(65536)) {
            GameCanvas.closeCharacterMenu();
            return;
        }
        if (GameCanvas.wasPressed(49184)) {
            int skill;
            if ((skill = GameData.skillForCell(0, cellIds[cellOrder[cursor]])) >= 0) {
                if (GameData.skillStatus(0, skill) < 2) {
                    GameVars.secondMenuState *= 10;

                    if (GameData.tutorial && Scenario.getStep(0) == 2) {
                        resetBanner();
                        startBanner(TextTable.text[162], -1);
                    }
                    return;
                } else {
                    queueMessage(TextTable.text[152]);
                    return;
                }
            }
        } else {
            //跳过未开放的格子
            if (GameCanvas.wasPressed(5140)) {
                // Up and down step through cellOrder with wrap-around and keep stepping past cells
                // that have no skill, so the cursor only stops on cells with a skill.
                do {
                    if (--cursor < 0) cursor = cellOrder.length - 1;
                } while (GameData.skillForCell(0, cellIds[cellOrder[cursor]]) < 0);
                return;
            }
            if (GameCanvas.wasPressed(10560)) {
                do {
                    if (++cursor > cellOrder.length - 1) cursor = 0;
                } while (GameData.skillForCell(0, cellIds[cellOrder[cursor]]) < 0);
            }
        }
    }

    /**
     * Only the type field is cleared, which is enough to mark every slot free for addEffect.
     */
    final void clearEffects() {
        for (int i = 0; i < effects.length; i++)
            effects[i][0] = 0;

        effectTimer = 0;
    }

    /**
     * The first free slot is taken. Type 1 moves 4 pixels right and 4 down per update, and other
     * types keep the step values the slot had before. If all 30 slots are busy the effect is not
     * added.
     */
    final void addEffect(int type, int x, int y) {
        for (int i = 0; i < effects.length; i++)
            if (effects[i][0] == 0) {
                effects[i][0] = type;
                effects[i][1] = x;
                effects[i][2] = 0;
                effects[i][3] = 0;

                switch (type) {
                    case 1:
                        effects[i][4] = 4;
                        effects[i][5] = 4;
                        break;
                    default:
                        break;
                }
                effects[i][6] = 0;
                return;
            }

    }

    final void updateEffects() {
        for (int i = 0; i < effects.length; i++)
            if (effects[i][0] > 0) {
                // An effect moving up is removed once it passes left or above the negative limits
                // from effectTiming. Otherwise it is removed past the right or bottom edge of the
                // 176 by 208 screen.
                if (effects[i][5] < 0) {
                    if (effects[i][1] < -effectTiming(effects[i][0], effects[i][2], 0) ||
                            effects[i][6] < -effectTiming(effects[i][0], effects[i][2], 1)) {
                        effects[i][0] = 0;
                        continue;
                    }
                } else if (effects[i][1] > 176 || effects[i][6] > 208) {
                    effects[i][0] = 0;
                    continue;
                }
                effects[i][1] += effects[i][4];
                effects[i][6] += effects[i][5];
                // The current frame's count, length and next type come from effectTiming. After
                // the last frame the slot becomes the next type, and 0 frees it.
                int frames = effectTiming(effects[i][0], effects[i][2], 0);
                int ticks = effectTiming(effects[i][0], effects[i][2], 1);
                int next = effectTiming(effects[i][0], effects[i][2], 2);
                effects[i][3]++;
                if (effects[i][3] >= ticks) {
                    effects[i][2]++;
                    effects[i][3] = 0;
                    if (effects[i][2] >= frames) {
                        effects[i][2] = 0;
                        effects[i][0] = next;
                    }
                }
            }

    }

    /**
     * This returns property 0 (frame count), 1 (ticks per frame) or 2 (next type) for the given
     * frame of an effect type. Type 1 has 10 frames, the first six lasting 4 ticks and the last
     * four 5 ticks, for 44 ticks in all, then becomes 0. Unknown types return 0.
     */
    static int effectTiming(int id, int index, int property) {
        switch (id) {
            default:
                return 0;
            case 1:
                int timings[][] = new int[][]{
                        //帧数, 每帧时长, 下一个特效
                        new int[]{10, 4, 0},
                        new int[]{10, 4, 0},
                        new int[]{10, 4, 0},
                        new int[]{10, 4, 0},
                        new int[]{10, 4, 0},
                        new int[]{10, 4, 0},
                        new int[]{10, 5, 0},
                        new int[]{10, 5, 0},
                        new int[]{10, 5, 0},
                        new int[]{10, 5, 0},
                };
                return timings[index][property];
        }
    }

    /**
     * Types 1 and 2 are drawn from animation 54 at their current frame, and other types are not
     * drawn.
     */
    final void drawEffects() {
        for (int i = 0; i < effects.length; i++)
            if (effects[i][0] != 0) {
                int x = effects[i][1];
                int y = effects[i][6];
                int frame = effects[i][2];
                switch (effects[i][0]) {
                    case 1:
                    case 2:
                        drawFrameImage(x, y, 54, frame);
                        break;
                    default:
                        break;
                }
            }
        return;
    }

    /**
     * The text is always drawn in the lower half of the screen whatever position is passed. The
     * result is true only when input is enabled, confirm was pressed and the text is on its last
     * page.
     */
    static boolean drawWaitDialog(String msg, int x, int y, int width, int height, int color, boolean handleInput) {
        TextDraw.drawWrapped(GameVars.graphics, msg, color, 0, 108, 176, 208);

        if (handleInput && GameCanvas.wasPressed(49184)) {
            return TextDraw.isLastPage();
        }
        return false;
    }

    public final void playTrack(int track) {
        // Tracks 0 to 3 loop and track 4 plays once. Any other number plays that sound file entry
        // once. With sound off, the music is stopped instead.
        if (GameVars.soundOn) {
            switch (track) {
                case 0:
                    GameCanvas.audio.play(soundFiles[0], true, 1);
                    return;
                case 1:
                    GameCanvas.audio.play(soundFiles[1], true, 1);
                    return;
                case 2:
                    GameCanvas.audio.play(soundFiles[2], true, 1);
                    return;
                case 3:
                    GameCanvas.audio.play(soundFiles[3], true, 1);
                    return;
                case 4:
                    GameCanvas.audio.play(soundFiles[4], false, 1);
                    return;
                default:
                    GameCanvas.audio.play(soundFiles[track], false, 1);
                    return;
            }
        }

        stopTrack(-1);
    }

    // After a pause or a sound setting: the current music again, if sound is on
    final void restoreMusic() {
        if (GameVars.soundOn && GameCanvas.audio.track != null)
            GameCanvas.audio.play(GameCanvas.audio.track, GameCanvas.audio.looping, 1);
    }

    /**
     * Every track number stops all audio. The number is only logged.
     */
    public static void stopTrack(int track) {
        GameData.log((new StringBuffer("StopSound:")).append(track).toString());
        switch (track) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                GameCanvas.audio.stop();
                return;
            default:
                GameCanvas.audio.stop();
                return;
        }
    }

    /**
     * This draws the scrolling end text. It waits 30 frames while black bars grow at the top and
     * bottom, then moves the text up 2 pixels a frame from y 178. When it has passed the screen or
     * is skipped, the bars shrink away and the game goes to GameVars.nextState.
     */
    final void drawScrollText(Graphics graphics) {
        Canvas2D.clear(graphics, 0);
        int visibleLines = (148) / (Font.height + 2) + 2;
        if (skipState == 0) {
            if (delayTimer >= 30) {
                int firstLine = 0;
                // Lines already above the top are skipped. For example, with 14-pixel lines and
                // textScroll 200, 30-(178-200) = 52 gives firstLine 3.
                if (30 - (178 - textScroll) > 0)
                    firstLine = (30 - (178 - textScroll)) / (Font.height + 2);
                int lastLine = firstLine + visibleLines >
                        textLines.length ?
                        textLines.length : firstLine + visibleLines;
                for (int i = firstLine; i < lastLine; i++) {
                    TextDraw.drawOutlined(graphics, textLines[i], -1
                            , (178) - (textScroll) + i * (Font.height + 2), 16444975,
                            6881869, 20);
                }
                textScroll += 2;
                // The end comes after the whole text plus most of the screen has scrolled past, so
                // the last line has left the top before the closing begins.
                if (textScroll > (textLines.length + 1) * (Font.height + 2) + 208 - 60) skipState = 1;
            } else delayTimer++;
            TextDraw.drawSoftKeys(graphics, null, "\u8df3\u8fc7");
            if (GameCanvas.wasPressed(65536)) skipState = 1;
        } else if (delayTimer > 0) {
            delayTimer--;
        } else {
            skipState = 0;
            textScroll = 0;
            textLines = null;
            GameVars.gameState = GameVars.nextState;
        }
        Canvas2D.setClip(graphics, 0, 0, 176, 208);
        Canvas2D.fillRect(graphics, 0, 0, 176, delayTimer, 0);
        Canvas2D.fillRect(graphics, 0, 208 - delayTimer, 176, delayTimer, 0);
    }

    /**
     * This draws a framed page of wrapped text once. contentHeight becomes non-zero after drawing,
     * so later calls return at once until scrollTextUp, scrollTextDown or clearTextState zeroes it
     * to ask for a redraw.
     */
    public final void drawPages(Graphics graphics, String s) {
        if (contentHeight != 0)
            return;

        Canvas2D.clear(graphics, 866139);

        Canvas2D.fillRect(graphics, 0, 0, 176, 7, 2440273);
        Canvas2D.fillRect(graphics, 0, 7, 176, 7, 70433);

        Canvas2D.drawLine(graphics, 0, 14, 176, 14, 0);
        Canvas2D.drawLine(graphics, 0, 15, 176, 15, 3568808);

        Canvas2D.drawLine(graphics, 0, 184, 176, 184, 0);
        Canvas2D.drawLine(graphics, 0, 185, 176, 185, 3568808);

        Canvas2D.fillRect(graphics, 0, 186, 176, 11, 2440273);
        Canvas2D.fillRect(graphics, 0, 197, 176, 11, 70433);

        viewHeight = 168;
        // Content starts 16 pixels down, below the header bands, and grows by one line height per
        // wrapped line. It therefore ends as 16 plus the text height.
        contentHeight = 16;

        Canvas2D.fillRect(graphics, 171, contentHeight, 5, viewHeight, 464686);

        Canvas2D.setClip(graphics, 2, contentHeight, 167, viewHeight);

        graphics.setColor(15728548);

        String[] lines = TextDraw.wrap(s, 167);
        for (int i = 0; i < lines.length; i++) {
            // Only lines with a baseline on screen are drawn. textScrollOffset is zero or negative
            // and moves the whole text up.
            if (textScrollOffset + contentHeight > 0
                    && textScrollOffset + contentHeight < 208)
                Canvas2D.drawString(graphics, lines[i], 15597476
                        , 2, textScrollOffset + contentHeight, 20);
            contentHeight += Font.height + 1;
        }
        Canvas2D.resetClip(graphics);
        // The scroll thumb is drawn only when the text is taller than the 168-pixel view. Its
        // height is the view's share of the content: 168*168/336 = 84 for content 336 high.
        if (viewHeight < contentHeight)
            Canvas2D.drawBar(graphics, 172, 16 + Math.abs(textScrollOffset) * viewHeight / contentHeight, 3, viewHeight * viewHeight / contentHeight, new int[]{
                    3568808, 8829414
            });
    }

    public final boolean atTextEnd() {
        // The end is reached when the view's bottom, moved by the scroll offset, covers the
        // content. It is never reached while a redraw is pending and contentHeight is 0.
        if (viewHeight - textScrollOffset < contentHeight || contentHeight == 0) {
            return false;
        }
        return true;
    }

    /**
     * Scrolling moves one font height and is clamped at the top, offset 0. Zeroing contentHeight
     * makes drawPages draw again.
     */
    public final void scrollTextUp() {
        if (viewHeight < contentHeight) {
            textScrollOffset += Font.height;
            if (textScrollOffset > 0) textScrollOffset = 0;
        }
        contentHeight = 0;
    }

    public final void scrollTextDown() {
        if (viewHeight < contentHeight) {
            textScrollOffset -= Font.height;
            // The offset is clamped so the content's bottom stays at the view's bottom. For
            // content 336 and view 168 it stops at -168.
            if (textScrollOffset < -(contentHeight - viewHeight))
                textScrollOffset = -(contentHeight - viewHeight);
        }
        contentHeight = 0;
    }

    public final void clearTextState() {
        viewHeight = 0;
        contentHeight = 0;
        textScrollOffset = 0;
    }

    //---------------------------- 公 告 信 息 --------------------------------

    final void resetBanner() {
        bannerState = 0;
        bannerPos = 0;
        bannerLines = null;
    }

    /**
     * A new banner is ignored while another is showing. A duration of -1 repeats forever, and n
     * above 0 shows it n times.
     */
    final void startBanner(String text, int duration) {
        if (bannerState == 0) {
            bannerState = 1;
            bannerLife = duration;
            bannerLines = TextDraw.wrap(text, 176);
        }
    }

    /**
     * This draws the banner below the top of the screen and moves it through its states: 1 opens 4
     * pixels a frame, 2 holds for 30 frames, 3 closes 4 pixels a frame, and 4 waits 10 frames
     * before repeating or stopping. Nothing is drawn during a dialog.
     */
    final void drawBannerFrame(int drawMode) {
        if (dialogActive || bannerState == 0) return;
        int[] colors = new int[]{4463874, 13800477, 4463874, 6423814};
        int k = colors.length,
                l = colors.length << 1;
        // The full height is 8 pixels of border plus one font height per line. With one line of a
        // 12-pixel font that is 20, which opens in 5 frames.
        l += Font.height * bannerLines.length;
        // Every line is centred by the first line's width, so longer later lines start at the same
        // x.
        int w = Font.stringWidth(bannerLines[0]);
        if (bannerState < 4) {
            Canvas2D.drawBar(GameVars.graphics, 0 - (k), 20, 176 + (k << 1), bannerState == 2 ? l : bannerPos, colors);
            // The text is clipped to the opened height less the 4-pixel border, so it is revealed
            // as the bar grows.
            Canvas2D.setClip(GameVars.graphics, 0, 20, 176, bannerState == 2 ? l : bannerPos - k);
            for (int index = 0; index < bannerLines.length; index++)
                Canvas2D.drawString(GameVars.graphics, bannerLines[index], 16777215
                        , (176 - w) >> 1, 20 + (index * (Font.height)) + k, 20);
            Canvas2D.resetClip(GameVars.graphics);
        }
        //1 展开，2 停留，3 收起，4 间隔后重复
        switch (bannerState) {
            default:
                return;
            case 1:
                bannerPos += 4;
                if (bannerPos >= l) {
                    bannerPos = 0;
                    bannerState = 2;
                }
                return;
            case 2:
                bannerPos++;
                if (bannerPos >= 30) {
                    bannerPos = l;
                    bannerState = 3;
                }
                return;
            case 3:
                bannerPos -= 4;
                if (bannerPos < 0) {
                    bannerPos = 0;
                    bannerState = 4;
                }
                return;
            case 4:
                bannerPos++;
                if (bannerPos < 10) return;
                bannerPos = 0;
                // With a negative life the banner always opens again. Otherwise one showing is
                // counted off and it stops at zero, so a duration of 1 shows once. Starting from 0
                // the count falls below zero and the banner then repeats without end.
                if (bannerLife < 0) bannerState = 1;
                else if (--bannerLife == 0) bannerState = 0;
                else
                    bannerState = 1;
                return;
        }
    }
}
