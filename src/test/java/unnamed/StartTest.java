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
		// Splash, logo, loading, intro and title pass by themselves; then 5.
		assertEquals(6, Emulator.mainMenu().currentScreen);
	}
}
