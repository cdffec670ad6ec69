package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class EndlessDoorTest
{

	@Test
	public void walkingUpIntoTheLobbyDoorStartsTheWavesOfLevelOne() throws Exception
	{
		GameScreen game = Emulator.mainMenu();
		// The save once the last story stage is cleared: endless mode is open.
		game.endlessUnlocked = 1;
		// 5 opens mode select, DOWN (8192) moves to endless, and 5 picks it.
		Emulator.press(32);
		Emulator.press(8192);
		assertEquals(1, game.selectedIndex);
		Emulator.press(32);
		Emulator.waitForBattle(game);
		// The lobby (map 4): no waves; its layers (over the cleared screen) and its door (x 96 to
		// 144, y 88 to 160) are drawn.
		assertEquals(13, game.currentScreen);
		assertEquals(1, game.gameMode);
		assertEquals(0, game.levelIndex);
		assertEquals(null, game.waveTable);
		Image lobby = Emulator.screen();
		// Non-zero pixels at the top right and bottom show the layers drew over the black clear.
		assertTrue(Emulator.rgb(lobby, 200, 60) != 0);
		assertTrue(Emulator.rgb(lobby, 120, 310) != 0);
		int door = Emulator.rgb(lobby, 120, 130);
		Image[] frames = GameUtil.loadImages("/map/door", 3);
		// The door animates over 3 frames, so the screen pixel need only match one of them at the
		// same spot.
		assertTrue(door == Emulator.rgb(frames[0], 24, 36) || door == Emulator.rgb(frames[1], 24, 36) || door == Emulator.rgb(frames[2], 24, 36));
		Hero p = game.battleLayer.player;
		// Under the door (x 96 to 144), then up into it.
		Input.keyDown(32768);
		// Walking stops at x 110, inside the door's 96 to 144, and 3 more ticks let the walk
		// settle.
		for(int i = 0; i < 60 && p.originX < 110; i++)
			Emulator.ticks(1);
		Input.keyUp(32768);
		Emulator.ticks(3);
		assertTrue(p.originX >= 96 && p.originX <= 144);
		Input.keyDown(4096);
		// Holding UP continues until the battle screen is left for loading, screen 7.
		for(int i = 0; i < 60 && game.currentScreen == 13; i++)
			Emulator.ticks(1);
		Input.keyUp(4096);
		assertEquals(7, game.currentScreen);
		assertEquals(1, game.levelIndex);
		// Level 1 loads, shows its 30-tick banner (battle state 3), then the waves run: 4 of its 6
		// enemies on the field, the rest still to come.
		for(int i = 0; i < 200 && (game.currentScreen != 13 || game.battleState != 3); i++)
			Emulator.ticks(1);
		assertEquals(3, game.battleState);
		for(int i = 0; i < 100 && game.battleState == 3; i++)
			Emulator.ticks(1);
		assertEquals(0, game.battleState);
		// Wave row 0 is {6 enemies in all, 4 at once}.
		assertEquals(6, game.waveTable[0][0]);
		assertEquals(4, game.waveTable[0][1]);
		assertEquals(4, game.spawnedCount);
		assertTrue(game.hasPendingSpawns());
		int fighters = 0;
		for(int i = 0; i < game.battleLayer.enemies.length; i++)
			if(game.battleLayer.enemies[i] != null && game.battleLayer.enemies[i].category != 9 && !game.battleLayer.enemies[i].defeated)
				fighters++;
		assertEquals(4, fighters);
		// Level 1 is not cleared by entering it.
		assertFalse(game.stageCleared);
		// Entering level 1 must not raise the best endless level past 1.
		assertTrue(game.bestEndlessLevel <= 1);
		assertTrue(Emulator.rgb(Emulator.screen(), 120, 310) != 0);
	}
}
