/*
 * Runs one battle unit per tick as a state machine on kind: 0 idle, 1 moving, 2 a combo step, 4
 * the arc started by startSlide, 5 entered on landing, 6 a death animation whose end marks the
 * unit dead, and 7 a two-part attack. update() is the per-tick entry: it ages the combo window,
 * then updateFrame plays the current animation row by row and, when an animation runs out, picks
 * the next state and recurses so the new animation's first row applies in the same tick. After
 * that come hitboxes, particles, the death and respawn sequence, status effects and the breath
 * effect. Movement comes from animation row offsets, from input-driven or preset velocities while
 * moving, and from the parabolic arc of startSlide or category 0's attack 0. The unit reads and
 * writes shared GameScreen state (bonusLevel, battleLayer, the engine camera, drop and spawn
 * calls), and render draws it afterwards from the same fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Position, facing, animation, box and arc fields used here (originX, kind, stateId,
 * animSequences, rightBoxX1, jumpTick and others) are not declared in this class and come from
 * Sprite2 or above; the unit is driven by calling update once per tick and render afterwards.
 */
public final class Hero extends Sprite2
{
    /**
     * Optional helper: updated at the end of each idle loop and on every moving frame, told to
     * attack after landing from state 5, reset while a status hit lands, and its charging flag
     * switches off the right box.
     */
    public CombatAi combatAi;
    /**
     * Optional; updated only on moving (kind 1) frames, after the position change and combatAi
     * clamping.
     */
    public EnemyAi enemyAi;
    /**
     * Shared screen state read throughout: bonusLevel, battleLayer, engine and camera, plus the
     * drop and spawn calls made after death.
     */
    public GameScreen game;
    /**
     * Particle pool filled by createParticles (5 slots, 9 for category 10); while it is null
     * spawnParticle returns -1 and no particle effects appear.
     */
    public PartyLayer[] effects;
    /**
     * inCombo marks a live combo chain and is set by startComboStep; comboQueued, when true at the
     * return to idle, keeps the chain alive, and it is never set true in this class.
     */
    public boolean inCombo;
    public boolean comboQueued;
    /**
     * Combo step 0 to 4 that setState(2) starts; any other value makes setState(2) start no
     * animation. startComboStep does not change it.
     */
    public byte comboStep;
    /**
     * Ticks spent idle or moving with the chain still live; after it reaches 10 the next such tick
     * ends the chain.
     */
    public byte comboWindow;
    public int maxHp;
    /**
     * Lowered by status effect 3 and clamped at 0 there; nothing in this class raises it or reacts
     * to it reaching 0.
     */
    public int hp;
    public int mana;
    public int maxMana;
    public int strength;
    public int defense;
    public int crit;
    public int luck;
    public int experience;
    public int nextExperience;
    public int hpBar;
    /**
     * With spawns still pending, a defeated unit waits deathDelay ticks after blinking and then
     * calls game.spawnEnemy; it is cleared when no spawns remain.
     */
    public boolean replaceOnDeath;
    /**
     * deathTimer counts up to deathDelay, which updateRespawn sets to 20, before the replacement
     * spawn.
     */
    public int deathDelay;
    public int deathTimer;
    /**
     * Set outside this class; decides whether state 5 leads to death state 6 (or a looping state 5
     * for category 9) and gates updateRespawn, the countdown and the clearing of status effects.
     */
    public boolean defeated;
    /**
     * Set together with dead when the state 6 animation ends, so updateFrame stops and
     * updateRespawn starts blinking.
     */
    public boolean deathFinished;
    /**
     * Starts at 10 when death finishes; each tick it drops by one and visibility follows its
     * parity, shown on odd values and hidden on even ones, so the unit ends hidden at 0.
     */
    private byte blinkTimer;
    public boolean removed;
    public boolean paused;
    /**
     * Direct per-tick speeds used by applyHorizontalMotion while not grounded; grounded units
     * accelerate through applyFriction instead.
     */
    public int walkSpeedX;
    public int walkSpeedY;
    public int dashSpeedX;
    public int dashSpeedY;
    /**
     * Scripted chain of moves: entries below 5 are combo steps, 5 and above are attacks numbered
     * value - 5, so {1, 6} runs combo step 1 and then attack 1. sequenceIndex points at the entry
     * playing now.
     */
    public byte[] sequence;
    public byte sequenceIndex;
    /**
     * Passed with exitX to game.engine.spawnEffect for a defeated boss.
     */
    public byte targetX;
    /**
     * Summons drop with type 1 after death and keep their right box during combo steps only while
     * the battle layer's attack data is active.
     */
    public boolean isSummon;
    /**
     * Attack progress: -1 after performAttack; for category 0 attack 0, phase 0 is the rise, 1 the
     * body, 2 the hover at the top, 3 the descent and 4 the landing, set by startAttack,
     * updateFrame and updateSmoothMove.
     */
    public byte attackPhase;
    /**
     * Ticks to hold a looping part of an attack: the body loop of attack 1 in updateMovement and
     * the hover of attack 0 in updateSmoothMove.
     */
    public int holdTicks;
    /**
     * Nonzero picks battleLayer.frameIds[frameOverride - 1] in render instead of the parts
     * drawing; updateFrame resets it to 0 whenever altitude is 0 or less.
     */
    public byte frameOverride;
    /**
     * Index 1 scales attack 0's hold through game.skillHoldB and index 2 scales attack 1's through
     * game.skillHoldA; category 0 attacks 0 and 1 read it.
     */
    public byte[] skillLevels;
    public boolean highlighted;
    /**
     * -1 means no effect; updateStatus and render act on the values 5 and 3.
     */
    public byte statusEffect = -1;
    /**
     * For effect 3: charges left, the 0 to 20 tick counter between damage ticks, base damage per
     * hit, and a flag that is on from the damage tick until the counter reaches 5. For effect 5,
     * statusTimer holds the remaining stun ticks.
     */
    public byte statusCharges;
    public byte statusTimer;
    public int statusDamage;
    public boolean statusHit;
    /**
     * Chooses the movement model in applyHorizontalMotion (acceleration and halving when true,
     * fixed walk speeds when false) and gates the combo reset in resetIdleState and the breath
     * effect.
     */
    public boolean grounded;
    /**
     * Input codes: horizontal 0 none, 3 toward smaller x, 4 toward larger x; vertical 0 none, 1
     * toward smaller y, 2 toward larger y.
     */
    public byte horizontalInput;
    public byte verticalInput;
    /**
     * Nonzero stretches the left box over the whole camera view in updateHitboxes; setState(0)
     * clears it.
     */
    public byte reviveFlag;
    /**
     * Bonus-level speeds: horizontal speed is baseSpeed, plus or minus speedBoost by input, and
     * vertical speed is half of speedBoost.
     */
    public int baseSpeed;
    public int speedBoost;
    /**
     * frozen and invulnerable each switch off the right box in updateHitboxes.
     */
    public boolean frozen;
    /**
     * A defeated boss skips the blinking, drops and removal in updateRespawn.
     */
    public boolean isBoss;
    public boolean invulnerable;
    public byte formationSlot;
    public byte formationRow;
    /**
     * Passed to game.engine.spawnEffect with targetX for a defeated boss.
     */
    public byte exitX;
    /**
     * When set, the exit after death spawns two sprite-layer objects of type 7 and sets
     * game.guideEnemyDefeated instead of dropping items.
     */
    public boolean opensDoor;
    /**
     * Breath effect: whether it shows this tick, the position in game.engine.breathFrames[0], and
     * the frame that renderAttackEffect draws.
     */
    private boolean showBreath;
    private byte breathIndex;
    private byte breathFrame;
    public byte rank;
    /**
     * Scratch flag: in startAttack, true means the plain body animation 11 + variant still has to
     * start; in updateFrame, true means no special case took over, so the unit returns to idle.
     */
    private boolean stayInState;
    /**
     * True while updateSmoothMove drives the arc set up by initSmoothMove; cleared whenever
     * altitude reaches 0.
     */
    public boolean smoothMoving;
    /**
     * Horizontal draw offsets cycled by game.frameCounter while stunned by status 5, one per
     * frame.
     */
    private final byte[] shakeOffsets = {0, 3, 0, -3};
    /**
     * Countdown for a defeated category 9 unit in row 26; it is shown as countdownTicks / 10.
     */
    public int countdownTicks;
    /**
     * Aim sparkle: the position in game.engine.sparkleFrames and the frame that renderAimIndicator
     * draws.
     */
    public byte sparkleIndex;
    public byte sparkleFrame;
    /**
     * True moves the arc along the facing direction, false against it.
     */
    private boolean jumpForward;
    public boolean dropsItem, dropsBonus, escorted;
    public byte dropId, bonusId, escortMode;

