/*
 * Plays the game through the emulator with keys: a new game must reach level 24's first room, and
 * a save made in play, its level rewritten to 1 in the record store, must come back on Continue
 * after a restart with its level, items and scene flags.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** From the start to gameplay, and save and continue, played with keys. */
class GameFlowTest {

 @Test
 void newGameReachesGameplayOnTheTutorialLevel() {
  GameView view= Emulator.newGame();
  assertEquals(24, view.level);
  assertEquals(40, view.camera.curGrid.length, "the level's first room, /31.map");
 }

 @Test
 void continueResumesTheSavedLevelWithTheSavedItems() throws Exception {
  GameView view= Emulator.playing();
  view.world.items[48]= 777;
  view.saveProgress();
  // Slot 529 of the record is the level a continue resumes at: make it level 1.
  RecordStore store= RecordStore.openRecordStore("yiyuzhenmoqu", false);
  byte[] record= store.getRecord(1);
  // ByteBuffer writes big-endian four-byte ints, so slot 529 starts at byte 2116.
  ByteBuffer.wrap(record).putInt(529 * 4, 1);
  store.setRecord(1, record, 0, record.length);
  store.closeRecordStore();

  GameView next= Emulator.restart();
  Emulator.play("the title", () -> 5 == next.hero.state);
  Field cursor= GameScreen.class.getDeclaredField("titleChoice");
  cursor.setAccessible(true);
  // titleChoice is private, so it is read by reflection; play's FIRE on the title then confirms
  // Continue.
  assertEquals(1, cursor.get(next.hero), "the first title after a start stands on Continue");
  Emulator.play("gameplay", () -> 2 == next.state && 0 == next.hero.state);
  assertEquals(1, next.level);
  assertEquals(777, next.world.items[48]);
  // view is the old, replaced view, so its flags are the saved ones that next loaded.
  assertEquals(3, view.cutscene.sceneFlags[0], "the new game's first scene played");
  assertArrayEquals(view.cutscene.sceneFlags, next.cutscene.sceneFlags, "the scene flags");
 }

}
