/*
 * Drives one Hero against a single target as a per-frame state machine: update dispatches on mode
 * to think, checkMoveDone or tickAttack, and reset is the shared way back to MODE_THINK. think
 * first applies override rules in a fixed priority order (charging, status effects, frozen or
 * invulnerable exit, patrol, edge recovery). Only after those does it roll against actionWeights
 * to start a short reposition (MODE_MOVE_TO) or an attack pattern (MODE_ATTACK). An attack goes
 * startPattern, then planTarget, then tickAttack steering each frame, and finally executePattern
 * once the actor stands exactly on (targetX, targetY). patterns, weights and actionWeights are
 * public and must be filled before think reaches its decision step.
 */
package unnamed;

// 战斗AI 控制一个角色的所有自主行为 移动 攻击
public final class CombatAi {


    // 行为状态机常量
    // mode: 当前执行模式
    private static final byte MODE_THINK    = 0;  // 决策模式 选择下一步行为
    /**
     * checkMoveDone ends this mode once the actor reaches or passes the target coordinate along
     * moveDirection.
     */
    private static final byte MODE_MOVE_TO  = 1;  // 移动模式 移动到目标位置
    /**
     * The actor steers each frame toward the spot planTarget chose, and the pattern runs only when
     * both coordinates match it exactly.
     */
    private static final byte MODE_ATTACK   = 2;  // 攻击模式 追踪目标并执行攻击序列

    // subState: 攻击模式子状态
    private static final byte ACTION_BUILD = 0;  // 构建攻击动作序列
    /**
     * executePattern hands patternIndex straight to performAttack for this value instead of
     * building a sequence from patterns.
     */
    private static final byte ACTION_SAFE = 1;  // 按索引直接执行攻击

    // variant: 攻击站位变体
    private static final byte APPROACH_FRONT = 0;  // 面向接近 面对面
    /**
     * With this variant planTarget measures against the target's rear edge and places the actor on
     * the side the target faces away from.
     */
    private static final byte APPROACH_BACK = 1;  // 绕背接近 背对背

    // moveDirection: 移动方向
    private static final byte MOVE_UP = 0;  // 向上移动
    private static final byte MOVE_DOWN = 1;  // 向下移动
    private static final byte MOVE_LEFT = 2;  // 向左移动
    private static final byte MOVE_RIGHT = 3;  // 向右移动

    /**
     * Selects the handler update runs each frame; reset always puts it back to MODE_THINK.
     */
    private byte mode;
    private byte subState;
    private byte variant;
    private byte moveDirection;
    /**
     * Row of patterns picked by startPattern; reset leaves it untouched, so executePattern still
     * reads the row chosen for the current attack.
     */
    private byte patternIndex;

    private int startX;      // 攻击起始 originX
    private int startY;      // 攻击起始 originY
    private int targetX;     // 攻击目标 originX
    private int targetY;     // 攻击目标 originY
    private int tolerance;   // 攻击精度容差

    /**
     * Taken from the second-to-last byte of the chosen pattern row; 0 means get within tolerance
     * of the edge, 1 means stand at least tolerance away.
     */
    private byte spacingMode;
    /**
     * Each row holds the action bytes to play followed by spacingMode and tolerance as its last
     * two bytes, so every row needs at least two bytes.
     */
    public byte[][] patterns;
    /**
     * Flat pairs of (weight, pattern index); startPattern adds the weights in order against a roll
     * from 0 to 99.
     */
    public byte[] weights;
    /**
     * While set, think ignores every other rule and runs the actor rightward until it passes the
     * camera's right bound.
     */
    public boolean charging;
    /**
     * One-shot request; think clears it on any pass that gets past the override rules, whether or
     * not the roll fires.
     */
    public boolean wantsAttack;
    /**
     * Row 0 holds percent thresholds for reposition, attack and back approach; row 1 the percent
     * split for up, down, left and right; row 2 four min/max distance pairs in that same direction
     * order.
     */
    public short[][] actionWeights;

    private GameScreen game;
    private Hero actor;
    private Hero target;
    /**
     * When true, think treats the target as in range at any distance; reset clears it.
     */
    public boolean busy;

