package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class HitRulesTest
{

	@Test
	public void hitsNeedDepthOverlapAndSpareBeatenUnits()
	{
		GameScreen game = Emulator.engine().game;
		// The title (screen 5) is reached before a battle layer is built by hand.
		for(int i = 0; i < 100 && game.currentScreen != 5; i++)
			Emulator.ticks(5);
		// A battle layer of its own: the player on its strike frame (3: box 0..36 ahead, 48..16
		// up) at x 100, depth 200, reaching 15 deep; a fighter (body 12 wide each way, 5 deep).
		Animations layer = new Animations(game);
		layer.loadPlayer();
		Hero p = layer.player;
		p.originX = 100;
		p.originY = 200;
		p.facingRight = true;
		p.animIndex = 3;
		p.updateHitboxes();
		Hero t = layer.enemies[layer.addEnemy((byte)1, false, false, 120, 220, false)];
		t.updateHitboxes();

		// The boxes meet, the depth bands 185..215 and 215..225 only touch: no hit.
		assertTrue(GameUtil.intersects(p.leftBoxX1, p.leftBoxY1, p.leftBoxX2, p.leftBoxY2, t.rightBoxX1, t.rightBoxY1, t.rightBoxX2, t.rightBoxY2));
		assertFalse(layer.strike(p, p, t, p.hitDepth));
		assertEquals(t.maxHp, t.hp);

		// One pixel nearer they overlap: the damage is attack through defence; no crit at 0%.
		t.originY = 219;
		t.updateHitboxes();
		p.crit = 0;
		// Attack 50 against defence 25 gives 50 * 100 / 125 = 40.
		int damage = game.attackPower(p) * 100 / (100 + game.defensePower(t));
		assertTrue(layer.strike(p, p, t, p.hitDepth));
		assertEquals(t.maxHp - damage, t.hp);

		// Hit-locked until its state changes; then a sure crit (100%) doubles.
		assertFalse(layer.strike(p, p, t, p.hitDepth));
		// Changing state clears the hit lock.
		t.setState((byte)0);
		p.crit = 100;
		assertTrue(layer.strike(p, p, t, p.hitDepth));
		// One plain hit plus one doubled crit make 3 times the damage in all.
		assertEquals(t.maxHp - 3 * damage, t.hp);

		// The hit that beats it gives the exp once; beaten, it takes nothing more.
		t.setState((byte)0);
		t.hp = 1;
		int exp = p.experience;
		assertTrue(layer.strike(p, p, t, p.hitDepth));
		assertTrue(t.defeated);
		assertEquals(0, t.hp);
		assertTrue(p.experience > exp);
		exp = p.experience;
		// Invincibility and hp are reset, so only being beaten can refuse this hit.
		t.invincible = false;
		t.hp = 100;
		assertFalse(layer.strike(p, p, t, p.hitDepth));
		assertEquals(100, t.hp);
		assertEquals(exp, p.experience);
	}

	@Test
	public void aBeatenCoinBoxFliesOnUntilItLeavesTheScrolledScreen()
	{
		GameScreen game = Emulator.engine().game;
		for(int i = 0; i < 100 && game.currentScreen != 5; i++)
			Emulator.ticks(5);
		// The camera has scrolled 400 right of the map start; the player strikes a coin box (type
		// 25) 20 ahead of it, on screen.
		Hitbox cam = game.engine.camera;
		// With the camera at 400, the test checks that screen edges use posX, not map 0.
		cam.posX = 400;
		Animations layer = new Animations(game);
		layer.loadPlayer();
		Hero p = layer.player;
		p.originX = cam.posX + 100;
		p.originY = 200;
		p.facingRight = true;
		p.animIndex = 3;
		p.updateHitboxes();
		Hero box = layer.enemies[layer.addEnemy((byte)25, false, false, p.originX + 20, 205, false)];
		box.updateHitboxes();
		assertTrue(layer.strike(p, p, box, p.hitDepth));
		assertTrue(box.defeated);

		// Knocked away, it stays in sight while on screen, and is gone once past its right edge.
		box.update();
		assertTrue(box.visible);
		// At most 20 updates are run, and it must leave sight within them.
		for(int i = 0; i < 20 && box.visible; i++)
			box.update();
		assertFalse(box.visible);
		assertTrue(box.removed);
		// It is removed only once its box starts past the camera's right edge, posX + width.
		assertTrue(box.rightBoxX1 > cam.posX + cam.width);
	}
}
