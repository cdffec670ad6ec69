package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Emulator runner gives each test a game of its own, so no state from another test is needed
 * here.
 */
@RunWith(Emulator.class)
public class ItemPickupTest
{

	@Test
	public void droppedItemsArePickedUpByWalkingOntoThemAndGiveHpOrExp()
	{
		GameScreen game = Emulator.mainMenu();
		// Endless mode is open (endlessUnlocked, as the save holds it after the last story stage); its
		// lobby is a quiet battle field.
		game.endlessUnlocked = 1;
		Emulator.press(32);
		Emulator.press(8192);
		Emulator.press(32);
		Emulator.waitForBattle(game);
		Hero p = game.battleLayer.player;

		// An hp item (type 1: 30% of max hp) dropped by a beaten enemy.
		beat(game, (byte)1);
		// At half of max hp the 30% item cannot overflow max hp, so the exact sum holds: with
		// maxHp 200, hp 100 goes to 160.
		p.hp = p.maxHp / 2;
		int hp = p.hp;
		// Five idle ticks must change nothing, which shows the drop lies out of reach until the
		// player walks.
		Emulator.ticks(5);
		assertEquals(hp, p.hp);
		walkRightUntil(p, hp, true);
		assertEquals(hp + p.maxHp * 30 / 100, p.hp);

		// A money item (type 4: 500 exp) dropped the same way.
		beat(game, (byte)4);
		// Counted across level-ups, since 500 exp may raise the level and reset experience.
		int exp = totalExp(p);
		Emulator.ticks(5);
		assertEquals(exp, totalExp(p));
		walkRightUntil(p, exp, false);
		assertEquals(exp + 500, totalExp(p));
	}

	/**
	 * An enemy 40 pixels ahead of the player that carries an item, as GameScreen.spawnUnit gives
	 * one; one hit beats it and it has no AI, as GameScreen.spawnBonusEnemies makes its enemies.
	 * The 5 key beats it, and it drops the item where it stood, out of the player's reach.
	 */
	private static void beat(GameScreen game, byte item)
	{
		Animations b = game.battleLayer;
		Hero e = b.enemies[b.addEnemy((byte)1, false, false, b.player.originX + 40, b.player.originY, false)];
		e.hp = 1;
		// With no AI the enemy stands still and never hits back.
		e.combatAi = null;
		e.dropsItem = true;
		e.dropId = item;
		Emulator.ticks(1);
		Emulator.press(32);
		// The loop ends after 20 ticks at most; if the hit does not land, the assert below fails.
		for(int i = 0; i < 20 && !e.defeated; i++)
			Emulator.ticks(1);
		assertTrue(e.defeated);
		Emulator.ticks(20);
	}

	private static void walkRightUntil(Hero p, int before, boolean hp)
	{
		Input.keyDown(32768);
		// Stops at the first tick where the value changes, or after 30 ticks, and the caller's
		// assert then fails.
		for(int i = 0; i < 30 && (hp ? p.hp : totalExp(p)) == before; i++)
			Emulator.ticks(1);
		Input.keyUp(32768);
		Emulator.ticks(2);
	}

	/** Exp counted across level-ups (expForLevel(l) is spent at each level l). */
	private static int totalExp(Hero p)
	{
		int sum = p.experience;
		// For luck 3 this adds expForLevel(1) and expForLevel(2) to experience.
		for(int l = 1; l < p.luck; l++)
			sum += GameScreen.expForLevel(l);
		return sum;
	}
}
