public final class Unit
{

    short speed;
    /**
     * slots starts as eight zeros, and the three flags below start false.
     */
    int[] slots = new int[8];
    byte level;

    boolean active;
    int health;
    int score;

    boolean visible = false;
    boolean flipped = false;
    boolean paused = false;
}
