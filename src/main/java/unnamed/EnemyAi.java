/*
 * Drives one Hero against an opponent with a small state machine that update runs each tick. In
 * state 0 decideMove picks a random move. State 1 waits in arrived until a single jump, drop or
 * sideways move reaches its target. States 2 and 3 chase the opponent's tile and Y, then return to
 * where the chase began. Every move only sets actor.velocityX and velocityY, and progress is read
 * back from the actor's position on later ticks. setup derives the speeds, and spawnTable must be
 * filled in from outside before the first decision.
 */
package unnamed;

public final class EnemyAi {

	private Hero actor;
	private Hero opponent;
	
	/**
	 * 0 means deciding, 1 means a single move is under way, 2 means chasing out, and 3 means
	 * returning; any other value is reset by update.
	 */
	private byte aiState;
	
	/**
	 * Picks the arrival test in arrived: 0 waits for rising to targetY, 1 for falling to targetY,
	 * 2 for going left to targetTile, 3 for going right.
	 */
	private byte moveType;
	/**
	 * Tile indexes and Y positions at each end of a move; a chase swaps start and target when it
	 * turns back.
	 */
	private int startTile;
	private int startY;
	private int targetTile;
	private int targetY;

	private int speed;		
	private int fastRight;
	private int fastLeft;
	private int jumpSpeed;
	private int dropSpeed;
	private int runRight;
	private int runLeft;
	private int brakeJump;
	private int brakeDrop;

	private GameScreen game;
	
	public short[][] spawnTable;	
	private byte tileReached;
	private byte yReached;
	
	public EnemyAi(Hero actor, Hero opponent, GameScreen game) {
		this.actor = actor;
		this.opponent = opponent;
		this.game = game;
	}
	
	/**
	 * Example: speed 4 and jumpSpeed 6 give fastRight and runRight 10, fastLeft and runLeft -2,
	 * and 3 for each halved speed; halves are integer, so jumpSpeed 5 gives 2.
	 */
	public final void setup(int speed, int jumpSpeed) {
		this.speed = speed;
		
		fastRight = speed + jumpSpeed;
		fastLeft = speed - jumpSpeed;
		// The field keeps only half of the argument; the full value is used only in the horizontal
		// sums above.
		this.jumpSpeed = jumpSpeed/2;
		dropSpeed = jumpSpeed/2;
        
        runRight = speed + jumpSpeed;
        runLeft = speed - jumpSpeed;
        brakeJump = jumpSpeed/2;
        brakeDrop = jumpSpeed/2;        
		
		// resetAi reads speed, so it must run after the assignments.
		resetAi();
	}
	
	/**
	 * Acts only when both heroes are on the ground and neither is defeated. spawnTable[0] holds
	 * percent weights for jump and chase. spawnTable[1] holds the weights for the four jump kinds.
	 * spawnTable[2] holds min/max pairs for each kind.
	 */
	private void decideMove() {		
		if (!actor.onGround || !opponent.onGround || actor.defeated || opponent.defeated) {
			return;
		}
		// Resetting first means a roll that picks no move leaves the actor in state 0 at base
		// velocity.
		resetAi();
		// The roll is 0..99; with weights 30 and 50 in spawnTable[0], 0-29 jumps, 30-79 chases,
		// and 80-99 resets.
		int value = GameUtil.randomInt(100);
		// jump
		if (value < spawnTable[0][0]) {
			value = GameUtil.randomInt(100);
			if (value < spawnTable[1][0]) {			
				// jump over
				actor.velocityX = speed;
				// Negative Y velocity raises the actor toward a targetY above originY, which
				// arrived case 0 checks with <=.
				actor.velocityY = -jumpSpeed;
				targetY = actor.originY - GameUtil.randomRange(spawnTable[2][0], spawnTable[2][1]);
				targetY = game.battleLayer.clampY(targetY);
				moveType = 0;
				aiState = 1;
			} else if (value < spawnTable[1][0] + spawnTable[1][1]) {
				// jump drop
				actor.velocityX = speed;
				actor.velocityY = dropSpeed;
				targetY = actor.originY + GameUtil.randomRange(spawnTable[2][2], spawnTable[2][3]);
				targetY = game.battleLayer.clampY(targetY);
				moveType = 1;
				aiState = 1;
			} else if (value < spawnTable[1][0] + spawnTable[1][1] + spawnTable[1][2]) {
				// move left
				actor.velocityY = 0;
				actor.velocityX = fastLeft;
				startTile = game.engine.tileMap.tileIndexAt(actor.originX);
				targetTile = startTile - GameUtil.randomRange(spawnTable[2][4], spawnTable[2][5]);
				// A target at or left of tile 0 is pulled to tile 1.
				if (targetTile <= 0) {
					targetTile = 1;
				}
				moveType = 2;
				aiState = 1;
				// From tile 0 or 1 there is no room to move left, so the move just set up is
				// cancelled.
				if (startTile <= 1) {
					resetAi();
				}
			} else if (value < spawnTable[1][0] + spawnTable[1][1] + spawnTable[1][2] + spawnTable[1][3]) {
				// move right
				actor.velocityY = 0;
				actor.velocityX = fastRight;
				startTile = game.engine.tileMap.tileIndexAt(actor.originX);
				targetTile = startTile + GameUtil.randomRange(spawnTable[2][6], spawnTable[2][7]);
				// With viewTiles 10 the target is capped at 9, and a start at tile 9 or beyond
				// cancels the move.
				if (targetTile >= game.engine.tileMap.viewTiles) {
					targetTile = game.engine.tileMap.viewTiles - 1;
				}
				moveType = 3;
				aiState = 1;
				if (startTile >= game.engine.tileMap.viewTiles - 1) {
					resetAi();
				}
			} else {
				resetAi();
			}
			return;
		} else if (value < spawnTable[0][0] + spawnTable[0][1]) {
			// chase 
			startTile = game.engine.tileMap.tileIndexAt(actor.originX);
			startY = actor.originY;
			targetTile = game.engine.tileMap.tileIndexAt(opponent.originX);
			targetY = opponent.originY;
			targetY = game.battleLayer.clampY(targetY);
			aiState = 2;
			return;
		}
		resetAi();
	}
	