    /**
     * Only stores references; the data arrays are assigned separately and are indexed directly
     * once think reaches its decision step.
     */
    public CombatAi(Hero actor, Hero target, GameScreen game) {
        this.actor = actor;
        this.target = target;
        this.game = game;
    }

    /**
     * Checks run in a fixed priority order and each returns as soon as it applies, so a later rule
     * never overrides an earlier one in the same frame; only the final weighted decision can move
     * mode away from MODE_THINK.
     */
    private void think() {
        // 只有双方都在地面且都未被击倒时才允许AI决策
        if (!actor.onGround || !target.onGround || actor.defeated || target.defeated) {
            return;
        }

        // 优先级1 蓄力冲刺
        if (charging) {
            // Charging always heads right, regardless of where the target is.
            actor.facingRight = true;
            // This moves at 1.5 times walkSpeedX. Integer division truncates, so a walkSpeedX of 5
            // gives 7.
            actor.velocityX = actor.walkSpeedX * 3 / 2;
            if (actor.kind != 1) actor.setState((byte) 1);

            // 检测冲到边界 触发特殊处理
            if (actor.rightBoxX1 > game.engine.camera.boundsX + game.engine.camera.boundsWidth) {
                // Crossing the right camera edge ends the actor: reset stops motion, clearing
                // charging keeps the branch from running again, and the flags plus state 6 take it
                // out of play.
                reset();
                charging = false;
                actor.defeated = true;
                actor.onGround = false;
                actor.removed = true;
                actor.dead = true;
                actor.setState((byte) 6);
                return;
            }
            return;
        } // 蓄力冲刺结束 等待下一次状态更新

        // 优先级2 气柱状态
        if (actor.statusEffect == 5) {
            // The actor stays halted in state 0 every frame while the effect lasts; because reset
            // keeps MODE_THINK, the AI resumes the frame after the effect ends.
            reset();
            actor.velocityX = 0;
            actor.velocityY = 0;
            if (actor.kind != 0) actor.setState((byte) 0);
            return;
        }
        // Effect 3 halts the actor only while statusHit is also set.
        if (actor.statusEffect == 3 && actor.statusHit) {
            reset();
            actor.velocityX = 0;
            actor.velocityY = 0;
            if (actor.kind != 0) {
                actor.setState((byte) 0);
                return;
            }
            return;
        }

        // 优先级3 无敌球状态
        if (!actor.frozen && !actor.invulnerable) {
            // 正常状态 继续正常AI逻辑
        } else if (game.stageCleared) {
            // 无敌球状态 战斗结束时持续前进
            actor.velocityX = actor.dashSpeedX;
            // Once the stage is cleared, the actor keeps moving at dashSpeedX with no exit check.
            actor.velocityY = 0;
            if (actor.kind != 1) {
                actor.setState((byte) 1);
                return;
            }
            return;
        } else {
            // During a running stage, a frozen or invulnerable actor walks at 1.5 times walkSpeedX
            // until it reaches the screen-space threshold checked below.
            actor.velocityX = actor.walkSpeedX * 3 / 2;
            actor.velocityY = 0;
            if (actor.kind != 1) {
                actor.setState((byte) 1);
            }
            // 检查是否冲出边界 移除无敌球效果
            if (actor.facingRight) {
                // localX converts to screen space. The effect ends at local X 40 or more when
                // facing right and at 200 or less when facing left.
                if (game.engine.camera.localX(actor.originX) >= 40) {
                    // frozen is checked first, so when both flags are set only the type-2 effect
                    // spawns.
                    if (actor.frozen) {
                        game.engine.spawnEffect((byte) 2, actor.exitX, actor.targetX);
                    } else if (actor.invulnerable) {
                        game.engine.spawnEffect(actor.exitX, actor.targetX);
                    }
                    reset();
                    actor.setState((byte) 0);
                    return;
                }
            } else {
                if (game.engine.camera.localX(actor.originX) <= 200) {
                    if (actor.frozen) {
                        game.engine.spawnEffect((byte) 2, actor.exitX, actor.targetX);
                    } else if (actor.invulnerable) {
                        game.engine.spawnEffect(actor.exitX, actor.targetX);
                    }
                    reset();
                    actor.setState((byte) 0);
                    return;
                }
            }
            return;
        }

        // 优先级4 边界处理
        if (actor.category == 10 && actor.paused) {
            // Category-10 actors in the paused state bounce between the camera edges; each
            // crossing raises rank and flips facing, and the actor is flagged removed once rank
            // reaches 2.
            if (actor.facingRight) {
                // 面朝右
                if (actor.rightBoxX1 > game.engine.camera.boundsX + game.engine.camera.boundsWidth) {
                    actor.rank++;
                    actor.facingRight = false;  // 转向

                    // 往返次数达到上限后退出
                    if (actor.rank >= 2) {
                        actor.onGround = false;
                        actor.defeated = true;
                        actor.removed = true;
                    }
                }
            } else {
                // 面朝左
                if (actor.rightBoxX2 < game.engine.camera.boundsX) {
                    actor.rank++;
                    actor.facingRight = true;

                    // 往返次数达到上限后退出
                    if (actor.rank >= 2) {
                        actor.onGround = false;
                        actor.defeated = true;
                        actor.removed = true;
                    }
                }
            }

            // 巡逻移动
            actor.velocityX = actor.dashSpeedX;
            actor.velocityY = 0;
            if (actor.kind != 1) {
                actor.setState((byte) 1);
            }
            return;
        }

        // 优先级5 靠近场地边缘
        // 如果离边界太近 自动走回场内
        if (actor.originX < game.engine.camera.boundsX + 10 ||
            actor.originX > game.engine.camera.boundsX + game.engine.camera.boundsWidth - 10) {

            // Inside the 10-unit margin the actor faces inward; for example, with boundsX 0 an
            // originX of 5 faces right and walks back at walkSpeedX.
            if (actor.originX < game.engine.camera.boundsX + 10) {
                actor.facingRight = true;
            } else {
                actor.facingRight = false;
            }

            actor.velocityX = actor.walkSpeedX;
            actor.velocityY = 0;
            if (actor.kind != 1) {
                actor.setState((byte) 1);
                return;
            }
            return;
        }

        // 优先级6 AI攻击决策
        // 有攻击意图且可出招时 按AI等级概率直接发起连招
        if (wantsAttack && actor.grounded && game.gameMode == 0) {
            // Cleared before the roll, so a request is honored only on the frame it is seen while
            // grounded and in gameMode 0.
            wantsAttack = false;
            // With stageIndex 1 the chance is 0 and the branch never fires. With stageIndex 6 the chance
            // is 50%. Levels of 11 or more always fire, because randomInt(100) stays below 100.
            int chance = (game.stageIndex - 1) * 10;
            // On success the pattern starts at once, skipping the range check below.
            if (GameUtil.randomInt(100) < chance) {
                startPattern();
                return;
            }
        }

        // Also clears requests blocked by grounded or gameMode, so none carries over to a later
        // frame.
        wantsAttack = false;

        // 计算攻击距离阈值
        int engageDistance;
        // The engage range depends on the luck (unit level) gap. A gap of 5 or less gives 392, being
        // more than 5 ahead gives 560, and being more than 5 behind gives 224.
        if (Math.abs(actor.luck - target.luck) <= 5) {
            engageDistance = 0x188;  // 392 = 0x188
        } else if (actor.luck - target.luck > 5) {
            engageDistance = 0x230;  // 560 = 0x230
        } else {
            engageDistance = 0xE0;   // 224 = 0xE0
        }

        boolean inRange = false;
        // Only horizontal distance counts. For example, with equal luck, originX values of 100 and
        // 450 give 350, which is within 392.
        int distanceToTarget = Math.abs(actor.originX - target.originX);

        if (distanceToTarget <= engageDistance) {
            inRange = true;
        } else if (busy) {
            inRange = true;  // busy时始终在范围内
        }

        // Out of range leaves mode at MODE_THINK, so think runs again next frame.
        if (!inRange) {
            return;
        }

        // 做出攻击决策（基于加权随机）
        int attackDecision = GameUtil.randomInt(100);

        // The roll splits into three bands; with [0][0]=30 and [0][1]=50, rolls 0-29 reposition,
        // 30-79 start a pattern and 80-99 idle.
        if (attackDecision < actionWeights[0][0]) {
            // 随机走位（数值从数据驱动）
            int moveDecision = GameUtil.randomInt(100);

            // The second roll uses cumulative percentages from actionWeights[1]; with 25 each,
            // rolls 0-24 go up, 25-49 down, 50-74 left and 75-99 right, and any share left above
            // the sum falls through to reset.
            if (moveDecision < actionWeights[1][0]) {
                // 向上随机移动
                actor.velocityX = 0;
                actor.velocityY = -actor.dashSpeedY;
                // targetX stays at the current X, so only Y decides when checkMoveDone finishes.
                targetX = actor.originX;
                // Up means a smaller originY.
                targetY = actor.originY - GameUtil.randomRange(actionWeights[2][0], actionWeights[2][1]);
                // If clamping leaves targetY equal to the current Y, checkMoveDone ends the move
                // on the next frame.
                targetY = game.battleLayer.clampY(targetY);
                actor.setState((byte) 1);

                moveDirection = MOVE_UP;
                mode = MODE_MOVE_TO;

            } else if (moveDecision < actionWeights[1][0] + actionWeights[1][1]) {
                // 向下随机移动
                actor.velocityX = 0;
                actor.velocityY = actor.dashSpeedY;
                targetX = actor.originX;
                // The down distance comes from the pair actionWeights[2][2] and [2][3].
                targetY = actor.originY + GameUtil.randomRange(actionWeights[2][2], actionWeights[2][3]);
                targetY = game.battleLayer.clampY(targetY);
                actor.setState((byte) 1);

                moveDirection = MOVE_DOWN;  // 向下追踪目标Y坐标
                mode = MODE_MOVE_TO;

            } else if (moveDecision < actionWeights[1][0] + actionWeights[1][1] + actionWeights[1][2]) {
                // 向左随机移动
                actor.velocityY = 0;
                // velocityX is relative to facing, so "left" negates dashSpeedX only when the actor
                // faces right. Screen-left movement stays consistent either way.
                if (actor.facingRight) {
                    actor.velocityX = -actor.dashSpeedX;
                } else {
                    actor.velocityX = actor.dashSpeedX;
                }
                targetY = actor.originY;
                // The left distance comes from the pair actionWeights[2][4] and [2][5], subtracted
                // so that targetX decreases.
                targetX = actor.originX - GameUtil.randomRange(actionWeights[2][4], actionWeights[2][5]);
                targetX = game.battleLayer.clampX(targetX);
                actor.setState((byte) 1);

                moveDirection = MOVE_LEFT;  // 向左追踪目标X坐标
                mode = MODE_MOVE_TO;

            } else if (moveDecision < actionWeights[1][0] + actionWeights[1][1] + actionWeights[1][2] + actionWeights[1][3]) {
                // 向右随机移动
                actor.velocityY = 0;
                if (actor.facingRight) {
                    actor.velocityX = actor.dashSpeedX;
                } else {
                    actor.velocityX = -actor.dashSpeedX;
                }
                targetY = actor.originY;
                // The right distance comes from the pair actionWeights[2][6] and [2][7].
                targetX = actor.originX + GameUtil.randomRange(actionWeights[2][6], actionWeights[2][7]);
                targetX = game.battleLayer.clampX(targetX);
                actor.setState((byte) 1);

                moveDirection = MOVE_RIGHT;  // 向右追踪目标X坐标
                mode = MODE_MOVE_TO;

            } else {
                // 不移动 继续思考
                reset();
            }

        } else if (attackDecision < actionWeights[0][0] + actionWeights[0][1]) {
            // 执行连招（数值从数据驱动）
            startPattern();

        } else {
            // 不攻击 继续思考
            reset();
        }
    }

