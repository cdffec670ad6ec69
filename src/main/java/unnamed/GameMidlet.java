package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: creates the game canvas on the first start, shows it and starts its loop.
 */
public final class GameMidlet extends MIDlet
{

	public GameEngine engine;

	protected void startApp()
	{
		// startApp runs again after every pause, so the engine is built, shown and started only on
		// the first call.
		if(engine == null)
		{
			engine = new GameEngine(this);
			Display.getDisplay(this).setCurrent(engine);
			engine.start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
