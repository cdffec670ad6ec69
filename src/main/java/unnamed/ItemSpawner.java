/*
 * Keeps a fixed pool of item drops, each an 18-int row, plus the icon and money-animation images
 * they need. spawn fills the first free row. tickSlot steps one row through a bounce, an idle
 * phase that checks for pickup and expiry, and for type 7 a glide toward a camera-relative point
 * before the reward is applied. drawShadows and drawItems render the live rows, with drawItems
 * filtered by inRange10 against the given y. applyReward turns a pickup into stats, experience, HP
 * or a coin and frees the row. loadItems must run before any spawn; release drops the rows and
 * images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSpawner {
    public GameScreen game;
    private int[][] items;           // per slot: {active,type,phase,x,y,lift,lifetime,age,frame,boundX1,boundY1,boundX2,boundY2,targetX,targetY,stepX,stepY,baseY}
    public Image[] itemImages;       // small item icons loaded from /item
    public Image[] moneyImages;      // long money animation images
    public short[][] moneyTiles;        // long money tile rectangles from 0.mou
    public short[][][] moneyAnimations; // long money frames from 0.fl / 0.frm
    private byte[] frameOrder = {0, 1, 2, 3, 4, 5};    // animation frame sequence
    private byte[] cycleOrder = {0, 1, 1};    // frame cycle ordering
    /**
     * The twelve steps sum to zero, so lift returns to 0 after the bounce. It peaks at 48 after
     * four steps.
     */
    private byte[] bounceSteps = {25, 15, 5, 3, 0, -3, -5, -15, -25, 3, 2, -5};    // lift added per tick while bouncing
    public boolean paused;    // skip hit check while paused
    /**
     * Types 0 to 3 heal 20, 30, 80 and 100 percent. Types 4 to 6 give 500, 1000 and 3000 exp. Type
     * 7 gives neither and counts as a coin.
     */
    private int[][] itemRewards = {{0, 20}, {0, 30}, {0, 80}, {0, 100}, {500, 0}, {1000, 0}, {3000, 0}, {0, 0}};    // per item type: {exp, percent of max hp restored}

    public ItemSpawner(GameScreen game) {
        this.game = game;
    }

    public final void loadItems(int count) {
        // Reallocating the pool discards any drops still live; the images are loaded once and
        // reused.
        items = new int[count][18];

        if (itemImages == null) {
            // The 14 images are two frames for each of types 0 to 6, indexed type * 2 plus a
            // cycleOrder value of 0 or 1.
            itemImages = GameUtil.loadImages("/item", 1 * 14);    // 加载游戏中道具资源
        }

        if (moneyImages == null) {
            // All three money assets load together, guarded only by moneyImages.
            moneyTiles = GameUtil.readShortGrid(5, 5, "/item/longMoney/0.mou");
            moneyAnimations = GameUtil.readShortGrid3(6, 4, "/item/longMoney/0.fl", "/item/longMoney/0.frm");
            moneyImages = GameUtil.loadImages("/item/longMoney", 1);
        }
    }

    public final void release() {
        // Once items is null, spawn, tickSlot and the draw methods do nothing until loadItems runs
        // again.
        items = null;

        if (itemImages != null) {
            for (byte i = 0; i < itemImages.length; ++i) { itemImages[i] = null; }
            itemImages = null;
            GameUtil.gc();
        }

        if (moneyImages != null) {
            for (byte i = 0; i < moneyImages.length; ++i) { moneyImages[i] = null; }
            moneyImages = null;
            moneyTiles = null;
            moneyAnimations = null;
            GameUtil.gc();
        }
    }

    /**
     * Fills the first free slot. If every slot is taken, or loadItems has not run, the drop is
     * silently lost. worldX/worldY are clamped into the walkable band, and the clamped Y is also kept
     * as the base Y used for draw culling.
     */
    public final void spawn(byte type, int worldX, int worldY, int frameIdx, boolean timedOnly) {
        if (items != null) {
            for (byte i = 0; i < items.length; ++i) {
                if (items[i][0] == 0) {
                    items[i][0] = 1;
                    items[i][1] = type;
                    items[i][2] = 0;    // spawn phase 0 = bouncing
                    items[i][3] = worldX;
                    items[i][4] = worldY;
                    items[i][5] = 0;
                    // A timed drop lives 200 idle ticks; -1 means it never expires.
                    items[i][6] = timedOnly ? 200 : -1;
                    items[i][7] = 0;
                    // Untimed drops skip the bounce and start idle at once.
                    if (items[i][6] == -1) { items[i][2] = 1; }
                    items[i][3] = game.battleLayer.clampX(items[i][3]);
                    items[i][4] = game.battleLayer.clampY(items[i][4]);
                    items[i][17] = items[i][4];
                    items[i][8] = frameIdx;
                    if (items[i][1] == 7) {
                        // The frame index wraps per type. For example, frameIdx 5 on an icon item
                        // gives 5 % 3 = 2, and cycleOrder[2] = 1 picks the second icon.
                        items[i][8] = items[i][8] % frameOrder.length;
                    } else {
                        items[i][8] = items[i][8] % cycleOrder.length;
                    }
                    computeBounds(i);
                    return;
                }
            }
        }
    }

    public final void drawShadows() {
        if (items != null) {
            for (byte i = 0; i < items.length; ++i) {
                // Gliding money (phase 2) and types 2 and 3 get no shadow.
                if (items[i][0] != 0 && items[i][2] != 2 && items[i][1] != 3 && items[i][1] != 2) {
                    int halfWidth;
                    int itemWidth = Math.abs(items[i][9] - items[i][11]);
                    int centerX = items[i][3];
                    // The shadow shrinks as the item rises. For example, a 20-wide item at lift 48
                    // gives 10 - 8 + 5 = 7, a 14-pixel ellipse.
                    halfWidth = (itemWidth >> 1) - items[i][5] / 6 + 5;
                    // Culled against the 240-pixel screen width.
                    if (game.engine.camera.localX(centerX - halfWidth) + halfWidth * 2 >= 0 && game.engine.camera.localX(centerX - halfWidth) <= 240) {
                        game.engine.render.graphics.setColor(0);
                        game.engine.render.graphics.fillArc(game.engine.camera.localX(centerX - halfWidth), game.engine.camera.localY(items[i][4] - 3), halfWidth * 2, 6, 0, 360);
                    }
                }
            }
        }
    }

    /**
     * Out-of-range indexes and free rows are ignored.
     */
    public final void tickSlot(int idx) {
        if (items != null && idx >= 0 && idx < items.length && items[idx][0] != 0) {
            updateSlot((byte) idx);
        }
    }

    public final void drawItems(int y) {
        if (items != null) {
            for (byte i = 0; i < items.length; ++i) {
                if (items[i][0] != 0 && GameUtil.inRange10(items[i][17], y)) {
                    if (items[i][1] != 7) {
                        byte firstIcon = (byte) (items[i][1] * 2);
                        // Drawn at Y minus lift, so a bouncing item rises while its ground Y stays
                        // put.
                        game.engine.render.drawImageAt(itemImages[firstIcon + cycleOrder[items[i][8]]], items[i][3], items[i][4] - items[i][5], 0, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        game.engine.drawSprite(moneyImages, moneyTiles, moneyAnimations, items[i][3], items[i][4] - items[i][5], frameOrder[items[i][8]], true, true, false);
                    }
                }
            }
        }
    }

    private void updateSlot(byte idx) {
        if (items != null) {
            switch (items[idx][2]) {
                case 0:    // spawn phase: bounce up
                    // The age field indexes bounceSteps during the bounce and is reset to 0
                    // afterwards. The 200-tick lifetime therefore starts only after the 12 bounce
                    // ticks.
                    if (items[idx][7] < bounceSteps.length) {
                        items[idx][5] += bounceSteps[items[idx][7]];
                        ++items[idx][7];
                    } else {
                        items[idx][2] = 1;
                        items[idx][7] = 0;
                    }
                    break;

                case 1:    // idle: check pickup
                    checkHit(idx);
                    // checkHit may free the row, so it is tested before aging.
                    if (items[idx][0] != 0 && items[idx][6] >= 0) {
                        items[idx][7] = items[idx][7] + 1;
                        if (items[idx][7] >= items[idx][6]) { items[idx][0] = 0; }
                    }
                    break;

                case 2:    // long money moves toward the fixed target point
                    // Each axis moves by a third of its starting distance plus 1 and is clamped at
                    // the target, so it arrives within three ticks. For example, a distance of 10
                    // uses steps of 4.
                    items[idx][4] -= items[idx][16];
                    if (items[idx][4] < items[idx][14]) { items[idx][4] = items[idx][14]; }
                    if (items[idx][3] < items[idx][13]) {
                        items[idx][3] += items[idx][15];
                        if (items[idx][3] > items[idx][13]) { items[idx][3] = items[idx][13]; }
                    } else if (items[idx][3] > items[idx][13]) {
                        items[idx][3] -= items[idx][15];
                        if (items[idx][3] < items[idx][13]) { items[idx][3] = items[idx][13]; }
                    }
                    if (items[idx][3] == items[idx][13] && items[idx][4] == items[idx][14]) { applyReward((byte) items[idx][1], idx); }
                    break;
            }
            // The frame advances and the bounds are recomputed after any phase that left the row
            // live, because both frame and position may have changed.
            if (items[idx][0] != 0) {
                items[idx][8] = items[idx][8] + 1;
                if (items[idx][1] == 7) {
                    items[idx][8] = items[idx][8] % frameOrder.length;
                } else {
                    items[idx][8] = items[idx][8] % cycleOrder.length;
                }
                computeBounds(idx);
            }
        }
    }

    private void computeBounds(byte idx) {
        if (items[idx][0] != 0) {
            if (items[idx][1] == 7) {
                // Money uses the current animation frame's second box, offset by the item
                // position.
                items[idx][9] = items[idx][3] + moneyAnimations[frameOrder[items[idx][8]]][1][0];
                items[idx][10] = moneyAnimations[frameOrder[items[idx][8]]][1][1] + items[idx][4];
                items[idx][11] = items[idx][3] + moneyAnimations[frameOrder[items[idx][8]]][1][2];
                items[idx][12] = moneyAnimations[frameOrder[items[idx][8]]][1][3] + items[idx][4];
            } else {
                int w = itemImages[items[idx][1] * 2].getWidth();
                int h = itemImages[items[idx][1] * 2].getHeight();
                // Icons use a box centred on X with its bottom at Y. For example, a 20x16 icon at
                // (100, 200) gives 90, 184, 110, 200.
                items[idx][9] = items[idx][3] - (w >> 1);
                items[idx][10] = items[idx][4] - h;
                items[idx][11] = items[idx][3] + (w >> 1);
                items[idx][12] = items[idx][4];
            }
        }
    }

    /**
     * Only kind 0 or 1, on the ground and not in smoothMoving, can collect. Both the player's right
     * box and a ±15 depth band around the item's Y must overlap.
     */
    private void checkHit(byte idx) {
        // The player's box is shifted up by altitude and the item's box by lift, so the test
        // compares drawn positions.
        if (!paused && items != null
                && game.battleLayer.player != null && game.battleLayer.player.onGround
                && !game.battleLayer.player.smoothMoving
                && (game.battleLayer.player.kind == 0 || game.battleLayer.player.kind == 1)
                && GameUtil.intersects(game.battleLayer.player.rightBoxX1, game.battleLayer.player.rightBoxY1 - game.battleLayer.player.altitude, game.battleLayer.player.rightBoxX2, game.battleLayer.player.rightBoxY2 - game.battleLayer.player.altitude, items[idx][9], items[idx][10] - items[idx][5], items[idx][11], items[idx][12] - items[idx][5])
                && GameUtil.overlaps1D(game.battleLayer.player.originY - game.battleLayer.player.hitRadius, game.battleLayer.player.originY + game.battleLayer.player.hitRadius, items[idx][4] - 15, items[idx][4] + 15)) {
            if (items[idx][1] == 7) {
                items[idx][2] = 2;
                items[idx][7] = 0;
                // The target is the offset (174, 17) plus the camera's position minus its base,
                // taken at pickup time.
                items[idx][13] = (174 + game.engine.camera.posX - game.engine.camera.baseX);
                items[idx][14] = (17 + game.engine.camera.posY - game.engine.camera.baseY);
                items[idx][15] = Math.abs(items[idx][3] - items[idx][13]) / 3 + 1;
                items[idx][16] = Math.abs(items[idx][4] - items[idx][14]) / 3 + 1;
            } else {
                applyReward((byte) items[idx][1], idx);
            }
        }
    }

    private void applyReward(byte itemType, byte idx) {
        if (itemType != 4) {
            // Type 4 is the only type not counted in stat 0.
            game.engine.addStat((byte) 0, itemType, 1);
        }
        // The exp reward is multiplied by 3 in mode 0 from stage 6 onward, and by 3 again
        // with unlockFlags[2]. For example, type 6 then gives 3000*9 = 27000 exp.
        if (itemRewards[itemType].length >= 1 && itemRewards[itemType][0] > 0) {
            byte basePts = 1;
            if (game.gameMode == 0 && game.stageIndex >= 6) { basePts = 3; }
            if (game.unlockFlags[2] != 0) { basePts *= 3; }
            game.battleLayer.player.experience += itemRewards[itemType][0] * basePts;
            game.engine.addStat((byte) 1, itemType, itemRewards[itemType][0] * basePts);
        }
        if (itemRewards[itemType].length >= 2 && itemRewards[itemType][1] > 0) {
            // The restore amount is a percentage of maxHp, capped at maxHp. For example, with
            // a maxHp of 200, type 2 adds 160.
            game.battleLayer.player.hp += game.battleLayer.player.maxHp * itemRewards[itemType][1] / 100;
            if (game.battleLayer.player.hp > game.battleLayer.player.maxHp) { game.battleLayer.player.hp = game.battleLayer.player.maxHp; }
            // The stat records the full percentage heal, not the amount left after the cap.
            game.engine.addStat((byte) 2, itemType, game.battleLayer.player.maxHp * itemRewards[itemType][1] / 100);
        }
        if (itemType == 7) {
            ++game.coins;
            // Collecting a coin completes step 6 of tutorial guide 0.
            if (game.tutorialActive && game.guideRunning && game.guideIndex == 0 && game.guideStep == 6) { game.guideTargetReached = true; }
        }
        items[idx][0] = 0;
    }
}
