import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The level's rooms and exits on level 24 as the game thread plays them, then, its thread
 * stopped, the rules of the drop roll, the level-up threshold and the damage after defence, the
 * loading of every level, and the way through each level's rooms to its exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelsTest {

 private static GameView view;

 /** A view in gameplay on level 24, its player on the floor of the first room. */
 private static GameView landed() {
  if(null == view) {
   view= Emulator.newGame();
   Emulator.await("the player to land", () -> 224 == view.world.characters[0][0].state[12] && 0 == view.world.characters[0][0].state[1]);
  }
  return view;
 }

 /** The same view with its thread stopped, back in gameplay. */
 private static GameView stopped() {
  landed();
  Emulator.stop();
  view.state= 2;
  view.hero.state= 0;
  return view;
 }

 @Test
 @Order(1)
 void crossingTheRightEdgeOfTheFirstRoomEntersRoomOne() {
  Camera camera= landed().camera;
  Character player= view.world.characters[0][0];
  int firstMap= camera.curMapIndex;
  assertEquals(0, camera.subMapIndex);
  // Room 0 of level 24 has {2, 0, 1, 1}: its right edge, in screen row 0, leads to room 1.
  player.state[2]= 1;
  player.state[11]= camera.mapCols[firstMap] * camera.tileWidth - player.state[3] - 2;
  Emulator.await("room 1", () -> 1 == camera.subMapIndex && 2 == view.state);
  assertNotEquals(firstMap, camera.curMapIndex, "room 1's map is loaded");
  assertEquals(1, camera.visited[24][1]);
  assertTrue(player.state[11] < 40, "enters at the left edge: x " + player.state[11]);
 }

 @Test
 @Order(2)
 void theLastRoomsRightExitSavesAndLeadsToTheTown() throws Exception {
  stopped();
  Camera camera= view.camera;
  // Room 8 of level 24 has {2, 0, 1, 100}: its right edge leaves for level 100 % 100.
  camera.subMapIndex= 8;
  camera.selectMap(24);
  Character player= view.world.characters[0][0];
  player.state[2]= 1;
  player.state[11]= camera.mapCols[camera.curMapIndex] * camera.tileWidth - player.state[3] - 2;
  player.state[12]= 224;
  view.saveData[529]= -7;
  Method check= GameView.class.getDeclaredMethod("checkLevelTriggers");
  check.setAccessible(true);
  check.invoke(view);
  assertEquals(5, view.state, "the fade out to the next level");
  assertEquals(0, view.nextLevel);
  assertEquals(1, view.saveVersion);
  assertEquals(0, view.saveData[529], "a continue resumes in the town");
  RecordStore store= RecordStore.openRecordStore("yiyuzhenmoqu", false);
  byte[] record= store.getRecord(1);
  store.closeRecordStore();
  assertEquals(0, ByteBuffer.wrap(record).getInt(529 * 4), "the record is written");
  camera.subMapIndex= 0;
  camera.selectMap(24);
 }

 @Test
 @Order(3)
 void theDropRollGivesTheIdInWhoseWeightsTheRollFalls() throws Exception {
  EnemyManager enemies= stopped().enemyManager;
  Method roll= EnemyManager.class.getDeclaredMethod("rollDrop", int.class, int.class);
  roll.setAccessible(true);
  Field field= EnemyManager.class.getDeclaredField("random");
  field.setAccessible(true);
  Object random= field.get(enemies);
  int stage7= view.progress.stageState[7];
  // Before story event 7 is done every type rolls ids {0, 1, 48} with weights {10, 10, 30} of 100.
  int[][] rollAndId= {{0, 0}, {10, 0}, {11, 1}, {20, 1}, {21, 48}, {50, 48}, {51, -1}, {99, -1}};
  try {
   view.progress.stageState[7]= 0;
   for(int[] r : rollAndId) {
    field.set(enemies, new Random() {
     @Override
     public int nextInt() {
      return r[0];
     }
    });
    assertEquals(r[1], roll.invoke(enemies, 6, 0), "roll " + r[0]);
   }
  } finally {
   field.set(enemies, random);
   view.progress.stageState[7]= stage7;
  }
 }

 @Test
 @Order(4)
 void experienceOfLTimesLPlusOneTimesTheFactorOpensTheLevelUp() {
  World world= stopped().world;
  int level= world.characters[0][0].state[9];
  assertEquals(level * (level + 1) * world.expFactor, world.nextExp);
  world.exp= world.nextExp - 1;
  view.hero.update(world);
  assertEquals(0, view.hero.state, "one short of the threshold");
  int threshold= world.nextExp;
  world.exp= threshold + 7;
  view.hero.update(world);
  assertEquals(8, view.hero.state, "the level-up screen");
  assertEquals(7, world.exp, "the threshold is taken off");
  assertEquals((level + 2) * (level + 1) * world.expFactor, world.nextExp);
 }

 @Test
 @Order(5)
 void aHitTakesAttackTimesFactorOverTenLessDefenceAndNeverBelowOne() {
  World world= stopped().world;
  Character player= world.characters[0][0];
  Character foe= world.characters[6][0];
  int[][][] playerGrid= player.tileGrid;
  int[][][] foeGrid= foe.tileGrid;
  int[] playerSaved= player.state.clone();
  int[] playerTimers= player.timers.clone();
  int defence= world.tally[1];
  // Both stand on one spot with one box, so the foe's attack box meets the player's body box.
  int[][][] box= {{{0, -40, 20, 0}, {0, -40, 20, 0}}};
  player.tileGrid= box;
  foe.tileGrid= box;
  player.state[20]= 0;
  foe.state[20]= 0;
  foe.state[11]= player.state[11];
  foe.state[12]= player.state[12];
  foe.state[2]= player.state[2];
  foe.state[1]= 0;
  foe.facingRight= true;
  foe.timers[18]= player.timers[18] + 1;
  player.state[1]= 0;
  player.timers[0]= 0;
  player.timers[16]= 0;
  foe.timers[7]= 0;
  BattleAI ai= new BattleAI(player, new Character[][] {{foe}}, new Random(8));
  ai.primaryRules= new int[0][];
  ai.attackerGroups= new int[] {0};
  try {
   view.level= 1;
   player.timers[2]= 20;
   world.tally[1]= 5;
   foe.timers[1]= 40;
   foe.timers[6]= 15;
   assertEquals(35, hit(ai, player), "40 * 15 / 10 - 20 - 5");
   foe.timers[1]= 10;
   for(int n= 0; n < 50; n++) {
    int damage= hit(ai, player);
    assertTrue(damage >= 1 && damage <= 10, "15 - 25 becomes 1..10, not " + damage);
   }
   view.level= 24;
   foe.timers[1]= 400;
   for(int n= 0; n < 50; n++) {
    player.hitKind= 0;
    int damage= hit(ai, player);
    assertTrue(damage >= 1 && damage <= 10, "the tutorial deals 1..10, not " + damage);
   }
  } finally {
   view.level= 24;
   player.tileGrid= playerGrid;
   foe.tileGrid= foeGrid;
   System.arraycopy(playerSaved, 0, player.state, 0, playerSaved.length);
   System.arraycopy(playerTimers, 0, player.timers, 0, playerTimers.length);
   world.tally[1]= defence;
  }
 }

 @Test
 @Order(6)
 void everyLevelLoadsThroughTheLoadingStepsWithAGridAndThePlayerOnIt() {
  stopped();
  Camera camera= view.camera;
  for(int level= 0; level <= 24; level++) {
   int n= level;
   // As the fade to a level hands over: the loading screen's steps, one a frame, to the fade in.
   view.level= level;
   view.nextLevel= level;
   view.state= 3;
   view.hero.state= 13;
   view.tick= 0;
   for(int frame= 0; 3 == view.state; frame++) {
    assertTrue(frame < 30, "level " + n + " loads in 26 steps");
    view.hero.lateUpdate(view.world);
   }
   assertEquals(5, view.state, "level " + n + " fades in");
   assertNotNull(camera.curGrid, "level " + n);
   Character player= view.world.characters[0][0];
   view.state= 2;
   view.hero.state= 0;
   for(int frame= 0; !onTile(camera, player); frame++) {
    assertTrue(frame < 60, "the player on a tile of level " + n + " at " + player.state[11] + ", " + player.state[12]);
    view.world.prepareFrame();
   }
  }
 }

 @Test
 @Order(7)
 void everyLevelsExitIsReachedFromItsStartWithTheJump() {
  Camera camera= stopped().camera;
  // The jump starts at speed 16 and gravity takes 3 a frame: 13 + 10 + 7 + 4 + 1 px.
  int rise= 35;
  int[] levels= {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
  int[] exits= {119, 100, 100, 100, 120, 100, 100, 100, 121, 100, 100, 100, 122, 100, 100, 100, 123};
  for(int n= 0; n < levels.length; n++) {
   int level= levels[n];
   short[] rooms= camera.stagePoints[level];
   int[][] solid= new int[4][];
   for(int d= 0; d < 4; d++) {
    solid[d]= view.world.solidTiles[d][camera.stageType[level]];
   }
   camera.clearAll();
   camera.loadStage(level);
   Set<Integer> reached= new HashSet<>();
   Set<Integer> entered= new HashSet<>();
   ArrayDeque<int[]> entries= new ArrayDeque<>();
   // {room, column, tile row}: the player starts at x 32 with the feet at its height.
   entries.add(new int[] {0, 2, (view.world.characters[0][0].state[4] + 15) / 16});
   while(!entries.isEmpty()) {
    int[] entry= entries.pop();
    if(!entered.add(entry[0] * 100000 + entry[1] * 100 + entry[2])) {
     continue;
    }
    camera.subMapIndex= (byte) entry[0];
    camera.selectMap(level);
    short[][][] grid= camera.curGrid;
    int cols= grid.length;
    int rows= grid[0].length;
    boolean[][] stand= standings(grid, solid, entry[1], entry[2], rise / 16);
    int[] doors= camera.roomExits[level][entry[0]];
    for(int i= 0; i < doors.length; i+= 4) {
     int x= doors[i];
     int y= doors[i + 1];
     int edge= doors[i + 2];
     int to= doors[i + 3];
     for(int c= 0; c < cols; c++) {
      for(int r= 0; r <= rows; r++) {
       // The edge tests of GameView.checkLevelTriggers, on the feet at r * 16.
       boolean side= r < rows && y * 240 + 120 < r * 16 && r * 16 < y * 240 + 240;
       if(!stand[c][r] || !(0 == edge && 0 == c && side || 1 == edge && cols - 1 == c && side
         || 2 == edge && x == c / 20 && r < rows && r * 16 - rise + 4 < y * 240 || 3 == edge && x == c / 20 && r * 16 + 4 > y * 240)) {
        continue;
       }
       if(to >= 100 && to < 200) {
        reached.add(to);
        continue;
       }
       int room= to % 100;
       int shift= to >= 200 ? 0 : edge < 2 ? y + rooms[entry[0] * 3 + 2] - rooms[room * 3 + 2] : x + rooms[entry[0] * 3 + 1] - rooms[room * 3 + 1];
       int frame= rooms[room * 3] - camera.stageInfo[(camera.stageType[level] << 1) + 1];
       int toCols= camera.mapCols[frame];
       int toRows= camera.mapRows[frame];
       // Where GameView's state 1 puts the player: at the other side, the same place in the screen.
       entries.add(edge < 2 ? new int[] {room, 0 == edge ? toCols - 1 : 0, r % 15 + shift * 15}
         : new int[] {room, c % 20 + shift * 20, 2 == edge ? toRows - 2 : 2});
      }
     }
    }
   }
   assertTrue(reached.contains(exits[n]), "level " + level + " reaches exit " + exits[n] + ", not only " + reached);
  }
  camera.clearAll();
  camera.loadStage(24);
  camera.selectMap(24);
 }

 /**
  * The tiles (column, row) the player's feet stand on after a drop at (c, r), walking, falling,
  * and rising by up to jump rows, to the side or onto a ledge above that lets the head through;
  * row grid[0].length is a fall out of the bottom. solid holds the solid tile ids of the stage
  * type per direction (World.solidTiles: left, right, up, down).
  */
 private static boolean[][] standings(short[][][] grid, int[][] solid, int c, int r, int jump) {
  boolean[][] stand= new boolean[grid.length][grid[0].length + 1];
  ArrayDeque<int[]> next= new ArrayDeque<>();
  drop(grid, solid[3], stand, next, c, r);
  while(!next.isEmpty()) {
   int[] at= next.pop();
   for(int k= 1; k <= jump && at[1] < grid[0].length && !solid(grid, solid[2], at[0], at[1] - k); k++) {
    if(lands(grid, solid[3], at[0], at[1] - k)) {
     drop(grid, solid[3], stand, next, at[0], at[1] - k);
    }
   }
   for(int d= -1; d <= 1 && at[1] < grid[0].length; d+= 2) {
    for(int k= 0; k <= jump && at[0] + d >= 0 && at[0] + d < grid.length && !(k > 0 && solid(grid, solid[2], at[0], at[1] - k)); k++) {
     if(!solid(grid, solid[(d + 1) / 2], at[0] + d, at[1] - 1 - k)) {
      drop(grid, solid[3], stand, next, at[0] + d, at[1] - k);
     }
    }
   }
  }
  return stand;
 }

 private static void drop(short[][][] grid, int[] solid, boolean[][] stand, ArrayDeque<int[]> next, int c, int r) {
  while(r < grid[0].length && !lands(grid, solid, c, r)) {
   r++;
  }
  if(!stand[c][r]) {
   stand[c][r]= true;
   next.add(new int[] {c, r});
  }
 }

 private static boolean solid(short[][][] grid, int[] solid, int c, int r) {
  return r >= 0 && r < grid[c].length && -1 != solid[0] && grid[c][r][0] >= solid[0] && grid[c][r][0] <= solid[1];
 }

 /** Feet land only on a top face: a solid tile below row 0 with no solid tile on it. */
 private static boolean lands(short[][][] grid, int[] solid, int c, int r) {
  return r > 0 && solid(grid, solid, c, r) && !solid(grid, solid, c, r - 1);
 }

 /** The player's feet on a tile of the room's grid. */
 private static boolean onTile(Camera camera, Character player) {
  int col= (player.state[11] + 12) / camera.tileWidth;
  int row= player.state[12] / camera.tileHeight;
  return col >= 0 && col < camera.mapCols[camera.curMapIndex] && row >= 0 && row < camera.mapRows[camera.curMapIndex]
    && -1 != camera.curGrid[col][row][0];
 }

 /** The HP one BattleAI update takes off a player of full 1000 HP. */
 private static int hit(BattleAI ai, Character player) {
  player.state[5]= 1000;
  player.state[21]= 0;
  player.state[1]= 0;
  ai.updateAI();
  return 1000 - player.state[5];
 }

}
