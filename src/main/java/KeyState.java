/**
 * Input is double-buffered. Events collect between frames, and updateKeys copies them into the
 * last* snapshot the queries read, so answers stay fixed within one frame.
 */
public final class KeyState {

 private static int keysHeld= 0;
 private static int keysPressed= 0;
 private static int keysReleased= 0;
 private static int lastHeld= 0;
 private static int lastPressed= 0;
 private static int lastReleased= 0;
 public static boolean enabled= true;

 public KeyState() {
 }

 // Method that return true if the given key was pressed
 public static final boolean wasPressed(int mask) {
		// mask may combine bits; any one set returns true.
		if((lastPressed & mask) != 0)
			return true;
		else
			return false;
	}
	// Method that return true if the given key was released
	public static final boolean wasReleased(int mask) {
		if((lastReleased & mask) != 0)
			return true;
		else
			return false;
	}
	// Method that return true if the given key is held down
	public static final boolean isHeld(int mask) {
		if((lastHeld & mask) != 0)
			return true;
		else
			return false;
	}
	// Method that is called to pass a key press from the canvas to our class
	public static final void pressKey(int keyCode, boolean inMenu) {
		int key;
		// While disabled, any key event clears pending input instead of recording it.
		if(!enabled) {
			resetKeys();
			return;
		}
		key= keyToMask(keyCode, inMenu);
		keysPressed|= key;
		keysHeld|= key;
	}
	// Method that is called to pass a key releae from the canvas to our class
	public static final void releaseKey(int keyCode, boolean inMenu) {
		int key;
		if(!enabled) {
			resetKeys();
			return;
		}
		key= keyToMask(keyCode, inMenu);
		keysReleased|= key;
		keysHeld&= ~key;
	}
	//Translate key codes to bitfield
	private static final int keyToMask(int keyCode, boolean inMenu) {
		// Several codes share one bit, and unlisted codes give 0 and are ignored. -11 maps only
		// when inMenu is set.
		switch(keyCode) {
			case -22:
			case -7:
			case 22:
				return 131072;
			case -21:
			case -6:
			case 21:
				return 65536;
			case -20:
			case -5:
			case 20:
				return 262144;
			case -11:
				if(inMenu) {
					return 131072;
				}
				return 0;
			case -4:
			case 5:
				return 32768;
			case -3:
			case 2:
				return 16384;
			case -2:
			case 6:
				return 8192;
			case -1:
			case 1:
				return 4096;
			case 35: case 106: return 1024;
			case 42: case 117: return 2048;
			case 48: case 109: return 1;
			case 49: case 114: return 2;
			case 50: case 116: return 4;
			case 51: case 121: return 8;
			case 52: case 102: return 16;
			case 53: case 103: return 32;
			case 54: case 104: return 64;
			case 55: case 118: return 128;
			case 56: case 98: return 256;
			case 57: case 110: return 512;
		}
		return 0;
	}
	// Method that is used to reset our key state variables
	public static final void resetKeys() {
		// The last* snapshot stays until the next updateKeys.
		keysHeld= 0;
		keysPressed= 0;
		keysReleased= 0;
	}
	// Method that we call once per "frame" to update our key state
	public static final void updateKeys() {
		lastPressed= keysPressed;
		lastHeld= keysHeld;
		lastReleased= keysReleased;
		// Pressed and released last one frame, while held persists until a release. A press and
		// release in the same frame both show.
		keysPressed= 0;
		keysReleased= 0;
	}

}
