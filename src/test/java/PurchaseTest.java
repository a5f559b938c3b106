import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The purchase screen with the SMS billing stand-in, which answers "not paid", reached by play
 * from the town gate, and with a paid answer that only these tests give.
 */
class PurchaseTest {

 @Test
 void townGateByPlayOpensTheStageSelectAndTheUnpaidLicenceKeepsTheStagesLocked() {
  GameView view= Emulator.newGame();
  short[] bought= bought(view);
  int revives= view.hero.hitCount;
  // The tutorial done (its events 0 and 6), the bag's town scroll leads to the town.
  MenusTest.scroll(view);
  // Event 2 on arrival; 3 by the shopkeeper (NPC 2), then 7 and 8; 4 on the way to the gate.
  walkTo(view, 2);
  int[] stage= view.progress.stageState;
  Emulator.play("town events 3, 7 and 8", () -> 3 == stage[8] && 2 == view.state && 0 == view.hero.state);
  walkTo(view, 6);
  Emulator.key(Emulator.UP);
  Emulator.await("the stage select", () -> 28 == view.hero.state);
  assertEquals(0, view.hero.shopY, "the stage select, not the king's message");
  for(int i= 0; i < 4; i++) {
   Emulator.key(Emulator.UP);
  }
  Emulator.key(Emulator.FIRE);
  assertEquals(4, view.hero.state, "the purchase screen");
  assertEquals(9, view.hero.shopY, "the licence notice");
  Emulator.key(Emulator.FIRE);
  assertEquals(1, view.hero.shopY, "the send prompt");
  Emulator.key(Emulator.FIRE);
  assertEquals(3, view.hero.shopY, "sending");
  Emulator.await("the not-paid answer", () -> 4 == view.hero.shopY);
  assertEquals(2, view.hero.bossTimer);
  assertArrayEquals(bought, bought(view));
  assertEquals(revives, view.hero.hitCount);
  Emulator.key(Emulator.RIGHT_SOFT);
  Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
  assertEquals(0, view.level, "no stage left the town");
 }

 @Test
 void paidWeaponFromTheWeaponScreenIsRestoredAfterARestart() {
  GameView view= Emulator.playing();
  int[] items= view.world.items;
  assertEquals(0, items[4], "the spear, not owned");
  view.hero.billing= paid();
  // The weapon screen, on the spear (weapon 2): not owned, its product 5 is offered.
  MenusTest.weaponScreen(view);
  Emulator.key(Emulator.RIGHT);
  Emulator.key(Emulator.FIRE);
  assertEquals(4, view.hero.shopY, "not owned");
  Emulator.key(Emulator.FIRE);
  assertEquals(4, view.hero.state, "the purchase screen");
  assertEquals(5, view.hero.enemyCount);
  Emulator.key(Emulator.FIRE);
  Emulator.key(Emulator.FIRE);
  Emulator.await("the bought notice", () -> 2 == view.hero.shopY);
  assertEquals(1, items[4]);
  Emulator.stop();
  view.saveProgress();

  GameView next= Emulator.restart();
  Emulator.play("gameplay", () -> 2 == next.state && 0 == next.hero.state);
  try {
   assertEquals(1, next.world.items[4], "the spear is restored");
   assertEquals(0, next.world.items[5], "the next weapon is not");
  } finally {
   // The purchase was saved: take it back, so that other tests start unbought.
   Emulator.stop();
   next.hero.attackPatterns[5][0]= 0;
   next.world.items[4]= 0;
   next.saveProgress();
  }
 }

