/*
 * update drives the sprite: while running is true it plays one frame through stepMove and
 * refreshes the hit boxes. When a sequence ends, stepMove restarts the current kind through
 * setState and plays the new first frame in the same tick. For kind 1, applyInertia moves the
 * origin after each frame and drops to kind 0 once both velocities reach zero. draw shows the
 * parts only while onGround.
 */
package unnamed;

/**
 * Sprite whose motion comes from per-frame animSequences entries; kind 1 also glides on
 * velocityX/velocityY, which friction decays.
 */
public final class Jumper extends Sprite2 {

	public boolean running;
	/**
	 * Subtracted from velocityX each tick toward zero; velocityY loses half of it.
	 */
	public int friction;
	public int pendingCount;
	
	public Jumper(GameScreen game) {
    }

	/**
	 * The previous kind is saved in prevKind before it is replaced. Shield, flight and invincibility
	 * flags are always cleared on any state change.
	 */
	public final void setState(byte targetKind) {
        this.prevKind = this.kind;
        this.kind = targetKind;
        this.shielded = false;
        this.flying = false;
        this.invincible = false;
        switch (this.kind) {
        	case 0:
        		velocityX = 0;
        		velocityY = 0;
        		startMove((byte) 0);
        		break;
        	case 1:
        		// An unfinished state-1 sequence keeps playing, so repeated calls with kind 1 do
        		// not restart it.
        		if (stateId == 1 && animTick != animSequences[Math.abs(stateId)].length) {
        			break;
        		}
        		startMove((byte) 1);
        		break;
        } 
    }
	
	private void startMove(byte stateId) {
		animTick = 0;
        this.stateId = stateId;
        // The first frame's image shows at once, and reset refreshes the boxes for it.
        animIndex = animSequences[Math.abs(this.stateId)][animTick][0];
        reset();
	}

    /**
     * Each tick plays one frame: column 0 is the image, optional column 1 moves originX toward
     * facing, optional column 2 lowers altitude.
     */
    private void stepMove() {
        if (!dead) {
            if (animTick < animSequences[stateId].length) {
                animIndex = animSequences[Math.abs(stateId)][animTick][0];
                if (animSequences[stateId][animTick].length >= 2) {
                	if (facingRight) {
                        originX += animSequences[stateId][animTick][1];
                    } else {
                        originX -= animSequences[stateId][animTick][1];
                    }
                }
                if (animSequences[stateId][animTick].length >= 3) {
                    altitude -= animSequences[stateId][animTick][2];
                }
                animTick++;
                applyInertia();
            } else {
            	// Each sequence needs at least one frame, since the restarted sequence is played
            	// immediately by the recursive call.
            	if (kind == 1) {
            		setState((byte) 1);
            	} else {
            		setState((byte) 0);
            	}
            	stepMove();
            }
        }
    }
  
    /**
     * Example: friction 4 takes velocityX 10 to 6, 2, then 0 after clamping -2. velocityY -3 with
     * friction/2 = 2 goes to -1, then 0.
     */
    private void applyInertia() {
    	if (this.kind == 1) {
    		if (velocityX > 0) {
    			velocityX -= friction;
    			if (velocityX < 0) {
    				velocityX = 0;
    			}
    		} else {
    			velocityX += friction;
    			if (velocityX > 0) {
    				velocityX = 0;
    			}
    		}
    		
    		if (velocityY > 0) {
    			velocityY -= friction/2;
    			if (velocityY < 0) {
    				velocityY = 0;
    			}
    		} else {
    			velocityY += friction/2;
    			if (velocityY > 0) {
    				velocityY = 0;
    			}
    		}
    		
    		// Once both are zero, kind 0 starts and its first frame plays this tick, and the zero
    		// move is skipped.
    		if (velocityX == 0 && velocityY == 0) {
    			velocityX = 0;
    			velocityY = 0;
    			setState((byte) 0);
    			stepMove();
    			return;
    		}
    		
    		originX += velocityX;
    		originY += velocityY;
    	}
    }
   
    public final void update() {
		if (running) {
			stepMove();
			reset();
		}
    }

    /**
     * The hit depth and radius are fixed values reapplied after each box refresh.
     */
    public final void reset() {
    	updateLeftBox();
    	updateRightBox();
    	hitDepth = 15;
    	hitRadius = 5;
    }
    public final void draw(Hitbox vp) {
    	if (onGround) {
    		drawParts(vp);
    	}
    }
}
