import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The story rows of kinds 1 and 3 as the game thread plays them: a tutorial prompt after its
 * dialog, each cutscene from its row back to play, and the ending back to the title.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScenesTest {

 private static GameView view;

 /** A new game in play on level 24, past the prompts its first rows open. */
 private static GameView started() {
  if(null == view)
   view= Emulator.newGame();
  return view;
 }

 /**
  * The player at full HP (the enemies are gone since the new game), so that the prompt of HP
  * below four fifths does not come between a row and the test.
  */
 private static void alone() {
  view.world.characters[0][0].state[5]= view.world.characters[0][0].state[6];
 }

 /** Leaves for the level as the stage select does, and plays until the level is in play. */
 private static void go(int level) {
  view.nextLevel= level;
  view.fadingIn= false;
  view.state= 5;
  Emulator.play("level " + level, () -> level == view.level && 2 == view.state && 0 == view.hero.state);
 }

 /** Sets row's event pending with every event before it done, and its scene not played. */
 private static void pending(int row) {
  int before= view.progress.stageTable[row][1];
  if(-1 != before)
   view.progress.stageState[before]= 3;
  if(1 == view.progress.stageTable[row][4])
   view.cutscene.sceneFlags[view.progress.stageTable[row][6]]= 0;
  view.progress.stageState[row]= 0;
 }

 /** Answers the dialog of row, then waits for its scene to start. */
 private static void dialogThenScene(int row) {
  Emulator.await("row " + row + "'s dialog", () -> 3 == view.state && 3 == view.hero.state && row == view.progress.index);
  while(3 == view.state && 3 == view.hero.state)
   Emulator.key(Emulator.FIRE);
  Emulator.await("scene " + view.progress.stageTable[row][6], () -> 4 == view.state);
  assertEquals(view.progress.stageTable[row][6], view.cutscene.scene);
 }

 @Test
 @Order(1)
 void aKindThreeRowOpensItsPromptAfterItsDialogAndUpJumps() {
  started();
  alone();
  // Row 10 (after row 15, level 24) opens prompt 9, the jump.
  pending(10);
  Emulator.await("row 10's dialog", () -> 3 == view.hero.state && 10 == view.progress.index);
  while(3 == view.hero.state)
   Emulator.key(Emulator.FIRE);
  assertEquals(14, view.hero.state);
  assertEquals(9, view.hero.cameraY2);
  Emulator.key(Emulator.UP);
  assertEquals(41, view.world.characters[0][0].state[1], "the jump");
  Emulator.play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertEquals(3, view.progress.stageState[10]);
 }

 @Test
 @Order(2)
 void aKindOneRowPlaysItsSceneAndReturnsToPlayOnce() {
  started();
  alone();
  // Row 14 (after row 13, level 24) plays scene 2, a quake.
  pending(14);
  dialogThenScene(14);
  Emulator.play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertEquals(3, view.cutscene.sceneFlags[2], "the scene's flag is done");
  Emulator.await("the row done", () -> 3 == view.progress.stageState[14]);
  assertEquals(2, view.state, "it does not play twice");
 }

 @Test
 @Order(3)
 void theNewGamesScenesPlayOneAfterTheOtherAndTheTownsFromTheirRows() {
  started();
  // Row 16 (after row 6, level 24) played scene 0 on the new game: the camera showed groups 25
  // and 26 charging from the room's right end, and the player beat all three.
  assertEquals(3, view.cutscene.sceneFlags[0]);
  assertEquals(3, view.progress.stageState[16]);
  for(Character foe : new Character[] {view.world.characters[25][0], view.world.characters[25][1], view.world.characters[26][0]})
   assertEquals(6, foe.state[1]);
  // Row 1 (after row 16) played scene 1 next: the player walked right past x 500.
  assertEquals(3, view.cutscene.sceneFlags[1]);
  assertEquals(3, view.progress.stageState[1]);
  // The town's other rows are not these.
  for(int row : new int[] {3, 4, 7})
   view.progress.stageState[row]= 3;
  go(0);
  // Rows 18 and 23 in the town: scenes 4 and 5.
  for(int row : new int[] {18, 23}) {
   pending(row);
   dialogThenScene(row);
   Emulator.play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
   assertEquals(3, view.cutscene.sceneFlags[view.progress.stageTable[row][6]]);
  }
 }

 @Test
 @Order(4)
 void levelNineteensSceneEndsGroupFive() {
  started();
  go(19);
  // Row 17: once the first of group 15 is beaten, scene 3 moves groups 5 and 15.
  pending(17);
  assertNotNull(view.world.characters[5]);
  view.world.characters[15][0].state[5]= 0;
  dialogThenScene(17);
  Emulator.play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertEquals(3, view.cutscene.sceneFlags[3]);
  assertTrue(view.world.characters[5][0].state[5] <= 0);
 }

 @Test
 @Order(5)
 void beatingTheLastBossPlaysTheEndingAndReturnsToTheTitle() {
  started();
  go(23);
  // Group 5, the boss of the last level's map (its id 1 and the area's offset 4), comes in view.
  Emulator.await("the boss", () -> view.world.characters[5][0].inPlay);
  pending(24);
  view.world.characters[5][0].state[5]= 0;
  dialogThenScene(24);
  Emulator.await("the ending's picture", () -> null != view.cutscene.image);
  // Its picture shows for 301 and then 201 frames.
  Emulator.play("the ending's third step", () -> 3 <= view.cutscene.step);
  Emulator.play("the title", () -> 5 == view.hero.state);
  assertEquals(3, view.state);
 }

}
