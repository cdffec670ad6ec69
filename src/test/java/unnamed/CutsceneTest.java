/*
 * Plays the first cutscene from the title by pressing 5 once for each paused dialog line, then
 * checks that play opens at stage 0, level 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class CutsceneTest
{

	@Test
	public void chapterZeroPlaysThroughOnFiveToStageZeroLevelOne()
	{
		GameEngine engine = Emulator.engine();
		GameScreen game = engine.game;
		for(int i = 0; i < 100 && (game.currentScreen != 5 || engine.fading); i++)
			Emulator.ticks(5);
		// Mask 32 is bit 5, the 5 key; three presses lead from the title into the cutscene, screen
		// 16.
		Emulator.press(32);
		Emulator.press(32);
		Emulator.press(32);
		for(int i = 0; i < 100 && game.currentScreen != 16; i++)
			Emulator.ticks(1);
		assertEquals(16, game.currentScreen);
		// Its four dialogs hold 1 + 3 + 8 + 1 lines: each waits for the 5 key, one line a press.
		int lines = 0;
		for(int i = 0; i < 1500 && game.currentScreen == 16; i++)
		{
			if(engine.paused)
			{
				// Twenty idle ticks on the first line must leave the game paused, so a dialog
				// waits for the key instead of timing out.
				if(lines == 0)
				{
					Emulator.ticks(20);
					assertTrue(engine.paused);
				}
				Emulator.press(32);
				lines++;
			} else
			{
				Emulator.ticks(1);
			}
		}
		assertEquals(13, lines);
		// The battle counts as reached only once screen 13's fade has ended.
		for(int i = 0; i < 200 && (game.currentScreen != 13 || engine.fading); i++)
			Emulator.ticks(1);
		assertEquals(13, game.currentScreen);
		assertEquals(0, game.stageIndex);
		assertEquals(1, game.levelIndex);
	}
}
