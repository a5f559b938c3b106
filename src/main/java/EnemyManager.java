/*
 * Turns character state into hit feedback and loot. Each update spawns pooled hit effects and
 * rising numbers where state[29] exceeds state[5] or hitKind is 13. It also rolls weighted drops
 * for enemies whose state[5] reaches zero, moves dropped and placed items through falling,
 * resting, blinking and pickup, and on canvas.level 0 advances NPC animations. loadImages,
 * initSprites, loadResources and loadNpcs fill the images, tables and pools that update and the
 * draw methods index, so they must run first. update also writes character flags,
 * canvas.flashTimer and world.exp. draw, drawEffects, drawNpcs and drawSlots render the arrays
 * update leaves, using setFacing and setClip as scratch.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Fixed pools bound everything in flight: 15 effect slots, 10 popups, 9 drop-pool items, 3 HUD
 * slots and 2 floating icons. When a pool is full the new entry is dropped, with two exceptions:
 * HUD slots overwrite in turn, and the drain and luck effect flags wait for the next update.
 */
public final class EnemyManager {
    private byte popupRiseVelocity = -21;          // initial vertical velocity of damage numbers
    private byte jitterRange = 6;        // random horizontal jitter range
    private byte accelStep = 4;          // velocity ramp step
    private byte driftDecay = 1;         // velocity decay per tick
    private byte zeroPopupVelocity = -4;
    /**
     * A falling drop starts at velocityStep (3) px per update and gains 3 more each update while
     * below velocityCap, so it falls 3, 6, 9, then 12 px per update and stays at 12.
     */
    private byte velocityCap = 12;
    private byte hitDuration = 4;
    private byte velocityStep = 3;
    private int itemRestDuration = 300;
    private int itemBlinkDuration = 30;

    // ── Collaborators ────────────────────────────────────────────────────────
    GameView canvas;
    /**
     * Supplies mapRows, mapCols, curMapIndex, curGrid and stageType, which the landing check reads
     * to find solid tiles under a falling drop.
     */
    private Camera stage;

    // ── Animation ────────────────────────────────────────────────────────────
    int nearestNpcType = -1;
    /**
     * Each item has a 20 x 20 box in slots[2] and slots[3]. Pickup, landing and drop placement use
     * it, and draw adds spriteHeight to y before drawing the prop image.
     */
    private int spriteWidth = 20;
    private int spriteHeight = 20;
    private int[] throwPositions = new int[]{0, 0, 0, 0, 0};