    // 按 weights 加权随机选出一组 patterns 中的攻击模式
    private void startPattern() {
        // Running sum of the weights seen so far; the first pair whose sum exceeds the roll wins.
        int totalWeights = 0;

        // 计算选中的动作权重
        int chosen = GameUtil.randomInt(100);
        boolean selected = false;
        // Steps by two, so weights must hold whole pairs. For example, {40,0,60,2} with a roll of
        // 55 misses at 40 and hits at 100, selecting pattern 2.
        for (byte p = 0; p < weights.length; p += 2) { // weights 格式 每两个元素代表一个动作的权重
            totalWeights += weights[p];
            if (chosen < totalWeights) {
                selected = true;
                patternIndex = weights[p+1]; // 要做哪些动作 对应 patterns 的索引
                break;
            }
        }

        // When the weights add up to less than the roll, no pattern is chosen and the AI goes back
        // to thinking.
        if (!selected) {
            reset();
            return;
        }

        // 记录起始位置
        startX = actor.originX;
        // clampToTarget uses these to tell which side the actor approaches the target from.
        startY = actor.originY;

        spacingMode = patterns[patternIndex][patterns[patternIndex].length - 2]; // 移动到指定位置的方式
        tolerance = patterns[patternIndex][patterns[patternIndex].length - 1]; // 攻击阈值

        subState = ACTION_BUILD; // 子状态默认 ACTION_BUILD

        // 决定从目标哪一方接近
        if (GameUtil.randomInt(100) < actionWeights[0][2]) { // 从目标后方绕过去攻击
            // actionWeights[0][2] is the percent chance of a back approach; a value of 20 gives
            // back for rolls 0-19.
            variant = APPROACH_BACK;
        } else {
            variant = APPROACH_FRONT; // 从目标前方攻击 面对面
        }

        // Must follow the assignments above, because planTarget reads spacingMode, tolerance and
        // variant.
        planTarget();
        actor.setState((byte) 1); // 切换为行走状态
        mode = MODE_ATTACK;
    }

