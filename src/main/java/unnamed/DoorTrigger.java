package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads a Stage for a door or exit, places the camera, and decides when the player leaves the
 * area.
 */
public final class DoorTrigger {
    private GameScreen game;
    private Stage stage;
    private byte doorId;
    public int startX;
    public int viewWidth;
    public int targetY;
    public int exitY;
    private Image arrowLeft;
    private Image arrowRight;
    private Image[] doorFrames;
    public boolean active;
    private short[] exitArea = new short[4];
    private final byte[] actionTable = {0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] menuActions = {4, 2};

    public DoorTrigger(GameScreen game2) {
        game = game2;
        doorId = -1;
    }

    public final void onAction(byte action) {
        switch (game.gameMode) {
            case 0:
                if (game.tutorialActive) {
                    // With the all-zero actionTable, every campaign action opens stage 0.
                    open(actionTable[action]);
                    if (game.bonusLevel) {
                        // startX from the stage is in 24-pixel tiles here and is converted to
                        // pixels for the camera.
                        startX *= 24;
                        stage.cameraX = startX;
                        game.renderArea(startX, viewWidth);
                        active = true;
                    }
                } else {
                    open((byte) game.waveTable[0][2]);
                }
                break;
            case 1:
                if (action == 0) { open(menuActions[0]); } else { open(menuActions[1]); }
                break;
        }
    }

    /**
     * A Stage is rebuilt only when the requested number differs from the one already loaded.
     * Otherwise the loaded stage is reused.
     */
    public final void open(byte no) {
        doorId = no;
        // The null test short-circuits before stageNo is read.
        if (stage == null || stage != null && stage.stageNo != doorId) {
            stage = new Stage();
            stage.load(doorId, game);
        }
        if (game.gameMode == 1 && game.levelIndex == 0 && doorFrames == null) {
            doorFrames = GameUtil.loadImages("/map/door", 3);
        }
        if (arrowLeft == null) { arrowLeft = GameUtil.loadImage("/map/go1.png"); }
        if (arrowRight == null) { arrowRight = GameUtil.loadImage("/map/go2.png"); }
        startX = stage.pathX[0];
        viewWidth = 320;
        // The arrows are drawn relative to targetY, which is the exit Y reduced by how far
        // pathX[1] differs from 320.
        targetY = stage.exitLayouts[0][1] - Math.abs(stage.pathX[1] - 320);
        exitY = stage.exitLayouts[0][3];
        stage.cameraX = startX;
        active = false;
        // Without a second layout, exitArea keeps its last value, or zeros the first time.
        if (stage.exitLayouts.length > 1) { exitArea = stage.exitLayouts[1]; }
        game.renderArea(startX, viewWidth);
    }

    public final void reset() {
        if (arrowLeft != null) { arrowLeft = null; }
        if (arrowRight != null) { arrowRight = null; }
        if (doorFrames != null) {
            for (byte i = 0; i < doorFrames.length; ++i) { doorFrames[i] = null; }
            doorFrames = null;
        }
        if (stage != null) { stage.release(); }
        stage = null;
        doorId = -1;
        active = false;
    }

    public final void accept() {
        if (stage != null) { stage.dispatch((byte) 0, true); }
    }

    public final void next() {
        if (stage != null) { stage.dispatch((byte) 1, false); }
        drawDoor();
        drawOverlay();
    }

    public final void back() {
        if (stage != null) { stage.dispatch((byte) 2, false); }
        drawArrow();
    }

