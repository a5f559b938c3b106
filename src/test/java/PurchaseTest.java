import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The purchase screen with the SMS billing stand-in, which answers "not paid", and with a paid
 * answer that only this test gives.
 */
class PurchaseTest {

 @Test
 void unpaidAnswerGrantsNothingAndTheStagesStayLocked() {
  GameView view= Emulator.playing();
  short[] bought= bought(view);
  int revives= view.hero.hitCount;
  confirmAtStageSelect(view);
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

  // Saved and continued, the licence is still not bought.
  view.saveProgress();
  GameView next= Emulator.restart();
  Emulator.play("the title", () -> 5 == next.hero.state);
  Emulator.key(Emulator.RIGHT);
  Emulator.play("gameplay", () -> 2 == next.state && 0 == next.hero.state);
  assertArrayEquals(bought, bought(next));
  confirmAtStageSelect(next);
  assertEquals(9, next.hero.shopY, "the licence notice again");
  Emulator.key(Emulator.RIGHT_SOFT);
 }

 @Test
 void paidAnswerGrantsTheChosenProductOnly() {
  GameView view= Emulator.playing();
  short[] bought= bought(view);
  int revives= view.hero.hitCount;
  view.hero.billing= new SmsBilling() {
   @Override
   public void pay(String productCode, String channelCode, String areaCode, String operatorCode, int priceYuan,
     PaymentCallback callback) {
    callback.onPaymentResult(true);
   }
  };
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

   // The stage select now lets the player go: a stage loads.
   Emulator.await("gameplay", () -> 2 == view.state && 0 == view.hero.state);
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