    /**
     * Only binds the screen; effects stays null until createParticles, and skillLevels must be set
     * before a category 0 attack.
     */
    public Hero(GameScreen game)
    {
        this.game = game;
    }

    /**
     * Stores the previous state in prevKind before switching, so end-of-animation code in updateFrame
     * can tell which state just finished (prevKind == 5 marks a return from state 5, prevKind == 0 a
     * return from idle).
     */
    public final void setState(byte state)
    {
        prevKind = kind;
        kind = state;
        // Every state change starts with these three flags off; startComboStep and startAttack
        // turn some of them back on.
        shielded = false;
        flying = false;
        invincible = false;

        // Kinds without a case here, such as 7, only get prevKind, kind and the cleared flags,
        // with no new animation.
        switch (kind)
        {
            case 0:
                reviveFlag = 0;
                // A finished combo is cleared on return to idle only while no further combo step
                // is queued; otherwise comboStep and comboWindow carry over so the next combo input
                // can continue the chain.
                if (inCombo&&!comboQueued)
                {
                    inCombo = false;
                    comboQueued = false;
                    comboStep = 0;
                    comboWindow = 0;
                }

                // Idle stops any motion left over from movement or a sequence.
                velocityX = 0;
                velocityY = 0;
                setAnimation((byte) 0);
                break;
            case 1:
                // Entering movement: resetIdleState may end the combo and set layer 7 before the
                // walk animation starts.
                resetIdleState();
                // Calling setState(1) again while walk animation 1 is playing restarts it only
                // after it has played out, so repeated calls do not restart the cycle partway;
                // updateFrame relies on this to loop it once it ends.
                if (stateId == 1)
                {
                    if (animTick >= animSequences[Math.abs(stateId)].length)
                    {
                        setAnimation((byte) 1);
                    }
                }
                else
                {
                    setAnimation((byte) 1);
                }
                break;
            case 2:
                // startComboStep sets kind to 2 again and overwrites prevKind with 2, so after
                // setState(2) prevKind no longer holds the earlier state.
                switch (comboStep)
                {
                    case 0:
                        startComboStep((byte) 0);
                        break;
                    case 1:
                        startComboStep((byte) 1);
                        break;
                    case 2:
                        startComboStep((byte) 2);
                        break;
                    case 3:
                        startComboStep((byte) 3);
                        break;
                    case 4:
                        startComboStep((byte) 4);
                        break;
                }
                break;
            // State numbers and animation ids differ: 3 plays animation 2, 4 plays 5, 5 plays 4
            // and 6 plays 3.
            case 3:
                setAnimation((byte) 2);
                break;
            case 4:
                setAnimation((byte) 5);
                break;
            case 5:
                setAnimation((byte) 4);
                break;
            case 6:
                setAnimation((byte) 3);
                break;
        }
    }

    /**
     * Called only from setState(1). For a grounded category 0 unit, or a grounded category 10 unit
     * in a bonus level, it ends any combo chain, turns shielded on, sets layer 7 and empties
     * frameSequence; other units keep their chain.
     */
    private void resetIdleState()
    {
        if (category == 0&&grounded || category == 10&&grounded&&game.bonusLevel)
        {
            shielded = true;
            flying = false;
            inCombo = false;
            comboQueued = false;
            comboStep = 0;
            comboWindow = 0;
            layer = 7;
            frameSequence = new byte[0];
        }
    }

    public final void startSlide(int distance, int height, int duration, int startAltitude, boolean forward)
    {
        setState((byte) 4);

        // duration must be positive because updateSmoothMove divides by it; a distance below
        // duration gives an in-place arc, which also divides by duration / 2 and so needs a
        // duration of at least 2.
        initSmoothMove(distance, height, duration, startAltitude, forward);
    }

    public final void playSequence(byte[] seq)
    {
        // Later entries are started by updateFrame whenever a combo step, or an attack of a
        // category other than 0, finishes its animation.
        sequence = seq;
        sequenceIndex = 0;

        // A null or empty sequence starts nothing and leaves the current state running.
        if (sequence == null||sequence.length <= 0)
        {
            return;
        }

        // Values below 5 are combo steps, the rest are attacks
        if (sequence[sequenceIndex] < 5)
        {
            startComboStep(sequence[sequenceIndex]);
        }
        else
        {
            performAttack((byte) (sequence[sequenceIndex] - 5));
        }
    }

    private void startComboStep(byte combo)
    {
        // Sets the same flags setState would, then marks the chain live with an empty window. The
        // animation id is 6 + combo, so combo 3 plays animation 9 and, for rows 0 and 28, takes
        // its depth from hitDepths[3].
        prevKind = kind;
        kind = 2;
        frameSequence = new byte[0];
        shielded = true;
        flying = false;
        invincible = false;
        comboWindow = 0;
        inCombo = true;
        comboQueued = false;
        // layer is the index into battleLayer.hitDepths, so the combo id must stay within that
        // array.
        layer = combo;

        setAnimation((byte) (6 + this.layer));
    }

    /**
     * Type 10 skips the player intro animation and goes straight to the attack body. Other types
     * play intro 13 + attack first and get holdTicks.
     */
    public final void performAttack(byte attack)
    {
        if (category == 10)
        {
            startAttack(attack, false);
        }
        else
        {
            startAttack(attack, true);
            // The sparkle restarts from its first frame because it is drawn only during the intro
            // animations, which category 10 never plays.
            resetSparkle();

            if (category == 0)
            {
                if (variant == 1)
                {
                    // holdTicks counts frames. Attack 1 holds the looping frame for 4 ticks, scaled
                    // by a speed multiplier. For example, a multiplier of 3 gives 12 ticks. A
                    // negative skillLevels entry means the base value is used unscaled.
                    holdTicks = 4;
                    // skillLevels must be non-null with at least 3 entries for type 0, or this
                    // line throws.
                    if (skillLevels[2] >= 0)
                    {
                        holdTicks *= game.skillHoldA[skillLevels[2]];
                    }
                }
                else if (variant == 0)
                {
                    // Attack 0 hovers at the top of its jump for 3 ticks scaled by skillHoldB, so
                    // a factor of 2 gives 6 hover ticks in updateSmoothMove.
                    holdTicks = 3;
                    if (skillLevels[1] >= 0)
                    {
                        holdTicks *= game.skillHoldB[skillLevels[1]];
                    }
                }
            }
        }

        // Set after startAttack, so every path leaves -1 here; category 0 attack 0 moves to phase
        // 0 only when its body starts after the intro.
        attackPhase = -1;
    }