    // 规划攻击目标位置
    private void planTarget() {
        // When true, the current X already meets the spacing rule, so the actor keeps its X.
        boolean alignedX = false;     // 是否已在正确X位置
        int heroFront = 0;      // 当前角色前端X坐标

        // 根据朝向确定当前角色的前端
        if (actor.facingRight) {
            // The front edge is the box edge on the facing side.
            heroFront = actor.rightBoxX2;
        } else {
            heroFront = actor.rightBoxX1;
        }

        // 计算目标的前端和后端
        int oppFront = 0; // 目标前端X坐标
        int oppRear = 0; // 目标后端X坐标
        if (target.facingRight) {
            oppFront = target.rightBoxX2;
            oppRear = target.rightBoxX1;
        } else {
            oppFront = target.rightBoxX1;
            oppRear = target.rightBoxX2;
        }

        // 检查是否已在正确位置
        if (variant == APPROACH_FRONT) {
            // 面对面攻击
            if (actor.facingRight != target.facingRight) {
                // Face-to-face spacing counts only when the two facings differ; otherwise the
                // actor is never aligned, even at the right distance.
                if (spacingMode == 0) {
                    // 靠近到容差距离内
                    if (Math.abs(heroFront - oppFront) <= tolerance) {
                        alignedX = true;
                    }
                } else if (spacingMode == 1) {
                    // 远离到容差距离外
                    if (Math.abs(heroFront - oppFront) >= tolerance) {
                        alignedX = true;
                    }
                }
            }
        } else if (variant == APPROACH_BACK) {
            // 绕背攻击
            if (actor.facingRight == target.facingRight) {
                // A back approach needs the same facing, so the actor looks at the target's back.
                if (spacingMode == 0) {
                    if (Math.abs(heroFront - oppRear) <= tolerance) {
                        alignedX = true;
                    }
                } else if (spacingMode == 1) {
                    if (Math.abs(heroFront - oppRear) >= tolerance) {
                        alignedX = true;
                    }
                }
            }
        }

        // 计算目标X位置
        if (!alignedX) {
            // Offsetting by hurtboxHalf puts the actor's front edge, rather than its origin, at
            // the spacing point.
            int hurtboxHalf = Math.abs(actor.originX - heroFront); // 自身中心到前端的距离

            if (variant == APPROACH_FRONT) {
                // 面对面模式
                if (spacingMode == 0) {
                    // 靠近
                    if (target.facingRight) {
                        // A random gap of 0..tolerance is added; with oppFront 200, hurtboxHalf 15
                        // and tolerance 10, targetX falls between 215 and 225.
                        targetX = oppFront + hurtboxHalf + GameUtil.randomInt(tolerance + 1);
                    } else {
                        targetX = oppFront - hurtboxHalf - GameUtil.randomInt(tolerance + 1);
                    }
                } else if (spacingMode == 1) {
                    // 远离
                    if (target.facingRight) {
                        // Keep-away spacing uses exactly tolerance, with no random part.
                        targetX = oppFront + hurtboxHalf + tolerance;
                    } else {
                        targetX = oppFront - hurtboxHalf - tolerance;
                    }
                }
            } else if (variant == APPROACH_BACK) {
                // 绕背模式
                if (spacingMode == 0) {
                    // 靠近背后
                    if (target.facingRight) {
                        // A right-facing target has its back toward lower X, so the actor is
                        // placed below oppRear.
                        targetX = oppRear - hurtboxHalf - GameUtil.randomInt(tolerance + 1);
                    } else {
                        targetX = oppRear + hurtboxHalf + GameUtil.randomInt(tolerance + 1);
                    }
                } else if (spacingMode == 1) {
                    // 远离背后
                    if (target.facingRight) {
                        targetX = oppRear - hurtboxHalf - tolerance;
                    } else {
                        targetX = oppRear + hurtboxHalf + tolerance;
                    }
                }
            }
        } else {
            // 已在正确X位置
            targetX = actor.originX;
        }

        // 计算目标Y位置 与对手大致对齐 允许一定误差
        if (Math.abs(actor.originY - target.originY) <= actor.hitDepth) {
            // Within hitDepth the actor keeps its Y. Otherwise it aims at target.originY offset
            // 0..hitDepth toward its own side; for example, actor 300, target 250 and hitDepth 20
            // give 250-270.
            targetY = actor.originY;
        } else if (actor.originY > target.originY) {
            // 当前在下方 移动到对手Y坐标附近
            targetY = target.originY + GameUtil.randomInt(actor.hitDepth + 1);
        } else {
            // 当前在上方 移动到对手Y坐标附近
            targetY = target.originY - GameUtil.randomInt(actor.hitDepth + 1);
        }

        // 边界限制
        targetX = game.battleLayer.clampX(targetX);
        // Clamping can shift the spot away from the planned spacing; the actor still heads for the
        // clamped spot.
        targetY = game.battleLayer.clampY(targetY);
    }