    public final void checkTrigger() {
        switch (game.gameMode) {
            case 0:
                // Exit fires when an active kind-1 player walks right while within 10 pixels of
                // the camera's right edge.
                if (active && game.battleLayer.player.kind == 1 && game.battleLayer.player.facingRight && game.battleLayer.player.velocityX > 0 && game.battleLayer.player.originX >= game.midlet.camera.posX + game.midlet.camera.width - 10) {
                    game.stageIndex = game.nextStage;
                    game.levelIndex = game.nextLevel;
                    game.savedHpMp = game.battleLayer.getCurrentCost();
                    // Campaign sub-stages 2, 3, 4 and 6 open dedicated screens. Sub-stage 2 first
                    // detours through screen 7 until achievement 1 is done.
                    if (game.tutorialActive && game.levelIndex == 2) {
                        if (game.achievementsDone[1] != 1) {
                            game.levelIndex = 1;
                            game.sceneStep = 2;
                            game.setScreen((byte) 7);
                        } else {
                            game.openScreen((byte) 1);
                        }
                    } else if (game.tutorialActive && game.levelIndex == 3) {
                        game.openScreen((byte) 2);
                    } else if (game.tutorialActive && game.levelIndex == 4) {
                        game.openScreen((byte) 3);
                    } else if (game.tutorialActive && game.levelIndex == 6) {
                        game.openScreen((byte) 5);
                    } else {
                        game.sceneStep = 2;
                        game.setScreen((byte) 7);
                    }
                }
                break;
            case 1:
                if (game.levelIndex == 0) {
                    // The door in sub-stage 0 is entered by moving up past the limit while
                    // horizontally inside exitArea (x to x+width).
                    if (game.battleLayer.player.kind == 1 && game.battleLayer.player.velocityY < 0 && game.battleLayer.player.originY <= game.battleLayer.minY() && game.battleLayer.player.originX >= exitArea[0] && game.battleLayer.player.originX <= exitArea[0] + exitArea[2]) {
                        // With more than one wave, a transition is started instead of leaving to
                        // the menu.
                        if (game.bestEndlessLevel > 1) {
                            game.battleLayer.player.setState((byte) 0);
                            game.prevBattleState = game.battleState;
                            game.battleState = 7;
                            game.battleStateTimer = 0;
                            game.endlessSelectState = 1;
                            game.endlessSelectTimer = 0;
                            game.endlessSelectLevel = game.bestEndlessLevel;
                        } else {
                            game.stageIndex = 0;
                            game.levelIndex = 1;
                            game.resumeEndless = true;
                            game.sceneStep = 1;
                            game.setScreen((byte) 7);
                        }
                    }
                } else if (active) {
                    if (game.battleLayer.player.kind == 1 && game.battleLayer.player.facingRight && game.battleLayer.player.velocityX > 0 && game.battleLayer.player.originX >= game.midlet.camera.posX + game.midlet.camera.width - 10) {
                        game.stageIndex = game.nextStage;
                        game.levelIndex = game.nextLevel;
                        game.resumeEndless = true;
                        game.sceneStep = 2;
                        game.setScreen((byte) 7);
                    } else if (game.battleLayer.player.kind == 1 && !game.battleLayer.player.facingRight && game.battleLayer.player.velocityX < 0 && game.battleLayer.player.originX <= game.midlet.camera.posX + 10) {
                        game.battleLayer.player.setState((byte) 0);
                        game.prevBattleState = game.battleState;
                        game.battleState = 6;
                        game.battleStateTimer = 0;
                    }
                }
                break;
        }
    }

    private void drawOverlay() {
        if (game.battleLayer.player != null && game.battleLayer.player.kind == 7) {
            if (game.battleLayer.player.stateId == 13 || game.battleLayer.player.stateId == 14) {
                game.midlet.drawScreenTint((byte) 1, 0, 0, 240, 320);
            } else if (game.battleLayer.player.row == 0 && game.battleLayer.player.variant == 0 || game.battleLayer.player.row == 28 && game.battleLayer.player.variant == 0) {
                game.midlet.drawScreenTint((byte) 2, 0, 0, 240, 320);
            } else if (game.battleLayer.player.row == 0 && game.battleLayer.player.variant == 1 || game.battleLayer.player.row == 28 && game.battleLayer.player.variant == 1) {
                game.midlet.drawScreenTint((byte) 3, 0, 0, 240, 320);
            }
        }
        if (game.battleLayer.flashOn && game.battleLayer.flashEnabled) {
            // The flash alternates white and red every 2 ticks.
            if (game.battleLayer.flashTick % 4 < 2) { game.midlet.render.graphics.setColor(0xFFFFFF); } else { game.midlet.render.graphics.setColor(0xFF0000); }
            game.midlet.render.graphics.fillRect(0, 0, 240, 320);
        }
    }

    private void drawArrow() {
        if (active) {
            if (game.gameMode == 1) {
                if (game.levelIndex > 0) {
                    drawRightArrow();
                    drawLeftArrow();
                }
            } else if (!game.bonusLevel) {
                drawLeftArrow();
            }
        }
    }

    private void drawRightArrow() {
        // The frameTick % 3 offset makes the arrows jitter by up to 2 pixels.
        game.midlet.render.graphics.drawImage(arrowRight, game.frameCounter % 3, targetY - 40, 36);
    }

    private void drawLeftArrow() {
        game.midlet.render.graphics.drawImage(arrowLeft, 240 - game.frameCounter % 3, targetY - 40, 40);
    }

    private void drawDoor() {
        if (game.gameMode == 1 && game.levelIndex == 0) {
            // The door is drawn bottom-centred on the exit area, and each door frame holds for 2
            // ticks.
            game.midlet.render.drawImageAt(doorFrames[game.frameCounter / 2 % doorFrames.length], exitArea[0] + exitArea[2] / 2, exitArea[1], 0, 17);
        }
    }
}
