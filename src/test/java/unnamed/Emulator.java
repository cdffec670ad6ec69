package unnamed;

import java.lang.reflect.InvocationTargetException;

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
				ClassLoader loader = start().getClass().getClassLoader();
				loader.loadClass(Emulator.class.getName()).getField("midlet").set(null, start());
				Class<?> type = loader.loadClass(getTestClass().getName());
				try
				{
					type.getMethod(method.getName()).invoke(type.newInstance());
				}
				catch(InvocationTargetException e)
				{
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
		if(midlet == null)
			Headless.main(new String[] {"--propertiesjad", "unnamed.jad", "unnamed.GameMidlet"});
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
		for(int i = 0; i < 200 && game.engine == null; i++)
			sleep(50);
		return game.engine;
	}

	/** Waits until the game loop has run n more ticks. */
	public static void ticks(int n)
	{
		GameEngine engine = engine();
		int end = engine.ticks + n;
		for(int i = 0; i < n * 40 && engine.ticks < end; i++)
			sleep(10);
	}

	/** A key pressed and let go, as the canvas reports it, then two ticks. */
	public static void press(int mask)
	{
		Input.keyDown(mask);
		Input.keyUp(mask);
		ticks(2);
	}

	/** A key held down for n ticks. */
	public static void hold(int mask, int n)
	{
		Input.keyDown(mask);
		ticks(n);
		Input.keyUp(mask);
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