    // 每帧更新
    public final void update() {
        switch (mode) {
            case MODE_THINK:
                think();
                break;
            case MODE_MOVE_TO:
                checkMoveDone();
                break;
            case MODE_ATTACK:
                tickAttack();
                break;
            // An unknown mode falls back to thinking.
            default:
                reset();
        }
    }

    /**
     * On arrival, reset clears velocity and mode, then the origin snaps to the target so any
     * overshoot from the last step is removed.
     */
    private void checkMoveDone() {
        switch (moveDirection) {
            case MOVE_UP:
                // 检查是否到达
                if (actor.originY <= targetY) {
                    reset();
                    actor.originY = targetY;
                    actor.setState((byte) 0);
                    actor.updateFrame();
                }
                break;

            case MOVE_DOWN:
                // 检查是否到达
                if (actor.originY >= targetY) {
                    reset();
                    actor.originY = targetY;
                    actor.setState((byte) 0);
                    actor.updateFrame();
                }
                break;

            case MOVE_LEFT:
                // 检查是否到达
                if (actor.originX <= targetX) {
                    reset();
                    actor.originX = targetX;
                    actor.setState((byte) 0);
                    actor.updateFrame();
                }
                break;

            case MOVE_RIGHT:
                // 检查是否到达
                if (actor.originX >= targetX) {
                    reset();
                    actor.originX = targetX;
                    actor.setState((byte) 0);
                    actor.updateFrame();
                }
                break;
        }
    }

