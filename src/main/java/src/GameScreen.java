import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the images, texts and cursors of every screen and paints the one named by state; subState
 * picks the popup or page within it.
 */
public final class GameScreen {
    GameCanvas canvas;
    private World world;
    Layout layout;
    Image[] frameImages;
    private Image[] iconImages;
    Image[] labelImages;
    private Image[] skillImages;
    private Image[] extraImages;
    private Image storyImage;
    private Image[] digitImages;
    private Image[] tabImages;
    /** Width and height of one digit for each digit image set. */
    private int[][] digitSizes = {{9, 9}, {8, 9}, {8, 8}, {7, 10}, {27, 43}, {5, 7}, {24, 28}};
    int state;
    Image[] backgroundImages;
    private int blinkTimer;
    /** Corner pieces of the info box: x, y, transform for each corner. */
    private int[] infoCorners = {27, 213, 2, 203, 213, 0, 27, 286, 3, 203, 286, 1};
    /**
     * In the bag, cursor is a cell index row * 5 + column, so 12 is row 2, column 2. In list
     * screens it is an absolute row, and firstRow is the first visible row.
     */
    int cursor;
    int[] shopPrices;
    /**
     * These ids index itemNames and the icon atlas. shopPrices and shopAmounts run in parallel
     * with this array.
     */
    int[] shopItemIds = {0, 1, 47, 7, 16, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30};
    int[] shopAmounts;
    private int auxValue;
    private int cost;
    /**
     * Each row holds the item id (-1 when empty), a bonusLabels index and value, then a second
     * bonusLabels index and value that counts only when above zero.
     */
    int[][] bagItems;
    /**
     * Four equipment slots laid out like a bag row; an id of 0 or below means the slot is empty.
     */
    int[][] equippedItems;
    private int[] bonusTotals = {0, 0, 0, 0, 0};
    private int[] levelSteps = {1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1};
    private int equipSlot;
    private int currentItem = 0;
    private int tipIndex;
    int firstRow;
    /**
     * Only row 1 is shown: its entries 0 and 1 drive the first two stat rows, and entry 0 also
     * drives the third.
     */
    private int[][] statDeltas = {{0, 0}, {0, 0}};
    int[] statValues = {0, 0, 0, 0};
    /**
     * Parallel to recipes: craftItemIds[k] is made from recipes[k].
     */
    private int[] craftItemIds = {17, 22, 27, 18, 23, 28, 19, 24, 29, 20, 25, 30, 8, 9, 11, 12, 10, 7};
    private byte tradeMenuChoice = 0;
    private int[] tradeMenuCorners = {45, 79, 0, 177, 79, 2, 45, 188, 1, 177, 188, 3};
    private byte slotBlink = 0;
    private byte tradeMessage = 0;
    /**
     * Each slot holds -1 for empty, 100 for the equipped weapon, or otherwise a bag index.
     */
    private int[] tradeSlots = {-1, -1};
    private int[] tradeCorners = {71, 53, 2, 157, 53, 0, 71, 89, 3, 157, 89, 1};
    private int[] tradeList;
    /**
     * Only the first tradeListSize entries of tradeList are drawn.
     */
    private byte tradeListSize;
    private int[] offerList;
    /**
     * Only the first offerListSize entries of offerList are drawn.
     */
    private byte offerListSize;
    byte[] flags = {0, 0};
    int effectType;
    int effectTimer;
    int eventStep;
    int eventTimer = 0;
    /** Dialog box: x, y, width, height, border colour, inner colour. */
    private int[] dialogBox = {9, 175, 222, 99, 11052187, 3947067};
    private int[] dialogCorners = {7, 172, 2, 224, 172, 0, 7, 267, 3, 224, 267, 1};
    /**
     * One portrait index per dialog line of each scene: 0 draws at the left, 1..11 at the right,
     * and other values draw none.
     */
    private short[][] dialogPortraits;
    private Image[] portraitImages;
    private int dialogLine;
    int dialogScene;
    private boolean dialogHidden = false;
    private int softKeyY = 312;
    private int heroPage = 0;
    private byte skillCursor = 0;
    private int optionCursor = 0;
    private int[] optionCorners = {64, 72, 0, 155, 72, 2, 64, 257, 1, 155, 257, 3};
    int hintLine;
    private int helpPage;
    private int[] skillInfoCorners = {46, 201, 2, 187, 201, 0, 46, 288, 3, 187, 288, 1};
    private String[][] helpPages;
    /**
     * Entries 0..4 name the bonus kinds indexed by item rows; entry 5 heads the stats[9] line.
     */
    private String[] bonusLabels = {"\u653b\u51fb +", "\u9632\u5fa1 +", "\u7834\u9632 +", "\u5e78\u8fd0 +", "\u5438\u8840 +",
            "\u7b49\u7ea7  "};
    private String[] actionLabels = {"\u67e5\u770b", "\u66ff\u6362", "\u4f7f\u7528", "\u5356\u51fa", "\u6309\u952e"};
    /**
     * One label per hotkey slot, shown beside the skill of the same index.
     */
    private String[] hotkeyLabels = {"\u6309#\u952e", "\u6309*\u952e", "\u63097\u952e", "\u63099\u952e"};
    private String detailText;
    private char measureChar = '\u6211';
    private String[] buttonLabels = {"\u786e\u5b9a", "\u53d6\u6d88", "\u53d1\u9001", "\u660e\u7ec6", "\u9886\u53d6",
            "\u5df2\u9886\u53d6"};
    private String[] loadingTips;
    private String[] storyTexts;
    int loadingTipIndex = 0;
    String[][] hintTexts;
    String[][] dialogTexts;
    String[] itemNames;
    private String[] itemDescriptions;
    private String[] floorNames = {"\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42"};
    private int fontHeight;
    private int textOffset;
    private int[] loadingBar = {68, 259, 108, 18, 9406590, 5657161, 16742164};
    short progressLevel;
    private int stageCursor;
    private int floorCursor;
    /** Progress needed to open each floor of each stage. */
    private int[][] floorRequirements = {{1}, {3, 4, 5, 6}, {7, 8, 9, 10}, {11, 12, 13, 14}, {15, 16, 17, 18}};
    /**
     * [4] colours open entries and [7] colours floors still locked. [4..6] also fill the three
     * layers of the floor box.
     */
    private int[] stageMenuBox = {49, 64, 145, 172, 2763047, 9537918, 14999764, 9342349};
    private int[] stageMenuCorners = {45, 62, 0, 177, 62, 2, 45, 213, 1, 177, 213, 3};
    /**
     * x, y, width and height of the floor list, drawn as three layers each inset 1 px.
     */
    private int[] floorBox = {11, 131, 92, 107};
    private int[] floorCorners = {9, 129, 2, 94, 129, 0, 9, 229, 3, 94, 229, 1};
    int[] materialIds;
    private int tabIndex;
    byte pendingMode;
    private int heroCursor;
    private int heroSkillCursor;
    private int modeCursor;
    /**
     * [0..3] are x, y, width and height. [4..7] colour four layers, each inset 1 px and 2 px
     * smaller.
     */
    private int[] modeMenuBox = {57, 98, 127, 76, 2762791, 5722441, 9537662, 16777215};
    private int[] modeMenuCorners = {53, 96, 0, 167, 96, 2, 53, 149, 1, 167, 149, 3};
    /**
     * [0] entry count, [1] spacing, [2..5] x, y, width and height of the first entry, [6] normal
     * colour, [7] highlight colour. Entry 1 sits at y 111 + 34 = 145.
     */
    private int[] modeMenuList = {2, 34, 73, 111, 94, 23, 9867130, 13683907};

