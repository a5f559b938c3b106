import java.io.IOException;
import javax.microedition.lcdui.Image;

// Screen controller: rendering and screen state.
// Loads and releases images and text tables, sets up the dialogue and prologue
// text, runs the frame and sequence animations, and updates the game model each tick.
public final class GameScreen {

    GameCanvas canvas;
    private GameData gameData;
    Image[] buttonImages;
    private Image[] effectImages;
    Image[] cursorImages;
    private Image[] avatars;
    private Image[] effects;
    private Image[] frameImages;
    int state;
    Image[] backgroundImages;
    int[] counters;
    int[][] cells;
    int[][] comboRows;
    private int[] counters2 = {0, 0, 0, 0, 0};

    private int[] damageValues = {1, 10, 20, 30, 40,
                                        1, 10, 20, 30, 40,
                                        1, 10, 20, 30, 40, 1};
    private int[] frameTable = {17, 22, 27,
                                        18, 23, 28,
                                        19, 24, 29, 20, 25,
                                        30, 8, 9, 11, 12, 10, 7};
    private int[] buttonLayoutB = {45, 79, 0,
                                        177, 79, 2,
                                        45, 188, 1,
                                        177, 188, 3};
    private int layout[] = {9, 175, 222, 99, 11052187, 3947067};
    private short[][] cellMap;
    private Image[] dioImages;
    private int pageIndex;
    int choice;
    private int textOffset;
    private boolean confirmPending = false;
    private String[][] dialogueLines;
    private String bonusText;
    private String[] introTexts;
    String[][] dialogs;
    String[][] dialogTable;
    private int menuX;
    private int lineIndex;
    private int[] colors = {68, 259, 108, 18, 9406590, 5657161, 16742164};
    int[] dropIds;
    private int itemSlot;
    private int menuSize;
    private int heroState = 0;
    private int enemyState = 0;
    private short[][] simpleAnim;
    private int seqGroup;
    private int frameIndex;
    private int seqTicks;
    private int seqStep;
    private int battleRound;
    private short[][][] actionFrames;
    private short[][] collisionMap;
    private short[][][] frameData;
    int shopY;
    private int pStage;
    private byte pCounter;
    int enemyCount;
    private int pInc;
    int defense;
    int attackCount;
    private int level;
    private int mana;
    private int spriteSlot;
    private int pageIndex2;
    private int pageSize;
    private int pageCount;
    private int saveSlot;
    private int lastKey2;

    private void resetLayout(int defense, int attackCount, int level, int mana,
            int shopY, int extra, int enemyCount) {
        this.defense = defense;
        this.attackCount = attackCount;
        this.level = level;
        this.mana = mana;
        canvas.mode = 3;
        this.shopY = shopY;
        pStage = 0;
        this.enemyCount = enemyCount;
        pInc = 1;
        // This always switches to state 4 with canvas mode 3 and restarts pStage at 0 with a step
        // of 1.
        state = 4;
    }