    // ── Animation tables ─────────────────────────────────────────────────────
    int[][][] frameMap;
    /**
     * Together with frameMap, these alias AnimationTable's NPC arrays after loadNpcs and are
     * indexed by NPC type 0..6. animTimings[type][anim][frame] is {duration, pose}, and
     * animTable[type][pose] lists parts {frame, dx, dy, facing}. frameMap[type][frame] is a
     * rectangle whose entries 1..4 setClip reads.
     */
    int[][][][] animTable;
    int[][][][] animTimings;
    /**
     * One row per npcTable row: [0] current animation, [1] pose to draw, [2] update counter, [3]
     * frame within the animation. update and drawNpcs index it by npcTable row, so npcTable may
     * hold at most seven rows.
     */
    private int[][] npcAnimState = {
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}
    };
    /**
     * Extra x offset per NPC type for the icon drawNpcs places above the NPC; see the worked
     * example there.
     */
    private byte[] npcIconOffsets = {-8, 0, -5, 0, -3, -2, 10};
    /**
     * Tile edge in pixels. The landing check divides item coordinates by it to get grid rows and
     * columns, then multiplies back to snap the item.
     */
    private int tileSize = 16;
    /**
     * Inclusive range of layer-0 tile ids that stop a falling drop, reloaded from
     * world.solidTiles[3][stage type] at each landing check.
     */
    private int solidTileMin;
    private int solidTileMax;
    /**
     * Velocity written by setMoveVector, which the caller copies into an item's slots[5] and
     * slots[6] right after the call.
     */
    private int moveDx;
    private int moveDy;
    /**
     * drawNumber scratch: the number of digits and the power of ten reached while counting them.
     */
    private int digitCount = 1;
    private int digitScale = 1;

    // ── Render scratch ───────────────────────────────────────────────────────
    int flipMode;
    /**
     * Draw scratch: setClip copies a frame rectangle into these and setFacing sets flipMode. Both
     * are written just before each drawRegion call that reads them.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;

    // ── Helpers ──────────────────────────────────────────────────────────────
    private Camera3 loader;
    /**
     * Holds the pak text and the parsed NPC frame, pose and animation arrays that loadNpcs fills
     * and this class aliases.
     */
    private AnimationTable npcData;
    /**
     * Single source for drop rolls, item amounts, effect variants and popup drift. Except for the
     * sparkle timer, values are taken as Math.abs(nextInt() % n), which gives 0..n-1.
     */
    private Random random = new Random();
    // floating item icons: image, x, y, timer
    private int[][] floatingIcons = {{-1, 0, 0, 0}, {-1, 0, 0, 0}};
    /**
     * Number of drops per death: 4 for types below 6, 1 for types 6..32 and 2 for type 33.
     * droppedItemId holds the id of the current roll.
     */
    private int dropCount = 0;
    private int droppedItemId;
    /**
     * rollDrop scratch: after a roll, randomRoll holds the chosen group index (or -1) and roll
     * holds the chosen entry index.
     */
    private int roll = 0;
    private int randomRoll;
    /**
     * Per row, the percent weight of each drop group; loadResources reads it once, above level 0
     * only.
     */
    short[][] dropWeights;
    /**
     * dropTables[row][group][0] lists item ids and [1] their percent weights; loadResources reads
     * it once, above level 0 only.
     */
    short[][][][] dropTables;
    // default drops: item ids and percent weights
    private short[][] defaultDrops = {{0, 1, 48}, {10, 10, 30}};
    // x, y, visible flag, npc type
    int[][] npcTable;

    // ── Images ───────────────────────────────────────────────────────────────
    Image[]   propImages;
    /**
     * Five images: 0 and 1 alternate as the item glint, and 2..4 form the pickup burst. Loaded
     * only when canvas.level is not 0.
     */
    Image[]   elfImages;
    /**
     * Eight effect images: 0..4 are the sheets that frameTable cuts for effect states 0..4, and
     * 5..7 are the whole images the state-5 sparkle draws. Loaded only when canvas.level is not 0.
     */
    Image[]   jidaImages;
    /**
     * One sheet per NPC type 0..6, cut with frameMap; loaded by loadNpcs on level 0.
     */
    Image[]   npcImages;
    /**
     * Twelve images. 0..5 are drawn above NPCs of types 0..5, and 6..11 serve as the icon for the
     * NPC the player stands near, at index type + 6.
     */
    Image[]   npcDicpImages;
    /**
     * Loaded by loadResources on level 0 only; drawSpecialIcon draws nothing while it is null.
     */
    Image     npcImage7;
    /**
     * Six images: 0..2 are the digit sheets sized by digitCellSizes, 3 is the prefix before a
     * player number, and 4 and 5 are the labels drawn left of a number.
     */
    private Image[] npcMennumImages;
    // digit cell sizes for the number sheets
    private int[][] digitCellSizes = {{10, 14}, {14, 19}, {7, 11}};

    // ── Item sprites ──────────────────────────────────────────────────────────
    Unit[] sprites;
    /**
     * Frame rectangles per effect state: frameTable[state][frame] is {0, x, y, w, h} inside
     * jidaImages[state], and setClip reads entries 1..4.
     */
    int[][][] frameTable = {
        {
            {0, 4, 0, 30, 12},
            {0, 0, 13, 39, 4},
            {0, 0, 36, 51, 6},
            {0, 0, 17, 45, 19},
            {0, 4, 0, 25, 12},
            {0, 51, 0, 92, 62},
            {0, 53, 0, 79, 62}
        },
        {
            {0, 0, 0, 24, 14},
            {0, 0, 15, 32, 15},
            {0, 7, 30, 3, 3},
            {0, 0, 34, 15, 10},
            {0, 16, 30, 16, 14}
        },
        {
            {0, 0, 11, 24, 25},
            {0, 24, 0, 32, 37},
            {0, 5, 3, 7, 4}
        },
        {
            {0, 0, 2, 17, 14},
            {0, 19, 3, 18, 12},
            {0, 0, 17, 9, 10},
            {0, 10, 16, 13, 12},
            {0, 25, 17, 14, 11},
            {0, 39, 0, 36, 31},
            {0, 75, 0, 35, 28}
        },
        {
            {0, 0, 0, 41, 22},
            {0, 0, 23, 26, 21},
            {0, 26, 22, 8, 12},
            {0, 34, 22, 7, 14},
            {0, 26, 36, 5, 3},
            {0, 34, 36, 2, 4},
            {0, 39, 36, 2, 8}
        }
    };
    /**
     * Poses per effect state: animationFrames[state][pose] is a list of parts {frameTable index,
     * dx, dy, facing code}. drawEffects draws each part at the effect position plus (dx, dy) and
     * passes the facing code to setFacing.
     */
    short[][][][] animationFrames = {
        {
            {{0, -18, -36, 4}, {0, 9, -5, 7}, {3, -46, 0, 0}, {1, -34, -15, 0}, {0, 5, -26, 0}, {0, -12, -2, 5}, {5, -92, -66, 0}, {5, 0, -96, 1}, {5, 0, -4, 2}, {5, -92, -4, 6}},
            {{0, -58, -56, 4}, {0, -28, 48, 7}, {3, 36, -39, 0}, {1, 28, -16, 0}, {0, -70, 17, 0}, {0, 31, 33, 1}, {0, 8, -58, 7}, {3, -64, -19, 4}, {4, 26, 7, 6}},
            {{0, -86, -68, 4}, {0, -40, 84, 7}, {1, 80, -16, 0}, {3, 64, -51, 0}, {0, -143, 55, 0}, {0, 62, 88, 1}, {0, 31, -98, 5}, {3, -117, -46, 6}, {0, 77, 32, 6}},
            {{3, -22, -54, 1}, {2, -44, -4, 0}, {0, -24, -12, 6}, {1, -3, -4, 0}, {3, -1, -20, 0}, {3, 5, 2, 1}, {0, 0, -32, 7}, {0, -8, -18, 5}, {0, -16, -8, 0}, {6, -79, -62, 0}, {6, -79, 0, 6}, {6, 0, -61, 4}, {6, 0, 0, 7}},
            {{2, -105, -4, 0}, {0, -50, -28, 6}, {1, 61, -4, 0}, {3, 20, 16, 1}, {0, 20, -72, 7}, {0, -36, 34, 5}, {3, 42, -36, 0}, {0, -36, 0, 0}, {3, -44, -110, 1}},
            {{3, -58, -148, 1}, {0, -66, -40, 6}, {1, 87, -4, 0}, {3, 28, 36, 1}, {0, 25, -79, 7}, {0, -41, 40, 5}, {3, 55, -46, 0}, {0, -54, 8, 0}, {2, -143, -5, 0}},
            {{3, -40, -3, 0}, {0, -19, -9, 4}, {1, -37, -2, 0}, {0, 5, -14, 0}, {3, -24, 11, 5}, {3, -9, 7, 6}, {1, 5, -14, 1}, {2, 2, 3, 0}, {6, 0, -79, 1}, {6, -79, -62, 0}, {5, -62, 0, 3}, {6, 0, 0, 2}},
            {{3, -94, 15, 0}, {0, -66, -28, 4}, {1, -78, -2, 0}, {0, 25, -22, 0}, {3, -41, 49, 5}, {3, 36, 32, 4}, {1, 5, -68, 1}, {2, 48, 3, 0}, {0, 5, 24, 1}},
            {{0, -94, -40, 4}, {1, -102, -2, 0}, {3, -56, 84, 5}, {0, 45, -31, 0}, {3, -136, 36, 0}, {3, 79, 52, 4}, {1, 5, -120, 1}, {2, 86, 3, 0}, {4, 40, 84, 1}}
        },
        {
            {{0, -18, -8, 0}, {4, 6, -7, 0}},
            {{1, -16, -9, 0}, {2, -9, 6, 0}},
            {{3, -8, -5, 0}}
        },
        {
            {{0, 0, -25, 0}, {0, 0, 0, 1}, {0, -24, -1, 2}, {0, -25, -25, 3}},
            {{1, 0, -37, 0}, {1, 0, 0, 1}, {1, -32, 0, 2}, {1, -37, -32, 3}},
            {{2, -4, -2, 0}}
        },
        {
            {{0, -19, -38, 0}, {1, 19, -34, 0}, {4, 10, -9, 0}, {3, -12, 25, 0}, {4, -4, -21, 0}, {0, 14, 14, 1}, {2, 29, 1, 0}, {3, 1, -1, 0}, {1, -24, -10, 2}, {4, -12, 9, 0}, {2, -29, -7, 0}, {1, -39, 7, 2}, {5, -7, -78, 0}, {6, 43, -35, 0}},
            {{0, 11, -36, 0}, {1, -15, -41, 4}, {4, 1, 16, 0}, {3, -14, 38, 0}, {4, 30, -22, 0}, {0, 10, 30, 1}, {2, 33, 4, 0}, {3, 16, 13, 0}, {1, -36, -27, 2}, {4, -20, -8, 0}, {2, -46, -11, 0}, {3, -40, 10, 0}},
            {{0, -35, -59, 0}, {1, 45, -62, 0}, {4, 44, -30, 0}, {3, -23, 54, 0}, {4, 19, -43, 0}, {0, 43, 40, 1}, {2, 63, 13, 0}, {3, 18, 36, 0}, {1, -45, -26, 2}, {4, -37, 38, 0}, {2, -58, -22, 0}, {1, -69, 10, 2}, {5, -7, -78, 0}, {6, 43, -35, 0}},
            {{5, -7, -78, 0}, {6, 43, -35, 0}}
        },
        {
            {{0, -30, -12, 0}, {1, 17, -55, 0}, {2, -19, -16, 0}, {3, -1, 5, 0}, {4, -7, -13, 0}, {5, 2, -33, 0}},
            {{0, -30, -8, 0}, {2, -20, -31, 0}, {3, 1, -24, 0}, {4, -9, -23, 0}, {5, 2, -41, 0}, {3, -20, -1, 0}, {6, -19, -36, 0}, {5, -7, -21, 0}, {6, 4, -12, 0}},
            {{0, -30, -4, 0}, {1, 17, -55, 0}, {3, 1, -30, 0}, {6, -16, -37, 0}, {6, 4, -19, 0}, {2, -11, -2, 0}, {6, -10, 9, 0}, {4, -1, -41, 0}, {6, 1, -48, 0}},
            {{0, -30, -10, 0}, {1, 17, -55, 0}, {3, -19, -53, 0}, {6, -9, -45, 0}, {2, -11, -34, 0}, {6, -9, -23, 0}, {4, -1, -54, 0}, {6, 1, -59, 0}},
            {{0, -30, -4, 0}, {1, 17, -55, 0}, {3, 2, -25, 0}, {6, -12, -38, 0}, {6, 5, -12, 0}, {2, -23, -21, 0}, {6, -22, -10, 0}, {4, -6, -3, 0}, {6, -4, -10, 0}},
            {{0, -30, -10, 0}, {1, 17, -55, 0}, {3, -27, -58, 0}, {6, -21, -33, 0}, {2, -2, -20, 0}, {6, 0, -9, 0}, {4, -10, -31, 0}, {6, -7, -38, 0}}
        }
    };
    /**
     * Frame lists per effect state and variant, each frame being {duration, pose}. The variant
     * count bounds effectStates[5]: three for state 0, two for state 2, and one for states 1, 3
     * and 4.
     */
    private short[][][][] animationSequences = {
        {{{2, 3}, {1, 4}, {1, 5}}, {{2, 6}, {1, 7}, {1, 8}}, {{2, 0}, {1, 1}, {1, 2}}},
        {{{2, 0}, {1, 1}, {1, 2}}},
        {{{3, 0}, {2, 2}, {3, 0}}, {{2, 1}, {1, 2}}},
        {{{2, 2}, {1, 3}, {1, 2}, {1, 1}, {1, 0}}},
        {{{2, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}}}
    };
    private int[] sparkleFrameDurations = {2, 3, 2};  // frame durations for effect state 5
    // effect slots: state, frame, timer, x, y, variant; state 20 = free
    int[][] effectStates = {
        {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0},
        {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0},
        {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0},
        {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0},
        {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}, {20, 0, 0, 0, 0, 0}
    };

    // ── Item slots ───────────────────────────────────────────────────────────
    int[] slotItems = {-1, -1, -1};
    /**
     * HUD slots written by addSlotItem. slotItems holds the item id, id + 100 for a refused
     * pickup, or -1 when empty; slotTimers counts updates since the write and slotCounts holds the
     * amount. update empties a slot after slotLifetime (20) updates.
     */
    private int[] slotTimers = {0, 0, 0};
    private int[] slotCounts = {0, 0, 0};
    /**
     * Next slot addSlotItem overwrites once all three are in use.
     */
    private int slotCursor = 0;
    private int slotLifetime = 20;

    // ── Damage number popups ──────────────────────────────────────────────────
    //  slots: 0=x 1=y 2=width 4=frameCounter 5=xVel 6=yVel; amount = damage shown
    Unit[] hitSprites;
    /**
     * Drift scratch for enemy popups: the random part of the sideways speed, and the side the next
     * popup drifts to. jitterSign flips after each enemy popup with a non-zero amount.
     */
    private int jitter;
    private boolean jitterSign;

    /**
     * Keeps the view and camera and builds the NPC AnimationTable around a new Camera3. Images,
     * tables and pools are loaded later by the load methods.
     */
    public EnemyManager(GameView canvas, Camera stage) {
        this.canvas = canvas;
        this.stage  = stage;
        this.npcData = new AnimationTable(loader = new Camera3());
    }

    // ── Resource loading ─────────────────────────────────────────────────────

    public final void loadImages() {
        // Props 0..48 are indexed by item kind when drawn. Each group loads once while its array
        // is null; a failed image leaves a null entry and the loop moves on to the next.
        if (null == propImages) {
            propImages = new Image[49];
            for (int i = 0; i < propImages.length; i++) {
                try {
                    propImages[i] = Image.createImage(new StringBuffer().append("/Prop/").append(i).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Glint and effect images are skipped on level 0 and load once on other levels.
        if (elfImages == null && canvas.level != 0) {
            elfImages = new Image[5];
            for (int i = 0; i < elfImages.length; i++) {
                try {
                    elfImages[i] = Image.createImage(new StringBuffer().append("/elfImg/").append(i).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (jidaImages == null && canvas.level != 0) {
            jidaImages = new Image[8];
            for (int i = 0; i < jidaImages.length; i++) {
                try {
                    jidaImages[i] = Image.createImage(new StringBuffer().append("/jida/").append(i).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The ten popups are created once, but every call resets each to phase 0, which removes
        // any number still in flight.
        if (null == hitSprites) {
            hitSprites = new Unit[10];
            for (int i = 0; i < hitSprites.length; i++) {
                hitSprites[i] = new Unit();
            }
        }
        for (int i = 0; i < hitSprites.length; i++) {
            hitSprites[i].phase = 0;
        }
    }

    /**
     * Rebuilds the item pool for a level from spriteInfo rows, reading column 0 as kind, 2 as x
     * and 3 as bottom y. Placed items take entries 0..length - 1 in state 1, and the last nine
     * entries form the drop pool. A null spriteInfo gives a ten-entry array with no placed items.
     * Both floating icons are cleared either way.
     */
    public final void initSprites(int[][] spriteInfo) {
        if (spriteInfo != null) {
            sprites = new Unit[spriteInfo.length + 10];
            for (int i = 0; i < spriteInfo.length; i++) {
                if (sprites[i] == null) {
                    sprites[i] = new Unit();
                    sprites[i].kind = spriteInfo[i][0];
                    if (sprites[i].kind >= 48) {
                        // Kinds 48 and up get an amount of 1..10: nextInt() % 10 lies in -9..9,
                        // its absolute value in 0..9, plus one.
                        sprites[i].amount = Math.abs(random.nextInt() % 10) + 1;
                    } else {
                        sprites[i].amount = 1;
                    }
                    sprites[i].phase = 1;
                    sprites[i].slots[4] = 0;
                    sprites[i].slots[2] = spriteWidth;
                    sprites[i].slots[3] = spriteHeight;
                    sprites[i].slots[0] = spriteInfo[i][2];
                    // spriteInfo gives the bottom edge, so the height is subtracted to store the
                    // top. Example: bottom 200 gives y 180.
                    sprites[i].slots[1] = spriteInfo[i][3] - sprites[i].slots[3];
                }
            }
            for (int i = sprites.length - 9; i < sprites.length; i++) {
                if (sprites[i] == null) {
                    sprites[i] = new Unit();
                }
            }
        } else {
            sprites = new Unit[10];
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == null) {
                    sprites[i] = new Unit();
                }
            }
        }
        floatingIcons[0][0] = -1;
        floatingIcons[1][0] = -1;
    }

    public final void loadResources() {
        // Drop tables load once and only above level 0. While they are null, rollDrop can still
        // return ids from the default table and otherwise returns -1.
        if (canvas.level > 0) {
            if (dropTables == null) {
                dropTables = new ResourceReader(getClass().getResourceAsStream("/uinum/randporpid.txt")).readTables();
            }
            if (dropWeights == null) {
                dropWeights = new ResourceReader(getClass().getResourceAsStream("/uinum/randporplist.txt")).readWeights();
            }
        }
        if (canvas.level == 0 && npcImage7 == null) {
            try {
                npcImage7 = Image.createImage("/npcimg/7.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (npcMennumImages == null && canvas.level != 0) {
            npcMennumImages = new Image[6];
            for (int i = 0; i < npcMennumImages.length; i++) {
                try {
                    npcMennumImages[i] = Image.createImage(new StringBuffer().append("/npcmennum/").append(i).append(".png").toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every call frees all 15 effect slots by setting state 20, so effects still playing are
        // cut off.
        if (effectStates != null) {
            for (int i = 0; i < effectStates.length; i++) {
                effectStates[i][0] = 20;
            }
        }
    }

    public final void loadNpcs(int[][] npcTable) {
        // Only canvas.level 0 has NPCs; on other levels the call leaves npcTable and the NPC
        // arrays as they were.
        if (canvas.level == 0) {
            this.npcTable = npcTable;
            AnimationTable table = this.npcData;
            // Three text files per NPC type sit at i * 3, i * 3 + 1 and i * 3 + 2, in the order
            // the parse calls below read them: frames, poses, animations.
            String[] paths = new String[21];
            for (int i = 0; i < 7; i++) {
                paths[i * 3] = new StringBuffer().append("/npc/npc").append(i).append("_0.txt").toString();
                paths[i * 3 + 1] = new StringBuffer().append("/npc/npc").append(i).append("_1.txt").toString();
                paths[i * 3 + 2] = new StringBuffer().append("/npc/npc").append(i).append("_2.txt").toString();
            }
            if (table.textData == null) {
                table.textData = AnimationTable.loadPak("/Sprite/npctxt.pak", paths);
            }
            if (table.npcFrames == null) {
                table.npcFrames = new int[7][][];
                table.npcPoses = new int[7][][][];
                table.npcAnimations = new int[7][][][];
            }
            // Types already parsed are kept. Each text entry is nulled right after parsing, and
            // the whole array after the loop, so only the parsed arrays stay referenced.
            for (int i = 0; i < 7; i++) {
                if (table.npcFrames[i] == null) {
                    table.npcFrames[i] = Camera3.parseFrames(table.textData[i * 3]);
                    table.textData[i * 3] = null;
                    table.npcPoses[i] = Camera3.parseFrameTable(table.textData[i * 3 + 1]);
                    table.textData[i * 3 + 1] = null;
                    table.npcAnimations[i] = Camera3.parseFrameTable(table.textData[i * 3 + 2]);
                    table.textData[i * 3 + 2] = null;
                }
            }
            table.textData = null;
            // The three fields share the table's arrays by reference, so update and drawNpcs read
            // exactly what was parsed.
            this.frameMap = table.npcFrames;
            this.animTable = table.npcPoses;
            this.animTimings = table.npcAnimations;
            if (npcImages == null) {
                npcImages = new Image[7];
                for (int i = 0; i < npcImages.length; i++) {
                    try {
                        npcImages[i] = Image.createImage(new StringBuffer().append("/npcimg/").append(i).append(".png").toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (npcDicpImages == null) {
                npcDicpImages = new Image[12];
                for (int i = 0; i < npcDicpImages.length; i++) {
                    try {
                        npcDicpImages[i] = Image.createImage(new StringBuffer().append("/npcdicp/").append(i).append(".png").toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Every NPC restarts at animation 0, frame 0, with a zero counter.
            for (int i = 0; i < npcAnimState.length; i++) {
                for (int j = 0; j < npcAnimState[i].length; j++) {
                    npcAnimState[i][j] = 0;
                }
            }
        }
    }

    // ── Effects / pickups ────────────────────────────────────────────────────

    public final void addFloatingIcon(int imgIdx, int x, int y) {
        // Takes the first of the two slots whose image index is -1; with both busy the request is
        // ignored. update then moves the icon and frees the slot after 25 updates.
        for (int i = 0; i < floatingIcons.length; i++) {
            if (floatingIcons[i][0] == -1) {
                floatingIcons[i][0] = imgIdx;
                floatingIcons[i][1] = x;
                floatingIcons[i][2] = y;
                floatingIcons[i][3] = 0;
                break;
            }
        }
    }

    /**
     * Fills the first empty HUD slot and resets slotCursor to 0. With all three in use it
     * overwrites slot slotCursor and advances the cursor 0, 1, 2, 0. Example: after slot 2 was the
     * last one filled, the next three items replace slots 0, 1 and 2 in turn.
     */
    private void addSlotItem(int item, int amount) {
        if (slotItems[0] == -1) {
            slotItems[0] = item;
            slotTimers[0] = 0;
            slotCounts[0] = amount;
            slotCursor = 0;
        } else if (slotItems[1] == -1) {
            slotItems[1] = item;
            slotTimers[1] = 0;
            slotCounts[1] = amount;
            slotCursor = 0;
        } else if (slotItems[2] == -1) {
            slotItems[2] = item;
            slotTimers[2] = 0;
            slotCounts[2] = amount;
            slotCursor = 0;
        } else {
            slotItems[slotCursor] = item;
            slotTimers[slotCursor] = 0;
            slotCounts[slotCursor] = amount;
            slotCursor++;
            slotCursor %= 3;
        }
    }

    // ── Per-frame update ─────────────────────────────────────────────────────

    public final void update(World world) {
        // Spawning effects and popups needs hitSprites from loadImages; the effect, item and NPC
        // steps after this block have their own checks.
        if (hitSprites != null) {
            for (int i = 0; i < 1; i++) {
                if (world.characters[0] != null) {
                    // This class never writes state[29] or state[5], so an effect and a popup are
                    // spawned on every update for as long as the difference lasts.
                    for (int entityIdx = 0; entityIdx < world.characters[0].length; entityIdx++) {
                        // drainEffect spawns a state-3 effect and luckEffect a state-4 effect above
                        // the player. A slot is free at state 15 or more. A flag is cleared only
                        // when a free slot is found, so with all 15 busy it is retried on the next
                        // update.
                        if (world.characters[0][entityIdx].drainEffect) {
                            for (int slot = 0; slot < effectStates.length; slot++) {
                                if (effectStates[slot][0] >= 15) {
                                    world.characters[0][entityIdx].drainEffect = false;
                                    effectStates[slot][0] = 3;
                                    effectStates[slot][1] = 0;
                                    effectStates[slot][2] = 0;
                                    // Effect x is state[11] - 20 plus 60 for each unit of
                                    // state[2]. Example: state[11] 100 gives 80 with state[2] 0
                                    // and 140 with state[2] 1. The drain effect sits 65 px above
                                    // state[12] and the luck effect 85 px above.
                                    effectStates[slot][3] = world.characters[0][entityIdx].state[11] - 20 + world.characters[0][entityIdx].state[2] * 60;
                                    effectStates[slot][4] = world.characters[0][entityIdx].state[12] - 65;
                                    effectStates[slot][5] = 0;
                                    break;
                                }
                            }
                        }
                        if (world.characters[0][entityIdx].luckEffect) {
                            for (int slot = 0; slot < effectStates.length; slot++) {
                                if (effectStates[slot][0] >= 15) {
                                    world.characters[0][entityIdx].luckEffect = false;
                                    effectStates[slot][0] = 4;
                                    effectStates[slot][1] = 0;
                                    effectStates[slot][2] = 0;
                                    effectStates[slot][3] = world.characters[0][entityIdx].state[11] - 20 + world.characters[0][entityIdx].state[2] * 60;
                                    effectStates[slot][4] = world.characters[0][entityIdx].state[12] - 85;
                                    effectStates[slot][5] = 0;
                                    break;
                                }
                            }
                        }
                        // state[29] above state[5]: damage taken, the difference is shown as a number
                        if (world.characters[0][entityIdx].state[29] > world.characters[0][entityIdx].state[5] || world.characters[0][entityIdx].hitKind == 13) {
                            for (int slot = 0; slot < effectStates.length; slot++) {
                                // Each free slot is also tested for actual damage, so hitKind 13
                                // alone spawns no effect. A timers[17] value of 58 or more picks
                                // state 2 over state 1.
                                if (effectStates[slot][0] >= 15 && world.characters[0][entityIdx].state[29] > world.characters[0][entityIdx].state[5]) {
                                    if (world.characters[0][entityIdx].timers[17] >= 58) {
                                        effectStates[slot][0] = 2;
                                    } else {
                                        effectStates[slot][0] = 1;
                                    }
                                    effectStates[slot][1] = 0;
                                    effectStates[slot][2] = 0;
                                    // Centred on the collision box's top edge: x is the midpoint
                                    // of collisionBox[0] and [2], and y is collisionBox[1].
                                    // Example: a box from x 40 to 80 gives x 60.
                                    effectStates[slot][3] = (world.characters[0][entityIdx].collisionBox[0] + world.characters[0][entityIdx].collisionBox[2]) / 2;
                                    effectStates[slot][4] = world.characters[0][entityIdx].collisionBox[1];
                                    // Only state 2 has two variants, so its variant is a random 0
                                    // or 1; the state-1 effect always uses variant 0.
                                    if (effectStates[slot][0] == 2 && animationSequences[effectStates[slot][0]].length > 1) {
                                        effectStates[slot][5] = Math.abs(random.nextInt() % 2);
                                    } else {
                                        effectStates[slot][5] = 0;
                                    }
                                    break;
                                }
                            }
                            // A popup slot is free at phase 0, and with all ten busy no number
                            // appears. A zero difference (hitKind 13 alone) rises at
                            // zeroPopupVelocity with no sideways drift.
                            for (int slot = 0; slot < hitSprites.length; slot++) {
                                if (hitSprites[slot].phase == 0) {
                                    hitSprites[slot].phase = 2;
                                    // The popup starts at the character's x and half its height
                                    // above state[12], with the character's width in slots[2].
                                    // Example: state[12] 300 and state[4] 40 give y 280.
                                    hitSprites[slot].slots[0] = world.characters[0][entityIdx].state[11];
                                    hitSprites[slot].slots[2] = world.characters[0][entityIdx].state[3];
                                    hitSprites[slot].slots[1] = world.characters[0][entityIdx].state[12] - world.characters[0][entityIdx].state[4] / 2;
                                    // amount is zero or negative when hitKind 13 alone triggered.
                                    // The popup step below applies acceleration and drift only to
                                    // a positive amount.
                                    hitSprites[slot].amount = world.characters[0][entityIdx].state[29] - world.characters[0][entityIdx].state[5];
                                    if (hitSprites[slot].amount == 0) {
                                        hitSprites[slot].slots[6] = zeroPopupVelocity;
                                    } else {
                                        hitSprites[slot].slots[6] = popupRiseVelocity;
                                        hitSprites[slot].slots[5] = 0;
                                    }
                                    hitSprites[slot].slots[4] = 0;
                                    // kind 0 marks a player popup; draw gives it the small digit
                                    // sheet and a prefix image. Enemy popups keep their type
                                    // (1..33) here.
                                    hitSprites[slot].kind = 0;
                                    hitSprites[slot].largeDigits = false;
                                    hitSprites[slot].flipped = false;
                                    hitSprites[slot].paused = false;
                                    // The hitKind 13 marker is consumed here. Otherwise timers[15]
                                    // or timers[17] picks the label image drawn beside the number.
                                    if (world.characters[0][entityIdx].hitKind == 13) {
                                        world.characters[0][entityIdx].hitKind = 0;
                                    } else if (world.characters[0][entityIdx].timers[15] > 0) {
                                        hitSprites[slot].flipped = true;
                                        world.characters[0][entityIdx].hitKind = 0;
                                    } else if (world.characters[0][entityIdx].timers[17] > 0) {
                                        hitSprites[slot].paused = true;
                                        world.characters[0][entityIdx].hitKind = 0;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Enemy groups 1..33 use the same damage test as the player, but only for characters
            // in play.
            for (int entityType = 1; entityType < 34; entityType++) {
                if (world.characters[entityType] != null) {
                    for (int entityIdx = 0; entityIdx < world.characters[entityType].length; entityIdx++) {
                        if (world.characters[entityType][entityIdx].inPlay) {
                            if (world.characters[entityType][entityIdx].state[29] > world.characters[entityType][entityIdx].state[5] || world.characters[entityType][entityIdx].hitKind == 13) {
                                if (entityType < 34) {
                                    // The state-5 sparkle also fires for hitKind 13 alone. The
                                    // state-0 effect below needs actual damage.
                                    for (int slot = 0; slot < effectStates.length; slot++) {
                                        if (effectStates[slot][0] >= 15) {
                                            effectStates[slot][0] = 5;
                                            effectStates[slot][1] = 0;
                                            // 30 plus nextInt() % 20, which lies in -19..19, gives
                                            // the 11..49 start. The variant 0..6 picks one of the
                                            // seven sparkle layouts in drawEffects.
                                            effectStates[slot][2] = 30 + random.nextInt() % 20;
                                            effectStates[slot][3] = (world.characters[entityType][entityIdx].collisionBox[0] + world.characters[entityType][entityIdx].collisionBox[2]) / 2;
                                            effectStates[slot][4] = world.characters[entityType][entityIdx].collisionBox[1];
                                            effectStates[slot][5] = Math.abs(random.nextInt() % 7);
                                            break;
                                        }
                                    }
                                    for (int slot = 0; slot < effectStates.length; slot++) {
                                        if (effectStates[slot][0] >= 15 && world.characters[entityType][entityIdx].state[29] > world.characters[entityType][entityIdx].state[5]) {
                                            effectStates[slot][0] = 0;
                                            effectStates[slot][1] = 0;
                                            effectStates[slot][2] = 0;
                                            effectStates[slot][3] = (world.characters[entityType][entityIdx].collisionBox[0] + world.characters[entityType][entityIdx].collisionBox[2]) / 2;
                                            effectStates[slot][4] = world.characters[entityType][entityIdx].collisionBox[1];
                                            // State 0 has three variants, so its variant is a
                                            // random 0..2.
                                            if (effectStates[slot][0] == 0 && animationSequences[effectStates[slot][0]].length > 1) {
                                                effectStates[slot][5] = Math.abs(random.nextInt() % 3);
                                            } else {
                                                effectStates[slot][5] = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                for (int slot = 0; slot < hitSprites.length; slot++) {
                                    if (hitSprites[slot].phase == 0) {
                                        hitSprites[slot].phase = 2;
                                        hitSprites[slot].slots[0] = world.characters[entityType][entityIdx].state[11];
                                        hitSprites[slot].slots[2] = world.characters[entityType][entityIdx].state[3];
                                        hitSprites[slot].slots[1] = world.characters[entityType][entityIdx].state[12] - world.characters[entityType][entityIdx].state[4] / 2;
                                        hitSprites[slot].amount = world.characters[entityType][entityIdx].state[29] - world.characters[entityType][entityIdx].state[5];
                                        if (hitSprites[slot].amount == 0) {
                                            hitSprites[slot].slots[6] = zeroPopupVelocity;
                                        } else {
                                            hitSprites[slot].slots[6] = popupRiseVelocity;
                                            // Enemy numbers drift alternately right and left.
                                            // jitter 0..5 gives a starting sideways speed of 6..11
                                            // or -6..-11, which shrinks by driftDecay each tick.
                                            jitter = Math.abs(random.nextInt() % jitterRange);
                                            if (jitterSign) {
                                                hitSprites[slot].slots[5] = jitter + jitterRange;
                                            } else {
                                                hitSprites[slot].slots[5] = -jitterRange - jitter;
                                            }
                                            jitterSign = !jitterSign;
                                        }
                                        hitSprites[slot].slots[4] = 0;
                                        hitSprites[slot].kind = entityType;
                                        hitSprites[slot].largeDigits = false;
                                        hitSprites[slot].flipped = false;
                                        hitSprites[slot].paused = false;
                                        // For hitKind 7 or an armour break, the number uses the
                                        // large sheet (largeDigits) and armourBreak is cleared.
                                        // Otherwise the labels are chosen as for the player.
                                        if (world.characters[entityType][entityIdx].hitKind != 7 && !world.characters[entityType][entityIdx].armourBreak) {
                                            if (world.characters[entityType][entityIdx].hitKind == 13) {
                                                world.characters[entityType][entityIdx].hitKind = 0;
                                            } else if (world.characters[entityType][entityIdx].timers[15] > 0) {
                                                hitSprites[slot].flipped = true;
                                                world.characters[entityType][entityIdx].hitKind = 0;
                                            } else if (world.characters[entityType][entityIdx].timers[17] > 0) {
                                                hitSprites[slot].paused = true;
                                                world.characters[entityType][entityIdx].hitKind = 0;
                                            }
                                            break;
                                        }
                                        // This path clears hitKind whatever it was. The label path
                                        // above keeps hitKind unless it is 13 or a timer label was
                                        // chosen.
                                        world.characters[entityType][entityIdx].armourBreak = false;
                                        hitSprites[slot].largeDigits = true;
                                        world.characters[entityType][entityIdx].hitKind = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < hitSprites.length; i++) {
                if (hitSprites[i].phase == 2) {
                    // A damage popup starts at popupRiseVelocity (-21) and gains accelStep each
                    // tick. It rises 21, 17, 13, 9 and 5 px, 65 px in all, and is freed after
                    // hitDuration + 1 = 5 ticks. A zero popup rises 4 px per tick, 20 px in all.
                    hitSprites[i].slots[1] += hitSprites[i].slots[6];
                    if (hitSprites[i].amount > 0) {
                        // Example: a drift of 8 moves the number 8, 7, 6, 5 and 4 px over its five
                        // updates, 30 px in all.
                        hitSprites[i].slots[0] += hitSprites[i].slots[5];
                        // The cap of 24 is never reached during a popup's life: five steps of
                        // accelStep take -21 only to -1.
                        if (hitSprites[i].slots[6] < 24) {
                            hitSprites[i].slots[6] += accelStep;
                        }
                        // Sideways speed shrinks toward ±driftDecay and never crosses zero.
                        if (hitSprites[i].slots[5] > driftDecay) {
                            hitSprites[i].slots[5] -= driftDecay;
                        }
                        if (hitSprites[i].slots[5] < -driftDecay) {
                            hitSprites[i].slots[5] += driftDecay;
                        }
                    }
                    hitSprites[i].slots[4]++;
                    if (hitSprites[i].slots[4] > hitDuration) {
                        hitSprites[i].slots[4] = 0;
                        hitSprites[i].phase = 0;
                    }
                }
            }
        }
        // advance effect animations; free finished slots
        if (effectStates != null) {
            for (int i = 0; i < effectStates.length; i++) {
                if (effectStates[i][0] == 5) {
                    effectStates[i][2]++;
                    // For state 5 the timer starts at 11..49 and is never reset here, so it is
                    // already past every sparkleFrameDurations entry. The frame therefore advances
                    // every tick and the slot frees after three ticks. The same growing value is
                    // the spread offset that drawEffects uses for variants 5 and 6.
                    if (effectStates[i][2] >= sparkleFrameDurations[effectStates[i][1]]) {
                        effectStates[i][1]++;
                        if (effectStates[i][1] >= sparkleFrameDurations.length) {
                            effectStates[i][1] = 0;
                            effectStates[i][0] = 20;
                        }
                    }
                } else if (effectStates[i][0] < 15) {
                    // Other states keep one timer across all frames and compare it each update
                    // with the current frame's duration, since nothing in this step resets it.
                    // Example: state 0, variant 0 has durations 2, 1, 1, giving frame 1 at update
                    // 2, frame 2 at update 3, and a freed slot at update 4.
                    effectStates[i][2]++;
                    if (effectStates[i][2] >= animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][0]) {
                        effectStates[i][1]++;
                        if (effectStates[i][1] >= animationSequences[effectStates[i][0]][effectStates[i][5]].length) {
                            effectStates[i][1] = 0;
                            effectStates[i][0] = 20;
                        }
                    }
                }
            }
        }
        if (sprites != null) {
            // Types 2..32, except 15, drop loot once they are in play with state[5] at or below
            // zero.
            for (int entityType = 2; entityType < 33; entityType++) {
                if (world.characters[entityType] != null && entityType != 15) {
                    for (int entityIdx = 0; entityIdx < world.characters[entityType].length; entityIdx++) {
                        if (world.characters[entityType][entityIdx].inPlay && world.characters[entityType][entityIdx].state[5] <= 0) {
                            // enemies spawn loot on death
                            if (entityType < 6) {
                                // The flash starts only while deathFlashShown is false, and this
                                // code never clears the flag.
                                if (!this.canvas.deathFlashShown) {
                                    this.canvas.flashTimer = 20;
                                    this.canvas.deathFlashShown = true;
                                }
                            }
                            // Loot and experience wait until canvas.flashTimer reads zero. For
                            // types below 6 they therefore come only once the flash started above
                            // is back at zero.
                            if (!world.characters[entityType][entityIdx].active && this.canvas.flashTimer == 0) {
                                GameScreen hero = this.canvas.hero;
                                // When both conditions hold, world.exp grows by killExp[type -
                                // 2] scaled by sendStep as a percent, with integer division. With
                                // killExp 20 and timers[4] 25, a successful roll gives sendStep 125
                                // and adds 25; a failed roll adds 20. A successful roll also sets
                                // the player's luckEffect flag, which the next update turns into a
                                // state-4 effect.
                                if (hero.canvas.world.nextExp > 10 && hero.canvas.progress.stageState[9] >= 3) {
                                    if (hero.canvas.world.characters[40 + hero.canvas.world.hero][0].timers[4] > 0
                                            && hero.randomRange(0, 100) <= hero.canvas.world.characters[40 + hero.canvas.world.hero][0].timers[4]) {
                                        hero.sendStep = 100 + hero.canvas.world.characters[40 + hero.canvas.world.hero][0].timers[4];
                                        hero.canvas.world.characters[0][0].luckEffect = true;
                                    } else {
                                        hero.sendStep = 100;
                                    }
                                    hero.canvas.world.exp += hero.canvas.world.killExp[entityType - 2] * hero.sendStep / 100;
                                }
                                if (entityType < 6) {
                                    this.dropCount = 4;
                                } else {
                                    this.dropCount = 1;
                                }
                                // active is set before any drop is rolled, so each character
                                // awards loot and experience at most once.
                                world.characters[entityType][entityIdx].active = true;
                                for (int spawnStep = 0; spawnStep < this.dropCount; spawnStep++) {
                                    // rollDrop returns -1 for no drop; only ids 0..48, the range
                                    // of propImages, are spawned.
                                    this.droppedItemId = this.rollDrop(entityType, entityIdx);
                                    if (this.droppedItemId >= 0 && this.droppedItemId <= 48) {
                                        // Each drop takes the first free entry of the pool; with
                                        // all nine busy the drop is lost.
                                        for (int slot = this.sprites.length - 9; slot < this.sprites.length; slot++) {
                                            if (this.sprites[slot].phase == 0) {
                                                this.sprites[slot].kind = this.droppedItemId;
                                                if (this.sprites[slot].kind != -1 && this.sprites[slot].kind < 100) {
                                                    this.sprites[slot].slots[4] = 0;
                                                    if (this.sprites[slot].kind >= 48) {
                                                        this.sprites[slot].amount = Math.abs(this.random.nextInt() % 10) + 1;
                                                    } else {
                                                        this.sprites[slot].amount = 1;
                                                    }
                                                    this.sprites[slot].slots[2] = this.spriteWidth;
                                                    this.sprites[slot].slots[3] = this.spriteHeight;
                                                    // The drop is centred on the enemy, with its bottom
                                                    // half the enemy's height above state[12]. Example:
                                                    // state[11] 100 with width 40 gives x 110, and
                                                    // state[12] 300 with height 40 gives y 260.
                                                    this.sprites[slot].slots[0] = world.characters[entityType][entityIdx].state[11]
                                                            + (world.characters[entityType][entityIdx].state[3] - this.sprites[slot].slots[2]) / 2;
                                                    this.sprites[slot].slots[1] = world.characters[entityType][entityIdx].state[12]
                                                            - world.characters[entityType][entityIdx].state[4] / 2 - this.sprites[slot].slots[3];
                                                    this.sprites[slot].slots[5] = 0;
                                                    this.sprites[slot].slots[6] = 0;
                                                    if (entityType < 6) {
                                                        // Types below 6 throw their drops. State 6 flies
                                                        // toward the screen point at cameraX + 160, cameraY
                                                        // + 90 for 12 updates, then state 7 moves to
                                                        // throwPositions. slots[7] keeps spawnStep as the
                                                        // target index.
                                                        this.sprites[slot].phase = 6;
                                                        this.sprites[slot].slots[7] = spawnStep;
                                                        // throwPositions[0..3] hold the resting x of up to
                                                        // four thrown items and [4] their shared y, so
                                                        // spawnStep must stay below 4; dropCount is 4 on this
                                                        // path. Example: x = cameraX + 54, 118, 182, 246 and
                                                        // y = cameraY + 150. They are fixed in world
                                                        // coordinates at spawn time and do not follow the
                                                        // camera afterwards.
                                                        this.throwPositions[spawnStep] = this.canvas.viewport.cameraX + 64 * (spawnStep + 1) - this.spriteWidth / 2;
                                                        this.throwPositions[4] = this.canvas.viewport.cameraY + 120 + 30;
                                                        // Example: an item at (400, 250) with the camera at
                                                        // (300, 100) aims at (460, 190), giving moveDx 60 /
                                                        // 12 = 5 and moveDy -5.
                                                        this.setMoveVector(this.canvas.viewport.cameraX + 160, this.sprites[slot].slots[0], this.canvas.viewport.cameraY + 120 - 30, this.sprites[slot].slots[1], 12);
                                                        this.sprites[slot].slots[5] = this.moveDx;
                                                        this.sprites[slot].slots[6] = this.moveDy;
                                                        break;
                                                    } else {
                                                        // Other types drop where the enemy stood and fall,
                                                        // starting at velocityStep px per update.
                                                        this.sprites[slot].phase = 5;
                                                        this.sprites[slot].slots[6] = this.velocityStep;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // type 33: special enemy type
            if (world.characters[33] != null) {
                for (int entityIdx = 0; entityIdx < world.characters[33].length; entityIdx++) {
                    // Type 33 drops once, when state[1] is 5 and state[20] is 4. Unlike the loop
                    // above, state[5] and flashTimer play no part and no experience is awarded.
                    if (world.characters[33][entityIdx].inPlay && world.characters[33][entityIdx].state[1] == 5 && world.characters[33][entityIdx].state[20] == 4 && !world.characters[33][entityIdx].active) {
                        this.dropCount = 2;
                        world.characters[33][entityIdx].active = true;
                        for (int spawnStep = 0; spawnStep < this.dropCount; spawnStep++) {
                            // Each drop takes the first free pool slot. A roll of -1 leaves kind
                            // at -1 and phase at 0, so that slot stays free.
                            int slot = this.sprites.length - 9;
                            while (slot < this.sprites.length) {
                                if (this.sprites[slot].phase != 0) {
                                    slot++;
                                    continue;
                                }
                                // The character's state[9] is passed, so rollDrop reads row 31 +
                                // state[9].
                                this.sprites[slot].kind = this.rollDrop(33, world.characters[33][entityIdx].state[9]);
                                if (this.sprites[slot].kind != -1) {
                                    this.sprites[slot].phase = 5;
                                    this.sprites[slot].slots[4] = 0;
                                    if (this.sprites[slot].kind >= 48) {
                                        this.sprites[slot].amount = Math.abs(this.random.nextInt() % 10) + 1;
                                    } else {
                                        this.sprites[slot].amount = 1;
                                    }
                                    this.sprites[slot].slots[2] = this.spriteWidth;
                                    this.sprites[slot].slots[3] = this.spriteHeight;
                                    // The two drops sit half the character's width apart. Example:
                                    // state[11] 200 and state[3] 40 place them at x 200 and 220.
                                    this.sprites[slot].slots[0] = world.characters[33][entityIdx].state[11] + world.characters[33][entityIdx].state[3] / 2 * spawnStep;
                                    this.sprites[slot].slots[1] = world.characters[33][entityIdx].state[12];
                                    // With zero speed, the drop turns into a resting state-8 item
                                    // on its next update instead of falling.
                                    this.sprites[slot].slots[6] = 0;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // dropped items: pickup, falling, expiry and flight to the item slots
            Character player = world.characters[0][0];
            // Drop-pool states: 0 free, 2 pickup burst, 3 blinking before removal, 5 falling, 6
            // thrown out, 7 moving to its rest spot, 8 resting. Pickup tests only
            // world.characters[0][0].
            for (int i = this.sprites.length - 9; i < this.sprites.length; i++) {
                switch (this.sprites[i].phase) {
                    case 1:
                    case 3:
                    case 5:
                    case 8:
                        // Pickup needs the item on screen and touching the player. A falling drop
                        // is also ignored until slots[4] passes 4, which covers its first five
                        // updates.
                        if (this.sprites[i].slots[0] + this.sprites[i].slots[2] - this.canvas.viewport.cameraX >= 0 && this.sprites[i].slots[0] <= this.canvas.viewport.cameraX + this.canvas.viewport.viewWidth && this.sprites[i].slots[1] + this.sprites[i].slots[3] >= this.canvas.viewport.cameraY && this.sprites[i].slots[1] <= this.canvas.viewport.cameraY + this.canvas.viewport.viewHeight && (this.sprites[i].phase != 5 || this.sprites[i].slots[4] > 4) && EnemyManager.collides(i, player, this.sprites, 0, 0)) {
                            // Items below id 32 are refused when hero.usedCells + 1 exceeds
                            // hero.bagCapacity. Ids 0 and 1 are refused only while world.items
                            // for that id is below 1. A refused item stays where it is and id +
                            // 100 goes into a slot, again on every tick the player keeps touching
                            // it.
                            if (this.sprites[i].kind < 32 && this.canvas.hero.usedCells + 1 > this.canvas.hero.bagCapacity && (this.sprites[i].kind > 1 || this.sprites[i].kind <= 1 && this.canvas.world.items[this.sprites[i].kind] < 1)) {
                                this.addSlotItem(this.sprites[i].kind + 100, this.sprites[i].amount);
                            } else {
                                // An accepted item plays the pickup burst, fills a HUD slot, and
                                // goes to the hero through addSlot and addItemCount.
                                this.sprites[i].phase = 2;
                                this.sprites[i].slots[4] = 0;
                                this.addSlotItem(this.sprites[i].kind, this.sprites[i].amount);
                                this.canvas.hero.addSlot(this.sprites[i].kind, true);
                                this.canvas.hero.addItemCount(this.sprites[i].kind, this.sprites[i].amount);
                            }
                        }
                        if (this.sprites[i].phase == 3) {
                            this.sprites[i].slots[4]++;
                            if (this.sprites[i].slots[4] >= itemBlinkDuration) {
                                this.sprites[i].slots[4] = 0;
                                this.sprites[i].phase = 0;
                            }
                        }
                        // States 5 and 8 share this counter. After itemRestDuration (300) ticks the
                        // item goes to state 3 and blinks, and itemBlinkDuration (30) ticks later
                        // it is freed.
                        if (this.sprites[i].phase >= 5) {
                            this.sprites[i].slots[4]++;
                            if (this.sprites[i].slots[4] >= itemRestDuration) {
                                this.sprites[i].slots[4] = 0;
                                this.sprites[i].phase = 3;
                            }
                            // Only a state-5 item with non-zero speed falls; a state-5 item with
                            // zero speed becomes a resting state-8 item.
                            if (this.sprites[i].slots[6] != 0 && this.sprites[i].phase == 5) {
                                this.sprites[i].slots[1] += this.sprites[i].slots[6];
                                Unit unit = this.sprites[i];
                                // y is clamped at the top of the map, and an upward speed is
                                // cleared there.
                                if (unit.slots[1] < 0) {
                                    unit.slots[1] = 0;
                                    if (unit.slots[6] < 0) {
                                        unit.slots[6] = 0;
                                    }
                                }
                                // land on solid tiles
                                if (unit.slots[1] < this.stage.mapRows[this.stage.curMapIndex] * this.tileSize && unit.slots[6] >= 0) {
                                    this.solidTileMin = this.canvas.world.solidTiles[3][this.stage.stageType[this.canvas.level]][0];
                                    this.solidTileMax = this.canvas.world.solidTiles[3][this.stage.stageType[this.canvas.level]][1];
                                    // This is checked only while the item is still or moving down
                                    // and above the map's bottom row. A tile is solid when its
                                    // layer-0 id lies in [solidTileMin, solidTileMax] for this
                                    // stage type and the range start is not -1. Columns are inset 2
                                    // px: x 100 with width 20 scans columns from 102 / 16 = 6 up
                                    // to, but not including, 118 / 16 = 7. Rows are scanned
                                    // downward and every hit rewrites y, so the lowest solid row
                                    // under the item wins.
                                    for (int tileRow = unit.slots[1] / this.tileSize; tileRow <= (unit.slots[1] + unit.slots[3]) / this.tileSize; tileRow++) {
                                        if (tileRow >= 0 && tileRow < this.stage.mapRows[this.stage.curMapIndex]) {
                                            // A column outside the map is clamped to the first or
                                            // last column, so an item hanging off an edge tests
                                            // the edge column.
                                            for (int tileCol = (unit.slots[0] + 2) / this.tileSize; tileCol < (unit.slots[0] + unit.slots[2] - 2) / this.tileSize; tileCol++) {
                                                if (tileCol < 0) {
                                                    tileCol = 0;
                                                } else if (tileCol > this.stage.mapCols[this.stage.curMapIndex] - 1) {
                                                    tileCol = this.stage.mapCols[this.stage.curMapIndex] - 1;
                                                }
                                                if (this.canvas.world.solidTiles[3][this.stage.stageType[this.canvas.level]][0] != -1 && this.stage.curGrid[tileCol][tileRow][0] != -1 && this.stage.curGrid[tileCol][tileRow][0] >= this.solidTileMin && this.stage.curGrid[tileCol][tileRow][0] <= this.solidTileMax) {
                                                    // Snaps the item's bottom to the top of the solid
                                                    // row. Example: row 12 with height 20 gives y 172.
                                                    unit.slots[1] = tileRow * this.tileSize - unit.slots[3];
                                                    unit.slots[6] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (this.sprites[i].slots[6] < velocityCap) {
                                    this.sprites[i].slots[6] += velocityStep;
                                }
                            } else {
                                this.sprites[i].phase = 8;
                            }
                        }
                        // The bob moves every third tick. Once in range, bobOffset + i walks from 0
                        // up to 4 and back, and draw lifts states 3 and 8 by that amount. The slot
                        // index i offsets the phase between items. These breaks leave the switch,
                        // not the loop.
                        if (this.sprites[i].slots[4] % 3 == 0) {
                            if (!this.sprites[i].bobFalling) {
                                if (this.sprites[i].bobOffset + i >= 4) {
                                    this.sprites[i].bobFalling = !this.sprites[i].bobFalling;
                                    break;
                                } else {
                                    this.sprites[i].bobOffset++;
                                    break;
                                }
                            }
                            if (this.sprites[i].bobOffset + i <= 0) {
                                this.sprites[i].bobFalling = !this.sprites[i].bobFalling;
                                break;
                            } else {
                                this.sprites[i].bobOffset--;
                            }
                        }
                        break;
                    // The pickup burst lasts 6 updates before the entry is freed; draw shows
                    // elfImages 2..4 meanwhile.
                    case 2:
                        this.sprites[i].slots[4]++;
                        if (this.sprites[i].slots[4] >= 6) {
                            this.sprites[i].slots[4] = 0;
                            this.sprites[i].phase = 0;
                        }
                        break;
                    // Thrown flight: the item moves by its stored velocity for 12 updates, then
                    // setMoveVector aims it at throwPositions[slots[7]] and throwPositions[4] over
                    // 10 steps.
                    case 6:
                        this.sprites[i].slots[0] += this.sprites[i].slots[5];
                        this.sprites[i].slots[1] += this.sprites[i].slots[6];
                        this.sprites[i].slots[4]++;
                        if (this.sprites[i].slots[4] >= 12) {
                            this.sprites[i].slots[4] = 0;
                            this.setMoveVector(this.throwPositions[this.sprites[i].slots[7]], this.sprites[i].slots[0], this.throwPositions[4], this.sprites[i].slots[1], 10);
                            this.sprites[i].slots[5] = this.moveDx;
                            this.sprites[i].slots[6] = this.moveDy;
                            this.sprites[i].phase = 7;
                        }
                        break;
                    case 7:
                        this.sprites[i].slots[0] += this.sprites[i].slots[5];
                        this.sprites[i].slots[4]++;
                        if (this.sprites[i].slots[5] >= 0) {
                            if (this.sprites[i].slots[0] > this.throwPositions[this.sprites[i].slots[7]]) {
                                this.sprites[i].slots[0] = this.throwPositions[this.sprites[i].slots[7]];
                                this.sprites[i].slots[5] = 0;
                                this.moveDx = 0;
                            }
                        } else {
                            if (this.sprites[i].slots[0] < this.throwPositions[this.sprites[i].slots[7]]) {
                                this.sprites[i].slots[0] = this.throwPositions[this.sprites[i].slots[7]];
                                this.sprites[i].slots[5] = 0;
                                this.moveDx = 0;
                            }
                        }
                        this.sprites[i].slots[1] += this.sprites[i].slots[6];
                        if (this.sprites[i].slots[6] >= 0) {
                            if (this.sprites[i].slots[1] > this.throwPositions[4]) {
                                this.sprites[i].slots[1] = this.throwPositions[4];
                                this.sprites[i].slots[6] = 0;
                                this.moveDy = 0;
                            }
                        } else {
                            if (this.sprites[i].slots[1] < this.throwPositions[4]) {
                                this.sprites[i].slots[1] = this.throwPositions[4];
                                this.sprites[i].slots[6] = 0;
                                this.moveDy = 0;
                            }
                        }
                        // setMoveVector truncates, so after 10 steps an item can still be up to 9
                        // px short on each axis and rests there. Each axis is clamped only when it
                        // reaches or passes the target. slots[4] is 10 on entering state 8, which
                        // leaves 290 updates before blinking starts.
                        if (this.sprites[i].slots[4] >= 10) {
                            this.sprites[i].phase = 8;
                        }
                        break;
                    // Free entries and any other state skip the bob code.
                    default:
                        continue;
                }
            }
            // placed items: pickup on touch
            Character player1 = world.characters[0][0];
            if (sprites != null) {
                // Placed items are the entries built from spriteInfo, below length - 10; only
                // state 1 can be picked up.
                for (int i = 0; i < this.sprites.length - 10; i++) {
                    if (this.sprites[i].slots[0] + this.sprites[i].slots[2] - this.canvas.viewport.cameraX >= 0 && this.sprites[i].slots[0] <= this.canvas.viewport.cameraX + this.canvas.viewport.viewWidth && this.sprites[i].slots[1] + this.sprites[i].slots[3] >= this.canvas.viewport.cameraY && this.sprites[i].slots[1] <= this.canvas.viewport.cameraY + this.canvas.viewport.viewHeight && this.sprites[i].phase == 1) {
                        // slots[4] counts only the updates while the item is on screen and wraps
                        // after 500; draw uses it modulo 4 for the glint.
                        this.sprites[i].slots[4]++;
                        if (this.sprites[i].slots[4] > 500) {
                            this.sprites[i].slots[4] = 0;
                        }
                        if (EnemyManager.collides(i, player1, this.sprites, 0, 0)) {
                            if (this.sprites[i].kind < 32 && this.canvas.hero.usedCells + 1 > this.canvas.hero.bagCapacity && (this.sprites[i].kind > 1 || this.sprites[i].kind <= 1 && this.canvas.world.items[this.sprites[i].kind] < 1)) {
                                this.addSlotItem(this.sprites[i].kind + 100, this.sprites[i].amount);
                            } else {
                                this.sprites[i].phase = 2;
                                this.sprites[i].slots[4] = 0;
                                this.addSlotItem(this.sprites[i].kind, this.sprites[i].amount);
                                this.canvas.hero.addSlot(this.sprites[i].kind, true);
                                this.canvas.hero.addItemCount(this.sprites[i].kind, this.sprites[i].amount);
                            }
                        }
                    }
                    // After its burst the entry stays in state 0. Only initSprites creates placed
                    // items again, so a collected one does not come back before that.
                    if (this.sprites[i].phase == 2) {
                        this.sprites[i].slots[4]++;
                        if (this.sprites[i].slots[4] >= 6) {
                            this.sprites[i].slots[4] = 0;
                            this.sprites[i].phase = 0;
                        }
                    }
                }
            }
            // floating item icons: short dip, then rise, then clear
            for (int i = 0; i < this.floatingIcons.length; i++) {
                if (this.floatingIcons[i][0] != -1) {
                    this.floatingIcons[i][3]++;
                    if (this.floatingIcons[i][3] < 4) {
                        // Updates 1..3 move the icon down 1, 2 and 3 px. Updates 4..24 move it up
                        // by (t - 4) * 2, from 0 to 40 px, 420 px in all. Update 25 frees the
                        // slot.
                        this.floatingIcons[i][2] += this.floatingIcons[i][3];
                    } else if (this.floatingIcons[i][3] < 25) {
                        this.floatingIcons[i][2] -= this.floatingIcons[i][3] - 4 << 1;
                    } else {
                        this.floatingIcons[i][0] = -1;
                        this.floatingIcons[i][3] = 0;
                    }
                }
            }
            // expire item slot timers
            for (int i = 0; i < this.slotItems.length; i++) {
                if (this.slotItems[i] >= 0) {
                    this.slotTimers[i]++;
                    if (this.slotTimers[i] >= this.slotLifetime) {
                        this.slotItems[i] = -1;
                        this.slotTimers[i] = 0;
                    }
                }
            }
        }
        // NPC proximity + animation
        if (canvas.level == 0 && this.npcTable != null) {
            // nearestNpcType becomes the type of the first npcTable row whose area holds the
            // player, or -1 when none does. The area spans x from the NPC's x - 10 to x + 30 (x +
            // 50 for type 6) and y within 49 px.
            this.nearestNpcType = -1;
            for (int i = 0; i < this.npcTable.length; i++) {
                if (this.canvas.world.characters[0][0].state[11] >= this.npcTable[i][0] - 10 && this.canvas.world.characters[0][0].state[11] <= this.npcTable[i][0] + (this.npcTable[i][3] == 6 ? 50 : 30) && Math.abs(this.canvas.world.characters[0][0].state[12] - this.npcTable[i][1]) < 50) {
                    this.nearestNpcType = this.npcTable[i][3];
                    break;
                }
            }
            for (int i = 0; i < this.npcTable.length; i++) {
                // Only NPCs that are shown (row [2] is 1) and inside the view, with the same
                // margins as drawNpcs, advance their animation.
                if (this.npcTable[i][2] == 1 && this.npcTable[i][0] + 50 >= this.canvas.viewport.cameraX - 4 && this.npcTable[i][0] - 10 <= this.canvas.viewport.cameraX + this.canvas.viewport.viewWidth) {
                    this.npcAnimState[i][2]++;
                    // The idle switch is tried when the counter is 10 modulo 11. The counter
                    // resets at each frame change, so this needs a frame of animation 0 lasting at
                    // least 10 updates. Types 1 and 4 then switch about half the time to animation
                    // 0 or 1; type 0 never switches, and other types stay on 0.
                    if (this.npcAnimState[i][0] == 0 && this.npcAnimState[i][2] % 11 == 10) {
                        switch (this.npcTable[i][3]) {
                            case 0:
                                break;
                            case 1:
                            case 4:
                                if (Math.abs(this.random.nextInt() % 100) > 50) {
                                    this.npcAnimState[i][0] = Math.abs(this.random.nextInt() % 2);
                                    this.npcAnimState[i][2] = 0;
                                    this.npcAnimState[i][3] = 0;
                                }
                                break;
                            default:
                                this.npcAnimState[i][0] = 0;
                                break;
                        }
                    }
                    // The counter resets at each frame change, and past the last frame the NPC
                    // returns to animation 0, frame 0.
                    if (this.npcAnimState[i][2] >= this.animTimings[this.npcTable[i][3]][this.npcAnimState[i][0]][this.npcAnimState[i][3]][0]) {
                        this.npcAnimState[i][3]++;
                        this.npcAnimState[i][2] = 0;
                        if (this.npcAnimState[i][3] >= this.animTimings[this.npcTable[i][3]][this.npcAnimState[i][0]].length) {
                            this.npcAnimState[i][3] = 0;
                            this.npcAnimState[i][0] = 0;
                            this.npcAnimState[i][2] = 0;
                        }
                    }
                    // Caches the pose that drawNpcs renders.
                    this.npcAnimState[i][1] = this.animTimings[this.npcTable[i][3]][this.npcAnimState[i][0]][this.npcAnimState[i][3]][1];
                }
            }
        }
    }

    // ── Relative movement helper (sets moveDx/moveDy toward target, split into the given number of steps) ──
    private void setMoveVector(int targetX, int currentX, int targetY, int currentY, int steps) {
        // The velocity points from (currentX, currentY) toward (targetX, targetY), and the distance
        // is divided by the step count with truncation. Example: targetX 200, currentX 260, steps
        // 12 gives moveDx -5. steps must not be zero.
        moveDx = Math.abs(targetX - currentX);
        moveDy = Math.abs(targetY - currentY);
        moveDx /= steps;
        moveDy /= steps;
        if (targetX < currentX) {
            moveDx = -moveDx;
        }
        if (targetY < currentY) {
            moveDy = -moveDy;
        }
    }

    // ── AABB collision with any Character ────────────────────────────────────
    private static boolean collides(int unitIndex, Character entity, Unit[] units, int fromY, int toY) {
        // entity hitbox: state[11]=x, state[3]=w, state[12]=feetY, state[4]=h (height above feetY)
        if (entity.state[11] + entity.state[3] >= units[unitIndex].slots[0] && entity.state[11] <= units[unitIndex].slots[0] + units[unitIndex].slots[2] && entity.state[12] >= units[unitIndex].slots[1] && entity.state[12] - entity.state[4] <= units[unitIndex].slots[1] + units[unitIndex].slots[3]) {
            return true;
        }
        return false;
    }

    // ── Render ───────────────────────────────────────────────────────────────

    public final void draw() {
        // draw dropped items
        if (sprites != null) {
            for (int i = sprites.length - 9; i < sprites.length; i++) {
                if (sprites[i].slots[0] + sprites[i].slots[2] >= canvas.viewport.cameraX && sprites[i].slots[0] <= canvas.viewport.cameraX + canvas.viewport.viewWidth && sprites[i].slots[1] + sprites[i].slots[3] >= canvas.viewport.cameraY && sprites[i].slots[1] <= canvas.viewport.cameraY + canvas.viewport.viewHeight) {
                    switch (sprites[i].phase) {
                        case 2:
                            if (sprites[i].slots[4] < 6) {
                                // The burst image is elfImages[2 + slots[4] / 2]: updates 0..5
                                // show 2, 2, 3, 3, 4, 4.
                                if (sprites[i].slots[4] <= 0) {
                                    canvas.drawImage(elfImages[2], sprites[i].slots[0] + 1, sprites[i].slots[1] - 6, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                                } else {
                                    canvas.drawImage(elfImages[2 + sprites[i].slots[4] / 2], sprites[i].slots[0] + 1, sprites[i].slots[1] - 6, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                                }
                            }
                            break;
                        case 3:
                            // Expiring items show one tick in three and are lifted by
                            // bobOffset + i.
                            if (sprites[i].slots[4] % 3 == 1) {
                                canvas.drawImage(propImages[sprites[i].kind], sprites[i].slots[0], sprites[i].slots[1] + spriteHeight - (sprites[i].bobOffset + i), 36, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                                // The glint uses elfImages[0] when slots[4] % 4 is 2 or 3 and
                                // elfImages[1] otherwise, raised by slots[4] % 4 px, so it cycles
                                // every four updates. States 1, 5, 6, 7 and 8 draw it the same
                                // way.
                                if (sprites[i].slots[4] % 4 > 1) {
                                    canvas.drawImage(elfImages[0], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                                } else {
                                    canvas.drawImage(elfImages[1], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                                }
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                            // Falling and thrown items are drawn without the bob offset that
                            // states 3 and 8 use.
                            canvas.drawImage(propImages[sprites[i].kind], sprites[i].slots[0], sprites[i].slots[1] + spriteHeight, 36, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            if (sprites[i].slots[4] % 4 > 1) {
                                canvas.drawImage(elfImages[0], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            } else {
                                canvas.drawImage(elfImages[1], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            }
                            break;
                        case 8:
                            canvas.drawImage(propImages[sprites[i].kind], sprites[i].slots[0], sprites[i].slots[1] + spriteHeight - (sprites[i].bobOffset + i), 36, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            if (sprites[i].slots[4] % 4 > 1) {
                                canvas.drawImage(elfImages[0], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            } else {
                                canvas.drawImage(elfImages[1], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            }
                            break;
                    }
                }
            }
        }
        // draw placed items
        if (sprites != null) {
            // Placed items in state 1 and their pickup burst draw like pool items, with no bob.
            for (int i = 0; i < sprites.length - 10; i++) {
                if (sprites[i].slots[0] + sprites[i].slots[2] >= canvas.viewport.cameraX && sprites[i].slots[0] <= canvas.viewport.cameraX + canvas.viewport.viewWidth && sprites[i].slots[1] + sprites[i].slots[3] >= canvas.viewport.cameraY && sprites[i].slots[1] <= canvas.viewport.cameraY + canvas.viewport.viewHeight) {
                    if (sprites[i].phase == 1) {
                        canvas.drawImage(propImages[sprites[i].kind], sprites[i].slots[0], sprites[i].slots[1] + spriteHeight, 36, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                        if (sprites[i].slots[4] % 4 > 1) {
                            canvas.drawImage(elfImages[0], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                        } else {
                            canvas.drawImage(elfImages[1], sprites[i].slots[0], sprites[i].slots[1] - sprites[i].slots[4] % 4, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                        }
                    }
                    if (sprites[i].phase == 2 && sprites[i].slots[4] < 6) {
                        if (sprites[i].slots[4] <= 0) {
                            canvas.drawImage(elfImages[2], sprites[i].slots[0] + 1, sprites[i].slots[1] - 6, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                        } else {
                            canvas.drawImage(elfImages[2 + sprites[i].slots[4] / 2], sprites[i].slots[0] + 1, sprites[i].slots[1] - 6, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                        }
                    }
                }
            }
        }
        // draw floating item icons
        for (int i = 0; i < floatingIcons.length; i++) {
            if (floatingIcons[i][0] != -1) {
                // Icons are prop images at their world position plus spriteHeight, the same
                // placement as items.
                canvas.drawImage(propImages[floatingIcons[i][0]], floatingIcons[i][1], floatingIcons[i][2] + spriteHeight, 36, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
            }
        }
        // draw damage numbers
        if (hitSprites != null) {
            for (int i = 0; i < hitSprites.length; i++) {
                // Popups use a rough 20 x 10 box with a 20 px margin to decide visibility, and
                // stay drawn until update frees them.
                if (hitSprites[i].slots[0] + 20 >= canvas.viewport.cameraX - 20 && hitSprites[i].slots[0] <= canvas.viewport.cameraX + canvas.viewport.viewWidth && hitSprites[i].slots[1] + 10 >= canvas.viewport.cameraY - 20 && hitSprites[i].slots[1] <= canvas.viewport.cameraY + canvas.viewport.viewHeight + 20 && hitSprites[i].phase != 0) {
                    // largeDigits selects sheet 1 (14x19 cells). Player popups (kind 0) get prefix
                    // image 3 and sheet 2 (7x11), shifted 9 px right. Enemy popups use sheet 0
                    // (10x14).
                    if (hitSprites[i].largeDigits) {
                        drawNumber(hitSprites[i].amount, hitSprites[i].slots[0] - canvas.viewport.cameraX, hitSprites[i].slots[1] - canvas.viewport.cameraY, digitCellSizes[1][0], digitCellSizes[1][1], npcMennumImages[1]);
                    } else {
                        if (hitSprites[i].flipped) {
                            // Labels sit left of the number: image 5 at 16 px when flipped,
                            // otherwise image 4 at 24 px when paused.
                            canvas.drawImage(npcMennumImages[5], hitSprites[i].slots[0] - 16 - canvas.viewport.cameraX, hitSprites[i].slots[1] - canvas.viewport.cameraY, 0, 0, 0);
                        } else if (hitSprites[i].paused) {
                            canvas.drawImage(npcMennumImages[4], hitSprites[i].slots[0] - 24 - canvas.viewport.cameraX, hitSprites[i].slots[1] - canvas.viewport.cameraY, 0, 0, 0);
                        }
                        if (hitSprites[i].kind < 1) {
                            canvas.drawImage(npcMennumImages[3], hitSprites[i].slots[0] - canvas.viewport.cameraX, hitSprites[i].slots[1] + 4 - canvas.viewport.cameraY, 0, 0, 0);
                            drawNumber(hitSprites[i].amount, hitSprites[i].slots[0] + 9 - canvas.viewport.cameraX, hitSprites[i].slots[1] - canvas.viewport.cameraY, digitCellSizes[2][0], digitCellSizes[2][1], npcMennumImages[2]);
                        } else {
                            drawNumber(hitSprites[i].amount, hitSprites[i].slots[0] - canvas.viewport.cameraX, hitSprites[i].slots[1] - canvas.viewport.cameraY, digitCellSizes[0][0], digitCellSizes[0][1], npcMennumImages[0]);
                        }
                    }
                }
            }
        }
        // HUD slots are drawn last, over items and numbers.
        drawSlots();
    }

    /**
     * Draws every active effect. State 5 appears as whole sparkle images arranged by variant, and
     * other states below 15 appear as multi-part sprites cut from jidaImages[state].
     */
    public final void drawEffects() {
        if (effectStates != null) {
            for (int i = 0; i < effectStates.length; i++) {
                if (effectStates[i][0] == 5) {
                    // Variants 0..2 draw one of jidaImages 5..7, variants 3 and 4 pair image 5
                    // with 6 or 7, and variants 5 and 6 add three copies around the centre.
                    switch (effectStates[i][5]) {
                        case 0:
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 1:
                            canvas.drawImage(jidaImages[6], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 2:
                            canvas.drawImage(jidaImages[7], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 3:
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[6], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 4:
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[7], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 5:
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4] - effectStates[i][2], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[6], effectStates[i][3] - effectStates[i][2], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[6], effectStates[i][3] + effectStates[i][2], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                        case 6:
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[5], effectStates[i][3], effectStates[i][4] - effectStates[i][2], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[7], effectStates[i][3] - effectStates[i][2], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            canvas.drawImage(jidaImages[7], effectStates[i][3] + effectStates[i][2], effectStates[i][4], 3, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                            break;
                    }
                } else if (effectStates[i][0] < 15 && effectStates[i][0] < animationFrames.length && effectStates[i][1] < animationFrames[effectStates[i][0]].length) {
                    // The frame index must stay below the state's pose count, and the pose drawn
                    // is animationSequences[state][variant][frame][1]. Each part sets flipMode and
                    // the clip scratch, then draws that frame at the effect position plus (dx,
                    // dy). Example: state 1, pose 2 has one part, frame 3, a 15 x 10 rectangle at
                    // (0, 34), drawn 8 px left and 5 px up.
                    for (int part = 0; part < animationFrames[effectStates[i][0]][animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][1]].length; part++) {
                        setFacing(animationFrames[effectStates[i][0]][animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][1]][part][3]);
                        setClip(frameTable[effectStates[i][0]][animationFrames[effectStates[i][0]][animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][1]][part][0]]);
                        canvas.drawRegion(jidaImages[effectStates[i][0]], clipX, clipY, clipW, clipH, effectStates[i][3] + animationFrames[effectStates[i][0]][animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][1]][part][1], effectStates[i][4] + animationFrames[effectStates[i][0]][animationSequences[effectStates[i][0]][effectStates[i][5]][effectStates[i][1]][1]][part][2], 0, flipMode, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                    }
                }
            }
        }
    }

    /**
     * Draws HUD slots whose count is above zero, stacked upward 22 px apart: slot 0 at y 210, slot
     * 1 at 188, slot 2 at 166. A refused item (id 100 or more) shows labelImages[50] at (160, 208)
     * instead of a name. Ids 7..15 draw name × count with 0xFF0000 over four copies drawn with 0,
     * each offset diagonally by one pixel. Other ids use hero.drawLabel.
     */
    public final void drawSlots() {
        for (int i = 0; i < slotItems.length; i++) {
            if (slotItems[i] >= 0 && slotCounts[i] > 0) {
                if (slotItems[i] >= 100) {
                    canvas.drawImage(canvas.hero.labelImages[50], 160, 208, 33, 0, 0);
                } else if (slotItems[i] >= 7 && slotItems[i] <= 15) {
                    GameScreen hero = canvas.hero;
                    String text = new StringBuffer().append(canvas.hero.itemNames[slotItems[i]]).append("\u00D7").append(slotCounts[i]).toString();
                    int red = 0xFF0000;
                    int y = 210 - i * 22;
                    hero.drawText(text, 309, y + 1, 0, 40);
                    hero.drawText(text, 309, y - 1, 0, 40);
                    hero.drawText(text, 311, y + 1, 0, 40);
                    hero.drawText(text, 311, y - 1, 0, 40);
                    hero.drawText(text, 310, y, red, 40);
                } else {
                    canvas.hero.drawLabel(new StringBuffer().append(canvas.hero.itemNames[slotItems[i]]).append("\u00D7").append(slotCounts[i]).toString(), 310, 210 - i * 22, 40);
                }
            }
        }
    }

    /**
     * Draws value one digit at a time from a sheet read as a row of cells, with digit d at x
     * offset d * cellW. Each digit gets a one-cell clip, and the sheet is shifted left by d *
     * cellW. Multi-digit numbers step 14 px per digit whatever cellW is, at most five digits are
     * drawn, and the clip is reset to 320 x 240 afterwards. Example: 345 counts 3 digits; value %=
     * 1000, 100, 10 leaves 345, 45, 5, and dividing by 100, 10, 1 gives 3, 4, 5.
     */
    private void drawNumber(int value, int x, int y, int cellW, int cellH, Image sheet) {
        digitCount = 1;
        digitScale = 1;
        for (int i = 0; i < 4; i++) {
            digitScale *= 10;
            if (value < digitScale) {
                break;
            }
            digitCount++;
        }
        for (int i = 0; i < digitCount; i++) {
            value %= power(10, digitCount - i);
            if (digitCount - 1 != 0) {
                canvas.graphics.setClip(x + i * 14, y, cellW, cellH);
                canvas.drawImage(sheet, 0 - cellW * (value / power(10, digitCount - i - 1)) + x + i * 14, y, 0, 0, 0);
            } else {
                canvas.graphics.setClip(x + cellW * i, y, cellW, cellH);
                canvas.drawImage(sheet, 0 - cellW * value + x + cellW * i, y, 0, 0, 0);
            }
        }
        canvas.graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Integer base to the power exp by repeated multiplication; it returns 1 for exp 0 or any
     * negative exp. drawNumber needs at most 10 to the fifth, well inside int range.
     */
    private static int power(int base, int exp) {
        int result = 1;
        if (exp == 0) {
            return 1;
        }
        if (exp >= 1) {
            for (int i = 0; i < exp; i++) {
                result *= base;
            }
        }
        return result;
    }

    /**
     * Maps a part's facing code 0..7 to the flipMode passed to drawRegion. Any other code leaves
     * flipMode as the previous part set it.
     */
    public final void setFacing(int direction) {
        switch (direction) {
            case 0:
                flipMode = 0;
                break;
            case 1:
                flipMode = 5;
                break;
            case 2:
                flipMode = 3;
                break;
            case 3:
                flipMode = 6;
                break;
            case 4:
                flipMode = 2;
                break;
            case 5:
                flipMode = 4;
                break;
            case 6:
                flipMode = 1;
                break;
            case 7:
                flipMode = 7;
                break;
            default:
                return;
        }
    }

    /**
     * Copies entries 1..4 of a frame rectangle into clipX, clipY, clipW and clipH for the next
     * drawRegion; entry 0 is not read.
     */
    public final void setClip(int[] clip) {
        clipX = clip[1];
        clipY = clip[2];
        clipW = clip[3];
        clipH = clip[4];
    }

    /**
     * Draws npcImage7 at world x 608 and the player's homeY, in two separate tests that each draw
     * when they pass. The first needs stageState[3] of at least 3 and stageState[6] below 3. It
     * draws nothing until loadResources has loaded the image on level 0.
     */
    public final void drawSpecialIcon() {
        if (npcImage7 != null) {
            if (canvas.progress.stageState[3] >= 3 && canvas.progress.stageState[6] < 3) {
                canvas.drawImage(npcImage7, 608 - canvas.viewport.cameraX, canvas.world.characters[0][0].homeY - canvas.viewport.cameraY, 0, 0, -67);
            }
            // The cutscene test needs sceneFlags[4] above 0 and sceneFlags[5] below 3. With
            // sceneFlags[4] under 3 it also needs step other than 0, and with sceneFlags[5] above
            // 0 it also needs step under 4.
            if (canvas.cutscene.sceneFlags[4] > 0 && canvas.cutscene.sceneFlags[5] < 3 && (canvas.cutscene.sceneFlags[4] >= 3 || canvas.cutscene.step != 0) && (canvas.cutscene.sceneFlags[5] <= 0 || canvas.cutscene.step < 4)) {
                canvas.drawImage(npcImage7, 608 - canvas.viewport.cameraX, canvas.world.characters[0][0].homeY - canvas.viewport.cameraY, 0, 0, -67);
            }
        }
    }

    /**
     * Draws each shown NPC part by part from the pose update cached in npcAnimState[i][1], then an
     * icon above it, then the proximity icon for nearestNpcType. It draws nothing until loadNpcs
     * has filled npcImages on level 0.
     */
    public final void drawNpcs() {
        if (canvas.level == 0 && npcImages != null) {
            for (int i = 0; i < npcTable.length; i++) {
                if (npcTable[i][2] == 1 && npcTable[i][0] + 50 >= canvas.viewport.cameraX - 4 && npcTable[i][0] - 10 <= canvas.viewport.cameraX + canvas.viewport.viewWidth) {
                    for (int part = 0; part < animTable[npcTable[i][3]][npcAnimState[i][1]].length; part++) {
                        setFacing(animTable[npcTable[i][3]][npcAnimState[i][1]][part][3]);
                        setClip(frameMap[npcTable[i][3]][animTable[npcTable[i][3]][npcAnimState[i][1]][part][0]]);
                        canvas.drawRegion(npcImages[npcTable[i][3]], clipX, clipY, clipW, clipH, npcTable[i][0] + animTable[npcTable[i][3]][npcAnimState[i][1]][part][1], npcTable[i][1] + animTable[npcTable[i][3]][npcAnimState[i][1]][part][2], 0, flipMode, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                    }
                    if (npcTable[i][3] != 6) {
                        // Icons sit 11 px right plus npcIconOffsets[type], and 100 px above for
                        // type 0 or 110 px for other types. Example: type 2 at (500, 300) gives
                        // (506, 190).
                        canvas.drawImage(npcDicpImages[npcTable[i][3]], npcTable[i][0] + 11 + npcIconOffsets[npcTable[i][3]], npcTable[i][1] - (npcTable[i][3] == 0 ? 100 : 110), 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
                    } else {
                        // hero.drawMarker takes screen coordinates, so the camera is subtracted
                        // here.
                        canvas.hero.drawMarker(19, npcTable[i][0] + 19 - canvas.viewport.cameraX, npcTable[i][1] - 100 - canvas.viewport.cameraY);
                    }
                }
            }
            if (nearestNpcType != -1 && nearestNpcType != 6) {
                // nearestNpcType picks image type + 6 and also serves as the npcTable row for
                // placement. The icon therefore sits 11 px right and 80 px above the row whose
                // index equals that type.
                canvas.drawImage(npcDicpImages[nearestNpcType + 6], npcTable[nearestNpcType][0] + 11, npcTable[nearestNpcType][1] - 80, 0, -canvas.viewport.cameraX, -canvas.viewport.cameraY);
            }
        }
    }

    /**
     * This is a two-stage weighted pick using percent rolls 0..99. dropWeights picks a group,
     * then dropTables[row][group][1] weights pick an entry of dropTables[row][group][0]. A roll
     * equal to a running total still selects that entry, so the first entry gets one extra value.
     * Rows 0..30 serve types 2..32 and rows from 31 serve type 33 by variant.
     */
    private int rollDrop(int entityType, int entityIdx) {
        // Math.abs(nextInt() % 100) gives 0..99, and each loop subtracts weights until the roll
        // reaches zero or less.
        randomRoll = Math.abs(random.nextInt() % 100);
        // Type 33 is tested first, so it never takes the default table below.
        if (entityType == 33) {
            if (dropTables != null) {
                // The row is 31 + entityIdx, and for type 33 update passes the character's
                // state[9] as entityIdx.
                for (int i = 0; i < dropWeights[entityIdx + 31].length; i++) {
                    randomRoll -= dropWeights[entityIdx + 31][i];
                    if (randomRoll <= 0) {
                        randomRoll = i;
                        break;
                    }
                }
                roll = Math.abs(random.nextInt() % 100);
                for (int i = 0; i < dropTables[entityIdx + 31][randomRoll][1].length; i++) {
                    roll -= dropTables[entityIdx + 31][randomRoll][1][i];
                    if (roll <= 0) {
                        roll = i;
                        break;
                    }
                }
                // The chosen group and entry indexes stay behind in randomRoll and roll.
                return dropTables[entityIdx + 31][randomRoll][0][roll];
            }
        } else if (canvas.progress.stageState[7] < 3) {
            // This table serves every type while stageState[7] is below 3. With ids {0, 1, 48} and
            // weights {10, 10, 30}: rolls 0..10 give id 0, 11..20 give id 1, 21..50 give id 48,
            // and 51..99 give nothing. That is 11%, 10%, 30% and 49%.
            for (int i = 0; i < defaultDrops[1].length; i++) {
                randomRoll -= defaultDrops[1][i];
                if (randomRoll <= 0) {
                    randomRoll = i;
                    return defaultDrops[0][i];
                }
                if (i >= defaultDrops[1].length - 1 && randomRoll > 0) {
                    randomRoll = -1;
                    return -1;
                }
            }
        } else if (dropTables != null) {
            // A roll still above zero after the last group means no drop. Example: weights 40 and
            // 30 with roll 75 leave 35 and then 5, so -1 is returned.
            for (int i = 0; i < dropWeights[entityType - 2].length; i++) {
                randomRoll -= dropWeights[entityType - 2][i];
                if (randomRoll <= 0) {
                    randomRoll = i;
                    break;
                }
                if (i >= dropWeights[entityType - 2].length - 1 && randomRoll > 0) {
                    randomRoll = -1;
                    return -1;
                }
            }
            if (randomRoll >= 0) {
                // The entry roll is drawn fresh, independent of the group roll.
                roll = Math.abs(random.nextInt() % 100);
                for (int i = 0; i < dropTables[entityType - 2][randomRoll][1].length; i++) {
                    roll -= dropTables[entityType - 2][randomRoll][1][i];
                    if (roll <= 0) {
                        roll = i;
                        break;
                    }
                }
                return dropTables[entityType - 2][randomRoll][0][roll];
            }
            return -1;
        }
        return -1;
    }
}
