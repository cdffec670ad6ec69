package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class EndingTest
{

	/** Waits for live play, reading cutscene lines on 5 as they come. */
	private static void toPlay(GameScreen game)
	{
		// Cutscene lines on screen 16 are read with 5; on any other screen time just passes.
		for(int i = 0; i < 1500 && (game.currentScreen != 13 || game.battleState != 0); i++)
		{
			if(game.currentScreen == 16)
				Emulator.press(32);
			else
				Emulator.ticks(1);
		}
		Emulator.waitForBattle(game);
	}

	@Test
	public void lastStageBossWonWithKeysLeadsThroughTheEndingToEndlessMode()
	{
		GameEngine engine = Emulator.engine();
		GameScreen game = Emulator.mainMenu();
		// A save at the last stage: the stages before it cleared, every skill learned, item 0 and
		// the top upgrade bought, level 99; the last stage is entered at stage select.
		int last = game.stageUnlocked.length - 1;
		// 2 marks a cleared stage and 1 an open one.
		for(int k = 0; k < last; k++)
			game.stageUnlocked[k] = 2;
		game.stageUnlocked[last] = 1;
		for(int r = 0; r < game.skillMarks.length; r++)
			for(int c = 0; c < game.skillMarks[r].length; c++)
				game.skillMarks[r][c] = 10;
		game.unlockFlags[0] = 1;
		game.upgradeTier = 2;
		game.playerLevel = 99;
		// returnScreen and focusIndex must be set before stage select (11) opens so it starts on
		// the last stage.
		game.returnScreen = 6;
		game.focusIndex = (byte)last;
		game.setScreen((byte)11);
		Emulator.ticks(2);
		// FIRE, mask 262144, enters the selected stage.
		Emulator.press(262144);
		toPlay(game);
		assertEquals(last, game.stageIndex);
		// Level 0 has no enemies; its open way leads here straight to the boss level.
		assertTrue(game.scrollLayer.active);
		// Setting nextLevel before walking out makes level 0's exit load the boss level instead of
		// level 1.
		game.nextLevel = (byte)(game.levelsPerStage[last] - 1);
		// The player walks right (32768) until the battle screen is left.
		Input.keyDown(32768);
		for(int i = 0; i < 300 && game.currentScreen == 13; i++)
			Emulator.ticks(1);
		Input.keyUp(32768);
		toPlay(game);
		assertEquals(game.nextLevel, game.levelIndex);

		// Its waves, with keys: a hit player can step away or strike before the next hit lands.
		Animations b = game.battleLayer;
		for(int n = 0; n < 6000 && game.battleState == 0; n++)
			Emulator.fight(b, true);
		assertEquals(1, game.battleState);
		assertTrue(b.player.hp > 0);
		// grades[3] must equal the lowest of the first three grades.
		assertEquals(Math.min(engine.grades[0], Math.min(engine.grades[1], engine.grades[2])), engine.grades[3]);
		assertEquals(2, game.endingFlag);
		assertEquals(1, game.endlessUnlocked);

		// After the result's pause, 5 leads through the ending to mode select, where endless is open.
		Emulator.ticks(80);
		Emulator.press(32);
		boolean ending = false;
		for(int i = 0; i < 1500 && game.currentScreen != 12; i++)
		{
			// The loop must pass through screen 15, the ending, on the way to mode select.
			ending |= game.currentScreen == 15;
			if(game.currentScreen == 15 || game.currentScreen == 16)
				Emulator.press(32);
			else
				Emulator.ticks(1);
		}
		assertTrue(ending);
		assertEquals(12, game.currentScreen);
		// Mode select opens with endless, index 1, chosen.
		assertEquals(1, game.selectedIndex);
		// The press is held back until menuPhase reaches 0, so it is not lost to the opening.
		for(int i = 0; i < 40 && game.menuPhase != 0; i++)
			Emulator.ticks(1);
		Emulator.press(32);
		// gameMode 1 is endless, and screen 7 follows the pick.
		assertEquals(1, game.gameMode);
		assertEquals(7, game.currentScreen);
	}
}
