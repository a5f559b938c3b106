import javax.microedition.lcdui.Image;


/**
 * Offsets and timer start at zero; image and frameData start null.
 */
public final class Sprite {
    GameView owner;
    Image image;
    int[] frameData;
    int frameIndex;
    int offsetX = 0;
    int offsetY = 0;
    int timer = 0;

    public Sprite(GameView owner) {
        this.owner = owner;
    }
}
