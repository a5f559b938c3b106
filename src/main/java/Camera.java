/*
 * Loads the map files and tile images of one stage type and draws the current room's layers
 * against a Camera2 view; it also draws a map screen of every room of a stage. loadStage reads
 * each "<n>.map" of the type into objectLists, grids, entities, portals and warps, then calls
 * loadImages, which fills images and imageSizes from a pak file. selectMap then points curObjects
 * and curGrid at the map of the room named by subMapIndex, and drawLayer reads only those, images
 * and imageSizes. stageType turns a stage into the type that indexes stageInfo, tileSetCounts,
 * tileSetOffsets, mapSizes, fillRects and palette. drawStage combines stagePoints, mapSizes,
 * roomExits, visited and the offsets set by centerOn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the level maps and tile images of a stage and draws them layer by layer. It also draws the
 * room map screen from the stagePoints and roomExits tables.
 */
public final class Camera {
   /**
    * Per local map, five object layers, each a list of {x, y, id, transform} records read by
    * loadStage. x is the left edge and y the bottom edge, matching anchor 36 in drawLayer. Layer 3
    * is set to null after reading, and a layer with no records stays null.
    */
   short[][][][] objectLists;
   /**
    * Per local map, a [column][row][5] tile grid built from layer 3 records. Slot 0 is the image
    * index in set 3, with -1 meaning empty. Slot 1 is the transform. drawLayer draws a cell only
    * while slot 2 is 0.
    */
   short[][][][] grids;
   /**
    * Pairs per stage type: entry type*2 is the number of maps and entry type*2+1 is the first map
    * number. Type 4 gives 15 maps starting at 30, so its files are /30.map to /44.map.
    */
   short[] stageInfo = new short[]{1, 0, 9, 1, 11, 10, 9, 21, 15, 30, 11, 45};
   /**
    * Grid of the selected map, set by selectMap; drawLayer draws layer 3 from it.
    */
   short[][][] curGrid;
   private short[][][] curObjects;
   /**
    * Per tile set, {width, height} of each image, filled by loadImages once the images decode.
    * drawLayer uses it for the drawRegion size and for culling. Sets with a zero count stay null.
    */
   short[][][] imageSizes;
   /**
    * Per local map, layer 6 records as {id, flag, x, y, extra}. The flag is 1 when the record had
    * no transform code and 0 when it had one.
    */
   int[][][] entities;
   /**
    * Layer 7 records as {id, raw transform code, x, y, extra}. A single array is shared by all
    * maps, so after loadStage it holds the records of the last map read that had a non-zero layer
    * 7 count.
    */
   int[][] portals;
   /**
    * Room index into the stagePoints triples of the current stage. loadStage resets it to 0, and
    * selectMap, centerOn and drawStage read it.
    */
   byte subMapIndex;
   /**
    * Local map index of the selected room: its map number minus the type's first map number. It
    * indexes mapCols, mapRows and fillRects in drawLayer.
    */
   byte curMapIndex;
   /**
    * Map width in 16-pixel tiles per local map. The file's pixel width is divided by tileWidth, so
    * a width of 640 gives 40 columns.
    */
   int[] mapCols;
   int[] mapRows;
   /**
    * Layer 5 records as {x, y, 1, id}. They are stored only for stage 0 (seven rows, indexed by
    * id) and stage 2 (four rows, indexed by record number).
    */
   int[][] warps;
   /**
    * Animation counter kept in 0..9 by tickAnim. drawLayer derives alternate tile images from it.
    */
   private byte animFrame;
   /**
    * Stage type for each stage index. It selects the stageInfo pair, tile sets, mapSizes row,
    * fillRects row and palette entry.
    */
   int[] stageType = new int[]{0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 1, 2, 3, 4, 5, 4};
   /**
    * Per stage type, the number of images in each of the four tile sets. A zero count leaves that
    * set's images and imageSizes entries null.
    */
   int[][] tileSetCounts = new int[][]{{2, 9, 8, 12}, {1, 7, 18, 24}, {2, 1, 10, 27}, {2, 15, 10, 34}, {2, 11, 14, 20}, {1, 0, 23, 21}};
   /**
    * Per stage type, the first image number of each tile set within /map<type>/. Each offset
    * equals the previous offset plus the previous count. For type 1 these are 0, 1, 8 and 26, so
    * set 2 holds images 8 to 25.
    */
   private int[][] tileSetOffsets = new int[][]{{0, 2, 11, 19}, {0, 1, 8, 26}, {0, 2, 3, 13}, {0, 2, 17, 27}, {0, 2, 13, 27}, {0, 1, 1, 24}};
   /**
    * Background fill color, indexed by stage type; layer 0 of drawLayer paints it over the whole
    * 320 by 240 screen.
    */
   private int[] palette = new int[]{16777215, 16777215, 2922469, 16777215, 5466809, 16777215, 13364991};
   private Image[][] images;
   /**
    * Owner view that draws images and regions and sets clips. Its hero member supplies the
    * rectangle, line and text calls, frame images and soft keys, and its world member supplies the
    * marker position.
    */
   GameView renderer;
   /**
    * Rooms of each stage as triples {map number, column, row} in 20-pixel map cells. The triple
    * index is the room index used by subMapIndex, visited and roomExits, and triple 0 is the
    * starting room. Stage 3 starts with {17, 7, 5}: map 17 of type 2, local index 17 - 10 = 7.
    */
   short[][] stagePoints = new short[][]{{0, 0, 0}, {3, 1, 3, 4, 3, 3, 2, 6, 3, 2, 8, 3, 5, 10, 3, 7, 13, 3, 6, 13, 1, 4, 10, 1, 5, 10, 5, 2, 8, 5, 4, 15, 5, 7, 18, 3, 3, 16, 3, 1, 15, 3, 5, 20, 5, 3, 23, 5, 5, 25, 5, 3, 28, 5, 4, 30, 5, 1, 33, 5, 3, 34, 5, 5, 36, 5, 8, 39, 4, 3, 41, 5, 2, 43, 5, 1, 45, 5}, {19, 1, 1}, {17, 7, 5, 18, 3, 5, 11, 1, 3, 17, 3, 3, 16, 7, 3, 11, 9, 1, 15, 7, 1, 16, 5, 1, 18, 1, 1}, {15, 7, 7, 13, 9, 4, 18, 5, 5, 12, 9, 1, 17, 5, 3, 18, 5, 1, 12, 3, 1, 13, 3, 4, 16, 1, 7}, {16, 9, 9, 13, 7, 6, 15, 5, 7, 14, 9, 7, 10, 7, 4, 12, 7, 1, 15, 9, 2, 15, 5, 2, 12, 3, 1, 16, 1, 2, 10, 3, 4, 16, 1, 4, 14, 5, 4, 13, 3, 6}, {15, 2, 11, 17, 4, 11, 11, 8, 9, 18, 4, 9, 10, 8, 7, 14, 7, 7, 13, 5, 4, 14, 4, 7, 13, 2, 7, 12, 5, 1, 16, 3, 1, 15, 7, 1, 14, 4, 3, 14, 7, 3, 11, 8, 3, 14, 10, 3, 14, 10, 5, 11, 2, 3, 14, 1, 3, 14, 1, 5}, {21, 1, 1, 22, 2, 1, 24, 4, 1, 25, 7, 1, 27, 7, 3, 24, 4, 3, 24, 1, 3, 23, 5, 5, 24, 2, 5, 21, 1, 5}, {22, 2, 1, 27, 4, 1, 24, 1, 3, 26, 6, 3, 27, 8, 1, 23, 10, 1, 22, 10, 3, 21, 12, 3, 24, 3, 5, 22, 1, 5, 23, 8, 5, 24, 10, 5, 28, 6, 6, 21, 5, 7, 22, 3, 7, 23, 1, 7, 21, 8, 7, 22, 9, 7, 23, 11, 7}, {22, 1, 1, 25, 3, 1, 23, 5, 1, 25, 7, 1, 22, 9, 1, 23, 1, 3, 27, 3, 3, 22, 5, 3, 27, 7, 3, 23, 9, 3}, {22, 3, 3, 24, 5, 3, 25, 8, 3, 25, 8, 1, 23, 10, 3, 24, 12, 3, 27, 8, 5, 21, 7, 5, 22, 5, 5, 23, 3, 5, 21, 10, 5, 22, 11, 5, 23, 13, 5, 22, 6, 7, 23, 4, 7, 25, 2, 7, 21, 1, 7, 26, 2, 9, 28, 2, 12, 21, 1, 15, 25, 8, 8, 21, 10, 7, 26, 8, 10, 21, 7, 10, 21, 10, 10, 27, 5, 8, 28, 11, 7, 27, 8, 13, 21, 7, 12, 21, 10, 12, 28, 5, 12, 28, 11, 12, 21, 13, 7, 25, 14, 7, 21, 16, 7, 26, 14, 9, 28, 14, 12, 21, 16, 15}, {32, 1, 1, 37, 4, 1, 30, 3, 4, 36, 1, 4, 34, 1, 2, 31, 3, 6, 33, 5, 6, 40, 9, 6, 36, 11, 4, 34, 11, 2, 30, 10, 4, 37, 8, 1, 41, 6, 1, 43, 10, 1}, {31, 1, 4, 37, 3, 1, 42, 5, 2, 34, 7, 2, 36, 7, 4, 32, 4, 6, 35, 2, 6, 40, 4, 8, 38, 6, 8, 37, 2, 9, 43, 4, 10, 36, 7, 10, 32, 9, 10, 35, 7, 7, 43, 9, 8, 34, 12, 8, 36, 12, 10, 34, 12, 6, 31, 10, 6, 39, 9, 6}, {30, 1, 1, 34, 2, 1, 38, 4, 1, 35, 2, 3, 35, 2, 6, 36, 2, 9, 30, 4, 11, 36, 5, 9, 32, 7, 9, 39, 4, 9, 35, 5, 6, 35, 5, 3, 41, 7, 5, 38, 9, 5, 34, 5, 1, 43, 7, 1, 34, 10, 1, 35, 10, 3, 32, 7, 3, 35, 10, 6, 43, 7, 7, 36, 10, 9, 42, 12, 9, 39, 12, 11}, {31, 1, 5, 32, 3, 5, 34, 6, 5, 43, 8, 5, 40, 11, 5, 36, 6, 7, 33, 2, 7, 30, 1, 7, 33, 8, 7, 38, 12, 7, 39, 5, 9, 33, 1, 9, 41, 8, 9, 32, 10, 9, 42, 1, 3, 36, 3, 1, 33, 5, 1, 36, 9, 1, 40, 11, 3}, {46, 3, 1, 47, 4, 1, 49, 6, 1, 52, 6, 3, 48, 3, 3, 53, 5, 5, 47, 8, 5, 45, 3, 5, 47, 1, 5, 54, 10, 3, 45, 8, 3, 45, 12, 5}, {46, 1, 3, 50, 2, 3, 53, 4, 3, 51, 2, 5, 52, 2, 8, 46, 4, 7, 49, 5, 7, 54, 5, 9, 53, 7, 7, 51, 5, 4, 51, 5, 1, 47, 3, 1, 46, 7, 3, 52, 8, 1, 53, 10, 1, 45, 10, 3, 48, 11, 1, 45, 14, 1, 47, 12, 3, 54, 14, 3, 48, 11, 5, 46, 10, 5, 50, 8, 4, 51, 8, 6, 53, 10, 7, 52, 8, 9, 46, 10, 9, 46, 10, 11, 49, 11, 7, 54, 11, 9, 46, 13, 7, 53, 13, 9, 46, 13, 11, 50, 14, 7, 52, 14, 9}, {52, 1, 3, 53, 3, 5, 54, 4, 5, 50, 4, 3, 49, 4, 1, 46, 6, 3, 52, 7, 1, 53, 9, 2, 51, 10, 2, 46, 12, 2, 45, 13, 2, 54, 10, 5, 53, 9, 5, 46, 9, 7, 53, 12, 5, 46, 12, 7, 52, 7, 5, 54, 13, 5}, {52, 1, 7, 50, 1, 5, 47, 3, 5, 49, 1, 3, 50, 1, 1, 47, 3, 1, 49, 5, 1, 54, 5, 3, 45, 3, 3, 50, 8, 1, 45, 10, 1, 52, 8, 3, 47, 10, 3, 45, 10, 5, 51, 12, 4, 51, 12, 1, 54, 12, 7, 45, 10, 9}, {9, 1, 1}, {20, 1, 1}, {29, 1, 1}, {44, 1, 1}, {55, 1, 1}, {31, 1, 3, 32, 3, 3, 41, 6, 3, 30, 8, 3, 36, 9, 1, 40, 11, 1, 33, 13, 1, 39, 17, 1, 42, 18, 1}};
   /**
    * Per stage and room index, groups of four values. drawStage reads the first three as {column,
    * row, direction} in 20-pixel cells relative to the room's corner and draws a door mark there.
    * The fourth value is not read in this class.
    */
   int[][][] roomExits = new int[][][]{{{2, 0, -1, 1}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 3, 0, 1, 2}, {0, 0, 0, 1, 2, 0, 1, 3}, {0, 0, 0, 2, 2, 0, 1, 4}, {0, 0, 0, 3, 3, 0, 1, 5}, {0, 0, 0, 4, 1, 0, 2, 6, 0, 2, 0, 8, 2, 2, 1, 10}, {1, 2, 3, 5, 0, 0, 0, 7}, {3, 0, 1, 6}, {0, 0, 0, 9, 3, 0, 1, 5}, {2, 0, 1, 8}, {0, 0, 0, 5, 3, 0, 1, 11}, {0, 0, 0, 12, 0, 2, 0, 10, 2, 2, 1, 14}, {0, 0, 0, 13, 2, 0, 1, 11}, {1, 0, 1, 12}, {0, 0, 0, 11, 3, 0, 1, 15}, {0, 0, 0, 14, 2, 0, 1, 16}, {0, 0, 0, 15, 3, 0, 1, 17}, {0, 0, 0, 16, 2, 0, 1, 18}, {0, 0, 0, 17, 3, 0, 1, 19}, {0, 0, 0, 18, 1, 0, 1, 20}, {0, 0, 0, 19, 2, 0, 1, 21}, {0, 0, 0, 20, 3, 0, 1, 22}, {0, 1, 0, 21, 2, 1, 1, 23}, {0, 0, 0, 22, 2, 0, 1, 24}, {0, 0, 0, 23, 2, 0, 1, 25}, {0, 0, 0, 24, 1, 0, 1, 119}}, {{2, 3, -1, 1}}, {{0, 0, 0, 1}, {0, 0, 0, 2, 4, 0, 1, 0}, {2, 2, 1, 1, 2, 0, 1, 3}, {0, 0, 0, 2, 4, 0, 1, 4}, {0, 0, 0, 3, 2, 0, 1, 5}, {0, 0, 0, 6, 0, 2, 0, 4}, {2, 0, 1, 5, 0, 0, 0, 7}, {2, 0, 1, 6, 0, 0, 0, 8}, {4, 0, 1, 7, 0, 0, 0, 100}}, {{2, 0, 1, 1}, {0, 3, 0, 0, 0, 1, 0, 2, 1, 0, 2, 3}, {4, 0, 1, 1}, {1, 3, 3, 1, 0, 0, 0, 5, 0, 2, 0, 4}, {4, 0, 1, 3}, {4, 0, 1, 3, 0, 0, 0, 6}, {2, 0, 1, 5, 1, 3, 3, 7}, {1, 0, 2, 6, 0, 3, 0, 8}, {2, 0, 1, 7, 0, 0, 0, 100}}, {{0, 0, 0, 1}, {2, 3, 1, 0, 0, 1, 0, 2, 2, 1, 1, 3, 1, 0, 2, 4}, {2, 0, 1, 1}, {0, 0, 0, 1}, {1, 2, 3, 1, 1, 0, 2, 5}, {1, 3, 3, 4, 0, 1, 0, 7, 2, 1, 1, 6}, {0, 0, 0, 5}, {2, 0, 1, 5, 0, 0, 0, 8}, {2, 1, 1, 7, 0, 1, 0, 9, 1, 3, 3, 10}, {2, 0, 1, 8}, {1, 0, 2, 8, 0, 0, 0, 11, 2, 0, 1, 12, 1, 2, 3, 13}, {2, 0, 1, 10, 0, 0, 0, 100}, {0, 0, 0, 10}, {1, 0, 2, 10}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 4, 0, 1, 2}, {0, 2, 0, 1, 0, 0, 0, 3, 1, 0, 2, 4}, {4, 0, 1, 2}, {1, 2, 3, 2, 0, 0, 0, 5}, {1, 0, 1, 4, 0, 0, 0, 6}, {2, 3, 1, 5, 0, 3, 0, 7, 1, 0, 2, 9}, {1, 0, 1, 6, 0, 0, 0, 8}, {2, 0, 1, 7}, {1, 3, 3, 6, 0, 0, 0, 10, 2, 0, 1, 11, 0, 2, 0, 12, 2, 2, 1, 13}, {2, 0, 1, 9}, {0, 0, 0, 9}, {1, 0, 1, 9, 0, 0, 0, 17}, {0, 0, 0, 9, 1, 0, 1, 14}, {0, 0, 0, 13, 2, 0, 1, 15, 2, 2, 1, 16}, {0, 0, 0, 14}, {0, 0, 0, 14}, {2, 0, 1, 12, 0, 0, 0, 18, 0, 2, 0, 19}, {1, 0, 1, 17}, {1, 0, 1, 17, 0, 0, 0, 120}}, {{1, 0, 1, 1}, {0, 0, 0, 0, 2, 0, 1, 2}, {0, 0, 0, 1, 3, 0, 1, 3}, {0, 0, 0, 2, 1, 2, 3, 4}, {1, 0, 2, 3, 0, 0, 0, 5, 0, 2, 0, 7}, {0, 0, 0, 6, 3, 0, 1, 4}, {3, 0, 1, 5}, {0, 0, 0, 8, 2, 0, 1, 4}, {0, 0, 0, 9, 3, 0, 1, 7}, {1, 0, 1, 8, 0, 0, 0, 100}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 0, 2, 0, 2, 2, 2, 1, 3}, {3, 0, 1, 1}, {0, 0, 0, 1, 2, 0, 1, 4, 0, 2, 0, 8, 2, 2, 1, 10, 1, 3, 3, 12}, {0, 2, 0, 3, 2, 0, 1, 5, 2, 2, 1, 6}, {0, 0, 0, 4}, {0, 0, 0, 4, 2, 0, 1, 7}, {0, 0, 0, 6}, {0, 0, 0, 9, 3, 0, 1, 3}, {2, 0, 1, 8}, {0, 0, 0, 3, 2, 0, 1, 11}, {0, 0, 0, 10}, {1, 0, 2, 3, 0, 1, 0, 13, 2, 1, 1, 16}, {0, 0, 0, 14, 1, 0, 1, 12}, {0, 0, 0, 15, 2, 0, 1, 13}, {2, 0, 1, 14}, {0, 0, 0, 12, 1, 0, 1, 17}, {0, 0, 0, 16, 2, 0, 1, 18}, {0, 0, 0, 17, 2, 0, 1, 100}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 2, 0, 1, 2, 1, 2, 3, 6}, {0, 0, 0, 1, 2, 0, 1, 3}, {0, 0, 0, 2, 2, 0, 1, 4, 1, 2, 3, 8}, {0, 0, 0, 3}, {2, 0, 1, 6}, {0, 0, 0, 5, 1, 0, 2, 1, 2, 0, 1, 7}, {0, 0, 0, 6, 2, 0, 1, 8}, {0, 0, 0, 7, 1, 0, 2, 3, 2, 0, 1, 9}, {0, 0, 0, 8, 2, 0, 1, 100}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 3, 0, 1, 2}, {0, 0, 0, 1, 2, 0, 1, 4, 1, 0, 2, 3, 1, 2, 3, 6}, {1, 2, 3, 2}, {0, 0, 0, 2, 2, 0, 1, 5}, {0, 0, 0, 4}, {1, 0, 2, 2, 0, 0, 0, 7, 2, 0, 1, 10, 0, 2, 0, 13, 2, 2, 1, 21}, {0, 0, 0, 8, 1, 0, 1, 6}, {0, 0, 0, 9, 2, 0, 1, 7}, {2, 0, 1, 8}, {0, 0, 0, 6, 1, 0, 1, 11}, {0, 0, 0, 10, 2, 0, 1, 12}, {0, 0, 0, 11}, {0, 0, 0, 14, 2, 0, 1, 6}, {0, 0, 0, 15, 2, 0, 1, 13}, {0, 0, 0, 16, 2, 0, 1, 14, 1, 2, 3, 17}, {1, 0, 1, 15}, {1, 0, 2, 15, 1, 3, 3, 18}, {1, 0, 2, 17, 0, 3, 0, 19}, {1, 0, 1, 18}, {1, 2, 3, 22}, {0, 0, 0, 6, 1, 0, 1, 26}, {1, 0, 2, 20, 0, 0, 0, 23, 2, 0, 1, 24, 0, 2, 0, 28, 2, 2, 1, 29, 1, 3, 3, 27}, {0, 0, 0, 25, 1, 0, 1, 22}, {0, 0, 0, 22, 1, 0, 1, 26}, {2, 2, 1, 23}, {0, 0, 0, 21, 2, 0, 1, 32, 0, 3, 0, 24}, {1, 0, 2, 22}, {0, 0, 0, 30, 1, 0, 1, 22}, {0, 0, 0, 22, 1, 0, 1, 31}, {2, 0, 1, 28}, {0, 0, 0, 29, 0, 3, 0, 121}, {0, 0, 0, 26, 1, 0, 1, 33}, {0, 0, 0, 32, 2, 0, 1, 34, 1, 2, 3, 35}, {0, 0, 0, 33}, {1, 0, 2, 33, 1, 3, 3, 36}, {1, 0, 2, 35, 2, 3, 1, 37}, {0, 0, 0, 36}}, {{3, 0, 1, 1}, {0, 0, 0, 0, 0, 3, 0, 2}, {0, 0, 0, 3, 1, 0, 1, 1}, {2, 0, 1, 2, 1, 0, 2, 4, 2, 2, 1, 5}, {1, 2, 3, 3}, {0, 0, 0, 3, 2, 0, 1, 6}, {0, 0, 0, 5, 4, 0, 1, 7}, {0, 0, 0, 6, 2, 0, 1, 8}, {0, 0, 0, 10, 0, 2, 0, 7, 1, 0, 2, 9}, {1, 2, 3, 8}, {0, 0, 0, 11, 1, 0, 1, 8}, {0, 0, 0, 12, 2, 0, 1, 13, 2, 3, 1, 10}, {2, 0, 1, 11}, {0, 0, 0, 11, 3, 0, 1, 100}}, {{2, 0, 1, 1}, {0, 3, 0, 0, 2, 1, 1, 2}, {0, 0, 0, 1, 2, 0, 1, 3}, {0, 0, 0, 2, 1, 2, 3, 4}, {1, 0, 2, 3, 0, 2, 0, 5}, {0, 0, 0, 6, 3, 0, 1, 4}, {2, 0, 1, 5, 2, 2, 1, 7, 1, 3, 3, 9}, {0, 0, 0, 6, 2, 0, 1, 8}, {0, 0, 0, 7}, {1, 0, 2, 6, 2, 1, 1, 10}, {0, 0, 0, 9, 3, 0, 1, 11}, {0, 0, 0, 10, 2, 0, 1, 12, 1, 0, 2, 13}, {0, 0, 0, 11}, {1, 3, 3, 11, 2, 1, 1, 14}, {0, 0, 0, 13, 3, 0, 1, 15}, {0, 0, 0, 14, 1, 2, 3, 16, 1, 0, 2, 17}, {1, 0, 2, 15, 0, 2, 0, 100}, {1, 2, 3, 15, 0, 0, 0, 18}, {0, 0, 0, 19, 2, 0, 1, 17}, {1, 0, 1, 18}}, {{1, 0, 1, 1}, {0, 0, 0, 0, 2, 0, 1, 2, 1, 2, 3, 3}, {0, 0, 0, 1}, {1, 0, 2, 1, 1, 3, 3, 4}, {1, 0, 2, 3, 1, 3, 3, 5}, {1, 0, 2, 4, 2, 2, 1, 6}, {0, 0, 0, 5, 1, 0, 1, 7}, {0, 0, 0, 9, 2, 0, 1, 8, 0, 2, 0, 6, 1, 0, 2, 10}, {0, 0, 0, 7}, {1, 0, 1, 7}, {1, 0, 2, 11, 1, 3, 3, 7}, {1, 0, 2, 14, 2, 2, 1, 12, 1, 3, 3, 10}, {0, 0, 0, 11, 2, 0, 1, 13}, {0, 0, 0, 12}, {1, 2, 3, 11, 2, 0, 1, 15}, {0, 0, 0, 14, 3, 0, 1, 16}, {0, 0, 0, 15, 1, 2, 3, 17}, {1, 0, 2, 16, 0, 0, 0, 18, 1, 3, 3, 19}, {3, 0, 1, 17}, {1, 0, 2, 17, 0, 1, 0, 20, 1, 3, 3, 21}, {3, 0, 1, 19}, {1, 0, 2, 19, 2, 0, 1, 22, 2, 2, 1, 23}, {0, 0, 0, 21}, {0, 0, 0, 21, 1, 0, 1, 100}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 3, 0, 1, 2}, {0, 0, 0, 1, 2, 0, 1, 3, 1, 2, 3, 5}, {0, 0, 0, 2, 3, 0, 1, 4}, {0, 0, 0, 3, 2, 0, 1, 214}, {1, 0, 2, 2, 0, 0, 0, 6, 2, 0, 1, 8, 0, 2, 0, 10, 2, 2, 1, 12}, {4, 0, 1, 5, 0, 0, 0, 7}, {1, 0, 1, 6}, {0, 0, 0, 5, 4, 0, 1, 9}, {0, 0, 0, 8}, {1, 0, 1, 5, 0, 0, 0, 11}, {4, 0, 1, 10}, {0, 0, 0, 5, 2, 0, 1, 13}, {0, 0, 0, 12, 3, 0, 1, 122}, {0, 0, 0, 204, 2, 0, 1, 15}, {0, 2, 0, 14, 2, 0, 1, 16}, {0, 0, 0, 15, 4, 0, 1, 17}, {0, 0, 0, 16, 2, 2, 1, 18}, {0, 0, 0, 17}}, {{1, 0, 1, 1}, {0, 0, 0, 0, 2, 0, 1, 2}, {0, 0, 0, 1, 1, 2, 3, 3}, {1, 0, 2, 2, 0, 0, 0, 4, 0, 2, 0, 5, 2, 2, 1, 6}, {3, 0, 1, 3}, {0, 0, 0, 7, 1, 0, 1, 3}, {0, 0, 0, 3, 2, 0, 1, 9}, {0, 0, 0, 8, 2, 0, 1, 5}, {2, 0, 1, 7}, {0, 0, 0, 10, 0, 2, 0, 6, 2, 2, 1, 11}, {2, 0, 1, 9}, {0, 0, 0, 9, 2, 0, 1, 100}}, {{1, 0, 1, 1}, {0, 0, 0, 0, 2, 0, 1, 2, 1, 2, 3, 3}, {0, 0, 0, 1}, {1, 0, 2, 1, 2, 2, 1, 5, 1, 3, 3, 4}, {1, 0, 2, 3}, {0, 0, 0, 3, 1, 0, 1, 6}, {0, 0, 0, 5, 1, 2, 3, 7, 2, 0, 1, 8, 1, 0, 2, 9}, {1, 0, 2, 6}, {0, 0, 0, 6}, {1, 3, 3, 6, 1, 0, 2, 10}, {0, 0, 0, 11, 2, 2, 1, 12, 1, 3, 3, 9}, {2, 0, 1, 10}, {0, 0, 0, 10, 1, 0, 1, 13}, {0, 2, 0, 12, 2, 0, 1, 14, 2, 2, 1, 15}, {0, 0, 0, 13, 1, 0, 1, 16}, {0, 0, 0, 13, 2, 0, 1, 18}, {0, 0, 0, 14, 3, 0, 1, 17}, {0, 0, 0, 16}, {0, 0, 0, 15, 2, 0, 1, 19}, {0, 0, 0, 18, 0, 2, 0, 20}, {0, 0, 0, 21, 3, 0, 1, 19}, {0, 0, 0, 22, 1, 0, 1, 20}, {2, 1, 1, 21, 1, 2, 3, 23}, {1, 0, 2, 22, 2, 1, 1, 24, 1, 3, 3, 25}, {0, 0, 0, 23, 1, 0, 1, 28}, {1, 0, 2, 23, 2, 0, 1, 26, 2, 2, 1, 27}, {0, 0, 0, 25, 1, 0, 1, 29}, {0, 0, 0, 25, 1, 0, 1, 29}, {0, 0, 0, 24, 2, 0, 1, 30, 1, 2, 3, 29}, {0, 0, 0, 26, 1, 0, 2, 28, 0, 2, 0, 27, 2, 0, 1, 31, 2, 2, 1, 32}, {0, 0, 0, 28, 1, 0, 1, 33}, {0, 0, 0, 29, 1, 0, 1, 34}, {0, 0, 0, 29, 1, 0, 1, 34}, {0, 0, 0, 30, 1, 2, 3, 34}, {0, 0, 0, 31, 1, 0, 2, 33, 0, 2, 0, 32, 2, 2, 1, 100}}, {{2, 2, 1, 1}, {0, 0, 0, 0, 1, 0, 1, 2}, {0, 0, 0, 1, 1, 0, 2, 3}, {1, 0, 2, 4, 1, 2, 3, 2, 2, 0, 1, 5}, {1, 2, 3, 3}, {0, 0, 0, 3, 1, 0, 1, 6}, {0, 2, 0, 5, 2, 1, 1, 7}, {0, 0, 0, 6, 1, 0, 1, 8}, {0, 0, 0, 7, 2, 0, 1, 9, 1, 3, 3, 11}, {0, 0, 0, 8, 1, 0, 1, 10}, {0, 0, 0, 9}, {1, 0, 2, 8, 0, 0, 0, 12, 0, 2, 0, 13, 2, 0, 1, 14, 2, 2, 1, 15}, {0, 0, 0, 16, 1, 0, 1, 11}, {0, 0, 0, 16, 1, 0, 1, 11}, {0, 0, 0, 11, 1, 0, 1, 17}, {0, 0, 0, 11, 1, 0, 1, 17}, {2, 0, 1, 12, 2, 2, 1, 13}, {0, 0, 0, 14, 0, 2, 0, 15, 2, 2, 1, 100}}, {{1, 0, 2, 1}, {1, 2, 3, 0, 1, 0, 2, 3, 2, 0, 1, 2}, {0, 0, 0, 1}, {1, 2, 3, 1, 1, 0, 2, 4}, {1, 2, 3, 3, 2, 0, 1, 5}, {0, 0, 0, 4, 2, 0, 1, 6}, {0, 0, 0, 5, 1, 2, 3, 7}, {1, 0, 2, 6, 0, 0, 0, 8, 2, 2, 1, 209}, {2, 0, 1, 7}, {0, 0, 0, 207, 2, 0, 1, 10, 1, 2, 3, 11}, {0, 0, 0, 9}, {1, 0, 2, 9, 2, 0, 1, 12, 2, 2, 1, 13}, {0, 0, 0, 11}, {0, 0, 0, 11, 2, 0, 1, 14}, {1, 0, 2, 15, 0, 1, 0, 13, 1, 3, 3, 16}, {1, 3, 3, 14}, {1, 0, 2, 14, 0, 2, 0, 17}, {0, 0, 0, 123, 2, 0, 1, 16}}, {{2, 0, -1, 1}}, {{2, 0, -1, 1}}, {{2, 0, -1, 1}}, {{2, 0, -1, 1}}, {{2, 0, -1, 1}}, {{2, 0, 1, 1}, {0, 0, 0, 0, 3, 0, 1, 2}, {0, 0, 0, 1, 2, 0, 1, 3}, {0, 0, 0, 2, 1, 0, 1, 4}, {0, 2, 0, 3, 2, 0, 1, 5}, {0, 0, 0, 4, 2, 0, 1, 6}, {0, 0, 0, 5, 4, 0, 1, 7}, {0, 0, 0, 6, 1, 0, 1, 8}, {0, 0, 0, 7, 2, 0, 1, 100}}};
   /**
    * Per stage type, triples {map number, width, height} in 20-pixel map cells, one per local map.
    * drawStage finds a room's size at index localMap*3. For example, local map 7 of type 2 (map
    * 17) is 4 by 1 cells, drawn as an 80 by 20 box.
    */
   short[][] mapSizes = new short[][]{{0, 4, 1}, {1, 1, 1, 2, 2, 1, 3, 2, 1, 4, 3, 1, 5, 3, 1, 6, 2, 2, 7, 2, 3, 8, 2, 3, 9, 2, 1}, {10, 2, 2, 11, 2, 3, 12, 2, 3, 13, 2, 4, 14, 1, 1, 15, 2, 1, 16, 2, 1, 17, 4, 1, 18, 4, 1, 19, 2, 4, 20, 2, 1}, {21, 1, 1, 22, 2, 1, 23, 2, 1, 24, 3, 1, 25, 2, 2, 26, 2, 3, 27, 2, 3, 28, 2, 4, 29, 2, 1}, {30, 1, 1, 31, 2, 1, 32, 3, 1, 33, 4, 1, 34, 2, 2, 35, 2, 3, 36, 2, 3, 37, 2, 4, 38, 1, 1, 39, 1, 1, 40, 2, 1, 41, 2, 1, 42, 2, 1, 43, 3, 1, 44, 2, 1}, {45, 2, 1, 46, 1, 1, 47, 2, 1, 48, 3, 1, 49, 2, 2, 50, 2, 2, 51, 2, 3, 52, 2, 3, 53, 1, 1, 54, 2, 3, 55, 2, 1}};
   byte tileWidth = 16;
   byte tileHeight = 16;
   /**
    * Holds one entry per local map for each stage type. Entries with five or more values are
    * filled rectangles in groups of five. One-value entries fail the length test in drawLayer and
    * draw nothing.
    */
   private int[][][] fillRects = new int[][][]{{{-1}}, {{1}, {2}, {3}, {11, 12, 16, 48, 5386775, 45, 12, 16, 48, 5386775}, {5}, {38, 20, 16, 48, 5386775}, {12, 42, 16, 48, 5386775, 38, 27, 16, 48, 5386775}, {24, 28, 16, 32, 5386775}, {9}}, {{16, 12, 16, 32, 3027316}, {11}, {12}, {13}, {14}, {7, 12, 336, 48, 3027316}, {14, 0, 64, 96, 3027316}, {12, 12, 848, 48, 3027316}, {32, 9, 80, 96, 3027316, 56, 9, 64, 48, 3027316, 56, 12, 128, 48, 3027316}, {19}, {20}}, {{21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}}, {{0, 14, 320, 16, 2697513}, {0, 14, 640, 16, 2697513}, {0, 14, 960, 16, 2697513, 20, 6, 80, 144, 2697513, 33, 12, 64, 48, 2697513}, {0, 14, 1280, 16, 2697513, 15, 11, 80, 64, 2697513, 52, 6, 80, 144, 2697513}, {0, 29, 320, 16, 2697513, 0, 19, 16, 144, 2697513}, {0, 44, 320, 16, 2697513, 37, 44, 48, 16, 2697513, 36, 29, 64, 128, 2697513}, {0, 44, 640, 16, 2697513, 7, 14, 64, 128, 2697513, 19, 6, 80, 144, 2697513, 20, 41, 176, 64, 2697513}, {0, 59, 640, 16, 2697513, 15, 6, 64, 144, 2697513}, {0, 14, 320, 16, 2697513}, {0, 14, 320, 16, 2697513, 6, 8, 80, 112, 2697513}, {0, 14, 640, 16, 2697513, 11, 7, 80, 128, 2697513}, {0, 14, 640, 16, 2697513}, {0, 14, 640, 16, 2697513}, {0, 14, 960, 16, 2697513, 18, 6, 80, 144, 2697513, 38, 6, 80, 144, 2697513}, {0, 14, 640, 16, 2697513}}, {{45}, {46}, {47}, {48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}}};
   /**
    * Half side of the pulsing square that drawStage draws around the position marker. Nothing in
    * this class changes it; a value of 0 or less hides the square.
    */
   short markerPulse;
   /**
    * Map screen colors used by drawStage: entry 1 for room outlines and the legend boxes, 2 for
    * visited rooms, 3 for unvisited rooms, 5 for door marks, 6 for the position marker and 7 for
    * the pulse square.
    */
   private int[] colors = new int[]{10133665, 16777215, 2141696, 6381921, 16766807, 11684913, 16776960, 16711680};
   /**
    * Legend texts. drawStage draws entry 0 next to the visited-color swatch and entry 1 next to
    * the unvisited-color swatch.
    */
   private String[] areaLabels = new String[]{"已探索区域", "未探索区域", "BOSS"};
   /**
    * Pixel size of one stagePoints or mapSizes cell on the map screen, for both room positions and
    * sizes.
    */
   private int cellWidth = 20;
   private int cellHeight = 20;
   /**
    * Scroll of the map screen, subtracted from every room position in drawStage. centerOn sets it
    * so that the current room's corner lands at (60, 60).
    */
   int offsetX;
   int offsetY;
   /**
    * Scratch values that drawStage recomputes for each room it draws: the room's screen corner,
    * size and local map index.
    */
   private int drawX;
   private int drawY;
   private int roomWidth;
   private int roomHeight;
   byte roomMapIndex;
   /**
    * Divisors that turn the character's world position into pixels inside its room box on the map
    * screen.
    */
   private int gridW = 16;
   private int gridH = 12;
   /**
    * Per stage, one entry per stagePoints triple. A zero entry makes drawStage fill that room with
    * the unvisited color, except room 0, which is always drawn as visited.
    */
   short[][] visited;
   private int roomIndex;
   /**
    * Decoded pak contents, held only while loadImages builds one tile set and cleared when it
    * finishes.
    */
   private byte[][] pakData;
   int[] target = new int[]{-1, -1, -1, -1};
   /**
    * Extra x shift of 0 or 352 that lets stage 0 repeat its layer 0 objects.
    */
   private int wrapShift;

   /**
    * Cycles animFrame through 0 to 9; the animated tiles in drawLayer take their frames from it.
    */
   public final void tickAnim() {
    this.animFrame++;
    // Incrementing before the modulo takes 9 to 10 and then to 0, so the counter repeats with
    // period 10.
    this.animFrame = (byte)(this.animFrame % 10);
}

   /**
    * Places the current room's corner at (60, 60) on the map screen by setting the offsets that
    * drawStage subtracts. For stage 3, room 0 is {17, 7, 5}, so offsetX is 20*7 - 60 = 80 and
    * offsetY is 20*5 - 60 = 40.
    */
   public final void centerOn(int stage) {
    this.offsetX = this.cellWidth * this.stagePoints[stage][this.subMapIndex * 3 + 1] - 60;
    this.offsetY = this.cellHeight * this.stagePoints[stage][this.subMapIndex * 3 + 2] - 60;
}

   /**
    * Draws the room map of a stage. It draws the frame images, clips to the inner area, then draws
    * every room box with its door marks, then the position marker in the current room, and finally
    * the legend and soft keys with a full-screen clip. Rooms whose boxes fall outside the clip
    * rectangle are cut off rather than skipped.
    */
   public final void drawStage(int stage) {
    this.renderer.drawImage(this.renderer.hero.frameImages[8], 0, 0, 0, 0, 0);
    // Each clip rectangle limits the frame image draws that follow it. The second, smaller clip at
    // (23, 13) keeps the room boxes inside the frame's inner edge.
    this.renderer.setClipRect(19, 9, 282, 154);
    this.renderer.drawImage(this.renderer.hero.frameImages[13], 23, 9, 0, 0, 0);
    this.renderer.drawImage(this.renderer.hero.frameImages[13], 23, 159, 0, 0, 0);
    this.renderer.drawImage(this.renderer.hero.frameImages[13], 107, 9, 0, 0, 0);
    this.renderer.drawImage(this.renderer.hero.frameImages[13], 107, 159, 0, 0, 0);
    this.renderer.drawImage(this.renderer.hero.frameImages[14], 19, 9, 0, 0, 0);
    this.renderer.drawImage(this.renderer.hero.frameImages[14], 297, 9, 0, 0, 0);
    this.renderer.setClipRect(23, 13, 274, 146);

    // The loop steps through stagePoints in triples, so point / 3 is the room index used by
    // visited and roomExits.
    for(int point = 0; point < this.stagePoints[stage].length; point += 3) {
       // Room corner is cell position times 20 minus the scroll. With offsetX 80, a room at column
       // 3 starts at 60 - 80 = -20 and is partly clipped.
       this.drawX = this.cellWidth * this.stagePoints[stage][point + 1] - this.offsetX;
       this.drawY = this.cellHeight * this.stagePoints[stage][point + 2] - this.offsetY;
       // Map number minus the type's first map number gives the mapSizes entry for this room's
       // size.
       this.roomMapIndex = (byte)(this.stagePoints[stage][point] - this.stageInfo[(this.stageType[stage] << 1) + 1]);
       this.roomWidth = this.cellWidth * this.mapSizes[this.stageType[stage]][this.roomMapIndex * 3 + 1];
       this.roomHeight = this.cellHeight * this.mapSizes[this.stageType[stage]][this.roomMapIndex * 3 + 2];
       // The outline is filled first and then covered by a box one pixel smaller on each side,
       // which leaves a one-pixel border in colors[1].
       this.renderer.hero.fillRect(this.drawX, this.drawY, this.roomWidth, this.roomHeight, this.colors[1]);
       // The point > 0 test makes the starting room ignore its visited entry.
       if (point > 0 && this.visited[stage][point / 3] == 0) {
          this.renderer.hero.fillRect(this.drawX + 1, this.drawY + 1, this.roomWidth - 2, this.roomHeight - 2, this.colors[3]);
       } else {
          this.renderer.hero.fillRect(this.drawX + 1, this.drawY + 1, this.roomWidth - 2, this.roomHeight - 2, this.colors[2]);
       }

       // Room index of the current triple, which picks that room's door list in roomExits.
       this.roomIndex = point < 1 ? 0 : point / 3;

       // each command is {column, row, direction, target}; directions 0/1 are vertical doors, 2/3 horizontal
       for(int cmd = 0; cmd < this.roomExits[stage][this.roomIndex].length; cmd += 4) {
          // Each door mark is two 6-pixel ticks 12 pixels apart with a 2-pixel bar between them,
          // centered on the door's cell edge.
          switch(this.roomExits[stage][this.roomIndex][cmd + 2]) {
          case 0:
          case 1:
             // Direction 0 or 1 gives ticks across the x line at the door column. For door {0, 0,
             // 0} in a room at (60, 60), the ticks run from x 57 to 63 at y 64 and y 76, and the
             // bar fills x 59 to 60 from y 64 for 12 pixels.
             this.renderer.hero.drawLine(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] - 3, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 4, this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 3, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 4, this.colors[5]);
             this.renderer.hero.drawLine(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] - 3, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 16, this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 3, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 16, this.colors[5]);
             this.renderer.hero.fillRect(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] - 1, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 4, 2, 12, this.colors[5]);
             break;
          case 2:
          case 3:
             // Direction 2 or 3 gives ticks across the y line at the door row, with the same
             // spacing turned on its side. Any other direction value draws nothing.
             this.renderer.hero.drawLine(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 4, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] - 3, this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 4, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 3, this.colors[5]);
             this.renderer.hero.drawLine(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 16, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] - 3, this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 16, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] + 3, this.colors[5]);
             this.renderer.hero.fillRect(this.drawX + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd] + 4, this.drawY + this.cellWidth * this.roomExits[stage][this.roomIndex][cmd + 1] - 1, 12, 2, this.colors[5]);
             break;
          default:
             break;
          }
       }
    }

    // The current room's position and size are computed again after the loop, so the marker is
    // drawn over every room box.
    this.drawX = this.cellWidth * this.stagePoints[stage][this.subMapIndex * 3 + 1] - this.offsetX;
    this.drawY = this.cellHeight * this.stagePoints[stage][this.subMapIndex * 3 + 2] - this.offsetY;
    this.roomMapIndex = (byte)(this.stagePoints[stage][this.subMapIndex * 3] - this.stageInfo[(this.stageType[stage] << 1) + 1]);
    this.roomWidth = this.cellWidth * this.mapSizes[this.stageType[stage]][this.roomMapIndex * 3 + 1];
    this.roomHeight = this.cellHeight * this.mapSizes[this.stageType[stage]][this.roomMapIndex * 3 + 2];
    // The marker position is state[11] and state[12] of world.characters[0][0], scaled by gridW and
    // gridH. A value of 160 gives 161 / 16 = 10 pixels into the room. The marker is drawn 3 pixels
    // higher.
    this.renderer.hero.fillRect(this.drawX + (this.renderer.world.characters[0][0].state[11] + 1) / this.gridW, this.drawY + (this.renderer.world.characters[0][0].state[12] + 1) / this.gridH - 3, 3, 3, this.colors[6]);
    // While markerPulse is positive, a square of side 2 * markerPulse is drawn centered on the
    // marker's corner.
    if (this.markerPulse > 0) {
        this.renderer.hero.drawRect(this.drawX + (this.renderer.world.characters[0][0].state[11] + 1) / this.gridW - this.markerPulse, this.drawY + (this.renderer.world.characters[0][0].state[12] + 1) / this.gridH - 3 - this.markerPulse, this.markerPulse << 1, this.markerPulse << 1, this.colors[7]);
    }

    // The clip is reset to the whole 320 by 240 screen so the legend below the map is not cut off.
    this.renderer.setClipRect(0, 0, 320, 240);
    // Legend swatches are built like the room boxes: a 20-pixel square in the outline color with
    // an 18-pixel square inside.
    this.renderer.hero.fillRect(47, 178, 20, 20, this.colors[1]);
    this.renderer.hero.fillRect(48, 179, 18, 18, this.colors[2]);
    this.renderer.hero.drawText(this.areaLabels[0], 82, 178, 16765011, 0);
    this.renderer.hero.fillRect(47, 208, 20, 20, this.colors[1]);
    this.renderer.hero.fillRect(48, 209, 18, 18, this.colors[3]);
    this.renderer.hero.drawText(this.areaLabels[1], 82, 208, 16765011, 0);
    // Soft key frame images are placed at positions taken from the hero's softKeyFrame array
    // before drawSoftKeys draws the keys.
    this.renderer.drawImage(this.renderer.hero.frameImages[9], this.renderer.hero.softKeyFrame[0], this.renderer.hero.softKeyFrame[2], 0, 0, 0);
    this.renderer.drawRegion(this.renderer.hero.frameImages[9], 0, 0, 43, 117, this.renderer.hero.softKeyFrame[1], this.renderer.hero.softKeyFrame[2], 0, 2, 0, 0);
    this.renderer.hero.drawSoftKeys(1);
}

   /**
    * Keeps the owner view and sizes visited to one zeroed entry per stagePoints triple, so every
    * room except room 0 starts as unvisited.
    */
   public Camera(GameView view) {
    this.renderer = view;
    this.visited = new short[this.stagePoints.length][];

    for(int stage = 0; stage < this.visited.length; ++stage) {
       this.visited[stage] = new short[this.stagePoints[stage].length / 3];
    }

}

   /**
    * Starts a stage at room 0. Map files are read only while objectLists is null, and images only
    * while images is null, so a second call reuses whatever is already loaded. clearAll must run
    * before a stage of another type can load its own maps. selectMap has to be called afterwards
    * before drawLayer. An exception while reading maps stops reading the remaining maps and leaves
    * their arrays null, but the images are still loaded.
    */
   public final void loadStage(int stage) {
       try {
           // Reset before the maps are read, so the stage always begins in the room of triple 0.
           this.subMapIndex = 0;

           if (this.objectLists == null) {
               // Allocates the per-map arrays before the read loop fills them.
               this.initializeCollections(stage);

               try {
                   for (int currentMapIndex = 0; currentMapIndex < this.objectLists.length; ++currentMapIndex) {
                       // File number is the type's first map number plus the local index. For
                       // stage 3 (type 2) the loop opens /10.map up to /20.map.
                       final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + (this.stageInfo[(this.stageType[stage] << 1) + 1] + currentMapIndex) + ".map"));
                       // Skips an eight-byte header of two shorts and an int, which this code does
                       // not use.
                       dataInputStream.readShort();
                       dataInputStream.readShort();
                       dataInputStream.readInt();
                       this.mapCols[currentMapIndex] = dataInputStream.readShort() / this.tileWidth;
                       this.mapRows[currentMapIndex] = dataInputStream.readShort() / this.tileHeight;
                       // Five shorts are kept per cell. Every cell starts empty below and only
                       // layer 3 records fill some of them.
                       this.grids[currentMapIndex] = new short[this.mapCols[currentMapIndex]][this.mapRows[currentMapIndex]][5];

                       for (int col = 0; col < this.mapCols[currentMapIndex]; ++col) {
                           for (int row = 0; row < this.mapRows[currentMapIndex]; ++row) {
                               this.grids[currentMapIndex][col][row][0] = -1;
                           }
                       }

                       int count;
                       for (int layer = 0; layer < 8; ++layer) {
                           // Each of the eight layers starts with a record count. A zero count
                           // leaves that layer's array null, and drawLayer checks for that.
                           if ((count = dataInputStream.readShort()) != 0) {
                               // A non-zero count allocates the target array of the layer before
                               // its records are read, so records of a map never mix with those of
                               // a layer's previous map.
                               switch (layer) {
                                   case 0:
                                   case 1:
                                   case 2:
                                   case 3:
                                   case 4:
                                       this.objectLists[currentMapIndex][layer] = new short[count][4];
                                       break;
                                   case 5:
                                       // Only stages 0 and 2 get a warps array. For any other
                                       // stage, layer 5 records are read from the stream but not
                                       // stored.
                                       if (stage == 0) {
                                           this.warps = new int[7][4];
                                       } else if (stage == 2) {
                                           this.warps = new int[4][4];
                                       }
                                       break;
                                   case 6:
                                       this.entities[currentMapIndex] = new int[count][5];
                                       break;
                                   case 7:
                                       this.portals = new int[count][5];
                                       break;
                                   default:
                                       break;
                               }

                               // Every record is stored in the stream as an optional negative
                               // prefix, then x and y as shorts, then a one-byte id.
                               for (int item = 0; item < count; ++item) {
                                   short first = dataInputStream.readShort();
                                   short transform = 0;
                                   short extra = 0;
                                   short x;
                                   // leading negative values: -7..-1 is a transform code, below that an extra value
                                   if (first < 0) {
                                       // Trace of the prefix: "-3, 40, 100, id" gives transform -3
                                       // and x 40; "-3, -5, 40, 100, id" also gives extra 5; "-9,
                                       // 40, 100, id" gives extra 9 and no transform.
                                       if (first >= -7) {
                                           transform = first;
                                           short next;
                                           if ((next = dataInputStream.readShort()) < 0) {
                                               extra = (short)Math.abs(next);
                                               x = dataInputStream.readShort();
                                           } else {
                                               x = next;
                                           }
                                       } else {
                                           extra = (short)Math.abs(first);
                                           x = dataInputStream.readShort();
                                       }
                                   } else {
                                       x = first;
                                   }
                                   final short y = dataInputStream.readShort();
                                   final byte id = dataInputStream.readByte();
                                   // For layers 0 to 4, codes -6, -5, -4, -3 and -2 become 2, 1,
                                   // 5, 3 and 6, which drawLayer passes to drawRegion as the
                                   // transform. A -7 or -1 code stays negative, and no code stays
                                   // 0, which drawLayer draws unchanged.
                                   if (layer < 5) {
                                       switch (transform) {
                                           case -6:
                                               transform = 2;
                                               break;
                                           case -5:
                                               transform = 1;
                                               break;
                                           case -4:
                                               transform = 5;
                                               break;
                                           case -3:
                                               transform = 3;
                                               break;
                                           case -2:
                                               transform = 6;
                                               break;
                                           default:
                                               break;
                                       }
                                   } else if (layer == 6) {
                                       if (transform == 0) {
                                           transform = 1;
                                       } else {
                                           transform = 0;
                                       }
                                   }

                                   if (layer < 5) {
                                       this.objectLists[currentMapIndex][layer][item][0] = x;
                                       this.objectLists[currentMapIndex][layer][item][1] = y;
                                       this.objectLists[currentMapIndex][layer][item][2] = id;
                                       this.objectLists[currentMapIndex][layer][item][3] = transform;
                                       // A layer 3 record is stored in the grid cell whose bottom
                                       // edge is its y. For x 48 and y 160 this is column 3, row
                                       // 9, and drawLayer draws it back with its bottom at y 160.
                                       // Rows outside the map and columns past its width are
                                       // dropped, and a later record for the same cell overwrites
                                       // the earlier one.
                                       if (layer == 3 && ((this.objectLists[currentMapIndex][3][item][1] / this.tileHeight) - 1) < this.mapRows[currentMapIndex] && (((this.objectLists[currentMapIndex][3][item][1] / this.tileHeight) - 1)) >= 0) {
                                           if (this.grids[currentMapIndex].length > this.objectLists[currentMapIndex][3][item][0] / this.tileWidth) {
                                               this.grids[currentMapIndex][(this.objectLists[currentMapIndex][3][item][0] / this.tileWidth)][((this.objectLists[currentMapIndex][3][item][1] / this.tileHeight) - 1)][0] = this.objectLists[currentMapIndex][layer][item][2];
                                               this.grids[currentMapIndex][(this.objectLists[currentMapIndex][3][item][0] / this.tileWidth)][((this.objectLists[currentMapIndex][3][item][1] / this.tileHeight) - 1)][1] = this.objectLists[currentMapIndex][layer][item][3];
                                               this.grids[currentMapIndex][(this.objectLists[currentMapIndex][3][item][0] / this.tileWidth)][((this.objectLists[currentMapIndex][3][item][1] / this.tileHeight) - 1)][2] = 0;
                                           }
                                       }
                                   } else if (layer == 6) {
                                       this.entities[currentMapIndex][item][0] = id;
                                       this.entities[currentMapIndex][item][1] = transform;
                                       this.entities[currentMapIndex][item][2] = x;
                                       this.entities[currentMapIndex][item][3] = y;
                                       // When the record had no extra value, slot 4 keeps the 0
                                       // that the new array was created with.
                                       if (extra != 0) {
                                           this.entities[currentMapIndex][item][4] = extra;
                                       }
                                   } else if (layer == 5) {
                                       // Records with an id of 7 or more are skipped. For stage 0
                                       // the id is the row, so each id keeps only its last record.
                                       // For stage 2 the record number is the row, and the array
                                       // has four rows.
                                       if (id < 7) {
                                           if (stage == 0) {
                                               this.warps[id][0] = x;
                                               this.warps[id][1] = y;
                                               this.warps[id][2] = 1;
                                               this.warps[id][3] = id;
                                           }
                                           if (stage == 2) {
                                               this.warps[item][0] = x;
                                               this.warps[item][1] = y;
                                               this.warps[item][2] = 1;
                                               this.warps[item][3] = id;
                                           }
                                       }
                                   } else if (layer == 7) {
                                       this.portals[item][0] = id;
                                       this.portals[item][1] = transform;
                                       this.portals[item][2] = x;
                                       this.portals[item][3] = y;
                                       this.portals[item][4] = extra;
                                   }
                               }
                           }
                       }

                       // Layer 3 records are only needed to fill the grid, so the list is dropped
                       // once the map is read. drawLayer therefore draws layer 3 from curGrid,
                       // not from curObjects.
                       this.objectLists[currentMapIndex][3] = null;

                       dataInputStream.close();
                   }
               } catch (Exception e) {
                   // The outer try still reaches loadImages after this catch, so a broken map file
                   // does not stop the images from loading.
                   e.printStackTrace();
               }
           }
           // Runs even when the maps were already loaded, and does nothing if the images are still
           // held.
           this.loadImages(stage);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

    /**
     * Sizes the per-map arrays by the map count of the stage's type, stageInfo[type*2]. Type 2
     * gets 11 maps, each with five empty layer slots. Only tile sets with a non-zero count get an
     * imageSizes array, with one {width, height} pair per image.
     */
    private void initializeCollections(int _stageID) {
        this.objectLists = new short[this.stageInfo[this.stageType[_stageID] << 1]][5][][];
        this.entities = new int[this.objectLists.length][][];
        this.grids = new short[this.objectLists.length][][][];
        this.mapCols = new int[this.objectLists.length];
        this.mapRows = new int[this.objectLists.length];
        this.imageSizes = new short[4][][];

        for (int set = 0; set < this.imageSizes.length; ++set) {
            if (this.tileSetCounts[this.stageType[_stageID]][set] > 0) {
                this.imageSizes[set] = new short[this.tileSetCounts[this.stageType[_stageID]][set]][2];
            }
        }
    }

   /**
    * Drops only the images. The next loadImages call rebuilds them while the map data stays
    * loaded, and imageSizes is rewritten with the new sizes.
    */
   public final void releaseImages() {
    this.images = null;
}

   /**
    * Builds the four tile sets of the stage's type when images is null. For each set with images,
    * it names the files /map<type>/<offset+n>.png, reads them from /mapimg<type>.pak, decodes each
    * into an Image and copies its width and height into imageSizes. initializeCollections must
    * have created imageSizes first, which loadStage does on its first read.
    */
   public final void loadImages(int stage) {
       if (this.images == null) {
           this.images = new Image[4][];

           for(int set = 0; set < this.images.length; ++set) {
               if (this.tileSetCounts[this.stageType[stage]][set] > 0) {
                   this.images[set] = new Image[this.tileSetCounts[this.stageType[stage]][set]];
                   if (this.images[set].length >= 1) {
                       int type = this.stageType[stage];
                       int firstImage = this.tileSetOffsets[this.stageType[stage]][set];
                       String[] names = new String[this.images[set].length];

                       for(int n = 0; n < names.length; ++n) {
                           // For type 1, set 2 this gives "/map1/8.png" through "/map1/25.png",
                           // since the offset is 8 and the count is 18.
                           names[n] = "/map" + type + "/" + (firstImage + n) + ".png";
                       }

                       // The returned arrays are read by position n, in the same order as names.
                       this.pakData = AnimationTable.loadPak("/mapimg" + type + ".pak", names);

                       for(int n = 0; n < this.images[set].length; ++n) {
                           try {
                               // An image that fails to decode is reported and its slot stays
                               // null, and the loop goes on with the next image.
                               this.images[set][n] = Image.createImage(this.pakData[n], 0, this.pakData[n].length);
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }

                       for(int n = 0; n < this.images[set].length; ++n) {
                           // drawLayer reads image sizes from imageSizes, not from the images.
                           this.imageSizes[set][n][0] = (short)this.images[set][n].getWidth();
                           this.imageSizes[set][n][1] = (short)this.images[set][n].getHeight();
                       }
                   }
               }
           }

           // The pak bytes are dropped once every set is decoded; only the Image objects and their
           // sizes are kept.
           this.pakData = null;
       }

   }

   /**
    * Points curObjects and curGrid at the map of the current room. Call it after loadStage and
    * after any change of subMapIndex, since drawLayer reads only these.
    */
   public final void selectMap(int stage) {
    // Stage 5 starts at {15, 7, 7} with type 2 first map 10, so curMapIndex becomes 5.
    this.curMapIndex = (byte)(this.stagePoints[stage][this.subMapIndex * 3] - this.stageInfo[(this.stageType[stage] << 1) + 1]);
    this.curObjects = this.objectLists[this.curMapIndex];
    this.curGrid = this.grids[this.curMapIndex];
}

   /**
    * Draws one layer of the selected map. Only layer values 0, 2, 3 and 4 draw anything. Value 0
    * paints the background and then object lists 0 and 1. Value 3 draws fillRects and the tile
    * grid, and values 2 and 4 both draw from tile set 2. Anchor 36 is LEFT|BOTTOM of MIDP
    * Graphics, so each stored y is the image's bottom edge. Where the negated camera position is
    * passed as the last two arguments, the object scrolls with the view; where 0 is passed, it
    * keeps its stored position.
    */
   public final void drawLayer(Camera2 view, int stage, int layer) {
       if (layer == 0) {
           this.renderer.hero.fillRect(0, 0, 320, 240, this.palette[this.stageType[stage]]);
           if (this.curObjects[0] != null) {
               if (stage == 0) {
                   for(int n = 0; n < this.curObjects[0].length; ++n) {
                       // Stage 0 repeats its layer 0 objects every 352 pixels. Any object whose
                       // right edge (x + 16) is at or left of cameraX % 352 is shifted one period.
                       // With cameraX 400 (48 after the modulo), an object at x 40 gets offset
                       // -48, but one at x 20 gets -48 + 352 = 304.
                       if (this.curObjects[0][n][0] + 16 > view.cameraX % 352) {
                           this.wrapShift = 0;
                       } else {
                           this.wrapShift = 352;
                       }

                       this.renderer.drawImage(this.images[0][this.curObjects[0][n][2]], this.curObjects[0][n][0], this.curObjects[0][n][1], 36, -view.cameraX % 352 + this.wrapShift, -view.cameraY);
                   }
               } else {
                   for(int n = 0; n < this.curObjects[0].length; ++n) {
                       // A non-zero transform takes drawRegion with the whole image, and a zero
                       // transform takes the plain drawImage.
                       if (this.curObjects[0][n][3] != 0) {
                           this.renderer.drawRegion(this.images[0][this.curObjects[0][n][2]], 0, 0, this.imageSizes[0][this.curObjects[0][n][2]][0], this.imageSizes[0][this.curObjects[0][n][2]][1], this.curObjects[0][n][0], this.curObjects[0][n][1], 36, this.curObjects[0][n][3], 0, 0);
                       } else if (this.stageType[stage] == 3 && this.curObjects[0][n][2] == 1) {
                           this.renderer.drawImage(this.images[0][this.curObjects[0][n][2]], 0 - view.cameraX % 320, this.curObjects[0][n][1], 36, 0, 0);
                           this.renderer.drawImage(this.images[0][this.curObjects[0][n][2]], 0 - view.cameraX % 320 + 320, this.curObjects[0][n][1], 36, 0, 0);
                       } else {
                           this.renderer.drawImage(this.images[0][this.curObjects[0][n][2]], this.curObjects[0][n][0], this.curObjects[0][n][1], 36, 0, 0);
                       }
                   }
               }
           }

           if (this.curObjects[1] != null) {
               if (this.stageType[stage] == 0) {
                   for(int n = 0; n < this.curObjects[1].length; ++n) {
                       // Horizontal culling: an object is drawn when its right edge reaches
                       // cameraX and its left edge is at most cameraX + viewWidth. The vertical
                       // offset is 0, so this layer scrolls only sideways.
                       if (this.curObjects[1][n][0] + this.imageSizes[1][this.curObjects[1][n][2]][0] >= view.cameraX && this.curObjects[1][n][0] <= view.cameraX + view.viewWidth) {
                           if (this.curObjects[1][n][3] != 0) {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, this.curObjects[1][n][3], -view.cameraX, 0);
                           } else {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, 0);
                           }
                       }
                   }
               } else if (this.stageType[stage] == 2 && stage != 2) {
                   for(int n = 0; n < this.curObjects[1].length; ++n) {
                       this.renderer.drawImage(this.images[1][this.curObjects[1][n][2]], 0 - view.cameraX % 320, this.curObjects[1][n][1], 36, 0, 0);
                       this.renderer.drawImage(this.images[1][this.curObjects[1][n][2]], 0 - view.cameraX % 320 + 320, this.curObjects[1][n][1], 36, 0, 0);
                   }
               } else if (this.stageType[stage] == 3) {
                   int imageIndex;
                   for(int n = 0; n < this.curObjects[1].length; ++n) {
                       if (this.curObjects[1][n][0] + this.imageSizes[1][this.curObjects[1][n][2]][0] >= view.cameraX && this.curObjects[1][n][0] <= view.cameraX + view.viewWidth) {
                           if (this.curObjects[1][n][3] != 0) {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, this.curObjects[1][n][3], -view.cameraX, 0);
                           } else if (this.curObjects[1][n][2] >= 3 && this.curObjects[1][n][2] <= 4 && this.animFrame % 5 > 2) {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2] + 4], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, 0);
                           } else if (this.curObjects[1][n][2] == 5) {
                               // Id 5 uses its own image on frames 0 and 1. Frames 2 to 9 map
                               // through 8 + animFrame / 2 to images 9, 9, 10, 10, 11, 11, 12, 12.
                               if (this.animFrame <= 1) {
                                   imageIndex = this.curObjects[1][n][2];
                               } else {
                                   imageIndex = 8 + this.animFrame / 2;
                               }

                               this.renderer.drawRegion(this.images[1][imageIndex], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, 0);
                           } else if (this.curObjects[1][n][2] == 6) {
                               // Id 6 uses its own image on frames 0 to 4. Frames 5 to 7 give 12 +
                               // 1 = 13, and frames 8 and 9 give 14.
                               if (this.animFrame <= 4) {
                                   imageIndex = this.curObjects[1][n][2];
                               } else {
                                   imageIndex = 12 + this.animFrame / 4;
                               }

                               this.renderer.drawRegion(this.images[1][imageIndex], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, 0);
                           } else {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, 0);
                           }
                       }
                   }
               } else if (this.stageType[stage] == 4) {
                   for(int n = 0; n < this.curObjects[1].length; ++n) {
                       // In type 4, ids 3 to 6 are culled on both axes and scroll with the view.
                       // Ids 0 to 2 and 7 and above are drawn at their stored screen position with
                       // no camera offset.
                       if (this.curObjects[1][n][2] < 7) {
                           if (this.curObjects[1][n][2] > 2) {
                               // Vertical culling uses the bottom-edge y: the top (y minus height)
                               // must be at most cameraY + viewHeight, and the bottom must be at
                               // least cameraY.
                               if (this.curObjects[1][n][0] + this.imageSizes[1][this.curObjects[1][n][2]][0] >= view.cameraX && this.curObjects[1][n][0] <= view.cameraX + view.viewWidth && this.curObjects[1][n][1] - this.imageSizes[1][this.curObjects[1][n][2]][1] <= view.cameraY + view.viewHeight && this.curObjects[1][n][1] >= view.cameraY) {
                                   if (this.curObjects[1][n][3] != 0) {
                                       this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, this.curObjects[1][n][3], -view.cameraX, -view.cameraY);
                                   } else {
                                       this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, -view.cameraX, -view.cameraY);
                                   }
                               }
                           } else if (this.curObjects[1][n][3] != 0) {
                               this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, this.curObjects[1][n][3], 0, 0);
                           } else {
                               this.renderer.drawImage(this.images[1][this.curObjects[1][n][2]], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, 0);
                           }
                       } else {
                           this.renderer.drawImage(this.images[1][this.curObjects[1][n][2]], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, 0);
                       }
                   }
               } else {
                   // Every other stage type draws layer 1 at stored positions without culling or
                   // scrolling.
                   for(int n = 0; n < this.curObjects[1].length; ++n) {
                       if (this.curObjects[1][n][3] != 0) {
                           this.renderer.drawRegion(this.images[1][this.curObjects[1][n][2]], 0, 0, this.imageSizes[1][this.curObjects[1][n][2]][0], this.imageSizes[1][this.curObjects[1][n][2]][1], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, this.curObjects[1][n][3], 0, 0);
                       } else {
                           this.renderer.drawImage(this.images[1][this.curObjects[1][n][2]], this.curObjects[1][n][0], this.curObjects[1][n][1], 36, 0, 0);
                       }
                   }
               }
           }
       }

       if (layer == 2 && this.curObjects[2] != null) {
           for(int n = 0; n < this.curObjects[2].length; ++n) {
               if (this.curObjects[2][n][0] + this.imageSizes[2][this.curObjects[2][n][2]][0] >= view.cameraX && this.curObjects[2][n][0] <= view.cameraX + view.viewWidth && this.curObjects[2][n][1] - this.imageSizes[2][this.curObjects[2][n][2]][1] <= view.cameraY + view.viewHeight && this.curObjects[2][n][1] >= view.cameraY) {
                   if (this.curObjects[2][n][3] != 0) {
                       this.renderer.drawRegion(this.images[2][this.curObjects[2][n][2]], 0, 0, this.imageSizes[2][this.curObjects[2][n][2]][0], this.imageSizes[2][this.curObjects[2][n][2]][1], this.curObjects[2][n][0], this.curObjects[2][n][1], 36, this.curObjects[2][n][3], -view.cameraX, -view.cameraY);
                   } else if (this.stageType[stage] == 4 && this.curObjects[2][n][2] > 9) {
                       if (this.curObjects[2][n][2] != 10 && this.curObjects[2][n][2] != 12) {
                           this.renderer.drawRegion(this.images[2][this.animFrame % 4 > 1 ? 11 : 13], 0, 0, this.imageSizes[2][this.curObjects[2][n][2]][0], this.imageSizes[2][this.curObjects[2][n][2]][1], this.curObjects[2][n][0], this.curObjects[2][n][1], 36, 0, -view.cameraX, -view.cameraY);
                       } else {
                           this.renderer.drawRegion(this.images[2][this.animFrame > 7 ? 10 : 12], 0, 0, this.imageSizes[2][this.curObjects[2][n][2]][0], this.imageSizes[2][this.curObjects[2][n][2]][1], this.curObjects[2][n][0], this.curObjects[2][n][1], 36, 0, -view.cameraX, -view.cameraY);
                       }
                   } else if (this.stageType[stage] == 2 && this.curObjects[2][n][2] <= 1) {
                       this.renderer.drawRegion(this.images[2][this.curObjects[2][n][2]], 0, 0, this.imageSizes[2][this.curObjects[2][n][2]][0], this.imageSizes[2][this.curObjects[2][n][2]][1], this.curObjects[2][n][0], this.curObjects[2][n][1], 36, 0, -view.cameraX, 0);
                   } else {
                       this.renderer.drawRegion(this.images[2][this.curObjects[2][n][2]], 0, 0, this.imageSizes[2][this.curObjects[2][n][2]][0], this.imageSizes[2][this.curObjects[2][n][2]][1], this.curObjects[2][n][0], this.curObjects[2][n][1], 36, 0, -view.cameraX, -view.cameraY);
                   }
               }
           }
       }

       // Layer 4 is culled and drawn exactly like layer 2, and also takes its images and sizes
       // from tile set 2.
       if (layer == 4 && this.curObjects[4] != null) {
           for(int n = 0; n < this.curObjects[4].length; ++n) {
               if (this.curObjects[4][n][0] + this.imageSizes[2][this.curObjects[4][n][2]][0] >= view.cameraX && this.curObjects[4][n][0] <= view.cameraX + view.viewWidth && this.curObjects[4][n][1] - this.imageSizes[2][this.curObjects[4][n][2]][1] <= view.cameraY + view.viewHeight && this.curObjects[4][n][1] >= view.cameraY) {
                   if (this.curObjects[4][n][3] != 0) {
                       this.renderer.drawRegion(this.images[2][this.curObjects[4][n][2]], 0, 0, this.imageSizes[2][this.curObjects[4][n][2]][0], this.imageSizes[2][this.curObjects[4][n][2]][1], this.curObjects[4][n][0], this.curObjects[4][n][1], 36, this.curObjects[4][n][3], -view.cameraX, -view.cameraY);
                   } else {
                       this.renderer.drawImage(this.images[2][this.curObjects[4][n][2]], this.curObjects[4][n][0], this.curObjects[4][n][1], 36, -view.cameraX, -view.cameraY);
                   }
               }
           }
       }

       if (layer == 3) {
           // Stage 0 draws only the tile grid, starting two columns left of the view, and returns
           // before fillRects are read.
           if (stage == 0) {
               // With cameraX 100 and viewWidth 320, columns 4 through 26 are visited. The bounds
               // check below skips any column outside the map.
               for(int col = view.cameraX / this.tileWidth - 2; col < (view.cameraX + view.viewWidth) / this.tileWidth + 1; ++col) {
                   // Rows run from the view's bottom row up to its top row, so tiles of higher
                   // rows are drawn later and cover any part of a lower tile that reaches up into
                   // them.
                   for(int row = (view.cameraY + view.viewHeight) / this.tileHeight; row >= view.cameraY / this.tileHeight; --row) {
                       if (col >= 0 && col < this.mapCols[this.curMapIndex] && row >= 0 && row < this.mapRows[this.curMapIndex] && this.curGrid[col][row][0] != -1 && this.curGrid[col][row][2] == 0) {
                           if (this.curGrid[col][row][1] != 0) {
                               // The extra tileHeight added to the y offset puts the bottom of row
                               // r at (r + 1) * 16 - cameraY, matching the y of the layer 3 record
                               // that filled the cell.
                               this.renderer.drawRegion(this.images[3][this.curGrid[col][row][0]], 0, 0, this.imageSizes[3][this.curGrid[col][row][0]][0], this.imageSizes[3][this.curGrid[col][row][0]][1], col * this.tileWidth, row * this.tileHeight, 36, this.curGrid[col][row][1], -view.cameraX, -view.cameraY + this.tileHeight);
                           } else {
                               this.renderer.drawImage(this.images[3][this.curGrid[col][row][0]], col * this.tileWidth, row * this.tileHeight, 36, -view.cameraX, -view.cameraY + this.tileHeight);
                           }
                       }
                   }
               }
               return;
           }

           // each hit box is {tileX, tileY, width, height, color}
           if (this.fillRects[this.stageType[stage]][this.curMapIndex].length > 4) {
               for(int n = 0; n < this.fillRects[this.stageType[stage]][this.curMapIndex].length; n += 5) {
                   this.renderer.hero.fillRect((this.fillRects[this.stageType[stage]][this.curMapIndex][n] << 4) - view.cameraX, (this.fillRects[this.stageType[stage]][this.curMapIndex][n + 1] << 4) - view.cameraY, this.fillRects[this.stageType[stage]][this.curMapIndex][n + 2], this.fillRects[this.stageType[stage]][this.curMapIndex][n + 3], this.fillRects[this.stageType[stage]][this.curMapIndex][n + 4]);
               }
           }

           // Other stages start one column left of the view; apart from that the grid is drawn as
           // for stage 0.
           for(int col = view.cameraX / this.tileWidth - 1; col < (view.cameraX + view.viewWidth) / this.tileWidth + 1; ++col) {
               for(int row = (view.cameraY + view.viewHeight) / this.tileHeight; row >= view.cameraY / this.tileHeight; --row) {
                   if (col >= 0 && col < this.mapCols[this.curMapIndex] && row >= 0 && row < this.mapRows[this.curMapIndex] && this.curGrid[col][row][0] != -1 && this.curGrid[col][row][2] == 0) {
                       if (this.curGrid[col][row][1] != 0) {
                           this.renderer.drawRegion(this.images[3][this.curGrid[col][row][0]], 0, 0, this.imageSizes[3][this.curGrid[col][row][0]][0], this.imageSizes[3][this.curGrid[col][row][0]][1], col * this.tileWidth, row * this.tileHeight, 36, this.curGrid[col][row][1], -view.cameraX, -view.cameraY + this.tileHeight);
                       } else {
                           this.renderer.drawImage(this.images[3][this.curGrid[col][row][0]], col * this.tileWidth, row * this.tileHeight, 36, -view.cameraX, -view.cameraY + this.tileHeight);
                       }
                   }
               }
           }
       }

   }

   /**
    * Drops the loaded map, image and record arrays so the next loadStage reads the files and
    * images again. curObjects and curGrid become null too, so loadStage and selectMap must run
    * before the next drawLayer.
    */
   public final void clearAll() {
    this.objectLists = null;
    this.images = null;
    this.portals = null;
    this.warps = null;
    this.curGrid = null;
    this.entities = null;
    this.curObjects = null;
    this.imageSizes = null;
}
}
