/*
 * A full-screen MIDP canvas that runs the game. The constructor starts a background thread whose
 * 80 ms loop reads keys and advances the top-level mode held in state. During play it also checks
 * room exits, story rows and tutorial prompts, then repaints and waits. paint draws that same mode
 * from the shared objects (world, camera, viewport, hero, cutscene, enemyManager), so changes made
 * in the loop show on the next frame. Progress is a 530-int array: loadProgress fills it at
 * start-up, applySavedData copies it into the live objects, and saveProgress and saveSnapshot
 * write it back as one record. hideNotify and showNotify pause and resume input and music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runs as its own Runnable: the constructor hands this to a new Thread, so run works on the same
 * fields that the platform's key and paint callbacks read and write.
 */
public final class GameView extends Canvas implements Runnable {
    /**
     * Passed to hero.update in the input phase of play, hero-screen and cutscene frames.
     */
    gameMIDlet midlet;

    /**
     * Opened and closed inside each save or load call; the field only keeps the last handle.
     */
    RecordStore saveStore;
    /**
     * Loop condition of run and the gate for repainting and for the hero screen's late update.
     */
    boolean running;
    boolean ready;
    boolean startingNewGame;
    /**
     * Save image of 530 ints, each written as four bytes. Slot 0 is the version, 1..5 the player's
     * state[5..9], 6 and 7 two player timers, and 8..37 data of characters 40..44. Items start at
     * 38, itemSlots at 87, cells at 102, equipRows at 402, stageState at 422 and attackPatterns at
     * 478. After those come 489 bossTimer2, 490 progressLevel, 491..510 hotkeys, 511..524
     * sceneFlags, 525 hero, 526 exp, 527 hitCount and 529 savedLevel.
     */
    int[] saveData;
    /**
     * Top-level mode read by both switches in run and by paint: 1 room change, 2 play, 3 hero
     * screen, 4 cutscene, 5 letterbox fade between levels, 6 stage map, 7 a reduced play view with
     * two text lines.
     */
    int state;
    /**
     * Wall-clock start and end of the current frame, used only to size the sleep that pads each
     * frame to 80 ms.
     */
    private long frameStartMillis;
    private long frameEndMillis;
    int tick;
    /**
     * Step counter for state 1; step 1 swaps screens, step 2 loads the map, and once it passes 4
     * it is cleared and play resumes.
     */
    byte subState;
    /**
     * Current level index, starting at 24; it indexes the per-level tables in camera, musicPlayer,
     * progress and world.
     */
    int level;
    /**
     * Level that the closing fade in state 5 switches to; -1 sends the hero screen to mode 28
     * instead.
     */
    int nextLevel;
    /**
     * Half the gap between the letterbox bars. Each bar is 120 - fadeOffset tall, so 0 shuts the
     * screen and 120 or more leaves it fully open.
     */
    int fadeOffset;
    byte flashTimer;
    boolean deathFlashShown;
    /**
     * Copied from save slot 0 at start-up and set to 1 by each saveProgress.
     */
    short saveVersion;
    /**
     * Direction of state 5: false narrows the gap toward 0 and a level switch, true widens it
     * toward hero mode 25.
     */
    boolean fadingIn;
    boolean flagE;
    int autoPotion;
    /**
     * 1 between hideNotify and showNotify; while it is set, run does not start music in the play
     * and cutscene branch.
     */
    private int pausedFlag;
    int solidMin;
    int solidMax;
    int otherLeft;
    int otherRight;
    int otherBottom;
    int otherTop;
    int ownLeft;
    int ownRight;
    int ownTop;
    int ownBottom;
    Font font;
    ProgressState progress;
    World world;
    GameScreen hero;
    Camera camera;
    /**
     * The same scroll object is given to hero and world at construction, so the scroll set by
     * follow and shake is the one they draw with.
     */
    Camera2 viewport;
    Sprite cutscene;
    EnemyManager enemyManager;
    /**
     * Set at the start of each paint; drawRegion, drawImage and setClipRect draw through it, so
     * they only work while a paint is running.
     */
    Graphics graphics;
    MusicPlayer musicPlayer;

    /**
     * Builds the shared objects in dependency order, reads the save, then starts the frame thread.
     */
    public GameView(final gameMIDlet midlet) {
        this.running = true;
        this.ready = false;
        this.tick = 0;
        this.subState = 0;
        this.level = 24;
        this.nextLevel = 24;
        this.flashTimer = 0;
        this.deathFlashShown = false;
        this.pausedFlag = 0;
        // paint always clears and clips a 320 by 240 area, so the canvas takes the whole display.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // The game opens on the hero screen (state 3), not in the world.
        this.state = 3;
        // Face 0, style 0 and size 8 are the MIDP Font constants for the system face, plain style
        // and small size.
        this.font = Font.getFont(0, 0, 8);
        // viewport must exist before hero and world, and camera before world, because their
        // constructors take them.
        this.viewport = new Camera2();
        this.progress = new ProgressState();
        this.hero = new GameScreen(this, this.viewport);
        this.camera = new Camera(this);
        this.world = new World(this, this.viewport, this.camera);
        this.cutscene = new Sprite(this);
        // One cutscene flag per save slot 511..524; scenes 0..6 use the first seven.
        this.cutscene.sceneFlags = new int[14];
        this.enemyManager = new EnemyManager(this, this.camera);
        this.musicPlayer = new MusicPlayer();
        // Allocated before loadProgress, which fills it in place; without a record every slot
        // stays 0.
        this.saveData = new int[530];
        this.loadProgress();
        // Slot 0 is 1 for a record written by saveProgress, and 0 with no record or after
        // saveSnapshot.
        this.saveVersion = (short) this.saveData[0];
        // Started last, so the loop never runs against a half-built view.
        new Thread(this).start();
    }

