package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class DeathTest
{

	@Test
	public void beatenPlayerGetsTheRevivePrompt()
	{
		GameScreen game = StoryBattleTest.startBossLevel(1);
		Hero p = game.battleLayer.player;
		// A few hp left; no keys: the enemies' own hits finish the player.
		p.hp = 5;
		// bossExitState 2 is the state the revive prompt is checked in below.
		for(int i = 0; i < 1500 && game.bossExitState != 2; i++)
			Emulator.ticks(1);
		assertEquals(13, game.currentScreen);
		assertEquals(2, game.battleState);
		assertEquals(2, game.bossExitState);
		assertEquals(0, p.hp);
		assertTrue(p.dead);
		// OK buys the revive (item 6, one message): closing the popup brings the player back.
		Emulator.press(65536);
		assertEquals(20, game.currentScreen);
		Emulator.press(65536);
		PurchaseTest.confirm(game, 3);
		// 131072 is the right soft key.
		Emulator.press(131072);
		assertEquals(13, game.currentScreen);
		assertEquals(0, game.battleState);
		assertEquals(p.maxHp, p.hp);
		assertTrue(!p.dead && !p.defeated);
	}
}
