package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StoryBattleTest
{

	/** Buys item 0 at stage select and enters stage 0 at its last level, the boss level; returns at live play. */
	static GameScreen startBossLevel()
	{
		GameScreen game = PurchaseTest.stageSelect();
		kjfpqlgrry.Connector.accept(true);
		Emulator.press(16384);
		Emulator.press(8192);
		assertEquals(12, game.focusIndex);
		Emulator.press(262144);
		assertEquals(20, game.currentScreen);
		Emulator.press(65536);
		PurchaseTest.confirm(game, 3);
		PurchaseTest.confirm(game, 5);
		Emulator.press(131072);
		Emulator.press(262144);
		for(int i = 0; i < 200 && game.currentScreen != 17; i++)
			Emulator.ticks(1);
		for(int i = 0; i < 200 && game.currentScreen != 13; i++)
			Emulator.ticks(1);
		assertEquals(13, game.currentScreen);
		assertEquals(0, game.battleState);
		assertEquals(7, game.levelIndex);
		return game;
	}

	@Test
	public void bossLevelWonWithKeysShowsTheResult()
	{
		GameScreen game = startBossLevel();
		Animations b = game.battleLayer;
		// Keys as a player: go to the nearest standing enemy, level in depth, face it and strike
		// (5), or use the skill on 9 while mp lasts.
		for(int n = 0; n < 5000 && game.battleState == 0; n++)
		{
			Hero p = b.player, t = null;
			for(int i = 0; i < b.enemies.length; i++)
			{
				Hero e = b.enemies[i];
				if(e != null && !e.attacking && !e.exitPending && e.floor != 9 && e.floor != 11
						&& (t == null || Math.abs(e.originX - p.originX) + Math.abs(e.originY - p.originY) < Math.abs(t.originX - p.originX) + Math.abs(t.originY - p.originY)))
					t = e;
			}
			if(t == null)
			{
				Emulator.ticks(1);
				continue;
			}
			int dx = t.originX - p.originX, dy = t.originY - p.originY, keys = 0;
			if(Math.abs(dy) > 10)
				keys |= dy < 0 ? 4096 : 8192;
			if(Math.abs(dx) > 36 || Math.abs(dx) > 4 && dx > 0 != p.facingRight)
				keys |= dx > 0 ? 32768 : 16384;
			if(keys != 0)
				Emulator.hold(keys, 1);
			else
				Emulator.press(p.mana >= 60 ? 512 : 32);
		}
		assertEquals(1, game.battleState);
		assertTrue(b.player.coins > 0);
		assertTrue(GameUtil.indexOfByte((byte)17, b.defeatedTypes) >= 0);
		GameEngine engine = Emulator.engine();
		byte[] g = engine.grades;
		assertEquals(Math.min(g[0], Math.min(g[1], g[2])), g[3]);
		assertEquals(g[3], game.stageBestScore[0]);
		assertTrue(game.battleStats[3] > 0);
		// After the result's pause, 5 goes back to stage select.
		for(int i = 0; i < 80; i++)
			Emulator.ticks(1);
		Emulator.press(32);
		for(int i = 0; i < 200 && game.currentScreen != 11; i++)
			Emulator.ticks(1);
		assertEquals(11, game.currentScreen);
	}
}