    public final void loadDioImages() {
        if (dioImages == null) {
            dioImages = new Image[12];
            for (int i = 0; i < dioImages.length; i++) {
                try {
                    // A failed load leaves that slot null.
                    dioImages[i] = Image.createImage("/Dioimage/" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadFmResources() {
        if (effects == null) {
            effects = new Image[12];
        }
        // Only missing entries are loaded, so calling again reuses images already present.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                try {
                    effects[i] = Image.createImage("/fmloading/" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (actionFrames == null) {
            TextResourceReader textResourceReader = new TextResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmaction.txt"));
            actionFrames = textResourceReader.readFrameSets();
        }
        if (collisionMap == null) {
            collisionMap = new TextResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmmodule.txt"))
                    .readShortRows();
        }
        if (frameData == null) {
            TextResourceReader textResourceReader2 = new TextResourceReader(
                    getClass()
                            .getResourceAsStream("/uinum/fmframes.txt"));
            frameData = textResourceReader2.readFrameSets();
        }
        if (frameImages == null) {
            frameImages = new Image[7];
            for (int i = 0; i < frameImages.length; i++) {
                try {
                    frameImages[i] = Image.createImage("/UItxt/" + (i + 100)
                            + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The sequence restarts on every call, even when nothing had to be loaded.
        seqGroup = 0;
        frameIndex = 0;
        seqTicks = 0;
        seqStep = 0;
        battleRound = 0;
    }

    private void advanceSimpleAnim() {
        heroState++;
        // simpleAnim[row][0] is the number of ticks for that row. Rows wrap back to 0 after the
        // last one.
        if (heroState >= simpleAnim[enemyState][0]) {
            heroState = 0;
            enemyState++;
            if (enemyState >= simpleAnim.length) {
                enemyState = 0;
            }
        }
    }

    private void advanceSequence() {
        seqTicks++;
        // Each step holds a tick count in [0] and a frame index in [1].
        if (seqTicks >= actionFrames[seqGroup][seqStep][0]) {
            seqTicks = 0;
            seqStep++;
            if (seqStep >= actionFrames[seqGroup].length) {
                seqStep = 0;
                // Group 1 repeats forever, so the groups before it play once. Past the last group
                // the index is clamped there.
                if (seqGroup != 1) {
                    seqGroup++;
                }
                if (seqGroup >= actionFrames.length) {
                    seqGroup = actionFrames.length - 1;
                }
            }
        }
        if (seqStep >= actionFrames[seqGroup].length) {
            frameIndex = actionFrames[seqGroup][0][1];
            return;
        }
        frameIndex = actionFrames[seqGroup][seqStep][1];
    }

    private void drawFrames() {
        // Only effects is checked; frameData and collisionMap are assumed to have been loaded with
        // it. After releaseImages this draws nothing.
        if (effects != null) {
            for (int i = 0; i < frameData[frameIndex].length; i++) {
                // Map the frame's transform code to the sprite transform slot
                switch (frameData[frameIndex][i][3]) {
                    case 0:
                        spriteSlot = 0;
                        break;
                    case 1:
                        spriteSlot = 5;
                        break;
                    case 2:
                        spriteSlot = 3;
                        break;
                    case 3:
                        spriteSlot = 6;
                        break;
                    case 4:
                        spriteSlot = 2;
                        break;
                    case 5:
                        spriteSlot = 7;
                        break;
                    case 6:
                        spriteSlot = 1;
                        break;
                    case 7:
                        spriteSlot = 4;
                        break;
                }
                // Frame part: [0] selects a collisionMap row, [1] and [2] are the draw position,
                // and [3] is the transform code. Row [0] names the image in effects, and [1..4]
                // give the source region.
                short[] spec = collisionMap[frameData[frameIndex][i][0]];
                pageIndex2 = spec[1];
                pageSize = spec[2];
                pageCount = spec[3];

                saveSlot = spec[4];
                lastKey2 = collisionMap[frameData[frameIndex][i][0]][0];
                // Images that failed to load stay null and their parts are skipped.
                if (effects[lastKey2] != null) {
                    canvas.drawRegion(effects[lastKey2], pageIndex2, pageSize,
                            pageCount, saveSlot,
                            frameData[frameIndex][i][1],
                            frameData[frameIndex][i][2], 0, spriteSlot, 0,
                            0);
                }
            }
        }
    }

    private void drawPanel(int percent, int style) {
        if (style == 0 || buttonImages == null) {
            fillRect(0, 0, 240, 320, 199983);
        } else {
            canvas.drawImage(buttonImages[8], 0, 0, 0, 0, 0);
        }
        if (percent > 0) {
            // Bar fill scales with percent: a width of 108 at 50 percent fills 54 pixels.
            fillRect(colors[0], colors[1], colors[2] * percent / 100,
                    colors[3], colors[6]);
        }

        drawRect(colors[0], colors[1], colors[2], colors[3],
                colors[4]);
        // The second outline is inset by one pixel on every side.
        drawRect(colors[0] + 1, colors[1] + 1, colors[2] - 2,
                colors[3] - 2, colors[5]);
    }

    /**
     * Dropped resources are reloaded on demand by loadDioImages and loadFmResources.
     */
    public final void releaseImages() {
        effects = null;
        dioImages = null;
        collisionMap = null;
        frameData = null;
        actionFrames = null;
        battleRound = 0;
    }

    public final void initTables() {
        if (canvas.gameType == 1) {
            itemSlot = 1;
        }
        menuSize = 5;
        if (cells == null) {
            // Tables are built only on the first call. A -1 in column 0 marks a row as empty.
            cells = new int[60][5];
            comboRows = new int[4][5];
            for (int i = 0; i < cells.length; i++) {
                cells[i][0] = -1;
                if (i < comboRows.length) {
                    comboRows[i][0] = -1;
                }
            }
            addSlot(3, false);
            addSlot(4, false);
            addSlot(5, false);
            addSlot(6, false);
            comboRows[0][0] = 2;
        }
        if (dropIds == null) {
            dropIds = new int[15];
        }
    }

    private void drawPrologueLine(int index) {
        if (introTexts == null) {
            new TextResourceReader(getClass()
                    .getResourceAsStream("/read/prologuestr.txt"));
            introTexts = TextResourceReader.readLines("/read/prologuestr.txt");
        }
        countLines(introTexts[index], 220);
    }

    private void loadHelpText() {
        if (dialogueLines == null) {
            new TextResourceReader(getClass()
                    .getResourceAsStream("/read/helpstr.txt"));
            dialogueLines = TextResourceReader.readTable("/read/helpstr.txt");
        }
    }

    public final void setMessage(String text) {
        // The same width argument as in resetDialog, layout[2] - 8.
        menuX = countLines(text, layout[2] - 8);
        lineIndex = 0;
    }

    public final void loadNpcText() {
        // Clearing dialogs first means the file is read again on every call.
        dialogs = null;
        lineIndex = 0;
        if (dialogs == null) {
            new TextResourceReader(getClass()
                    .getResourceAsStream("/read/dionpc.txt"));
            dialogs = TextResourceReader.readTable("/read/dionpc.txt");
        }
    }

    public final void resetDialog() {
        pageIndex = 0;
        lineIndex = 0;
        textOffset = 0;
        confirmPending = false;
        if (dialogTable == null) {
            new TextResourceReader(getClass().getResourceAsStream("/read/dios.txt"));
            dialogTable = TextResourceReader.readTable("/read/dios.txt");

            lineIndex = 0;
        }
        if (cellMap == null) {
            cellMap = new TextResourceReader(getClass()
                    .getResourceAsStream("/uinum/diot.txt")).readShortRows();
        }
        if (dialogTable != null) {
            // choice picks the dialog row, starting from page 0. The width argument is layout[2] -
            // 8, i.e. 214.
            menuX = countLines(dialogTable[choice][pageIndex],
                    layout[2] - 8);
        }
    }

    public final void update(GameModel gameModel) {
        switch (state) {
            case 0: {
                pCounter++;
                // pCounter cycles 0 to 4.
                pCounter %= 5;

                if (!canvas.active) {
                    canvas.active = true;
                }

                canvas.model.updateStats();
                GameModel player;
                // Level up once enough experience has been gathered
                if ((player = canvas.model).nextExp >= 100 && player.exp >= player.nextExp) {
                    player.canvas.mode = 3;
                    player.setAction(0, 2);
                    player.canvas.screen.state = 8;
                    player.canvas.screen.shopY = 0;
                    player.exp -= player.nextExp;
                    if (player.actors[0][0].stats[9] >= 98) {
                        player.nextExp = 1;
                        player.exp = 1;
                    } else {
                        // Next threshold grows with level: at level 5 with expFactor 10 it is
                        // (5+2)*(5+1)*10 = 420.
                        player.nextExp = (player.actors[0][0].stats[9] + 2)
                                * (player.actors[0][0].stats[9] + 1) * player.expFactor;
                    }

                    // Row 0 keeps the values before the level-up and row 1 the values after, so
                    // both can be shown side by side.
                    player.canvas.screen.levelUpStats[0][0] = player.actors[0][0].stats[6];
                    player.canvas.screen.levelUpStats[0][1] = player.actors[0][0].stats[8];
                    player.canvas.screen.levelUpStats[0][2] = player.canvas.screen.bonusPoints[0];
                    player.canvas.screen.levelUpStats[0][3] = player.canvas.screen.bonusPoints[1];
                    // Tier is 1 for levels 0-9, 2 for 10-19, 3 for 20-29 and 4 from 30 on, so
                    // gains[2] is 3, 6, 9 or 12.
                    if (player.actors[0][0].stats[9] <= 30) {
                        player.levelTier = player.actors[0][0].stats[9] / 10 + 1;
                    } else {
                        player.levelTier = 4;
                    }
                    // nextInt() % 2 can be -1, so abs is needed to keep the roll at 0 or 1, giving
                    // a gain of 1 or 2.
                    player.roll = Math.abs(player.random.nextInt() % 2);

                    player.gains[0] = player.roll + 1;
                    player.roll = Math.abs(player.random.nextInt() % 2);

                    player.gains[1] = player.roll + 1;
                    player.gains[2] = player.levelTier * 3;

                    player.actors[0][0].base[1] += player.gains[0];
                    player.actors[0][0].base[2] += player.gains[1];
                    player.actors[0][0].stats[8] += player.gains[2];
                    // Shift binds looser than +, so the whole sum is multiplied by 8: 10 + 5 + 0
                    // gives 120. The result is capped at 9999 below.
                    player.actors[0][0].stats[6] = player.actors[0][0].base[1]
                            + player.actors[40 + player.equipIndex][0].base[1] + player.bonus[0] << 3;
                    if (player.actors[0][0].stats[6] >= 10000) {
                        player.actors[0][0].stats[6] = 9999;
                    }
                    player.actors[0][0].stats[9]++;
                    player.applyStats();

                    player.updateStats();
                    player.canvas.screen.levelUpStats[1][0] = player.actors[0][0].stats[6];
                    player.canvas.screen.levelUpStats[1][1] = player.actors[0][0].stats[8];
                    player.canvas.screen.levelUpStats[1][2] = player.canvas.screen.bonusPoints[0];
                    player.canvas.screen.levelUpStats[1][3] = player.canvas.screen.bonusPoints[1];
                }
                // Auto-use potions when the values at stats[5] or stats[7] run low
                if (canvas.autoPotion != 0) {
                    GameModel owner;
                    // Fires only while stats[5] is above zero and at most a fifth of stats[6].
                    // With potionRate 3 and stats[6] 500, one potion adds 150.
                    if ((owner = canvas.model).actors[0][0].stats[5] > 0
                            && owner.actors[0][0].stats[5]
                                    <= owner.actors[0][0].stats[6] / 5) {
                        if (owner.potions[0] > 0) {

                            owner.actors[0][0].stats[5] += owner.canvas.screen.potionRate
                                    * owner.actors[0][0].stats[6] / 10;

                            owner.potions[0]--;
                            // Popup x is offset by half of stats[3], and y is raised by stats[4]
                            // plus 15.
                            owner.canvas.popups.show(0,
                                    owner.actors[0][0].stats[11]
                                            + owner.actors[0][0].stats[3]
                                            / 2,
                                    owner.actors[0][0].stats[12]
                                            - owner.actors[0][0].stats[4]
                                            - 15);
                        }
                        // Runs whenever the threshold is met, even if no potion was left.
                        owner.canvas.screen.refreshStatus();
                    }
                    // This check has no above-zero condition, and its threshold is a tenth of
                    // stats[8].
                    if (owner.actors[0][0].stats[7] <= owner.actors[0][0].stats[8] / 10) {
                        if (owner.potions[1] > 0) {
                            owner.actors[0][0].stats[7] += owner.canvas.screen.potionRate
                                    * owner.actors[0][0].stats[8] / 10;
                            owner.potions[1]--;
                            owner.canvas.popups.show(1,
                                    owner.actors[0][0].stats[11]
                                            + owner.actors[0][0].stats[3] / 2,
                                    owner.actors[0][0].stats[12]
                                            - owner.actors[0][0].stats[4] - 15);
                        }
                        owner.canvas.screen.refreshStatus();
                    }
                }
                break;
            }
            default:
                break;
        }
        gameModel.tick();
    }

}