    // 攻击模式更新
    private void tickAttack() {
        // The arrival check runs before steering. On the arrival frame the pattern starts, and
        // faceOpponent then returns because mode is no longer MODE_ATTACK.
        checkTargetReached();
        faceOpponent();
    }

    // 始终面对目标
    private void faceOpponent() {
        if (mode != MODE_ATTACK) return;
        // 进入追踪模式 设置行走/飞行状态
        if (actor.kind != 6 && actor.kind != 1) {
            // State 1 is set only when kind is neither 6 nor 1.
            actor.setState((byte) 1);
        }

        // If the target is missing or defeated, the attack plan is abandoned so the AI can decide
        // again.
        if (target == null || target.defeated) {
            // The plan is dropped and the actor idles in state 0, so think can decide again.
            reset();
            actor.setState((byte) 0);
            return;
        }

        // 根据与目标的位置关系更新朝向
        if (actor.originX > target.originX) {
            // Facing follows the target rather than targetX; moveTowardTarget adjusts the velocity
            // sign for this.
            actor.facingRight = false; // 我在目标右侧 面朝左
        } else {
            actor.facingRight = true;  // 我在目标左侧 面朝右
        }
        // 设置移动速度向目标靠近
        moveTowardTarget();
    }

    // 设置 velocityX / velocityY 向目标坐标靠近
    private void moveTowardTarget() {

        // 设置Y方向速度
        if (actor.originY > targetY) {
            // 当前在目标下方 向上移动
            actor.velocityY = -actor.walkSpeedY;
        } else if (actor.originY < targetY) {
            // 当前在目标上方 向下移动
            actor.velocityY = actor.walkSpeedY;
        } else {
            actor.velocityY = 0;
        }

        // 设置X方向速度 速度值相对于朝向
        if (actor.facingRight) {
            // velocityX is relative to facing. Facing left with originX 300 and targetX 250, the
            // else branch gives +walkSpeedX, which moves toward lower X.
            if (actor.originX > targetX) {
                // 当前在右侧 向左移动
                actor.velocityX = -actor.walkSpeedX;
            } else if (actor.originX < targetX) {
                // 当前在左侧 向右移动
                actor.velocityX = actor.walkSpeedX;
            } else {
                actor.velocityX = 0;
            }
        } else {
            if (actor.originX > targetX) {
                // 当前在右侧 向左移动
                actor.velocityX = actor.walkSpeedX;
            } else if (actor.originX < targetX) {
                // 当前在左侧 向右移动
                actor.velocityX = -actor.walkSpeedX;
            } else {
                actor.velocityX = 0;
            }
        }
    }

