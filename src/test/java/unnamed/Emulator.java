package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside MicroEmulator, as the emulator runs the game: the MIDlet is started headless
 * from its class name, and the test method runs on the copy of the test class that the emulator's
 * class loader makes, so it sees the game's own classes and resources. Each test class gets a fresh
 * JVM (see the pom), so a fresh game and an empty record store.
 */
public final class Emulator extends BlockJUnit4ClassRunner
{

	public Emulator(Class<?> type) throws InitializationError
	{
		super(type);
	}

	protected Statement methodInvoker(final FrameworkMethod method, Object unused)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				// start is called twice. The first call gives the emulator's class loader, and the
				// second returns the same MIDlet to store.
				ClassLoader loader = start().getClass().getClassLoader();
				// The Emulator class seen through the emulator's loader is a separate class with
				// its own static midlet, and the test's copy reads that one.
				loader.loadClass(Emulator.class.getName()).getField("midlet").set(null, start());
				Class<?> type = loader.loadClass(getTestClass().getName());
				try
				{
					// The test runs on a fresh instance built by the emulator's loader, not on the
					// one JUnit made.
					type.getMethod(method.getName()).invoke(type.newInstance());
				}
				catch(InvocationTargetException e)
				{
					// This unwraps the reflection wrapper so JUnit reports the test's own failure
					// or assertion.
					throw e.getCause();
				}
			}
		};
	}

	/** Inside a test: the game's MIDlet. */
	public static MIDlet midlet;

	/** Starts the game's MIDlet once, the way the emulator's start command does, and waits for its canvas. */
	private static synchronized MIDlet start() throws Exception
	{
		// Later calls skip starting the emulator and only return the stored MIDlet.
		if(midlet == null)
			Headless.main(new String[] {"--propertiesjad", "unnamed.jad", "unnamed.GameMidlet"});
		// The poll gives up after 200 waits of 50 ms, 10 seconds, and may then return null.
		for(int i = 0; i < 200 && midlet == null; i++)
		{
			midlet = MIDletBridge.getCurrentMIDlet();
			Thread.sleep(50);
		}
		return midlet;
	}

	/** Inside a test: the running game. */
	public static GameEngine engine()
	{
		GameMidlet game = (GameMidlet) midlet;
		// This waits for startApp to build the engine, up to 10 seconds.
		for(int i = 0; i < 200 && game.engine == null; i++)
			sleep(50);
		return game.engine;
	}

	/** Waits until the game loop has run n more ticks. */
	public static void ticks(int n)
	{
		GameEngine engine = engine();
		int end = engine.ticks + n;
		// The budget is 40 waits of 10 ms per tick. On timeout it returns quietly and the callers'
		// asserts catch it.
		for(int i = 0; i < n * 40 && engine.ticks < end; i++)
			sleep(10);
	}

	/** A key pressed and let go, as the canvas reports it, then two ticks. */
	public static void press(int mask)
	{
		// Down and up land before any frame; arrived keeps the bit, so the next endFrame reports
		// one press.
		Input.keyDown(mask);
		Input.keyUp(mask);
		ticks(2);
	}

	/** A key held down for n ticks. */
	public static void hold(int mask, int n)
	{
		Input.keyDown(mask);
		ticks(n);
		// down stays set across the n ticks, so isHeld is true on each of their frames.
		Input.keyUp(mask);
	}

	/** Waits for the title to settle, then 5: the main menu. */
	public static GameScreen mainMenu()
	{
		GameEngine engine = engine();
		GameScreen game = engine.game;
		for(int i = 0; i < 100 && (game.currentScreen != 5 || engine.fading); i++)
			ticks(5);
		// This is the 5 key, mask 32.
		press(32);
		ticks(3);
		assertEquals(6, game.currentScreen);
		return game;
	}

	/** Waits until a battle is in live play. */
	public static void waitForBattle(GameScreen game)
	{
		for(int i = 0; i < 300 && (game.currentScreen != 13 || game.battleState != 0); i++)
			ticks(1);
		assertEquals(13, game.currentScreen);
		assertEquals(0, game.battleState);
		ticks(2);
	}

	/**
	 * One step of play with the keys: to the nearest standing enemy, level in depth, step back if it
	 * stands too near, face it and strike (5), or use the skill on 9 while mp covers its cost if
	 * skills is set.
	 */
	public static void fight(Animations b, boolean skills)
	{
		Hero p = b.player, t = null;
		for(int i = 0; i < b.enemies.length; i++)
		{
			Hero e = b.enemies[i];
			// Categories 9 and 11 are never targets, and nearness is the sum of the x and y
			// distances.
			if(e != null && !e.defeated && !e.removed && e.category != 9 && e.category != 11
					&& (t == null || Math.abs(e.originX - p.originX) + Math.abs(e.originY - p.originY) < Math.abs(t.originX - p.originX) + Math.abs(t.originY - p.originY)))
				t = e;
		}
		if(t == null)
		{
			ticks(1);
			return;
		}
		int dx = t.originX - p.originX, dy = t.originY - p.originY, keys = 0;
		// Depth comes first: more than 10 off means UP (4096) when the enemy is above, otherwise
		// DOWN (8192).
		if(Math.abs(dy) > 10)
			keys |= dy < 0 ? 4096 : 8192;
		else if(Math.abs(dx) < 14)
		{
			// When level and nearer than 14, the player holds the key pointing away from the enemy
			// for 3 ticks to make room.
			hold(dx > 0 ? 16384 : 32768, 3);
			return;
		}
		// The player walks toward the enemy when it is more than 36 away, or turns when it is more
		// than 4 away and behind. Here > binds before != and && before ||.
		if(Math.abs(dx) > 36 || Math.abs(dx) > 4 && dx > 0 != p.facingRight)
			keys |= dx > 0 ? 32768 : 16384;
		if(keys != 0)
			hold(keys, 1);
		else
			press(skills && p.mana >= p.game.mpCost(p, (byte)1) ? 512 : 32);
	}

	/** Calls one of GameScreen's own private steps, as the game itself would. */
	public static void call(GameScreen game, String name) throws Exception
	{
		Method m = GameScreen.class.getDeclaredMethod(name);
		// The steps are private, so access is forced.
		m.setAccessible(true);
		m.invoke(game);
	}

	/** The screen as paint draws it now, painted between two frames of the loop (which paints too). */
	public static Image screen() throws Exception
	{
		Image img = Image.createImage(240, 320);
		ticks(1);
		// The pause lets the loop's own paint of that frame finish before painting into the image.
		Thread.sleep(30);
		engine().paint(img.getGraphics());
		return img;
	}

	public static int rgb(Image img, int x, int y)
	{
		int[] c = new int[1];
		img.getRGB(c, 0, 1, x, y, 1, 1);
		// The alpha byte is dropped, so the result compares with plain 0xRRGGBB.
		return c[0] & 0xFFFFFF;
	}

	private static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
		}
	}
}
