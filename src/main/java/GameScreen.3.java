import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Handles screen input. state selects the screen and shopY the sub-state within it; most screens
 * return right after the first key they handle.
 */
public final class GameScreen {

    GameCanvas canvas;
    private GameData gameData;
    SequenceTables inputHandler;
    Image[] buttonImages;
    private Image[] effectImages;
    Image[] cursorImages;
    private Image[] avatars;
    private Image[] effects;
    private Image background;
    private Image[] buttonImages2;
    private Image[] frameImages;
    private int[][] gridSizes = {
            {9, 9}, {8, 9}, {8, 8}, {7, 10}, {27, 43}, {5, 7}, {24, 28}
    };
    int state;
    Image[] backgroundImages;
    private int[] buttonLayoutA = {
            27, 213, 2, 203, 213, 0, 27, 286, 3, 203, 286, 1
    };
    int cursor;
    /**
     * Holds the cart amount for each itemIds entry, 0 to 99. It is null until the shop opens and
     * after back leaves it.
     */
    int[] counters;
    /**
     * itemIds and costs line up entry by entry, 17 each.
     */
    int[] itemIds = {0, 1, 47, 7, 16, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30};
    int[] costTable;
    private int[] costs = {50, 50, 30, 10000, 60, 600, 1100, 2200, 3300, 600, 1100, 2200, 3300, 600, 1100, 2200, 3300};
    private int freeCount;
    private int bonus;
    private int idleFrames = 0;
    int bgMode = 3;
    int[][] cells;
    int[][] comboRows;
    /**
     * Scratch copy of the row being replaced when equipping; its five entries are copied back into
     * the cell.
     */
    private int[] counters2 = {0, 0, 0, 0, 0};
    /**
     * Indexed by item id minus 16.
     */
    private int[] damageValues = {1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1, 10, 20, 30, 40, 1};
    private int focusIndex;
    private int gold;
    int animationTick = 0;
    int frameDelay = 60;
    int firstRow;
    /**
     * Crafting products, one for each enemySpawnTable row at the same index.
     */
    private int[] frameTable = {17, 22, 27, 18, 23, 28, 19, 24, 29, 20, 25, 30, 8, 9, 11, 12, 10, 7};
    private byte animIndex = 0;
    private int[] buttonLayoutB = {
            45, 79, 0, 177, 79, 2, 45, 188, 1, 177, 188, 3
    };
    private byte animFrame = 0;
    private byte choiceIndex = 0;
    /**
     * The chosen base (index 0) and material (index 1) for combining. -1 means none; 100 means the
     * active hero as base.
     */
    private int[] cursor2 = {-1, -1};
    private int[] candidateSlots;
    private byte battleState;
    private int[] candidateTargets;
    private byte direction2;
    byte[] flags = {0, 0};
    int cameraY2;
    int animFrame2 = 0;
    private int pageIndex;
    int choice;
    private boolean confirmPending = false;
    private int heroIndex = 0;
    private byte menuCol = 0;
    private int attackCooldown = 0;
    private int dialogPage;
    private String[][] dialogueLines;
    private String bonusText;
    String[][] dialogs;
    String[][] dialogTable;
    private int menuX;
    private int lineIndex;
    short dialogIndex;
    private int cursorX;
    private int cursorY;
    /**
     * Stage ids for the stage picker, one row for each cursorX.
     */
    private int[][] levelTable = {
            {1},
            {3, 4, 5, 6},
            {7, 8, 9, 10},
            {11, 12, 13, 14},
            {15, 16, 17, 18}
    };
    int[] dropIds;
    private int itemSlot;
    private int menuSize;
    byte direction;
    private int frameCounter;
    int mapWidth;
    int mapHeight;
    int mapLayer;
    private int slotChoice;
    private int detailIndex;
    private int confirmChoice;
    private int selectedRow = 0;
    private int timeLimit = 500;
    private int animTimer;
    private int seqGroup;
    private int seqTicks;
    private int seqStep;
    private int battleRound;
    private int cameraX;
    private int cameraY;
    private int cameraWidth;
    private int cameraHeight;
    private int pinCode;
    /**
     * The three stake digits, hundreds first.
     */
    private int[] digitValues;
    private int digitCursor;
    int buttonIndex;
    int shopY;
    private int phase;
    int gold2;
    private byte slotFocus;
    private byte fadeDirection;
    int potionCount;
    private int[] rowCounts;
    private int[] columnCounts;
    private Random random;
    int bossPhase;
    int hitCount;
    short[][] attackPatterns;
    int enemyCount;
    int defense;
    int attackCount;
    private int level;
    private int mana;
    private byte currentMenu;

