/*
 * Drives one shared game session through Emulator with key presses and waits. The tests run in a
 * fixed order because each one leaves the view for the next: the first starts a new game, and the
 * others take the running one from Emulator.playing(). Hotkeys, items, MP and the injected random
 * are put back in finally blocks, so later tests see the starting values. record reads back what
 * the game saved, and the death test comes last because it drops the session's characters.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Gameplay's own keys and screens on a new game, played with keys: the starting potions used from
 * the bag, the tutorial prompts of level 24, the hotkeys, the area map, the weapon screen, the
 * level-up, a drop, the guardian's save in the town, the system menu's entries, and death without
 * a cross.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {

 /**
  * Character codes of #, * and 9, which Emulator.key takes as raw key codes.
  */
 static final int HASH= 35;
 static final int STAR= 42;
 static final int NINE= 57;

 @Test
 @Order(1)
 void aNewGamesBagHoldsBothPotionsAndOneUsedAfterAHitRaisesTheHp() {
  GameView view= Emulator.newGame();
  assertNotEquals(-1, MenusTest.cell(view, 0), "the HP potions' cell");
  assertNotEquals(-1, MenusTest.cell(view, 1), "the MP potions' cell");
  Character player= view.world.characters[0][0];
  int potions= view.world.items[0];
  // A hit of 20 of 120 (one that leaves 80 % or more, so no tutorial prompt).
  player.state[5]= player.state[6] - 20;
  MenusTest.bag(view, 0);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(6, view.hero.shopY, "used");
  // The potion would give 120 * 3 / 10 = 36, but 100 + 36 is held to the maximum, 120.
  assertEquals(player.state[6], player.state[5], "3 tenths of the maximum, held to it");
  assertEquals(potions - 1, view.world.items[0]);
  MenusTest.leaveBag(view);
 }

 @Test
 @Order(2)
 void level24PromptsASkillNotSetThenLowHpThenTheLastPotionGone() {
  GameView view= Emulator.playing();
  World world= view.world;
  Character player= world.characters[0][0];
  assertEquals(24, view.level, "the new game's first level");
  world.hotkeys[world.hero][3]= -1;
  Emulator.key(NINE);
  prompt(view, 5);
  world.hotkeys[world.hero][3]= 3;
  player.state[5]= player.state[6] / 2;
  prompt(view, 6);
  int potions= world.items[0];
  // With no HP potions left the seventh prompt shows; the count and the HP are restored for the
  // later tests.
  world.items[0]= 0;
  prompt(view, 7);
  world.items[0]= potions;
  player.state[5]= player.state[6];
 }

 @Test
 @Order(3)
 void hotkeysCastASkillForItsMpRefuseItWithoutAndSpendAPotionOnlyBelowTheMaximum() {
  GameView view= Emulator.playing();
  World world= view.world;
  Character player= world.characters[0][0];
  // A copy of this weapon's keys, put back in finally, because the test rewrites slot 1.
  byte[] keys= world.hotkeys[world.hero].clone();
  try {
   // # holds skill 0, which costs the sword 5 MP (/charskills.txt).
   player.state[7]= 12;
   Emulator.key(HASH);
   assertEquals(7, player.state[7]);
   // The second press waits for the skill to end (state[1] back to 0), so that only the MP can
   // refuse it.
   Emulator.await("the skill to end", () -> 0 == player.state[1]);
   player.state[7]= 4;
   Emulator.key(HASH);
   assertEquals(4, player.state[7], "refused");
   assertEquals(0, world.bubbleType, "the no-MP bubble");
   // The HP potion on *: kept at full HP, spent below it.
   world.hotkeys[world.hero][1]= 10;
   int potions= world.items[0];
   player.state[5]= player.state[6];
   Emulator.key(STAR);
   assertEquals(potions, world.items[0], "not spent at full HP");
   player.state[5]= player.state[6] - 20;
   Emulator.key(STAR);
   assertEquals(potions - 1, world.items[0]);
   assertEquals(player.state[6], player.state[5]);
  } finally {
   world.hotkeys[world.hero]= keys;
   // MP refilled to its maximum, state[8].
   player.state[7]= player.state[8];
  }
 }

 @Test
 @Order(4)
 void keyZeroOpensTheAreaMapAndBackReturnsToPlay() {
  GameView view= Emulator.playing();
  Emulator.key(Emulator.ZERO);
  assertEquals(6, view.state, "the area map");
  Emulator.key(Emulator.RIGHT_SOFT);
  assertEquals(2, view.state);
  assertEquals(0, view.hero.state);
 }

 @Test
 @Order(5)
 void weaponScreenSwitchesToAnotherOwnedWeaponAndSetsItsSkillOnAHotkey() {
  GameView view= Emulator.playing();
  World world= view.world;
  byte[] sword= world.hotkeys[1].clone();
  byte[] spear= world.hotkeys[2].clone();
  // Owning item 4 lets the weapon screen move on to the spear; it is taken away again in finally.
  world.items[4]= 1;
  try {
   MenusTest.weaponScreen(view);
   // From the sword to the spear, its skill 1 onto the first hotkey, #.
   Emulator.key(Emulator.RIGHT);
   Emulator.key(Emulator.DOWN);
   Emulator.key(Emulator.FIRE);
   assertEquals(1, view.hero.shopY, "the hotkey choice");
   Emulator.key(Emulator.FIRE);
   // Skill 1 is now on #, and the key it sat on before is empty (-1).
   assertArrayEquals(new byte[] {1, -1, 2, 3}, world.hotkeys[2], "a skill sits on one key only");
   assertArrayEquals(sword, world.hotkeys[1], "the sword's keys stay");
   Emulator.await("the set notice to close", () -> 0 == view.hero.shopY);
   Emulator.key(Emulator.RIGHT_SOFT);
   Emulator.key(Emulator.RIGHT_SOFT);
   Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  } finally {
   world.hotkeys[2]= spear;
   world.items[4]= 0;
  }
 }

 @Test
 @Order(6)
 void experienceToTheThresholdOpensTheLevelUpWhichReturnsToPlayWithTheNewMaxima() throws Exception {
  GameView view= Emulator.playing();
  World world= view.world;
  Character player= world.characters[0][0];
  int level= player.state[9];
  int maxHp= player.state[6];
  int maxMp= player.state[8];
  // Experience at exactly the threshold is enough; the game thread then opens the level-up screen.
  world.exp= world.nextExp;
  Emulator.await("the level-up screen", () -> 8 == view.hero.state);
  Emulator.key(Emulator.FIRE);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertEquals(level + 1, player.state[9]);
  assertEquals(maxMp + 3, player.state[8], "levels below 10 give 3 MP");
  assertTrue(player.state[6] > maxHp, "HP from the raised attack: " + maxHp + " to " + player.state[6]);
  // Slot 2 of the save holds the maximum HP that the screen wrote.
  assertEquals(player.state[6], record(2), "saved on leaving the screen");
 }

 @Test
 @Order(7)
 void theBeatenEnemysDropIsPickedUpAndItsCountRises() throws Exception {
  GameView view= Emulator.playing();
  World world= view.world;
  Character player= world.characters[0][0];
  Field field= EnemyManager.class.getDeclaredField("random");
  field.setAccessible(true);
  Object random= field.get(view.enemyManager);
  // Rolls of 30: before story event 7 every kill drops gold (ids {0, 1, 48}, weights {10, 10, 30}).
  field.set(view.enemyManager, new Random() {
   @Override
   public int nextInt() {
    return 30;
   }
  });
  int gold= world.items[48];
  try {
   Character foe= world.characters[6][0];
   // 20 px ahead of the player, on the side state[2] gives, so that FIRE reaches the foe.
   foe.setPosition(player.state[11] + (1 == player.state[2] ? 20 : -20), player.state[12], true);
   foe.state[1]= 0;
   // One HP, so the first hit kills; the loop stops once the foe's state[1] is 6.
   foe.state[5]= 1;
   foe.inPlay= true;
   for(int i= 0; i < 20 && 6 != foe.state[1]; i++) {
    Emulator.key(Emulator.FIRE);
   }
   // The first kill's story rows (a dialog, a prompt, a scene) may come before the pick-up.
   Emulator.play("the drop picked up", () -> gold != world.items[48] && 2 == view.state && 0 == view.hero.state);
  } finally {
   field.set(view.enemyManager, random);
  }
  assertEquals(gold + 1, world.items[48], "one gold, picked up");
 }

 @Test
 @Order(8)
 void theGuardianInTheTownSavesTheGoldAndTheLevel() throws Exception {
  GameView view= MenusTest.town();
  RecordStore store= RecordStore.openRecordStore("yiyuzhenmoqu", false);
  byte[] bytes= store.getRecord(1);
  // Slot 529 is set to 7 first, so the 0 read back below can only come from the guardian's save.
  ByteBuffer.wrap(bytes).putInt(529 * 4, 7);
  store.setRecord(1, bytes, 0, bytes.length);
  store.closeRecordStore();
  view.world.items[48]= 4321;
  MenusTest.open(view, 5, 22);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  Emulator.await("saved", () -> 3 == view.hero.shopY);
  // Items are saved from slot 38 on, so gold, item 48, is slot 86.
  assertEquals(4321, record(38 + 48), "the gold");
  assertEquals(0, record(529), "a continue resumes in the town");
  Emulator.key(Emulator.FIRE);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
 }

 @Test
 @Order(9)
 void systemMenuOpensVolumeAndHelpAndQuitsToTheTitleWithItsAbout() {
  GameView view= Emulator.playing();
  Emulator.key(Emulator.LEFT_SOFT);
  Emulator.await("the system menu", () -> 11 == view.hero.state);
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.DOWN);
  }
  Emulator.key(Emulator.FIRE);
  assertEquals(17, view.hero.state, "the volume");
  Emulator.key(Emulator.RIGHT_SOFT);
  assertEquals(11, view.hero.state, "back in the system menu");
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  assertEquals(16, view.hero.state, "the help");
  Emulator.key(Emulator.RIGHT_SOFT);
  assertEquals(11, view.hero.state, "back in the system menu");
  // Quit.
  Emulator.key(Emulator.DOWN);
  Emulator.key(Emulator.FIRE);
  Emulator.await("the title", () -> 5 == view.hero.state);
  assertEquals(3, view.state);
  assertNull(view.world.characters, "the session's characters are dropped");
  // From Continue, the title's fourth entry on.
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.RIGHT);
  }
  Emulator.key(Emulator.FIRE);
  assertEquals(15, view.hero.state, "the about");
  Emulator.key(Emulator.RIGHT_SOFT);
  assertEquals(5, view.hero.state, "back on the title");
  // Three steps left put the title's cursor back on Continue for the next test.
  for(int i= 0; i < 3; i++) {
   Emulator.key(Emulator.LEFT);
  }
 }

 @Test
 @Order(10)
 void withoutACrossDeathEndsTheGameAtTheTitle() {
  GameView view= Emulator.playing();
  // A hitCount of 0 means no cross, so death has nothing to revive the player with.
  assertEquals(0, view.hero.hitCount, "no cross");
  view.world.characters[0][0].state[5]= 0;
  Emulator.await("the title", () -> 3 == view.state && 5 == view.hero.state);
  assertNull(view.world.characters, "the session's characters are dropped");
 }

 /** The tutorial prompt shows, then play goes on once it is answered. */
 private static void prompt(GameView view, int n) {
  Emulator.await("prompt " + n, () -> 14 == view.hero.state);
  // cameraY2 holds the number of the prompt being shown.
  assertEquals(n, view.hero.cameraY2);
  Emulator.play("gameplay after prompt " + n, () -> 2 == view.state && 0 == view.hero.state);
 }

 /** The int at that slot of the saved record. */
 private static int record(int slot) throws Exception {
  RecordStore store= RecordStore.openRecordStore("yiyuzhenmoqu", false);
  byte[] bytes= store.getRecord(1);
  store.closeRecordStore();
  // The record holds one big-endian int per slot, so slot n starts at byte n * 4.
  return ByteBuffer.wrap(bytes).getInt(slot * 4);
 }

}
