/*
 * Moves one character of a tile-based level frame by frame with integer physics and resolves its
 * contacts with the level grid and with other characters. applyFriction and applyGravity add the
 * accelerations to the speeds in state[16] and state[17] and shift x and y. moveAndCollide then
 * sweeps the box from the previous-frame position in state[30]/state[31] to the new one across
 * camera.curGrid, snaps it against solid tiles and map edges, and records the floor tile that
 * changeState later reads. collidesWith and checkInteraction compare this character's box with
 * another Character's mirrored box. Both use fields on the shared GameView as scratch storage, so
 * each call overwrites the values left by the previous call.
 */
import java.util.Random;

/**
 * One instance per character. Nearly all per-character data sits in the int array state, indexed
 * as the table below lists, so the physics and collision methods read and write the same slots
 * rather than separate fields.
 */
public final class Character {

    // Уровень: тайлы, размеры клетки, ширины и высоты уровней
    private Camera camera;
    /**
     * Null until initAi runs; only that method assigns it.
     */
    GameWorld ai;
    /**
     * Read for the game state, the level index and world.hitSpans. Also used as shared scratch
     * storage for the solid tile range and the box edges computed during collision tests.
     */
    GameView game;
    /**
     * Handed on to the GameWorld built in initAi.
     */
    private Random random;

    boolean active;
    boolean inPlay = false;
    boolean facingRight = true;
    /* ─── Состояние персонажа ──────────────────────────────────
     * state[] — основной массив состояния. Индексы:
     *   [0]  = тип персонажа (0 — игрок)
     *   [1]  = текущее состояние (5, 6 выставляются при выходе за пределы уровня)
     *   [2]  = направление: 0=влево, 1=вправо
     *   [3]  = ширина бокса
     *   [4]  = высота бокса
     *   [5]  = здоровье (уменьшается на 20 при падении за нижний край)
     *   [11] = X-координата в пикселях
     *   [12] = Y-координата в пикселях (растёт вниз)
     *   [13] = дальность хода в клетках
     *   [16] = горизонтальная скорость
     *   [17] = вертикальная скорость (+ = вниз)
     *   [18] = таймер состояния
     *   [19] = счётчик кадров
     *   [20] = индекс кадра в tileGrid
     *   [21] = таймер мигания после урона
     *   [26] = точка возрождения: X
     *   [27] = точка возрождения: Y
     *   [30] = X на предыдущем кадре
     *   [31] = Y на предыдущем кадре
     */
    int[] state = new int[32];
    int[] timers = new int[21];
    // Начальная позиция, от которой отсчитывается дальность хода
    int homeX;
    /**
     * changeState for types other than 22 and 32 compares state[12] to this. Only setPosition
     * writes it.
     */
    int homeY;
    /**
     * Unlike jumping, nothing in the code shown reads or writes this flag.
     */
    boolean falling = false;
    /**
     * Indexed by the animation frame in state[20]. checkInteraction reads entry [frame][1][1] of
     * the other character as the y offset at which a lander is placed.
     */
    int[][][] tileGrid;
    /**
     * A landing in moveAndCollide or checkInteraction clears this. While it is set, side hits
     * against tiles or characters leave the horizontal speed unchanged.
     */
    boolean jumping = false;
    boolean armourBreak = false;
    boolean drainEffect = false;
    boolean luckEffect = false;
    /**
     * When set, a downward sweep reports a landing at once and moves nothing.
     */
    boolean riding = false;
    byte bumpType;
    /**
     * Any value above 0 lets the downward sweep pass through tile ids in the optional second range
     * of tileRanges.
     */
    byte touchType;
    int carrierIndex;
    int carrierGroup;
    /**
     * Added to the vertical speed on every applyGravity call. Landings and the head-hit branch
     * reset it.
     */
    int accelY = 0;
    /**
     * Added to the horizontal speed magnitude on every applyFriction call. Tile hits and map-edge
     * clamps zero it.
     */
    int accelX = 0;
    int hitKind = 0;
    // Диапазоны id тайлов по направлению и типу уровня: [0..1] — твёрдые, [2..3] — проходимые при особых условиях
    private int[][][] tileRanges;
    /**
     * Written only by the downward sweep when it lands, and read by changeState. It keeps the last
     * landing tile until the next landing.
     */
    private byte floorTileId;
    // [0..3] — прямоугольник пересечения, [4] — тип другого персонажа
    int[] collisionBox = {
        0, 0, 0, 0, 0
    };
    /**
     * Horizontal offset from x to the left edge of the tile hit span. updateHitSpan sets it before
     * each collision pass.
     */
    private int hitLeft;
    /**
     * Horizontal offset from x to the right edge of the tile hit span. It pairs with hitLeft.
     */
    private int hitRight;
    int maxFallSpeed = 14;
    int jumpHeight;
    int boxBottom;
    int boxTop;
    int boxLeft;
    int boxRight;

    /**
     * Stores the references only. tileRanges is indexed [direction][stageType] and gives a solid
     * id range in [0..1] and, optionally, a pass-through range in [2..3]. initAi must run before
     * ai is used.
     */
    public Character(Camera camera, GameView game, Random random, int[][][] tileRanges) {
        this.camera = camera;
        this.game = game;
        this.random = random;
        this.tileRanges = tileRanges;
    }

