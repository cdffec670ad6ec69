package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class MenuTest
{

	/** Moves right on the main menu to the entry with this id, selects it with 5 and waits a tick. */
	private static void open(GameScreen game, int id)
	{
		// Eight presses at most, so a missing entry fails the assert instead of looping forever.
		for(int i = 0; i < 8 && game.menuTable[game.menuSet][game.menuOption] != id; i++)
			Emulator.press(32768);
		assertEquals(id, game.menuTable[game.menuSet][game.menuOption]);
		Emulator.press(32);
	}

	@Test
	public void mainMenuEntriesOpenAndGoBack()
	{
		GameEngine engine = Emulator.engine();
		GameScreen game = Emulator.mainMenu();
		// Help: entry 4 opens screen 8, the right soft key goes back.
		open(game, 4);
		assertEquals(8, game.currentScreen);
		Emulator.press(131072);
		assertEquals(6, game.currentScreen);
		// About: entry 3 opens screen 9.
		open(game, 3);
		assertEquals(9, game.currentScreen);
		Emulator.press(131072);
		assertEquals(6, game.currentScreen);
		// Exit: entry 5 asks (dialog 2); its cancel goes back to the menu and the game runs on.
		open(game, 5);
		assertEquals(2, engine.dialogState);
		Emulator.press(131072);
		assertEquals(0, engine.dialogState);
		assertEquals(6, game.currentScreen);
		// The tick count must still grow, which shows the cancelled exit did not stop the engine.
		int ticks = engine.ticks;
		Emulator.ticks(3);
		assertTrue(engine.ticks > ticks);
	}
}
