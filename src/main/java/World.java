import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: the characters of the current room, the player's items, weapon, hotkeys and
 * experience, and the per-frame simulation and drawing of the characters.
 *
 * characters[group][index] holds one group per character type: group 0 is the player, 1..33 the
 * enemy types (a group is null while the room has none), 40..44 the five weapons, 49 the race
 * runners, 55..62 hazards and platforms. The player, the weapons and the runners always exist;
 * the other groups come from the room's spawn rows in loadMap.
 *
 * A character's action is state[1]. The actions the code gives a meaning to: 0 stand, 1 walk, 2..4
 * hurt, 5 dying, 6 gone (not drawn, not stepped), 9 frozen, 10 a pose (GameWorld takes no hit from
 * an attacker in action 10), 11..13 attacks, 20..40 skills, 41 jump, 42 fall, 43 land. state[18]
 * counts the loops of the action's animation and state[19] its ticks; both restart at 0 on every
 * change of action, and the rule tables of GameWorld and BattleAI test them. inPlay marks a
 * character that is in play: enemies enter a room gone and not in play, and appear (action 0,
 * inPlay) once their box comes within 32 px of the screen, or once a cutscene gives them an
 * action.
 *
 * The data are plain tables read with ResourceReader.readShortRows (one row a line, numbers
 * separated by ','):
 * - /chars.txt, one row per type: type, count (characters made with the world; 0 for the types a
 *   room spawns), width, height, HP, MP, level, attack (timers[1]), defence (timers[2]), armour
 *   break, luck and drain (timers[3..5]), side (timers[18]: characters of one side never hit each
 *   other), experience for a kill, flags (1 collides with tiles, 2 is hit by the player's weapons),
 *   walking speed, hit span left and right (hitSpans).
 * - /charboxes.txt: type, frame, then the attack box and the body box of that frame (tileGrid) as
 *   left, top, right, bottom offsets from x and the feet; an attack box of 0, 0, 0, 0 hits nothing.
 *   A type without rows has one frame: no attack box, its body box its width and height.
 * - /characts.txt: type, action, speed (state[16] while in the action, -1 keeps it), jump (upward
 *   speed given on the action's first tick, 0 for none), gravity (1 falls and lands, 0 stays put
 *   vertically), damage factor in tenths (timers[6]), ticks per frame, then the frames (tileGrid
 *   indexes) of its animation. An action without a row stands still on frame 0.
 * - /charai.txt: type, table, then one rule row: table 0 the GameWorld triggers, 1 the GameWorld
 *   rules (for type 0 the BattleAI primary rules), 2 the GameWorld events (for type 0 the BattleAI
 *   secondary rules), 3 for type 0 the BattleAI escape ids.
 * - /charskills.txt: weapon (0..4), skill (the hotkey value 0..9), action, MP cost.
 * - /solid.txt: direction (0 left, 1 right, 2 up, 3 down), stage type, first and last solid tile id
 *   (first -1: nothing is solid), and optionally the first and last id of the tiles that a
 *   character with touchType set (and types 4 and 58) falls through (solidTiles).
 * - /spawnoffsets.txt: one row, the type offset per area (spawnOffsets).
 */
public final class World {
    // /chars.txt columns
    private static final int TYPE_COUNT = 1;
    private static final int TYPE_WIDTH = 2;
    private static final int TYPE_HEIGHT = 3;
    private static final int TYPE_HP = 4;
    private static final int TYPE_MP = 5;
    private static final int TYPE_LEVEL = 6;
    private static final int TYPE_ATTACK = 7;
    private static final int TYPE_DEFENCE = 8;
    private static final int TYPE_BREAK = 9;
    private static final int TYPE_LUCK = 10;
    private static final int TYPE_DRAIN = 11;
    private static final int TYPE_SIDE = 12;
    private static final int TYPE_EXP = 13;
    private static final int TYPE_FLAGS = 14;
    private static final int TYPE_SPEED = 15;
    private static final int TYPE_HIT_LEFT = 16;
    private static final int TYPE_HIT_RIGHT = 17;
    // /characts.txt columns
    private static final int ACT_SPEED = 2;
    private static final int ACT_JUMP = 3;
    private static final int ACT_GRAVITY = 4;
    private static final int ACT_FACTOR = 5;
    private static final int ACT_TICKS = 6;
    private static final int ACT_FRAMES = 7;
    /**
     * The action of a type without a row for it: no speed, no jump, no gravity, factor 10, frame 0.
     */
    private static final short[] STILL = {-1, -1, 0, 0, 0, 10, 1, 0};
    /**
     * The groups whose attack boxes hit the player: the enemy types and the hazards.
     */
    private static final int[] ENEMY_GROUPS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * The groups whose attack boxes hit the characters of flag 2: the five weapons.
     */
    private static final int[] WEAPON_GROUPS = {40, 41, 42, 43, 44};
    /**
     * A hit character of flag 2 falls back to action 2 (GameWorld's fallback state).
     */
    private static final int[] HURT = {2};

    GameView canvas;
    /**
     * The viewport the characters are drawn through (GameView passes it to drawBack and
     * drawFront).
     */
    Camera2 viewport;
    private Camera camera;
    Random random;
    Character[][] characters;
    /**
     * Count per item id 0..48: 0 and 1 the HP and MP potions, 2..6 the five weapons, 48 gold.
     */
    int[] items;
    /**
     * The equipped weapon 0..4; its character is characters[40 + hero][0].
     */
    byte hero;
    /**
     * [weapon][slot] for the keys #, *, 7 and 9: 0..9 a skill of that weapon, 10 and up an item id
     * plus 10, below 0 empty.
     */
    byte[][] hotkeys;
    int exp;
    /**
     * Experience for the next level: level * (level + 1) * expFactor, 1 from level 99.
     */
    int nextExp;
    int expFactor = 50;
    /**
     * Equipment sums: [0] attack, which goes into the player's attack and maximum HP, [1] defence,
     * which is taken off every hit on the player.
     */
    int[] tally;
    /**
     * A bubble over the player: bubbleTimer counts its frames down in tick, bubbleType says which
     * (0 not enough MP, 1 the hotkey's item is used up, 2 the hotkey is empty).
     */
    int bubbleTimer;
    int bubbleType;
    /**
     * The groups loadMap filled from the room's spawn rows.
     */
    int[] activeGroups;
    /**
     * Per area (Camera.stageType 0..5, then 6..10 for levels 19..23): added to a spawn row's id
     * to give its character type. Id 0 is the player's start and takes no offset.
     */
    int[] spawnOffsets;
    /**
     * Frames since the room was entered; enemies appear from the second frame on, once the
     * viewport has followed the player into the room.
     */
    int roomTimer;
    boolean saved;
    // level-up values that GameScreen.update(World) computes
    int levelTier;
    int roll;
    int[] gains = new int[3];
    /**
     * Per type the hit span {left, right} from x that Character's tile collision uses.
     */
    int[][] hitSpans;
    /**
     * Solid tile ids [direction][stage type] = {first, last[, first passable, last passable]}:
     * Character's tile collision and EnemyManager's dropped items land on them.
     */
    int[][][] solidTiles;
    /**
     * Experience per kill, indexed by type - 2.
     */
    int[] killExp;
    /**
     * The runners of the race in progress (set by startRace, dropped when the race screen closes).
     */
    Character[] raceUnits;
    private BattleAI battle;
    private short[][] types;
    private int[][][][] boxes;
    private short[][][] actions;
    private int[][][][] rules;
    private int[][][] skills;

    public World(GameView canvas, Camera2 viewport, Camera camera) {
        this.canvas = canvas;
        this.viewport = viewport;
        this.camera = camera;
        this.random = new Random();
        this.loadTables();
        this.newGame();
    }

    private short[][] readRows(String path) {
        return new ResourceReader(this.getClass().getResourceAsStream(path)).readShortRows();
    }

    private static int[] ints(short[] row, int from) {
        int[] values = new int[row.length - from];
        for (int i = 0; i < values.length; ++i) {
            values[i] = row[i + from];
        }
        return values;
    }

    private void loadTables() {
        this.types = new short[63][];
        this.hitSpans = new int[63][2];
        this.killExp = new int[32];
        short[][] rows = this.readRows("/chars.txt");
        for (int i = 0; i < rows.length; ++i) {
            int type = rows[i][0];
            this.types[type] = rows[i];
            this.hitSpans[type][0] = rows[i][TYPE_HIT_LEFT];
            this.hitSpans[type][1] = rows[i][TYPE_HIT_RIGHT];
            if (type >= 2 && type < 34) {
                this.killExp[type - 2] = rows[i][TYPE_EXP];
            }
        }
        // Boxes: the frame count of a type is its highest frame + 1.
        this.boxes = new int[63][][][];
        rows = this.readRows("/charboxes.txt");
        for (int i = 0; i < rows.length; ++i) {
            int type = rows[i][0];
            if (this.boxes[type] == null || this.boxes[type].length <= rows[i][1]) {
                int[][][] grown = new int[rows[i][1] + 1][][];
                for (int f = 0; this.boxes[type] != null && f < this.boxes[type].length; ++f) {
                    grown[f] = this.boxes[type][f];
                }
                this.boxes[type] = grown;
            }
            this.boxes[type][rows[i][1]] = new int[][]{ints(rows[i], 2), ints(rows[i], 6)};
        }
        for (int type = 0; type < this.types.length; ++type) {
            if (this.types[type] != null && this.boxes[type] == null) {
                this.boxes[type] = new int[][][]{{{0, 0, 0, 0}, {0, -this.types[type][TYPE_HEIGHT], this.types[type][TYPE_WIDTH], 0}}};
            }
        }
        this.actions = new short[63][][];
        rows = this.readRows("/characts.txt");
        for (int i = 0; i < rows.length; ++i) {
            int type = rows[i][0];
            if (this.actions[type] == null) {
                this.actions[type] = new short[64][];
            }
            this.actions[type][rows[i][1]] = rows[i];
        }
        // Rules: count the rows of each type and table, then fill.
        this.rules = new int[63][4][][];
        rows = this.readRows("/charai.txt");
        int[][] counts = new int[63][4];
        for (int i = 0; i < rows.length; ++i) {
            ++counts[rows[i][0]][rows[i][1]];
        }
        for (int i = 0; i < rows.length; ++i) {
            int type = rows[i][0];
            int table = rows[i][1];
            if (this.rules[type][table] == null) {
                this.rules[type][table] = new int[counts[type][table]][];
                counts[type][table] = 0;
            }
            this.rules[type][table][counts[type][table]++] = ints(rows[i], 2);
        }
        this.skills = new int[5][10][];
        rows = this.readRows("/charskills.txt");
        for (int i = 0; i < rows.length; ++i) {
            this.skills[rows[i][0]][rows[i][1]] = ints(rows[i], 2);
        }
        this.solidTiles = new int[4][6][];
        rows = this.readRows("/solid.txt");
        for (int i = 0; i < rows.length; ++i) {
            this.solidTiles[rows[i][0]][rows[i][1]] = ints(rows[i], 2);
        }
        this.spawnOffsets = ints(this.readRows("/spawnoffsets.txt")[0], 0);
    }

    /**
     * A new session: the characters that always exist, the player's BattleAI, and the starting
     * items, hotkeys and experience. Runs from the constructor and from loadMap after
     * GameScreen.reset has dropped the characters.
     */
    private void newGame() {
        this.characters = new Character[63][];
        for (int type = 0; type < this.types.length; ++type) {
            if (this.types[type] != null && this.types[type][TYPE_COUNT] > 0) {
                this.characters[type] = new Character[this.types[type][TYPE_COUNT]];
                for (int i = 0; i < this.characters[type].length; ++i) {
                    this.characters[type][i] = this.create(type);
                }
            }
        }
        Character player = this.characters[0][0];
        player.inPlay = true;
        // The weapons take the player's place, action and frame every frame, so they share its
        // boxes: an attack frame of the player is an attack of its weapon.
        for (int i = 0; i < 5; ++i) {
            this.characters[40 + i][0].tileGrid = player.tileGrid;
            this.characters[40 + i][0].inPlay = true;
            this.characters[40 + i][0].state[1] = 6;
        }
        for (int i = 0; i < this.characters[49].length; ++i) {
            this.characters[49][i].state[1] = 6;
        }
        this.battle = new BattleAI(player, this.characters, this.random);
        this.battle.primaryRules = this.rules[0][1];
        this.battle.secondaryRules = this.rules[0][2];
        this.battle.escapeIds = this.rules[0][3][0];
        this.battle.attackerGroups = ENEMY_GROUPS;
        this.items = new int[49];
        this.items[0] = 3;
        this.items[1] = 3;
        this.items[2] = 1;
        this.hotkeys = new byte[5][];
        this.hotkeys[0] = new byte[]{10, 11, -1, -1};
        for (int i = 1; i < 5; ++i) {
            this.hotkeys[i] = new byte[]{0, 1, 2, 3};
        }
        this.hero = 0;
        this.exp = 0;
        this.nextExp = player.state[9] * (player.state[9] + 1) * this.expFactor;
        this.tally = new int[2];
        this.activeGroups = new int[0];
        this.raceUnits = null;
    }

    private Character create(int type) {
        short[] row = this.types[type];
        Character c = new Character(this.camera, this.canvas, this.random, this.solidTiles);
        c.state[0] = type;
        c.state[2] = 1;
        c.state[3] = row[TYPE_WIDTH];
        c.state[4] = row[TYPE_HEIGHT];
        c.state[5] = row[TYPE_HP];
        c.state[6] = row[TYPE_HP];
        c.state[7] = row[TYPE_MP];
        c.state[8] = row[TYPE_MP];
        c.state[9] = row[TYPE_LEVEL];
        c.timers[1] = row[TYPE_ATTACK];
        c.timers[2] = row[TYPE_DEFENCE];
        c.timers[3] = row[TYPE_BREAK];
        c.timers[4] = row[TYPE_LUCK];
        c.timers[5] = row[TYPE_DRAIN];
        c.timers[6] = 10;
        c.timers[18] = row[TYPE_SIDE];
        c.tileGrid = this.boxes[type];
        // Every character but the player and the weapons is driven by a GameWorld.
        if (type != 0 && (type < 40 || type > 44)) {
            if ((row[TYPE_FLAGS] & 2) != 0) {
                c.initAi(this.characters, HURT, WEAPON_GROUPS);
            } else {
                c.initAi(this.characters, null, null);
            }
            c.ai.triggers = this.rules[type][0];
            c.ai.rules = this.rules[type][1];
            c.ai.events = this.rules[type][2];
        }
        return c;
    }

    private short[] action(Character c) {
        if (this.actions[c.state[0]] == null || this.actions[c.state[0]][c.state[1]] == null) {
            return STILL;
        }
        return this.actions[c.state[0]][c.state[1]];
    }

    /**
     * Builds the room's characters from its spawn rows {id, 1 when untransformed, x, feet y, extra}
     * (Camera.entities of the room; null when it has none). The groups the previous room spawned
     * are dropped first. Each row's type is its id plus offset; a spawned character faces left when
     * its row is untransformed, and enters gone and not in play, to appear once in view. Id 0 is
     * the player's start, used when start is set (a level's first room; with no such row the
     * player starts at x 32 at the top); a room change keeps the place GameView gave the player.
     * That place becomes the player's respawn point for a fall out of the room.
     */
    public final void loadMap(int[][] spawns, int offset, boolean start) {
        if (this.characters == null) {
            this.newGame();
        }
        Character player = this.characters[0][0];
        for (int type = 1; type < this.characters.length; ++type) {
            if (this.types[type] == null || this.types[type][TYPE_COUNT] == 0) {
                this.characters[type] = null;
            }
        }
        if (start) {
            player.setPosition(32, player.state[4], true);
        }
        int[] counts = new int[this.characters.length];
        int groups = 0;
        for (int i = 0; spawns != null && i < spawns.length; ++i) {
            int type = spawns[i][0] == 0 ? 0 : spawns[i][0] + offset;
            if (type == 0) {
                if (start) {
                    player.setPosition(spawns[i][2], spawns[i][3], true);
                }
            } else if (type > 0 && type < this.characters.length && this.types[type] != null && this.types[type][TYPE_COUNT] == 0) {
                if (counts[type]++ == 0) {
                    ++groups;
                }
            }
        }
        this.activeGroups = new int[groups];
        groups = 0;
        for (int type = 1; type < counts.length; ++type) {
            if (counts[type] > 0) {
                this.characters[type] = new Character[counts[type]];
                this.activeGroups[groups++] = type;
                counts[type] = 0;
            }
        }
        for (int i = 0; spawns != null && i < spawns.length; ++i) {
            int type = spawns[i][0] == 0 ? 0 : spawns[i][0] + offset;
            if (type > 0 && type < this.characters.length && this.characters[type] != null && this.types[type][TYPE_COUNT] == 0) {
                Character c = this.create(type);
                c.state[2] = spawns[i][1] == 1 ? 0 : 1;
                c.setPosition(spawns[i][2], spawns[i][3], true);
                c.state[1] = 6;
                this.characters[type][counts[type]++] = c;
            }
        }
        if (start) {
            this.setPlayerAnim(0);
            player.state[16] = 0;
            player.state[17] = 0;
            player.state[21] = 0;
            player.setAccelY(0);
            player.jumping = false;
            player.riding = false;
        }
        player.state[26] = player.state[11];
        player.state[27] = player.state[12];
        this.roomTimer = 0;
    }

    /**
     * The player's keys in gameplay (GameView states 2 and 7), latched by KeyState.updateKeys:
     * the hotkeys #, *, 7 and 9, attack (5 or fire), jump (2 or up; 1 and 3 jump left and right),
     * walking (4 or left, 6 or right), and in state 2 the area map (0). Only the first of these
     * in that order acts in a frame; with none held the player stops walking.
     */
    public final void stop() {
        if (this.townKeys()) {
            return;
        }
        if (this.canvas.state == 2 && KeyState.wasPressed(1)) {
            // The area map returns to gameplay on back or 0 (GameView state 6).
            this.setAction(0, 2);
            this.canvas.hero.defense = 2;
            this.canvas.hero.attackCount = this.canvas.hero.state;
            this.camera.centerOn(this.canvas.level);
            this.canvas.state = 6;
            return;
        }
        if (KeyState.wasPressed(1024)) {
            this.useHotkey(0);
        } else if (KeyState.wasPressed(2048)) {
            this.useHotkey(1);
        } else if (KeyState.wasPressed(128)) {
            this.useHotkey(2);
        } else if (KeyState.wasPressed(512)) {
            this.useHotkey(3);
        } else if (KeyState.wasPressed(262176)) {
            this.setAction(5, 2);
        } else if (KeyState.wasPressed(4100)) {
            this.setAction(2, 2);
        } else if (KeyState.wasPressed(2)) {
            this.setAction(1, 0);
        } else if (KeyState.wasPressed(8)) {
            this.setAction(3, 1);
        } else if (KeyState.isHeld(16400)) {
            this.setAction(4, 0);
        } else if (KeyState.isHeld(32832)) {
            this.setAction(6, 1);
        } else {
            this.setAction(0, 2);
        }
    }

    /**
     * The town's keys, ahead of the others: on level 0, while the NPCs show, up (or 2) next to one
     * (EnemyManager.nearestNpcType) opens its service instead of a jump; in the weapon trial (state
     * 7) the right soft key ends it. True when a key was taken. (The service's screen reads the
     * keys in this same frame, and up is not one of the keys its first page answers.)
     */
    private boolean townKeys() {
        if (this.canvas.state == 7) {
            if (KeyState.wasPressed(131072)) {
                this.canvas.hero.endTrial();
                return true;
            }
        } else if (this.canvas.level == 0 && this.canvas.progress.stageState[6] >= 3
                && this.canvas.enemyManager.nearestNpcType != -1 && KeyState.wasPressed(4100)) {
            this.canvas.hero.openService(this.canvas.enemyManager.nearestNpcType);
            return true;
        }
        return false;
    }

    /**
     * The player's input by keypad digit and direction (0 left, 1 right, 2 keep): 4 and 6 walk (or
     * steer a jump), 2 jumps, 1 and 3 jump left and right, 5 attacks (a second 5 from the fourth
     * tick of the first attack follows up; in the air it is the air attack), 0 stops walking.
     */
    public final void setAction(int key, int dir) {
        Character player = this.characters[0][0];
        int action = player.state[1];
        switch (key) {
            case 0:
                if (action == 1) {
                    player.state[16] = 0;
                    this.setPlayerAnim(0);
                }
                break;
            case 4:
            case 6:
                if (action == 0 || action == 1 || action == 41 || action == 42) {
                    player.state[2] = dir;
                    player.state[16] = this.types[0][TYPE_SPEED];
                    if (action == 0) {
                        this.setPlayerAnim(1);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                if (action == 0 || action == 1 || action == 43) {
                    if (dir != 2) {
                        player.state[2] = dir;
                        player.state[16] = this.types[0][TYPE_SPEED];
                    }
                    this.setPlayerAnim(41);
                }
                break;
            case 5:
                if (action == 0 || action == 1 || action == 43) {
                    this.setPlayerAnim(11);
                } else if (action == 11 && player.state[19] >= 4) {
                    this.setPlayerAnim(12);
                } else if (action == 41 || action == 42) {
                    this.setPlayerAnim(13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A hotkey slot of the equipped weapon: a skill starts its action when the player stands,
     * walks, jumps, falls or lands and has its MP; an item id + 10 uses a potion (0 gives back 3/10
     * of the maximum HP, 1 of the maximum MP). A failure shows a bubble instead.
     */
    private void useHotkey(int slot) {
        Character player = this.characters[0][0];
        int value = this.hotkeys[this.hero][slot];
        if (value >= 10) {
            int id = value - 10;
            if (this.items[id] <= 0) {
                this.showBubble(1);
            } else if (id <= 1 && player.state[5 + (id << 1)] < player.state[6 + (id << 1)]) {
                player.state[5 + (id << 1)] += player.state[6 + (id << 1)] * 3 / 10;
                if (player.state[5 + (id << 1)] > player.state[6 + (id << 1)]) {
                    player.state[5 + (id << 1)] = player.state[6 + (id << 1)];
                }
                --this.items[id];
            }
            return;
        }
        if (value < 0 || this.skills[this.hero][value] == null) {
            this.showBubble(2);
            return;
        }
        int action = player.state[1];
        if (action == 0 || action == 1 || action == 41 || action == 42 || action == 43) {
            if (player.state[7] < this.skills[this.hero][value][1]) {
                this.showBubble(0);
                return;
            }
            player.state[7] -= this.skills[this.hero][value][1];
            this.setPlayerAnim(this.skills[this.hero][value][0]);
        }
    }

    private void showBubble(int type) {
        this.bubbleType = type;
        this.bubbleTimer = 40;
    }

    /**
     * Starts an action of the player: its counters restart. The cutscenes use it for the player's
     * poses, the input for jumps, attacks and skills.
     */
    public final void setPlayerAnim(int action) {
        Character player = this.characters[0][0];
        player.state[1] = action;
        player.state[18] = 0;
        player.state[19] = 0;
    }

    /**
     * One simulation frame: every character that is in play takes a step (the player first, its
     * weapon right after it, then the others); gone ones appear once in view. state[29] takes
     * every character's HP first, so after the frame it is above state[5] only for those hurt in
     * this frame (EnemyManager shows their damage).
     */
    public final void prepareFrame() {
        ++this.roomTimer;
        for (int g = 0; g < this.characters.length; ++g) {
            for (int i = 0; this.characters[g] != null && i < this.characters[g].length; ++i) {
                this.characters[g][i].state[29] = this.characters[g][i].state[5];
            }
        }
        for (int g = 0; g < this.characters.length; ++g) {
            if (this.characters[g] == null || g == 49 || g >= 40 && g <= 44) {
                continue;
            }
            for (int i = 0; i < this.characters[g].length; ++i) {
                Character c = this.characters[g][i];
                if (g != 0 && c.state[1] == 6) {
                    if (!c.inPlay && c.state[5] > 0 && this.roomTimer > 1 && this.inView(c)) {
                        c.inPlay = true;
                        c.state[1] = 0;
                        c.state[18] = 0;
                        c.state[19] = 0;
                    }
                } else {
                    // A gone character that a cutscene sets going takes part from then on.
                    c.inPlay = true;
                    ++c.state[19];
                    this.resolveCollisions(g, i);
                    c.applyFriction();
                    this.handleDamageTicks(g, i);
                    if (g == 0) {
                        this.battle.updateAI();
                    } else {
                        c.ai.update(0, 0);
                        if (c.ai.triggered) {
                            c.state[1] = c.ai.nextState;
                            c.ai.triggered = false;
                        }
                    }
                }
            }
            if (g == 0) {
                this.followPlayer();
                // A landing lets the view drift up until the feet are back on its follow line.
                if (this.characters[0][0].state[1] == 43) {
                    this.viewport.falling = true;
                }
            }
        }
    }

    /**
     * The frame under a tutorial prompt: the characters in play keep their animations, and nothing
     * moves or thinks.
     */
    public final void prepareAnimOnly() {
        for (int g = 0; g < this.characters.length; ++g) {
            if (this.characters[g] == null || g == 49 || g >= 40 && g <= 44) {
                continue;
            }
            for (int i = 0; i < this.characters[g].length; ++i) {
                Character c = this.characters[g][i];
                if (c.inPlay && (g == 0 || c.state[1] != 6)) {
                    ++c.state[19];
                    this.animate(c, this.action(c));
                }
            }
        }
        this.followPlayer();
    }

    private boolean inView(Character c) {
        return c.state[11] + c.state[3] > this.viewport.cameraX - 32 && c.state[11] < this.viewport.cameraX + this.viewport.viewWidth + 32
                && c.state[12] > this.viewport.cameraY - 32 && c.state[12] - c.state[4] < this.viewport.cameraY + this.viewport.viewHeight + 32;
    }

    /**
     * The equipped weapon takes the player's place, action, frame and the damage factor of the
     * action; the other weapons are gone.
     */
    private void followPlayer() {
        Character player = this.characters[0][0];
        for (int i = 0; i < 5; ++i) {
            Character weapon = this.characters[40 + i][0];
            if (i != this.hero) {
                weapon.state[1] = 6;
                continue;
            }
            weapon.state[1] = player.state[1];
            weapon.state[2] = player.state[2];
            weapon.state[3] = player.state[3];
            weapon.state[4] = player.state[4];
            weapon.state[11] = player.state[11];
            weapon.state[12] = player.state[12];
            weapon.state[19] = player.state[19];
            weapon.state[20] = player.state[20];
            weapon.timers[6] = this.action(player)[ACT_FACTOR];
        }
    }

    /**
     * The first part of a character's step, after GameView or prepareFrame has counted state[19]:
     * the action's speed, jump and damage factor, gravity with the landing on tiles (the player's
     * landing is BattleAI's, in handleDamageTicks), and the animation frame. Then applyFriction
     * moves the character sideways.
     */
    public final void resolveCollisions(int group, int index) {
        Character c = this.characters[group][index];
        short[] act = this.action(c);
        c.state[30] = c.state[11];
        c.state[31] = c.state[12];
        if (act[ACT_SPEED] >= 0) {
            c.state[16] = act[ACT_SPEED];
        }
        if (act[ACT_JUMP] > 0 && c.state[19] == 1) {
            c.state[17] = -act[ACT_JUMP];
            c.setAccelY(3);
            c.jumping = true;
        }
        c.timers[6] = act[ACT_FACTOR];
        if (act[ACT_GRAVITY] != 0 && !c.riding) {
            // Standing still, the pull starts again every frame: the feet sink 3 px and the
            // landing puts them back on the tile, so leaving a ledge starts a fall.
            if (c.state[17] == 0 && c.accelY == 0) {
                c.setAccelY(3);
            }
            c.applyGravity();
            if (group != 0 && (this.types[c.state[0]][TYPE_FLAGS] & 1) != 0) {
                if (c.state[17] < 0) {
                    c.moveAndCollide(2);
                } else {
                    c.moveAndCollide(3);
                }
            }
        }
        this.animate(c, act);
    }

    /**
     * state[20] is the action's frame for tick state[19]; state[18] counts each completed loop.
     */
    private void animate(Character c, short[] act) {
        int length = act.length - ACT_FRAMES;
        c.state[20] = act[ACT_FRAMES + (c.state[19] - 1) / act[ACT_TICKS] % length];
        if (c.state[19] % (act[ACT_TICKS] * length) == 0) {
            ++c.state[18];
        }
    }

    /**
     * The second part of a character's step, after the sideways move: the sideways tile collision
     * (for the player BattleAI's platform and tile collision; a walking character that runs into a
     * wall or the room's edge turns round), the countdown of the blink (state[21]) and status
     * timers, the end of a freeze, and the deaths: a character other than the player with HP at 0
     * or below starts action 5, and after one loop of it is gone; after one loop of the player's
     * action 5 (BattleAI starts it) the revive or game-over screen opens.
     */
    public final void handleDamageTicks(int group, int index) {
        Character c = this.characters[group][index];
        if (group == 0) {
            this.battle.updateTargets();
            this.battle.updatePlayerState();
        } else if ((this.types[c.state[0]][TYPE_FLAGS] & 1) != 0 && c.moveAndCollide(c.state[2]) && this.action(c)[ACT_SPEED] > 0) {
            c.state[2] = 1 - c.state[2];
        }
        if (c.state[21] > 0) {
            --c.state[21];
        }
        for (int k = 13; k < 18; ++k) {
            if (k != 14 && c.timers[k] > 0) {
                --c.timers[k];
            }
        }
        if (c.state[1] == 9 && c.timers[16] <= 0) {
            c.state[1] = 0;
            c.state[18] = 0;
            c.state[19] = 0;
        }
        if (group != 0 && c.state[5] <= 0) {
            if (c.state[1] != 5 && c.state[1] != 6) {
                c.state[1] = 5;
                c.state[16] = 0;
                c.state[18] = 0;
                c.state[19] = 0;
            } else if (c.state[1] == 5 && c.state[18] >= 1) {
                c.state[1] = 6;
            }
        } else if (group == 0 && c.state[1] == 5 && c.state[18] >= 1) {
            // The player's death has played: GameScreen's mode 26 offers the revive, or ends the
            // game.
            this.canvas.state = 3;
            this.canvas.hero.state = 26;
            this.canvas.hero.bossPhase = 0;
        }
    }

    /**
     * The player's attack from its own attack, its weapon's and the equipment's (GameWorld takes a
     * hit's damage from it), with HP and MP held to their maximum.
     */
    public final void updateStats() {
        Character player = this.characters[0][0];
        player.state[10] = player.timers[1] + this.characters[40 + this.hero][0].timers[1] + this.tally[0];
        // The screens show attack, defence (as BattleAI takes it off a hit), max HP and max MP.
        int[] shown = this.canvas.hero.statValues;
        shown[0] = player.state[10];
        shown[1] = player.timers[2] + this.tally[1];
        shown[2] = player.state[6];
        shown[3] = player.state[8];
        if (player.state[5] > player.state[6]) {
            player.state[5] = player.state[6];
        }
        if (player.state[7] > player.state[8]) {
            player.state[7] = player.state[8];
        }
    }

    /**
     * After a level-up: HP and MP refill, and the progress is not saved yet.
     */
    public final void applyStats() {
        Character player = this.characters[0][0];
        player.state[5] = player.state[6];
        player.state[7] = player.state[8];
        this.saved = false;
    }

    /**
     * After the weapon has changed: the new weapon joins the player at once.
     */
    public final void applyHero() {
        this.followPlayer();
        this.updateStats();
    }

    public final void save() {
        this.canvas.saveProgress();
        this.saved = true;
    }

    /**
     * The revive: full HP and MP, standing, blinking.
     */
    public final void useBossItem() {
        Character player = this.characters[0][0];
        player.state[5] = player.state[6];
        player.state[7] = player.state[8];
        player.state[21] = 25;
        player.armourBreak = false;
        this.setPlayerAnim(0);
    }

    /**
     * Once per frame of gameplay and cutscenes, after the screen's own update: the bubble's time.
     */
    public final void tick() {
        if (this.bubbleTimer > 0) {
            --this.bubbleTimer;
        }
    }

    /**
     * Lines a group up for a race: each at x, in the lanes of the race track (feet 174 px down
     * and 29 px apart), running right; they become raceUnits.
     */
    public final void startRace(int group, int x) {
        Character[] runners = this.characters[group];
        for (int i = 0; i < runners.length; ++i) {
            Character c = runners[i];
            c.setPosition(x, 174 + 29 * i, true);
            c.state[1] = 1;
            c.state[2] = 1;
            c.state[16] = 0;
            c.state[18] = 0;
            c.state[19] = 0;
            c.state[20] = 0;
            c.inPlay = true;
            c.ai.triggered = false;
        }
        this.raceUnits = runners;
    }

    /**
     * Draws the characters in play, other than the weapons and the runners, through the view; the
     * player last, blinking while state[21] runs.
     */
    public final void drawBack(Camera2 view) {
        Graphics g = this.canvas.graphics;
        this.canvas.setClipRect(0, 0, 320, 240);
        g.setColor(8421504);
        for (int group = this.characters.length - 1; group >= 0; --group) {
            if (this.characters[group] == null || group == 49 || group >= 40 && group <= 44) {
                continue;
            }
            for (int i = 0; i < this.characters[group].length; ++i) {
                Character c = this.characters[group][i];
                if (c.state[1] == 6 || !c.inPlay || c.state[21] % 2 == 1) {
                    continue;
                }
                int x = c.state[11] - view.cameraX;
                int y = c.state[12] - view.cameraY;
                g.fillRect(x, y - c.state[4], c.state[3], c.state[4]);
            }
        }
    }

    /**
     * The front layer: nothing is drawn there.
     */
    public final void drawFront(Camera2 view) {
    }

    /**
     * Draws the runners scrolled left by scroll, on the race screen; nothing before a race is set.
     */
    public final void drawRace(Character[] units, int scroll) {
        if (units == null) {
            return;
        }
        Graphics g = this.canvas.graphics;
        g.setColor(8421504);
        for (int i = 0; i < units.length; ++i) {
            g.fillRect(units[i].state[11] - scroll, units[i].state[12] - units[i].state[4], units[i].state[3], units[i].state[4]);
        }
    }
}
