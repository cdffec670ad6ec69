package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A StoryScene actor: plays animSequences like Jumper, walks to a target, and shows an
 * emote from the scene's face data above its head.
 */
public final class Player extends Sprite2 {

    public byte roleId;
    public byte nextState;
    public byte moveState;    // 0 loop, 1 walk to target then nextState, 3 play once then nextState, 4 play once then hide
    public int stepX;
    public int stepY;
    public int targetX;
    public int targetY;
    public int drawLayer;
    private GameScreen game;
    private byte emoteMode;    // 0 none, 1 or 2 the face set
    private byte emoteId;
    private int emoteTick;

    public Player(GameScreen game) {
        this.game = game;
    }

    public final void startSequence(byte state) {
        stateId = state;
        animTick = 0;
        animIndex = animSequences[stateId][0][0];
        updateLeftBox();
        updateRightBox();
    }

    public final void stopMove() {
        moveState = 0;
        altitude = 0;
    }

    // Shows emote id of face set mode (faceSpec row (mode - 1) * 10 + id); mode 0 hides it.
    public final void showEmote(byte mode, byte id) {
        emoteMode = mode;
        emoteId = id;
        emoteTick = 0;
    }

    /**
     * Runs for hidden actors too. A walk steps toward the target without turning; a sequence
     * played once goes on to nextState (and with moveState 4 hides the actor).
     */
    public final void update() {
        if (moveState == 1) {
            // The clamp moves at most stepX a tick and never overshoots. With stepX 4 and 10 to
            // go, the steps are 4, 4, 2. A zero step on an axis still short of its target never
            // arrives.
            originX += Math.max(-stepX, Math.min(stepX, targetX - originX));
            originY += Math.max(-stepY, Math.min(stepY, targetY - originY));
            if (originX == targetX && originY == targetY) {
                moveState = 0;
                startSequence(nextState);
            }
        }
        // A dead actor keeps its frame but still walks and updates its boxes.
        if (!dead) {
            // The wrap comes before the read, so a finished sequence restarts at step 0, or with
            // moveState 3 or 4 switches to nextState.
            if (animTick >= animSequences[stateId].length) {
                if (moveState == 4) {
                    visible = false;
                }
                if (moveState >= 3) {
                    moveState = 0;
                    // animTick is reset just below, so the new sequence shows its first step on
                    // this same tick.
                    stateId = nextState;
                }
                animTick = 0;
            }
            byte[] step = animSequences[stateId][animTick++];
            animIndex = step[0];
            if (step.length >= 2) {
                originX += facingRight ? step[1] : -step[1];
            }
            if (step.length >= 3) {
                altitude -= step[2];
            }
        }
        updateLeftBox();
        updateRightBox();
        // This counts even with no emote shown; showEmote resets it to 0.
        emoteTick++;
    }

    public final void draw(Hitbox view) {
        if (!visible) {
            return;
        }
        drawParts(view);
        StoryScene scene = game.storyScene;
        if (emoteMode > 0 && scene.faceImages != null) {
            byte[][] seq = scene.faceSpec[(emoteMode - 1) * 10 + emoteId];
            // Past its last step an emote holds on its last frame.
            short[][] frame = scene.faceFrameList[seq[Math.min(emoteTick, seq.length - 1)][0]];
            // drawTile reads this sprite's tiles, so the face tiles stand in for the draw.
            short[][] info = tileInfo;
            Image[] imgs = tileImages;
            tileInfo = scene.faceMesh;
            tileImages = scene.faceImages;
            // Rows 0 and 1 of a face frame are not drawn; tiles start at row 2.
            for (int i = 2; i < frame.length; i++) {
                // Placed from the top of the body box, lifted by the altitude, so the emote
                // follows a jump.
                drawTile(view, frame[i][0], frame[i][1], originX, frame[i][2], leftBoxY1 - altitude + frame[i][3], true);
            }
            // Restored, or the actor's next draw would use the face tiles.
            tileInfo = info;
            tileImages = imgs;
        }
    }
}