    /**
     * With introOnly true, only intro animation 13 + variant starts. When that intro ends,
     * updateFrame calls this again with introOnly false to start the body animation 11 + variant.
     * Attack layers are 5 + variant, which keeps them clear of combo layers 0 to 4.
     */
    private void startAttack(byte attack, boolean introOnly)
    {
        // Every attack ends the combo chain and records variant, which updateFrame, spawnEffects
        // and updateHitboxes read to tell attacks apart.
        prevKind = kind;
        kind = 7;
        frameSequence = new byte[0];
        shielded = true;
        if (category == 10)
        {
            flying = false;
        }
        else
        {
            // Only type 10 leaves flying false during an attack.
            flying = true;
        }
        invincible = false;
        inCombo = false;
        comboQueued = false;
        comboStep = 0;
        comboWindow = 0;
        variant = attack;
        layer = (byte) (5 + variant);
        if (introOnly)
        {
            setAnimation((byte) (13 + variant));
            return;
        }

        // Body start: category 0 attack 0 plays rise animation 15 with an in-place arc of height
        // 70 over 15 ticks from the current altitude and sets phase 0; every other attack plays
        // body animation 11 + variant.
        stayInState = true;
        if (category == 0&&variant == 0)
        {
            setAnimation((byte) 15);
            initSmoothMove(0, 70, 15, altitude, facingRight);
            stayInState = false;
            attackPhase = 0;
        }
        if (stayInState)
        {
            setAnimation((byte) (11 + variant));
        }
    }

    /**
     * Resets to the first row of the given animation, reads its image index and recomputes the
     * boxes at once, so the new pose and boxes apply before the next frame step. The animation
     * must have at least one row.
     */
    private void setAnimation(byte id)
    {
        animTick = 0;
        stateId = id;
        animIndex = animSequences[Math.abs(stateId)][animTick][0];
        updateHitboxes();
    }

    public final void updateFrame()
    {
        // Once dead, frame steps, the sparkle and the countdown all stop.
        if (dead)
        {
            return;
        }

        // Each row of animSequences[stateId] is one tick: [0] is the image index, [1] if present
        // moves originX in the facing direction, and [2] if present is subtracted from altitude.
        if (animTick < animSequences[stateId].length)
        {
            animIndex = animSequences[Math.abs(stateId)][animTick][0];

            if (animSequences[stateId][animTick].length >= 2)
            {
                if (facingRight)
                {
                    originX += animSequences[stateId][animTick][1];
                }
                else
                {
                    originX -= animSequences[stateId][animTick][1];
                }
            }

            if (animSequences[stateId][animTick].length >= 3)
            {
                altitude -= animSequences[stateId][animTick][2];
            }
            // animTick is advanced before the hooks below, so spawnEffects sees the next row's
            // index: animTick == 5 means row 4 was just applied.
            animTick++;

            // Per-frame order: movement from input or AI, then the arc, which may overwrite the
            // altitude set by the row, then the frame-keyed effects.
            updateMovement();
            updateSmoothMove();
            spawnEffects();
        }
        else
        {
            // The animation has run out, so the next state is chosen by kind; moving restarts its
            // walk loop.
            if (kind == 1)
            {
                setState((byte) 1);
            }
            else if (kind == 4)
            {
                // Category 9 loops its state 4 animation; others step animTick back to hold the
                // last row until updateSmoothMove lands them in state 5.
                if (category == 9)
                {
                    setState((byte) 4);
                }
                else
                {
                    animTick--;
                }
            }
            else if (kind == 7)
            {
                // Intro 13 or 14 has ended, so the body of the same attack starts.
                if (stateId == 13||stateId == 14)
                {
                    startAttack(variant, false);
                }
                else
                {
                    stayInState = true;
                    if (category == 0)
                    {
                        if (variant == 1)
                        {
                            // Attack 1 loops frame 0 of animation 12 while updateMovement counts
                            // holdTicks down to zero.
                            if (stateId == 11 + variant)
                            {
                                animTick = 0;
                                stayInState = false;
                            }
                        }
                        else if (variant == 0)
                        {
                            // Attack 0 body: after the rise animation, body animation 11 starts as
                            // phase 1; phases 1 to 3 loop their current animation until
                            // updateSmoothMove moves on, and phase 4 (landing) falls through to
                            // idle.
                            switch (attackPhase)
                            {
                                case 0:
                                    setAnimation((byte) (11 + variant));
                                    attackPhase = 1;
                                    stayInState = false;
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    animTick = 0;
                                    stayInState = false;
                                    break;
                            }
                        }
                    }
                    else
                    {
                        // Xử lí tấn công tự động
                        if (sequence != null)
                        {
                            // Starts the next scripted entry if one remains; at the end the
                            // sequence is dropped and the unit returns to idle.
                            sequenceIndex++;
                            if (sequenceIndex < sequence.length)
                            {
                                if (sequence[sequenceIndex] < 5)
                                {
                                    startComboStep(sequence[sequenceIndex]);
                                }
                                else
                                {
                                    performAttack((byte) (sequence[sequenceIndex] - 5));
                                }
                                stayInState = false;
                            }
                            else
                            {
                                sequenceIndex = 0;
                                sequence = null;
                            }
                        }
                    }

                    if (stayInState)
                    {
                        setState((byte) 0);
                    }
                }
            }
            else if (kind == 5)
            {
                // After landing: defeated units go to death state 6, a defeated category 9 unit
                // loops state 5 (where updateCountdown runs), and others return to idle.
                if (defeated)
                {
                    if (category == 9)
                    {
                        setState((byte) 5);
                    }
                    else
                    {
                        setState((byte) 6);
                    }
                }
                else
                {
                    setState((byte) 0);
                }
            }
            else if (kind == 6)
            {
                // Death animation done: blinking starts in updateRespawn, and every later call to
                // updateFrame returns at once.
                blinkTimer = 10;
                deathFinished = true;
                dead = true;
                return;
            }
            else if (kind == 2)
            {
                // A defeated unit of category 9 that finishes state 2 removes itself with
                // transition 2 instead of idling.
                if (defeated&&category == 9)
                {
                    visible = false;
                    removed = true;

                    game.spawnDrops((byte) 2, originX, originY);
                    return;
                }

                // Combo step finished: continue the sequence or go idle; setState(0) then keeps
                // the chain only if comboQueued was set during the step.
                if (sequence == null)
                {
                    setState((byte) 0);
                }
                else
                {
                    sequenceIndex++;
                    if (sequenceIndex < sequence.length)
                    {
                        if (sequence[sequenceIndex] < 5)
                        {
                            startComboStep(sequence[sequenceIndex]);
                        }
                        else
                        {
                            performAttack((byte) (sequence[sequenceIndex] - 5));
                        }
                    }
                    else
                    {
                        sequenceIndex = 0;
                        sequence = null;

                        setState((byte) 0);
                    }
                }
            }
            else
            {
                // Any other kind, including idle and state 3, returns to idle.
                setState((byte) 0);
            }

            // Landing from state 5 into idle asks its combatAi to attack. A plain idle-to-idle
            // loop updates the combatAi instead.
            if (combatAi != null&&kind == 0&&prevKind == 5)
            {
                // Gọi đồng đội
                combatAi.wantsAttack = true;
            }
            // An idle animation that loops back into idle gives combatAi one update per loop.
            if (kind == 0&&prevKind == 0&&combatAi != null)
            {
                // Gọi đồng đội
                combatAi.update();
            }
            // The recursive call applies the first row of whatever animation was just set, so no
            // tick passes without a frame; every animation started here therefore needs at least
            // one row.
            updateFrame();
        }
        // These run on every call that is not dead, including the recursive one, so after an
        // animation change they can advance twice in one tick.
        updateSparkle();
        updateCountdown();
        // frameOverride selects a battleLayer frame override while airborne; on the ground it is
        // reset to the normal parts drawing.
        if (altitude <= 0)
        {
            frameOverride = 0;
        }
    }

