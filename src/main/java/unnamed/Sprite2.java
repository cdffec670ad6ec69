/*
 * Holds a sprite's position, motion, state flags and animation data, and draws one animation frame
 * from tile parts. Each animFrames entry holds a left box, a right box, then the parts. drawParts
 * walks the parts, and drawTile looks up each tile's source rectangle, culls it and draws it
 * through a Hitbox view, mirroring it when the sprite faces left. updateLeftBox and updateRightBox
 * turn the frame's box offsets into world coordinates around the origin.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite2 {
    public byte[][][] animSequences;
    public Image[] tileImages;
    public short[][] tileInfo;    // [tileRef] = {imgIdx,x,y,w,h} or {x,y,w,h}
    public short[][][] animFrames;    // [anim][0]=left box, [1]=right box, [2..]=parts {tileRef,transform,offX,offY}
    public int originX;
    public int originY;
    public int altitude;
    public int scrollX;
    public int velocityX;
    public int velocityY;
    public int jumpStartX;
    public int jumpStartAltitude;
    public int jumpDistance;
    public int jumpHeight;
    public int jumpTick;
    public int jumpDuration;
    public int animIndex;
    public int animTick;
    public boolean visible;
    public int leftBoxX1;
    public int leftBoxY1;
    public int leftBoxX2;
    public int leftBoxY2;
    public int hitDepth;
    public int rightBoxX1;
    public int rightBoxY1;
    public int rightBoxX2;
    public int rightBoxY2;
    public int hitRadius;
    public byte stateId;
    public boolean dead;
    public byte kind;
    public byte prevKind;
    public boolean shielded;
    public boolean flying;
    public boolean invincible;
    public byte layer;
    public byte variant;
    public byte phase;
    public byte[] frameSequence;
    public byte row;
    public byte col;
    public boolean mirrored;
    public boolean onGround;
    public boolean facingRight;
    public boolean hasLeftBox;
    public boolean hasRightBox;
    public byte category;

    public final void drawTile(Hitbox view, int tileRef, int transform, int baseX, int offsetX, int drawY, boolean faceRight) {
        short imgIdx;
        short srcX;
        short srcY;
        short tw;
        short th;
        // A five-entry tile row names its image; a four-entry row always uses image 0.
        if (tileInfo[tileRef].length == 5) {
            imgIdx = tileInfo[tileRef][0];
            srcX = tileInfo[tileRef][1];
            srcY = tileInfo[tileRef][2];
            tw = tileInfo[tileRef][3];
            th = tileInfo[tileRef][4];
        } else {
            imgIdx = 0;
            srcX = tileInfo[tileRef][0];
            srcY = tileInfo[tileRef][1];
            tw = tileInfo[tileRef][2];
            th = tileInfo[tileRef][3];
        }

        // While mirrored, tiles from images 0 and 1 are skipped.
        if (mirrored && (imgIdx == 0 || imgIdx == 1)) {
            imgIdx = -1;
        }

        if (imgIdx < 0) {
            return;
        }

        if (faceRight) {
            // Each tile is drawn only if overlapsAt reports it overlapping the view.
            if (view.overlapsAt(baseX + offsetX, drawY, tw, th, transform)) {
                view.sprite.drawRegion(tileImages[imgIdx], srcX, srcY, tw, th, transform, view.localX(baseX + offsetX), view.localY(drawY));
            }
        } else if (transform < 4) {
            // facing left: mirror the offset and flip the transform
            if (view.overlapsAt(baseX - offsetX, drawY, tw, th, transform ^ 2)) {
                view.sprite.drawRegion(tileImages[imgIdx], srcX, srcY, tw, th, transform ^ 2, view.localX(baseX - offsetX), view.localY(drawY));
            }
        } else if (view.overlapsAt(baseX - offsetX, drawY, tw, th, transform ^ 1)) {
            view.sprite.drawRegion(tileImages[imgIdx], srcX, srcY, tw, th, transform ^ 1, view.localX(baseX - offsetX), view.localY(drawY));
        }
    }

    public final void drawParts(Hitbox view) {
        for (int i = 2; i < animFrames[animIndex].length; ++i) {
            // Part offsets are relative to the origin, and altitude is subtracted so an airborne
            // sprite draws higher.
            drawTile(view, animFrames[animIndex][i][0], animFrames[animIndex][i][1], originX, animFrames[animIndex][i][2], originY + animFrames[animIndex][i][3] - altitude, facingRight);
        }
    }

    public final void updateLeftBox() {
        // An animIndex of -1 is turned into 1; anything below -1 yields no box.
        if (animIndex >= -1) {
            animIndex = Math.abs(animIndex);
            // An all-zero box means the frame has none.
            if (animFrames[animIndex][0][0] != 0 || animFrames[animIndex][0][1] != 0 || animFrames[animIndex][0][2] != 0 || animFrames[animIndex][0][3] != 0) {
                if (facingRight) {
                    leftBoxX1 = originX + animFrames[animIndex][0][0];
                    leftBoxX2 = originX + animFrames[animIndex][0][2];
                } else {
                    // Facing left mirrors the X offsets and swaps them, so X1 stays at most X2.
                    // For example, offsets -10 to 20 at origin 100 become 80 to 110.
                    leftBoxX1 = originX - animFrames[animIndex][0][2];
                    leftBoxX2 = originX - animFrames[animIndex][0][0];
                }
                leftBoxY1 = animFrames[animIndex][0][1] + originY;
                leftBoxY2 = animFrames[animIndex][0][3] + originY;
                hasLeftBox = true;
            } else {
                hasLeftBox = false;
            }
        } else {
            hasLeftBox = false;
        }
        // A missing box is zeroed.
        if (!hasLeftBox) { leftBoxX1 = 0; leftBoxX2 = 0; leftBoxY2 = 0; leftBoxY1 = 0; }
    }

    public final void updateRightBox() {
        if (animIndex >= -1) {
            animIndex = Math.abs(animIndex);
            if (animFrames[animIndex][1][0] != 0 || animFrames[animIndex][1][1] != 0 || animFrames[animIndex][1][2] != 0 || animFrames[animIndex][1][3] != 0) {
                if (facingRight) {
                    rightBoxX1 = originX + animFrames[animIndex][1][0];
                    rightBoxX2 = originX + animFrames[animIndex][1][2];
                } else {
                    rightBoxX1 = originX - animFrames[animIndex][1][2];
                    rightBoxX2 = originX - animFrames[animIndex][1][0];
                }
                rightBoxY1 = animFrames[animIndex][1][1] + originY;
                rightBoxY2 = animFrames[animIndex][1][3] + originY;
                hasRightBox = true;
                return;
            }
        }
        // Unlike the left box, a missing right box keeps its old coordinates, so callers should
        // check hasRightBox.
        hasRightBox = false;
    }
}
