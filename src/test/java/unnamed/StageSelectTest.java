package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StageSelectTest
{

	@Test
	public void storyWithASaveOpensStageSelectWhereLockedStagesDoNotStart() throws Exception
	{
		GameScreen game = Emulator.mainMenu();
		// A story save, written as the game writes it when it goes back to the menu: the save
		// (stage 0 open, the rest locked), then the menu set with "Continue" chosen.
		game.gameMode = 0;
		Emulator.call(game, "saveAllSlots");
		// A byte record that the store lacks reads as 0.
		GameUtil.openRecordStore("LQH_SMS_TXN7370", 45);
		assertEquals(0, GameUtil.readRecordByte(46));
		GameUtil.closeRecordStore();
		Emulator.call(game, "resetMenuSet");
		assertEquals(1, game.menuTable[game.menuSet][game.menuOption]);
		Emulator.press(32);
		assertEquals(12, game.currentScreen);
		Emulator.press(32);
		assertEquals(11, game.currentScreen);
		// Stage 1 is not open: 5 on it starts nothing.
		assertEquals(0, game.focusIndex);
		Emulator.press(32768);
		assertEquals(1, game.focusIndex);
		Emulator.press(32);
		// Three ticks give a wrongly started stage time to change the screen.
		Emulator.ticks(3);
		assertEquals(11, game.currentScreen);
		// Stage 0 is open: 5 on it starts loading.
		Emulator.press(16384);
		Emulator.press(32);
		assertEquals(7, game.currentScreen);
	}
}
