import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the bag, the equipment sums, the world's frame (floor and fall, a hit and its
 * experience), the enemies' triggers and the story events, on a new game brought to gameplay on
 * level 24, whose thread is then stopped.
 */
class GameRulesTest {

 private static GameView view;

 @BeforeAll
 static void playThenStop() {
  view= Emulator.newGame();
  Emulator.await("the player to land", () -> 224 == view.world.characters[0][0].state[12] && 0 == view.world.characters[0][0].state[1]);
  Emulator.stop();
 }

 @Test
 void bagTakesAnItemInItsFirstFreeRowAndRefusesOneWhenFull() {
  GameScreen hero= view.hero;
  int free= 0;
  while(-1 != hero.cells[free][0])
   free++;
  hero.addSlot(8, false);
  assertArrayEquals(new int[] {8, 0, 15, 0, 0}, hero.cells[free], "the id, then its fixed affixes");
  assertEquals(-1, hero.cells[free + 1][0]);
  for(int row= 0; row < hero.cells.length; row++)
   hero.addSlot(9, false);
  hero.addSlot(10, false);
  for(int[] row : hero.cells)
   assertNotEquals(10, row[0]);
  // A paid item on a full bag takes the last row that holds no paid item.
  hero.insertSlot(21, false);
  hero.insertSlot(26, false);
  assertEquals(21, hero.cells[59][0]);
  assertEquals(26, hero.cells[58][0]);
 }

 @Test
 void recalcStatsSumsTheEquippedBonusesAndAddsAFifthForASet() {
  int[][] equipped= view.hero.equipRows;
  equipped[1]= new int[] {16, 0, 5, 1, 3};
  equipped[2]= new int[] {23, 0, 4, 3, 9};
  equipped[3]= new int[] {-1, 0, 0, 0, 0};
  view.hero.recalcStats();
  assertArrayEquals(new int[] {9, 3}, view.world.tally, "attack and defence; stat 3 is neither");
  equipped[1]= new int[] {17, 0, 10, 1, 5};
  equipped[2]= new int[] {22, 0, 10, 1, 0};
  equipped[3]= new int[] {27, 1, 5, 0, 0};
  view.hero.recalcStats();
  assertArrayEquals(new int[] {24, 12}, view.world.tally, "20 and 10, each with a fifth added");
 }

 @Test
 void aCharacterOnTheFloorStaysOnItAndOneOffTheEdgeFalls() {
  // The room, /31.map, has its floor in row 14 (feet at y 224): cut it away from column 30 on.
  for(int col= 30; col < 40; col++)
   view.camera.curGrid[col][14][0]= -1;
  Character standing= place(6, 200);
  Character falling= place(7, 484);
  for(int frame= 0; frame < 10; frame++)
   view.world.prepareFrame();
  assertEquals(224, standing.state[12]);
  assertTrue(falling.state[12] > 240, "falls through where the floor was: y " + falling.state[12]);
 }

 @Test
 void thePlayersAttackHurtsAnEnemyAndItsDeathGivesExperience() {
  World world= view.world;
  Character player= world.characters[0][0];
  int ahead= 1 == player.state[2] ? 30 : -30;
  Character enemy= place(6, player.state[11] + ahead);
  int hp= enemy.state[5];
  attackUntil(() -> enemy.state[5] < hp);
  // Experience counts once the story has passed event 9.
  view.progress.stageState[9]= 3;
  place(6, player.state[11] + ahead).state[5]= 1;
  attackUntil(() -> world.exp > 0);
  assertEquals(world.killExp[6 - 2], world.exp);
 }

 @Test
 void anEnemysTriggerWeighsEachUnitOfItsGroupAndWaitsWithoutAGroup() {
  // An enemy's own triggers, one row at a time: the action, the group (0 for the one passed in),
  // the x and y range of the offset to each unit, every frame, always, then the type.
  Character enemy= place(6, 200);
  Character[] pair= view.world.characters[25];
  for(Character unit : pair) {
   unit.setPosition(200, 224, true);
   unit.inPlay= true;
  }
  GameWorld ai= enemy.ai;
  ai.triggers= new int[][] {{2, 25, -30, 30, -40, 40, 1, 100, 0}};
  enemy.state[15]= 0;
  ai.update(0, 0);
  assertEquals(2, enemy.state[15], "within the range of both units");
  // Type 1 fires only once a unit is outside the open range.
  ai.triggers= new int[][] {{3, 25, -30, 30, -40, 40, 1, 100, 1}};
  enemy.state[15]= 0;
  ai.update(0, 0);
  assertEquals(0, enemy.state[15], "both units within the range");
  pair[1].setPosition(400, 224, true);
  ai.update(0, 0);
  assertEquals(3, enemy.state[15]);
  // The race steps its runners with no group passed in (-1).
  ai.triggers= new int[][] {{1, 0, -1000, 1000, -1000, 1000, 1, 100, 0}};
  enemy.state[15]= 0;
  ai.update(-1, 0);
  assertEquals(0, enemy.state[15]);
 }

 @Test
 void aStageEventFiresOnlyOnItsLevelOnceItsPrerequisiteIsDone() throws Exception {
  // /stages.txt row 2: event 2 waits for event 0 to be done and fires on level 0.
  Method check= GameView.class.getDeclaredMethod("checkLevelTriggers");
  check.setAccessible(true);
  int[] stage= view.progress.stageState;
  stage[0]= 3;
  stage[1]= 3;
  stage[2]= 0;
  view.state= 2;
  check.invoke(view);
  assertEquals(0, stage[2], "not on level 24");
  view.level= 0;
  stage[0]= 1;
  view.state= 2;
  check.invoke(view);
  assertEquals(0, stage[2], "not while event 0 is pending");
  stage[0]= 3;
  view.state= 2;
  check.invoke(view);
  view.level= 24;
  assertEquals(2, stage[2]);
  assertEquals(3, view.hero.state, "its dialog opens");
 }

 /** An enemy of the room, in play and standing on the floor at x. */
 private static Character place(int type, int x) {
  Character c= view.world.characters[type][0];
  c.setPosition(x, 224, true);
  c.state[1]= 0;
  c.state[5]= c.state[6];
  c.inPlay= true;
  return c;
 }

 /** Presses fire every ten frames, each frame stepped as GameView.run steps gameplay. */
 private static void attackUntil(BooleanSupplier done) {
  for(int frame= 0; !done.getAsBoolean(); frame++) {
   assertTrue(frame < 100, "no hit in 100 frames");
   if(0 == frame % 10) {
    view.keyPressed(Emulator.FIRE);
    view.keyReleased(Emulator.FIRE);
   }
   KeyState.updateKeys();
   view.world.stop();
   view.world.prepareFrame();
   view.enemyManager.update(view.world);
  }
 }

}
