import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of the same size side by side in one image, each drawn with its bottom centre at the
 * given point.
 */
public final class AnimSprite {

    public int frameCount;
    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    private int currentFrame = 0;

    public AnimSprite(String path, int frameCount, int frameWidth, int frameHeight) {
        this.image = GameUtil.loadImage(path);
        this.frameCount = frameCount;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void drawFrame(int frame, Graphics g, int x, int y) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the current frame and moves on to the next, wrapping.
     */
    public void draw(Graphics g, int x, int y) {
        drawFrame(currentFrame, g, x, y);
        currentFrame = (currentFrame + 1) % frameCount;
    }
}