 @Test
 void paidAnswerGrantsTheChosenProductOnly() {
  GameView view= Emulator.playing();
  short[] bought= bought(view);
  int revives= view.hero.hitCount;
  view.hero.billing= paid();
  try {
   // The licence, from the stage select: the thanks, and only product 0 is bought.
   confirmAtStageSelect(view);
   Emulator.key(Emulator.FIRE);
   Emulator.key(Emulator.FIRE);
   Emulator.await("the thanks", () -> 10 == view.hero.shopY);
   bought[0]= 1;
   assertArrayEquals(bought, bought(view));
   Emulator.key(Emulator.FIRE);
   Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);

   // The cross, from the item menu's paid entry: 5 revives, and it can be bought again.
   Emulator.key(Emulator.RIGHT_SOFT);
   for(int i= 0; i < 4; i++) {
    Emulator.key(Emulator.DOWN);
   }
   Emulator.key(Emulator.FIRE);
   assertEquals(4, view.hero.state, "the purchase list");
   for(int i= 0; i < 7; i++) {
    Emulator.key(Emulator.DOWN);
   }
   assertEquals(10, view.hero.enemyCount);
   Emulator.key(Emulator.FIRE);
   Emulator.key(Emulator.FIRE);
   Emulator.await("the bought notice", () -> 2 == view.hero.shopY);
   assertEquals(revives + 5, view.hero.hitCount);
   assertArrayEquals(bought, bought(view));
   Emulator.key(Emulator.FIRE);
   assertEquals(6, view.hero.state, "back in the item menu");
   Emulator.key(Emulator.RIGHT_SOFT);
   Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);

   // Death now offers a cross: confirm brings the player back with full HP, one cross fewer.
   Character player= view.world.characters[0][0];
   player.state[5]= 0;
   Emulator.play("the revive offer", () -> 26 == view.hero.state && 2 == view.hero.bossPhase);
   Emulator.key(Emulator.FIRE);
   Emulator.await("play again", () -> 2 == view.state && 0 == view.hero.state);
   assertEquals(player.state[6], player.state[5], "full HP");
   assertEquals(revives + 4, view.hero.hitCount);

   // The stage select now lets the player go: a stage loads.
   confirmAtStageSelect(view);
   Emulator.await("a stage to load", () -> 13 == view.hero.state);
  } finally {
   // The purchases were saved: take them back, so that other tests start unbought.
   Emulator.stop();
   view.hero.attackPatterns[0][0]= 0;
   view.hero.hitCount= revives;
   view.saveProgress();
  }
 }

 /** A billing service that answers paid: set only by these tests. */
 private static SmsBilling paid() {
  return new SmsBilling() {
   @Override
   public void pay(String productCode, String channelCode, String areaCode, String operatorCode, int priceYuan,
     PaymentCallback callback) {
    callback.onPaymentResult(true);
   }
  };
 }

 /** Walks with the held key toward the town NPC of that type until it is in reach, the dialogs on the way answered. */
 private static void walkTo(GameView view, int type) {
  Character player= view.world.characters[0][0];
  while(type != view.enemyManager.nearestNpcType) {
   Emulator.play("gameplay on the way to NPC " + type, () -> 2 == view.state && 0 == view.hero.state);
   int key= player.state[11] < view.enemyManager.npcTable[type][0] ? Emulator.RIGHT : Emulator.LEFT;
   view.keyPressed(key);
   try {
    Emulator.await("NPC " + type + " from x " + player.state[11], () -> type == view.enemyManager.nearestNpcType || 2 != view.state);
   } finally {
    view.keyReleased(key);
   }
  }
  Emulator.await("the player to stop", () -> 0 == player.state[1]);
 }

 /** Bought or not, per product: column 0 of attackPatterns. */
 private static short[] bought(GameView view) {
  short[] bought= new short[view.hero.attackPatterns.length];
  for(int i= 0; i < bought.length; i++) {
   bought[i]= view.hero.attackPatterns[i][0];
  }
  return bought;
 }

 /** Opens the stage select as the end of a level does (nextLevel -1) and confirms the first stage. */
 private static void confirmAtStageSelect(GameView view) {
  view.nextLevel= -1;
  view.fadingIn= false;
  view.state= 5;
  Emulator.await("the stage select", () -> 28 == view.hero.state);
  for(int i= 0; i < 4; i++) {
   Emulator.key(Emulator.UP);
  }
  Emulator.key(Emulator.FIRE);
 }

}
