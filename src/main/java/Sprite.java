import javax.microedition.lcdui.Image;


/**
 * step, stepTick and timer start at zero; image and sceneFlags start null.
 */
public final class Sprite {
    GameView owner;
    Image image;
    int[] sceneFlags;
    int scene;
    int step = 0;
    int stepTick = 0;
    int timer = 0;

    public Sprite(GameView owner) {
        this.owner = owner;
    }
}
