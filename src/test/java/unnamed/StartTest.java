package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest
{

	@Test
	public void startsByItselfAndFiveShowsTheMainMenu()
	{
		GameEngine engine = Emulator.engine();
		GameScreen game = engine.game;
		for(int i = 0; i < 100 && (game.currentScreen != 5 || engine.fading); i++)
			Emulator.ticks(5);
		assertEquals(5, game.currentScreen);
		Emulator.press(32);
		Emulator.ticks(3);
		assertEquals(6, game.currentScreen);
	}
}
