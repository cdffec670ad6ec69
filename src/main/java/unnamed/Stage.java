package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map, read from /map/<no>.fl (the row count of each of its 5 parts) and /map/<no>.map (the rows,
 * 5 shorts each). Part 0: {width, height}; part 1: the exit layouts (row 0 the walkable band, row 1
 * the door), {x, y, w, h}; parts 2-4: layers 0-2, rectangles {x, y, w, h, colour 0xRGB}.
 */
public final class Stage {
    public byte mapNo;
    public short[] mapSize;
    public short[][] exitLayouts;
    public int totalWidth;
    private short[][][] parts;
    private GameScreen game;

    public final void load(byte no, GameScreen game) {
        this.game = game;
        mapNo = no;
        parts = GameUtil.readShortGrid3(5, 5, "/map/" + no + ".fl", "/map/" + no + ".map");
        // Part 0 is a single row whose first two shorts are width and height.
        mapSize = parts[0][0];
        exitLayouts = parts[1];
        // totalWidth starts as one map; a longer level raises it after load.
        totalWidth = mapSize[0];
    }

    /**
     * The map repeats every mapSize[0] pixels up to totalWidth (a bonus level is 24 maps long). With
     * clear set the screen is blanked first.
     */
    public final void drawLayer(byte layer, boolean clear) {
        Graphics g = game.engine.render.graphics;
        Hitbox cam = game.engine.camera;
        // Clearing uses the fixed 240 by 320 screen size, not the camera size.
        if (clear) { g.setColor(0); g.fillRect(0, 0, 240, 320); }
        // Starts at the repeat boundary at or left of the camera. With width 240 and posX 500,
        // copies at 480 and 720 are drawn, stopping past the camera's right edge or at totalWidth.
        for (int x0 = cam.posX / mapSize[0] * mapSize[0]; x0 < totalWidth && x0 < cam.posX + cam.width; x0 += mapSize[0]) {
            for (int i = 0; i < parts[layer + 2].length; ++i) {
                short[] r = parts[layer + 2][i];
                // Each 4-bit channel is doubled into 8 bits: 0xF80 becomes 0xFF8800.
                g.setColor((r[4] >> 8 & 15) * 0x110000 | (r[4] >> 4 & 15) * 0x1100 | (r[4] & 15) * 0x11);
                g.fillRect(cam.localX(x0 + r[0]), cam.localY(r[1]), r[2], r[3]);
            }
        }
    }

    public final void release() {
        parts = null;
        mapSize = null;
        exitLayouts = null;
    }
}
