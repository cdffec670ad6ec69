package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StoryBattleTest
{

	/**
	 * Buys item 0 at stage select and enters stage 0 at its last level, the boss level, with the
	 * player at the given level; returns at live play.
	 */
	static GameScreen startBossLevel(int level)
	{
		GameScreen game = PurchaseTest.stageSelect();
		game.playerLevel = level;
		// Set before buying, so both sends of the purchase go through.
		kjfpqlgrry.Connector.accept(true);
		Emulator.press(16384);
		Emulator.press(8192);
		assertEquals(12, game.focusIndex);
		Emulator.press(262144);
		assertEquals(20, game.currentScreen);
		Emulator.press(65536);
		// Item 0 takes two messages, as in PurchaseTest: the first reaches step 3 and the second
		// unlocks it.
		PurchaseTest.confirm(game, 3);
		PurchaseTest.confirm(game, 5);
		Emulator.press(131072);
		Emulator.press(262144);
		// Screen 17 must come before 13. Each wait is bounded at 200 ticks, and the asserts below
		// catch a stall.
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
		// Level 5, so that a rare run of unlucky hits does not beat the player.
		GameScreen game = startBossLevel(5);
		Animations b = game.battleLayer;
		// Keys as a player, with the skill on 9 while mp lasts.
		for(int n = 0; n < 5000 && game.battleState == 0; n++)
			Emulator.fight(b, true);
		assertEquals(1, game.battleState);
		assertTrue(b.player.hp > 0);
		assertTrue(GameUtil.indexOfByte((byte)17, b.defeatedTypes) >= 0);
		GameEngine engine = Emulator.engine();
		byte[] g = engine.grades;
		// The final grade is the lowest of the three: grades 2, 1 and 3 give 1.
		assertEquals(Math.min(g[0], Math.min(g[1], g[2])), g[3]);
		assertEquals(g[3], game.stageBestGrade[0]);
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
