package unnamed;

/**
 * One of a Hero's effect slots: a shot that plays its owner's sequence 18 + type once, one frame a
 * tick, after delayTicks ticks of delay, and then frees the slot. Its left box is what it hits with.
 */
public final class PartyLayer extends Sprite2
{
    public boolean active;
    public int delayTicks;

    public PartyLayer()
    {
    }

    public final void initFrom(Hero owner)
    {
        tileImages = owner.tileImages;
        tileInfo = owner.tileInfo;
        animFrames = owner.animFrames;
        animSequences = owner.animSequences;
        active = false;
        visible = false;
    }

    /**
     * y is the ground depth and z the height above it; startTick is the tick the sequence starts at.
     */
    public final void spawn(byte type, byte startTick, int x, int y, int z, boolean right)
    {
        // Shot type 0 plays sequence 18, type 1 plays 19, and so on.
        stateId = (byte) (18 + type);
        animTick = startTick;
        originX = x;
        originY = y;
        altitude = z;
        facingRight = right;
        hitDepth = 15;
        hitRadius = 5;
        // spawn leaves active as it is, so the caller must set it or update does nothing.
        animIndex = animSequences[stateId][animTick][0];
        updateLeftBox();
        updateRightBox();
    }

    public final void update()
    {
        if (!active)
        {
            return;
        }
        if (delayTicks > 0)
        {
            delayTicks--;
            // Visibility comes on only on the tick the delay runs out, and that tick does not
            // advance the sequence.
            visible = delayTicks <= 0;
            return;
        }
        // The end is checked before stepping, so the last frame stays shown for one tick before
        // the slot frees.
        if (animTick >= animSequences[stateId].length)
        {
            active = false;
            visible = false;
            return;
        }
        // Each step is [frame, dx, dz] like Jumper's: dx along the facing, dz lowers the height.
        byte[] step = animSequences[stateId][animTick++];
        animIndex = step[0];
        if (step.length >= 2)
        {
            originX += facingRight ? step[1] : -step[1];
        }
        if (step.length >= 3)
        {
            altitude -= step[2];
        }
        updateLeftBox();
        updateRightBox();
    }

    public final void draw(Hitbox view)
    {
        if (active && visible)
        {
            drawParts(view);
        }
    }
}