    // 将速度超过目标位置的角色钳制到目标坐标 防止移动过头
    public final void clampToTarget() {
        // Public and not called in this class. When it runs after movement, it snaps an
        // overshooting origin back to the target, which lets the exact match in checkTargetReached
        // happen when speed exceeds the remaining distance.
        if (mode != MODE_ATTACK) return;
        // 是否到达目标
        if (actor.originY != targetY) {
            // The start side gives the travel direction; for example, startY 300 and targetY 250
            // means moving up, so an originY of 247 snaps to 250.
            if (startY > targetY) {
                // 从下方向上移动到targetY 若超过则钳制
                if (actor.originY < targetY) {
                    actor.originY = targetY;
                }
            } else {
                // 从上方向下移动到targetY 若超过则钳制
                if (actor.originY > targetY) {
                    actor.originY = targetY;
                }
            }
        }

        // 是否到达目标
        if (actor.originX != targetX) {
            if (startX > targetX) {
                // 从右侧向左移动到targetX 若超过则钳制
                if (actor.originX < targetX) {
                    actor.originX = targetX;
                }
            } else {
                // 从左侧向右移动到targetX 若超过则钳制
                if (actor.originX > targetX) {
                    actor.originX = targetX;
                }
            }
        }
    }

    // 检查是否到达目标
    private void checkTargetReached() {
        // 已到达目标位置
        if (actor.originX == targetX && actor.originY == targetY) {
            // Both axes must match exactly, not just be near.
            executePattern();
        }
    }

    // 根据 subState 播放攻击序列或直接执行攻击
    private void executePattern() {
        switch (subState) {
            case ACTION_BUILD:
                // reset runs first, so the AI is already back in MODE_THINK while the sequence
                // plays.
                reset();

                // The last two bytes (spacingMode and tolerance) are dropped; a row of length 5
                // gives 3 actions.
                byte[] sequence = new byte[patterns[patternIndex].length - 2];
                for (byte i = 0; i < sequence.length; i++) {
                    sequence[i] = patterns[patternIndex][i];
                }
                actor.playSequence(sequence);
                actor.updateFrame();
                break;

            case ACTION_SAFE:
                reset();
                actor.performAttack(patternIndex);
                actor.updateFrame();
                break;
        }
    }

    /**
     * Shared exit used by every branch: it stops motion, returns to thinking and clears busy,
     * while targets, patternIndex and the start coordinates keep their values.
     */
    public final void reset() {
        mode = MODE_THINK;
        actor.velocityX = 0;
        actor.velocityY = 0;
        busy = false;
    }
}
