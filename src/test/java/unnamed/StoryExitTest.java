package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
		GameScreen game = engine.game;
		for(int i = 0; i < 100 && (game.currentScreen != 5 || engine.fading); i++)
			Emulator.ticks(5);
		Emulator.press(32);
		assertEquals(6, game.currentScreen);
		// A story save with stage 0 cleared, written as the game writes it, and "Continue" chosen.
		game.stageUnlocked[0] = 2;
		game.stageUnlocked[1] = 1;
		game.gameMode = 0;
		call(game, "saveAllSlots");
		call(game, "resetMenuSet");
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
			Emulator.press(game.progress >= game.progressMax ? 131072 : 65536);
			for(int i = 0; i < 40 && game.actionStep == 2; i++)
				Emulator.ticks(1);
		}
		assertEquals(1, game.unlockFlags[0]);
		assertEquals(11, game.currentScreen);
		Emulator.press(32);
		waitForBattle(game);
		assertEquals(1, game.stageIndex);
		assertEquals(0, game.levelIndex);
		// Level 0 has no enemies, so its way is open at once; right off the edge goes to level 1.
		assertTrue(game.scrollLayer.active);
		walkRightOff(game);
		waitForBattle(game);
		assertEquals(1, game.levelIndex);

		// Level 1: the way stays shut, and the edge leads nowhere, while its enemies stand.
		Animations b = game.battleLayer;
		assertFalse(game.scrollLayer.active);
		Input.keyDown(32768);
		for(int i = 0; i < 150 && b.player.originX < engine.camera.posX + engine.camera.width - 10; i++)
			Emulator.ticks(1);
		assertTrue(b.player.originX >= engine.camera.posX + engine.camera.width - 10);
		Emulator.ticks(10);
		Input.keyUp(32768);
		assertEquals(13, game.currentScreen);
		assertEquals(1, game.levelIndex);
		assertFalse(game.scrollLayer.active);
		// They are left with 1 hp each; the player's hits with the keys beat them.
		for(int i = 0; i < b.enemies.length; i++)
			if(fighter(b.enemies[i]))
				b.enemies[i].coins = 1;
		for(int i = 0; i < 600 && !game.scrollLayer.active; i++)
			fight(b);
		Input.clearInput();
		assertTrue(game.scrollLayer.active);
		assertEquals(2, game.nextLevel);
		// The arrow is drawn: right-aligned at the screen's edge, its bottom 40 above the walkable band.
		assertEquals(rgb(GameUtil.loadImage("/map/go1.png"), 16, 12), rgb(screen(engine), 224, 108));
		walkRightOff(game);
		waitForBattle(game);
		assertEquals(1, game.stageIndex);
		assertEquals(2, game.levelIndex);
		assertEquals(40, game.battleLayer.player.originX);
		assertFalse(game.scrollLayer.active);
	}

	private static boolean fighter(Hero e)
	{
		return e != null && !e.attacking && !e.exitPending && e.floor != 9 && e.floor != 11;
	}

	/** One tick of play with the keys: line up with the nearest enemy, face it and hit it with 5. */
	private static void fight(Animations b)
	{
		Hero p = b.player;
		Hero t = null;
		for(int i = 0; i < b.enemies.length; i++)
			if(fighter(b.enemies[i]) && (t == null || Math.abs(b.enemies[i].originX - p.originX) + Math.abs(b.enemies[i].originY - p.originY) < Math.abs(t.originX - p.originX) + Math.abs(t.originY - p.originY)))
				t = b.enemies[i];
		int keys = 0;
		if(t != null)
		{
			int dx = t.originX - p.originX;
			int dy = t.originY - p.originY;
			if(dy > 6 || dy < -6)
				keys = dy > 0 ? 8192 : 4096;
			else
			if(dx > 36 || dx < -36 || dx > 0 != p.facingRight)
				keys = dx > 0 ? 32768 : 16384;
			else
				keys = 32;
		}
		Input.keyUp(4096 | 8192 | 16384 | 32768 | 32);
		if(keys != 0)
			Input.keyDown(keys);
		if(keys == 32)
			Input.keyUp(32);
		Emulator.ticks(1);
	}

	private static void walkRightOff(GameScreen game)
	{
		Input.keyDown(32768);
		for(int i = 0; i < 80 && game.currentScreen == 13; i++)
			Emulator.ticks(1);
		Input.keyUp(32768);
		assertEquals(7, game.currentScreen);
	}

	private static void waitForBattle(GameScreen game)
	{
		for(int i = 0; i < 300 && (game.currentScreen != 13 || game.battleState != 0); i++)
			Emulator.ticks(1);
		assertEquals(13, game.currentScreen);
		assertEquals(0, game.battleState);
		Emulator.ticks(2);
	}

	/** The screen as paint draws it now, painted between two frames of the loop (which paints too). */
	private static Image screen(GameEngine engine) throws Exception
	{
		Image img = Image.createImage(240, 320);
		Emulator.ticks(1);
		Thread.sleep(30);
		engine.paint(img.getGraphics());
		return img;
	}

	private static int rgb(Image img, int x, int y)
	{
		int[] c = new int[1];
		img.getRGB(c, 0, 1, x, y, 1, 1);
		return c[0] & 0xFFFFFF;
	}

	private static void call(GameScreen game, String name) throws Exception
	{
		Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(game);
	}
}
