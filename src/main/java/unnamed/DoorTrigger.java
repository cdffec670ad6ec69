/*
 * Loads and draws the map for the battle screen and decides when the player leaves it. loadLevel
 * picks a map number from the game mode, the tutorial flag and the level. loadMap builds a new
 * Stage only when that number differs from the current stage's, then loads door and arrow images
 * and derives the width, arrow height and exit area it passes to the camera. The three draw
 * methods render stage layers 0, 1 and 2, with the door and screen tints after layer 1 and the
 * arrows after layer 2. checkTrigger is polled with the game state and, when the player reaches a
 * screen edge or the door area, writes the next stage and level into the shared GameScreen and
 * switches screen or battle state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DoorTrigger {
    private GameScreen game;
    private Stage stage;
    /**
     * -1 marks that no map is loaded; reset puts it back.
     */
    private byte mapNo;
    public int mapWidth;
    public int boundsHeight;
    public int arrowY;
    public int exitY;
    private Image arrowLeft;
    private Image arrowRight;
    private Image[] doorFrames;
    public boolean active;
    /**
     * Read as {x, y, width, ...}: drawDoor uses [0], [1] and [2], and the endless lobby door test
     * uses [0] and [2]. It stays all zeros until a stage has a second exit layout.
     */
    private short[] exitArea = new short[4];
    private final byte[] tutorialMaps = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Endless level 0 opens map 4; every other endless level opens map 2.
     */
    private final byte[] endlessMaps = {4, 2};

    public DoorTrigger(GameScreen game) {
        this.game = game;
        mapNo = -1;
    }

    /**
     * In the tutorial, level indexes the eight-entry tutorialMaps, so it must be 0 to 7. Game
     * modes other than 0 and 1 load nothing.
     */
    public final void loadLevel(byte level) {
        switch (game.gameMode) {
            case 0:
                if (game.tutorialActive) {
                    // With the all-zero tutorialMaps, every tutorial level opens map 0.
                    loadMap(tutorialMaps[level]);
                    if (game.bonusLevel) {
                        // A bonus level repeats the map 24 times, so mapWidth becomes the whole
                        // level's width.
                        mapWidth *= 24;
                        stage.totalWidth = mapWidth;
                        game.setupCamera(mapWidth, boundsHeight);
                        active = true;
                    }
                } else {
                    // Outside the tutorial the campaign ignores level and takes the map number
                    // from waveTable[0][2].
                    loadMap((byte) game.waveTable[0][2]);
                }
                break;
            case 1:
                if (level == 0) { loadMap(endlessMaps[0]); } else { loadMap(endlessMaps[1]); }
                break;
        }
    }

    public final void loadMap(byte no) {
        mapNo = no;
        // The null test short-circuits before stage.mapNo is read.
        if (stage == null || stage != null && stage.mapNo != mapNo) {
            // A different map number always builds and loads a fresh Stage; the same number keeps
            // the loaded one.
            stage = new Stage();
            stage.load(mapNo, game);
        }
        // Only the endless lobby (mode 1, level 0) draws the door, so the frames load there once
        // and are kept until reset.
        if (game.gameMode == 1 && game.levelIndex == 0 && doorFrames == null) {
            doorFrames = GameUtil.loadImages("/map/door", 3);
        }
        // Arrow images are cached across maps and only dropped by reset.
        if (arrowLeft == null) { arrowLeft = GameUtil.loadImage("/map/go1.png"); }
        if (arrowRight == null) { arrowRight = GameUtil.loadImage("/map/go2.png"); }
        mapWidth = stage.mapSize[0];
        // The vertical bound is fixed at the 320-pixel screen height whatever the map height.
        boundsHeight = 320;
        // The arrows are drawn relative to arrowY, which is the exit Y reduced by how far
        // mapSize[1] differs from 320.
        arrowY = stage.exitLayouts[0][1] - Math.abs(stage.mapSize[1] - 320);
        exitY = stage.exitLayouts[0][3];
        stage.totalWidth = mapWidth;
        // Arrows and edge exits stay off after every load until active is set again.
        active = false;
        // Without a second layout, exitArea keeps whatever it held before.
        if (stage.exitLayouts.length > 1) { exitArea = stage.exitLayouts[1]; }
        game.setupCamera(mapWidth, boundsHeight);
    }

    /**
     * Drops image references and releases the stage, so the next loadMap rebuilds everything.
     */
    public final void reset() {
        if (arrowLeft != null) { arrowLeft = null; }
        if (arrowRight != null) { arrowRight = null; }
        if (doorFrames != null) {
            for (byte i = 0; i < doorFrames.length; ++i) { doorFrames[i] = null; }
            doorFrames = null;
        }
        if (stage != null) { stage.release(); }
        stage = null;
        mapNo = -1;
        active = false;
    }

    public final void drawBackLayer() {
        if (stage != null) { stage.drawLayer((byte) 0, true); }
    }

    /**
     * The door and tints go between the middle and front layers, so front-layer scenery covers
     * them.
     */
    public final void drawMiddleLayer() {
        if (stage != null) { stage.drawLayer((byte) 1, false); }
        drawDoor();
        drawOverlay();
    }

    public final void drawFrontLayer() {
        if (stage != null) { stage.drawLayer((byte) 2, false); }
        drawArrow();
    }

    public final void checkTrigger() {
        switch (game.gameMode) {
            case 0:
                // The exit fires when a kind-1 player faces right, moves right and comes within 10
                // pixels of the camera's right edge. For example, with camera posX 480 and width
                // 240, originX must reach 710.
                if (active && game.battleLayer.player.kind == 1 && game.battleLayer.player.facingRight && game.battleLayer.player.velocityX > 0 && game.battleLayer.player.originX >= game.engine.camera.posX + game.engine.camera.width - 10) {
                    game.stageIndex = game.nextStage;
                    game.levelIndex = game.nextLevel;
                    // HP and MP are saved so the next level can start with them.
                    game.savedHpMp = game.battleLayer.getHpMp();
                    // Campaign sub-stages 2, 3, 4 and 6 open dedicated screens. Sub-stage 2 first
                    // detours through screen 7 until guide 1 is done.
                    if (game.tutorialActive && game.levelIndex == 2) {
                        if (game.guidesDone[1] != 1) {
                            game.levelIndex = 1;
                            game.sceneStep = 2;
                            game.setScreen((byte) 7);
                        } else {
                            game.openScene((byte) 1);
                        }
                    } else if (game.tutorialActive && game.levelIndex == 3) {
                        game.openScene((byte) 2);
                    } else if (game.tutorialActive && game.levelIndex == 4) {
                        game.openScene((byte) 3);
                    } else if (game.tutorialActive && game.levelIndex == 6) {
                        game.openScene((byte) 5);
                    } else {
                        game.sceneStep = 2;
                        game.setScreen((byte) 7);
                    }
                }
                break;
            case 1:
                if (game.levelIndex == 0) {
                    // The lobby door opens when a kind-1 player moves up (velocityY < 0), is at or
                    // above minY, and stands inside the door's X span. For example, exitArea x 100
                    // and width 40 accept originX from 100 to 140 inclusive.
                    if (game.battleLayer.player.kind == 1 && game.battleLayer.player.velocityY < 0 && game.battleLayer.player.originY <= game.battleLayer.minY() && game.battleLayer.player.originX >= exitArea[0] && game.battleLayer.player.originX <= exitArea[0] + exitArea[2]) {
                        // Past level 1, the player is stopped and battle state 7 opens a level
                        // choice starting at the best level reached; otherwise play goes straight
                        // to endless level 1.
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
                    // The right edge advances to the next level with the same 10-pixel margin as
                    // campaign mode.
                    if (game.battleLayer.player.kind == 1 && game.battleLayer.player.facingRight && game.battleLayer.player.velocityX > 0 && game.battleLayer.player.originX >= game.engine.camera.posX + game.engine.camera.width - 10) {
                        game.stageIndex = game.nextStage;
                        game.levelIndex = game.nextLevel;
                        game.resumeEndless = true;
                        game.sceneStep = 2;
                        game.setScreen((byte) 7);
                    } else if (game.battleLayer.player.kind == 1 && !game.battleLayer.player.facingRight && game.battleLayer.player.velocityX < 0 && game.battleLayer.player.originX <= game.engine.camera.posX + 10) {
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
        // A kind-7 player gets tint 1 in states 13 and 14; otherwise rows 0 and 28 pick tint 2 or
        // 3 by variant.
        if (game.battleLayer.player != null && game.battleLayer.player.kind == 7) {
            if (game.battleLayer.player.stateId == 13 || game.battleLayer.player.stateId == 14) {
                game.engine.drawScreenTint((byte) 1, 0, 0, 240, 320);
            } else if (game.battleLayer.player.row == 0 && game.battleLayer.player.variant == 0 || game.battleLayer.player.row == 28 && game.battleLayer.player.variant == 0) {
                game.engine.drawScreenTint((byte) 2, 0, 0, 240, 320);
            } else if (game.battleLayer.player.row == 0 && game.battleLayer.player.variant == 1 || game.battleLayer.player.row == 28 && game.battleLayer.player.variant == 1) {
                game.engine.drawScreenTint((byte) 3, 0, 0, 240, 320);
            }
        }
        if (game.battleLayer.flashOn && game.battleLayer.flashEnabled) {
            // The flash shows white for two ticks, then red for two: flashTick % 4 of 0 and 1 is
            // white, 2 and 3 is red.
            if (game.battleLayer.flashTick % 4 < 2) { game.engine.render.graphics.setColor(0xFFFFFF); } else { game.engine.render.graphics.setColor(0xFF0000); }
            game.engine.render.graphics.fillRect(0, 0, 240, 320);
        }
    }

    private void drawArrow() {
        if (active) {
            // Endless mode shows both arrows only past the lobby; campaign mode shows only the
            // arrowLeft image and none on bonus levels.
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
        // The frameCounter % 3 offset makes the arrows jitter by up to 2 pixels.
        game.engine.render.graphics.drawImage(arrowRight, game.frameCounter % 3, arrowY - 40, Graphics.LEFT | Graphics.BOTTOM);
    }

    private void drawLeftArrow() {
        // The arrowLeft image is anchored to the screen's right edge and jitters inward from it.
        game.engine.render.graphics.drawImage(arrowLeft, 240 - game.frameCounter % 3, arrowY - 40, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawDoor() {
        if (game.gameMode == 1 && game.levelIndex == 0) {
            // The door advances one frame every two game frames. For example, frameCounter 7 with
            // 3 frames gives 7 / 2 = 3 and 3 % 3 = 0. It is centred on the exit area's X span with
            // its top at exitArea[1].
            game.engine.render.drawImageAt(doorFrames[game.frameCounter / 2 % doorFrames.length], exitArea[0] + exitArea[2] / 2, exitArea[1], 0, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
