/**
 * Plain data holder: package-visible fields with defaults and no methods.
 */
public final class Unit
{

    short phase;
    int[] slots = new int[8];
    byte bobOffset;

    boolean bobFalling;
    int kind;
    int amount;

    boolean largeDigits = false;
    boolean flipped = false;
    boolean paused = false;
}
