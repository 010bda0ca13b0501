import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut in frames of frameW x frameH, row by row.
 */
public class SpriteSheet {

    private Image image;
    private int frameW;
    private int frameH;

    public SpriteSheet(Image image, int frameW, int frameH) {
        this.image = image;
        this.frameW = frameW;
        this.frameH = frameH;
    }

    public int frameCount() {
        return (image.getWidth() / frameW) * (image.getHeight() / frameH);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        drawAnchored(g, x, y, frame, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnchored(Graphics g, int x, int y, int frame, int anchor) {
        int columns = image.getWidth() / frameW;

        g.drawRegion(image, (frame % columns) * frameW, (frame / columns) * frameH, frameW, frameH, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws a bar of the given width: frame 0 left cap, frame 2 right cap and
     * frame 1 repeated between.
     */
    public void drawStretched(Graphics g, int x, int y, int width) {
        int right = x + width - frameW;

        for (int i = x + frameW; i < right; i += frameW) {
            drawFrame(g, i < right - frameW ? i : right - frameW, y, 1);
        }

        drawFrame(g, x, y, 0);
        drawFrame(g, right, y, 2);
    }
}