    /**
     * Called after each frame step. Moving units of category 0 and 12 follow input through
     * applyHorizontalMotion; others move by their preset velocity, with velocityX mirrored by
     * facing. combatAi updates before the move and clamps after it, and enemyAi runs last.
     */
    private void updateMovement()
    {
        if (kind == 1)
        {
            if (combatAi != null)
            {
                combatAi.update();
            }

            if (category != 0&&category != 12)
            {
                if (facingRight)
                {
                    originX += velocityX;
                }
                else
                {
                    originX -= velocityX;
                }
                originY += velocityY;
            }
            else
            {
                applyHorizontalMotion();
            }

            if (combatAi != null)
            {
                combatAi.clampToTarget();
            }

            if (enemyAi != null)
            {
                enemyAi.update();
            }
            return;
        }

        // Attack 1 body loop: holds while holdTicks > 0, then drops back to idle and shows its
        // first frame right away.
        if (kind == 7&&category == 0&&variant == 1&&stateId == 11 + variant)
        {
            if (holdTicks > 0)
            {
                holdTicks--;
                return;
            }
            holdTicks = 0;
            setState((byte) 0);
            updateFrame();
        }
    }

    /**
     * Grounded units accelerate and coast through the friction helpers; airborne ones take the
     * walk speed for the held direction outright, with facing set by the input.
     */
    private void applyHorizontalMotion()
    {
        if (grounded)
        {
            applyFriction();

            applyVerticalFriction();
        }
        else
        {
            if (horizontalInput <= 0)
            {
                velocityX = 0;
            }
            else if (horizontalInput == 3)
            {
                facingRight = false;
                velocityX = -walkSpeedX;
            }
            else if (horizontalInput == 4)
            {
                facingRight = true;
                velocityX = walkSpeedX;
            }
            if (verticalInput <= 0)
            {
                velocityY = 0;
            }
            else if (verticalInput == 1)
            {
                velocityY = -walkSpeedY;
            }
            else if (verticalInput == 2)
            {
                velocityY = walkSpeedY;
            }
        }
        // Any input or leftover velocity keeps the unit moving, so a coasting unit slides until
        // halving reaches 0: velocityX 7 with no input goes 3, 1, 0, and on the tick it hits 0 the
        // unit returns to idle. In a bonus level it never returns to idle here.
        if (game.bonusLevel||horizontalInput != 0||verticalInput != 0||velocityX != 0||velocityY != 0)
        {
            //If is moving
            originX += velocityX;
            originY += velocityY;
        }
        else
        {
            velocityX = 0;
            velocityY = 0;

            // setState(0) followed by updateFrame shows the idle pose in the same tick.
            setState((byte) 0);
            updateFrame();
        }
    }

    /**
     * Holding a direction adds accel per tick up to maxSpeed, so accel 2 and maxSpeed 6 give -2,
     * -4, -6, -6 for input 3; holding against the current motion halves the speed first, as does
     * no input. Other codes leave velocityX unchanged.
     */
    private void applyFriction()
    {
        if (game.bonusLevel)
        {
            applyLockedSpeed();
            return;
        }
        switch (horizontalInput)
        {
            case 0:
                velocityX /= 2;
                break;
            case 3:
                if (velocityX <= 0)
                {
                    facingRight = false;
                    velocityX -= game.battleLayer.physics.accel;

                    if (Math.abs(velocityX) > game.battleLayer.physics.maxSpeed)
                    {
                        velocityX = -game.battleLayer.physics.maxSpeed;
                    }
                }
                else
                {
                    velocityX /= 2;
                }
                break;
            case 4:
                if (velocityX >= 0)
                {
                    facingRight = true;
                    velocityX += game.battleLayer.physics.accel;

                    if (Math.abs(velocityX) > game.battleLayer.physics.maxSpeed)
                    {
                        velocityX = game.battleLayer.physics.maxSpeed;
                    }
                }
                else
                {
                    velocityX /= 2;
                }
                break;
        }
    }

    /**
     * Always faces larger x and moves at baseSpeed, with input 3 slower and input 4 faster by
     * speedBoost, so base 4 and boost 2 give 2, 4 or 6. Slowing needs the right box past the
     * camera's left edge while the camera can still scroll; speeding up stops once the right box
     * reaches the camera's right edge.
     */
    private void applyLockedSpeed()
    {
        facingRight = true;
        switch (horizontalInput)
        {
            case 0:
                velocityX = baseSpeed;
                break;
            case 3:
                velocityX = baseSpeed
                        - speedBoost;

                if (!(rightBoxX1 > game.engine.camera.posX
                        &&game.engine.camera.posX < game.engine.camera.boundsWidth - game.engine.camera.width))
                {
                    velocityX = baseSpeed;
                }
                break;
            case 4:
                velocityX = baseSpeed
                        + speedBoost;

                if (rightBoxX2 >= game.engine.camera.posX + game.engine.camera.width)
                {
                    velocityX = baseSpeed;
                }
                break;
        }
    }

    /**
     * Same model as applyFriction at half rate and half cap with integer division, so accel 3 and
     * maxSpeed 7 give steps of 1 up to a cap of 3.
     */
    private void applyVerticalFriction()
    {
        if (game.bonusLevel)
        {
            applyLockedVertical();
            return;
        }
        switch (verticalInput)
        {
            case 0:
                velocityY /= 2;
                break;
            case 1:
                if (velocityY <= 0)
                {
                    velocityY -= game.battleLayer.physics.accel / 2;

                    if (Math.abs(velocityY) > game.battleLayer.physics.maxSpeed / 2)
                    {
                        velocityY = -game.battleLayer.physics.maxSpeed / 2;
                    }
                }
                else
                {
                    velocityY /= 2;
                }
                break;
            case 2:
                if (velocityY >= 0)
                {
                    velocityY += game.battleLayer.physics.accel / 2;

                    if (Math.abs(velocityY) > game.battleLayer.physics.maxSpeed / 2)
                    {
                        velocityY = game.battleLayer.physics.maxSpeed / 2;
                    }
                }
                else
                {
                    velocityY /= 2;
                }
                break;
        }
    }

    /**
     * Bonus level: no input stops vertical motion, and either direction moves at half of
     * speedBoost, so 5 gives 2.
     */
    private void applyLockedVertical()
    {
        switch (verticalInput)
        {
            case 0:
                velocityY = 0;
                break;
            case 1:
                velocityY = -speedBoost / 2;
                break;
            case 2:
                velocityY = speedBoost / 2;
                break;
        }
    }

    /**
     * Stores the arc parameters for updateSmoothMove, with startAltitude as the arc's base and
     * jumpTick restarted from 0.
     */
    private void initSmoothMove(int distance, int height, int duration, int startAltitude, boolean forward)
    {
        smoothMoving = true;
        jumpForward = forward;
        jumpStartX = originX;
        jumpStartAltitude = startAltitude;
        jumpTick = 0;
        jumpDuration = duration;
        jumpDistance = distance;
        jumpHeight = height;
        // Too short to move horizontally: jump in place
        if (jumpDistance < jumpDuration)
        {
            // The per-tick step is jumpDistance / jumpDuration in integer division, so a shorter
            // distance would step 0 anyway, such as 10 over 15 ticks; setting it to 0 switches
            // updateSmoothMove to the in-place formula.
            jumpDistance = 0;
        }
    }

