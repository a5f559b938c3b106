/*
 * Checks KeyState's static key model. pressKey and releaseKey take raw key codes, updateKeys makes
 * a frame, and wasPressed, isHeld and wasReleased answer for bit masks. Because that state is
 * shared, every test starts from a reset.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyStateTest {

 @BeforeEach
 void clear() {
  // Reset, then one update, so that no hold or one-frame flag left by an earlier test reaches this
  // one.
  KeyState.enabled= true;
  KeyState.resetKeys();
  KeyState.updateKeys();
 }

 @Test
 void pressShowsForOneFrameAndHoldLastsUntilRelease() {
  KeyState.pressKey(53, false);
  KeyState.updateKeys();
  assertTrue(KeyState.wasPressed(32));
  assertTrue(KeyState.isHeld(32));
  // A second frame with no new input clears the press flag but keeps the hold.
  KeyState.updateKeys();
  assertFalse(KeyState.wasPressed(32));
  assertTrue(KeyState.isHeld(32));
  KeyState.releaseKey(53, false);
  KeyState.updateKeys();
  assertTrue(KeyState.wasReleased(32));
  assertFalse(KeyState.isHeld(32));
  KeyState.updateKeys();
  assertFalse(KeyState.wasReleased(32));
 }

 @Test
 void combinedMasksAnswerForEachOfTheirKeys() {
  int[][] keysAndMasks= {
   {-5, 327712}, {53, 327712}, {-6, 327712}, {-7, 131072},
   {-1, 4100}, {50, 4100}, {-2, 8448}, {56, 8448},
   {-3, 16400}, {52, 16400}, {-4, 32832}, {54, 32832}};
  for(int[] km : keysAndMasks) {
   KeyState.pressKey(km[0], false);
   KeyState.updateKeys();
   assertTrue(KeyState.wasPressed(km[1]), "key " + km[0]);
   KeyState.releaseKey(km[0], false);
   KeyState.updateKeys();
  }
  // Key 48 is in none of the masks above, so even their union stays false.
  KeyState.pressKey(48, false);
  KeyState.updateKeys();
  assertFalse(KeyState.wasPressed(327712 | 131072 | 4100 | 8448 | 16400 | 32832));
 }

 @Test
 void disabledInputIsDroppedAndClearKeyMapsOnlyWhenInverted() {
  KeyState.enabled= false;
  KeyState.pressKey(53, false);
  KeyState.updateKeys();
  assertFalse(KeyState.isHeld(32));
  KeyState.enabled= true;
  KeyState.pressKey(-11, false);
  KeyState.updateKeys();
  assertFalse(KeyState.wasPressed(131072));
  KeyState.pressKey(-11, true);
  KeyState.updateKeys();
  assertTrue(KeyState.wasPressed(131072));
 }

}