    /**
     * Called from run after each play-mode update. It runs three checks in order: room exits,
     * story rows, then tutorial prompts. Each later check runs only if the earlier ones left state
     * at 2, so at most one of them changes the mode in a frame.
     */
    private void checkLevelTriggers() {
        if (this.state == 2) {
            if (this.state == 2) {
                final Camera cam = this.camera;
                final int levelIdx = this.level;
                // Exits are checked only on levels 1..18 and above 23, and only while the player's
                // state[5] is positive.
                if ((levelIdx > 0 && levelIdx < 19 || levelIdx > 23) && this.world.characters[0][0].state[5] > 0) {
                    Character player = this.world.characters[0][0];
                    // target[3] is cleared to -1 first, so a frame with no match leaves it there.
                    // target holds column or width, row or height, edge, and destination code.
                    cam.target[3] = -1;
                    int triggerId = -1;
                    // each trigger entry takes four ints
                    search:
                    for (int i = 0; i < cam.roomExits[levelIdx][cam.subMapIndex].length; i += 4) {
                        // Entries are column, row, edge and destination code. Edge 0 is the left
                        // side: the player must face state[2] 0 and be within 4 px of the entry's
                        // column times 320. Its y must also fall in the lower half of the entry's
                        // 240-px row, so row 1 needs y from 361 to 479.
                        switch (cam.roomExits[levelIdx][cam.subMapIndex][i + 2]) {
                            case 0:
                                if (player.state[2] == 0 && player.state[11] - 4 < cam.roomExits[levelIdx][cam.subMapIndex][i] * 320
                                        && player.state[12] > cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240 + 120
                                        && player.state[12] - 240 < cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240) {
                                    cam.target[2] = cam.roomExits[levelIdx][cam.subMapIndex][i + 2];
                                    cam.target[3] = cam.roomExits[levelIdx][cam.subMapIndex][i + 3];
                                    // Codes under 100 are screens of this level, 100..199 other
                                    // levels, and 200..299 a screen entered on its top row; codes
                                    // of 300 and up keep only edge and code.
                                    if (cam.target[3] < 100 || cam.target[3] >= 200) {
                                        if (cam.target[3] < 100) {
                                            cam.roomMapIndex = (byte) (cam.stagePoints[levelIdx][cam.target[3] * 3]
                                                    - cam.stageInfo[(cam.stageType[levelIdx] << 1) + 1]);
                                            // target[0] takes the destination map's second
                                            // mapSizes value; state 1 then puts the player at
                                            // target[0] * 320 minus its width minus 2, its right
                                            // end.
                                            cam.target[0] = cam.mapSizes[cam.stageType[levelIdx]][cam.roomMapIndex * 3 + 1];
                                            // The destination row keeps the player's vertical
                                            // place. stagePoints holds three ints per screen: the
                                            // first feeds roomMapIndex, the second the column shift
                                            // and the third the row shift.
                                            cam.target[1] = cam.roomExits[levelIdx][cam.subMapIndex][i + 1]
                                                    + cam.stagePoints[levelIdx][cam.subMapIndex * 3 + 2]
                                                    - cam.stagePoints[levelIdx][cam.target[3] * 3 + 2];
                                        } else {
                                            // For codes 200..299 the screen is code % 100 and the
                                            // row is 0.
                                            cam.roomMapIndex = (byte) (cam.stagePoints[levelIdx][cam.target[3] % 100 * 3]
                                                    - cam.stageInfo[(cam.stageType[levelIdx] << 1) + 1]);
                                            cam.target[0] = cam.mapSizes[cam.stageType[levelIdx]][cam.roomMapIndex * 3 + 1];
                                            cam.target[1] = 0;
                                        }
                                    }
                                    triggerId = cam.target[3];
                                    break search;
                                }
                                break;
                            case 1:
                                // Edge 1 needs state[2] at 1 and the player's right side within 4
                                // px of the level width, mapCols[curMapIndex] * tileWidth.
                                if (player.state[2] == 1 && player.state[11] + player.state[3] + 4 > cam.mapCols[cam.curMapIndex] * cam.tileWidth
                                        && player.state[12] > cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240 + 120
                                        && player.state[12] - 240 < cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240) {
                                    // target[0] is 0, so state 1 puts x at 2, the left end. The
                                    // row shift works as for edge 0: exit row 1 from a screen with
                                    // row shift 2 into one with shift 0 gives target[1] = 3.
                                    cam.target[2] = cam.roomExits[levelIdx][cam.subMapIndex][i + 2];
                                    cam.target[3] = cam.roomExits[levelIdx][cam.subMapIndex][i + 3];
                                    if (cam.target[3] < 100 || cam.target[3] >= 200) {
                                        cam.target[0] = 0;
                                        if (cam.target[3] < 100) {
                                            cam.roomMapIndex = (byte) (cam.stagePoints[levelIdx][cam.target[3] * 3]
                                                    - cam.stageInfo[(cam.stageType[levelIdx] << 1) + 1]);
                                            cam.target[1] = cam.roomExits[levelIdx][cam.subMapIndex][i + 1]
                                                    + cam.stagePoints[levelIdx][cam.subMapIndex * 3 + 2]
                                                    - cam.stagePoints[levelIdx][cam.target[3] * 3 + 2];
                                        } else {
                                            cam.roomMapIndex = (byte) (cam.stagePoints[levelIdx][cam.target[3] % 100 * 3]
                                                    - cam.stageInfo[(cam.stageType[levelIdx] << 1) + 1]);
                                            cam.target[1] = 0;
                                        }
                                    }
                                    triggerId = cam.target[3];
                                    break search;
                                }
                                break;
                            case 2:
                                // Edge 2 is the top: the player must lie within the entry's column
                                // (4 px slack on the left) and be more than 4 px above row * 240.
                                // The column shifts like the row for edges 0 and 1. target[1]
                                // takes the destination's third mapSizes value, so the player
                                // lands 40 px above that map's bottom.
                                if (player.state[11] + 4 > cam.roomExits[levelIdx][cam.subMapIndex][i] * 320
                                        && player.state[11] + player.state[3] < cam.roomExits[levelIdx][cam.subMapIndex][i] * 320 + 320
                                        && player.state[12] + 4 < cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240) {
                                    cam.target[2] = cam.roomExits[levelIdx][cam.subMapIndex][i + 2];
                                    cam.target[3] = cam.roomExits[levelIdx][cam.subMapIndex][i + 3];
                                    if (cam.target[3] < 100) {
                                        cam.roomMapIndex = (byte) (cam.stagePoints[levelIdx][cam.target[3] * 3]
                                                - cam.stageInfo[(cam.stageType[levelIdx] << 1) + 1]);
                                        cam.target[0] = cam.roomExits[levelIdx][cam.subMapIndex][i]
                                                + cam.stagePoints[levelIdx][cam.subMapIndex * 3 + 1]
                                                - cam.stagePoints[levelIdx][cam.target[3] * 3 + 1];
                                        cam.target[1] = cam.mapSizes[cam.stageType[levelIdx]][cam.roomMapIndex * 3 + 2];
                                    }
                                    triggerId = cam.target[3];
                                    break search;
                                }
                                break;
                            case 3:
                                // Edge 3 is the bottom, passed once y + 4 exceeds row * 240; the
                                // player lands at y 20 in the shifted column. For codes of 100 and
                                // up, edges 2 and 3 set only target[2] and target[3].
                                if (player.state[11] + 4 > cam.roomExits[levelIdx][cam.subMapIndex][i] * 320
                                        && player.state[11] + player.state[3] < cam.roomExits[levelIdx][cam.subMapIndex][i] * 320 + 320
                                        && player.state[12] + 4 > cam.roomExits[levelIdx][cam.subMapIndex][i + 1] * 240) {
                                    cam.target[2] = cam.roomExits[levelIdx][cam.subMapIndex][i + 2];
                                    cam.target[3] = cam.roomExits[levelIdx][cam.subMapIndex][i + 3];
                                    if (cam.target[3] < 100) {
                                        cam.target[0] = cam.roomExits[levelIdx][cam.subMapIndex][i]
                                                + cam.stagePoints[levelIdx][cam.subMapIndex * 3 + 1]
                                                - cam.stagePoints[levelIdx][cam.target[3] * 3 + 1];
                                        cam.target[1] = 0;
                                    }
                                    triggerId = cam.target[3];
                                    break search;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The first matching entry wins, because the labelled break leaves the scan at
                    // once.
                    if (triggerId > -1) {
                        if (cam.target[3] < 100) {
                            // centerOn runs before the mode change; state 1 then swaps screens
                            // over the next frames.
                            this.camera.centerOn(this.level);
                            this.state = 1;
                        } else if (cam.target[3] < 200) {
                            // Leaving a level below 19 raises progressLevel to level + 1 when it
                            // is lower, turning 2 into 3: leaving level 1 gives 3.
                            if (this.level < 19 && this.hero.progressLevel < this.level + 1) {
                                this.hero.progressLevel = (short) (this.level + 1);
                                if (this.hero.progressLevel == 2) {
                                    this.hero.progressLevel = 3;
                                }
                            }
                            this.nextLevel = cam.target[3] % 100;
                            // Once sceneFlags[3] reaches 3, exits to level 19 go to level 0
                            // instead.
                            if (this.nextLevel == 19 && this.cutscene.sceneFlags[3] >= 3) {
                                this.nextLevel = 0;
                            }
                            this.progress.counter = 0;
                            // A Continue resumes at the level this exit leads to.
                            this.hero.savedLevel = this.nextLevel;
                            // State 5 with fadingIn false closes the letterbox; when it shuts,
                            // level becomes nextLevel and the hero screen takes mode 13.
                            this.state = 5;
                            this.fadingIn = false;
                            try {
                                // The save happens when the fade starts, before level changes; a
                                // failure is printed and play continues.
                                this.saveProgress();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (cam.target[3] < 300) {
                            // Codes 200..299 take the same path as screens within the level.
                            this.camera.centerOn(this.level);
                            this.state = 1;
                        }
                    }
                }
            }
            if (this.state == 2) {
                final ProgressState progressRef = this.progress;
                final World worldRef = this.world;
                final GameScreen heroRef = this.hero;
                final Sprite spriteRef = this.cutscene;
                // Scans the story rows in order and starts at most one. Each row has eight ints:
                // dialog scene, prerequisite row, level, condition code, kind, parameter,
                // scene-flag index and required flag value.
                for (int i = 0; i < progressRef.stageTable.length; ++i) {
                    progressRef.index = i;
                    // stageState per row: below 2 means waiting, 2 just started, 3 done; a row
                    // found at 2 or more is marked 3 by the next scan that reaches it.
                    if (progressRef.index >= 0 && progressRef.index < progressRef.stageTable.length) {
                        if (progressRef.stageState[progressRef.index] < 2) {
                            final int row = progressRef.index;
                            progressRef.target = -1;
                            boolean ok = true;
                            // A row stays blocked while the stageState entry named by its column 0
                            // is 2 or more.
                            if (progressRef.stageState[progressRef.stageTable[row][0]] >= 2) {
                                ok = false;
                            } else if (progressRef.stageTable[row][1] != -1 && progressRef.stageState[progressRef.stageTable[row][1]] < 3) {
                                // Column 1, when not -1, names a row that must already be at 3.
                                ok = false;
                            } else if (progressRef.stageTable[row][2] != this.level) {
                                ok = false;
                            } else if (worldRef.characters[0] != null) {
                                // Codes 100..199 need the player within 30 px before and 50 px
                                // after npcTable row code % 100, and not jumping. Because any other
                                // level fails, they can only pass on level 0.
                                if (progressRef.stageTable[row][3] >= 100 && progressRef.stageTable[row][3] < 200) {
                                    progressRef.target = progressRef.stageTable[row][3] % 100;
                                    if (progressRef.target != -1 && (this.level != 0 || worldRef.characters[0][0].jumping
                                            || worldRef.characters[0][0].state[11] < this.enemyManager.npcTable[progressRef.target][0] - 30
                                            || worldRef.characters[0][0].state[11] > this.enemyManager.npcTable[progressRef.target][0] + 50)) {
                                        ok = false;
                                    }
                                } else if (progressRef.stageTable[row][3] > 200 && progressRef.stageTable[row][3] < 300) {
                                    // Codes 201..299 need group code % 100 to exist, with its
                                    // first character's state[5] at 0 or less. Code 200 and codes
                                    // outside the checked ranges add no condition.
                                    if (worldRef.characters[progressRef.stageTable[row][3] % 100] == null) {
                                        ok = false;
                                    } else if (worldRef.characters[progressRef.stageTable[row][3] % 100][0].state[5] > 0) {
                                        ok = false;
                                    }
                                } else if (progressRef.stageTable[row][3] < 400 && progressRef.stageTable[row][3] >= 300
                                        && heroRef.attackPatterns[0][0] < heroRef.attackPatterns[0][1]) {
                                    // Codes 300..399 fail while attackPatterns[0][0] is still
                                    // below attackPatterns[0][1].
                                    ok = false;
                                }
                            }
                            if (ok) {
                                // Columns 6 and 7: -1 skips this check; otherwise that scene flag
                                // must equal the required value.
                                ok = (progressRef.stageTable[row][6] == -1 || spriteRef.sceneFlags[progressRef.stageTable[row][6]] == progressRef.stageTable[row][7]);
                            }
                            if (ok) {
                                // A started row switches to the hero screen: mode 10 when its
                                // column 0 is 0, mode 3 otherwise, with the dialog rebuilt for
                                // that scene.
                                this.state = 3;
                                if (progressRef.stageTable[progressRef.index][0] == 0) {
                                    this.hero.state = 10;
                                } else {
                                    this.hero.state = 3;
                                }
                                this.hero.dialogScene = progressRef.stageTable[progressRef.index][0];
                                this.hero.dialogTable = null;
                                this.hero.resetDialog();
                                progressRef.stageState[progressRef.index] = 2;
                                progressRef.kind = progressRef.stageTable[progressRef.index][4];
                                // Column 4 picks where column 5 goes: kinds 0 and 1 set
                                // effectType, kind 2 sets effectTimer and clears jump speed, kind
                                // 3 sets cameraY2; other kinds set nothing.
                                switch (progressRef.kind) {
                                    case 0:
                                    case 1:
                                        heroRef.effectType = progressRef.stageTable[progressRef.index][5];
                                        heroRef.effectTimer = 0;
                                        break;
                                    case 2:
                                        heroRef.effectTimer = progressRef.stageTable[progressRef.index][5];
                                        heroRef.effectType = 0;
                                        heroRef.jumpVel = 0;
                                        break;
                                    case 3:
                                        heroRef.cameraY2 = progressRef.stageTable[progressRef.index][5];
                                        heroRef.effectType = 0;
                                        break;
                                    default:
                                        break;
                                }
                                // Leaves the scan so rows after a started one wait for a later
                                // frame.
                                break;
                            }
                        } else {
                            progressRef.stageState[progressRef.index] = 3;
                        }
                    }
                }
            }
            if (this.state == 2) {
                final GameScreen hero = this.hero;
                // Prompt 5 shows once, moving tutorialStep from 0 to 1, on level 24 while world
                // kind is 2 and bubbleTimer is 1..89.
                if (hero.canvas.world.bubbleTimer > 0 && hero.canvas.world.bubbleType > 1 && hero.canvas.world.bubbleType < 10) {
                    switch (hero.canvas.world.bubbleType) {
                        case 2:
                            if (hero.canvas.world.bubbleTimer < 90 && hero.tutorialStep == 0 && hero.canvas.level == 24) {
                                hero.canvas.state = 3;
                                hero.state = 14;
                                hero.attackCount = 0;
                                hero.promptFrame = 0;
                                hero.effectTimer = 0;
                                hero.tutorialStep = 1;
                                hero.cameraY2 = 5;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Shift binds looser than division, so the threshold is (state[6]/5)*4: state[6]
                // of 100 gives 80. It fires once and sets flags[0] to 1.
                if (hero.canvas.world.characters[0][0].state[5] < hero.canvas.world.characters[0][0].state[6] / 5 << 2 && hero.flags[0] == 0) {
                    hero.flags[0] = 1;
                    hero.canvas.state = 3;
                    hero.state = 14;
                    hero.attackCount = 0;
                    hero.promptFrame = 0;
                    hero.effectTimer = 0;
                    hero.cameraY2 = 6;
                    return;
                }
                // Prompt 7 fires when items[0] is used up, at most three times as flags[0]
                // goes from 1 to 4. It rearms through flags[1] once items[0] is positive
                // again.
                if (hero.canvas.world.items[0] <= 0 && hero.flags[1] == 0 && hero.flags[0] < 4 && hero.flags[0] > 0) {
                    hero.flags[1] = 1;
                    ++hero.flags[0];
                    hero.canvas.state = 3;
                    hero.state = 14;
                    hero.attackCount = 0;
                    hero.promptFrame = 0;
                    hero.effectTimer = 0;
                    hero.cameraY2 = 7;
                    return;
                }
                if (hero.canvas.world.items[0] > 0 && hero.flags[0] < 4) {
                    hero.flags[1] = 0;
                }
            }
        }
    }

    /**
     * The second KeyState argument is true only when the view is out of play and the hero is not
     * in mode 5. keyReleased uses the same test, so a press and its release are recorded the same
     * way.
     */
    public final void keyPressed(final int keyCode) {
        if (this.state != 2 && this.hero.state != 5) {
            KeyState.pressKey(keyCode, true);
            return;
        }
        KeyState.pressKey(keyCode, false);
    }

    public final void keyReleased(final int keyCode) {
        if (this.state != 2 && this.hero.state != 5) {
            KeyState.releaseKey(keyCode, true);
            return;
        }
        KeyState.releaseKey(keyCode, false);
    }

    /**
     * Frame loop: pick music; unless a flash is counting down, read keys and run the input and
     * update switches for the current state, then check triggers in play; paint, and sleep to fill
     * 80 ms.
     */
    public final void run() {
        while (this.running) {
            try {
                this.frameStartMillis = System.currentTimeMillis();
                // Outside play, cutscenes and hero modes 5, 12 and 28, music is only kept or
                // stopped, except that hero mode 30 drives it from buttonIndex and shopY.
                if (this.state != 2 && this.state != 4 && this.hero.state != 5 && this.hero.state != 12 && this.hero.state != 28) {
                    // In mode 30, shopY 3 starts track 0 and marks currentTrack 1. Higher
                    // states first stop that track on one frame, then start track 1. buttonIndex 0 or
                    // shopY below 3 stops the music.
                    if (this.hero.state == 30) {
                        if (this.hero.buttonIndex != 0 && this.hero.shopY >= 3) {
                            switch (this.hero.shopY) {
                                case 3:
                                    this.musicPlayer.currentTrack = 1;
                                    this.musicPlayer.playTrack(0, 1);
                                    // buttonIndex doubles as the volume level, and 0 stops the
                                    // music instead.
                                    this.musicPlayer.volumeLevel = this.hero.buttonIndex;
                                    this.musicPlayer.play();
                                    break;
                                default:
                                    if (this.musicPlayer.currentTrack == 1) {
                                        this.musicPlayer.stop();
                                        this.musicPlayer.currentTrack = 0;
                                        break;
                                    }
                                    this.musicPlayer.playTrack(1, -1);
                                    this.musicPlayer.volumeLevel = this.hero.buttonIndex;
                                    this.musicPlayer.play();
                                    break;
                            }
                        } else {
                            this.musicPlayer.stop();
                        }
                    } else if (this.hero.state != 1 && this.hero.state != 3 && this.hero.state != 10 && this.hero.state != 8
                            && this.hero.state != 50 && this.hero.state != 14 && this.hero.state != 18 && this.hero.state != 19
                            && this.hero.state != 23 && this.hero.state != 25 && this.hero.state != 26) {
                        // Any other hero-screen mode stops the music; modes 1, 3, 8, 10, 14, 18,
                        // 19, 23, 25, 26 and 50 let it play on.
                        this.musicPlayer.stop();
                    }
                } else if (this.hero.buttonIndex != 0 && this.pausedFlag == 0) {
                    // In states 2 and 4, and in modes 5, 12 and 28, music starts only with a
                    // nonzero buttonIndex while the app is not hidden. A player is loaded only
                    // while none is held.
                    this.musicPlayer.started = true;
                    if (this.musicPlayer.player == null) {
                        // Play and cutscenes use the current level's trackTable entry as the file
                        // name; hero modes 5, 12 and 28 always use file 0.
                        if (this.hero.state != 5 && this.hero.state != 12 && this.hero.state != 28) {
                            final MusicPlayer musicPlayer = this.musicPlayer;
                            final int levelIdx = this.level;
                            if (null == musicPlayer.player) {
                                musicPlayer.loadTrack(new StringBuffer().append("/Music/").append(musicPlayer.trackTable[levelIdx]).append(".mid").toString(), -1);
                                if (null != musicPlayer.player) {
                                    // The player's VolumeControl is looked up by name once, right
                                    // after loading.
                                    musicPlayer.volume = (VolumeControl) musicPlayer.player.getControl("VolumeControl");
                                }
                            }
                            this.musicPlayer.volumeLevel = this.hero.buttonIndex;
                            this.musicPlayer.play();
                        } else {
                            final MusicPlayer musicPlayer2 = this.musicPlayer;
                            if (null == musicPlayer2.player) {
                                musicPlayer2.loadTrack("/Music/0.mid", -1);
                                if (null != musicPlayer2.player) {
                                    musicPlayer2.volume = (VolumeControl) musicPlayer2.player.getControl("VolumeControl");
                                }
                            }
                            this.musicPlayer.volumeLevel = this.hero.buttonIndex;
                            this.musicPlayer.play();
                        }
                    }
                }
                // While flashTimer counts down, input and both update switches are skipped but
                // frames are still painted. A value of 10 skips the next nine frames, about 720
                // ms, and paint flickers on the odd values.
                if (this.flashTimer > 0) {
                    --this.flashTimer;
                }
                if (this.flashTimer == 0) {
                    // KeyState.enabled is false from hideNotify to showNotify; meanwhile keys are
                    // reset each frame instead of read.
                    if (KeyState.enabled) {
                        KeyState.updateKeys();
                    } else {
                        KeyState.resetKeys();
                    }
                    // Input phase: hero.update gets the MIDlet in play and on the hero screen, and
                    // state 6 handles map keys.
                    switch (this.state) {
                        case 2:
                            this.world.stop();
                            this.hero.update(this.midlet);
                            break;
                        case 3:
                            this.hero.update(this.midlet);
                            break;
                        case 4:
                            // In a cutscene, input reaches the hero only in hero mode 3.
                            if (this.hero.state == 3) {
                                this.hero.update(this.midlet);
                            }
                            break;
                        case 6: {
                            final Camera cam = this.camera;
                            // In state 6 one key returns from the map by copying hero.defense into
                            // renderer.state and attackCount into the hero's state. Otherwise the
                            // first of four held keys found moves offsetX or offsetY by 3 px this
                            // frame.
                            if (KeyState.wasPressed(131073)) {
                                cam.renderer.state = cam.renderer.hero.defense;
                                cam.renderer.hero.state = cam.renderer.hero.attackCount;
                            } else if (KeyState.isHeld(16400)) {
                                cam.offsetX -= 3;
                            } else if (KeyState.isHeld(32832)) {
                                cam.offsetX += 3;
                            } else if (KeyState.isHeld(4100)) {
                                cam.offsetY -= 3;
                            } else if (KeyState.isHeld(8448)) {
                                cam.offsetY += 3;
                            }
                            break;
                        }
                        case 7:
                            this.world.stop();
                            break;
                        default:
                            break;
                    }
                    // Update phase: advances the state the input phase may just have changed.
                    switch (this.state) {
                        case 1: {
                            final GameScreen hero = this.hero;
                            ++hero.canvas.subState;
                            if (hero.canvas.subState > 4) {
                                hero.canvas.subState = 0;
                                hero.canvas.state = 2;
                            }
                            switch (this.subState) {
                                case 1: {
                                    final Camera cam = this.camera;
                                    final int levelIdx = this.level;
                                    // The destination screen is target[3] % 100, so a code of 205
                                    // lands on screen 5, which is then marked visited.
                                    cam.subMapIndex = (byte) (this.camera.target[3] % 100);
                                    cam.visited[levelIdx][cam.subMapIndex] = 1;
                                    this.camera.selectMap(this.level);
                                    final World worldRef = this.world;
                                    final int[] target = this.camera.target;
                                    switch (target[2]) {
                                        case 0:
                                            // Edge 0 puts the player at the right end: a map 3
                                            // screens wide and a 20-px-wide player give x 938. The
                                            // offset within the screen is kept, so y 370 arriving
                                            // on row 0 becomes 130.
                                            worldRef.characters[0][0].state[11] = target[0] * 320 - worldRef.characters[0][0].state[3] - 2;
                                            worldRef.characters[0][0].state[12] %= 240;
                                            worldRef.characters[0][0].state[12] += target[1] * 240;
                                            break;
                                        case 1:
                                            worldRef.characters[0][0].state[11] = 2;
                                            worldRef.characters[0][0].state[12] %= 240;
                                            worldRef.characters[0][0].state[12] += target[1] * 240;
                                            break;
                                        case 2:
                                            // Edges 2 and 3 keep the offset within the 320-px
                                            // column instead and set y to 40 px above the bottom
                                            // for edge 2, or to 20 for edge 3.
                                            worldRef.characters[0][0].state[11] %= 320;
                                            worldRef.characters[0][0].state[11] += target[0] * 320;
                                            worldRef.characters[0][0].state[12] = target[1] * 240 - 40;
                                            break;
                                        case 3:
                                            worldRef.characters[0][0].state[11] %= 320;
                                            worldRef.characters[0][0].state[11] += target[0] * 320;
                                            worldRef.characters[0][0].state[12] = 20;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Dropped items and damage popups stop, pickup notices clear
                                    // and every effect slot is freed (state 20), so nothing
                                    // carries over from the previous screen.
                                    worldRef.roomTimer = 0;
                                    worldRef.characters[0][0].setPosition(worldRef.characters[0][0].state[11], worldRef.characters[0][0].state[12], true);
                                    worldRef.characters[0][0].touchType = 0;
                                    final EnemyManager enemies = this.enemyManager;
                                    for (int k = 0; k < enemies.sprites.length; ++k) {
                                        enemies.sprites[k].phase = 0;
                                    }
                                    for (int k = 0; k < enemies.hitSprites.length; ++k) {
                                        enemies.hitSprites[k].phase = 0;
                                    }
                                    for (int k = 0; k < enemies.slotItems.length; ++k) {
                                        enemies.slotItems[k] = -1;
                                    }
                                    for (int k = 0; k < enemies.effectStates.length; ++k) {
                                        enemies.effectStates[k][0] = 20;
                                    }
                                    break;
                                }
                                case 2: {
                                    this.world.setAction(0, 2);
                                    // Levels 19..23 take spawn offsets 6..10 directly as level -
                                    // 13; other levels go through stageType.
                                    if (this.level >= 19 && this.level <= 23) {
                                        this.world.loadMap(this.camera.entities[this.camera.curMapIndex], this.world.spawnOffsets[this.level - 13], false);
                                    } else {
                                        this.world.loadMap(this.camera.entities[this.camera.curMapIndex], this.world.spawnOffsets[this.camera.stageType[this.level]], false);
                                    }
                                    final World worldRef = this.world;
                                    for (int i = 0; i < worldRef.activeGroups.length; i++) {
                                        if (worldRef.characters[worldRef.activeGroups[i]] != null) {
                                            for (int j = 0; j < worldRef.characters[worldRef.activeGroups[i]].length; j++) {
                                                // After the map loads, every active character
                                                // restarts at action 6 with state[20] and state[17]
                                                // cleared and inPlay false.
                                                worldRef.characters[worldRef.activeGroups[i]][j].state[1] = 6;
                                                worldRef.characters[worldRef.activeGroups[i]][j].state[20] = 0;
                                                worldRef.characters[worldRef.activeGroups[i]][j].state[17] = 0;
                                                worldRef.characters[worldRef.activeGroups[i]][j].inPlay = false;
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2:
                            // Play order: world frame, camera animation, enemies, camera follow
                            // (rate 4, or 12 when the player's state[16] is nonzero), hero, then
                            // shake; triggers are checked after this switch.
                            this.world.prepareFrame();
                            this.camera.tickAnim();
                            this.enemyManager.update(this.world);
                            if (this.world.characters[0][0].state[16] == 0) {
                                this.viewport.follow(this.world.characters[0][0], this.camera, 4, this.viewport.followRateY);
                            } else {
                                this.viewport.follow(this.world.characters[0][0], this.camera, 12, this.viewport.followRateY);
                            }
                            this.hero.update(this.world);
                            this.viewport.shake(false);
                            break;
                        case 3:
                            if (this.running) {
                                // Hero mode 30 runs group 49 alone: each character's state[19]
                                // ticks, collisions, friction and damage ticks run. A triggered AI
                                // switch is applied to state[1] and then cleared, so it fires
                                // once.
                                if (this.hero.state == 30) {
                                    final World worldRef = this.world;
                                    for (int l = 0; l < worldRef.characters[49].length; ++l) {
                                        ++worldRef.characters[49][l].state[19];
                                        worldRef.resolveCollisions(49, l);
                                        worldRef.characters[49][l].applyFriction();
                                        worldRef.handleDamageTicks(49, l);
                                        worldRef.characters[49][l].ai.update(-1, 0);
                                        if (worldRef.characters[49][l].ai.triggered) {
                                            worldRef.characters[49][l].state[1] = worldRef.characters[49][l].ai.nextState;
                                            worldRef.characters[49][l].ai.triggered = false;
                                        }
                                    }
                                } else if (this.hero.state == 14) {
                                    // In prompt mode 14 the world runs fully only for cameraY2 1,
                                    // 9 or 11; for the other prompts only animation advances.
                                    switch (this.hero.cameraY2) {
                                        case 1:
                                        case 9:
                                        case 11:
                                            this.world.prepareFrame();
                                            break;
                                        default:
                                            this.world.prepareAnimOnly();
                                            break;
                                    }
                                }
                                // lateUpdate runs in every hero-screen frame, after any world
                                // update above.
                                this.hero.lateUpdate(this.world);
                            }
                            break;
                        case 4: {
                            final Sprite sprite = this.cutscene;
                            // scene picks the scene, step is the step within it and
                            // stepTick counts frames inside a step. A scene whose flag is already 3
                            // does nothing. Each scene ends by setting its flag to 3; scenes 0 to
                            // 5 return to gameplay, scene 6 to state 3 with a restarted session.
                            if (sprite.scene < sprite.sceneFlags.length && sprite.sceneFlags[sprite.scene] < 3) {
                                switch (sprite.scene) {
                                    case 0:
                                        switch (sprite.step) {
                                            case 0:
                                                // Step 0 pans 16 px a frame until 50 px short of
                                                // maxX, then sets step 1's approach distance: 190
                                                // for hero 2 and 170 for heroes 1, 3 and 4.
                                                sprite.owner.viewport.cameraX += 16;
                                                if (sprite.owner.viewport.cameraX > sprite.owner.viewport.maxX - 50) {
                                                    sprite.owner.viewport.cameraX = sprite.owner.viewport.maxX - 50;
                                                    ++sprite.step;
                                                    switch (sprite.owner.world.hero) {
                                                        case 1:
                                                            sprite.timer = 170;
                                                            break;
                                                        case 2:
                                                            sprite.timer = 190;
                                                            break;
                                                        case 3:
                                                            sprite.timer = 170;
                                                            break;
                                                        case 4:
                                                            sprite.timer = 170;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                // Step 1 puts the three scene characters into action
                                                // 13 and waits until character 26 is less than timer
                                                // px ahead of the player.
                                                sprite.owner.world.characters[26][0].state[1] = 13;
                                                sprite.owner.world.characters[25][0].state[1] = 13;
                                                sprite.owner.world.characters[25][1].state[1] = 13;
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[25][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                if (sprite.owner.world.characters[26][0].state[11] - sprite.owner.world.characters[0][0].state[11] < sprite.timer) {
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 2:
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[25][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                // Each flash step sets flashTimer on its first
                                                // frame, and the nine frames it skips also pause
                                                // stepTick. Step 2 therefore lasts 20 frames, of
                                                // which 11 update.
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 3:
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[0][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                sprite.owner.world.setAction(5, 2);
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 4:
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[0][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                // Step 4 cycles the player's pose while it is at
                                                // action 0. stepTick 1, 2, 0 gives poses 11, 12, 10,
                                                // or 13, 10, 13 for hero 3. The step ends when all
                                                // three scene characters reach action 6.
                                                if (sprite.owner.world.characters[0][0].state[1] == 0) {
                                                    ++sprite.stepTick;
                                                    sprite.stepTick %= 3;
                                                    if (sprite.owner.world.hero == 3) {
                                                        if (sprite.stepTick != 2) {
                                                            sprite.owner.world.setPlayerAnim(13);
                                                        } else {
                                                            sprite.owner.world.setPlayerAnim(10);
                                                        }
                                                    } else {
                                                        sprite.owner.world.setPlayerAnim(10 + sprite.stepTick);
                                                    }
                                                }
                                                if (sprite.owner.world.characters[26][0].state[1] == 6
                                                        && sprite.owner.world.characters[25][0].state[1] == 6
                                                        && sprite.owner.world.characters[25][1].state[1] == 6) {
                                                    ++sprite.step;
                                                    sprite.stepTick = 0;
                                                }
                                                break;
                                            case 5:
                                                ++sprite.stepTick;
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[0][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                // Once stepTick passes 5 and the player is at
                                                // action 0, x goes to 0 and step 6's length is set.
                                                // Step 6 waits for stepTick to pass timer, so 15
                                                // gives 16 frames.
                                                if (sprite.stepTick > 5 && sprite.owner.world.characters[0][0].state[1] == 0) {
                                                    sprite.owner.world.characters[0][0].state[11] = 0;
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                    switch (sprite.owner.world.hero) {
                                                        case 1:
                                                            sprite.timer = 20;
                                                            break;
                                                        case 2:
                                                            sprite.timer = 15;
                                                            break;
                                                        case 3:
                                                            sprite.timer = 20;
                                                            break;
                                                        case 4:
                                                            sprite.timer = 20;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case 6:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > sprite.timer) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 7:
                                                // Ending a scene: step back to 0, flag set to 3 so
                                                // it is skipped from then on, play state 2 and hero
                                                // mode 0.
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (sprite.step) {
                                            case 0:
                                                sprite.owner.viewport.follow(sprite.owner.world.characters[0][0], sprite.owner.camera, 6, sprite.owner.viewport.followRateY);
                                                // Scene 1 holds the player at action 1 with
                                                // state[16] 6 until x passes 500, then clears both
                                                // and ends.
                                                sprite.owner.world.characters[0][0].state[1] = 1;
                                                sprite.owner.world.characters[0][0].state[16] = 6;
                                                if (sprite.owner.world.characters[0][0].state[11] > 500) {
                                                    sprite.stepTick = 0;
                                                    sprite.step = 1;
                                                }
                                                break;
                                            case 1:
                                                sprite.owner.world.characters[0][0].state[1] = 0;
                                                sprite.owner.world.characters[0][0].state[16] = 0;
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (sprite.step) {
                                            case 0:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 1:
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        switch (sprite.step) {
                                            case 0:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 5) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 1:
                                                // Scene 3 sets character 5 to action 17 with
                                                // counters cleared, then does the same to character
                                                // 15 fourteen frames later. It waits until character
                                                // 5 leaves actions 6 and 10, waits 6 more frames,
                                                // and ends with character 5's state[5] and state[29]
                                                // at 0.
                                                sprite.owner.world.characters[5][0].state[1] = 17;
                                                sprite.owner.world.characters[5][0].state[18] = 0;
                                                sprite.owner.world.characters[5][0].state[19] = 0;
                                                ++sprite.step;
                                                break;
                                            case 2:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 13) {
                                                    sprite.owner.world.characters[15][0].state[1] = 17;
                                                    sprite.owner.world.characters[15][0].state[18] = 0;
                                                    sprite.owner.world.characters[15][0].state[19] = 0;
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 3:
                                                if (sprite.owner.world.characters[5][0].state[1] != 6 && sprite.owner.world.characters[5][0].state[1] != 10) {
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 4:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 5) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 5:
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.world.characters[5][0].state[5] = 0;
                                                sprite.owner.world.characters[5][0].state[29] = 0;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        // Scene 4 is a flash followed by 6 and then 11 counted
                                        // frames.
                                        switch (sprite.step) {
                                            case 0:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 5) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 1:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 2:
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        // Scene 5 has two flashes: 11, 11 and 5 counted frames
                                        // after the first, then 6 and 11 after the second.
                                        switch (sprite.step) {
                                            case 0:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 1:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 2:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 4) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 3:
                                                if (sprite.stepTick == 0) {
                                                    sprite.owner.flashTimer = 10;
                                                }
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 5) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 4:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 10) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 5:
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 2;
                                                sprite.owner.hero.state = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 6:
                                        switch (sprite.step) {
                                            case 0:
                                                // Scene 6 waits for character 5 to reach action 6,
                                                // holds 31 frames and loads the image once. It then
                                                // shows the image for 301 frames and the text screen
                                                // for 201 plus 61, about 24 s and 21 s at 80 ms a
                                                // frame.
                                                if (sprite.owner.world.characters[5][0].state[1] == 6) {
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 1:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 30) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                    final Sprite sprite2 = sprite;
                                                    if (sprite.image == null) {
                                                        try {
                                                            // A load failure is printed and leaves image null,
                                                            // which drawImage skips.
                                                            sprite2.image = Image.createImage("/over.txt");
                                                        } catch (IOException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 300) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 3:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 200) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                }
                                                break;
                                            case 4:
                                                ++sprite.stepTick;
                                                if (sprite.stepTick > 60) {
                                                    sprite.stepTick = 0;
                                                    ++sprite.step;
                                                    sprite.image = null;
                                                }
                                                break;
                                            case 5:
                                                sprite.step = 0;
                                                sprite.sceneFlags[sprite.scene] = 3;
                                                sprite.owner.state = 3;
                                                // Scene 6 ends on the hero screen, calling reset and
                                                // then initTables.
                                                sprite.owner.hero.reset();
                                                sprite.owner.hero.initTables();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Hero state -1 freezes and hides the scene; otherwise the world keeps
                            // running under the cutscene.
                            if (this.hero.state != -1) {
                                this.world.prepareFrame();
                                this.camera.tickAnim();
                                this.enemyManager.update(this.world);
                                this.hero.update(this.world);
                                this.viewport.shake(false);
                            }
                            // The hero screen's late update in a cutscene runs only in hero mode
                            // 3.
                            if (this.hero.state == 3) {
                                this.hero.lateUpdate(this.world);
                            }
                            break;
                        }
                        case 5:
                            // Closing subtracts 20 a frame: from 180 the gap reaches 0 on the
                            // ninth frame and the level switches on the tenth. Opening adds 20:
                            // from 0 it reaches 120 on the sixth frame, passes 114 and jumps to
                            // 180, where both bars have no height.
                            if (!this.fadingIn) {
                                this.fadeOffset -= 20;
                                if (this.fadeOffset < 0) {
                                    this.fadeOffset = 0;
                                    if (this.nextLevel == -1) {
                                        this.state = 3;
                                        this.hero.state = 28;
                                    } else {
                                        this.level = this.nextLevel;
                                        this.state = 3;
                                        this.hero.state = 13;
                                    }
                                }
                            } else {
                                this.fadeOffset += 20;
                                if (this.fadeOffset >= 114) {
                                    this.fadeOffset = 180;
                                    this.state = 3;
                                    this.hero.state = 25;
                                    this.hero.bossPhase = 0;
                                }
                            }
                            break;
                        case 6: {
                            final Camera cam = this.camera;
                            // markerPulse cycles 0, 2, 4, 6.
                            cam.markerPulse += 2;
                            cam.markerPulse %= 8;
                            break;
                        }
                        case 7:
                            // State 7 runs the world frame, camera follow and shake, but no hero,
                            // enemy or trigger update.
                            this.world.prepareFrame();
                            if (this.world.characters[0][0].state[16] == 0) {
                                this.viewport.follow(this.world.characters[0][0], this.camera, 4, this.viewport.followRateY);
                            } else {
                                this.viewport.follow(this.world.characters[0][0], this.camera, 12, this.viewport.followRateY);
                            }
                            this.viewport.shake(false);
                            break;
                        default:
                            break;
                    }
                    if (this.state == 2) {
                        this.checkLevelTriggers();
                    }
                }
                // serviceRepaints waits for the pending paint, so painting counts inside the 80 ms
                // budget.
                if (this.running) {
                    this.repaint();
                    this.serviceRepaints();
                }
                this.frameEndMillis = System.currentTimeMillis();
                // keep a fixed 80 ms frame
                if (this.frameEndMillis - this.frameStartMillis < 80L) {
                    // A frame longer than 80 ms gets no sleep and no catch-up.
                    Thread.sleep(80L - (this.frameEndMillis - this.frameStartMillis));
                }
            } catch (InterruptedException ex) {
                // Only an interrupted sleep is caught here; it is printed and the loop goes on.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each frame starts black on a 320 by 240 clip, then each case draws back to front; several
     * return early, so the hero overlay appears only where listed.
     */
    protected final void paint(final Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setFont(this.font);
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, 320, 240);
        this.graphics.fillRect(0, 0, 320, 240);

        switch (this.state) {
            case 1:
                // Room-change frames show only the camera's stage drawing.
                this.camera.drawStage(this.level);
                return;
            case 2:
                // In play, player action 40 with hero 1 replaces layer 0 with a full-screen fill
                // that alternates between two colors on even and odd state[19].
                if (this.world.characters[0][0].state[1] == 40 && this.world.hero == 1) {
                    if (this.world.characters[0][0].state[19] % 2 == 0) {
                        this.graphics.setColor(14814464);
                        this.graphics.fillRect(0, 0, 320, 240);
                    } else {
                        this.graphics.setColor(6194431);
                        this.graphics.fillRect(0, 0, 320, 240);
                    }
                    this.camera.drawLayer(this.viewport, this.level, 2);
                    this.camera.drawLayer(this.viewport, this.level, 3);
                } else {
                    // Odd flashTimer values replace layer 0 with a solid fill, giving the flicker
                    // that flashTimer sets up.
                    if (this.flashTimer % 2 == 0) {
                        this.camera.drawLayer(this.viewport, this.level, 0);
                    } else {
                        this.graphics.setColor(16711680);
                        this.graphics.fillRect(0, 0, 320, 240);
                    }
                    this.camera.drawLayer(this.viewport, this.level, 2);
                    this.camera.drawLayer(this.viewport, this.level, 3);
                }
                // On level 0, the NPCs (once stageState[6] reaches 3) and layer 4 go behind the
                // characters. On other levels layer 4 is drawn after them and covers them.
                if (this.level == 0) {
                    if (this.progress.stageState[6] >= 3) {
                        this.enemyManager.drawNpcs();
                    }
                    this.camera.drawLayer(this.viewport, this.level, 4);
                }
                // After the layers come the special icon, the characters' back layer, effects,
                // layer 4 on other levels, slots, enemies, and then the characters' front layer.
                this.enemyManager.drawSpecialIcon();
                this.world.drawBack(this.world.viewport);
                this.enemyManager.drawEffects();
                if (this.level != 0) {
                    this.camera.drawLayer(this.viewport, this.level, 4);
                }
                this.enemyManager.drawSlots();
                this.enemyManager.draw();
                this.world.drawFront(this.world.viewport);
                if (this.hero.state == 0) {
                    this.hero.paint(this.graphics);
                    return;
                }
                break;
            case 3:
                // The scene is drawn under the hero screen only for the listed modes or a negative
                // shopY. Mode 30 with shopY 0 or more shows the hero screen alone on
                // black.
                if ((this.hero.state != 30 || this.hero.shopY < 0) && (this.hero.state == 0 || this.hero.shopY < 0
                        || this.hero.state == 14 || this.hero.state == 3 || this.hero.state == 6 || this.hero.state == 28
                        || this.hero.state == 8 || this.hero.state == 11 || this.hero.state == 22 || this.hero.state == 25)) {
                    this.camera.drawLayer(this.viewport, this.level, 0);
                    this.camera.drawLayer(this.viewport, this.level, 2);
                    this.camera.drawLayer(this.viewport, this.level, 3);
                    if (this.level == 0) {
                        if (this.progress.stageState[6] >= 3) {
                            this.enemyManager.drawNpcs();
                        }
                        this.camera.drawLayer(this.viewport, this.level, 4);
                    }
                    this.world.drawBack(this.world.viewport);
                    if (this.level != 0) {
                        this.camera.drawLayer(this.viewport, this.level, 4);
                    }
                    this.world.drawFront(this.world.viewport);
                }
                this.hero.paint(this.graphics);
                return;
            case 4: {
                // Hero state -1 leaves the scene undrawn; only the scene 6 overlays below can
                // appear.
                if (this.hero.state != -1) {
                    // Outside hero state -1, a cutscene draws exactly the play-mode picture.
                    if (this.world.characters[0][0].state[1] == 40 && this.world.hero == 1) {
                        if (this.world.characters[0][0].state[19] % 2 == 0) {
                            this.graphics.setColor(14814464);
                            this.graphics.fillRect(0, 0, 320, 240);
                        } else {
                            this.graphics.setColor(6194431);
                            this.graphics.fillRect(0, 0, 320, 240);
                        }
                        this.camera.drawLayer(this.viewport, this.level, 2);
                        this.camera.drawLayer(this.viewport, this.level, 3);
                    } else {
                        if (this.flashTimer % 2 == 0) {
                            this.camera.drawLayer(this.viewport, this.level, 0);
                        } else {
                            this.graphics.setColor(16711680);
                            this.graphics.fillRect(0, 0, 320, 240);
                        }
                        this.camera.drawLayer(this.viewport, this.level, 2);
                        this.camera.drawLayer(this.viewport, this.level, 3);
                    }
                    if (this.level == 0) {
                        if (this.progress.stageState[6] >= 3) {
                            this.enemyManager.drawNpcs();
                        }
                        this.camera.drawLayer(this.viewport, this.level, 4);
                    }
                    this.enemyManager.drawSpecialIcon();
                    this.world.drawBack(this.world.viewport);
                    this.enemyManager.drawEffects();
                    if (this.level != 0) {
                        this.camera.drawLayer(this.viewport, this.level, 4);
                    }
                    this.enemyManager.drawSlots();
                    this.enemyManager.draw();
                    this.world.drawFront(this.world.viewport);
                }
                if (this.hero.state == 0) {
                    this.hero.paint(this.graphics);
                }
                // Scene 6 draws over the frame. Step 1 shows a panel with text 3. Step 2 shows the
                // loaded image, and text 4 after two frames with stepTick/2 as its last argument.
                // Steps 3 and 4 show a full fill with text 5.
                switch (this.cutscene.scene) {
                    case 6:
                        switch (this.cutscene.step) {
                            case 1:
                                this.hero.drawBox(this.hero.layout.infoBox, -80, 2, 7);
                                this.hero.drawText(this.hero.texts[3], 160, this.hero.layout.infoBox[1] - 50, this.hero.textColors[8], 17);
                                return;
                            case 2:
                                // MIDP treats anchor 0 as top-left, so the image's corner sits at
                                // 0,0.
                                this.drawImage(this.cutscene.image, 0, 0, 0, 0, 0);
                                if (this.cutscene.stepTick >= 2) {
                                    this.hero.drawWrappedText(this.graphics, this.hero.texts[4], 30, 20, 260, 0, 40, 12543, 0, this.cutscene.stepTick / 2);
                                }
                                return;
                            case 3:
                            case 4:
                                this.hero.fillRect(0, 0, 320, 240, 0);
                                this.hero.drawText(this.hero.texts[5], 160, 120, 16711680, 33);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            }
            case 5:
                this.camera.drawLayer(this.viewport, this.level, 0);
                this.camera.drawLayer(this.viewport, this.level, 2);
                this.camera.drawLayer(this.viewport, this.level, 3);
                if (this.level == 0) {
                    if (this.progress.stageState[6] >= 3) {
                        this.enemyManager.drawNpcs();
                    }
                    this.camera.drawLayer(this.viewport, this.level, 4);
                }
                this.world.drawBack(this.world.viewport);
                if (this.level != 0) {
                    this.camera.drawLayer(this.viewport, this.level, 4);
                }
                this.world.drawFront(this.world.viewport);
                // letterbox bars closing in or opening out
                this.graphics.setColor(0);
                // fadeOffset 40 gives an 80-px top bar and a bottom bar from y 160 to 240; at 120
                // or more the heights are 0 or negative and nothing is drawn.
                this.graphics.fillRect(0, 0, 320, 120 - this.fadeOffset);
                this.graphics.fillRect(0, 120 + this.fadeOffset, 320, 120 - this.fadeOffset);
                return;
            case 6:
                // The stage map shares state 1's drawing; run moves its offsets and marker pulse.
                this.camera.drawStage(this.level);
                break;
            case 7:
                this.world.drawBack(this.world.viewport);
                // State 7 puts two fixed text lines over the characters' back layer.
                this.hero.drawText("\u9000\u51fa", 315, 235, 9795096, 40);
                this.hero.drawText("7\u30019\u3001*\u3001#\u952e\u91ca\u653e\u6280\u80fd", 160, 80, 16777215, 17);
                return;
            default:
                break;
        }
    }

    /**
     * Forwards to Graphics.drawRegion, moving transform ahead of the position and adding the
     * offsets to x and y; a null image draws nothing. It draws through the Graphics kept by paint.
     */
    public final void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor, final int transform, final int offsetX, final int offsetY) {
        if (null != image) {
            this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x + offsetX, y + offsetY, anchor);
        }
    }

    /**
     * Adds the offsets to the position and draws through the paint Graphics; a null image draws
     * nothing.
     */
    public final void drawImage(final Image image, final int x, final int y, final int anchor, final int offsetX, final int offsetY) {
        if (null != image) {
            this.graphics.drawImage(image, x + offsetX, y + offsetY, anchor);
        }
    }

    /**
     * Changes the clip on the paint Graphics; paint resets it to 320 by 240 at the start of every
     * frame, so a narrower clip lasts only until then.
     */
    public final void setClipRect(final int x, final int y, final int width, final int height) {
        this.graphics.setClip(x, y, width, height);
    }

    /**
     * Copies live state into saveData at fixed slots and writes all 530 ints as a 2120-byte
     * record, stored as record 1. Any failure is rethrown unchecked to the caller.
     */
    public final void saveProgress() {
        try {
            this.saveVersion = 1;
            this.saveData[0] = this.saveVersion;
            this.saveData[529] = this.hero.savedLevel;
            // Player and party data are written only when the player exists; otherwise those slots
            // keep their earlier values.
            if (this.world.characters != null && this.world.characters[0] != null && this.world.characters[0][0] != null) {
                // Player state[5..9] go to slots 1..5, so slot 2 holds state[6], the value
                // applySavedData tests before restoring most blocks.
                for (int i = 5; i <= 9; ++i) {
                    this.saveData[i - 4] = this.world.characters[0][0].state[i];
                }
                this.saveData[6] = this.world.characters[0][0].timers[1];
                this.saveData[7] = this.world.characters[0][0].timers[2];
                for (int i = 0; i < 5; ++i) {
                    // Characters 40..44 each give state[9] to slots 8..12 and timers[1..5] to five
                    // slots from 13. Character 42's timers[3], for example, lands at 2*5 + 2 + 13
                    // = 25.
                    this.saveData[i + 8] = this.world.characters[i + 40][0].state[9];
                }
                for (int i = 0; i < 5; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        this.saveData[i * 5 + j + 13] = this.world.characters[i + 40][0].timers[j + 1];
                    }
                }
            }
            if (this.world.items != null) {
                for (int i = 0; i < this.world.items.length; ++i) {
                    // items start at 38 and itemSlots at 87, so items fit up to 49 entries and
                    // itemSlots up to 15 before reaching the next block.
                    this.saveData[i + 38] = this.world.items[i];
                }
            }
            if (this.hero.itemSlots != null) {
                for (int i = 0; i < this.hero.itemSlots.length; ++i) {
                    this.saveData[i + 87] = this.hero.itemSlots[i];
                }
            }
            if (this.hero.cells != null) {
                for (int i = 0; i < this.hero.cells.length; ++i) {
                    for (int j = 0; j < this.hero.cells[i].length; ++j) {
                        // cells[i][j] lands at 102 + i*5 + j, e.g. cells[1][2] at 109. The row
                        // stride of five must match applySavedData.
                        this.saveData[i * 5 + j + 102] = this.hero.cells[i][j];
                    }
                }
            }
            if (this.hero.equipRows != null) {
                for (int i = 0; i < this.hero.equipRows.length; ++i) {
                    for (int j = 0; j < this.hero.equipRows[i].length; ++j) {
                        // equipRows use the same five-wide stride from 402, so four rows fit
                        // before stageState at 422.
                        this.saveData[i * 5 + j + 402] = this.hero.equipRows[i][j];
                    }
                }
            }
            // stageState is written only once its entry 6 reaches 3, and then all but its last
            // entry; earlier saves leave slots from 422 as they were.
            if (this.progress.stageState != null && this.progress.stageState[6] >= 3) {
                for (int i = 0; i < this.progress.stageState.length - 1; ++i) {
                    this.saveData[i + 422] = this.progress.stageState[i];
                }
            }
            for (int i = 0; i < this.hero.attackPatterns.length; ++i) {
                // Only column 0 of each attackPatterns row is saved; eleven rows reach 488, just
                // before bossTimer2 at 489.
                this.saveData[i + 478] = this.hero.attackPatterns[i][0];
            }
            this.saveData[489] = this.hero.bossTimer2;
            this.saveData[527] = this.hero.hitCount;
            this.saveData[490] = this.hero.progressLevel;
            // Each hotkeys row takes four slots: hotkeys[2][3] goes to 491 + 8 + 3 = 502. Rows
            // must stay at most four wide or they overlap the next row.
            for (int i = 0; i < this.world.hotkeys.length; ++i) {
                for (int j = 0; j < this.world.hotkeys[i].length; ++j) {
                    this.saveData[491 + (i << 2) + j] = this.world.hotkeys[i][j];
                }
            }
            // sceneFlags share the stageState[6] gate and fill slots 511..524.
            if (this.cutscene.sceneFlags != null && this.progress.stageState != null && this.progress.stageState[6] >= 3) {
                for (int i = 0; i < this.cutscene.sceneFlags.length; ++i) {
                    this.saveData[i + 511] = this.cutscene.sceneFlags[i];
                }
            }
            this.saveData[525] = this.world.hero;
            this.saveData[526] = this.world.exp;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // DataOutputStream writes each int as four big-endian bytes, the order loadProgress
            // reads back.
            for (int i = 0; i < this.saveData.length; ++i) {
                dataOutputStream.writeInt(this.saveData[i]);
            }
            this.saveStore = RecordStore.openRecordStore("yiyuzhenmoqu", true);
            // The store holds a single record: id 1 is overwritten when any record exists, and
            // otherwise added, which gives it id 1 in a new store.
            if (this.saveStore.getNumRecords() != 0) {
                this.saveStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                this.saveStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            this.saveStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Throwable exception) {
            // rethrow always throws, so this throw never completes; it only marks the path as
            // ending.
            throw rethrow(exception);
        }
    }

    /**
     * Writes a record that keeps only attackPatterns column 0, bossTimer2 and hitCount. It first
     * copies those three from the current saveData into hero, then replaces saveData with a zeroed
     * array holding just them. With slot 2 at 0, a later applySavedData restores only these,
     * progressLevel 0, hero 0 and exp 0.
     */
    public final void saveSnapshot() {
        try {
            for (int i = 0; i < this.hero.attackPatterns.length; ++i) {
                this.hero.attackPatterns[i][0] = (short) this.saveData[i + 478];
            }
            this.hero.bossTimer2 = this.saveData[489];
            this.hero.hitCount = this.saveData[527];
            this.saveData = null;
            this.saveData = new int[530];
            for (int i = 0; i < this.hero.attackPatterns.length; ++i) {
                this.saveData[i + 478] = this.hero.attackPatterns[i][0];
            }
            this.saveData[489] = this.hero.bossTimer2;
            this.saveData[527] = this.hero.hitCount;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < this.saveData.length; ++i) {
                dataOutputStream.writeInt(this.saveData[i]);
            }
            this.saveStore = RecordStore.openRecordStore("yiyuzhenmoqu", true);
            if (this.saveStore.getNumRecords() != 0) {
                this.saveStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                this.saveStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            this.saveStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * Fills saveData from record 1 when the store has a record and leaves it untouched otherwise.
     * Errors are printed, not thrown, so a short record fills the slots read before
     * DataInputStream runs out and keeps the rest.
     */
    private void loadProgress() {
        try {
            this.saveStore = RecordStore.openRecordStore("yiyuzhenmoqu", true);
            if (this.saveStore.getNumRecords() != 0) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.saveStore.getRecord(1));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                for (int i = 0; i < this.saveData.length; ++i) {
                    this.saveData[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            this.saveStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies saveData into the live objects. Most blocks are restored only when slot 2 (the
     * player's state[6]) is positive, stageState only when slot 422 is, and sceneFlags only when
     * slot 511 is. It then fixes up state[5], experience, owned weapons and story rows 19..21, and
     * recalculates stats last.
     */
    public final void applySavedData() {
        // savedLevel is read from slot 529 only while savedFlag is 1; clearing the flag stops
        // later calls from overwriting it.
        if (this.hero.savedFlag == 1) {
            this.hero.savedLevel = this.saveData[529];
            this.hero.savedFlag = 0;
        }
        if (this.world.characters != null && this.world.characters[0] != null && this.world.characters[0][0] != null && this.saveData[2] > 0) {
            for (int i = 5; i <= 9; ++i) {
                this.world.characters[0][0].state[i] = this.saveData[i - 4];
            }
            this.world.characters[0][0].timers[1] = this.saveData[6];
            this.world.characters[0][0].timers[2] = this.saveData[7];
            for (int i = 0; i < 5; ++i) {
                this.world.characters[i + 40][0].state[9] = this.saveData[i + 8];
            }
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.world.characters[i + 40][0].timers[j + 1] = this.saveData[i * 5 + j + 13];
                }
            }
        }
        if (this.world.items != null && this.saveData[2] > 0) {
            for (int i = 0; i < this.world.items.length; ++i) {
                this.world.items[i] = this.saveData[i + 38];
            }
        }
        if (this.hero.itemSlots != null && this.saveData[2] > 0) {
            for (int i = 0; i < this.hero.itemSlots.length; ++i) {
                this.hero.itemSlots[i] = this.saveData[i + 87];
            }
        }
        if (this.hero.cells != null && this.saveData[2] > 0) {
            for (int i = 0; i < this.hero.cells.length; ++i) {
                for (int j = 0; j < this.hero.cells[i].length; ++j) {
                    this.hero.cells[i][j] = this.saveData[i * 5 + j + 102];
                }
            }
        }
        if (this.hero.equipRows != null && this.saveData[2] > 0) {
            for (int i = 0; i < this.hero.equipRows.length; ++i) {
                for (int j = 0; j < this.hero.equipRows[i].length; ++j) {
                    this.hero.equipRows[i][j] = this.saveData[i * 5 + j + 402];
                }
            }
        }
        if (this.progress.stageState != null && this.saveData[422] > 0) {
            for (int i = 0; i < this.progress.stageState.length - 1; ++i) {
                this.progress.stageState[i] = this.saveData[i + 422];
            }
        }
        for (int i = 0; i < this.hero.attackPatterns.length; ++i) {
            this.hero.attackPatterns[i][0] = (short) this.saveData[i + 478];
        }
        this.hero.bossTimer2 = this.saveData[489];
        this.hero.hitCount = this.saveData[527];
        this.hero.progressLevel = (short) this.saveData[490];
        // A saved 2 becomes 3, the same rule checkLevelTriggers applies when raising
        // progressLevel.
        if (this.hero.progressLevel == 2) {
            this.hero.progressLevel = 3;
        }
        if (this.saveData[2] > 0) {
            for (int i = 0; i < this.world.hotkeys.length; ++i) {
                for (int j = 0; j < this.world.hotkeys[i].length; ++j) {
                    // Slots hold ints, but hotkeys were saved from bytes, so the cast back loses
                    // nothing.
                    this.world.hotkeys[i][j] = (byte) this.saveData[491 + (i << 2) + j];
                }
            }
        }
        if (this.cutscene.sceneFlags != null && this.saveData[511] > 0) {
            for (int i = 0; i < this.cutscene.sceneFlags.length; ++i) {
                this.cutscene.sceneFlags[i] = this.saveData[i + 511];
            }
        }
        // A player saved with state[5] at 0 or less returns with state[5] at state[6], or a tenth
        // of it once sceneFlags[4] is 3 or more: 250 gives 25.
        if (this.world.characters[0][0].state[5] <= 0) {
            if (this.cutscene.sceneFlags[4] < 3) {
                this.world.characters[0][0].state[5] = this.world.characters[0][0].state[6];
            } else {
                this.world.characters[0][0].state[5] = this.world.characters[0][0].state[6] / 10;
            }
        }
        // The byte cast keeps only the low eight bits of slot 525.
        this.world.hero = (byte) this.saveData[525];
        this.world.exp = this.saveData[526];
        // state[9] at 99 or more pins nextExp to 1 and sets exp to 1. Below that nextExp is
        // n*(n+1)*expFactor, e.g. n = 4 gives 20*expFactor.
        if (this.world.characters[0][0].state[9] >= 99) {
            this.world.nextExp = 1;
            this.world.exp = 1;
        } else {
            this.world.nextExp = this.world.characters[0][0].state[9] * (this.world.characters[0][0].state[9] + 1) * this.world.expFactor;
        }
        // Bought weapons (products 5 to 7, items 4 to 6) are owned, whatever the saved item
        // slot held.
        for (int i = 5; i < 8; ++i) {
            if (this.hero.attackPatterns[i][0] >= this.hero.attackPatterns[i][1]) {
                this.world.items[i - 1] = 1;
            }
        }
        // Until story row 21 is done, rows 19..21 start over, and slots 441..443 (422 + 19..21)
        // are cleared so saveData agrees with the live rows.
        if (this.progress.stageState[21] < 3) {
            this.progress.stageState[19] = 0;
            this.progress.stageState[20] = 0;
            this.progress.stageState[21] = 0;
            this.saveData[441] = this.progress.stageState[19];
            this.saveData[442] = this.progress.stageState[20];
            this.saveData[443] = this.progress.stageState[21];
        }
        // Runs last, after every restored field is in place.
        this.hero.recalcStats();
    }

    /**
     * Called when the canvas leaves the screen: input is disabled, music stops, and pausedFlag
     * blocks it from restarting. Play becomes hero mode 11 with menuCursor 0.
     */
    public final void hideNotify() {
        KeyState.enabled = false;
        this.musicPlayer.stop();
        this.pausedFlag = 1;
        if (this.state == 2) {
            this.state = 3;
            this.hero.state = 11;
            this.hero.menuCursor = 0;
        }
    }

    /**
     * Re-enables input and lets run start music again; the mode set by hideNotify stays, so play
     * resumes from the hero screen.
     */
    public final void showNotify() {
        KeyState.enabled = true;
        this.pausedFlag = 0;
    }

    // lets checked exceptions pass without being declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        // T is inferred at the call site, so the cast is unchecked and the original exception
        // object is thrown unchanged.
        throw (T) exception;
    }
}