    private void updateSmoothMove()
    {
        if (!smoothMoving)
        {
            return;
        }

        // The unit moves by the integer step along its facing when jumpForward and against it
        // otherwise; move is the progress so far, fed to the parabola below.
        jumpTick++;
        int move = jumpTick
                * (jumpDistance / jumpDuration);
        if (jumpForward)
        {
            if (!facingRight)
            {
                originX -= jumpDistance / jumpDuration;
            }
            else
            {
                originX += jumpDistance / jumpDuration;
            }
        }
        else if (facingRight)
        {
            originX -= jumpDistance / jumpDuration;
        }
        else
        {
            originX += jumpDistance / jumpDuration;
        }

        int halfDuration = jumpDuration >> 1;
        // In-place arc over H = duration / 2: the rise reaches start + height at tick H, but at
        // tick H neither branch runs and altitude keeps its last value; the fall drops faster than
        // the rise. Height 70 over 15 ticks (H = 7) gives 69 at ticks 6 and 7, then 49 and 25,
        // landing on the third tick past the peak.
        if (jumpDistance == 0)
        {
            if (jumpTick < halfDuration)
            {
                altitude = jumpStartAltitude + 2 * jumpHeight * jumpTick
                        / halfDuration
                        - jumpHeight * jumpTick
                        * jumpTick
                        / (halfDuration * halfDuration);
            }
            else if (jumpTick > halfDuration)
            {
                int d = jumpTick - halfDuration;
                altitude = jumpHeight
                        + jumpStartAltitude
                        - (2 * jumpHeight * d
                                / halfDuration
                                + jumpHeight
                                * d * d
                                / (halfDuration * halfDuration));
            }
        }
        else
        {
            // Moving arc: a parabola over the distance that peaks at start + height halfway, so
            // distance 60 over 20 ticks (step 3) with height 30 gives 30 above start at tick 10
            // and the start again at tick 20. It ends only when altitude reaches 0, not when
            // jumpTick reaches the duration.
            altitude = jumpStartAltitude + 4 * jumpHeight * move / jumpDistance
                    - 4
                    * jumpHeight
                    * move
                    * move
                    / (jumpDistance * jumpDistance);
        }
        // Ending a state 4 arc: in a bonus level the unit is removed on landing; other units
        // outside category 9 hold their animation during the first half and switch to state 5 on
        // landing; category 9 is removed with drop type 2 once its right box is fully outside the
        // camera's horizontal span.
        if (kind == 4)
        {
            if (game.bonusLevel)
            {
                if (altitude <= 0)
                {
                    smoothMoving = false;
                    altitude = 0;
                    visible = false;
                    removed = true;
                }
            }
            else if (category != 9)
            {
                if (jumpTick < (jumpDuration >> 1))
                {
                    animTick--;
                }
                if (altitude <= 0)
                {
                    smoothMoving = false;
                    altitude = 0;
                    setState((byte) 5);
                    updateFrame();
                }
            }
            else if (rightBoxX2 < game.engine.camera.posX||rightBoxX1 > game.engine.camera.posX + game.engine.camera.width)
            {
                smoothMoving = false;
                altitude = 0;
                visible = false;
                removed = true;

                game.spawnDrops((byte) 2,
                        originX,
                        originY);
            }
        }
        else if (kind == 7)
        {
            // While phase 1 or 2 is set and the jump is at its top, jumpTick is stepped back each
            // tick to hover until holdTicks runs out. Then animation 16 plays as phase 3 and
            // the hero descends.
            if (category == 0&&variant == 0&&jumpTick == halfDuration
                    &&(attackPhase == 1||attackPhase == 2))
            {
                // Hover at the top of the jump until holdTicks runs out
                attackPhase = 2;
                jumpTick--;

                if (holdTicks > 0)
                {
                    holdTicks--;
                }
                else
                {
                    holdTicks = 0;
                    setAnimation((byte) 16);
                    attackPhase = 3;
                    updateFrame();
                }
            }
            // Any landing during an attack plays landing animation 17 as phase 4, whose end in
            // updateFrame returns the unit to idle.
            if (altitude <= 0)
            {
                smoothMoving = false;
                altitude = 0;
                setAnimation((byte) 17);
                attackPhase = 4;
                updateFrame();
            }
        }
        // Final clamp for every kind, so the arc never leaves altitude below 0.
        if (altitude <= 0)
        {
            smoothMoving = false;
            altitude = 0;
        }
    }

    /**
     * Per-tick order: the combo window ages before the frame logic can start a new step, the boxes
     * are rebuilt after the frame has moved the unit, and particles, death handling, status and
     * breath then see the state this frame produced.
     */
    public final void update()
    {
        updateComboWindow();
        updateFrame();
        updateHitboxes();
        updateParticles();
        updateRespawn();
        updateStatus();
        updateBreath();
    }

    private void updateBreath()
    {
        // Shown for visible moving units that are grounded, or for any visible moving category 11
        // unit.
        showBreath = false;
        if (kind == 1&&visible&&grounded)
        {
            showBreath = true;
        }
        else if (category == 11&&kind == 1&&visible)
        {
            showBreath = true;
        }
        if (showBreath&&!dead)
        {
            // On wrap it shows frame 0 without advancing, so frame 0 lasts two ticks per cycle;
            // the index is kept while the effect is hidden, so it resumes where it stopped.
            if (breathIndex < game.engine.breathFrames[0].length)
            {
                breathFrame = game.engine.breathFrames[0][breathIndex];
                breathIndex++;
            }
            else
            {
                breathIndex = 0;

                breathFrame = game.engine.breathFrames[0][breathIndex];
            }
        }
    }

    /**
     * Status effects only tick while the hero is idle or moving. State 5 is a stun that ends after
     * statusTimer ticks. State 3 drops hp: every 20 ticks it spends one charge and loses
     * statusDamage + rand(0..game.buffDuration) hp, never going below 0.
     */
    private void updateStatus()
    {
        if (statusEffect < 0)
        {
            return;
        }
        // Effects only tick while idle or moving; in other states they are frozen, and below they
        // are cleared once the unit dies.
        if (kind == 0||kind == 1)
        {
            switch (statusEffect)
            {
                case 5:
                    if (statusTimer <= 0)
                    {
                        statusTimer = 0;
                        statusEffect = -1;
                    }
                    else
                    {
                        statusTimer--;
                    }
                    break;
                case 3:
                    if (statusCharges <= 0)
                    {
                        statusCharges = 0;
                        statusTimer = 0;
                        statusEffect = -1;

                        statusHit = false;
                    }
                    else
                    {
                        // From statusTimer 0 the counter climbs to 20 over 20 ticks and the next
                        // tick deals damage and resets it, so hits land 21 ticks apart; statusHit
                        // stays on from the damage tick until the counter reaches 5, five ticks in
                        // all.
                        if (statusTimer < 20)
                        {
                            statusTimer++;

                            if (statusTimer >= 5)
                            {
                                statusHit = false;
                            }
                        }
                        else
                        {
                            statusHit = true;

                            statusTimer = 0;
                            statusCharges--;

                            int amount = statusDamage + GameUtil.randomInt(game.buffDuration + 1);
                            hp -= amount;
                            if (hp < 0)
                            {
                                hp = 0;
                            }
                            // The number shown is the full amount, even when hp was clamped to 0.
                            game.battleLayer.spawnNumber(0, amount, originX,
                                    rightBoxY1 - altitude - 10,
                                    originY);
                        }
                    }
                    // On every tick statusHit is on, movement and combatAi are stopped and the
                    // unit is forced to idle, so it stalls for those five ticks.
                    if (statusHit)
                    {
                        // Gọi đồng đội
                        if (combatAi != null)
                        {
                            combatAi.reset();
                        }
                        velocityX = 0;
                        velocityY = 0;
                        if (kind != 0)
                        {
                            setState((byte) 0);
                        }
                    }
                    break;
            }
        }
        // Death state 6 or defeated clears any status effect, including one just triggered this
        // tick.
        if (kind == 6||defeated)
        {
            statusEffect = -1;
        }
    }

