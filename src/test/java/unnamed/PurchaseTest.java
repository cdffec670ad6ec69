package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PurchaseTest
{

	/**
	 * From the start to the main menu; there a story save with stage 0 cleared (stage 1 open, the
	 * tutorial's two skills learned) is opened at stage select, as the menu's continue does.
	 */
	static GameScreen stageSelect()
	{
		GameScreen game = Emulator.mainMenu();
		// 2 marks a stage as cleared and 1 marks it as open.
		game.stageUnlocked[0] = 2;
		game.stageUnlocked[1] = 1;
		game.skillMarks[1][0] = 10;
		game.skillMarks[2][0] = 10;
		game.returnScreen = 6;
		game.focusIndex = 1;
		game.setScreen((byte)11);
		Emulator.ticks(2);
		return game;
	}

	/** Left soft key on the popup, then waits until the purchase reaches step (or item 0 unlocks, if step is 5). */
	static void confirm(GameScreen game, int step)
	{
		Emulator.press(65536);
		// Step 5 is never waited on as an actionStep: it means wait until item 0 unlocks. The wait
		// is at most 100 ticks.
		for(int i = 0; i < 100 && (step == 5 ? game.unlockFlags[0] == 0 : game.actionStep != step); i++)
			Emulator.ticks(1);
	}

	@Test
	public void refusedBuysNothingAndAcceptedUnlocksItem0()
	{
		GameScreen game = stageSelect();
		// Once stage 0 is cleared, any stage asks for item 0 first.
		Emulator.press(262144);
		assertEquals(20, game.currentScreen);
		assertEquals(0, game.actionStep);
		Emulator.press(65536);
		assertEquals(1, game.actionStep);
		// The connector refuses by default, so the send fails and step 4 comes with nothing
		// unlocked.
		confirm(game, 4);
		assertEquals(4, game.actionStep);
		assertEquals(0, game.unlockFlags[0]);

		kjfpqlgrry.Connector.accept(true);
		// Item 0 takes two messages here (Order-Mode 0): the first one counts, the second unlocks.
		confirm(game, 3);
		assertEquals(3, game.actionStep);
		assertEquals(0, game.unlockFlags[0]);
		// actionStep stays at 3 while the unlock happens, so only unlockFlags shows the second
		// message.
		confirm(game, 5);
		assertEquals(3, game.actionStep);
		assertEquals(1, game.unlockFlags[0]);

		Emulator.press(131072);
		assertEquals(11, game.currentScreen);
		Emulator.press(262144);
		assertEquals(7, game.currentScreen);
		assertEquals(1, game.stageIndex);
	}
}
