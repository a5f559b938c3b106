import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The item menu's bag and the town's services, played with keys: each opens where the program
 * opens it (the right soft key; up next to a town NPC) and does its job.
 */
class MenusTest {

 @Test
 void bagSellsAStackForTheUnitPriceTimesTheCount() {
  GameView view= Emulator.playing();
  view.world.items[0]= 4;
  view.hero.addSlot(0, false);
  view.world.items[48]= 100;
  bag(view, 0);
  Emulator.key(Emulator.FIRE);
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.DOWN);
  }
  Emulator.key(Emulator.FIRE);
  assertEquals(8, view.hero.shopY, "the sell prompt");
  Emulator.key(Emulator.FIRE);
  assertEquals(9, view.hero.shopY, "sold");
  assertEquals(100 + 4 * 25, view.world.items[48]);
  assertEquals(0, view.world.items[0]);
  assertEquals(-1, cell(view, 0), "the stack has left the bag");
  leaveBag(view);
  // The town scroll is sold on the row after its use.
  view.world.items[47]= 2;
  view.hero.addSlot(47, false);
  bag(view, 47);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(200 + 2 * 15, view.world.items[48]);
  assertEquals(0, view.world.items[47]);
  leaveBag(view);
 }

 @Test
 void forgeRefusesAWeaponNotOwnedAsItsBase() throws Exception {
  GameView view= town();
  int spear= cell(view, 4);
  assertEquals(0, view.world.items[4], "the spear is not owned");
  assertTrue(view.world.items[spear] > 0, "the id of the spear's cell index is held, so only the weapon's own id refuses it");
  open(view, 4, 18);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(0, view.hero.shopY, "the list of weapons");
  pick(view, spear);
  assertEquals(4, view.hero.shopY, "the refusal");
  Field choice= GameScreen.class.getDeclaredField("forgeMessage");
  choice.setAccessible(true);
  assertEquals((byte) 9, choice.get(view.hero), "the not-owned notice");
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.RIGHT_SOFT);
  }
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 @Test
 void bagEquipsArmourInItsRowAndTheEquipmentSumsFollow() {
  GameView view= Emulator.playing();
  // Nothing worn: the sums are then item 16's alone.
  for(int i= 1; i < 4; i++) {
   view.hero.equipRows[i][0]= -1;
  }
  view.hero.insertSlot(16, false);
  view.world.items[16]++;
  bag(view, 16);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(6, view.hero.shopY, "the equipped notice");
  assertEquals(16, view.hero.equipRows[1][0]);
  // Item 16 gives 5 defence (bonus kind 1).
  Emulator.await("the sums", () -> 5 == view.world.tally[1]);
  leaveBag(view);
 }

 @Test
 void bagSetsAPotionOnAHotkeyAndTheNoticeClosesByItself() {
  GameView view= Emulator.playing();
  view.world.items[1]= 2;
  view.hero.addSlot(1, false);
  bag(view, 1);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(10, view.hero.shopY, "the hotkey choice");
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(11, view.world.hotkeys[view.world.hero][1], "item 1 on the * key");
  Emulator.await("the bag list again", () -> 1 == view.hero.shopY);
  leaveBag(view);
 }

 @Test
 void talkShowsTheVillagersLineAndConfirmReturnsToPlay() {
  GameView view= town();
  open(view, 0, 23);
  assertEquals(-2, view.hero.shopY);
  assertTrue(view.hero.dialogs[0][view.hero.hintLine].startsWith("村民"));
  Emulator.key(Emulator.FIRE);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 @Test
 void shopSellsTheCartForGoldAndRefusesAUnitTheGoldLeftDoesNotCover() {
  GameView view= town();
  view.world.items[48]= 120;
  int potions= view.world.items[0];
  open(view, 2, 7);
  Emulator.key(Emulator.FIRE);
  // Potions cost 50: two leave 20, and a third is refused.
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.RIGHT);
  }
  assertEquals(2, view.hero.counters[0]);
  Emulator.key(Emulator.FIRE);
  assertEquals(2, view.hero.shopY, "the bought notice");
  assertEquals(20, view.world.items[48]);
  assertEquals(potions + 2, view.world.items[0]);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  // The scroll leaves the bag with the cursor on its cell; the system menu's shop opens on its
  // first row all the same.
  scroll(view);
  Emulator.key(Emulator.LEFT_SOFT);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(7, view.hero.state, "the system menu's shop");
  Emulator.key(Emulator.DOWN);
  assertEquals(1, view.hero.cursor, "the second row");
  leaveBag(view);
 }

 @Test
 void craftingTakesTheRecipesMaterialsForItsProductAndRefusesWhenShort() {
  GameView view= town();
  view.world.items[32]= 3;
  view.hero.addSlot(32, false);
  int made= view.world.items[17];
  open(view, 3, 19);
  Emulator.key(Emulator.FIRE);
  // The first recipe: item 17 from two of material 32.
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(2, view.hero.shopY, "crafted");
  assertEquals(1, view.world.items[32]);
  assertEquals(made + 1, view.world.items[17]);
  assertNotEquals(-1, cell(view, 17));
  Emulator.key(Emulator.FIRE);
  if(5 == view.hero.shopY) {
   Emulator.key(Emulator.FIRE);
  }
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(3, view.hero.shopY, "too few materials");
  assertEquals(1, view.world.items[32]);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 @Test
 void forgeCombineAddsTheMaterialsBonusToTheBaseAndConsumesTheMaterial() throws Exception {
  GameView view= town();
  view.hero.insertSlot(16, false);
  view.world.items[16]++;
  view.hero.insertSlot(9, false);
  view.world.items[9]++;
  int gems= view.world.items[9];
  int base= cell(view, 16);
  int defence= view.hero.cells[base][2];
  int material= view.hero.cells.length;
  while(9 != view.hero.cells[--material][0]) {
  }
  Field field= GameScreen.class.getDeclaredField("random");
  field.setAccessible(true);
  Object random= field.get(view.hero);
  // Rolls of 0: the forge's 50 % roll succeeds.
  field.set(view.hero, new Random() {
   @Override
   protected int next(int bits) {
    return 0;
   }
  });
  try {
   open(view, 4, 18);
   Emulator.key(Emulator.FIRE);
   Emulator.key(Emulator.DOWN);
   Emulator.key(Emulator.FIRE);
   assertEquals(0, view.hero.shopY, "the list of equipment");
   pick(view, base);
   assertEquals(1, view.hero.shopY, "the list of materials");
   pick(view, material);
   assertEquals(2, view.hero.shopY, "the prompt");
   Emulator.key(Emulator.FIRE);
    assertEquals(3, view.hero.shopY, "forged");
  } finally {
   field.set(view.hero, random);
  }
  // Item 9 adds its 15 defence (bonus kind 1) to the defence of the item 16.
  assertEquals(16, view.hero.cells[base][0]);
  assertEquals(1, view.hero.cells[base][1]);
  assertEquals(defence + 15, view.hero.cells[base][2]);
  assertEquals(gems - 1, view.world.items[9]);
  assertEquals(-1, view.hero.cells[material][0], "the material's cell has left the bag");
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 @Test
 void raceHoldsTheStakeToTheGoldRunsToTheFirstAcrossTheLineAndPaysTenTimesTheStake() {
  GameView view= town();
  view.world.items[48]= 15;
  open(view, 1, 30);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(1, view.hero.shopY, "the stake");
  // 10 to start with; 110 is more than the 15 held.
  Emulator.key(Emulator.UP);
  Emulator.key(Emulator.FIRE);
  assertEquals(2, view.hero.shopY, "the runners");
  assertEquals(15, view.world.items[48]);
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.DOWN);
  }
  Emulator.key(Emulator.FIRE);
  assertEquals(5, view.world.items[48], "a stake of 10 taken");
  Emulator.await("the start", () -> 4 == view.hero.shopY);
  Character[] runners= view.world.characters[49];
  for(int i= 0; i < runners.length; i++) {
   assertNotEquals(0, runners[i].state[1], "running");
   runners[i].state[11]= 3 == i ? 860 : 500;
  }
  Emulator.await("the result", () -> 6 == view.hero.shopY);
  Emulator.key(Emulator.FIRE);
  assertEquals(5 + 10 * 10, view.world.items[48]);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertNull(view.world.raceUnits);
 }

 @Test
 void weaponTrialLendsTheChosenWeaponAndBackRestoresTheWeaponAndThePlace() {
  GameView view= town();
  open(view, 5, 22);
  int weapon= view.world.hero;
  int x= view.world.characters[0][0].state[11];
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(4, view.hero.shopY, "the weapons");
  Emulator.key(Emulator.LEFT);
  Emulator.key(Emulator.FIRE);
  assertEquals(7, view.state, "the trial");
  assertEquals(4, view.world.hero);
  view.world.characters[0][0].setPosition(x + 200, view.world.characters[0][0].state[12], true);
  Emulator.key(Emulator.RIGHT_SOFT);
  assertEquals(2, view.state);
  assertEquals(weapon, view.world.hero);
  assertEquals(x, view.world.characters[0][0].state[11]);
 }

 /**
  * Gameplay in the town with its NPCs showing, reached as a player reaches it: the bag's town
  * scroll (item 47).
  */
 static GameView town() {
  GameView view= Emulator.playing();
  view.progress.stageState[6]= 3;
  if(0 != view.level) {
   scroll(view);
  }
  return view;
 }

 /** The bag's town scroll (item 47) used: the town loads. */
 static void scroll(GameView view) {
  view.world.items[47]= 1;
  view.hero.addSlot(47, false);
  bag(view, 47);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  Emulator.play("the town", () -> 2 == view.state && 0 == view.hero.state && 0 == view.level);
 }

 /** The player standing by the town NPC of that type, the dialogs its place starts answered. */
 private static void standBy(GameView view, int type) {
  view.world.characters[0][0].setPosition(view.enemyManager.npcTable[type][0] + 5, view.enemyManager.npcTable[type][1], true);
  Emulator.play("gameplay by NPC " + type,
    () -> 2 == view.state && 0 == view.hero.state && type == view.enemyManager.nearestNpcType);
 }

 /** Up next to the NPC opens its screen, on the NPC's line. */
 static void open(GameView view, int type, int screen) {
  standBy(view, type);
  Emulator.key(Emulator.UP);
  Emulator.await("screen " + screen, () -> 3 == view.state && screen == view.hero.state);
 }

 /** The bag from the item menu, the cursor on the first cell holding the item. */
 static void bag(GameView view, int item) {
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(2, view.hero.state, "the bag");
  for(int i= cell(view, item); i > 0; i--) {
   Emulator.key(Emulator.RIGHT);
  }
 }

 /** The item menu's weapon entry, then the weapon screen (state 1) on the equipped weapon. */
 static void weaponScreen(GameView view) {
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  assertEquals(1, view.hero.state, "the weapon screen");
 }

 /** Back, notice by notice and list by list, to play; a tutorial prompt on the way is answered. */
 static void leaveBag(GameView view) {
  for(int i= 0; i < 4 && 2 != view.state; i++) {
   Emulator.key(Emulator.RIGHT_SOFT);
  }
  Emulator.play("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 /** The first bag cell holding the item, or -1. */
 static int cell(GameView view, int item) {
  for(int i= 0; i < view.hero.cells.length; i++) {
   if(item == view.hero.cells[i][0])
    return i;
  }
  return -1;
 }

 /** In the forge's list of bases (forgeBases) or materials (forgeMaterials), moves to the bag cell and confirms it. */
 private static void pick(GameView view, int cell) throws Exception {
  Field field= GameScreen.class.getDeclaredField(0 == view.hero.shopY ? "forgeBases" : "forgeMaterials");
  field.setAccessible(true);
  int[] list= (int[]) field.get(view.hero);
  for(int i= 0; cell != list[i]; i++) {
   Emulator.key(Emulator.DOWN);
  }
  Emulator.key(Emulator.FIRE);
 }

}