    /**
     * Runs only after the death animation has finished for a defeated unit. It blinks for 10
     * ticks, then performs the unit's exit, and after that handles the wave or stage end.
     */
    private void updateRespawn()
    {
        if (!defeated||!deathFinished)
        {
            return;
        }

        // A boss spawns its exit effect on every tick from now on and takes none of the blinking,
        // drop or removal steps below.
        if (isBoss)
        {
            game.engine.spawnEffect((byte) 3, exitX, targetX);
            return;
        }

        if (blinkTimer > 0)
        {
            blinkTimer--;
            if (blinkTimer % 2 < 1)
            {
                visible = false;
            }
            else
            {
                visible = true;
            }
            if (blinkTimer <= 0)
            {
                blinkTimer = 0;

                // Rows 0 and 28 stay visible and, instead of dropping items, set game.battleState
                // to 2, reset its timer and set bossExitState to 1; the branch below handles them
                // on later ticks.
                if (row == 0||row == 28)
                {
                    visible = true;
                    game.battleState = 2;
                    game.battleStateTimer = 0;
                    game.bossExitState = 1;

                    return;
                }
                // Exactly one exit action runs, the first match in this order: door, summon drop
                // 1, category 9 drop 2, category 10 default drops, otherwise drop 0.
                if (opensDoor)
                {
                    game.spriteLayer.spawn((byte) 7, originX,
                            originY, 0, false);
                    game.spriteLayer.spawn((byte) 7, originX + 10,
                            originY + 10, 2, false);

                    game.guideEnemyDefeated = true;
                }
                else if (isSummon)
                {
                    game.spawnDrops((byte) 1,
                            originX,
                            originY);
                }
                else if (category == 9)
                {
                    game.spawnDrops((byte) 2,
                            originX,
                            originY);
                }
                else if (category == 10)
                {
                    game.spawnDefaultDrops(originX,
                            originY);
                }
                else
                {
                    game.spawnDrops((byte) 0,
                            originX,
                            originY);
                }
                // Hidden after the exit action; removal happens on a later tick in the branch
                // below.
                visible = false;
                if (replaceOnDeath)
                {
                    if (game.hasPendingSpawns())
                    {
                        // If more waves remain, a 20-tick delay runs before spawnEnemy. Otherwise
                        // replaceOnDeath is cleared, so the else branch below runs.
                        replaceOnDeath = true;
                        deathTimer = 0;
                        deathDelay = 20;
                    }
                    else
                    {
                        replaceOnDeath = false;
                    }
                }
            }
        }
        else if (!removed)
        {
            // Runs from the tick after blinking ends. With a replacement due, deathTimer counts up
            // to deathDelay (20 ticks), and the spawn is skipped if the pending spawns ran out in
            // the meantime.
            if (replaceOnDeath)
            {
                deathTimer++;

                if (deathTimer >= deathDelay)
                {
                    deathTimer = deathDelay;
                    if (game.hasPendingSpawns())
                    {
                        game.spawnEnemy(false);
                    }
                    removed = true;
                }
            }
            else
            {
                removed = true;

                // In the last level of stage 5, defeating unit 22 or 23 places the other one.
                if (game.gameMode == 0)
                {
                    if (game.stageIndex == 5&&game.levelIndex == game.levelsPerStage[game.stageIndex] - 1)
                    {
                        if (row == 23)
                        {
                            game.spawnUnit((byte) 22, true,
                                    false,
                                    false,
                                    (byte) 0);
                        }
                        else if (row == 22)
                        {
                            game.spawnUnit((byte) 23, true,
                                    false,
                                    false,
                                    (byte) 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputed every frame. hitDepth and hitRadius start from defaults of 15 and 5, and each
     * rule below may override or disable a box. Later rules take precedence, so the screen-wide
     * box and the type 9 / actor 26 doubling are applied last.
     */
    public final void updateHitboxes()
    {
        // updateLeftBox and updateRightBox rebuild the box coordinates first; the rules below then
        // adjust depth and radius and decide which boxes are on.
        updateLeftBox();
        updateRightBox();
        hitDepth = 15;
        hitRadius = 5;
        if ((row == 0||row == 28)&&kind == 2)
        {
            // layer holds the combo id while kind is 2, which keeps it within the range of
            // hitDepths.
            hitDepth = game.battleLayer.hitDepths[layer];
        }
        // States 5 and 6 have no boxes at all.
        if (kind == 5||kind == 6)
        {
            hasLeftBox = false;
            hasRightBox = false;
        }
        else if (kind == 7)
        {
            // Attacks drop the right box, and intros 13 and 14 drop the left one too; category 0
            // uses depth 40 and gets the right box back for attack 0's descent and landing (phases
            // 3 and 4).
            hasRightBox = false;
            if (stateId == 13||stateId == 14)
            {
                hasLeftBox = false;
            }
            if (category == 0)
            {
                hitDepth = 40;

                if (variant == 0&&(attackPhase == 3||attackPhase == 4))
                {
                    hasRightBox = true;
                }
            }
        }
        if (combatAi != null&&combatAi.charging)
        {
            hasRightBox = false;
        }
        // A summon's combo step keeps its right box only while battleLayer.attackData exists and
        // has nonzero activeFrames.
        if (isSummon&&kind == 2)
        {
            if (game.battleLayer.attackData == null||game.battleLayer.attackData.activeFrames == 0)
            {
                hasRightBox = false;
            }
        }
        if (frozen||invulnerable)
        {
            hasRightBox = false;
        }
        if (reviveFlag != 0)
        {
            if (hasLeftBox)
            {
                // Cover the whole visible screen
                hitDepth = 320;

                leftBoxX1 = game.engine.camera.posX;
                leftBoxX2 = game.engine.camera.posX + game.engine.camera.width;
                leftBoxY1 = game.engine.camera.posY;
                leftBoxY2 = game.engine.camera.posY + game.engine.camera.height;
            }
        }
        // Doubles whatever depth was set: 15 becomes 30, or 320 becomes 640 when reviveFlag is
        // set.
        if (category == 9&&row == 26)
        {
            if (hasLeftBox)
            {
                hitDepth = 2 * hitDepth;
            }
        }
    }

    private void updateComboWindow()
    {
        // setState(0) already ends the chain unless comboQueued was set, so this timer covers
        // chains that survive into idle or movement. The window counts 1 to 10 over ten ticks and
        // the eleventh tick ends the chain; it pauses while dead or in any other state.
        if ((kind == 0||kind == 1)&&inCombo)
        {
            if (!dead)
            {
                if (comboWindow < 10)
                {
                    comboWindow++;
                }
                else
                {
                    inCombo = false;
                    comboQueued = false;
                    comboStep = 0;
                    comboWindow = 0;
                }
            }
        }
    }

    public final void render(Hitbox view)
    {
        if (!visible)
        {
            return;
        }

        // Drawn before the body, so the body paints over the aim sparkle.
        renderAimIndicator();
        // frameOverride is 1-based. 0 means the normal parts drawing, and n draws frameIds[n-1].
        if (frameOverride == 0)
        {
            // A live status effect changes the body drawing only while idle or moving.
            if (statusEffect >= 0)
            {
                if (kind == 0||kind == 1)
                {
                    switch (statusEffect)
                    {
                        case 5:
                            // Shake sideways while stunned
                            int savedX = originX;
                            // originX is shifted only for drawing and restored right after, so the
                            // shake never moves the unit; the offsets repeat every 4 frames as 0,
                            // 3, 0, -3.
                            originX += shakeOffsets[game.frameCounter % shakeOffsets.length];
                            drawParts(view);
                            originX = savedX;
                            break;
                        case 3:
                            // While a status hit shows, battleLayer.imageIds[0], or [1] for
                            // categories 6 and 10, replaces the body, anchored at originX and
                            // originY lifted by altitude; the transform argument is 2 when not
                            // facingRight.
                            if (statusHit)
                            {
                                int aniIndex = 0;
                                if (category == 6||category == 10)
                                {
                                    aniIndex = 1;
                                }
                                if (facingRight)
                                {
                                    game.engine.render.drawFrame(game.battleLayer.imageIds[aniIndex],
                                            view.localX(originX),
                                            view.localY(originY - altitude),
                                            0, Graphics.HCENTER | Graphics.BOTTOM);
                                }
                                else
                                {
                                    game.engine.render.drawFrame(game.battleLayer.imageIds[aniIndex],
                                            view.localX(originX),
                                            view.localY(originY - altitude),
                                            2, Graphics.HCENTER | Graphics.BOTTOM);
                                }
                            }
                            else
                            {
                                drawParts(view);
                            }
                            break;
                    }
                }
                else
                {
                    drawParts(view);
                }
            }
            else
            {
                drawParts(view);
            }
        }
        else
        {
            // Override frames use the same anchor and facing transform as the status image.
            if (facingRight)
            {
                game.engine.render.drawFrame(
                        game.battleLayer.frameIds[frameOverride - 1],
                        view.localX(originX),
                        view.localY(originY - altitude),
                        0, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                game.engine.render.drawFrame(
                        game.battleLayer.frameIds[frameOverride - 1],
                        view.localX(originX),
                        view.localY(originY - altitude),
                        2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        // The countdown and the breath effect are drawn last, over the body.
        renderCountdown();
        renderAttackEffect();
    }

    private void renderAttackEffect()
    {
        if (!showBreath)
        {
            return;
        }

        // Category 11 draws the breath twice, at originX + 65 and originX - 90, with no facing
        // change; others draw it at rightBoxX1 when facingRight and at rightBoxX2 otherwise,
        // passing facingRight as the flag.
        if (category == 11)
        {
            game.engine.drawSprite(game.engine.spriteSheet, game.engine.spriteFrames, game.engine.spriteMeta,
                    originX + 65,
                    originY, breathFrame, true,
                    false,
                    false);

            game.engine.drawSprite(game.engine.spriteSheet, game.engine.spriteFrames, game.engine.spriteMeta,
                    originX - 90,
                    originY, breathFrame, true,
                    false,
                    false);

            return;
        }
        if (facingRight)
        {
            game.engine.drawSprite(game.engine.spriteSheet, game.engine.spriteFrames, game.engine.spriteMeta, rightBoxX1,
                    originY, breathFrame, true,
                    false,
                    false);
        }
        else
        {
            game.engine.drawSprite(game.engine.spriteSheet, game.engine.spriteFrames, game.engine.spriteMeta, rightBoxX2,
                    originY, breathFrame, false,
                    false,
                    false);
        }
    }

    /**
     * Only a defeated category 9 unit in row 26 that is looping state 5 counts down; at 0 it
     * starts combo step 0, whose end in updateFrame removes it with drop type 2. That call happens
     * once, because kind becomes 2 and the guard below stops further ticks.
     */
    private void updateCountdown()
    {
        if (category != 9||row != 26)
        {
            return;
        }
        if (!defeated||kind != 5)
        {
            return;
        }

        if (countdownTicks <= 0)
        {
            countdownTicks = 0;
            startComboStep((byte) 0);
        }
        else
        {
            countdownTicks--;
        }
    }

    private void renderCountdown()
    {
        if (category != 9||row != 26)
        {
            return;
        }
        if (!defeated||kind != 5)
        {
            return;
        }

        // Shown in tenths of countdownTicks, so 45 draws 4, centred over the right box 5 units
        // above its top.
        game.engine.drawNumber((byte) 5, countdownTicks / 10,
                game.engine.camera.localX(rightBoxX1 + (rightBoxX2 - rightBoxX1) / 2),
                game.engine.camera.localY(
                rightBoxY1 - 5),
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The aim sparkle is drawn only during the player intro animations 13 and 14. It draws
     * sparkleFrame, which updateSparkle advances.
     */
    private void renderAimIndicator()
    {
        if (row != 0&&row != 28)
        {
            return;
        }

        if (!(visible))
        {
            return;
        }

        if (kind != 7)
        {
            return;
        }

        if (!(stateId == 13||stateId == 14))
        {
            return;
        }
        // Centred horizontally on the right box at its top edge.
        game.engine.drawSparkle(rightBoxX1
                + Math.abs(rightBoxX2 - rightBoxX1) / 2,
                rightBoxY1, sparkleFrame,
                facingRight);
    }

    private void resetSparkle()
    {
        // Index 0 with frame 0 shown, so the first updateSparkle shows frame 0 again before moving
        // on; sparkleFrames must not be empty.
        sparkleIndex = (byte) 0;

        sparkleFrame = game.engine.sparkleFrames[sparkleIndex];
    }

    private void updateSparkle()
    {
        if (row != 0&&row != 28)
        {
            return;
        }

        if (!(visible))
        {
            return;
        }

        if (kind != 7)
        {
            return;
        }

        if (!(stateId == 13||stateId == 14))
        {
            return;
        }
        // Cycles through sparkleFrames. On wrap it shows frame 0 and moves on to 1, so each frame is
        // shown once per cycle.
        if (sparkleIndex < game.engine.sparkleFrames.length)
        {
            sparkleFrame = game.engine.sparkleFrames[sparkleIndex];
            sparkleIndex++;
        }
        else
        {
            sparkleIndex = 0;

            sparkleFrame = game.engine.sparkleFrames[sparkleIndex];
            sparkleIndex++;
        }
    }

    private void spawnEffects()
    {
        // Particle effects need the pool from createParticles, while the hit effects further down
        // go through battleLayer and run without it. Tick numbers are checked after animTick++, so
        // each one is the index of the row just applied plus one.
        if (effects != null)
        {
            // Categories 7 and 8 emit particle type 0 in combo step 0 and type 1 in step 2, at
            // altitude plus half the right box height or a fixed offset; category 10 emits type 0
            // four times during attack 0 (layer 5), 64 units ahead of itself.
            switch (category)
            {
                case 7:
                    if (kind == 2)
                    {
                        if (layer == 0)
                        {
                            if (animTick == 5)
                            {
                                spawnParticle((byte) 0,
                                        (byte) 0, originX,
                                        originY,
                                        altitude + (Math.abs(rightBoxY2 - rightBoxY1) >> 1),
                                        facingRight,
                                        (byte) 0);
                            }
                        }
                        else if (layer == 2)
                        {
                            if (animTick == 4)
                            {
                                spawnParticle((byte) 1,
                                        (byte) 0, originX,
                                        originY,
                                        altitude + 35,
                                        facingRight,
                                        (byte) 0);
                            }
                        }
                    }
                    break;
                case 8:
                    if (kind == 2)
                    {
                        if (layer == 0)
                        {
                            if (animTick == 5)
                            {
                                spawnParticle((byte) 0,
                                        (byte) 0, originX,
                                        originY,
                                        altitude + (Math.abs(rightBoxY2 - rightBoxY1) >> 1),
                                        facingRight,
                                        (byte) 0);
                            }
                        }
                        else if (layer == 2)
                        {
                            if (animTick == 5)
                            {
                                spawnParticle((byte) 1,
                                        (byte) 0, originX,
                                        originY,
                                        altitude + 38,
                                        facingRight,
                                        (byte) 0);
                            }
                        }
                    }
                    break;
                case 10:
                    if (kind == 7)
                    {
                        if (layer == 5)
                        {
                            if (animTick == 7||animTick == 9||animTick == 11||animTick == 13)
                            {
                                spawnParticle((byte) 0,
                                        (byte) 0,
                                        facingRight
                                        ? originX + 64 : originX - 64,
                                        originY,
                                        altitude + 42,
                                        facingRight,
                                        (byte) 0);
                            }
                        }
                    }
                    break;
            }
        }
        // Hits for categories 0 and 12 at set ticks of combo steps 3 and 4 and of the attack
        // bodies; the second argument follows facing (0 when facingRight, 1 otherwise) except
        // where a pair is spawned on both sides.
        switch (category)
        {
            case 0:
                if (kind == 2)
                {
                    if (layer == 3&&animTick == 5)
                    {
                        game.battleLayer.spawnHit(0,
                                facingRight
                                ? 0 : 1,
                                originX, originY,
                                originY);
                    }
                    else if (layer == 4&&animTick == 5)
                    {
                        game.battleLayer.spawnHit(0,
                                facingRight
                                ? 0 : 1,
                                originX, originY,
                                originY);
                    }
                }
                else if (kind == 7)
                {
                    if (variant == 0)
                    {
                        // During attack 0's rise, body and hover, a pair of hits 20 units to
                        // either side appears every fourth game frame; landing adds a pair of type
                        // 1 hits on its first row.
                        if (attackPhase >= 0&&attackPhase <= 2)
                        {
                            if (game.frameCounter % 4 == 0)
                            {
                                game.battleLayer.spawnHit(0, 0,
                                        originX
                                        - 20, originY,
                                        originY);
                                game.battleLayer.spawnHit(0, 1,
                                        originX
                                        + 20, originY,
                                        originY);
                            }
                        }
                        else if (attackPhase == 4&&animTick == 1)
                        {
                            game.battleLayer.spawnHit(1, 0,
                                    originX,
                                    originY,
                                    originY);
                            game.battleLayer.spawnHit(1, 1,
                                    originX,
                                    originY,
                                    originY);
                        }
                    }
                    else if (variant == 1)
                    {
                        // Attack 1 hits once after row 7 of intro 14, then every fourth game frame
                        // while the body loop still has hold ticks.
                        if (stateId == 14&&animTick == 8)
                        {
                            game.battleLayer.spawnHit(0,
                                    facingRight
                                    ? 0 : 1,
                                    originX,
                                    originY,
                                    originY);
                        }
                        else if (stateId == 12&&holdTicks > 0&&game.frameCounter % 4 == 0)
                        {
                            game.battleLayer.spawnHit(0,
                                    facingRight
                                    ? 0 : 1,
                                    originX,
                                    originY,
                                    originY);
                        }
                    }
                }
                break;
            case 12:
                if (kind == 2)
                {
                    if (layer == 3&&animTick == 4)
                    {
                        game.battleLayer.spawnHit(0,
                                facingRight
                                ? 0 : 1,
                                originX, originY,
                                originY);
                    }
                    else if (layer == 4&&animTick == 8)
                    {
                        game.battleLayer.spawnHit(0,
                                facingRight
                                ? 0 : 1,
                                originX, originY,
                                originY);
                    }
                }
                else if (kind == 7)
                {
                    if (variant == 0)
                    {
                        if (stateId == 11&&(animTick == 1||animTick == 6||animTick == 11))
                        {
                            game.battleLayer.spawnHit(0, 0,
                                    originX
                                    - Math.abs(rightBoxX2
                                    - rightBoxX1) / 2,
                                    originY,
                                    originY);
                            game.battleLayer.spawnHit(0, 1,
                                    originX
                                    + Math.abs(rightBoxX2
                                    - rightBoxX1) / 2,
                                    originY,
                                    originY);
                        }
                    }
                    else if (variant == 1&&stateId == 12&&(animTick == 2||animTick == 8||animTick == 14))
                    {
                        game.battleLayer.spawnHit(0,
                                facingRight
                                ? 0 : 1,
                                originX,
                                originY,
                                originY);
                    }
                }
                break;
        }
        // Every category except 9 spawns a pair of type 1 hits, 10 units to either side, on the
        // first and fourth rows of state 5.
        if (category != 9&&kind == 5&&(animTick == 1||animTick == 4))
        {
            game.battleLayer.spawnHit(1, 0,
                    originX
                    - 10, originY,
                    originY);
            game.battleLayer.spawnHit(1, 1,
                    originX
                    + 10, originY,
                    originY);
        }
    }

    public final void createParticles()
    {
        // Replaces any earlier pool, so particles still active are dropped; each new slot is
        // initialised from this unit.
        effects = null;

        int max = 5;
        if (category == 10)
        {
            max = 9;
        }
        effects = new PartyLayer[max];
        for (byte i = 0; i < effects.length; i++)
        {
            effects[i] = new PartyLayer();

            effects[i].initFrom(this);
        }
    }

    /**
     * Calls draw on every non-null slot, whether or not it is active.
     */
    public final void renderParticles(Hitbox view)
    {
        if (effects != null)
        {
            for (byte i = 0; i < effects.length; i++)
            {
                if (effects[i] != null)
                {
                    effects[i].draw(view);
                }
            }
        }
    }

    /**
     * Updates every non-null slot once per tick from update, whether or not it is active.
     */
    private void updateParticles()
    {
        if (effects != null)
        {
            for (byte i = 0; i < effects.length; i++)
            {
                if (effects[i] != null)
                {
                    effects[i].update();
                }
            }
        }
    }

    /**
     * Takes the first inactive slot, copies this unit's current layer and variant into it and
     * starts it; it returns the slot index, or -1 when there is no pool or every slot is busy, in
     * which case the effect is skipped. Callers here ignore the result.
     */
    private byte spawnParticle(byte type, byte startTick, int x, int y, int z, boolean facing, byte delay)
    {
        if (effects != null)
        {
            for (byte i = 0; i < effects.length; i++)
            {
                if (effects[i] == null)
                {
                    continue;
                }
                if (!effects[i].active)
                {
                    effects[i].active = true;
                    effects[i].delayTicks = delay;

                    effects[i].layer = layer;
                    effects[i].variant = variant;

                    // Delayed particles stay hidden until their timer runs out
                    if (effects[i].delayTicks <= 0)
                    {
                        effects[i].visible = true;
                    }
                    else
                    {
                        effects[i].visible = false;
                    }
                    effects[i].dead = false;

                    effects[i].spawn(type,
                            startTick,
                            x, y, z,
                            facing);
                    return i;
                }
            }
        }
        return -1;
    }
}