	/**
	 * Each tick forces facing right and state 1, then three position checks can override the AI
	 * before the state switch runs.
	 */
	public final void update() {
		actor.facingRight = true;
		if (actor.kind != 1) {
			actor.setState((byte)1);
		}
		// A frozen actor spawns an effect and runs right with its plan dropped.
		if (actor.frozen) {
			game.engine.spawnEffect((byte)2, actor.exitX, actor.targetX);
			resetAi();
			actor.velocityX = runRight;
			return;
		}
		// A negative tile index means the actor is left of the view, so it runs right.
		if (game.engine.tileMap.tileIndexAt(actor.originX) < 0) {
			resetAi();
			actor.velocityX = runRight;
			return;
		}
		// Example with totalTiles 40 and viewTiles 10: while scrollTile is below 30, an actor past
		// tile 10 is pushed left at -10.
		if (game.engine.tileMap.scrollTile < game.engine.tileMap.totalTiles - game.engine.tileMap.viewTiles) {
			if (game.engine.tileMap.tileIndexAt(actor.originX) > game.engine.tileMap.viewTiles) {
				resetAi();
				actor.velocityX = -10;
				return;
			}
		}
		switch (aiState) {
			case 0:
				decideMove();
				break;
			case 1:
				arrived();
				break;
			case 2:
			case 3:
				followOpponent();
				break;
			default:
				resetAi();
				break;
		}
	}
	
	/**
	 * Vertical moves snap originY onto targetY on arrival so an overshoot does not carry over;
	 * horizontal moves are not snapped.
	 */
	private void arrived() {		
		switch (moveType) {
			case 0:
				if (actor.originY <= targetY) {
					resetAi();
					actor.originY = targetY;
				}
				break;
			case 1:
				if (actor.originY >= targetY) {
					resetAi();
					actor.originY = targetY;
				}
				break;
			case 2:
				if (game.engine.tileMap.tileIndexAt(actor.originX) <= targetTile) {
					resetAi();
				}
				break;
			case 3:
				if (game.engine.tileMap.tileIndexAt(actor.originX) >= targetTile) {
					resetAi();
				}
				break;
		}		
	}
	
	/**
	 * The turn check runs first so this tick's velocity already uses swapped targets.
	 */
	private void followOpponent() {		
		checkTurn();
		applyVelocity();
	}
	
	private void checkTurn() {		
		tileReached = 0;
		yReached = 0;
		
		// Each axis counts as reached by the direction from start to target; when startY equals
		// targetY, originY >= targetY counts.
		if (startY > targetY) {
			if (actor.originY <= targetY) {
				yReached = 1;
			} 
		} else {
			if (actor.originY >= targetY) {
				yReached = 1;
			}
		}
		if (startTile > targetTile) {
			if (game.engine.tileMap.tileIndexAt(actor.originX) <= targetTile) {
				tileReached = 1;
			}
		} else {
			if (game.engine.tileMap.tileIndexAt(actor.originX) >= targetTile) {
				tileReached = 1;
			}
		}
		// Both axes must be reached. Example: start tile 2 at Y 80 with the opponent at tile 6, Y
		// 60 moves right and up until tile >= 6 and Y <= 60, then heads back to tile 2, Y 80 in
		// state 3.
		if (tileReached * yReached > 0) {
			if (aiState == 2) {
				targetTile = startTile;
				targetY = startY;
				startTile = game.engine.tileMap.tileIndexAt(actor.originX);
				startY = actor.originY;
				aiState = 3;
			} else {
				resetAi();
			}
		}
	}
	
	private void applyVelocity() {		
		if (aiState == 2 || aiState == 3) {
			// Vertical speed is brakeJump up or brakeDrop down until targetY is reached, then
			// zero.
			if (startY >= targetY) {
				if (actor.originY <= targetY) {
					actor.velocityY = 0;
				} else {
					actor.velocityY = -brakeJump;
				}
			} else if (startY <= targetY) {
				if (actor.originY >= targetY) {
					actor.velocityY = 0;
				} else {
					actor.velocityY = brakeDrop;
				}
			}
			
			// Equal tiles satisfy the first test, so the actor runs left.
			if (startTile >= targetTile) {
				actor.velocityX = runLeft;
			} else if (startTile <= targetTile) {
				actor.velocityX = runRight;
			} else {
				actor.velocityX = speed;
			}
		} else {
			resetAi();
		}
	}
	
	/**
	 * Returns to deciding at base horizontal velocity with no vertical motion.
	 */
	private void resetAi() {		
		aiState = 0;
		actor.velocityX = speed;
		actor.velocityY = 0;
		if (actor.kind != 1) {
			actor.setState((byte)1);
		}
	}
}