    /**
     * Keys are tested with else-if in a fixed order, so only the first matching mask acts in a
     * frame. Across the screens, 327712 acts as confirm and 131072 as back.
     */
    public final void update(gameMIDlet midlet) {
        switch (state) {
            case 0:
                // The menus open only while actor 0's stats[5] is above zero. Both set the world
                // to action (0, 2) and reset the menu cursors.
                if (canvas.world.actors[0][0].stats[5] > 0) {
                    if (Keys.pressed(65536)) {
                        canvas.mode = 3;
                        state = 11;
                        potionCount = 0;
                        shopY = 0;
                        phase = 0;
                        enemyCount = 0;
                        canvas.world.setAction(0, 2);
                        return;
                    } else if (Keys.pressed(131072)) {
                        canvas.mode = 3;
                        state = 6;
                        potionCount = 0;
                        shopY = 0;
                        phase = 0;
                        enemyCount = 0;
                        canvas.world.setAction(0, 2);
                        return;
                    }
                }
                break;
            case 1:
                // In sub-state 0 these keys pick the column (0 to 3). In sub-state 1 they pick the
                // hotkey slot kept in attackCooldown (0 to 3).
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (menuCol > 0) {
                                menuCol--;
                            }
                            break;
                        case 1:
                            if (attackCooldown > 0) {
                                attackCooldown--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (menuCol < 3) {
                                menuCol++;
                            }
                            break;
                        case 1:
                            if (attackCooldown < 3) {
                                attackCooldown++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 0:
                            // heroIndex wraps over 0 to 3, and every change returns the column to
                            // 0.
                            heroIndex--;
                            if (heroIndex < 0) {
                                heroIndex = 3;
                            }
                            menuCol = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 0:
                            heroIndex++;
                            if (heroIndex > 3) {
                                heroIndex = 0;
                            }
                            menuCol = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        // Sub-state -1 is the entry view. Confirm or back only settles it at 0.
                        case -1:
                            shopY = 0;
                            break;
                        case 0:
                            // Order matters. The active hero with story.flags[9] below 3 goes
                            // straight to slot choice for columns 0 to 2. Only after that do the
                            // blocks below apply: hero 0, heroes not owned, and a locked column 3.
                            if (canvas.world.hero == heroIndex + 1 && canvas.story.flags[9] < 3 && menuCol < 3) {
                                shopY = 1;
                                attackCooldown = 0;
                                phase = 0;
                                enemyCount = 0;
                                break;
                            }
                            if (heroIndex == 0 && canvas.story.flags[9] < 3) {
                                shopY = 3;
                                break;
                            }
                            // heroIndex + 3 is the hero's item id (hero + 2, with hero = heroIndex
                            // + 1). A count below 1 means the hero is not owned.
                            if (heroIndex > 0 && canvas.world.items[heroIndex + 3] < 1) {
                                shopY = 4;
                                break;
                            }
                            // Column 3 stays locked until the hero's actor (41 + heroIndex, which
                            // equals 40 + hero) has stats[9] of 4 or more.
                            if (menuCol == 3 && canvas.world.actors[41 + heroIndex][0].stats[9] < 4) {
                                shopY = 5;
                                break;
                            }
                            shopY = 1;
                            attackCooldown = 0;
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 1:
                            // A skill may sit in only one hotkey slot. Every slot already holding
                            // menuCol is cleared before the chosen slot is written.
                            for (int i = 0; i < canvas.world.hotkeys[heroIndex + 1].length; i++) {
                                if (canvas.world.hotkeys[heroIndex + 1][i] == menuCol) {
                                    canvas.world.hotkeys[heroIndex + 1][i] = -1;
                                }
                            }
                            canvas.world.hotkeys[heroIndex + 1][attackCooldown] = menuCol;
                            shopY = 2;
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            resetLayout(canvas.mode, state, 0, phase, 0, 0, 4 + heroIndex);
                            break;
                        case 5:
                            shopY = 0;
                            break;
                        case 6:
                            shopY = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -1:
                            shopY = 0;
                            break;
                        case 0:
                            // currentMenu 1 marks arrival from the hero switch, so back returns to
                            // state 3 instead of the menu in state 6. The mark is cleared on use.
                            if (currentMenu == 1) {
                                state = 3;
                                currentMenu = 0;
                            } else {
                                state = 6;
                            }
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 1:
                            shopY = 0;
                            phase = 0;
                            enemyCount = 0;
                            attackCooldown = 0;
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            resetLayout(canvas.mode, state, 0, phase, 0, 0, 4 + heroIndex);
                            break;
                        case 5:
                            shopY = 0;
                            break;
                        case 6:
                            shopY = 0;
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 0:
                            // focusIndex is a 2 by 2 grid, with 0 and 1 on top and 2 and 3 below.
                            // Left and right step within a row; up and down step by 2. Right from
                            // 3, or down from the bottom row, enters the list.
                            if (focusIndex == 1 || focusIndex == 3) {
                                focusIndex--;
                            }
                            break;
                        case 1:
                            if (cursor > 0) {
                                cursor--;
                                // first visible row of the page holding the cursor
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            } else {
                                shopY = 0;
                                focusIndex = 3;
                                cursor = 0;
                                firstRow = 0;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 0:
                            switch (focusIndex) {
                                case 0:
                                case 2:
                                    focusIndex++;
                                    return;
                                case 3:
                                    shopY = 1;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                            }
                            break;
                        case 1:
                            if (cursor < cells.length - 1) {
                                cursor++;
                                // Division binds before the shift. Cursor 45 gives 45 / 20 = 2,
                                // and 2 << 2 = 8.
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (focusIndex > 1) {
                                focusIndex -= 2;
                            }
                            break;
                        case 1:
                            // The list has five entries per row. Up from the top row returns to
                            // the grid: entries 0 and 1 go to focus 2, entries 2 to 4 go to focus
                            // 3.
                            if (cursor > 4) {
                                cursor -= 5;
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            } else if (cursor < 2) {
                                shopY = 0;
                                focusIndex = 2;
                            } else {
                                shopY = 0;
                                focusIndex = 3;
                            }
                            break;
                        case 2:
                            phase = 0;
                            break;
                        case 4:
                            if (phase > 0) {
                                phase--;
                            }
                            break;
                        case 10:
                            if (attackCooldown > 0) {
                                attackCooldown--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (focusIndex < 2) {
                                focusIndex += 2;
                            } else {
                                shopY = 1;
                                cursor = 0;
                                firstRow = 0;
                            }
                            break;
                        case 1:
                            // Moving down needs an entry five places ahead. Otherwise the cursor
                            // stays.
                            if (cells.length > cursor + 5) {
                                cursor += 5;
                                firstRow = cursor < 20 ? 0 : cursor / 20 << 2;
                            }
                            break;
                        case 2:
                            phase = 1;
                            break;
                        case 4:
                            if (phase < 2) {
                                phase++;
                                // Phase 2 is skipped for ids 2 to 15. Phase 3 opens only from
                                // phase 2 for ids 0 to 2, so in practice only ids 0 and 1 reach
                                // it.
                                if (phase == 2 && cells[cursor][0] >= 2 && cells[cursor][0] < 16) {
                                    phase = 1;
                                }
                            } else if (phase == 2 && cells[cursor][0] >= 0 && cells[cursor][0] <= 2) {
                                phase = 3;
                            }
                            break;
                        case 10:
                            if (attackCooldown < 3) {
                                attackCooldown++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case 0:
                            // An empty row (-1) in comboRows can't be opened.
                            if (comboRows[focusIndex][0] != -1) {
                                shopY = 2;
                                phase = 0;
                            }
                            break;
                        case 1:
                            if (cells[cursor][0] != -1) {
                                shopY = 4;
                                phase = 0;
                            }
                            break;
                        case 2:
                            switch (phase) {
                                case 0:
                                    shopY = 3;
                                    break;
                                case 1:
                                    shopY = 1;
                                    phase = 0;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                            }
                            break;
                        case 3:
                            shopY = 0;
                            break;
                        case 4:
                            switch (phase) {
                                case 0:
                                    shopY = 5;
                                    return;
                                case 1:
                                    if (cells[cursor][0] <= 1) {
                                        // gold selects what sub-states 6 and 7 report. Here it is
                                        // the id that was used.
                                        gold = cells[cursor][0];
                                        // Ids 0 and 1 act on actor 0's stats[5]/[6] and
                                        // stats[7]/[8] as current value and limit. The gain is
                                        // bgMode tenths of the limit, clamped to the limit. For
                                        // example, bgMode 3 with limit 200 adds 60. At or above
                                        // the limit nothing is used and sub-state 7 shows.
                                        if (canvas.world.actors[0][0].stats[5 + (cells[cursor][0] << 1)] < canvas.world.actors[0][0].stats[6 + (cells[cursor][0] << 1)]) {
                                            canvas.world.actors[0][0].stats[5 + (cells[cursor][0] << 1)] += bgMode * canvas.world.actors[0][0].stats[6 + (cells[cursor][0] << 1)] / 10;
                                            if (canvas.world.actors[0][0].stats[5 + (cells[cursor][0] << 1)] > canvas.world.actors[0][0].stats[6 + (cells[cursor][0] << 1)]) {
                                                canvas.world.actors[0][0].stats[5 + (cells[cursor][0] << 1)] = canvas.world.actors[0][0].stats[6 + (cells[cursor][0] << 1)];
                                            }

                                            --canvas.world.items[cells[cursor][0]];
                                            compactSlots();
                                            countFilled();
                                            shopY = 6;
                                        } else {
                                            shopY = 7;
                                        }
                                        return;
                                    }
                                    // Branch order matters: ids 0 and 1 are handled above, 47
                                    // here, then 2 to 6 below, then 16 to 32, then 7 to 15.
                                    if (47 == cells[cursor][0]) {
                                        if (canvas.story.flags[6] < 3) {
                                            shopY = 7;
                                            gold = 47;
                                        } else {
                                            --canvas.world.items[cells[cursor][0]];
                                            compactSlots();
                                            countFilled();
                                            // Using id 47 needs story.flags[6] at 3 or more. It
                                            // consumes one, moves to stage 0 through mode 5, and
                                            // marks the stage as not yet loaded.
                                            canvas.stage = 0;
                                            canvas.story.step = 0;
                                            canvas.mode = 5;
                                            canvas.stageLoaded = false;
                                            this.resetView();
                                        }
                                        return;
                                    }
                                    if (cells[cursor][0] <= 6) {
                                        // Ids 2 to 6 need story.flags[6] at 3 or more and at least
                                        // one owned.
                                        if (canvas.story.flags[6] < 3) {
                                            shopY = 7;
                                            gold = 11;
                                        } else if (canvas.world.items[cells[cursor][0]] < 1) {
                                            shopY = 12;
                                        } else {
                                            canvas.world.actors[40 + canvas.world.hero][0].stats[1] = 6;
                                            canvas.world.actors[40 + canvas.world.hero][0].stats[20] = 0;
                                            counters2[0] = comboRows[0][0];
                                            comboRows[0][0] = cells[cursor][0];
                                            // hero is the item id minus 2, so actor 40 + hero is
                                            // the same actor as 38 + id.
                                            canvas.world.hero = (byte) (comboRows[0][0] - 2);
                                            // The previous hero's id goes back into this cell.
                                            // When the previous id is below 2, the cell is emptied
                                            // and the list repacked.
                                            if (counters2[0] >= 2) {
                                                cells[cursor][0] = counters2[0];
                                            } else {
                                                cells[cursor][0] = -1;
                                                this.compactSlots();
                                                this.countFilled();
                                            }

                                            // Actor 0's stats[1] is reset and copied to the new
                                            // hero's actor. This happens after the outgoing hero's
                                            // actor was set aside above.
                                            canvas.world.actors[0][0].stats[1] = 0;
                                            canvas.world.actors[40 + canvas.world.hero][0].stats[1] = canvas.world.actors[0][0].stats[1];
                                            gold = 2;
                                            shopY = 6;
                                        }
                                        return;
                                    }
                                    if (cells[cursor][0] >= 16 && cells[cursor][0] <= 32) {
                                        gold = 3;
                                        // damageValues is indexed by id minus 16. An entry above
                                        // actor 0's stats[9] blocks equipping with sub-state 7.
                                        if (damageValues[cells[cursor][0] - 16] > canvas.world.actors[0][0].stats[9]) {
                                            shopY = 7;
                                        } else {
                                            // Ids 27 and up go to comboRows[3], 22 to 26 to row 2,
                                            // and 16 to 21 to row 1. The replaced row is kept in
                                            // counters2 while the new one is copied in.
                                            if (cells[cursor][0] >= 27) {
                                                for (int i = 0; i < comboRows[3].length; i++) {
                                                    counters2[i] = comboRows[3][i];
                                                    comboRows[3][i] = cells[cursor][i];
                                                }
                                            } else if (cells[cursor][0] >= 22) {
                                                for (int i = 0; i < comboRows[2].length; i++) {
                                                    counters2[i] = comboRows[2][i];
                                                    comboRows[2][i] = cells[cursor][i];
                                                }
                                            } else {
                                                for (int i = 0; i < comboRows[1].length; i++) {
                                                    counters2[i] = comboRows[1][i];
                                                    comboRows[1][i] = cells[cursor][i];
                                                }
                                            }

                                            // If something was equipped before, it moves back into
                                            // this cell. Otherwise the cell is emptied and the
                                            // list repacked.
                                            if (counters2[0] > 0) {
                                                for (int i = 0; i < counters2.length; i++) {
                                                    cells[cursor][i] = counters2[i];
                                                }
                                            } else {
                                                cells[cursor][0] = -1;
                                                compactSlots();
                                                countFilled();
                                            }

                                            shopY = 6;
                                        }
                                        return;
                                    }
                                    // Ids 7 to 15 can't be used. Confirming goes to the sell
                                    // prompt at the item's price.
                                    if (cells[cursor][0] >= 7 && cells[cursor][0] <= 15) {
                                        bonus = sellPrices[cells[cursor][0]];
                                        break;
                                    }
                                    return;
                                case 2:
                                    // For ids 0 and 1, phase 2 assigns a hotkey instead of
                                    // selling.
                                    if (cells[cursor][0] <= 1) {
                                        attackCooldown = 0;
                                        shopY = 10;
                                        return;
                                    }
                                    bonus = sellPrices[cells[cursor][0]];
                                    break;
                                case 3:
                                    // Phase 3 prices ids 0, 1 and 47 as a whole stack: the unit
                                    // price times the count held.
                                    bonus = sellPrices[cells[cursor][0]];
                                    if (cells[cursor][0] <= 1 || cells[cursor][0] == 47) {
                                        bonus *= canvas.world.items[cells[cursor][0]];
                                    }
                                    break;
                                default:
                                    return;
                            }

                            shopY = 8;
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            gold2 = 0;
                            shopY = 1;
                            phase = 0;
                            break;
                        case 8:
                            // The price in bonus is added to the balance. Stacking ids leave
                            // entirely, matching the stack price. Other ids lose one unit, never
                            // going below zero.
                            canvas.world.items[48] += bonus;
                            if (cells[cursor][0] <= 1) {
                                canvas.world.items[cells[cursor][0]] = 0;
                            } else if (cells[cursor][0] == 47) {
                                canvas.world.items[cells[cursor][0]] = 0;
                            } else if (canvas.world.items[cells[cursor][0]] > 0) {
                                --canvas.world.items[cells[cursor][0]];
                            }

                            cells[cursor][0] = -1;
                            shopY = 9;
                            compactSlots();
                            countFilled();
                            break;
                        case 10:
                            // Item hotkeys are stored as id + 10, which keeps them apart from
                            // skill values 0 to 3. Any slot already holding the item is cleared
                            // first, so it sits in one slot only.
                            for (int i = 0; i < canvas.world.hotkeys[canvas.world.hero].length; i++) {
                                if (canvas.world.hotkeys[canvas.world.hero][i] == cells[cursor][0] + 10) {
                                    canvas.world.hotkeys[canvas.world.hero][i] = -1;
                                }
                            }

                            canvas.world.hotkeys[canvas.world.hero][attackCooldown] = (byte) (cells[cursor][0] + 10);
                            shopY = 11;
                            break;
                        case 12:
                            resetLayout(canvas.mode, state, 1, phase, 0, 0, 1 + cells[cursor][0]);
                            break;
                    }
                    return;
                } else {
                    if (Keys.pressed(131072)) {
                        switch (shopY) {
                            case 0:
                            case 1:
                                state = 6;
                                phase = 0;
                                shopY = 0;
                                enemyCount = 0;
                                cursor = 0;
                                firstRow = 0;
                                break;
                            case 2:
                            case 3:
                                shopY = 0;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                                gold2 = 0;
                                shopY = 1;
                                phase = 0;
                                attackCooldown = 0;
                                break;
                            case 8:
                                shopY = 4;
                                break;
                            case 12:
                                resetLayout(canvas.mode, state, 1, phase, 0, 0, 1 + cells[cursor][0]);
                        }
                        return;
                    }
                }
                break;
            case 3:
                if (Keys.pressed(327712) && !confirmPending) {
                    // Text advances four lines per step. With menuX 10, lineIndex goes 0, 4, 8,
                    // and then the page ends because 8 >= 6.
                    if (lineIndex >= menuX - 4) {
                        lineIndex = 0;
                        // After the last page, confirmPending is set, and the guard above ignores
                        // confirm until it is cleared.
                        if (pageIndex >= dialogTable[choice].length - 1) {
                            confirmPending = true;
                            pageIndex = 0;
                            return;
                        }
                        pageIndex++;
                    } else {
                        lineIndex += 4;
                    }
                    return;
                }
                break;
            case 4:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (enemyCount > 1) {
                                enemyCount--;
                                // enemyCount runs from 1 to 10 and steps over 4 and 9. Moving down
                                // from 5 lands on 3; moving up from 8 lands on 10.
                                if (enemyCount == 4 || enemyCount == 9) {
                                    enemyCount--;
                                }
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (enemyCount < 10) {
                                enemyCount++;
                                if (enemyCount == 4 || enemyCount == 9) {
                                    enemyCount++;
                                }
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case 0:
                            if (attackPatterns[enemyCount][0] < attackPatterns[enemyCount][1]) {
                                shopY = 1;
                            } else {
                                shopY = 7;
                            }
                            break;
                        case 7:
                            shopY = 0;
                            break;
                        case 8:
                            // Sub-states 8 and 10 restore the screen held in defense, attackCount,
                            // level and mana, as mode, state, sub-state and phase.
                            canvas.mode = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                            break;
                        case 9:
                            shopY = 1;
                            break;
                        case 10:
                            canvas.mode = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case 0:
                            state = 6;
                            phase = 0;
                            enemyCount = 0;
                            break;
                        case 7:
                            shopY = 0;
                            break;
                        case 8:
                            canvas.mode = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                            break;
                        case 9:
                        case 10:
                            canvas.mode = defense;
                            state = attackCount;
                            shopY = level;
                            phase = mana;
                            enemyCount = 0;
                    }
                    return;
                }
                break;
            case 5:
                if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 0:
                            ++itemSlot;
                            // Entry 1 is skipped in both directions while saveState is 0. The
                            // index wraps over 0 to menuSize.
                            if (itemSlot == 1 && canvas.saveState == 0) {
                                ++itemSlot;
                            }

                            if (itemSlot > menuSize) {
                                itemSlot = 0;
                            }
                    }
                    return;
                } else if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 0:
                            --itemSlot;
                            if (itemSlot == 1 && canvas.saveState == 0) {
                                --itemSlot;
                            }

                            if (itemSlot < 0) {
                                itemSlot = menuSize;
                            }
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    if (shopY == 0) {
                        switch (itemSlot) {
                            case 0:
                                // With saveState 1, overwriting is confirmed first via sub-state
                                // 2. Other values do nothing here.
                                if (canvas.saveState == 0) {
                                    state = 13;
                                    canvas.newGame = true;
                                    canvas.stage = 24;
                                    canvas.bgm = 24;
                                    choice = 0;
                                    canvas.world.hero = 0;
                                    canvas.timer = 0;
                                    if (canvas.store != null) {
                                        try {
                                            // A failed delete is only printed; the new game starts
                                            // anyway.
                                            canvas.deleteSave();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (canvas.saveState == 1) {
                                    shopY = 2;
                                }
                                break;
                            case 1:
                                direction = 1;
                                // Continue starts the state-13 counter at timeLimit, which is 500
                                // unless changed.
                                selectedRow = timeLimit;
                                canvas.newGame = false;
                                canvas.timer = 0;
                                state = 13;
                                break;
                            case 2:
                                state = 17;
                                // frameCounter records where states 16 and 17 were opened from: 0
                                // for this title menu, 1 for the in-game menu in state 11. Back
                                // uses it to choose where to return.
                                frameCounter = 0;
                                break;
                            case 3:
                                state = 16;
                                loadHelpText();
                                frameCounter = 0;
                                break;
                            case 4:
                                state = 15;
                                frameCounter = 0;
                                break;
                            case 5:
                                canvas.running = false;
                                midlet.destroy();
                        }
                        return;
                    } else if (shopY == 2) {
                        state = 13;
                        shopY = 0;
                        canvas.newGame = true;
                        canvas.stage = 24;
                        canvas.bgm = 24;
                        choice = 0;
                        canvas.world.hero = 0;
                        canvas.timer = 0;
                        if (canvas.store != null) {
                            try {
                                canvas.deleteSave();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return;
                } else if (Keys.pressed(131072) && shopY == 2) {
                    this.resetCounters();
                    return;
                }
                break;
            case 6:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (potionCount > 0) {
                                potionCount--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            // potionCount is bounded by columnCounts[0] here and by rowCounts[0]
                            // in state 11.
                            if (potionCount < columnCounts[0] - 1) {
                                potionCount++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case 0:
                            switch (potionCount) {
                                case 0:
                                    state = 20;
                                    shopY = 0;
                                    cursor = 0;
                                    canvas.world.sortItems();
                                    break;
                                case 1:
                                    state = 1;
                                    shopY = -1;
                                    menuCol = 0;
                                    // heroIndex is hero - 1, clamped to 0 when hero is 0.
                                    heroIndex = canvas.world.hero - 1;
                                    if (heroIndex < 0) {
                                        heroIndex = 0;
                                    }
                                    break;
                                case 2:
                                    state = 2;
                                    shopY = 1;
                                    focusIndex = 0;
                                    cursor = 0;
                                    firstRow = 0;
                                    canvas.world.sortItems();
                                    break;
                                case 3:
                                    state = 50;
                                    cursor = 0;
                                    firstRow = 0;
                                    break;
                                case 4:
                                    if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                        shopY = 1;
                                    } else {
                                        resetLayout(canvas.mode, state, shopY, phase, 0, 0, 1);
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            shopY = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case 0:
                            canvas.mode = 2;
                            state = 0;
                            break;
                        case 1:
                            shopY = 0;
                    }
                    return;
                }
                break;
            case 7:
                // These key branches don't return, so the held-key repeat below also runs this
                // frame. idleFrames must pass 10 first, so a single press changes the amount only
                // once.
                if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 0:
                            if (counters[cursor] > 0) {
                                counters[cursor]--;
                            }
                            break;
                    }
                } else if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 0:
                            if (counters[cursor] < 99) {
                                // bonus is compared as the amount already committed in the cart.
                                // One more unit is allowed only if the balance in items[48] minus
                                // that amount still covers the unit's cost.
                                if (canvas.world.items[48] - bonus >= costTable[cursor]) {
                                    // Ids 0, 1 and 47 stack in one slot. So only the first unit of
                                    // a kind not yet owned needs free room. Every other id needs
                                    // room for each unit.
                                    if (itemIds[cursor] < 2 || itemIds[cursor] == 47) {
                                        // Room check: animationTick + freeCount + 1 must not
                                        // exceed frameDelay, which is 60 unless changed. For
                                        // example, 55 + 4 + 1 = 60 still fits, but 56 + 4 + 1 does
                                        // not.
                                        if (counters[cursor] < 1
                                                && canvas.world.items[itemIds[cursor]] < 1
                                                && animationTick + freeCount + 1 > frameDelay) {
                                            shopY = 1;
                                            break;
                                        }
                                        counters[cursor]++;
                                        break;
                                    }
                                    if (animationTick + freeCount + 1 > frameDelay) {
                                        shopY = 1;
                                        break;
                                    }
                                    counters[cursor]++;
                                } else if (costTable[cursor] == 0) {
                                    shopY = 3;
                                    break;
                                }
                            }
                            break;
                    }
                } else if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (cursor < itemIds.length - 1) {
                                ++cursor;
                                // The list shows five rows, firstRow to firstRow + 4. Moving to
                                // row 7 while rows 2 to 6 are shown sets firstRow to 3.
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                    }
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -2:
                            // This uses the same four-line paging. When the text ends it is
                            // released and the shop list starts at the top.
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                firstRow = 0;
                                cursor = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            // Checkout runs only with a positive total. The whole total leaves the
                            // balance before the items are delivered.
                            if (bonus > 0) {
                                canvas.world.items[48] -= bonus;

                                for (int i = 0; i < itemIds.length; i++) {
                                    if (counters[i] > 0) {
                                        // Stacking ids get one slot whatever the amount. Other ids
                                        // get one slot per unit, matching the room check made
                                        // while choosing.
                                        if (itemIds[i] <= 1 || itemIds[i] == 47) {
                                            this.addSlot(itemIds[i], false);
                                        } else {
                                            for (int j = 0; j < counters[i]; j++) {
                                                this.addSlot(itemIds[i], false);
                                            }
                                        }

                                        this.addResource(itemIds[i], counters[i]);
                                        // Each cart line is cleared once its items and amount are
                                        // delivered.
                                        counters[i] = 0;
                                    }
                                }

                                shopY = 2;
                                this.countFilled();
                            }
                            break;
                        case 1:
                        case 2:
                            shopY = 0;
                            break;
                        case 3:
                            resetLayout(canvas.mode, state, 0, phase, 1, 0, 8);
                            break;
                    }
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                firstRow = 0;
                                cursor = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            canvas.mode = defense;
                            state = attackCount;
                            gold2 = 0;
                            phase = 0;
                            enemyCount = 0;
                            cursor = 0;
                            firstRow = 0;
                            // Dropping the cart makes the next visit create a fresh, empty one.
                            counters = null;
                            break;
                        case 1:
                        case 2:
                            shopY = 0;
                            break;
                        case 3:
                            resetLayout(canvas.mode, state, 0, phase, 1, 0, 8);
                    }
                }

                // holding a direction keeps changing the amount after a short delay
                if (Keys.held(32832)) {
                    switch (shopY) {
                        case 0:
                            // idleFrames stops at 20. Repeat starts once it passes 10, which is
                            // the eleventh consecutive held frame.
                            if (idleFrames < 20) {
                                ++idleFrames;
                            }

                            if (counters[cursor] < 99
                                    && idleFrames > 10
                                    && canvas.world.items[48] - bonus >= costTable[cursor]) {
                                if (itemIds[cursor] < 2 || itemIds[cursor] == 47) {
                                    if (counters[cursor] < 1
                                            && canvas.world.items[itemIds[cursor]] < 1
                                            && animationTick + freeCount + 1 > frameDelay) {
                                        return;
                                    }

                                    ++counters[cursor];
                                    break;
                                }

                                // Non-stacking ids repeat only while another slot still fits the
                                // room check.
                                if (animationTick + freeCount + 1 <= frameDelay) {
                                    ++counters[cursor];
                                }
                            }
                    }
                    return;
                } else if (Keys.held(16400)) {
                    if (idleFrames < 20) {
                        ++idleFrames;
                    }

                    switch (shopY) {
                        case 0:
                            if (counters[cursor] > 0 && idleFrames > 10) {
                                counters[cursor]--;
                            }
                            break;
                    }
                    return;
                } else {
                    // Releasing both directions restarts the repeat delay from 0.
                    idleFrames = 0;
                }
                return;
            case 8:
                if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case 0:
                            // Every exit from state 8 saves once if needed, then returns to mode 2
                            // with view and counters reset.
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.mode = 2;
                            state = 0;
                            this.resetView();
                            this.resetCounters();
                            break;
                        case 1:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.mode = 2;
                            state = 0;
                            this.resetView();
                            this.resetCounters();
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case 0:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.mode = 2;
                            state = 0;
                            this.resetView();
                            this.resetCounters();
                            break;
                        case 1:
                            if (!canvas.world.saved) {
                                canvas.world.save();
                            }

                            canvas.mode = 2;
                            state = 0;
                            this.resetView();
                            this.resetCounters();
                    }
                    return;
                }
                break;
            case 10:
                if (Keys.pressed(4100)) {
                    slotFocus = 0;
                    switch (shopY) {
                        case 2:
                            if (slotChoice > 0) {
                                slotChoice--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    slotFocus = 0;
                    switch (shopY) {
                        case 2:
                            // slotChoice 0 to 3 selects hero slotChoice + 1.
                            if (slotChoice < 3) {
                                slotChoice++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712) || Keys.pressed(131072)) {
                    switch (shopY) {
                        case 0:
                            shopY = 1;
                            break;
                        case 1:
                            shopY = 2;
                            break;
                        case 2:
                            animFrame2 = 0;
                            mapWidth = canvas.world.hero;
                            // Unless the same hero is picked again, the outgoing hero's actor gets
                            // stats[1] 6 and stats[20] 0. mapWidth keeps the previous hero.
                            if (canvas.world.hero != slotChoice + 1) {
                                canvas.world.actors[40 + canvas.world.hero][0].stats[1] = 6;
                                canvas.world.actors[40 + canvas.world.hero][0].stats[20] = 0;
                            }

                            canvas.world.hero = (byte) (slotChoice + 1);
                            canvas.world.actors[0][0].stats[1] = 0;
                            canvas.world.actors[40 + canvas.world.hero][0].stats[1] = canvas.world.actors[0][0].stats[1];
                            // The new hero is marked owned. A cell among the first five holding
                            // its id takes the old hero's id, so the two swap places.
                            canvas.world.items[canvas.world.hero + 2] = 1;

                            for (int i = 0; i < 5; i++) {
                                if (cells[i][0] == canvas.world.hero + 2) {
                                    cells[i][0] = comboRows[0][0];
                                    break;
                                }
                            }

                            // comboRows[0][0] always holds the active hero's id, hero + 2.
                            comboRows[0][0] = canvas.world.hero + 2;
                            canvas.world.applyHero();
                            canvas.mode = 3;
                            state = 1;
                            shopY = -1;
                            heroIndex = canvas.world.hero - 1;
                            attackCount = 0;
                            // Marks this entry so back from state 1 returns to state 3.
                            currentMenu = 1;
                            this.resetView();
                    }
                    return;
                }
                break;
            case 11:
                if (Keys.pressed(4100)) {
                    if (potionCount > 0) {
                        --potionCount;
                        return;
                    }
                } else if (Keys.pressed(8448)) {
                    if (potionCount < rowCounts[0] - 1) {
                        ++potionCount;
                        return;
                    }
                } else if (Keys.pressed(327712)) {
                    switch (potionCount) {
                        case 0:
                            canvas.mode = 2;
                            state = 0;
                            break;
                        case 1:
                            // Mode and state are kept in defense and attackCount so that mode 6 or
                            // the shop can restore this menu later.
                            defense = canvas.mode;
                            attackCount = state;
                            canvas.mode = 6;
                            canvas.audio.play(canvas.bgm);
                            break;
                        case 2:
                            defense = canvas.mode;
                            attackCount = state;
                            state = 7;
                            // costTable points at costs, which lines up entry by entry with
                            // itemIds.
                            costTable = costs;
                            this.countFilled();
                            // An existing cart is kept. It is dropped only when the shop is left
                            // with back.
                            if (counters == null) {
                                counters = new int[itemIds.length];
                            }
                            break;
                        case 3:
                            state = 17;
                            frameCounter = 1;
                            break;
                        case 4:
                            state = 16;
                            this.loadHelpText();
                            frameCounter = 1;
                            break;
                        case 5:
                            this.reset();
                    }

                    return;
                } else if (Keys.pressed(131072)) {
                    canvas.mode = 2;
                    state = 0;
                    return;
                }
                break;
            case 12:
                // This advances only from round 1 in sequence group 1, and restarts the sequence
                // counters.
                if (Keys.pressed(1) && battleRound == 1 && seqGroup == 1) {
                    battleRound = 2;
                    seqGroup = 2;
                    seqStep = 0;
                    seqTicks = 0;
                    return;
                }
                break;
            case 13:
                if (Keys.pressed(262176)) {
                    switch (shopY) {
                        case 0:
                            // Skipping only moves selectedRow forward, to 390 or 90, and never
                            // back.
                            if (selectedRow < 390) {
                                selectedRow = 390;
                            }
                            break;
                        case 1:
                            shopY = 2;
                            selectedRow = 0;
                            break;
                        case 3:
                        case 5:
                        case 7:
                            if (selectedRow < 90) {
                                selectedRow = 90;
                            }
                            break;
                    }
                    return;
                }
                break;
            case 14:
                if (Keys.held(16400)) {
                    // Each step accepts only its own key, at the expected cameraY2 and animFrame2.
                    // It then bumps animFrame2 so the action fires once.
                    if (cameraY2 == 1 && animFrame2 == 20) {
                        canvas.world.setAction(4, 0);
                        animFrame2++;
                    }
                } else if (Keys.held(32832)) {
                    if (cameraY2 == 1 && animFrame2 == 10) {
                        canvas.world.setAction(6, 1);
                        animFrame2++;
                    }
                } else if (Keys.pressed(327712)) {
                    if (cameraY2 == 11 && animFrame2 == 0) {
                        canvas.world.setAction(5, 2);
                        animFrame2++;
                    }
                } else if (Keys.pressed(4100)) {
                    if (cameraY2 == 9 && animFrame2 == 0) {
                        canvas.world.setAction(2, 2);
                        animFrame2++;
                    }
                } else if (Keys.pressed(2)) {
                    if (cameraY2 == 9 && animFrame2 == 0) {
                        canvas.world.setAction(1, 0);
                        animFrame2++;
                    }
                } else if (Keys.pressed(8)) {
                    if (cameraY2 == 9 && animFrame2 == 0) {
                        canvas.world.setAction(3, 1);
                        animFrame2++;
                    }
                }

                // Releasing a held direction at step 1 returns the world to action (0, 2).
                if ((Keys.released(32832) || Keys.released(16400)) && cameraY2 == 1) {
                    canvas.world.setAction(0, 2);
                    return;
                }
                break;
            case 15:
                if (!Keys.pressed(262176) && Keys.pressed(131072)) {
                    state = 5;
                    return;
                }
                break;
            case 16:
                if (Keys.pressed(16400)) {
                    if (dialogPage > 0) {
                        --dialogPage;
                        return;
                    }
                } else if (Keys.pressed(32832)) {
                    if (dialogPage < dialogueLines.length - 1) {
                        ++dialogPage;
                        return;
                    }
                } else if (Keys.pressed(131072)) {
                    // Help returns to the title (state 5) when frameCounter is 0, or to the
                    // in-game menu (state 11) when it is 1. The text is released either way.
                    if (frameCounter == 0) {
                        state = 5;
                    } else if (frameCounter == 1) {
                        state = 11;
                    }

                    this.dialogueLines = null;
                    return;
                }
                break;
            case 17:
                if (Keys.pressed(16400)) {
                    if (buttonIndex > 0) {
                        --buttonIndex;
                        return;
                    }
                } else if (Keys.pressed(32832)) {
                    if (buttonIndex < 3) {
                        ++buttonIndex;
                        return;
                    }
                } else if (Keys.pressed(131072)) {
                    if (frameCounter == 0) {
                        state = 5;
                        return;
                    }

                    if (frameCounter == 1) {
                        state = 11;
                        return;
                    }
                }
                break;
            case 18:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case -3:
                            if (animIndex > 0) {
                                animIndex--;
                            }
                            break;
                        case 0:
                        case 1:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case -3:
                            if (animIndex < 2) {
                                animIndex++;
                            }
                            break;
                        case 0:
                            // battleState and direction2 hold how many bases and materials are
                            // listed. Both stop the cursor at the last entry.
                            if (battleState > cursor + 1) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                        case 1:
                            if (direction2 > cursor + 1) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -3:
                            // collectSlots runs for the chosen mode (0 to 2) before the base list
                            // opens at the top.
                            this.collectSlots(animIndex);
                            cursor = 0;
                            firstRow = 0;
                            this.resetCounters();
                            break;
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                this.dialogs = null;
                                shopY = -3;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            // The cursor must be below battleState, the number of listed bases,
                            // and the entry must not be negative. Otherwise sub-state 4 shows
                            // choiceIndex 8.
                            if (candidateSlots[cursor] >= 0 && cursor < battleState) {
                                if (animIndex == 0 && candidateSlots[cursor] < 100 && canvas.world.items[candidateSlots[cursor]] <= 0) {
                                    choiceIndex = 9;
                                    shopY = 4;
                                    break;
                                }
                                // The chosen base is stored in cursor2[0], and the cursor restarts
                                // for the material list.
                                shopY = 1;
                                cursor2[0] = candidateSlots[cursor];
                                cursor = 0;
                                firstRow = 0;
                                break;
                            }

                            choiceIndex = 8;
                            shopY = 4;
                            break;
                        case 1:
                            // direction2 bounds the material list the same way battleState bounds
                            // the base list.
                            if (candidateTargets[cursor] >= 0 && cursor < direction2) {
                                // A material of the same kind as the base is refused with
                                // choiceIndex 10. The check is skipped when the base is the active
                                // hero (100).
                                if (cursor2[0] != 100 && cells[candidateTargets[cursor]][0] == cells[cursor2[0]][0]) {
                                    choiceIndex = 10;
                                    shopY = 4;
                                    break;
                                }
                                // In mode 0, materials with ids 12, 14 and 15 need a base whose id
                                // is 5. That id is comboRows[0][0] when the base is the active
                                // hero, otherwise the chosen cell's id. Id 13 is exempt.
                                if (animIndex == 0
                                        && cells[candidateTargets[cursor]][0] >= 12
                                        && cells[candidateTargets[cursor]][0] <= 15
                                        && cells[candidateTargets[cursor]][0] != 13
                                        && (cursor2[0] == 100 && comboRows[0][0] != 5 || cursor2[0] < 100 && cells[cursor2[0]][0] != 5)) {
                                    choiceIndex = 11;
                                    shopY = 4;
                                    break;
                                }
                                shopY = 2;
                                cursor2[1] = candidateTargets[cursor];
                                break;
                            }
                            choiceIndex = 8;
                            shopY = 4;
                            break;
                        case 2:
                            // A roll above 50 destroys the material with no effect. Its count
                            // drops (never below zero), its cell is cleared, the list is repacked
                            // and recounted, and the candidate lists restart at the top.
                            if (randomRange(0, 100) > 50) {
                                choiceIndex = 7;
                                shopY = 4;
                                if (canvas.world.items[cells[cursor2[1]][0]] > 0) {
                                    --canvas.world.items[cells[cursor2[1]][0]];
                                }

                                cells[cursor2[1]][0] = -1;
                                cursor2[1] = -1;
                                // compactSlots and countFilled follow every change to cells in
                                // this method. collectSlots is called again so the candidate lists
                                // match the repacked cells.
                                this.compactSlots();
                                this.countFilled();
                                this.collectSlots(animIndex);
                                cursor = 0;
                                firstRow = 0;
                                break;
                            }
                            switch (animIndex) {
                                case 0:
                                    // Id 7 as a material ignores its affixes. Instead it adds a
                                    // flat 15 to equipStats[1] and raises stats[9] by one.
                                    if (cells[cursor2[1]][0] == 7) {
                                        if (cursor2[0] == 100) {
                                            canvas.world.actors[40 + canvas.world.hero][0].equipStats[1] += 15;
                                            canvas.world.actors[40 + canvas.world.hero][0].stats[9]++;
                                        } else {
                                            // Actor 38 plus the base's id is the same actor as 40
                                            // plus hero, because equipping a hero id sets hero to
                                            // that id minus 2. A cursor2[0] of 100 stands for the
                                            // active hero itself.
                                            canvas.world.actors[38 + cells[cursor2[0]][0]][0].equipStats[1] += 15;
                                            canvas.world.actors[38 + cells[cursor2[0]][0]][0].stats[9]++;
                                        }
                                    } else if (cursor2[0] == 100) {
                                        // Affix types are stored from 0 but applied one slot up in
                                        // equipStats, so type 0 adds its value to equipStats[1].
                                        // Both affixes are applied; a second value of 0 adds
                                        // nothing.
                                        canvas.world.actors[40 + canvas.world.hero][0].equipStats[cells[cursor2[1]][1] + 1] += cells[cursor2[1]][2];
                                        canvas.world.actors[40 + canvas.world.hero][0].equipStats[cells[cursor2[1]][3] + 1] += cells[cursor2[1]][4];
                                    } else {
                                        canvas.world.actors[38 + cells[cursor2[0]][0]][0].equipStats[cells[cursor2[1]][1] + 1] += cells[cursor2[1]][2];
                                        canvas.world.actors[38 + cells[cursor2[0]][0]][0].equipStats[cells[cursor2[1]][3] + 1] += cells[cursor2[1]][4];
                                    }

                                    if (canvas.world.items[cells[cursor2[1]][0]] > 0) {
                                        --canvas.world.items[cells[cursor2[1]][0]];
                                    }

                                    cells[cursor2[1]][0] = -1;
                                    cursor2[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(animIndex);
                                    shopY = 3;
                                    break;
                                case 1:
                                    // The material's first affix (type in [1], value in [2]) is
                                    // merged into the base. It adds to a matching type in the
                                    // base's [1]/[2] pair, or else in its [3]/[4] pair. If neither
                                    // matches and the base's second value [4] is 0, it fills that
                                    // second pair. Otherwise it is dropped.
                                    if (cells[cursor2[0]][1] == cells[cursor2[1]][1]) {
                                        cells[cursor2[0]][2] += cells[cursor2[1]][2];
                                    } else if (cells[cursor2[0]][3] == cells[cursor2[1]][1]) {
                                        cells[cursor2[0]][4] += cells[cursor2[1]][2];
                                    } else if (cells[cursor2[0]][4] == 0) {
                                        cells[cursor2[0]][3] = cells[cursor2[1]][1];
                                        cells[cursor2[0]][4] += cells[cursor2[1]][2];
                                    }

                                    // The material's second affix counts only when its value is
                                    // above zero. It follows the same order: match the first pair,
                                    // match the second pair, or fill an empty second pair.
                                    if (cells[cursor2[1]][4] > 0) {
                                        if (cells[cursor2[0]][1] == cells[cursor2[1]][3]) {
                                            cells[cursor2[0]][2] += cells[cursor2[1]][4];
                                        } else if (cells[cursor2[0]][3] == cells[cursor2[1]][3]) {
                                            cells[cursor2[0]][4] += cells[cursor2[1]][4];
                                        } else if (cells[cursor2[0]][4] == 0) {
                                            cells[cursor2[0]][3] = cells[cursor2[1]][3];
                                            cells[cursor2[0]][4] += cells[cursor2[1]][4];
                                        }
                                    }

                                    if (canvas.world.items[cells[cursor2[1]][0]] > 0) {
                                        --canvas.world.items[cells[cursor2[1]][0]];
                                    }

                                    cells[cursor2[1]][0] = -1;
                                    cursor2[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(animIndex);
                                    shopY = 3;
                                    break;
                                // This mode merges exactly like mode 1. Afterwards the base is
                                // scaled up and changes to a new kind.
                                case 2:
                                    if (cells[cursor2[0]][1] == cells[cursor2[1]][1]) {
                                        cells[cursor2[0]][2] += cells[cursor2[1]][2];
                                    } else if (cells[cursor2[0]][3] == cells[cursor2[1]][1]) {
                                        cells[cursor2[0]][4] += cells[cursor2[1]][2];
                                    } else if (cells[cursor2[0]][4] == 0) {
                                        cells[cursor2[0]][3] = cells[cursor2[1]][1];
                                        cells[cursor2[0]][4] += cells[cursor2[1]][2];
                                    }

                                    if (cells[cursor2[1]][4] > 0) {
                                        if (cells[cursor2[0]][1] == cells[cursor2[1]][3]) {
                                            cells[cursor2[0]][2] += cells[cursor2[1]][4];
                                        } else if (cells[cursor2[0]][3] == cells[cursor2[1]][3]) {
                                            cells[cursor2[0]][4] += cells[cursor2[1]][4];
                                        } else if (cells[cursor2[0]][4] == 0) {
                                            cells[cursor2[0]][3] = cells[cursor2[1]][3];
                                            cells[cursor2[0]][4] += cells[cursor2[1]][4];
                                        }
                                    }

                                    // Both affix values grow by half with integer math.
                                    // Multiplying before dividing keeps the fraction until the
                                    // end, so 7 becomes 105 / 10 = 10, and 3 becomes 45 / 10 = 4.
                                    cells[cursor2[0]][2] = cells[cursor2[0]][2] * 15 / 10;
                                    cells[cursor2[0]][4] = cells[cursor2[0]][4] * 15 / 10;
                                    // The base's old kind loses one count here, before its id is
                                    // overwritten below. The new kind gains one once the id is
                                    // set. Swapping these two steps would adjust the wrong kind's
                                    // count.
                                    if (canvas.world.items[cells[cursor2[0]][0]] > 0) {
                                        --canvas.world.items[cells[cursor2[0]][0]];
                                    }

                                    // The new id depends on which of 10, 11 and 12 neither input
                                    // is. It is 15 when neither is 10, else 14 when neither is 11,
                                    // else 13 when neither is 12. So inputs 10 and 11 give 13, 10
                                    // and 12 give 14, and 11 and 12 give 15. When no test passes,
                                    // the base keeps its id.
                                    if (cells[cursor2[0]][0] != 10 && cells[cursor2[1]][0] != 10) {
                                        cells[cursor2[0]][0] = 15;
                                    } else if (cells[cursor2[0]][0] != 11 && cells[cursor2[1]][0] != 11) {
                                        cells[cursor2[0]][0] = 14;
                                    } else if (cells[cursor2[0]][0] != 12 && cells[cursor2[1]][0] != 12) {
                                        cells[cursor2[0]][0] = 13;
                                    }

                                    ++canvas.world.items[cells[cursor2[0]][0]];
                                    // The base marker is cleared only after the new kind is
                                    // counted. cursor2[1] must stay set because the material's
                                    // count and cell are still read below.
                                    cursor2[0] = -1;
                                    if (canvas.world.items[cells[cursor2[1]][0]] > 0) {
                                        --canvas.world.items[cells[cursor2[1]][0]];
                                    }

                                    cells[cursor2[1]][0] = -1;
                                    cursor2[1] = -1;
                                    this.compactSlots();
                                    this.countFilled();
                                    this.collectSlots(animIndex);
                                    shopY = 3;
                            }
                            break;
                        case 3:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 4:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -3:
                            cursor = 0;
                            firstRow = 0;
                            this.resetCounters();
                            canvas.mode = 2;
                            state = 0;
                            break;
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                this.dialogs = null;
                                shopY = -3;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            shopY = -3;
                            cursor2[0] = -1;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 1:
                            cursor2[1] = -1;
                            shopY = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 2:
                            shopY = 1;
                            break;
                        case 3:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 4:
                            gold2 = 0;
                            shopY = 0;
                            phase = 0;
                            cursor = 0;
                            firstRow = 0;
                    }
                    return;
                }
                break;
            case 19:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (0 < cursor) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (frameTable.length - 1 > cursor) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                cursor = 0;
                                firstRow = 0;
                                this.dialogs = null;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            shopY = 1;
                            break;
                        case 1:
                            // Crafting needs room for one more slot: animationTick + 1 must not
                            // exceed frameDelay.
                            if (animationTick + 1 > frameDelay) {
                                shopY = 4;
                                break;
                            }
                            // Recipes with more than two entries need two ingredient pairs (id,
                            // amount). Both are checked before either is taken, so a shortfall
                            // costs nothing.
                            if (enemySpawnTable[cursor].length > 2) {
                                if (canvas.world.items[enemySpawnTable[cursor][0]] < enemySpawnTable[cursor][1]
                                        || canvas.world.items[enemySpawnTable[cursor][2]] < enemySpawnTable[cursor][3]) {
                                    shopY = 3;
                                    break;
                                }
                                shopY = 2;
                                canvas.world.items[enemySpawnTable[cursor][0]] -= enemySpawnTable[cursor][1];
                                canvas.world.items[enemySpawnTable[cursor][2]] -= enemySpawnTable[cursor][3];
                                this.addSlot(frameTable[cursor], false);
                                this.addResource(frameTable[cursor], 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            if (canvas.world.items[enemySpawnTable[cursor][0]] < enemySpawnTable[cursor][1]) {
                                shopY = 3;
                                break;
                            }

                            canvas.world.items[enemySpawnTable[cursor][0]] -= enemySpawnTable[cursor][1];
                            this.addSlot(frameTable[cursor], false);
                            this.addResource(frameTable[cursor], 1);
                            this.compactSlots();
                            this.countFilled();
                            shopY = 2;
                            break;
                        case 2:
                            // After crafting, a roll of 5 or less adds a bonus item 7.
                            if (this.randomRange(0, 100) <= 5) {
                                shopY = 5;
                                this.addSlot(7, false);
                                this.addResource(7, 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            shopY = 0;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            shopY = 0;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                cursor = 0;
                                firstRow = 0;
                                this.dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            break;
                        case 0:
                            canvas.mode = 2;
                            state = 0;
                            cursor = 0;
                            firstRow = 0;
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            shopY = 0;
                            break;
                        case 2:
                            // Back from this sub-state rolls too, so leaving the result screen
                            // either way gets the same chance.
                            if (this.randomRange(0, 100) <= 5) {
                                shopY = 5;
                                this.addSlot(7, false);
                                this.addResource(7, 1);
                                this.compactSlots();
                                this.countFilled();
                                break;
                            }

                            shopY = 0;
                    }
                    return;
                }
                break;
            case 20:
                // Confirm or back leaves, but not in a frame where 16400 or 32832 also reports a
                // press.
                if (!Keys.pressed(16400) && !Keys.pressed(32832)) {
                    if (Keys.pressed(327712)) {
                        state = 6;
                        phase = 0;
                        enemyCount = 0;
                        return;
                    } else if (Keys.pressed(131072)) {
                        state = 6;
                        phase = 0;
                        enemyCount = 0;
                        return;
                    }
                }
                break;
            case 22:
                if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 4:
                            slotChoice--;
                            if (slotChoice < 0) {
                                slotChoice = 3;
                            }

                            detailIndex = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 4:
                            slotChoice++;
                            if (slotChoice > 3) {
                                slotChoice = 0;
                            }

                            detailIndex = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            // confirmChoice 0 or 1 picks between the two options of sub-state 0.
                            confirmChoice = 0;
                            break;
                        case 4:
                            if (detailIndex > 0) {
                                detailIndex--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            confirmChoice = 1;
                            break;
                        case 4:
                            if (detailIndex < 3) {
                                detailIndex++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -2:
                            // This uses the same four-line paging. Finishing it opens the two-way
                            // prompt with both choices reset.
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                confirmChoice = 0;
                                slotChoice = 0;
                                break;
                            }
                            lineIndex += 4;
                            break;
                        case 0:
                            switch (confirmChoice) {
                                case 0:
                                    shopY = 1;
                                    break;
                                case 1:
                                    shopY = 4;
                                    slotChoice = 0;
                                    detailIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            shopY = 2;
                            break;
                        case 3:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            shopY = 0;
                            break;
                        case 4:
                            canvas.mode = 7;
                            state = 0;
                            attackCount = 0;
                            shopY = 0;
                            mapWidth = canvas.world.hero;
                            if (canvas.world.hero != slotChoice + 1) {
                                canvas.world.actors[40 + canvas.world.hero][0].stats[1] = 6;
                                canvas.world.actors[40 + canvas.world.hero][0].stats[20] = 0;
                            }

                            // Actor 0's stats[11] and stats[12] are kept alongside the previous
                            // hero before hero changes.
                            mapHeight = canvas.world.actors[0][0].stats[11];
                            mapLayer = canvas.world.actors[0][0].stats[12];
                            canvas.world.hero = (byte) (slotChoice + 1);
                            canvas.world.actors[0][0].stats[1] = 0;
                            canvas.world.actors[40 + canvas.world.hero][0].stats[1] = canvas.world.actors[0][0].stats[1];
                            break;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                confirmChoice = 0;
                                slotChoice = 0;
                                return;
                            }
                            lineIndex += 4;
                            return;
                        case 0:
                        case 3:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            // falls through to clear the sub-state
                        case 1:
                        case 4:
                            shopY = 0;
                    }
                    return;
                }
                break;
            case 23:
                if (Keys.pressed(327712)) {
                    if (shopY == -2) {
                        if (lineIndex >= menuX - 4) {
                            lineIndex = 0;
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            return;
                        }

                        lineIndex += 4;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    if (shopY == -2) {
                        if (lineIndex >= menuX - 4) {
                            lineIndex = 0;
                            gold2 = 0;
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            return;
                        }

                        lineIndex += 4;
                    }
                    return;
                }
                break;
            case 26:
                // Only bossPhase 2 reacts. Confirm decrements hitCount, calls useBossItem and
                // returns to mode 2; back moves to phase 4.
                if (Keys.pressed(327712)) {
                    switch (bossPhase) {
                        case 2:
                            hitCount--;
                            canvas.world.useBossItem();
                            bossPhase = 0;
                            canvas.mode = 2;
                            state = 0;
                            break;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (bossPhase) {
                        case 2:
                            bossPhase = 4;
                            break;
                    }
                    return;
                }
                break;
            case 27:
                if (Keys.pressed(327712)) {
                    // buttonIndex records the answer for state 12 (2 for confirm, 0 for back), and
                    // its timer restarts.
                    buttonIndex = 2;
                    state = 12;
                    animTimer = 0;
                    return;
                } else if (Keys.pressed(131072)) {
                    buttonIndex = 0;
                    state = 12;
                    animTimer = 0;
                    return;
                }
                break;
            case 28:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursorX > 0) {
                                --cursorX;
                            }
                            break;
                        case 1:
                            if (cursorY > 0) {
                                --cursorY;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            // cursorX spans the five rows of levelTable. cursorY stops at 3, the
                            // last entry of the four-stage rows.
                            if (cursorX < 4) {
                                ++cursorX;
                            }
                            break;
                        case 1:
                            if (cursorY < 3) {
                                ++cursorY;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -2:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                        case 0:
                            // Only rows with more than two stages open the second column.
                            if (levelTable[cursorX].length > 2) {
                                shopY = 1;
                                cursorY = 0;
                            } else if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                resetLayout(2, 0, 0, 0, 9, 0, 0);
                            } else if (levelTable[cursorX][0] == 2 && canvas.story.flags[16] < 3) {
                                shopY = 2;
                                fadeDirection = 0;
                            } else {
                                canvas.stage = levelTable[cursorX][0];
                                canvas.mode = 5;
                                this.resetView();
                                shopY = 0;
                                canvas.stageLoaded = false;
                            }
                            break;
                        case 1:
                            if (attackPatterns[0][0] < attackPatterns[0][1]) {
                                resetLayout(2, 0, 0, 0, 9, 0, 0);
                            } else if (dialogIndex < levelTable[cursorX][cursorY]) {
                                shopY = 2;
                                fadeDirection = 1;
                            } else {
                                canvas.stage = levelTable[cursorX][cursorY];
                                canvas.mode = 5;
                                this.resetView();
                                shopY = 0;
                                canvas.stageLoaded = false;
                            }
                            break;
                        case 2:
                            shopY = fadeDirection;
                            break;
                        case 4:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -2:
                        case 0:
                        case 3:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                        case 1:
                            shopY = 0;
                            cursorY = 0;
                            break;
                        case 2:
                            shopY = fadeDirection;
                            break;
                        case 4:
                            canvas.mode = 2;
                            state = 0;
                            attackCount = 0;
                            gold2 = 0;
                            this.dialogs = null;
                            this.resetCounters();
                            break;
                    }
                    return;
                }
                break;
            case 30:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 1:
                            if (digitValues[digitCursor] < 9) {
                                digitValues[digitCursor]++;
                                // The stake is the three digits read as one number, so 1, 2, 5
                                // gives 125. A raise that would exceed the balance in items[48] is
                                // undone immediately.
                                pinCode = digitValues[0] * 100 + digitValues[1] * 10 + digitValues[2];
                                if (canvas.world.items[48] < pinCode) {
                                    digitValues[digitCursor]--;
                                }
                            } else {
                                digitValues[digitCursor] = 0;
                            }
                            return;
                        case 2:
                            if (cameraHeight > 0) {
                                cameraHeight--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 1:
                            if (digitValues[digitCursor] > 0) {
                                digitValues[digitCursor]--;
                            } else {
                                // Wrapping a digit from 0 to 9 is kept only if the new stake still
                                // fits the balance. Otherwise the digit goes back to 0.
                                digitValues[digitCursor] = 9;
                                pinCode = digitValues[0] * 100 + digitValues[1] * 10 + digitValues[2];
                                if (canvas.world.items[48] < pinCode) {
                                    digitValues[digitCursor] = 0;
                                }
                            }
                            return;
                        case 2:
                            if (cameraHeight < 4) {
                                cameraHeight++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(16400)) {
                    switch (shopY) {
                        case 1:
                            if (digitCursor > 0) {
                                digitCursor--;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(32832)) {
                    switch (shopY) {
                        case 1:
                            if (digitCursor < 2) {
                                digitCursor++;
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(327712)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            return;
                        case 0:
                            shopY = 1;
                            canvas.world.setItem(49, 0);
                            canvas.audio.stop();
                            cameraY = 0;
                            digitValues[0] = 0;
                            digitValues[2] = 0;
                            // The stake starts at 10 (digits 0, 1, 0) when the balance is above 9.
                            // Otherwise it starts at 0, which confirm rejects.
                            if (canvas.world.items[48] > 9) {
                                digitValues[1] = 1;
                                pinCode = 10;
                            } else {
                                digitValues[1] = 0;
                                pinCode = 0;
                            }
                            digitCursor = 0;
                            return;
                        case 1:
                            // A stake must be at least 10. Lower stakes lead to sub-state 7, whose
                            // confirm returns to the digits.
                            if (pinCode > 9) {
                                shopY = 2;
                                cameraX = 29;
                            } else {
                                shopY = 7;
                            }
                            return;
                        case 2:
                            // The stake is taken when the round starts. The fall-through into the
                            // cases below only returns.
                            canvas.world.items[48] -= pinCode;
                            shopY = 3;
                        case 3:
                        case 4:
                        case 5:
                            return;
                        case 6:
                            // A match between cameraWidth and the player's pick in cameraHeight (0
                            // to 4) pays ten times the stake. With 10 staked, the balance gains
                            // 100, a net 90 after the earlier deduction. Both keys settle the
                            // round the same way.
                            if (cameraWidth == cameraHeight) {
                                canvas.world.items[48] += 10 * pinCode;
                            }
                            shopY = 0;
                            return;
                        case 7:
                            shopY = 1;
                    }
                    return;
                } else if (Keys.pressed(131072)) {
                    switch (shopY) {
                        case -2:
                            if (lineIndex >= menuX - 4) {
                                lineIndex = 0;
                                shopY = 0;
                                dialogs = null;
                            } else {
                                lineIndex += 4;
                            }
                            return;
                        case 0:
                            // Leaving resumes the music that was stopped on entry and drops
                            // casinoState before returning to mode 2.
                            canvas.audio.resume(canvas.bgm);
                            canvas.mode = 2;
                            state = 0;
                            canvas.world.casinoState = null;
                            this.resetCounters();
                            return;
                        case 1:
                            shopY = 0;
                            return;
                        case 2:
                            // Back from sub-state 2 returns to the digits before any stake is
                            // taken. The fall-through only returns.
                            shopY = 1;
                        case 3:
                        case 4:
                        case 5:
                            return;
                        case 6:
                            if (cameraWidth == cameraHeight) {
                                canvas.world.items[48] += 10 * pinCode;
                            }
                            shopY = 0;
                            return;
                        case 7:
                            shopY = 1;
                            break;
                    }
                    return;
                }
                break;
            case 50:
                if (Keys.pressed(4100)) {
                    switch (shopY) {
                        case 0:
                            if (cursor > 0) {
                                --cursor;
                                if (firstRow > cursor) {
                                    firstRow = cursor;
                                }
                            }
                            break;
                    }
                    return;
                } else if (Keys.pressed(8448)) {
                    switch (shopY) {
                        case 0:
                            if (cursor + 1 < dropIds.length) {
                                ++cursor;
                                if (firstRow + 4 < cursor) {
                                    firstRow = cursor - 4;
                                }
                            }
                            break;
                    }
                    return;
                } else if (!Keys.pressed(327712) && Keys.pressed(131072)) {
                    state = 6;
                    phase = 0;
                    shopY = 0;
                    enemyCount = 0;
                    cursor = 0;
                    firstRow = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