    /**
     * Passes the table of all characters and the two int arrays straight to the new GameWorld,
     * replacing any earlier one.
     */
    public final void initAi(Character[][] characters, int[] fallbackStates, int[] attackerGroups) {
        // The ai gets this character and shares the same Random.
        this.ai = new GameWorld(this, characters, this.random, fallbackStates, attackerGroups);
    }

    // Горизонтальное движение; на состояниях 41-42 в прыжке скорость гасится каждый второй кадр
    public final void applyFriction() {
        // accelX is added to the speed magnitude state[16]; state[2] only picks the sign, and any
        // other value moves nothing.
        this.state[16] += this.accelX;
        if (this.state[2] == 0) {
            this.state[11] -= this.state[16];
        } else if (this.state[2] == 1) {
            this.state[11] += this.state[16];
        }
        // The damping only applies to speeds 1 to 7, so faster speeds keep their value. It comes
        // after the move, so this frame still uses the old speed. Example: speed 5 on an even
        // frame count drops to 4, and reaches 0 after five even frames if the other conditions
        // hold.
        if (this.state[16] < 8 && this.state[16] > 0 && this.jumping && this.state[1] >= 41 && this.state[1] <= 42 && this.state[19] % 2 == 0) {
            this.state[16]--;
            if (this.state[16] <= 0) {
                this.state[16] = 0;
            }
        }
    }


    // Гравитация: вертикальная скорость ограничена 25
    public final void applyGravity() {
        // accelY is the acceleration added to the fall speed state[17]. Past 12 it drops to 2, and
        // at 25 the speed is capped with acceleration 0. Example: speed 11 with accelY 3 gives 14,
        // then 16, 18 ... 24, then 26 capped to 25. The move uses the capped speed.
        this.state[17] += this.accelY;
        if (this.state[17] > 12) {
            this.accelY = 2;
        }
        if (this.state[17] > 25) {
            this.state[17] = 25;
            this.accelY = 0;
        }
        // y grows downward, so a positive speed moves the character down the screen.
        this.state[12] += this.state[17];
    }

    public final void setAccelY(int accelY) {
        this.accelY = accelY;
    }

    public final void setAccelX(int accelX) {
        this.accelX = accelX;
    }

    /**
     * Previous-frame coordinates are set too, so moveAndCollide sweeps from here and not across
     * the jump; the range anchor homeX/Y moves with it.
     */
    public final void setPosition(int x, int y, boolean flag) {
        this.state[11] = x;
        this.state[12] = y;
        this.state[30] = x;
        this.state[31] = y;
        this.homeX = x;
        this.homeY = y;
    }

    /**
     * Picks the hit span by character type, state[0]. A type inside the world table uses its two
     * stored offsets. Any other type gets a 4 px inset on both sides of the box width. Example:
     * width 32 gives hitLeft 4 and hitRight 28.
     */
    private void updateHitSpan() {
        // A negative type would fail this length test and index the table below zero, so types are
        // expected to be 0 or more.
        if (this.game.world.hitSpans.length > this.state[0]) {
            this.hitLeft = this.game.world.hitSpans[this.state[0]][0];
            this.hitRight = this.game.world.hitSpans[this.state[0]][1];
        } else {
            // The span is recomputed on every call, so a change to the box width in state[3]
            // applies at once.
            this.hitLeft = 4;
            this.hitRight = this.state[3] - 4;
        }

    }

