/*
 * A sprite that plays its animation without velocity and keeps a hint panel rectangle above its
 * box. The panel bobs one pixel, and drawHint compares the tag's row with game.upgradeTier to draw
 * an image or that row's cost. update advances one frame and recomputes the layout each tick.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PriceTag extends Sprite2 {

	public GameScreen game;
	private byte bobTick;
	public boolean showHint;
	/**
	 * The panel's x, y, width and height; width 101 and height 45 stay fixed, while layout
	 * recomputes x and y.
	 */
	public int[] pos = {0, 0, 101, 45};
	
	public PriceTag(GameScreen game) {	       
       this.game = game;
    }

	/**
	 * Only kind 0 starts an animation; other kinds are only recorded.
	 */
	public final void setState(byte targetKind) {
        this.prevKind = this.kind;
        this.kind = targetKind;
        switch (this.kind) {
        	case 0:
        		startMove((byte) 0);
        		break;
        } 
    }
	
	private void startMove(byte stateId) {
		animTick = 0;
        this.stateId = stateId;
        animIndex = animSequences[Math.abs(this.stateId)][animTick][0];
        layout();
	}

    private void advance() {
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
            } else {
            	setState((byte) 0);
            	advance();
            }
            // bobTick cycles 0..120, and layout uses it for a one-pixel bob.
            if (bobTick < 120) {
            	bobTick++;
            } else {
            	bobTick = 0;
            }
        }
    }

   
    public final void update() {
    	advance();
    	layout();
    }

    private void layout() {
    	updateLeftBox();
    	updateRightBox();
    	hitDepth = 15;
    	hitRadius = 5;
    	// Centres the panel on originX: originX 200 gives pos[0] 150, since 101/2 is 50.
    	pos[0] = originX - pos[2]/2;
    	// The panel's bottom sits 10 pixels below rightBoxY1.
    	pos[1] = rightBoxY1 - pos[3] + 10;
    	// The term alternates 0 and 1 every five ticks, and row shifts the phase: bobTick 7 with
    	// row 2 gives 9/5 = 1, so the panel rises one pixel.
    	pos[1] -= (bobTick + row)/5%2;
    }
    public final void draw(Hitbox vp) {
    	if (onGround) {
    		drawParts(vp);
        	drawHint(vp);
    	}
    }
    
    private void drawHint(Hitbox vp) {
    	// Row 3 draws no hint. Other rows draw when the tier has reached them or they are next:
    	// tier 1 shows rows 0 and 1 with stageImages[1], and row 2 with its cost from
    	// upgradeCosts.
    	if (row != 3) {
    		if (game.upgradeTier >= row || game.upgradeTier + 1 == row) {
    			game.engine.render.graphics.drawImage(game.engine.stageImages[0], vp.localX(pos[0]), vp.localY(pos[1]), Graphics.TOP | Graphics.LEFT);
        		if (game.upgradeTier >= row) {
        			game.engine.render.graphics.drawImage(game.engine.stageImages[1], vp.localX(pos[0] + pos[2]/2), vp.localY(pos[1] + 17), Graphics.HCENTER | Graphics.VCENTER);
        		} else {
        			game.engine.drawText(game.upgradeCosts[row], vp.localX(pos[0] + pos[2]/2), vp.localY(pos[1] + 17));
        		}
        		if (showHint) {
        			// When showHint is set, red text is drawn just above the panel.
        			game.engine.drawText("按5键购买", vp.localX(pos[0] + pos[2]/2), vp.localY(pos[1]-5), Graphics.HCENTER | Graphics.BASELINE, 0, 0xff0000, true);
        		}
    		}
    	}
    }
}
