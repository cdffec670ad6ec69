package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StoryExitTest
{

	@Test
	public void beatenEnemiesOpenTheWayAndWalkingRightOffTheMapStartsTheNextLevel() throws Exception
	{
		GameEngine engine = Emulator.engine();
		GameScreen game = Emulator.mainMenu();
		// A story save with stage 0 cleared, written as the game writes it, and "Continue" chosen.
		game.stageUnlocked[0] = 2;
		game.stageUnlocked[1] = 1;
		game.gameMode = 0;
		Emulator.call(game, "saveAllSlots");
		Emulator.call(game, "resetMenuSet");
		Emulator.press(32);
		Emulator.press(32);
		assertEquals(11, game.currentScreen);
		assertEquals(1, game.focusIndex);
		// Stage 1 lies behind item 0: the billing service accepts, and it is bought in the popup.
		Emulator.press(32);
		assertEquals(20, game.currentScreen);
		kjfpqlgrry.Connector.accept(true);
		for(int k = 0; k < 8 && game.currentScreen == 20; k++)
		{
			// Once progress is full the right soft key closes the popup; until then the left one
			// goes on. Eight rounds at most.
			Emulator.press(game.progress >= game.progressMax ? 131072 : 65536);
			// Step 2 is the send under way, waited out for at most 40 ticks.
			for(int i = 0; i < 40 && game.actionStep == 2; i++)
				Emulator.ticks(1);
		}
		assertEquals(1, game.unlockFlags[0]);
		assertEquals(11, game.currentScreen);
		Emulator.press(32);
		Emulator.waitForBattle(game);
		assertEquals(1, game.stageIndex);
		assertEquals(0, game.levelIndex);
		// Level 0 has no enemies, so its way is open at once; right off the edge goes to level 1.
		assertTrue(game.scrollLayer.active);
		walkRightOff(game);
		Emulator.waitForBattle(game);
		assertEquals(1, game.levelIndex);

		// Level 1: the way stays shut, and the edge leads nowhere, while its enemies stand.
		Animations b = game.battleLayer;
		assertFalse(game.scrollLayer.active);
		Input.keyDown(32768);
		// Walks until within 10 pixels of the camera's right edge, for at most 150 ticks.
		for(int i = 0; i < 150 && b.player.originX < engine.camera.posX + engine.camera.width - 10; i++)
			Emulator.ticks(1);
		assertTrue(b.player.originX >= engine.camera.posX + engine.camera.width - 10);
		// Ten more ticks of pushing against the edge must still leave the level unchanged.
		Emulator.ticks(10);
		Input.keyUp(32768);
		assertEquals(13, game.currentScreen);
		assertEquals(1, game.levelIndex);
		assertFalse(game.scrollLayer.active);
		// They are left with 1 hp each; the player's hits with the keys beat them.
		for(int i = 0; i < b.enemies.length; i++)
			if(b.enemies[i] != null && b.enemies[i].category != 9 && b.enemies[i].category != 11)
				b.enemies[i].hp = 1;
		for(int i = 0; i < 600 && !game.scrollLayer.active; i++)
			Emulator.fight(b, false);
		// Releases any key still held by fight(), so the walk starts from no input.
		Input.clearInput();
		assertTrue(game.scrollLayer.active);
		assertEquals(2, game.nextLevel);
		// The arrow is drawn: right-aligned at the screen's edge, its bottom 40 above the walkable band.
		assertEquals(Emulator.rgb(GameUtil.loadImage("/map/go1.png"), 16, 12), Emulator.rgb(Emulator.screen(), 224, 108));
		walkRightOff(game);
		Emulator.waitForBattle(game);
		assertEquals(1, game.stageIndex);
		assertEquals(2, game.levelIndex);
		// A new level places the player at x 40.
		assertEquals(40, game.battleLayer.player.originX);
		assertFalse(game.scrollLayer.active);
	}

	private static void walkRightOff(GameScreen game)
	{
		Input.keyDown(32768);
		// Screen 7 is loading. It must come within 80 ticks of walking right.
		for(int i = 0; i < 80 && game.currentScreen == 13; i++)
			Emulator.ticks(1);
		Input.keyUp(32768);
		assertEquals(7, game.currentScreen);
	}
}