    /* Проверка столкновений с тайлами уровня после сдвига.
     * direction: 0=влево, 1=вправо, 2=вверх, 3=вниз.
     * Возвращает true, если персонаж упёрся в тайл или край уровня. */
    public final boolean moveAndCollide(int direction) {
        // Every edge and tile test below measures from x plus these offsets, so they must be fresh
        // before any test runs.
        this.updateHitSpan();
        // True when the column of the right hit edge lies past the last map column. Example: 20
        // columns of width 16 trigger once x + hitRight reaches 320.
        if ((this.state[11] + this.hitRight) / this.camera.tileWidth > this.camera.mapCols[this.camera.curMapIndex] - 1) {
            switch(this.state[0]) {
                case 0:
                    // The player is held 2 px short of the map's right edge. The break then lets
                    // the tile tests run.
                    this.state[11] = this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth - this.hitRight - 2;
                    break;
                // These types may walk off the right side. They get state 5 only once x itself is
                // in a column past the map. Example: 20 columns of width 16 return false up to x =
                // 335, and x = 336 sets state 5.
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 56:
                    // Returning false here skips every tile test for this call.
                    if (this.state[11] / this.camera.tileWidth <= this.camera.mapCols[this.camera.curMapIndex]) {
                        return false;
                    }

                    // After this break the tile tests still run.
                    this.state[1] = 5;
                    break;
                // All other types are clamped like the player. Types 2 to 32 facing right report
                // the wall at once. The rest go on to the tile tests.
                default:
                    this.state[11] = this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth - this.hitRight - 2;
                    if (this.state[0] > 1 && this.state[0] < 33 && this.state[2] == 1) {
                        return true;
                    }
            }
        }

        // The left map edge is handled in the same way as the right one.
        if (this.state[11] < 0) {
            switch(this.state[0]) {
                case 0:
                    // In game state 5 the player skips clamping and every tile test. Only a
                    // downward call reports contact.
                    if (this.game.state == 5) {
                        return direction == 3;
                    }

                    // Otherwise the player is kept 2 px inside the left edge. Horizontal calls
                    // stop here with true, while vertical calls fall through to the tile tests.
                    this.state[11] = 2;
                    if (direction < 2) {
                        if (!this.jumping) {
                            this.state[16] = 0;
                            this.accelX = 0;
                        }

                        return true;
                    }
                    break;
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 56:
                    // A leaving type gets state 6 only once its whole box plus 20 px is past the
                    // left edge. Example: width 32 needs x below -52. Until then it returns false
                    // without tile tests.
                    if (this.state[11] + this.state[3] + 20 < 0) {
                        this.state[1] = 6;
                        break;
                    }
                    return false;
                default:
                    // Other types are clamped to 0. Types 2 to 32 facing left report the wall.
                    this.state[11] = 0;
                    if (this.state[0] > 1 && this.state[0] < 33 && this.state[2] == 0) {
                        return true;
                    }
            }
        }

        // Load the solid tile-id range for this direction and level type into
        // game.solidMin..game.solidMax. A lower bound of -1 turns off every tile test in this call;
        // a tile id of -1 is an empty cell.
        this.game.solidMin = this.tileRanges[direction][this.camera.stageType[this.game.level]][0];
        this.game.solidMax = this.tileRanges[direction][this.camera.stageType[this.game.level]][1];
        // Tile tests run only while the previous or the current y lies above the map bottom.
        // Example: 15 rows of height 16 give a bottom at 240. A character already below it skips
        // straight to the fall-off check.
        if (this.state[31] < this.camera.mapRows[this.camera.curMapIndex] * this.camera.tileHeight || this.state[12] < this.camera.mapRows[this.camera.curMapIndex] * this.camera.tileHeight) {
            // For types above 0 the head may not rise above the map top: y is set to the box
            // height, putting the head at 0. The player is not clamped here.
            if (this.state[12] - this.state[4] < 0 && this.state[0] > 0) {
                this.state[12] = this.state[4];
            }

            // The upward sweep checks the head rows passed since the last frame.
            if (direction == 2) {
                // Rows run from the previous head row up to the current one, stopping at row 0. If
                // y grew since the last frame, the loop runs no rows.
                for(int row = (this.state[31] - this.state[4]) / this.camera.tileHeight; row >= (this.state[12] - this.state[4]) / this.camera.tileHeight && row >= 0; --row) {
                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex]) {
                        // The column order follows the horizontal motion: left to right when x
                        // grew, right to left otherwise. The first solid column found ends the
                        // call.
                        if (this.state[11] > this.state[30]) {
                            for(int col = (this.state[11] + this.hitLeft) / this.camera.tileWidth; col <= (this.state[11] + this.hitRight) / this.camera.tileWidth; ++col) {
                                // A cell blocks when the range is enabled, the cell is not empty,
                                // and its id lies in the solid range. Out-of-map columns are
                                // skipped rather than clamped.
                                if (col >= 0 && col < this.camera.mapCols[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                    // A hit only counts where the cell below is empty or outside
                                    // the solid range, meaning the block's underside is exposed. A
                                    // solid cell with a solid cell beneath it, or in the last row
                                    // of the column, does not stop the head.
                                    if (row + 1 < this.camera.curGrid[col].length && this.camera.curGrid[col][row + 1][0] != -1) {
                                        if (this.camera.curGrid[col][row + 1][0] < this.game.solidMin || this.camera.curGrid[col][row + 1][0] > this.game.solidMax) {
                                            // Put the head on the cell's bottom edge and start
                                            // falling with acceleration 3. Example: row 4,
                                            // tileHeight 16, height 30 gives y = 80 + 30 = 110.
                                            this.state[12] = (row + 1) * this.camera.tileHeight + this.state[4];
                                            this.accelY = 3;
                                            this.state[17] = 0;
                                            return true;
                                        }
                                    } else if (row + 1 < this.camera.curGrid[col].length && this.camera.curGrid[col][row + 1][0] == -1) {
                                        this.state[12] = (row + 1) * this.camera.tileHeight + this.state[4];
                                        this.accelY = 3;
                                        this.state[17] = 0;
                                        return true;
                                    }
                                }
                            }
                        } else {
                            // Same test scanned right to left. The head snap and the restart of
                            // the fall match the branch above.
                            for(int col = (this.state[11] + this.hitRight) / this.camera.tileWidth; col >= (this.state[11] + this.hitLeft) / this.camera.tileWidth; --col) {
                                if (col >= 0 && col < this.camera.mapCols[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                    if (row + 1 < this.camera.curGrid[col].length && this.camera.curGrid[col][row + 1][0] != -1) {
                                        if (this.camera.curGrid[col][row + 1][0] < this.game.solidMin || this.camera.curGrid[col][row + 1][0] > this.game.solidMax) {
                                            this.state[12] = (row + 1) * this.camera.tileHeight + this.state[4];
                                            this.accelY = 3;
                                            this.state[17] = 0;
                                            return true;
                                        }
                                    } else if (row + 1 < this.camera.curGrid[col].length && this.camera.curGrid[col][row + 1][0] == -1) {
                                        this.state[12] = (row + 1) * this.camera.tileHeight + this.state[4];
                                        this.accelY = 3;
                                        this.state[17] = 0;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (direction == 3) {
                // A set riding flag reports landing at once without moving y or touching speeds.
                if (this.riding) {
                    return true;
                }

                // Feet rows are checked from the row just below the previous feet to the current
                // feet row. Example: previous y 80 and y 110 with height 16 check rows 5 and 6.
                for(int row = (this.state[31] + 1) / this.camera.tileHeight; row <= this.state[12] / this.camera.tileHeight; ++row) {
                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex]) {
                        // When x grew or stayed, the columns span from the previous left edge to
                        // the current right edge, covering the whole width swept this frame.
                        if (this.state[11] >= this.state[30]) {
                            for(int col = (this.state[30] + this.hitLeft) / this.camera.tileWidth; col <= (this.state[11] + this.hitRight) / this.camera.tileWidth; ++col) {
                                // An out-of-range column is pulled to the nearest map column, so a
                                // box hanging over a map edge tests the edge column.
                                if (col < 0) {
                                    col = 0;
                                } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                    col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                                }

                                // state[31] <= row*tileHeight: a tile only catches feet that were
                                // at or above its top on the previous frame, so rising through it
                                // from below does not land.
                                if (this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.state[31] <= row * this.camera.tileHeight && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                    // Ids inside the optional [2..3] range of the tileRanges entry
                                    // are passed through when touchType > 0 or for types 58 and 4.
                                    if ((this.touchType > 0 || this.state[0] == 58 || this.state[0] == 4) && this.tileRanges[direction][this.camera.stageType[this.game.level]].length > 3 && this.camera.curGrid[col][row][0] >= this.tileRanges[direction][this.camera.stageType[this.game.level]][2] && this.camera.curGrid[col][row][0] <= this.tileRanges[direction][this.camera.stageType[this.game.level]][3]) {
                                        continue;
                                    }

                                    // A tile is a floor only when the cell above it is empty or
                                    // non-solid. A tile in row 0 never lands anything, because row
                                    // > 0 is required.
                                    if (row > 0 && this.camera.curGrid[col][row - 1][0] != -1) {
                                        if (this.camera.curGrid[col][row - 1][0] < this.game.solidMin || this.camera.curGrid[col][row - 1][0] > this.game.solidMax) {
                                            // Snap only while not moving up, putting the feet on
                                            // the tile top; jumping is cleared only if the
                                            // acceleration is not negative. Example: row 6 with
                                            // tileHeight 16 gives y = 96.
                                            if (this.state[17] >= 0) {
                                                this.state[12] = row * this.camera.tileHeight;
                                                this.state[17] = 0;
                                                if (this.accelY >= 0) {
                                                    this.accelY = 0;
                                                    this.jumping = false;
                                                }
                                            }

                                            // floorTileId is recorded and true returned even when
                                            // no snap happened; changeState reads it. Ids over 127
                                            // wrap when cast to byte.
                                            this.floorTileId = (byte)this.camera.curGrid[col][row][0];
                                            return true;
                                        }
                                    } else if (row > 0 && this.camera.curGrid[col][row - 1][0] == -1) {
                                        if (this.state[17] >= 0) {
                                            this.state[12] = row * this.camera.tileHeight;
                                            this.state[17] = 0;
                                            if (this.accelY >= 0) {
                                                this.accelY = 0;
                                                this.jumping = false;
                                            }
                                        }

                                        this.floorTileId = (byte)this.camera.curGrid[col][row][0];
                                        return true;
                                    }
                                }
                            }
                        } else {
                            // When x shrank, the scan runs from the previous right edge down to
                            // the current left edge. The landing rules are the same as in the
                            // branch above.
                            for(int col = (this.state[30] + this.hitRight) / this.camera.tileWidth; col >= (this.state[11] + this.hitLeft) / this.camera.tileWidth; --col) {
                                if (col < 0) {
                                    col = 0;
                                } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                    col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                                }

                                if (this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.state[31] <= row * this.camera.tileHeight && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                    if ((this.touchType > 0 || this.state[0] == 58 || this.state[0] == 4) && this.tileRanges[direction][this.camera.stageType[this.game.level]].length > 3 && this.camera.curGrid[col][row][0] >= this.tileRanges[direction][this.camera.stageType[this.game.level]][2] && this.camera.curGrid[col][row][0] <= this.tileRanges[direction][this.camera.stageType[this.game.level]][3]) {
                                        continue;
                                    }

                                    if (row > 0 && this.camera.curGrid[col][row - 1][0] != -1) {
                                        if (this.camera.curGrid[col][row - 1][0] < this.game.solidMin || this.camera.curGrid[col][row - 1][0] > this.game.solidMax) {
                                            if (this.state[17] >= 0) {
                                                this.state[12] = row * this.camera.tileHeight;
                                                this.state[17] = 0;
                                                if (this.accelY >= 0) {
                                                    this.accelY = 0;
                                                    this.jumping = false;
                                                }
                                            }

                                            this.floorTileId = (byte)this.camera.curGrid[col][row][0];
                                            return true;
                                        }
                                    } else if (row > 0 && this.camera.curGrid[col][row - 1][0] == -1) {
                                        if (this.state[17] >= 0) {
                                            this.state[12] = row * this.camera.tileHeight;
                                            this.state[17] = 0;
                                            if (this.accelY >= 0) {
                                                this.accelY = 0;
                                                this.jumping = false;
                                            }
                                        }

                                        this.floorTileId = (byte)this.camera.curGrid[col][row][0];
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Directions other than 2 and 3 reach here, and only 0 and 1 do anything.
                if (direction == 0) {
                    // Direction 0 with x not grown: scan columns leftward from the previous left
                    // edge.
                    if (this.state[30] >= this.state[11]) {
                        // The scan starts 1 px right of the previous left edge, ends at the
                        // current left edge, and never goes below column 0.
                        for(int col = (this.state[30] + this.hitLeft + 1) / this.camera.tileWidth; col >= 0 && col >= (this.state[11] + this.hitLeft) / this.camera.tileWidth; --col) {
                            if (col < 0) {
                                col = 0;
                            } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                            }

                            // The row order follows the vertical motion: bottom to top when rising
                            // or level, top to bottom when falling. Rows cover the box from 1 px
                            // above the feet to 1 px below the head. Example: y 96, height 32 and
                            // tile height 16 give rows 5 down to 4, so a tile touching only at the
                            // feet line does not block.
                            if (this.state[31] >= this.state[12]) {
                                for(int row = (this.state[12] - 1) / this.camera.tileHeight; row >= (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; --row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        // Put the left hit edge on the tile's right side, never
                                        // forward of the previous x. Example: col 5, tileWidth 16,
                                        // hitLeft 4 gives x = 92.
                                        this.state[11] = (col + 1) * this.camera.tileWidth - this.hitLeft;
                                        if (this.state[11] > this.state[30]) {
                                            this.state[11] = this.state[30];
                                        }

                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            } else {
                                // Falling case: the same box rows scanned from the head downward.
                                for(int row = (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; row <= (this.state[12] - 1) / this.camera.tileHeight; ++row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        this.state[11] = (col + 1) * this.camera.tileWidth - this.hitLeft;
                                        if (this.state[11] > this.state[30]) {
                                            this.state[11] = this.state[30];
                                        }

                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            }
                        }

                        // With no tile hit, x is held 2 px inside the left map edge. Types other
                        // than the player report this as a hit. The player goes on to the fall-off
                        // and final clamp checks.
                        if (this.state[11] < 2) {
                            this.state[11] = 2;
                            this.state[16] = 0;
                            this.accelX = 0;
                            if (this.state[0] != 0) {
                                return true;
                            }
                        }
                    } else {
                        // Direction 0 but x grew: the scan goes rightward from the previous left
                        // edge to 1 px short of the current right edge. col < curGrid.length keeps
                        // the index inside the map array.
                        for(int col = (this.state[30] + this.hitLeft + 1) / this.camera.tileWidth; col < this.camera.curGrid.length && col <= (this.state[11] + this.hitRight - 1) / this.camera.tileWidth; ++col) {
                            if (col < 0) {
                                col = 0;
                            } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                            }

                            if (this.state[31] >= this.state[12]) {
                                for(int row = (this.state[12] - 1) / this.camera.tileHeight; row >= (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; --row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        // The right hit edge is placed exactly on the tile's left
                                        // side, with no 2 px gap, unlike the direction 1 branch.
                                        this.state[11] = col * this.camera.tileWidth - this.hitRight;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            } else {
                                for(int row = (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; row <= (this.state[12] - 1) / this.camera.tileHeight && row < this.camera.mapRows[this.camera.curMapIndex]; ++row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        this.state[11] = col * this.camera.tileWidth - this.hitRight;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            }
                        }

                        // Past the map's right edge x is pulled back and stopped, with no return
                        // value change. Game state 5 skips this clamp.
                        if (this.state[11] + this.hitRight > this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth && this.game.state != 5) {
                            this.state[11] = this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth - this.hitRight - 2;
                            this.state[16] = 0;
                            this.accelX = 0;
                        }
                    }
                } else if (direction == 1) {
                    // Direction 1 with x grown or unchanged.
                    if (this.state[11] >= this.state[30]) {
                        // Right move: columns from the previous right edge less one pixel to the
                        // current right edge; col < curGrid.length keeps the index inside the map
                        // array.
                        for(int col = (this.state[30] + this.hitRight - 1) / this.camera.tileWidth; col < this.camera.curGrid.length && col <= (this.state[11] + this.hitRight) / this.camera.tileWidth; ++col) {
                            if (col < 0) {
                                col = 0;
                            } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                            }

                            // The row order follows the vertical motion, as in the direction 0
                            // branch.
                            if (this.state[31] >= this.state[12]) {
                                for(int row = (this.state[12] - 1) / this.camera.tileHeight; row >= (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; --row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        // Leave a 2 px gap before the tile. Example: col 10,
                                        // tileWidth 16, hitRight 28 gives x = 130 and a right edge
                                        // at 158.
                                        this.state[11] = col * this.camera.tileWidth - this.hitRight - 2;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            } else {
                                for(int row = (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; row <= (this.state[12] - 1) / this.camera.tileHeight; ++row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        this.state[11] = col * this.camera.tileWidth - this.hitRight - 2;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            }
                        }

                        // Same right-edge clamp as in direction 0. Here, types other than the
                        // player also report it as a hit.
                        if (this.state[11] + this.hitRight > this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth && this.game.state != 5) {
                            this.state[11] = this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth - this.hitRight - 2;
                            this.state[16] = 0;
                            this.accelX = 0;
                            if (this.state[0] != 0) {
                                return true;
                            }
                        }
                    } else {
                        // Direction 1 but x shrank: the scan matches the leftward direction 0 case
                        // and snaps the left hit edge to the tile's right side.
                        for(int col = (this.state[30] + this.hitLeft + 1) / this.camera.tileWidth; col >= 0 && col >= (this.state[11] + this.hitLeft) / this.camera.tileWidth; --col) {
                            if (col < 0) {
                                col = 0;
                            } else if (col > this.camera.mapCols[this.camera.curMapIndex] - 1) {
                                col = this.camera.mapCols[this.camera.curMapIndex] - 1;
                            }

                            if (this.state[31] >= this.state[12]) {
                                for(int row = (this.state[12] - 1) / this.camera.tileHeight; row >= (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; --row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        this.state[11] = (col + 1) * this.camera.tileWidth - this.hitLeft;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            } else {
                                for(int row = (this.state[12] - this.state[4] + 1) / this.camera.tileHeight; row <= (this.state[12] - 1) / this.camera.tileHeight; ++row) {
                                    if (row >= 0 && row < this.camera.mapRows[this.camera.curMapIndex] && this.game.solidMin != -1 && this.camera.curGrid[col][row][0] != -1 && this.camera.curGrid[col][row][0] >= this.game.solidMin && this.camera.curGrid[col][row][0] <= this.game.solidMax) {
                                        this.state[11] = (col + 1) * this.camera.tileWidth - this.hitLeft;
                                        if (!this.jumping) {
                                            this.state[16] = 0;
                                            this.accelX = 0;
                                        }

                                        return true;
                                    }
                                }
                            }
                        }

                        // Clamped with no return, so even non-player types continue to the final
                        // checks.
                        if (this.state[11] < 2) {
                            this.state[11] = 2;
                            this.state[16] = 0;
                            this.accelX = 0;
                        }
                    }
                }
            }
        }

        // True once the head row is at or past the map's last row, meaning the whole box has
        // fallen off. Example: 15 rows of height 16 and box height 32 trigger at y 272.
        if ((this.state[12] - this.state[4]) / this.camera.tileHeight >= this.camera.mapRows[this.camera.curMapIndex]) {
            if (this.state[0] == 0) {
                // The player loses 20 health and respawns; the blink timer starts only if health
                // stays above 0. Previous-frame coordinates are reset too, so the next sweep
                // starts from the respawn point; homeX/Y keep their values.
                this.state[5] -= 20;
                if (this.state[5] > 0) {
                    this.state[21] = 25;
                }

                this.state[11] = this.state[26];
                this.state[12] = this.state[27];
                this.state[30] = this.state[26];
                this.state[31] = this.state[27];
            } else {
                // Other types get state 6. collidesWith and checkInteraction ignore any character
                // in that state.
                this.state[1] = 6;
            }
        }

        // A final horizontal clamp for types below 6. Left goes to 0, and right stops 2 px short
        // unless the game state is 5. A non-player facing the edge it hit returns true.
        if (this.state[0] < 6) {
            if (this.state[11] < 0) {
                this.state[11] = 0;
                if (this.state[0] != 0 && this.state[2] == 0) {
                    return true;
                }
            } else if (this.state[11] + this.hitRight > this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth && this.game.state != 5) {
                this.state[11] = this.camera.mapCols[this.camera.curMapIndex] * this.camera.tileWidth - this.hitRight - 2;
                if (this.state[0] != 0 && this.state[2] == 1) {
                    return true;
                }
            }
        }

        // False means no blocking contact was found, even when x or y was clamped above.
        return false;
    }

    // Пересечение боксов; при пересечении прямоугольник записывается в collisionBox
    public final boolean collidesWith(Character other, int[] otherBox, int[] ownBox) {
        // The box array holds offsets [left, top, right, bottom] from x and y. A character in
        // state 6, or a box whose left and right offsets are both 0, never collides.
        if (other.state[1] != 6 && (otherBox[0] != 0 || otherBox[2] != 0)) {
            // When facing left (state[2] = 0), the box is shifted by width - (left + right), which
            // mirrors it inside the character's width. Example: width 32 with offsets 4 and 20
            // gives edges x+4..x+20 facing right and x+12..x+28 facing left.
            this.game.otherLeft = other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]);
            // Vertical offsets are taken from y, the feet line, and are not mirrored.
            this.game.otherTop = other.state[12] + otherBox[1];
            this.game.otherRight = other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]);
            this.game.otherBottom = other.state[12] + otherBox[3];
            this.game.ownLeft = this.state[11] + ownBox[0] + (this.state[2] - 1) * (ownBox[0] + ownBox[2] - this.state[3]);
            this.game.ownTop = this.state[12] + ownBox[1];
            this.game.ownRight = this.state[11] + ownBox[2] + (this.state[2] - 1) * (ownBox[0] + ownBox[2] - this.state[3]);
            this.game.ownBottom = this.state[12] + ownBox[3];
            // The comparisons are inclusive, so boxes that only touch at an edge count as
            // overlapping.
            if (this.game.ownRight >= this.game.otherLeft && this.game.ownLeft <= this.game.otherRight && this.game.ownTop <= this.game.otherBottom && this.game.ownBottom >= this.game.otherTop) {
                // The other character's type goes to slot 4, and slots 0 to 3 get the intersection
                // as the larger left and top and the smaller right and bottom. On a miss,
                // collisionBox keeps its previous contents.
                this.collisionBox[4] = other.state[0];
                this.collisionBox[0] = this.game.ownLeft >= this.game.otherLeft ? this.game.ownLeft : this.game.otherLeft;
                this.collisionBox[2] = this.game.ownRight <= this.game.otherRight ? this.game.ownRight : this.game.otherRight;
                this.collisionBox[1] = this.game.ownTop >= this.game.otherTop ? this.game.ownTop : this.game.otherTop;
                this.collisionBox[3] = this.game.ownBottom <= this.game.otherBottom ? this.game.ownBottom : this.game.otherBottom;
                return true;
            }
        }

        return false;
    }

    // Столкновение с другим персонажем как с препятствием: приземление на него (3) или упор сбоку (0, 1)
    public final boolean checkInteraction(Character other, int direction, int[] otherBox) {
        // The other box is mirrored as in collidesWith. This character is measured with its tile
        // hit span for landings and with its full width for side contact.
        if (other.state[1] != 6 && (otherBox[0] != 0 || otherBox[2] != 0)) {
            this.updateHitSpan();
            // Landing needs strict horizontal overlap and the feet at or below the other's box
            // top. The head plus 4 px must still be above its bottom, and the previous feet must
            // have been at or above that top.
            if (direction == 3) {
                if (this.state[11] + this.hitRight > other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[11] + this.hitLeft < other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[12] >= other.state[12] + otherBox[1] && this.state[12] - this.state[4] + 4 < other.state[12] + otherBox[3] && this.state[31] <= other.state[12] + otherBox[1]) {
                    // The lander's y comes from the other character's current frame entry, not
                    // from its box top. Unlike a tile landing, the speed and acceleration are
                    // cleared without testing their sign.
                    this.state[12] = other.state[12] + other.tileGrid[other.state[20]][1][1];
                    this.state[17] = 0;
                    this.jumping = false;
                    this.accelY = 0;
                    return true;
                }
            } else {
                if (direction == 0) {
                    // First left case: the previous right edge (x + width - 2) was past the
                    // other's right edge and x has now reached it, so x snaps onto the other's
                    // right edge. The feet must be at least 2 px below the other's top and the
                    // head 4 px above its bottom.
                    if (this.state[30] + this.state[3] - 2 > other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[11] <= other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[12] - 2 >= other.state[12] + otherBox[1] && this.state[12] - this.state[4] + 4 <= other.state[12] + otherBox[3]) {
                        // Only state[16] is cleared; unlike tile hits, accelX is kept.
                        if (!this.jumping) {
                            this.state[16] = 0;
                        }

                        this.state[11] = other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]);
                        return true;
                    }

                    // Second left case: this character's right side crossed the other's left edge.
                    // It is placed left of it with a 3 px overlap.
                    if (this.state[30] + this.state[3] - 4 < other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[11] + this.state[3] - 3 > other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[12] - 4 >= other.state[12] + otherBox[1] && this.state[12] - this.state[4] + 4 <= other.state[12] + otherBox[3]) {
                        if (!this.jumping) {
                            this.state[16] = 0;
                        }

                        // Example: other left edge 200, own width 32 gives x = 171.
                        this.state[11] = other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) - this.state[3] + 3;
                        return true;
                    }
                } else if (direction == 1) {
                    // Right move: x started left of the other's left edge and the right side minus
                    // 4 px reached it, so x is set with the same 3 px overlap.
                    if (this.state[30] < other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[11] + this.state[3] - 4 >= other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[12] - 4 >= other.state[12] + otherBox[1] && this.state[12] - this.state[4] + 4 <= other.state[12] + otherBox[3]) {
                        if (!this.jumping) {
                            this.state[16] = 0;
                        }

                        this.state[11] = other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) - this.state[3] + 3;
                        return true;
                    }

                    // Right move that started inside the other's span: x is pushed out to the
                    // other's right edge.
                    if (this.state[30] > other.state[11] + otherBox[0] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[11] < other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]) && this.state[12] - 4 >= other.state[12] + otherBox[1] && this.state[12] - this.state[4] + 4 <= other.state[12] + otherBox[3]) {
                        if (!this.jumping) {
                            this.state[16] = 0;
                        }

                        this.state[11] = other.state[11] + otherBox[2] + (other.state[2] - 1) * (otherBox[0] + otherBox[2] - other.state[3]);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /* Переход в новое состояние: выполняется, если персонаж дошёл до конца своей дальности хода
     * или стоит на краевом тайле для текущего типа уровня. */
    public final void changeState(int newState) {
        // While the game state is 4, nothing changes.
        if (this.game.state != 4) {
            // Types 22 and 32 use only the range limit and the floor tile. The default branch also
            // drops the range limit when y differs from homeY.
            switch(this.state[0]) {
                case 22:
                case 32:
                    if (this.state[2] == 0) {
                        // Facing left, the state changes at once when x reaches the left limit:
                        // homeX - state[13]*tileWidth, or homeX itself when state[23] ==
                        // 1. Before that, or when state[13] is 0, it changes only on one of the
                        // tile pairs below. Example: homeX 100, range 3, tileWidth 16 gives a
                        // limit of 52.
                        if (this.state[13] == 0 || this.state[11] > this.homeX + (this.state[23] == 1 ? 0 : -this.state[13] * this.camera.tileWidth)) {
                            // The tile pair depends on the level's stageType entry. For any value
                            // outside 1..4 the tile rule never passes, so only the range limit can
                            // trigger a change. floorTileId is the last tile id moveAndCollide
                            // found under the feet.
                            switch(this.camera.stageType[this.game.level]) {
                                case 1:
                                    if (this.floorTileId != 0 && this.floorTileId != 19) {
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (this.floorTileId != 3 && this.floorTileId != 23) {
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (this.floorTileId != 6 && this.floorTileId != 30) {
                                        return;
                                    }
                                    break;
                                case 4:
                                    if (this.floorTileId != 0 && this.floorTileId != 14) {
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                        }

                        // On a change, the horizontal speed, the frame counter and the state timer
                        // restart at 0 before the new state is set.
                        this.state[16] = 0;
                        this.state[19] = 0;
                        this.state[1] = newState;
                        this.state[18] = 0;
                        return;
                    }

                    // Facing right, the limit is homeX + state[13]*tileWidth when state[23]
                    // == 1, else homeX itself; with the numbers above that is 148 or 100.
                    if (this.state[13] == 0 || this.state[11] < this.homeX + (this.state[23] == 1 ? this.state[13] * this.camera.tileWidth : 0)) {
                        // The right-facing tile pairs differ from the left-facing ones for each
                        // stageType, and any other stageType value again blocks the tile rule.
                        switch(this.camera.stageType[this.game.level]) {
                            case 1:
                                if (this.floorTileId != 7 && this.floorTileId != 23) {
                                    return;
                                }
                                break;
                            case 2:
                                if (this.floorTileId != 7 && this.floorTileId != 26) {
                                    return;
                                }
                                break;
                            case 3:
                                if (this.floorTileId != 11 && this.floorTileId != 29) {
                                    return;
                                }
                                break;
                            case 4:
                                if (this.floorTileId != 4 && this.floorTileId != 16) {
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                    }

                    this.state[16] = 0;
                    this.state[19] = 0;
                    this.state[1] = newState;
                    this.state[18] = 0;
                    return;
                default:
                    // Same left and right tests as above, with one more condition each.
                    if (this.state[2] == 0) {
                        // Unlike types 22 and 32, these types also ignore the range limit once y
                        // differs from homeY, so only the tile rule can trigger then.
                        if (this.state[13] == 0 || this.state[12] != this.homeY || this.state[11] > this.homeX + (this.state[23] == 1 ? 0 : -this.state[13] * this.camera.tileWidth)) {
                            switch(this.camera.stageType[this.game.level]) {
                                case 1:
                                    if (this.floorTileId != 0 && this.floorTileId != 19) {
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (this.floorTileId != 3 && this.floorTileId != 23) {
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (this.floorTileId != 6 && this.floorTileId != 30) {
                                        return;
                                    }
                                    break;
                                case 4:
                                    if (this.floorTileId != 0 && this.floorTileId != 14) {
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                        }

                        this.state[16] = 0;
                        this.state[19] = 0;
                        this.state[1] = newState;
                        this.state[18] = 0;
                        return;
                    }

                    // Example: with homeY 96 and y 112, the range limit is ignored, so only one of
                    // the tile pairs below can trigger the change.
                    if (this.state[13] == 0 || this.state[12] != this.homeY || this.state[11] < this.homeX + (this.state[23] == 1 ? this.state[13] * this.camera.tileWidth : 0)) {
                        switch(this.camera.stageType[this.game.level]) {
                            case 1:
                                if (this.floorTileId != 7 && this.floorTileId != 23) {
                                    return;
                                }
                                break;
                            case 2:
                                if (this.floorTileId != 7 && this.floorTileId != 26) {
                                    return;
                                }
                                break;
                            case 3:
                                if (this.floorTileId != 11 && this.floorTileId != 29) {
                                    return;
                                }
                                break;
                            case 4:
                                if (this.floorTileId != 4 && this.floorTileId != 16) {
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                    }

                    // The same reset as for types 22 and 32 is applied before the new state is
                    // set.
                    this.state[16] = 0;
                    this.state[19] = 0;
                    this.state[1] = newState;
                    this.state[18] = 0;
            }
        }
    }
}