    /** Draws the screen that belongs to the current state. */
    public final void paint(Graphics graphics) {
        // Nothing follows this switch, so return, plain break and break screen all end painting in
        // the same way. Code added after the switch would run only for the states that break
        // instead of returning.
        screen: switch (state) {
            case -2: // startup splash (logo)
                fillRect(0, 0, 240, 320, 0xFFFFFF);
                // The splash switches to the second image once blinkTimer passes 12.
                if (blinkTimer > 12) {
                    canvas.drawImage(backgroundImages[1], 120, 160, 3, 0, 0);
                } else {
                    canvas.drawImage(backgroundImages[0], 120, 160, 3, 0, 0);
                }
                // The full-screen clip is set again here because this state returns before
                // reaching any other clip reset.
                graphics.setClip(0, 0, 240, 320);
                return;
            case -1: // startup loading bar
                drawLoadingBar(loadPercent, 0);
                drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(loadPercent).append("%").toString(), 120,
                        loadingBar[1] - 8, textColors[6], 33);
                return;
            case 0:
                fillRect(hpBar[0], hpBar[1], hpBar[2], 20, barColors[3]);
                // Each bar width is current times width over max, with the multiply first so
                // integer division keeps the fraction. For example, 30 of 120 on an 80 px bar
                // fills 20 px. A zero current value skips the bar, so the max only matters when
                // the current value is positive.
                if (canvas.game.units[0][0].stats[5] > 0) {
                    fillRect(hpBar[0], hpBar[1], canvas.game.units[0][0].stats[5] * hpBar[2] / canvas.game.units[0][0].stats[6],
                            hpBar[3], barColors[0]);
                }
                if (canvas.game.units[0][0].stats[7] > 0) {
                    fillRect(mpBar[0], mpBar[1], canvas.game.units[0][0].stats[7] * mpBar[2] / canvas.game.units[0][0].stats[8],
                            mpBar[3], barColors[1]);
                }
                if (canvas.game.experience > 0) {
                    fillRect(expBar[0], expBar[1], canvas.game.experience * expBar[2] / canvas.game.experienceMax, expBar[3],
                            barColors[2]);
                }
                canvas.drawImage(frameImages[0], 0, 0, 0, 0, 0);
                canvas.drawImage(frameImages[1], 240, 0, 24, 0, 0);
                drawNumber(graphics, canvas.game.items[48], 186, 8, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                fillRect(portraitFrame[0], portraitFrame[1], portraitFrame[2], portraitFrame[3], barColors[3]);
                canvas.drawImage(canvas.itemAtlas.icons[canvas.game.heroIndex + 2], portraitFrame[0], portraitFrame[1], 0, 0, 0);
                canvas.drawImage(frameImages[2], 0, 320, 36, 0, 0);
                canvas.drawImage(frameImages[2], 240, 320, 40, 0, 0);
                canvas.drawImage(labelImages[0], 9, 313, 36, 0, 0);
                canvas.drawImage(labelImages[1], 231, 313, 40, 0, 0);
                for (int i = 0; i < 4; i++) {
                    canvas.drawImage(frameImages[3], hotkeyX[i], 320, 36, 0, 0);
                    // Hotkey values 0..9 are skill numbers. Values of 10 and up are an item id
                    // plus 10, drawn only while that item's count is above zero, so 57 shows item
                    // 47. A negative value leaves the slot empty.
                    if (canvas.game.hotkeys[canvas.game.heroIndex][i] >= 0 && canvas.game.hotkeys[canvas.game.heroIndex][i] < 10) {
                        // The shift binds looser than the minus, so this is (heroIndex - 1) << 2:
                        // four skill images per hero, with heroIndex counting from 1. For example,
                        // heroIndex 2 with hotkey 1 picks skillImages[5].
                        canvas.drawImage(skillImages[canvas.game.hotkeys[canvas.game.heroIndex][i] + (canvas.game.heroIndex - 1 << 2)],
                                hotkeyX[i], 320, 36, 4, -4);
                    } else if (canvas.game.hotkeys[canvas.game.heroIndex][i] >= 10
                            && canvas.game.items[canvas.game.hotkeys[canvas.game.heroIndex][i] - 10] > 0) {
                        canvas.drawImage(canvas.itemAtlas.icons[canvas.game.hotkeys[canvas.game.heroIndex][i] - 10], hotkeyX[i], 320,
                                36, 4, -4);
                    }
                    // Slot numbers 1 and 2 sit at the frame's left edge (x - 1); numbers 0 and 3
                    // sit 20 px to the right.
                    if (i > 0 && i < 3) {
                        drawNumber(graphics, i, hotkeyX[i] - 1, 291, digitSizes[0][0], digitSizes[0][1], digitImages[0]);
                    } else {
                        drawNumber(graphics, i, hotkeyX[i] + 20, 291, digitSizes[0][0], digitSizes[0][1], digitImages[0]);
                    }
                }
                // stats[9] of units[0][0] is shown in the HUD only once quest stage 9 reaches 3.
                if (canvas.quest.stages[9] >= 3) {
                    drawNumber(graphics, canvas.game.units[0][0].stats[9], hpBar[0] - 9, mpBar[1] + 23, digitSizes[2][0],
                            digitSizes[2][1], digitImages[2]);
                }
                if (canvas.game.bubbleTimer > 0
                        && (canvas.game.bubbleType <= 1 || canvas.game.bubbleType == 3 || canvas.game.bubbleType == 4)) {
                    // The bubble sits 12 px right of and 60 px above the unit's
                    // stats[11]/stats[12] position, less the camera offset. Only bubble types 0,
                    // 1, 3 and 4 are drawn here.
                    drawLabel(bubbleTexts[canvas.game.bubbleType], canvas.game.units[0][0].stats[11] + 12 - canvas.camera.x,
                            canvas.game.units[0][0].stats[12] - 60 - canvas.camera.y, 33);
                    // Type 1 adds bubbleTexts[4] 25 px higher, then returns.
                    if (canvas.game.bubbleType == 1) {
                        drawLabel(bubbleTexts[4], canvas.game.units[0][0].stats[11] + 12 - canvas.camera.x,
                                canvas.game.units[0][0].stats[12] - 85 - canvas.camera.y, 33);
                        return;
                    }
                }
                break;
            case 1:
                drawBackground(3);
                drawBox(layout.heroPanel, 0, 5, 7);
                canvas.drawImage(frameImages[4], layout.heroCorners[0], layout.heroCorners[1], 0, 0, 0);
                canvas.drawRegion(frameImages[4], 0, 0, 21, 27, layout.heroCorners[2], layout.heroCorners[3], 0, 2, 0, 0);
                canvas.drawImage(labelImages[26 + heroPage], 120, layout.heroPanel[1], 17, 0, 5);
                canvas.drawImage(iconImages[0], layout.pageArrows[0], layout.pageArrows[2], 0, 0, 0);
                canvas.drawImage(iconImages[1], layout.pageArrows[1], layout.pageArrows[2], 0, 0, 0);
                for (int i = 0; i < layout.heroStatList[0]; i++) {
                    if (i == 0) {
                        canvas.drawImage(labelImages[13], layout.heroStatList[2], layout.heroStatList[3], 0, 0,
                                layout.heroStatList[1] * i);
                        // heroPage counts from 0 where heroIndex counts from 1. So units[41 +
                        // heroPage] and units[40 + heroIndex] are the same unit whenever heroPage
                        // + 1 == heroIndex.
                        drawNumber(graphics, canvas.game.units[41 + heroPage][0].stats[9], layout.heroStatList[4],
                                layout.heroStatList[3] + 2, digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                    } else {
                        canvas.drawImage(labelImages[i + 29], layout.heroStatList[2], layout.heroStatList[3], 0, 0,
                                layout.heroStatList[1] * i);
                        // Rows 1 to 3 read bonuses 1, 3 and 4 in turn; bonuses[2] is not listed on
                        // this page.
                        drawNumber(graphics, canvas.game.units[41 + heroPage][0].bonuses[i == 1 ? 1 : i + 1],
                                layout.heroStatList[4], layout.heroStatList[3] + layout.heroStatList[1] * i + 2,
                                digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                    }
                }
                for (int i = 0; i < layout.skillList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.skillList[2], layout.skillList[3], 0, 0, layout.skillList[1] * i);
                    canvas.drawImage(skillImages[i + (heroPage << 2)], layout.skillList[2], layout.skillList[3], 0, 1,
                            layout.skillList[1] * i + 1);
                    // The lock overlay is skipped only for the first three skills of the hero in
                    // play while quest stage 9 is below 3. Otherwise page 0 is covered until that
                    // stage reaches 3, and other pages are covered while items[heroPage + 3] is
                    // below 1. The fourth skill is also covered while the unit's stats[9] is below
                    // 4.
                    if (canvas.game.heroIndex != heroPage + 1 || canvas.quest.stages[9] >= 3 || i >= 3) {
                        if (heroPage == 0 && canvas.quest.stages[9] < 3) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        } else if (heroPage > 0 && canvas.game.items[heroPage + 3] < 1) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        } else if (i == 3 && canvas.game.units[41 + heroPage][0].stats[9] < 4) {
                            canvas.drawImage(iconImages[18], layout.skillList[2], layout.skillList[3], 0, 10,
                                    layout.skillList[1] * i + 9);
                        }
                    }
                    drawText(skillNames[i + (heroPage << 2)], layout.skillList[4],
                            layout.skillList[3] + layout.skillList[1] * i + 21, layout.skillLabelStyle[0], 36);
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.skillList[2], layout.skillList[3] + skillCursor * layout.skillList[1],
                            0, -2, -2);
                }
                drawRect(layout.skillInfoBox[0], layout.skillInfoBox[1], layout.skillInfoBox[2], layout.skillInfoBox[3],
                        layout.skillInfoBox[4]);
                fillRect(layout.skillInfoBox[0] + 1, layout.skillInfoBox[1] + 1, layout.skillInfoBox[2] - 2,
                        layout.skillInfoBox[3] - 2, layout.skillInfoBox[5]);
                for (int i = 0; i < skillInfoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, skillInfoCorners[i], skillInfoCorners[i + 1], 0,
                            skillInfoCorners[i + 2], 0, 0);
                }
                drawWrappedText(graphics, skillDescriptions[(heroPage << 2) + skillCursor], layout.skillInfoBox[0] + 4,
                        layout.skillInfoBox[1] + 4, layout.skillInfoBox[2] - 8, 0, 4, 13946291, 0);
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                switch (subState) {
                    case -1:
                        drawBox(layout.noticeBox, -80, 2, 7);
                        drawWrappedText(graphics, noticeText, layout.noticeBox[0] + 4, layout.noticeBox[1] - 76,
                                layout.noticeBox[2] - 8, 0, 8, textColors[8], 0);
                        break screen;
                    case 1:
                        drawBox(layout.optionBox, 0, 5, 7);
                        drawLine(layout.optionDivider[0], layout.optionDivider[1], layout.optionDivider[2],
                                layout.optionDivider[3], layout.optionDivider[4]);
                        for (int i = 0; i < systemMenuCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, optionCorners[i], optionCorners[i + 1], 0,
                                    optionCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(labelImages[49], 120, layout.optionDivider[1], 33, 0, -7);
                        for (int i = 0; i < layout.optionList[0]; i++) {
                            if (optionCursor == i && blinkPhase < 2) {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[7]);
                                fillRect(layout.optionList[2] + 1, layout.optionList[3] + layout.optionList[1] * i + 1,
                                        layout.optionList[4] - 2, layout.optionList[5] - 2, layout.optionList[8]);
                                fillRect(layout.optionList[2] + 2, layout.optionList[3] + layout.optionList[1] * i + 2,
                                        layout.optionList[4] - 4, layout.optionList[5] - 4, layout.optionList[9]);
                            } else {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[6]);
                            }
                            drawNumber(graphics, i, layout.optionList[2] + 22, layout.optionList[3] + layout.optionList[1] * i + 3,
                                    digitSizes[6][0], digitSizes[6][1], digitImages[6]);
                        }
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(bagMessages[10], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 3:
                    case 4:
                    case 5:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(systemTexts[subState - 3], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 6:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, bubbleTexts[5], layout.infoBox[0] + 4, layout.infoBox[1] - 76,
                                layout.infoBox[2] - 8, 0, 4, textColors[8], 0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                drawBackground(1);
                // Indices 0..2 place frameImages[13] at y panelDividers[i], and indices 3 and 4
                // place frameImages[14] at x panelDividers[i].
                for (int i = 0; i < 5; i++) {
                    if (i < 3) {
                        canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                canvas.drawImage(frameImages[20], layout.equipSlots[8], layout.equipSlots[9], 0, 0, 0);
                canvas.drawImage(frameImages[22 + canvas.game.heroIndex], layout.heroPortraitPos[canvas.game.heroIndex << 1],
                        layout.heroPortraitPos[(canvas.game.heroIndex << 1) + 1], 0, 0, 0);
                for (int i = 0; i < 4; i++) {
                    canvas.drawImage(frameImages[i + 15], layout.equipSlots[i << 1], layout.equipSlots[(i << 1) + 1], 0, 0, 0);
                    // Equipment slots count id 0 as empty (the test is > 0), whereas bag cells
                    // mark empty with -1.
                    if (equippedItems[i][0] > 0) {
                        canvas.drawImage(canvas.itemAtlas.icons[equippedItems[i][0]], layout.equipSlots[i << 1],
                                layout.equipSlots[(i << 1) + 1], 0, 1, 1);
                    }
                }
                for (int i = 0; i < layout.statRows[0]; i++) {
                    canvas.drawImage(labelImages[i + 21], layout.statRows[2], layout.statRows[6], 0, 0, layout.statRows[1] * i);
                    drawNumber(graphics, statValues[i], layout.statRows[3], layout.statRows[6] + layout.statRows[1] * i + 1,
                            digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                    switch (i) {
                        case 0:
                        case 1:
                            // Gains draw iconImages[9] and losses draw iconImages[8], each
                            // followed by the magnitude. A zero delta draws neither.
                            if (statDeltas[1][i] > 0) {
                                canvas.drawImage(iconImages[9], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, statDeltas[1][i], layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                                break;
                            }
                            if (statDeltas[1][i] < 0) {
                                canvas.drawImage(iconImages[8], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, -statDeltas[1][i], layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                            }
                            break;
                        case 2:
                            if (statDeltas[1][0] > 0) {
                                canvas.drawImage(iconImages[9], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                // This row shows eight times the row-0 delta, so a
                                // statDeltas[1][0] of 3 reads as 24.
                                drawNumber(graphics, statDeltas[1][0] << 3, layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                                break;
                            }
                            if (statDeltas[1][0] < 0) {
                                canvas.drawImage(iconImages[8], layout.statRows[4], layout.statRows[6], 0, 0,
                                        layout.statRows[1] * i + 1);
                                drawNumber(graphics, -(statDeltas[1][0] << 3), layout.statRows[5],
                                        layout.statRows[6] + layout.statRows[1] * i + 1, digitSizes[3][0], digitSizes[3][1],
                                        digitImages[3]);
                            }
                            break;
                        default:
                            break;
                    }
                }
                for (int i = 0; i < layout.bagGrid[1]; i++) {
                    for (int j = 0; j < layout.bagGrid[0]; j++) {
                        canvas.drawImage(frameImages[11], layout.bagGrid[4], layout.bagGrid[5], 0, layout.bagGrid[2] * j,
                                layout.bagGrid[3] * i);
                        // The bag is five cells wide. Scrolled to firstRow 2, the cell at i 1, j 3
                        // is bag index 2 * 5 + 1 * 5 + 3 = 18. currentItem is then reused to hold
                        // that cell's item id, which is -1 for an empty cell.
                        currentItem = firstRow * 5 + i * 5 + j;
                        currentItem = bagItems[currentItem][0];
                        if (currentItem >= 0) {
                            canvas.drawImage(canvas.itemAtlas.icons[currentItem], layout.bagGrid[4], layout.bagGrid[5], 0,
                                    layout.bagGrid[2] * j + 1, layout.bagGrid[3] * i + 1);
                            if (currentItem >= 3 && currentItem <= 6 && canvas.game.items[currentItem] < 1) {
                                canvas.drawImage(iconImages[18], layout.bagGrid[4], layout.bagGrid[5], 0,
                                        layout.bagGrid[2] * j + 10, layout.bagGrid[3] * i + 9);
                            }
                        }
                        // Only ids 0, 1 and 47 show a stack count; an empty cell with -1 fails
                        // both tests.
                        if (currentItem < 2 && currentItem >= 0 || currentItem == 47) {
                            drawNumber(graphics, canvas.game.items[currentItem], layout.bagGrid[4] + layout.bagGrid[2] * j + 11,
                                    layout.bagGrid[5] + layout.bagGrid[3] * i + 15, digitSizes[5][0], digitSizes[5][1],
                                    digitImages[5]);
                        }
                    }
                }
                fillRect(layout.scrollBar[0], layout.scrollBar[1], layout.scrollBar[2], layout.scrollBar[3], layout.scrollBar[4]);
                canvas.drawImage(iconImages[11], layout.scrollBar[5], layout.scrollBar[6], 0, 0, 0);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.scrollBar[5], layout.scrollBar[7], 0, 1, 0, 0);
                // cursor / 5 is the cursor's bag row; the zero test gives the same result. The
                // thumb moves 8 px per row, so cursor 12 puts it 16 px down.
                canvas.drawImage(iconImages[10], layout.scrollBar[5], layout.scrollBar[8], 0, 0,
                        (cursor == 0 ? 0 : cursor / 5) << 3);
                drawBox(layout.nameBox, 0, 5, 7);
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                popup: switch (subState) {
                    case 0:
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], layout.equipSlots[equipSlot << 1],
                                    layout.equipSlots[(equipSlot << 1) + 1], 0, -2, -2);
                        }
                        if (equippedItems[equipSlot][0] > 0) {
                            drawText(itemNames[equippedItems[equipSlot][0]], 120, layout.nameBox[1] + 4, textColors[1], 17);
                            break screen;
                        }
                        break;
                    case 1:
                        if (blinkPhase < 2) {
                            // The frame sits at column cursor % 5, and at the cursor's row minus
                            // firstRow. The cursor therefore has to lie within the visible rows
                            // for the frame to land on the grid.
                            canvas.drawImage(frameImages[12], layout.bagGrid[4] + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow), 0,
                                    -2, -2);
                        }
                        if (bagItems[cursor][0] != -1) {
                            drawText(itemNames[bagItems[cursor][0]], 120, layout.nameBox[1] + 4, textColors[1], 17);
                            break screen;
                        }
                        break;
                    case 2:
                        fillRect(layout.equipSlots[equipSlot << 1] + 22, layout.equipSlots[(equipSlot << 1) + 1],
                                layout.contextMenu[0], layout.contextMenu[1] << 1, layout.contextMenu[2]);
                        fillRect(layout.equipSlots[equipSlot << 1] + 23, layout.equipSlots[(equipSlot << 1) + 1] + 1,
                                layout.contextMenu[0] - 2, (layout.contextMenu[1] << 1) - 2, layout.contextMenu[3]);
                        fillRect(layout.equipSlots[equipSlot << 1] + 24,
                                layout.equipSlots[(equipSlot << 1) + 1] + 2 + menuOption * layout.contextMenu[1],
                                layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                        drawText(actionLabels[0], layout.equipSlots[equipSlot << 1] + 47,
                                layout.equipSlots[(equipSlot << 1) + 1] + 3, textColors[9], 17);
                        drawText(actionLabels[1], layout.equipSlots[equipSlot << 1] + 47,
                                layout.equipSlots[(equipSlot << 1) + 1] + 3 + layout.contextMenu[1], textColors[9], 17);
                        break screen;
                    case 3:
                        // Slot 0 opens the full view of units[40 + heroIndex]: stats[9] plus four
                        // bonuses. Other slots list the item's one or two bonuses.
                        switch (equipSlot) {
                            case 0:
                                for (int i = 0; i < 3; i++) {
                                    if (i == 2) {
                                        // Three fills, each inset 1 px, form a panel twice the
                                        // info box height plus 10, lifted 100 px. The two outer
                                        // layers use colours [4] and [5] and the innermost uses
                                        // [7].
                                        fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                                (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[7]);
                                    } else {
                                        fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                                (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                                    }
                                }
                                drawText(itemNames[equippedItems[equipSlot][0]], 120, layout.infoBox[1] - 90, textColors[8], 17);
                                drawText(new StringBuffer().append(bonusLabels[5])
                                        .append(canvas.game.units[40 + canvas.game.heroIndex][0].stats[9]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                                // bonusLabels[k] pairs with bonuses[k + 1], and bonusLabels[5]
                                // pairs with stats[9]. The five lines step 23 px, from infoBox[1]
                                // - 67 to infoBox[1] + 25.
                                drawText(new StringBuffer().append(bonusLabels[0])
                                        .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[1]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[2])
                                        .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[3]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[3])
                                        .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[4]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                                drawText(new StringBuffer().append(bonusLabels[4])
                                        .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[5]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                                break screen;
                            default:
                                drawBox(layout.infoBox, -80, 2, 7);
                                drawText(itemNames[equippedItems[equipSlot][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                                // Columns [1] and [3] of an item row index bonusLabels, and
                                // columns [2] and [4] hold the matching values. The second bonus
                                // is shown only when [4] is above zero.
                                drawText(new StringBuffer().append(bonusLabels[equippedItems[equipSlot][1]])
                                        .append(equippedItems[equipSlot][2]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 45, textColors[8], 20);
                                if (equippedItems[equipSlot][4] > 0) {
                                    drawText(new StringBuffer().append(bonusLabels[equippedItems[equipSlot][3]])
                                            .append(equippedItems[equipSlot][4]).toString(), 125, layout.infoBox[1] - 45,
                                            textColors[8], 20);
                                    break screen;
                                }
                                break popup;
                        }
                    case 4:
                        // The context menu's size follows the item id: ids 0 and 1 get four rows,
                        // ids 2..15 get two, and all others get three. contextMenu[1] is one row's
                        // height, and menuOption picks the highlighted row.
                        if (bagItems[cursor][0] >= 0 && bagItems[cursor][0] < 2) {
                            fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                    layout.contextMenu[0], layout.contextMenu[1] << 2, layout.contextMenu[2]);
                            fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                    layout.contextMenu[0] - 2, (layout.contextMenu[1] << 2) - 2, layout.contextMenu[3]);
                            fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                            + menuOption * layout.contextMenu[1],
                                    layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                            drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                    textColors[9], 17);
                            drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1], textColors[9], 17);
                            drawText(actionLabels[4], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + (layout.contextMenu[1] << 1), textColors[9], 17);
                            drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1] * 3, textColors[9], 17);
                            break screen;
                        }
                        if (bagItems[cursor][0] >= 2 && bagItems[cursor][0] <= 15) {
                            fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                    layout.contextMenu[0], layout.contextMenu[1] << 1, layout.contextMenu[2]);
                            fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                    layout.contextMenu[0] - 2, (layout.contextMenu[1] << 1) - 2, layout.contextMenu[3]);
                            fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                            + menuOption * layout.contextMenu[1],
                                    layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                            drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                    textColors[9], 17);
                            // Ids 7..15 offer actionLabels[3] as their second entry; ids 2..6
                            // offer actionLabels[2].
                            if (bagItems[cursor][0] >= 7) {
                                drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                        layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                                + layout.contextMenu[1], textColors[9], 17);
                                break screen;
                            }
                            drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                    layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                            + layout.contextMenu[1], textColors[9], 17);
                            break screen;
                        }
                        fillRect(layout.bagGrid[4] + 22 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow),
                                layout.contextMenu[0], layout.contextMenu[1] * 3, layout.contextMenu[2]);
                        fillRect(layout.bagGrid[4] + 23 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 1,
                                layout.contextMenu[0] - 2, layout.contextMenu[1] * 3 - 2, layout.contextMenu[3]);
                        fillRect(layout.bagGrid[4] + 24 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 2
                                        + menuOption * layout.contextMenu[1],
                                layout.contextMenu[0] - 4, layout.contextMenu[1] - 4, layout.contextMenu[2]);
                        drawText(actionLabels[0], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3,
                                textColors[9], 17);
                        drawText(actionLabels[2], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                        + layout.contextMenu[1], textColors[9], 17);
                        drawText(actionLabels[3], layout.bagGrid[4] + 47 + layout.bagGrid[2] * (cursor % 5),
                                layout.bagGrid[5] + layout.bagGrid[3] * ((cursor == 0 ? 0 : cursor / 5) - firstRow) + 3
                                        + (layout.contextMenu[1] << 1), textColors[9], 17);
                        break screen;
                    case 5:
                        if (bagItems[cursor][0] >= 2 && bagItems[cursor][0] <= 6) {
                            for (int i = 0; i < 3; i++) {
                                if (i == 2) {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                            (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[7]);
                                } else {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                            (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                                }
                            }
                            drawText(itemNames[bagItems[cursor][0]], 120, layout.infoBox[1] - 90, textColors[8], 17);
                            // Bag ids 2..6 map to units[38 + id], so id 3 shows units[41], the
                            // same unit as hero page 0.
                            drawText(new StringBuffer().append(bonusLabels[5])
                                    .append(canvas.game.units[38 + bagItems[cursor][0]][0].stats[9]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[0])
                                    .append(canvas.game.units[38 + bagItems[cursor][0]][0].bonuses[1]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[2])
                                    .append(canvas.game.units[38 + bagItems[cursor][0]][0].bonuses[3]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[3])
                                    .append(canvas.game.units[38 + bagItems[cursor][0]][0].bonuses[4]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                            drawText(new StringBuffer().append(bonusLabels[4])
                                    .append(canvas.game.units[38 + bagItems[cursor][0]][0].bonuses[5]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                            break screen;
                        }
                        if (bagItems[cursor][0] >= 7 && bagItems[cursor][0] <= 15) {
                            for (int i = 0; i < 3; i++) {
                                if (i == 2) {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 80, layout.infoBox[2] - i * 2,
                                            layout.infoBox[3] + 35 - i * 2, layout.infoBox[7]);
                                } else {
                                    fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 80, layout.infoBox[2] - i * 2,
                                            layout.infoBox[3] + 35 - i * 2, layout.infoBox[i + 4]);
                                }
                            }
                            drawText(itemNames[bagItems[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                            // Id 7 shows its description alone. Ids 8..15 append their bonus
                            // labels and values to the description.
                            if (bagItems[cursor][0] == 7) {
                                drawWrappedText(graphics, itemDescriptions[bagItems[cursor][0]], layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                                break screen;
                            }
                            if (bagItems[cursor][4] > 0) {
                                drawWrappedText(graphics,
                                        new StringBuffer().append(itemDescriptions[bagItems[cursor][0]])
                                        .append(bonusLabels[bagItems[cursor][1]]).append(bagItems[cursor][2])
                                        .append(bonusLabels[bagItems[cursor][3]]).append(bagItems[cursor][4]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3,
                                        textColors[8], 20);
                                break screen;
                            }
                            drawWrappedText(graphics,
                                    new StringBuffer().append(itemDescriptions[bagItems[cursor][0]])
                                    .append(bonusLabels[bagItems[cursor][1]]).append(bagItems[cursor][2]).toString(),
                                    layout.infoBox[0] + 5, layout.infoBox[1] - 45, layout.infoBox[2] - 10, 0, 3,
                                    textColors[8], 20);
                            break screen;
                        }
                        // Other ids except 0, 1 and 47 get a description title with bonus lines.
                        // Ids 0, 1 and 47 reach the plain name-and-description box below.
                        if (bagItems[cursor][0] > 1 && bagItems[cursor][0] != 47) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawText(itemDescriptions[bagItems[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                            drawText(new StringBuffer().append(bonusLabels[bagItems[cursor][1]]).append(bagItems[cursor][2])
                                    .toString(), layout.infoBox[0] + 5, layout.infoBox[1] - 45, textColors[8], 20);
                            if (bagItems[cursor][4] > 0) {
                                drawText(new StringBuffer().append(bonusLabels[bagItems[cursor][3]]).append(bagItems[cursor][4])
                                        .toString(), 125, layout.infoBox[1] - 45, textColors[8], 20);
                                break screen;
                            }
                            break;
                        }
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(itemNames[bagItems[cursor][0]], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(itemDescriptions[bagItems[cursor][0]], layout.infoBox[0] + 5, layout.infoBox[1] - 45,
                                textColors[8], 20);
                        break screen;
                    case 6:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // tipIndex 0 appends stats[5]/stats[6] of units[0][0], and tipIndex 1
                        // appends stats[7]/stats[8]. Values 2, 3 and 11 show their message alone.
                        // Any other value leaves only the empty box.
                        switch (tipIndex) {
                            case 0:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[tipIndex]).append(canvas.game.units[0][0].stats[5])
                                        .append("/").append(canvas.game.units[0][0].stats[6]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2,
                                        textColors[8], 20);
                                break popup;
                            case 1:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[tipIndex]).append(canvas.game.units[0][0].stats[7])
                                        .append("/").append(canvas.game.units[0][0].stats[8]).toString(),
                                        layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2,
                                        textColors[8], 20);
                                break popup;
                            case 2:
                            case 3:
                                drawWrappedText(graphics, bagMessages[tipIndex], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break popup;
                            case 11:
                                drawWrappedText(graphics, bagMessages[tipIndex], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            default:
                                break screen;
                        }
                    case 7:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // In this popup tipIndex 0 and 1 use messages 4 and 5, and 47 uses message
                        // 11. Every other value falls back to message 6.
                        switch (tipIndex) {
                            case 0:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[tipIndex + 4])
                                        .append(canvas.game.units[0][0].stats[5]).append("/")
                                        .append(canvas.game.units[0][0].stats[6]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            case 1:
                                drawWrappedText(graphics,
                                        new StringBuffer().append(bagMessages[tipIndex + 4])
                                        .append(canvas.game.units[0][0].stats[7]).append("/")
                                        .append(canvas.game.units[0][0].stats[8]).toString(), layout.infoBox[0] + 5,
                                        layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            case 47:
                                drawWrappedText(graphics, bagMessages[11], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                            default:
                                drawWrappedText(graphics, bagMessages[6], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                        layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                                break screen;
                        }
                    case 8:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // cost is placed between messages 7 and 8 to form one sentence.
                        drawWrappedText(graphics, new StringBuffer().append(bagMessages[7]).append(cost).append(bagMessages[8])
                                .toString(), layout.infoBox[0] + 5, layout.infoBox[1] - 65, layout.infoBox[2] - 10, 0, 2,
                                textColors[8], 20);
                        break screen;
                    case 9:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, bagMessages[9], layout.infoBox[0] + 5, layout.infoBox[1] - 45,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break screen;
                    case 10:
                        drawBox(layout.optionBox, 0, 5, 7);
                        drawLine(layout.optionDivider[0], layout.optionDivider[1], layout.optionDivider[2],
                                layout.optionDivider[3], layout.optionDivider[4]);
                        for (int i = 0; i < systemMenuCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, optionCorners[i], optionCorners[i + 1], 0,
                                    optionCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(labelImages[49], 120, layout.optionDivider[1], 33, 0, -7);
                        for (int i = 0; i < layout.optionList[0]; i++) {
                            if (optionCursor == i && blinkPhase < 2) {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[7]);
                                fillRect(layout.optionList[2] + 1, layout.optionList[3] + layout.optionList[1] * i + 1,
                                        layout.optionList[4] - 2, layout.optionList[5] - 2, layout.optionList[8]);
                                fillRect(layout.optionList[2] + 2, layout.optionList[3] + layout.optionList[1] * i + 2,
                                        layout.optionList[4] - 4, layout.optionList[5] - 4, layout.optionList[9]);
                            } else {
                                fillRect(layout.optionList[2], layout.optionList[3] + layout.optionList[1] * i,
                                        layout.optionList[4], layout.optionList[5], layout.optionList[6]);
                            }
                            drawNumber(graphics, i, layout.optionList[2] + 22, layout.optionList[3] + layout.optionList[1] * i + 3,
                                    digitSizes[6][0], digitSizes[6][1], digitImages[6]);
                        }
                        break screen;
                    case 11:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(bagMessages[10], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 12:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(systemTexts[1], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // While dialogHidden is set, this state draws nothing.
                if (!dialogHidden) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    // A scene or line outside the text table draws no text.
                    if (dialogScene < dialogTexts.length && dialogLine < dialogTexts[dialogScene].length) {
                        drawWrappedText(graphics, dialogTexts[dialogScene][dialogLine], dialogBox[0] + 4, dialogBox[1] + 4,
                                dialogBox[2] - 8, textOffset, 4, textColors[7], 0);
                    }
                    if (dialogScene < dialogPortraits.length && dialogLine < dialogPortraits[dialogScene].length) {
                        // Portrait 0 is anchored at the box's left edge, and portraits 1..11 at
                        // its right edge less 4 px. Any other value draws no portrait.
                        if (dialogPortraits[dialogScene][dialogLine] == 0) {
                            canvas.drawImage(portraitImages[dialogPortraits[dialogScene][dialogLine]], dialogBox[0], dialogBox[1],
                                    36, 0, 0);
                        } else if (dialogPortraits[dialogScene][dialogLine] < 12 && dialogPortraits[dialogScene][dialogLine] > 0) {
                            canvas.drawImage(portraitImages[dialogPortraits[dialogScene][dialogLine]], dialogBox[0], dialogBox[1],
                                    40, dialogBox[2] - 4, 4);
                        }
                    }
                    drawMarker(19, 120, 318);
                    return;
                }
                break;
            case 4:
                drawBackground(4);
                switch (subState) {
                    case 0:
                    case 7:
                        // Rows 4 and 9 take no screen line, so rows past 9 move up two lines and
                        // rows 5..8 move up one. With listTop 0, row 6 sits at 66 + 5 * 26 = 196
                        // and row 11 at 66 + 9 * 26 = 300.
                        if (chargeCursor > 9) {
                            // The bar runs from fontHeight + 1 above the row's y to 1 px below it.
                            fillRect(30, 66 - fontHeight - 1 + (chargeCursor - this.listTop - 2) * 26, 180, fontHeight + 2,
                                    8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (chargeCursor - this.listTop - 2) * 26, 24,
                                    0, 0);
                        } else if (chargeCursor > 4) {
                            fillRect(30, 66 - fontHeight - 1 + (chargeCursor - this.listTop - 1) * 26, 180, fontHeight + 2,
                                    8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (chargeCursor - this.listTop - 1) * 26, 24,
                                    0, 0);
                        } else {
                            fillRect(30, 66 - fontHeight - 1 + (chargeCursor - this.listTop) * 26, 180, fontHeight + 2, 8299951);
                            canvas.drawImage(iconImages[6], 45, 62 - fontHeight / 2 + (chargeCursor - this.listTop) * 26, 24, 0,
                                    0);
                        }
                        // rows 4 and 9 are separators and take no line
                        for (int row = this.listTop; row < chargeOptions.length; row++) {
                            if (row != 4 && row != 9) {
                                if (row > 9) {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop - 2) * 26, 36);
                                } else if (row > 4) {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop - 1) * 26, 36);
                                } else {
                                    drawLabel(new StringBuffer().append(chargeItems[row][0]).append("  (2\u5143)").toString(), 50,
                                            66 + (row - this.listTop) * 26, 36);
                                }
                            }
                        }
                        drawLabel(buttonLabels[3], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        if (subState == 7) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawText(serviceTexts[5], 120, layout.infoBox[1] - 50, textColors[8], 17);
                            break screen;
                        }
                        break;
                    case 8:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(serviceTexts[6], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 9:
                        drawWrappedText(graphics, chargeNotices[0], 20, 95, 200, 0, 50, textColors[7], 36);
                        drawLabel(buttonLabels[3], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break screen;
                    case 10:
                        drawWrappedText(graphics, chargeNotices[1], 20, 95, 200, 0, 50, textColors[7], 36);
                        drawLabel(buttonLabels[0], 10, softKeyY, 36);
                        drawRightSoftKey(230, softKeyY, 40);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                drawGameScene();
                canvas.drawImage(tabImages[6], 120, 281, 17, 0, 0);
                canvas.drawImage(tabImages[tabIndex], 120, 281, 17, 0, 5);
                if (subState == 2) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawText(promptTexts[0], 120, layout.infoBox[1] - 70, textColors[8], 17);
                    drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                    drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40, textColors[8], 24);
                    return;
                }
                break;
            case 6:
                drawBox(systemMenuBox, 0, 5, 7);
                for (int i = 0; i < systemMenuCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[4], 0, 0, 21, 27, systemMenuCorners[i], systemMenuCorners[i + 1], 0,
                            systemMenuCorners[i + 2], 0, 0);
                }
                for (int i = 0; i < systemMenuList[0]; i++) {
                    fillRect(systemMenuList[2], systemMenuList[3] + i * systemMenuList[1], systemMenuList[4], systemMenuList[5],
                            systemMenuList[6]);
                    fillRect(systemMenuList[2] + 1, systemMenuList[3] + i * systemMenuList[1] + 1, systemMenuList[4] - 2,
                            systemMenuList[5] - 2, systemMenuList[7]);
                    if (menuCursor == i && blinkPhase < 3) {
                        fillRect(systemMenuList[2] + 2, systemMenuList[3] + i * systemMenuList[1] + 2, systemMenuList[4] - 4,
                                systemMenuList[5] - 4, systemMenuList[9]);
                    } else {
                        fillRect(systemMenuList[2] + 2, systemMenuList[3] + i * systemMenuList[1] + 2, systemMenuList[4] - 4,
                                systemMenuList[5] - 4, systemMenuList[8]);
                    }
                    canvas.drawImage(labelImages[i + 44], 120, systemMenuList[3] + 4, 17, 0, i * systemMenuList[1]);
                }
                if (subState == 1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawText(serviceTexts[6], 120, layout.infoBox[1] - 50, textColors[8], 17);
                } else {
                    drawBox(layout.helpBox, 0, 2, 7);
                    drawWrappedText(graphics, menuHelpTexts[menuCursor], layout.helpBox[0] + 5, layout.helpBox[1] + 8,
                            layout.helpBox[2] - 10, 0, 5, textColors[6], 0);
                }
                drawSoftKeys(2);
                return;
            case 7:
                if (subState < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[3], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, hintTexts[2][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            textOffset, 4, textColors[7], 0);
                    return;
                }
                drawBackground(4);
                canvas.drawImage(iconImages[17], 175, 21, 0, 0, 0);
                // The balance shown is items[48] minus the pending cost, so it previews what
                // remains after the purchase.
                drawNumber(graphics, canvas.game.items[48] - cost, 185, 20, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                canvas.drawImage(labelImages[34], layout.shopHeaders[0], layout.shopHeaders[1], 0, 0, 0);
                canvas.drawImage(labelImages[35], layout.shopHeaders[2], layout.shopHeaders[3], 0, 0, 0);
                for (int i = 0; i < layout.shopList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.shopList[2], layout.shopList[3], 0, 0, layout.shopList[1] * i);
                    // shopItemIds, shopAmounts and shopPrices run in parallel and are indexed by
                    // the absolute row i + firstRow.
                    canvas.drawImage(canvas.itemAtlas.icons[shopItemIds[i + firstRow]], layout.shopList[2], layout.shopList[3], 0,
                            1, layout.shopList[1] * i + 1);
                    drawText(itemNames[shopItemIds[i + firstRow]], layout.shopList[4],
                            layout.shopList[3] + layout.shopList[1] * i + 20, textColors[2], 36);
                    drawNumber(graphics, shopAmounts[i + firstRow], layout.shopList[5],
                            layout.shopList[3] + layout.shopList[1] * i + 6, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                    canvas.drawImage(iconImages[2], layout.shopList[6], layout.shopList[3] + layout.shopList[1] * i + 7, 0, 0, 0);
                    canvas.drawImage(iconImages[3], layout.shopList[7], layout.shopList[3] + layout.shopList[1] * i + 7, 0, 0, 0);
                    drawNumber(graphics, shopPrices[i + firstRow], layout.shopList[8],
                            layout.shopList[3] + layout.shopList[1] * i + 6, digitSizes[1][0], digitSizes[1][1], digitImages[1]);
                }
                if (blinkPhase < 3) {
                    // The selection frame moves down one list row for each step of cursor past
                    // firstRow.
                    drawRect(layout.selectionFrame[0], layout.selectionFrame[1] + (cursor - firstRow) * layout.shopList[1],
                            layout.selectionFrame[2], layout.selectionFrame[3], layout.selectionFrame[4]);
                    drawRect(layout.selectionFrame[0] + 1, layout.selectionFrame[1] + 1 + (cursor - firstRow) * layout.shopList[1],
                            layout.selectionFrame[2] - 2, layout.selectionFrame[3] - 2, layout.selectionFrame[5]);
                }
                drawBox(layout.infoBox, 0, 5, 7);
                for (int i = 0; i < infoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, infoCorners[i], infoCorners[i + 1], 0, infoCorners[i + 2],
                            0, 0);
                }
                // Ids 8..31 take their detail line from detailSources[id - 8], so id 16 uses entry
                // 8. Other ids wrap the description over three lines instead.
                if (shopItemIds[cursor] > 7 && shopItemIds[cursor] < 32) {
                    composeDetail(detailSources[shopItemIds[cursor] - 8], 0);
                    drawText(itemDescriptions[shopItemIds[cursor]], 120, layout.infoBox[1] + 4, textColors[1], 17);
                    drawText(detailText, layout.infoBox[0] + 4, layout.infoBox[1] + 30, textColors[1], 20);
                } else {
                    drawWrappedText(graphics, itemDescriptions[shopItemIds[cursor]], layout.infoBox[0] + 4,
                            layout.infoBox[1] + 4, layout.infoBox[2] - 8, 0, 3, textColors[1], 20);
                }
                drawSoftKeys(2);
                switch (subState) {
                    case 1:
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[subState - 1], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, systemTexts[3], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                                layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                drawBox(levelUpBox, 0, 5, 7);
                for (int i = 0; i < levelUpCorners.length; i += 3) {
                    // Corner triples start at i 0, 3, 6 and 9. Only the first two corners use the
                    // 71 by 64 piece of frameImages[6]; the last two use the 10 by 10 piece of
                    // frameImages[7].
                    if (i < 5) {
                        canvas.drawRegion(frameImages[6], 0, 0, 71, 64, levelUpCorners[i], levelUpCorners[i + 1], 0,
                                levelUpCorners[i + 2], 0, 0);
                    } else {
                        canvas.drawRegion(frameImages[7], 0, 0, 10, 10, levelUpCorners[i], levelUpCorners[i + 1], 0,
                                levelUpCorners[i + 2], 0, 0);
                    }
                }
                canvas.drawImage(labelImages[12], 120, 81, 17, 0, 0);
                canvas.drawImage(labelImages[13], 85, 102, 0, 0, 0);
                // stats[9] - 1 is drawn beside stats[9], so the view shows the value before and
                // after a rise of one.
                drawNumber(graphics, canvas.game.units[0][0].stats[9] - 1, 111, 103, digitSizes[2][0], digitSizes[2][1],
                        digitImages[2]);
                canvas.drawImage(iconImages[7], 130, 105, 0, 0, 0);
                drawNumber(graphics, canvas.game.units[0][0].stats[9], 141, 103, digitSizes[2][0], digitSizes[2][1],
                        digitImages[2]);
                // levelUpRows[0] is the label x, so the rows start at 1. Row i uses labelImages[i
                // + 13] and the values levelUpValues[0][i - 1] and levelUpValues[1][i - 1].
                for (int i = 1; i < levelUpRows.length; i++) {
                    canvas.drawImage(labelImages[i + 13], levelUpRows[0], levelUpRows[i], 17, 0, 0);
                    drawText(new StringBuffer().append("").append(levelUpValues[0][i - 1]).toString(), levelUpColumns[0],
                            levelUpColumns[i + 1], 16643472, 17);
                    canvas.drawImage(iconImages[7], levelUpRows[0] + 60, levelUpRows[i] + 5, 0, 0, 0);
                    drawText(new StringBuffer().append("").append(levelUpValues[1][i - 1]).toString(), levelUpColumns[1],
                            levelUpColumns[i + 1], 16643472, 17);
                }
                drawSoftKeys(2);
                return;
            case 10:
                if (subState == 0) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, promptTexts[6], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                            layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                    return;
                }
                drawBackground(3);
                for (int i = 0; i < 4; i++) {
                    // Only the hovered panel gets the frame. In subState 2 it also lists that
                    // hero's four skill names, skillNames[i << 2] through skillNames[(i << 2) +
                    // 3].
                    if (heroCursor == i && subState > 0) {
                        if (blinkPhase < 2) {
                            drawRect(layout.heroPanel[0] - 2, layout.heroPanel[1] + 30 - 2 + i * 40, layout.heroPanel[2] + 4,
                                    layout.heroPanel[3] + 4, 16767744);
                        }
                        if (subState == 2) {
                            drawBox(layout.infoBox, 10, 2, 7);
                            drawWrappedText(graphics,
                                    new StringBuffer().append("\u7279\u6b8a\u6280\u80fd\uff1a").append(skillNames[i << 2])
                                    .append("\uff0c").append(skillNames[(i << 2) + 1]).append("\uff0c")
                                    .append(skillNames[(i << 2) + 2]).append("\uff0c").append(skillNames[(i << 2) + 3])
                                    .toString(), layout.infoBox[0] + 5, layout.infoBox[1] + 15, layout.infoBox[2] - 10, 0, 4,
                                    textColors[8], 20);
                        }
                    }
                    // Panels stack 40 px apart, starting 30 px below heroPanel's y, so panel 2
                    // sits 110 px down.
                    drawBox(layout.heroPanel, i * 40 + 30, 5, 7);
                    canvas.drawImage(labelImages[i + 26], 120, layout.heroPanel[1] + i * 40 + 30, 17, 0, 5);
                }
                if (subState == 1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, promptTexts[7], layout.infoBox[0] + 5, layout.infoBox[1] - 75,
                            layout.infoBox[2] - 10, 0, 3, textColors[8], 20);
                }
                drawSoftKeys(2);
                return;
            case 11:
                for (int i = 0; i < 4; i++) {
                    fillRect(pauseMenuBox[0] + i, pauseMenuBox[1] + i, pauseMenuBox[2] - (i << 1), pauseMenuBox[3] - (i << 1),
                            pauseMenuBox[i + 4]);
                }
                for (int i = 0; i < pauseMenuCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[4], 0, 0, 21, 27, pauseMenuCorners[i], pauseMenuCorners[i + 1], 0,
                            pauseMenuCorners[i + 2], 0, 0);
                }
                for (int i = 0; i < pauseMenuList[0]; i++) {
                    if (menuCursor == i && blinkPhase < 3) {
                        fillRect(pauseMenuList[2], pauseMenuList[3] + i * pauseMenuList[1], pauseMenuList[4], pauseMenuList[5],
                                pauseMenuList[7]);
                    } else {
                        fillRect(pauseMenuList[2], pauseMenuList[3] + i * pauseMenuList[1], pauseMenuList[4], pauseMenuList[5],
                                pauseMenuList[6]);
                    }
                    canvas.drawImage(frameImages[5], pauseMenuList[2], pauseMenuList[3], 0, 0, i * pauseMenuList[1]);
                    canvas.drawImage(labelImages[i + 5], 120, pauseMenuList[3] + 4, 17, 0, i * pauseMenuList[1]);
                }
                drawSoftKeys(2);
                return;
            case 12:
                drawGameScene();
                // The prompt is drawn on one frame in three (frameCount % 3 == 1), which makes it
                // blink.
                if (sceneMode == 1 && sceneWaiting == 1 && frameCount % 3 == 1) {
                    drawText("\u63090\u952e\u7ee7\u7eed", 120, 315, textColors[6], 33);
                    return;
                }
                break;
            case 13:
                if (storyTimer >= storyDelay) {
                    // loadProgress is scaled by four to give the percentage, so 25 reads as 100%.
                    drawLoadingBar(canvas.loadProgress << 2, 1);
                    drawText(new StringBuffer().append("\u8bfb\u53d6\uff1a").append(canvas.loadProgress << 2).append("%")
                            .toString(), 120, 220, textColors[6], 17);
                    // A tip appears only once loadProgress passes 1, the tip table is loaded, and
                    // the index lies inside it.
                    if (canvas.loadProgress > 1 && loadingTips != null && loadingTipIndex < loadingTips.length) {
                        drawWrappedText(graphics, loadingTips[loadingTipIndex], 30, 100, 180, 0, 5, textColors[6], 0);
                        return;
                    }
                    break;
                }
                fillRect(0, 0, 240, 320, 0);
                switch (subState) {
                    case 0:
                        if (storyTexts != null && storyTimer > 2) {
                            // The text holds still until storyTimer reaches 250, then rises one
                            // pixel per tick; at 300 its top is at -30. The last argument grows by
                            // one every two ticks, so timer 10 gives 4.
                            if (storyTimer > 250) {
                                drawWrappedText(graphics, storyTexts[0], 10, 20 - (storyTimer - 250), 220, 0, 25, 16777215, 0,
                                        storyTimer / 2 - 1);
                            } else {
                                drawWrappedText(graphics, storyTexts[0], 10, 20, 220, 0, 25, 16777215, 0, storyTimer / 2 - 1);
                            }
                            // The skip hint stays visible while storyTimer is below 390.
                            if (storyTimer < 390) {
                                drawText("\u63095\u952e\u8df3\u8fc7", 120, 315, textColors[6], 33);
                            }
                        }
                        break;
                    case 1:
                        if (storyTexts != null) {
                            drawWrappedText(graphics, storyTexts[0], 10, -130, 220, 0, 20, 16777215, 0);
                        }
                        drawText("\u63095\u952e\u7ee7\u7eed", 120, 315, textColors[6], 33);
                        break;
                    case 2:
                        drawText("500\u5e74\u4e4b\u540e", 120, 160, textColors[6], 33);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        if (storyImage != null) {
                            canvas.drawImage(storyImage, 0, 0, 0, 0, 0);
                        }
                        // This clip keeps the caption in the strip from y 172 down, below the
                        // picture.
                        graphics.setClip(0, 172, 240, 150);
                        if (storyTexts != null && storyTimer > 2) {
                            // subState 3, 5 and 7 pick storyTexts[1], storyTexts[2] and
                            // storyTexts[3].
                            drawWrappedText(graphics, storyTexts[subState / 2], 10, 178, 220, 0, 20, 16777215, 0,
                                    storyTimer / 2 - 1);
                        }
                        if (storyTimer < 90) {
                            drawText("\u63095\u952e\u8df3\u8fc7", 120, 315, textColors[6], 33);
                        }
                        break;
                    case 8:
                        drawText("\u5e8f\u7ae0---\u9ed1\u6697\u6765\u4e34", 120, 160, textColors[6], 33);
                        break;
                    default:
                        break;
                }
                // This restores the full clip; without it, the narrowed clip from cases 3, 5 and 7
                // would stay on this Graphics for any drawing that follows.
                graphics.setClip(0, 0, 240, 320);
                return;
            case 14:
                eventView: switch (eventStep) {
                    case 1:
                        // From tick 20, marker 4 replaces marker 6, which shows on ticks 5..19.
                        if (eventTimer >= 20) {
                            drawMarker(4, 20, 260);
                            break;
                        }
                        if (eventTimer >= 5) {
                            drawMarker(6, 80, 260);
                        }
                        break;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, eventTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawWrappedText(graphics, eventTexts[2], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        break;
                    case 4:
                        // For the first 10 ticks the screen flashes: red (0xFF0000) when
                        // eventTimer % 3 == 2 and white otherwise. Ticks 10..29 show
                        // eventTexts[4]. From tick 30 on, the stat panel of units[40 + heroIndex]
                        // is shown under the title itemNames[3].
                        if (eventTimer < 10) {
                            if (eventTimer % 3 == 2) {
                                fillRect(0, 0, 240, 320, 16711680);
                                break;
                            }
                            fillRect(0, 0, 240, 320, 16777215);
                            break;
                        }
                        if (eventTimer < 30) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawWrappedText(graphics, eventTexts[eventStep], layout.infoBox[0] + 5, layout.infoBox[1] - 65,
                                    layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                            break;
                        }
                        for (int i = 0; i < 3; i++) {
                            if (i == 2) {
                                fillRect(layout.infoBox[0] + 2, layout.infoBox[1] + 2 - 100, layout.infoBox[2] - 4,
                                        (layout.infoBox[3] << 1) - 4 + 10, layout.infoBox[7]);
                            } else {
                                fillRect(layout.infoBox[0] + i, layout.infoBox[1] + i - 100, layout.infoBox[2] - i * 2,
                                        (layout.infoBox[3] << 1) - i * 2 + 10, layout.infoBox[i + 4]);
                            }
                        }
                        drawText(itemNames[3], 120, layout.infoBox[1] - 90, textColors[8], 17);
                        drawText(new StringBuffer().append(bonusLabels[5])
                                .append(canvas.game.units[40 + canvas.game.heroIndex][0].stats[9]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 67, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[0])
                                .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[1]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 44, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[2])
                                .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[3]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] - 21, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[3])
                                .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[4]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] + 2, textColors[8], 20);
                        drawText(new StringBuffer().append(bonusLabels[4])
                                .append(canvas.game.units[40 + canvas.game.heroIndex][0].bonuses[5]).toString(),
                                layout.infoBox[0] + 5, layout.infoBox[1] + 25, textColors[8], 20);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                        drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                        for (int i = 0; i < 5; i++) {
                            canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                        }
                        for (int i = 0; i < dialogCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                    dialogCorners[i + 2], 0, 0);
                        }
                        // Step 5 shows bubbleTexts[2]; steps 6..8 show the bubble text with their
                        // own number.
                        switch (eventStep) {
                            case 5:
                                drawWrappedText(graphics, bubbleTexts[2], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                                        0, 4, textColors[7], 0);
                                break eventView;
                            default:
                                drawWrappedText(graphics, bubbleTexts[eventStep], dialogBox[0] + 4, dialogBox[1] + 4,
                                        dialogBox[2] - 8, 0, 4, textColors[7], 0);
                                break eventView;
                        }
                    case 9:
                        // The three markers show only for the first three ticks, and the text box
                        // appears from tick 10.
                        if (eventTimer <= 2) {
                            drawMarker(1, 60, 200);
                            drawMarker(2, 100, 200);
                            drawMarker(3, 140, 200);
                        }
                        if (eventTimer >= 10) {
                            drawBox(layout.infoBox, -80, 2, 7);
                            drawWrappedText(graphics, eventTexts[0], layout.infoBox[0] + 5, layout.infoBox[1] - 70,
                                    layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                        }
                        break;
                    case 10:
                        // The flash follows the same pattern as step 4, then the screen turns
                        // black from tick 10.
                        if (eventTimer < 10) {
                            if (eventTimer % 3 == 2) {
                                fillRect(0, 0, 240, 320, 16711680);
                                break;
                            }
                            fillRect(0, 0, 240, 320, 16777215);
                            break;
                        }
                        fillRect(0, 0, 240, 320, 0);
                        break;
                    case 11:
                        if (eventTimer <= 2) {
                            drawMarker(5, 80, 150);
                        }
                        break;
                    default:
                        break;
                }
                // This flash is painted after the event content, so on every fourth tick
                // (effectTimer % 4 == 3) white covers everything drawn above.
                switch (effectType) {
                    case 7:
                        if (effectTimer % 4 == 3) {
                            fillRect(0, 0, 240, 320, 16777215);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                drawBackground(-1);
                canvas.drawImage(labelImages[42], 120, 14, 17, 0, 0);
                for (int i = 0; i < aboutLines.length; i++) {
                    drawText(aboutLines[i], 20, 50 + i * (fontHeight + 1), 16777215, 0);
                }
                drawSoftKeys(1);
                return;
            case 16:
                drawBackground(-1);
                canvas.drawImage(labelImages[41], 120, 14, 17, 0, 0);
                for (int i = 0; i < helpPages[helpPage].length; i++) {
                    drawText(helpPages[helpPage][i], 20, 50 + i * (fontHeight + 1), 16777215, 0);
                }
                // Each arrow appears only when a neighbouring page exists on that side.
                if (helpPage > 0) {
                    canvas.drawImage(iconImages[0], 2, 139, 0, 0, 0);
                }
                if (helpPage < helpPages.length - 1) {
                    canvas.drawImage(iconImages[1], 222, 139, 0, 0, 0);
                }
                // The page counter is one-based, so page 0 of three reads 1/3.
                drawText(new StringBuffer().append(helpPage + 1).append("/").append(helpPages.length).toString(), 120, 316,
                        16777215, 33);
                drawSoftKeys(1);
                return;
            case 17:
                drawBackground(-1);
                canvas.drawImage(labelImages[40], 120, 14, 17, 0, 0);
                drawText("\u97f3\u91cf\u8bbe\u7f6e", 120, 118, 16777215, 17);
                // Each bar sits 22 px right of the previous one and is 10 px taller with its top
                // 10 px higher, so every bottom lands at 184. For example, bar 2 has y 153 and
                // height 31. Bars below the volume use the first colour.
                for (int i = 0; i < 3; i++) {
                    if (volume > i) {
                        fillRect(94 + i * 22, 173 - i * 10, 8, 11 + i * 10, 13072699);
                    } else {
                        fillRect(94 + i * 22, 173 - i * 10, 8, 11 + i * 10, 16643662);
                    }
                }
                drawSoftKeys(1);
                return;
            case 18:
                if (subState < 0) {
                    if (subState == -3) {
                        drawBox(layout.tradeMenuBox, 0, 5, 7);
                        for (int i = 0; i < tradeCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, tradeMenuCorners[i], tradeMenuCorners[i + 1], 0,
                                    tradeMenuCorners[i + 2], 0, 0);
                        }
                        drawText(tradeTexts[0], 120, layout.tradeMenuBox[1] + 8, 0, 17);
                        drawText(tradeTexts[1], 120, layout.tradeMenuBox[1] + 47, 0, 17);
                        drawText(tradeTexts[2], 120, layout.tradeMenuBox[1] + 71, 0, 17);
                        drawText(tradeTexts[3], 120, layout.tradeMenuBox[1] + 95, 0, 17);
                        // The choice arrow starts 47 px below the box top and steps 24 px per
                        // tradeMenuChoice.
                        canvas.drawImage(iconImages[15], 159, layout.tradeMenuBox[1], 0, 0, 47 + tradeMenuChoice * 24);
                        drawSoftKeys(2);
                        return;
                    }
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[5], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, hintTexts[4][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            textOffset, 4, textColors[7], 0);
                    return;
                }
                drawBackground(5);
                for (int i = 0; i < 5; i++) {
                    // Divider 1 is left out in this screen.
                    if (i < 3) {
                        if (i != 1) {
                            canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                        }
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                drawBox(layout.tradeBox, 0, 5, 7);
                for (int i = 0; i < tradeCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, tradeCorners[i], tradeCorners[i + 1], 0, tradeCorners[i + 2],
                            0, 0);
                }
                canvas.drawImage(frameImages[11], layout.tradeSlotPos[0], layout.tradeSlotPos[2], 0, 0, 0);
                // slot value 100 stands for the equipped weapon
                if (tradeSlots[0] == 100 && equippedItems[0][0] >= 0) {
                    canvas.drawImage(canvas.itemAtlas.icons[equippedItems[0][0]], layout.tradeSlotPos[0], layout.tradeSlotPos[2],
                            0, 1, 1);
                } else if (tradeSlots[0] >= 0 && bagItems[tradeSlots[0]][0] >= 0) {
                    canvas.drawImage(canvas.itemAtlas.icons[bagItems[tradeSlots[0]][0]], layout.tradeSlotPos[0],
                            layout.tradeSlotPos[2], 0, 1, 1);
                }
                canvas.drawImage(frameImages[11], layout.tradeSlotPos[1], layout.tradeSlotPos[2], 0, 0, 0);
                // Slot 1 holds only bag indices. A value of -1 leaves either slot empty.
                if (tradeSlots[1] >= 0 && bagItems[tradeSlots[1]][0] >= 0) {
                    canvas.drawImage(canvas.itemAtlas.icons[bagItems[tradeSlots[1]][0]], layout.tradeSlotPos[1],
                            layout.tradeSlotPos[2], 0, 1, 1);
                }
                for (int i = 0; i < layout.itemList[0]; i++) {
                    // In this screen the list is drawn 70 px below where layout.itemList places
                    // it; the highlight and the scroll bar carry the same offset.
                    canvas.drawImage(frameImages[11], layout.itemList[2], layout.itemList[3] + 70, 0, 0, layout.itemList[1] * i);
                    // subState 0 lists tradeList, which holds bag indices or 100 for the equipped
                    // weapon. Higher subStates list offerList. Rows past the list size stay as
                    // empty frames.
                    if (subState == 0) {
                        if (i + firstRow < tradeListSize) {
                            if (tradeList[i + firstRow] == 100) {
                                canvas.drawImage(canvas.itemAtlas.icons[equippedItems[0][0]], layout.itemList[2],
                                        layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                                drawText(itemNames[equippedItems[0][0]], layout.itemList[4],
                                        layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                            } else {
                                canvas.drawImage(canvas.itemAtlas.icons[bagItems[tradeList[i + firstRow]][0]], layout.itemList[2],
                                        layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                                drawText(itemNames[bagItems[tradeList[i + firstRow]][0]], layout.itemList[4],
                                        layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                            }
                        }
                    } else if (subState > 0 && i + firstRow < offerListSize) {
                        canvas.drawImage(canvas.itemAtlas.icons[bagItems[offerList[i + firstRow]][0]], layout.itemList[2],
                                layout.itemList[3] + 70, 0, 1, layout.itemList[1] * i + 1);
                        drawText(itemNames[bagItems[offerList[i + firstRow]][0]], layout.itemList[4],
                                layout.itemList[3] + layout.itemList[1] * i + 20 + 70, 16777215, 36);
                    }
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.itemList[2], layout.itemList[3] + 70, 0, -2,
                            -2 + layout.itemList[1] * (cursor - firstRow));
                }
                fillRect(layout.listScrollBar[0], layout.listScrollBar[1] + 70, layout.listScrollBar[2], layout.listScrollBar[3],
                        layout.listScrollBar[4]);
                canvas.drawImage(iconImages[11], layout.listScrollBar[5], layout.listScrollBar[6], 0, 0, 70);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.listScrollBar[5], layout.listScrollBar[7] + 70, 0, 1, 0, 0);
                if (cursor == 0) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0, 70);
                } else if (subState == 0) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0,
                            70 + cursor * (110 / (tradeListSize - 1)));
                } else if (subState > 0 && subState < 3) {
                    canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8], 0, 0,
                            70 + cursor * (110 / (offerListSize - 1)));
                }
                drawSoftKeys(2);
                switch (subState) {
                    case 0:
                        drawText(tradeTexts[4], 120, layout.itemList[3] + 65, 12310271, 33);
                        if (slotBlink < 2) {
                            canvas.drawImage(frameImages[12], layout.tradeSlotPos[0], layout.tradeSlotPos[2], 0, -2, -2);
                            break screen;
                        }
                        break;
                    case 1:
                        drawText(tradeTexts[4], 120, layout.itemList[3] + 65, 12310271, 33);
                        if (slotBlink < 2) {
                            canvas.drawImage(frameImages[12], layout.tradeSlotPos[1], layout.tradeSlotPos[2], 0, -2, -2);
                            break screen;
                        }
                        break;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(tradeTexts[5], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(tradeTexts[6], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // tradeMessage selects which trade text the result box shows.
                        drawText(tradeTexts[tradeMessage], 120, layout.infoBox[1] - 60, 16728355, 17);
                        break;
                    default:
                        break;
                }
                return;
            case 19:
                if (subState < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[2], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, hintTexts[3][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            textOffset, 4, textColors[7], 0);
                    return;
                }
                drawBackground(6);
                canvas.drawImage(labelImages[37], layout.craftTitlePos[0], layout.craftTitlePos[1], 0, 0, 0);
                for (int i = 0; i < layout.craftList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.craftList[2], layout.craftList[3], 0, 0, layout.craftList[1] * i);
                    canvas.drawImage(canvas.itemAtlas.icons[craftItemIds[i + firstRow]], layout.craftList[2], layout.craftList[3],
                            0, 1, 1 + layout.craftList[1] * i);
                    drawText(itemNames[craftItemIds[i + firstRow]], layout.craftList[4],
                            layout.craftList[3] + layout.craftList[1] * i + 20, textColors[2], 36);
                    // A recipe row is {item, count} or {item, count, item, count}. The second
                    // ingredient's icon is drawn only for four-entry rows. recipes and
                    // craftItemIds share the index i + firstRow.
                    if (recipes[i + firstRow].length > 2) {
                        canvas.drawImage(frameImages[11], layout.craftList[5], layout.craftList[3] + layout.craftList[1] * i, 0,
                                0, 0);
                        canvas.drawImage(canvas.itemAtlas.icons[recipes[i + firstRow][2]], layout.craftList[5],
                                layout.craftList[3] + layout.craftList[1] * i, 0, 1, 1);
                    }
                    canvas.drawImage(frameImages[11], layout.craftList[6], layout.craftList[3] + layout.craftList[1] * i, 0, 0,
                            0);
                    canvas.drawImage(canvas.itemAtlas.icons[recipes[i + firstRow][0]], layout.craftList[6],
                            layout.craftList[3] + layout.craftList[1] * i, 0, 1, 1);
                }
                if (blinkPhase < 3) {
                    drawRect(layout.selectionFrame[0], layout.selectionFrame[1] + (cursor - firstRow) * layout.craftList[1],
                            layout.selectionFrame[2], layout.selectionFrame[3], layout.selectionFrame[4]);
                    drawRect(layout.selectionFrame[0] + 1,
                            layout.selectionFrame[1] + 1 + (cursor - firstRow) * layout.craftList[1],
                            layout.selectionFrame[2] - 2, layout.selectionFrame[3] - 2, layout.selectionFrame[5]);
                }
                drawBox(layout.infoBox, 0, 5, 7);
                for (int i = 0; i < infoCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, infoCorners[i], infoCorners[i + 1], 0, infoCorners[i + 2],
                            0, 0);
                }
                drawText(new StringBuffer().append(shopTexts[2]).append(itemNames[craftItemIds[cursor]]).toString(), 120,
                        layout.infoBox[1] + 4, textColors[1], 17);
                drawText(shopTexts[3], layout.infoBox[0] + 4, layout.infoBox[1] + 30, textColors[1], 20);
                // With two ingredients, the second is listed on the upper line (+28) and the first
                // below it (+51).
                if (recipes[cursor].length > 2) {
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][0]]).append("\u00d7").append(recipes[cursor][1])
                            .toString(), 110, layout.infoBox[1] + 51, textColors[1], 20);
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][2]]).append("\u00d7").append(recipes[cursor][3])
                            .toString(), 110, layout.infoBox[1] + 28, textColors[1], 20);
                } else {
                    drawText(new StringBuffer().append(itemNames[recipes[cursor][0]]).append("\u00d7").append(recipes[cursor][1])
                            .toString(), 110, layout.infoBox[1] + 30, textColors[1], 20);
                }
                drawSoftKeys(2);
                switch (subState) {
                    case 1:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[4], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[5], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[6], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[0], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break screen;
                    case 5:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(shopTexts[7], 120, layout.infoBox[1] - 60, textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                drawBackground(0);
                drawBox(statusBox, 0, 5, 7);
                for (int i = 0; i < statusCorners.length; i += 3) {
                    canvas.drawRegion(frameImages[10], 0, 0, 11, 11, statusCorners[i], statusCorners[i + 1], 0,
                            statusCorners[i + 2], 0, 0);
                }
                canvas.drawImage(portraitImages[0], statusCorners[0] + 5, statusCorners[1] + 5, 0, 0, 0);
                // Labels in the summary rows step by summaryRows[1], and their values step by
                // summaryRows[4].
                canvas.drawImage(labelImages[13], summaryRows[2], summaryRows[3], 0, 0, 0);
                drawText(new StringBuffer().append("").append(canvas.game.units[0][0].stats[9]).toString(), summaryRows[5],
                        summaryRows[6], textColors[2], 0);
                canvas.drawImage(labelImages[18], summaryRows[2], summaryRows[3], 0, 0, summaryRows[1]);
                drawText(new StringBuffer().append("").append(canvas.game.items[48]).toString(), summaryRows[5],
                        summaryRows[6] + summaryRows[4], textColors[2], 0);
                canvas.drawImage(labelImages[19], summaryRows[2], summaryRows[3], 0, 0, summaryRows[1] << 1);
                drawText(new StringBuffer().append("").append(canvas.game.experience).toString(), summaryRows[5],
                        summaryRows[6] + (summaryRows[4] << 1), textColors[2], 0);
                // experienceMax is drawn one row above the first attribute row.
                canvas.drawImage(labelImages[11], attributeRows[2], attributeRows[3] - attributeRows[1], 0, 0, 0);
                drawText(new StringBuffer().append("").append(canvas.game.experienceMax).toString(), attributeRows[5],
                        attributeRows[6] - attributeRows[4], textColors[2], 0);
                // Attribute rows 0..3 show statValues 2, 3, 0 and 1 in that order.
                for (int i = 0; i < attributeRows[0]; i++) {
                    canvas.drawImage(labelImages[i + 14], attributeRows[2], attributeRows[3], 0, 0, attributeRows[1] * i);
                    switch (i) {
                        case 0:
                            drawText(new StringBuffer().append("").append(statValues[2]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 1:
                            drawText(new StringBuffer().append("").append(statValues[3]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 2:
                            drawText(new StringBuffer().append("").append(statValues[0]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        case 3:
                            drawText(new StringBuffer().append("").append(statValues[1]).toString(), attributeRows[5],
                                    attributeRows[6] + attributeRows[4] * i, textColors[2], 0);
                            break;
                        default:
                            break;
                    }
                }
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(2);
                return;
            case 22:
                switch (subState) {
                    case -2:
                    case -1:
                        drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                        drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                        for (int i = 0; i < 5; i++) {
                            canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                        }
                        for (int i = 0; i < dialogCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                    dialogCorners[i + 2], 0, 0);
                        }
                        canvas.drawImage(portraitImages[1], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                        drawWrappedText(graphics, hintTexts[5][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                                textOffset, 4, textColors[7], 0);
                        break screen;
                    case 0:
                        for (int i = 0; i < 4; i++) {
                            fillRect(modeMenuBox[0] + i, modeMenuBox[1] + i, modeMenuBox[2] - (i << 1), modeMenuBox[3] - (i << 1),
                                    modeMenuBox[i + 4]);
                        }
                        for (int i = 0; i < modeMenuCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, modeMenuCorners[i], modeMenuCorners[i + 1], 0,
                                    modeMenuCorners[i + 2], 0, 0);
                        }
                        for (int i = 0; i < modeMenuList[0]; i++) {
                            if (modeCursor == i && blinkPhase < 3) {
                                fillRect(modeMenuList[2], modeMenuList[3] + i * modeMenuList[1], modeMenuList[4], modeMenuList[5],
                                        modeMenuList[7]);
                            } else {
                                fillRect(modeMenuList[2], modeMenuList[3] + i * modeMenuList[1], modeMenuList[4], modeMenuList[5],
                                        modeMenuList[6]);
                            }
                            canvas.drawImage(frameImages[5], modeMenuList[2], modeMenuList[3], 0, 0, i * modeMenuList[1]);
                            canvas.drawImage(labelImages[i + 51], 120, modeMenuList[3] + 4, 17, 0, i * modeMenuList[1]);
                        }
                        drawSoftKeys(2);
                        break screen;
                    case 1:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(promptTexts[3], 120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(promptTexts[1], layout.infoBox[0] + 5, layout.infoBox[1] - 33, textColors[8], 20);
                        drawText(promptTexts[2], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 33,
                                textColors[8], 24);
                        break screen;
                    case 2:
                    case 3:
                        drawBox(layout.infoBox, -80, 2, 7);
                        // subState 2 and 3 show promptTexts[4] and promptTexts[5].
                        drawText(promptTexts[2 + subState], 120, layout.infoBox[1] - 50, textColors[8], 17);
                        break screen;
                    case 4:
                        drawBackground(3);
                        drawBox(layout.heroPanel, 0, 5, 7);
                        canvas.drawImage(frameImages[4], layout.heroCorners[0], layout.heroCorners[1], 0, 0, 0);
                        canvas.drawRegion(frameImages[4], 0, 0, 21, 27, layout.heroCorners[2], layout.heroCorners[3], 0, 2, 0, 0);
                        canvas.drawImage(labelImages[26 + heroCursor], 120, layout.heroPanel[1], 17, 0, 5);
                        canvas.drawImage(iconImages[0], layout.pageArrows[0], layout.pageArrows[2], 0, 0, 0);
                        canvas.drawImage(iconImages[1], layout.pageArrows[1], layout.pageArrows[2], 0, 0, 0);
                        for (int i = 0; i < layout.skillList[0]; i++) {
                            canvas.drawImage(frameImages[11], layout.skillList[2], layout.skillList[3], 0, 0,
                                    layout.skillList[1] * i);
                            canvas.drawImage(skillImages[i + (heroCursor << 2)], layout.skillList[2], layout.skillList[3], 0, 1,
                                    layout.skillList[1] * i + 1);
                            drawText(skillNames[i + (heroCursor << 2)], layout.skillList[4],
                                    layout.skillList[3] + layout.skillList[1] * i + 21, layout.skillLabelStyle[0], 36);
                            // Each skill row is paired with the hotkey label of the same index.
                            drawText(hotkeyLabels[i], layout.heroStatList[2], layout.skillList[3] + layout.skillList[1] * i + 21,
                                    layout.skillLabelStyle[0], 36);
                        }
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], layout.skillList[2],
                                    layout.skillList[3] + heroSkillCursor * layout.skillList[1], 0, -2, -2);
                        }
                        drawRect(layout.skillInfoBox[0], layout.skillInfoBox[1], layout.skillInfoBox[2], layout.skillInfoBox[3],
                                layout.skillInfoBox[4]);
                        fillRect(layout.skillInfoBox[0] + 1, layout.skillInfoBox[1] + 1, layout.skillInfoBox[2] - 2,
                                layout.skillInfoBox[3] - 2, layout.skillInfoBox[5]);
                        for (int i = 0; i < skillInfoCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, skillInfoCorners[i], skillInfoCorners[i + 1], 0,
                                    skillInfoCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics, skillDescriptions[(heroCursor << 2) + heroSkillCursor],
                                layout.skillInfoBox[0] + 4, layout.skillInfoBox[1] + 4, layout.skillInfoBox[2] - 8, 0, 4,
                                13946291, 0);
                        canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                        canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                        drawSoftKeys(2);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                if (subState < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[6], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, hintTexts[0][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            textOffset, 4, textColors[7], 0);
                    return;
                }
                break;
            case 25:
                return;
            case 26:
                switch (purchaseStep) {
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText(new StringBuffer().append(systemTexts[4]).append(pendingCount).append(systemTexts[5]).toString(),
                                120, layout.infoBox[1] - 70, textColors[8], 17);
                        drawText(buttonLabels[0], layout.infoBox[0] + 5, layout.infoBox[1] - 40, textColors[8], 20);
                        drawText(buttonLabels[1], layout.infoBox[0] + layout.infoBox[2] - 5, layout.infoBox[1] - 40,
                                textColors[8], 24);
                        break screen;
                    default:
                        break screen;
                }
            case 27:
                fillRect(0, 0, 240, 320, 0);
                drawText("\u662f\u5426\u6253\u5f00\u58f0\u97f3", 120, 160, 9795096, 17);
                drawText("\u662f", 10, 298, 9795096, 17);
                drawText("\u5426", 230, 298, 9795096, 17);
                return;
            case 28:
                // Until quest stage 8 reaches 3, a negative subState shows only the message box.
                // Otherwise any subState below 3 draws the stage menu, with stageNames[5] as its
                // heading.
                if (canvas.quest.stages[8] < 3 && subState <= -1) {
                    drawBox(layout.infoBox, -80, 2, 7);
                    drawWrappedText(graphics, "\u6bbf\u4e0b\uff0c\u56fd\u738b\u965b\u4e0b\u8ba9\u60a8\u53bb\u4ed6\u90a3\u4e00\u8d9f",
                            layout.infoBox[0] + 5, layout.infoBox[1] - 70, layout.infoBox[2] - 10, 0, 2, textColors[8], 20);
                } else if (subState < 3) {
                    drawBox(stageMenuBox, 0, 5, 7);
                    for (int i = 0; i < systemMenuCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[4], 0, 0, 21, 27, stageMenuCorners[i], stageMenuCorners[i + 1], 0,
                                stageMenuCorners[i + 2], 0, 0);
                    }
                    drawText(stageNames[5], 120, 83, stageMenuBox[4], 17);
                    for (int i = 0; i < 5; i++) {
                        drawText(stageNames[i], 120, 107 + i * 24, stageMenuBox[4], 17);
                    }
                    drawSoftKeys(2);
                }
                switch (subState) {
                    case 0:
                        // The arrow steps 24 px per stage, matching the text rows drawn from y
                        // 107.
                        canvas.drawImage(iconImages[15], 159, 105, 0, 0, stageCursor * 24);
                        break screen;
                    case 1:
                        for (int i = 0; i < 3; i++) {
                            fillRect(floorBox[0] + i, floorBox[1] + i, floorBox[2] - (i << 1), floorBox[3] - (i << 1),
                                    stageMenuBox[i + 4]);
                        }
                        for (int i = 0; i < dialogCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[10], 0, 0, 11, 11, floorCorners[i], floorCorners[i + 1], 0,
                                    floorCorners[i + 2], 0, 0);
                        }
                        for (int i = 0; i < 4; i++) {
                            // A floor is drawn in stageMenuBox[7] while progressLevel is below its
                            // requirement, and in stageMenuBox[4] once it is met.
                            if (progressLevel < floorRequirements[stageCursor][i]) {
                                drawText(floorNames[i], 27, 138 + i * 24, stageMenuBox[7], 20);
                            } else {
                                drawText(floorNames[i], 27, 138 + i * 24, stageMenuBox[4], 20);
                            }
                        }
                        canvas.drawImage(iconImages[15], 79, 136, 0, 0, floorCursor * 24);
                        break screen;
                    case 2:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText("\u9700\u8981\u5f00\u542f\u4e0a\u4e00\u5173\u5361", 120, layout.infoBox[1] - 50, textColors[8],
                                17);
                        break screen;
                    case 3:
                    case 4:
                        drawBox(layout.infoBox, -80, 2, 7);
                        drawText("\u9700\u8981\u5f00\u542f\u4e0b\u9762\u7684\u5173\u5361", 120, layout.infoBox[1] - 50,
                                textColors[8], 17);
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                if (subState < 0) {
                    drawRect(dialogBox[0], dialogBox[1], dialogBox[2], dialogBox[3], dialogBox[4]);
                    drawRect(dialogBox[0] + 1, dialogBox[1] + 1, dialogBox[2] - 2, dialogBox[3] - 2, dialogBox[5]);
                    for (int i = 0; i < 5; i++) {
                        canvas.drawImage(frameImages[21], dialogBox[0], dialogBox[1], 0, 2 + i * 44, 2);
                    }
                    for (int i = 0; i < dialogCorners.length; i += 3) {
                        canvas.drawRegion(frameImages[10], 0, 0, 11, 11, dialogCorners[i], dialogCorners[i + 1], 0,
                                dialogCorners[i + 2], 0, 0);
                    }
                    canvas.drawImage(portraitImages[4], dialogBox[0], dialogBox[1], 40, dialogBox[2] - 4, 4);
                    drawWrappedText(graphics, hintTexts[1][hintLine], dialogBox[0] + 4, dialogBox[1] + 4, dialogBox[2] - 8,
                            textOffset, 4, textColors[7], 0);
                    return;
                }
                fillRect(0, 0, 240, 320, raceBackground[4]);
                for (int i = 0; i < 2; i++) {
                    fillRect(0, raceBackground[i << 1], 240, raceBackground[(i << 1) + 1], raceBackground[i + 5]);
                }
                for (int i = 1; i < 4; i++) {
                    // Each line is drawn three times, 1 px apart: twice in trackStripes[3] and
                    // once in trackStripes[4]. It runs from x trackLines[2i] at y trackLines[0] to
                    // x trackLines[2i + 1] at y trackLines[1], and shifts left as raceScroll
                    // grows.
                    drawLine(trackLines[i << 1] - raceScroll, trackLines[0], trackLines[(i << 1) + 1] - raceScroll, trackLines[1],
                            trackStripes[3]);
                    drawLine(trackLines[i << 1] + 1 - raceScroll, trackLines[0], trackLines[(i << 1) + 1] + 1 - raceScroll,
                            trackLines[1], trackStripes[3]);
                    drawLine(trackLines[i << 1] + 2 - raceScroll, trackLines[0], trackLines[(i << 1) + 1] + 2 - raceScroll,
                            trackLines[1], trackStripes[4]);
                }
                for (int i = 0; i < trackStripes[0]; i++) {
                    fillRect(0, trackStripes[2] + trackStripes[1] * i, 240, 2, trackStripes[3]);
                    drawLine(0, trackStripes[2] + 2 + trackStripes[1] * i, 240, trackStripes[2] + 2 + trackStripes[1] * i,
                            trackStripes[4]);
                }
                // distance markers along the track
                for (int i = 8; i > 1; i -= 2) {
                    canvas.drawImage(iconImages[16], 930 - i * 84 - raceScroll, 110, 0, 0, 0);
                    drawNumber(graphics, i * 10, 936 - i * 84 - raceScroll, 118, digitSizes[3][0], digitSizes[3][1],
                            digitImages[3]);
                }
                canvas.drawImage(labelImages[36], 4, 4, 0, 0, 0);
                drawNumber(graphics, betAmount, 33, 6, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                drawNumber(graphics, canvas.game.items[48], 200, 5, digitSizes[3][0], digitSizes[3][1], digitImages[3]);
                canvas.game.drawRace(canvas.game.raceUnits, raceScroll);
                switch (subState) {
                    case 0:
                        for (int i = 0; i < 4; i++) {
                            fillRect(raceIntroBox[0] + i, raceIntroBox[1] + i, raceIntroBox[2] - i * 2, raceIntroBox[3] - i * 2,
                                    raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < raceIntroCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, raceIntroCorners[i], raceIntroCorners[i + 1], 0,
                                    raceIntroCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics,
                                "\u6e38\u620f\u603b\u662f\u8ba9\u4eba\u4eec\u6b23\u559c\u82e5\u72c2 \u6709\u65f6\u5019\u4e5f\u6709\u5fe7\u6101 \u4e0d\u8fc7\u6ca1\u5173\u7cfb\u53ea\u8981\u6ca1\u6709\u8f93\u6389\u5185\u88e4\u5c31\u597d",
                                raceIntroBox[0] + 4, raceIntroBox[1] + 4, raceIntroBox[2] - 8, 0, 7, textColors[7], 0);
                        drawText("\u4f60\u786e\u5b9a\u8981\u73a9\u5417\uff1f", 120, raceKeyPos[2] - 4, 16777215, 33);
                        canvas.drawImage(iconImages[13], raceKeyPos[0], raceKeyPos[2], 0, 0, 0);
                        canvas.drawImage(iconImages[14], raceKeyPos[1], raceKeyPos[2], 0, 0, 0);
                        break screen;
                    case 1:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        drawText("\u8bf7\u4e0b\u6ce8", 120, betBox[1] + 4, 16777215, 17);
                        for (int i = 0; i < betButtons[0]; i++) {
                            fillRect(betButtons[2] + betButtons[1] * i, betButtons[3], betButtons[4], betButtons[5],
                                    betButtons[6]);
                            fillRect(betButtons[2] + 1 + betButtons[1] * i, betButtons[3] + 1, betButtons[4] - 2,
                                    betButtons[5] - 2, betButtons[7]);
                            drawNumber(graphics, betAmounts[i], betButtons[2] + betButtons[1] * i + 4, betButtons[3] + 4,
                                    digitSizes[2][0], digitSizes[2][1], digitImages[2]);
                        }
                        if (blinkPhase < 2) {
                            canvas.drawImage(frameImages[12], betButtons[2], betButtons[3], 0, betCursor * betButtons[1] - 5, -5);
                        }
                        canvas.drawRegion(iconImages[2], 0, 0, 7, 8, betButtons[2] + 4 + betCursor * betButtons[1],
                                betButtons[3] - 15, 0, 5, 0, 0);
                        canvas.drawRegion(iconImages[2], 0, 0, 7, 8, betButtons[2] + 4 + betCursor * betButtons[1],
                                betButtons[3] + 23, 0, 6, 0, 0);
                        canvas.drawImage(iconImages[13], betKeyPos[0], betKeyPos[2], 0, 0, 0);
                        canvas.drawImage(iconImages[14], betKeyPos[1], betKeyPos[2], 0, 0, 0);
                        break screen;
                    case 2:
                        drawText("\u8bf7\u9009\u62e9\u4e0b\u6ce8\u9009\u624b", 120, betBox[1] + 4, 16777215, 17);
                        // The pointer follows units[49][chosenRunner]: 30 px right of and 22 px
                        // above its stats[11]/stats[12] position, shifted by raceScroll.
                        canvas.drawImage(iconImages[15], canvas.game.units[49][chosenRunner].stats[11] + 30 - raceScroll,
                                canvas.game.units[49][chosenRunner].stats[12] - 22, 0, 0, 0);
                        break screen;
                    case 3:
                        // countdown is shown in tenths, so 25 displays 2. The digit is hidden once
                        // countdown falls to 1 or below.
                        if (countdown > 1) {
                            drawNumber(graphics, countdown / 10, countdownPos[0], countdownPos[1], digitSizes[4][0],
                                    digitSizes[4][1], digitImages[4]);
                            break screen;
                        }
                        break;
                    case 6:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        // A win reports ten times betAmount.
                        if (winner == chosenRunner) {
                            drawWrappedText(graphics,
                                    new StringBuffer().append("\u606d\u559c\u4f60\uff01\u4f60\u8d62\u4e86")
                                    .append(betAmount * 10).append("\u4e2a\u91d1\u5e01").toString(), betBox[0] + 5,
                                    betBox[1] + 5, betBox[2] - 10, 0, 4, textColors[7], 0);
                            break screen;
                        }
                        drawWrappedText(graphics, "\u5b8c\u4e86\uff0c\u8f93\u5f97\u5c31\u5269\u5185\u88e4\u4e86", betBox[0] + 5,
                                betBox[1] + 5, betBox[2] - 10, 0, 4, textColors[7], 0);
                        break screen;
                    case 7:
                        for (int i = 0; i < 4; i++) {
                            fillRect(betBox[0] + i, betBox[1] + i, betBox[2] - i * 2, betBox[3] - i * 2, raceIntroBox[i + 4]);
                        }
                        for (int i = 0; i < betCorners.length; i += 3) {
                            canvas.drawRegion(frameImages[4], 0, 0, 21, 27, betCorners[i], betCorners[i + 1], 0,
                                    betCorners[i + 2], 0, 0);
                        }
                        drawWrappedText(graphics, "\u6700\u4f4e\u4e0b\u6ce810\u4e2a\u91d1\u5e01", betBox[0] + 5, betBox[1] + 5,
                                betBox[2] - 10, 0, 4, textColors[7], 0);
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                drawBackground(2);
                for (int i = 0; i < 5; i++) {
                    if (i < 3) {
                        if (i != 1) {
                            canvas.drawImage(frameImages[13], layout.panelDividers[3], layout.panelDividers[i], 0, 0, 0);
                        }
                    } else {
                        canvas.drawImage(frameImages[14], layout.panelDividers[i], layout.panelDividers[0], 0, 0, 4);
                    }
                }
                for (int i = 0; i < layout.itemList[0]; i++) {
                    canvas.drawImage(frameImages[11], layout.itemList[2], layout.itemList[3], 0, 0, layout.itemList[1] * i);
                    // An id of zero or below leaves a material row blank.
                    if (materialIds[i + firstRow] > 0) {
                        canvas.drawImage(canvas.itemAtlas.icons[materialIds[i + firstRow]], layout.itemList[2], layout.itemList[3],
                                0, 1, 1 + layout.itemList[1] * i);
                        drawText(itemNames[materialIds[i + firstRow]], layout.itemList[4],
                                layout.itemList[3] + layout.itemList[1] * i + 22, 16777215, 36);
                        drawText(new StringBuffer().append("\u00d7 ").append(canvas.game.items[materialIds[i + firstRow]])
                                .toString(), layout.itemList[5], layout.itemList[3] + layout.itemList[1] * i + 22, 16777215,
                                36);
                    }
                }
                if (blinkPhase < 2) {
                    canvas.drawImage(frameImages[12], layout.itemList[2], layout.itemList[3], 0, -2,
                            -2 + layout.itemList[1] * (cursor - firstRow));
                }
                fillRect(layout.listScrollBar[0], layout.listScrollBar[1], layout.listScrollBar[2], layout.listScrollBar[3],
                        layout.listScrollBar[4]);
                canvas.drawImage(iconImages[11], layout.listScrollBar[5], layout.listScrollBar[6], 0, 0, 0);
                canvas.drawRegion(iconImages[11], 0, 0, 9, 9, layout.listScrollBar[5], layout.listScrollBar[7], 0, 1, 0, 0);
                // The thumb moves 7 px per cursor step, starting 2 px down.
                canvas.drawImage(iconImages[10], layout.listScrollBar[5], layout.listScrollBar[8] + 7 * cursor, 0, 0, 2);
                // Only ids 32 and up show a description for the row under the cursor.
                if (materialIds[cursor] >= 32) {
                    drawWrappedText(graphics, itemDescriptions[materialIds[cursor]], layout.descriptionArea[0],
                            layout.descriptionArea[1], layout.descriptionArea[2], 0, 3, 16777215, 36);
                }
                canvas.drawImage(frameImages[9], softKeyFrame[0], softKeyFrame[2], 0, 0, 0);
                canvas.drawRegion(frameImages[9], 0, 0, 43, 117, softKeyFrame[1], softKeyFrame[2], 0, 2, 0, 0);
                drawSoftKeys(1);
                return;
            default:
                break;
        }
    }
}
