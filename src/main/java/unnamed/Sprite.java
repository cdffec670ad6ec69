package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The renderer: draws images on the Graphics of the current paint. Transforms 0-7 are MIDP's
 * Sprite.TRANS_* numbers, the same ones Hitbox.overlapsAt takes.
 */
public final class Sprite {
    public Graphics graphics;
    private Hitbox camera;
    // The anchor of each transform: the corner that Hitbox.overlapsAt puts at x, y.
    private final int[] anchors = {Graphics.TOP | Graphics.LEFT, Graphics.LEFT | Graphics.BOTTOM, Graphics.TOP | Graphics.RIGHT,
            Graphics.RIGHT | Graphics.BOTTOM, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.LEFT | Graphics.BOTTOM,
            Graphics.RIGHT | Graphics.BOTTOM};

    public Sprite(Hitbox camera) {
        this.camera = camera;
    }

    public final void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        // The anchor follows the transform, so the same corner lands at x, y whatever the
        // rotation. With no Graphics or no image nothing is drawn.
        if (graphics != null && img != null) { graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchors[transform]); }
    }

    public final void drawImageAt(Image img, int x, int y, int transform, int anchor) {
        // This takes map coordinates and shifts them by the camera; drawFrame and drawRegion take
        // screen coordinates.
        drawFrame(img, camera.localX(x), camera.localY(y), transform, anchor);
    }

    public final void drawFrame(Image img, int x, int y, int transform, int anchor) {
        if (graphics != null && img != null) { graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor); }
    }
}
