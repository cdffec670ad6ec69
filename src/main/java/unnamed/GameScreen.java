/*
 * Runs the game's screens from one object: updateInput sends each frame's input to a handler
 * chosen by currentScreen, and updateLogic advances the timers and logic of that same screen.
 * Screen changes go through setScreen. Heavy work, such as loading a battle, returning to the menu
 * or opening a story scene, is queued by setting sceneStep and switching to screen 7, where
 * updateStage spreads the loading over about 50 ticks and then switches to the target screen.
 * Progress for story mode (gameMode 0) and endless mode (gameMode 1) is kept in parallel fields
 * such as playerLevel/altPlayerLevel and skillMarks/altSkillMarks, and saveAllSlots and
 * loadAllSlots write and read it as numbered records. Unit stats, skill damage and mp costs come
 * from level formulas and the tables below. Tutorial guides, achievements and purchases each run
 * as a small state machine that is polled every tick.
 */
package unnamed;

public final class GameScreen
{

	/**
	 * Shared host object: handlers read its buttons, camera, images and flags, and this class
	 * writes fields such as dialogState, tipText, markerX and grades back into it.
	 */
	public GameEngine engine;
	public DoorTrigger scrollLayer;
	public SoundPlayer soundPlayer = new SoundPlayer();
	public StoryScene storyScene;
	public ItemSpawner spriteLayer;
	/**
	 * Screen id that both updateInput and updateScreen switch on. setScreen also clears animTimer,
	 * but handleEnding assigns this field directly, so there the timer is not reset.
	 */
	public byte currentScreen;
	/**
	 * State that dialogs 5, 6 and 7 and the endless picker restore when they close, so the fight
	 * resumes in the state it was left in.
	 */
	public byte prevBattleState;
	/**
	 * Battle sub-state read by handleBattle and updateBattle: 0 runs the fight and the clear
	 * checks, 1 shows the result, 2 runs the boss exit, 3 and 4 are 30-tick pauses, 5 is the
	 * upgrade dialog, 6 the restart prompt and 7 the endless level picker.
	 */
	public byte battleState;
	/**
	 * Counts ticks inside the current battleState. States 3 and 4 end when it passes 30, and every
	 * state change clears it.
	 */
	public byte battleStateTimer;
	public byte prevScreen;
	/**
	 * Screen that the help, about and sound screens go back to. Callers set it to their own screen
	 * before they switch.
	 */
	public byte returnScreen;
	/**
	 * Ticks since the last setScreen. updateSplash and updateLogo wait 20 ticks on it, and
	 * updateStage uses it as the tick index that picks each loading call.
	 */
	public short animTimer;
	/**
	 * Wraps back to 0 after passing 125, so it stays within a byte.
	 */
	public byte frameCounter;
	public Animations battleLayer;
	/**
	 * Counter shared by the timed message states of mode select, the skill tree and the shop. Each
	 * of them closes its message after 20 ticks.
	 */
	public byte waitTimer;
	public byte stageIndex;
	public byte levelIndex;
	/**
	 * Next stage and level, recorded when a level is cleared and a further level exists.
	 */
	public byte nextStage;
	public byte nextLevel;
	/**
	 * Per-battle counters: [0] counts ticks up to 10, [1] counts the resulting time units for
	 * gradeTime, [2] holds hp at the stage clear and [3] is the score read by gradeScore. All four
	 * are zeroed whenever a battle finishes loading.
	 */
	public int[] battleStats = new int[4];
	/**
	 * hp and mp copied from the player by copyUnitStats whenever a scene step begins.
	 */
	public int[] savedHpMp = {0, 0};
	/**
	 * One balance shared by both modes: saveAllSlots writes record 3 in either mode, and a reset
	 * clears it only when clearCoins is true.
	 */
	public int coins;
	public int playerLevel;
	public int playerExp;
	public int altPlayerLevel;
	public int altPlayerExp;
	public byte[] endlessAchievements;
	public int totalKills;
	public int altTotalKills;
	public boolean levelSelectFlag;
	/**
	 * -1 means no tier bought. 0 to 2 index upgradeCosts and tierBonus, so story stat bonuses
	 * apply only once this is 0 or more.
	 */
	public byte upgradeTier;
	/**
	 * Set to 1 the first time the last story stage is cleared. It decides whether endless mode can
	 * be chosen and which mode animation is shown.
	 */
	public byte endlessUnlocked;
	/**
	 * Purchase flags and counters. They are written by applyPurchase and kept in records 37 to 40.
	 */
	public byte bonusFlag = 0;
	public int expPoints = 0;
	public byte specialFlag = 0;
	public int goldPoints = 0;
	/**
	 * Per-stage state: 0 locked, 1 open, 2 cleared. resetStage opens stage 0, and clearing a stage
	 * opens the next one.
	 */
	public byte[] stageUnlocked = new byte[12];
	/**
	 * Best overall grade (0 to 5) reached per stage. Achievement kind 1 reads it.
	 */
	public byte[] stageBestGrade = new byte[stageUnlocked.length];
	public byte[] storyAchievements;
	/**
	 * Per-skill marks for story mode, rows and columns sized from engine.skillNames. 10 means
	 * learned, and confirmAction turns 1 into 2. hasNewLearnable treats only 0 and 1 as new.
	 */
	public byte[][] skillMarks;
	public byte[][] altSkillMarks;
	/**
	 * 0 story, 1 endless. It is also the row index into achievementRanges, so it must stay within
	 * those two values.
	 */
	public byte gameMode;
	public boolean tutorialActive;
	public boolean bonusLevel;
	private byte endlessCleared;
	public byte bestEndlessLevel;
	/**
	 * Coin price of each upgrade tier, indexed by upgradeChoice in handleUpgrade.
	 */
	public int[] upgradeCosts = {200, 500, 1000};
	private final byte[] tierSteps = {2, 3, 4};
	private byte pendingScene;
	public byte introPage;
	public short introTimer;
	/**
	 * 100 particle slots of 9 shorts each: [0] in use, [1] colour index, [2] and [3] position, [4]
	 * animation frame, [5] and [6] per-step amounts subtracted from x and y, [7] steps taken, [8]
	 * steps before a new velocity is drawn.
	 */
	public short[][] particles = new short[100][9];
	/**
	 * Starts at 10, so the first burst of particles comes 10 ticks after start instead of 20.
	 */
	private short particleTimer = 10;
	private byte[] particleColors = {0, 1, 2};
	public boolean tutorialHint;
	public byte menuOption;
	/**
	 * Row of menuTable in use. resetMenuSet picks row 1, which has the extra button id 1, only
	 * when a story or endless save exists.
	 */
	public byte menuSet = 1;
	/**
	 * Button ids run by handleMainMenu: 0 and 1 open mode select, 2 sound, 3 about, 4 help, 5 the
	 * exit prompt and 6 the platform request.
	 */
	public byte[][] menuTable = {{0, 3, 4, 5, 6}, {0, 1, 3, 4, 5, 6}};
	/**
	 * Mode select phase: 0 browsing, 1 showing the locked-mode message, 2 asking before
	 * overwriting a save.
	 */
	public byte menuPhase;
	/**
	 * Highlighted mode button. -1 means none is selected after backing out.
	 */
	public byte selectedIndex;
	public int lastMoveTime;
	/**
	 * Stage select cursor. Slots 0 to 11 enter a stage's first level, and slots 12 to 23 enter
	 * that stage's last level (slot minus 12). -1 means none.
	 */
	public byte focusIndex;
	public int lastAttackTime;
	private byte wrapRow = 0;
	private byte wrapCol = 0;
	/**
	 * True while the tab bar of the game menu has focus. False while the open tab's content takes
	 * the input.
	 */
	public boolean menuLocked;
	public byte storedScreen;
	public byte menuIndex;
	/**
	 * Tab ids cycled by the game menu: 1 skill tree, 2 achievements, 3 pause list, 4 shop. 0 keeps
	 * focus on the bar when selected.
	 */
	public byte[] menuSequence;
	/**
	 * Skill row in the skill tab, reused as the cursor row of the pause and shop lists.
	 */
	public byte listRow;
	/**
	 * Sub-state of the open tab. In the skill tab 0 is browsing, 1 to 3 are timed messages and 4
	 * is the learn confirmation.
	 */
	public byte menuState;
	public int infoShownTime;
	/**
	 * Skill column paired with listRow. Both together name one entry of skillRequirements and
	 * skillMarks.
	 */
	public byte listCol;
	private byte[] gridPos;
	public byte[] currentGridPos;
	/**
	 * Achievement page cursor. Each page is 6 columns by 4 rows, so the cell index is page * 24 +
	 * row * 6 + col.
	 */
	public byte achievementPage;
	public byte achievementCol;
	public byte achievementRow;
	/**
	 * Reused scratch rectangle for pause menu hit tests, so no array is allocated per item each
	 * tick.
	 */
	private int[] hitRect = new int[4];
	/**
	 * Endless picker state: 1 choosing, 2 paid and about to start, 3 short of coins.
	 */
	public byte endlessSelectState;
	public byte endlessSelectTimer;
	public byte endlessSelectLevel;
	public byte upgradeChoice;
	public byte upgradeState;
	public byte upgradeTimer;
	/**
	 * When set, the next battle load enters battleState 3, a 30-tick pause, instead of starting
	 * the fight at once. The load clears it.
	 */
	public boolean resumeEndless;
	/**
	 * When set, the return to the main menu after a story result goes on to the stage select
	 * screen through enterBattle.
	 */
	public boolean openSkillsAfterLoad;
	/**
	 * Which job updateStage runs on screen 7: 0 boot, 1 battle load, 2 alternate battle load, 3
	 * back to the menu, 4 to the ending screen, 5 story scene.
	 */
	public byte sceneStep;
	public byte loadPhase;
	public byte loadingStage;
	public byte loadTicks;
	public byte bossExitState;
	/**
	 * Drop table of the current level: rows by drop kind, each row {roll count, weight, item,
	 * weight, item, ...} with weights out of 1000.
	 */
	private int[][] dropTable;
	/**
	 * Four rolls over 1000 with weights 910, 30, 30 and 30 summing to exactly 1000, so every roll
	 * drops something: a roll below 910 gives item 7, and 910 to 939 gives item 4.
	 */
	private int[] defaultDropTable = {4, 910, 7, 30, 4, 30, 6, 30, 5};
	public boolean resultDelayActive;
	/**
	 * Ticks counted down before the result screen accepts input. checkStoryClear sets it to 59.
	 */
	public int resultDelay;
	/**
	 * Set on a first clear: 1 for stage 5, 2 for the last stage. A non-zero value sends the result
	 * screen to the ending instead of the menu.
	 */
	public byte endingFlag;
	private boolean firstClearPending;
	/**
	 * Set once the current level is cleared. It stops both clear checks and spawnEnemy from
	 * running again for that level.
	 */
	public boolean stageCleared;
	/**
	 * Enemies spawned so far in this level, compared with the wave header total and with the
	 * fixed-spawn counts of row 2.
	 */
	public int spawnedCount;
	/**
	 * Wave of the current level. Row 0 is {total spawns, enemies placed at start, ..., coin
	 * pattern}, row 1 holds {percent, type} pairs and the optional row 2 holds {spawn count, type}
	 * pairs for fixed enemies.
	 */
	public short[][] waveTable;
	public final byte[] levelsPerStage = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
	/**
	 * Bonus level wave: [0][0] is the number of enemies per enemy segment, and [1] holds five
	 * {percent, type} pairs summing to 100.
	 */
	private byte[][] bonusWaveTable = {{4}, {20, 1, 20, 2, 20, 3, 20, 11, 20, 13}};
	/**
	 * Counter of bonus segments processed. Spawning stops once it reaches 24.
	 */
	public byte bonusSegment;
	/**
	 * Six coin layouts, each with five {column, row} cells on a 7 by 5 grid laid over the play
	 * area.
	 */
	private byte[][][] coinPatterns = {{{1, 0}, {1, 4}, {3, 0}, {5, 0}, {5, 4}}, {{4, 0}, {5, 0}, {5, 4}, {6, 0}, {6, 4}},
			{{4, 0}, {4, 4}, {5, 3}, {6, 0}, {6, 4}}, {{1, 0}, {1, 4}, {3, 4}, {6, 0}, {6, 4}},
			{{2, 0}, {2, 4}, {4, 4}, {6, 0}, {6, 4}}, {{2, 4}, {3, 0}, {3, 4}, {4, 0}, {5, 0}}};
	/**
	 * 70 percent type 25, the next 20 percent type 26, and the remaining 10 percent place nothing.
	 */
	private int[] coinWeights = {70, 20};
	/**
	 * Requirement token streams per skill [row][col]: 1 n needs n coins, 0 n needs level n, and 2
	 * r c needs skill [r][c] learned. For example {1, 10, 0, 20, 2, 0, 0} asks for 10 coins, level
	 * 20 and skill [0][0].
	 */
	private int[][][] skillRequirements = {{{1, 2, 0, 10}, {1, 10, 0, 20, 2, 0, 0}, {1, 20, 0, 30, 2, 0, 1}, {1, 50, 0, 40, 2, 0, 2},
			{1, 100, 0, 50, 2, 0, 3}},
			{{1, 2, 0, 5}, {1, 10, 0, 15, 2, 1, 0}, {1, 20, 0, 25, 2, 1, 1}, {1, 50, 0, 35, 2, 1, 2},
			{1, 100, 0, 45, 2, 1, 3}},
			{{1, 2, 0, 2}, {1, 10, 0, 12, 2, 2, 0}, {1, 20, 0, 22, 2, 2, 1}, {1, 50, 0, 32, 2, 2, 2},
			{1, 100, 0, 42, 2, 2, 3}}, {{1, 10, 0, 23, 2, 1, 2}, {1, 25, 0, 33, 2, 3, 0}, {1, 50, 0, 43, 2, 3, 1}},
			{{1, 10, 0, 10}, {1, 20, 0, 30, 2, 4, 0}, {1, 50, 0, 50, 2, 4, 1}},
			{{1, 10, 0, 16, 2, 2, 1}, {1, 25, 0, 26, 2, 5, 0}, {1, 50, 0, 36, 2, 5, 1}}, {{1, 500, 0, 15}},
			{{1, 500, 0, 18}}, {{1, 500, 0, 21}}, {{1, 1000, 0, 26}}};
	/**
	 * Indexed by skillLevels[0]. Column 0 is the attack percent bonus and column 1 is the hp
	 * percent bonus.
	 */
	private byte[][] hpBoostTable = {{5, 5}, {10, 10}, {20, 20}, {30, 30}, {60, 60}};
	/**
	 * Column 1 is a multiplier in tenths applied while a unit is highlighted: 15 gives 15 / 10, so
	 * 1.5 times the value.
	 */
	public byte[][] rageTable = {{15, 15, 50}, {20, 15, 50}, {25, 15, 50}};
	public byte[][] comboTable = {{30, 3, 2}, {50, 4, 4}, {80, 5, 6}};
	public byte[][] speedTable = {{30, 20}, {50, 40}, {80, 60}};
	/**
	 * Tier bonus percents: column 0 attack, 1 defense, 2 crit, 3 hp. Endless mode always uses the
	 * last row.
	 */
	public byte[][] tierBonus = {{10, 10, 10, 10}, {50, 50, 50, 50}, {100, 100, 100, 100}};
	/**
	 * Percent added by skill 9 to attack, defense, crit, hp and mp.
	 */
	private byte buffPercent = 10;
	public byte buffDuration = 10;
	/**
	 * Power multipliers in tenths per skill level. 8 means 0.8 times the scaled attack.
	 */
	private byte[] skillPowerA = {8, 12, 16, 20, 24};
	public byte[] skillHoldA = {1, 1, 2, 2, 3};
	private byte[] skillPowerB = {12, 16, 20, 24, 28};
	public byte[] skillHoldB = {1, 1, 2, 2, 2};
	/**
	 * The mp cost of a skill: row 0 is skill 0 (skillLevels[1]) and row 1 skill 1 (skillLevels[2]).
	 * The column is that skill level.
	 */
	private int[][] mpCosts = {{100, 200, 300, 400, 500}, {60, 120, 180, 240, 300}};
	/**
	 * Non-zero once a save of that mode exists. It decides whether a new game asks to overwrite
	 * and whether the menu offers the extra button.
	 */
	private byte storySaved;
	private byte endlessSaved;
	/**
	 * Each rule is {condition, reward}. Condition [0] is the kind: 0 = a boss type in a given
	 * stage and level was defeated; 1 = stages a..b cleared with a best grade of at least g; 2 =
	 * upgrade tier; 3 = total kills; 4 = max combo; 5 = skills learned; 6 = all skills learned; 7
	 * = coins; 8 = endless finished. The reward is {coins, exp}. The order must match
	 * achievementNames.
	 */
	private int[][][] achievementRules = {{{0, 0, 7, 17}, {1, 550}}, {{0, 1, 7, 21}, {2, 2050}}, {{0, 2, 7, 19}, {2, 4550}},
			{{0, 3, 7, 22}, {3, 8050}}, {{0, 4, 7, 20}, {3, 12550}}, {{0, 5, 7, 23}, {4, 18050}},
			{{1, 0, 5, 4}, {5, 12550}}, {{1, 0, 5, 5}, {10, 18050}}, {{0, 6, 7, 17}, {2, 12550}},
			{{0, 7, 7, 21}, {4, 15175}}, {{0, 8, 7, 19}, {4, 18050}}, {{0, 9, 7, 22}, {6, 21175}},
			{{0, 10, 7, 20}, {6, 24550}}, {{0, 11, 7, 23}, {8, 28175}}, {{1, 6, 11, 4}, {10, 24550}},
			{{1, 6, 11, 5}, {100, 28175}}, {{2, 0}, {0, 2050}}, {{2, 1}, {0, 8050}}, {{2, 2}, {0, 18050}},
			{{3, 10}, {1, 550}}, {{3, 100}, {2, 2050}}, {{3, 500}, {5, 4550}}, {{3, 1000}, {10, 8050}},
			{{3, 10000}, {50, 12550}}, {{4, 10}, {1, 550}}, {{4, 50}, {2, 2050}}, {{4, 100}, {3, 4550}},
			{{4, 200}, {5, 8050}}, {{5, 1}, {1, 175}}, {{5, 5}, {5, 550}}, {{5, 10}, {10, 4550}}, {{6}, {50, 12550}},
			{{7, 100}, {0, 175}}, {{7, 500}, {0, 2050}}, {{7, 1000}, {0, 8050}}, {{7, 10000}, {0, 18050}},
			{{8}, {5000, 0}}};
	/**
	 * Rows pair a name and a description, indexed by achievement id. describeAchievement joins
	 * them with a separator and appends the reward.
	 */
	public String[][] achievementNames = {{"\u788e\u5ca9\u8005",
			"\u5728\u7b2c\u4e00\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u5ca9\u77f3\u3002"},
			{"\u730e\u72d0\u8005", "\u5728\u7b2c\u4e8c\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u94f6\u72d0\u3002"},
			{"\u7834\u77f3\u8005", "\u5728\u7b2c\u4e09\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u53f2\u4e1c\u3002"},
			{"\u8bdb\u9ed1\u8005", "\u5728\u7b2c\u56db\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u9ed1\u6770\u514b\u3002"},
			{"\u53cd\u5766\u8005", "\u5728\u7b2c\u4e94\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u5766\u514b\u3002"},
			{"\u73a9\u706b\u8005", "\u5728\u7b2c\u516d\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u706b\u9e26\u3002"},
			{"\u62f3\u4e4b\u9738",
			"\u7b2c\u4e00\u81f3\u516d\u7ae0\uff0c\u5168\u90e8\u5173\u5361A\u7ea7\u901a\u5173\u3002"},
			{"\u62f3\u4e4b\u5723",
			"\u7b2c\u4e00\u81f3\u516d\u7ae0\uff0c\u5168\u90e8\u5173\u5361S\u7ea7\u901a\u5173\u3002"},
			{"\u771f\u788e\u5ca9\u8005", "\u7b2c\u4e03\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u5ca9\u77f3\u3002"},
			{"\u771f\u730e\u72d0\u8005", "\u7b2c\u516b\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u94f6\u72d0\u3002"},
			{"\u771f\u7834\u77f3\u8005", "\u7b2c\u4e5d\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u53f2\u4e1c\u3002"},
			{"\u771f\u8bdb\u9ed1\u8005", "\u7b2c\u5341\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u9ed1\u6770\u514b\u3002"},
			{"\u771f\u53cd\u5766\u8005", "\u7b2c\u5341\u4e00\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u5766\u514b\u3002"},
			{"\u771f\u73a9\u706b\u8005", "\u7b2c\u5341\u4e8c\u7ae0\u5173\u5e95\uff0c\u51fb\u6740boss\u706b\u9e26\u3002"},
			{"\u771f\u62f3\u4e4b\u9738",
			"\u7b2c\u4e03\u81f3\u5341\u4e8c\u7ae0\uff0c\u5168\u90e8\u5173\u5361A\u7ea7\u901a\u5173\u3002"},
			{"\u771f\u62f3\u4e4b\u5723",
			"\u7b2c\u4e03\u81f3\u5341\u4e8c\u7ae0\uff0c\u5168\u90e8\u5173\u5361S\u7ea7\u901a\u5173\u3002"},
			{"\u98da\u98ce\u592a\u5b50", "\u521d\u6b21\u8d2d\u4e70\u6469\u6258\u8f66\u3002"},
			{"\u98d3\u98ce\u8c6a\u7235", "\u5c06\u6469\u6258\u5347\u7ea7\u6210\u98d3\u98ce\u8c6a\u7235\u3002"},
			{"\u66b4\u98ce\u5973\u738b", "\u5c06\u6469\u6258\u5347\u7ea7\u4e3a\u66b4\u98ce\u5973\u738b\u3002"},
			{"\u5341\u4eba\u65a9", "\u6210\u529f\u51fb\u674010\u4e2a\u654c\u4eba\u3002"},
			{"\u767e\u4eba\u65a9", "\u6210\u529f\u51fb\u6740100\u4e2a\u654c\u4eba\u3002"},
			{"\u4e94\u767e\u65a9", "\u6210\u529f\u51fb\u6740500\u4e2a\u654c\u4eba\u3002"},
			{"\u5343\u4eba\u65a9", "\u6210\u529f\u51fb\u67401000\u4e2a\u654c\u4eba\u3002"},
			{"\u4e07\u4eba\u65a9", "\u6210\u529f\u51fb\u674010000\u4e2a\u654c\u4eba\u3002"},
			{"\u5341\u8fde\u51fb", "\u8fde\u51fb\u6570\u7b2c\u4e00\u6b21\u8fbe\u523010\u3002"},
			{"\u4e94\u5341\u8fde\u51fb", "\u8fde\u51fb\u6570\u7b2c\u4e00\u6b21\u8fbe\u523050\u3002"},
			{"\u4e00\u767e\u8fde\u51fb", "\u8fde\u51fb\u6570\u7b2c\u4e00\u6b21\u8fbe\u5230100\u3002"},
			{"\u4e8c\u767e\u8fde\u51fb", "\u8fde\u51fb\u6570\u7b2c\u4e00\u6b21\u8fbe\u5230200\u3002"},
			{"\u521d\u7aa5\u95e8\u5f84", "\u521d\u6b21\u5347\u7ea7\u6b66\u529f\u3002"},
			{"\u6b66\u9053\u8fdb\u9636", "\u5347\u7ea7\u6b66\u529f5\u6b21\u3002"},
			{"\u5185\u5916\u517c\u4fee", "\u5347\u7ea7\u6b66\u529f10\u6b21\u3002"},
			{"\u5929\u4e0b\u7b2c\u4e00", "\u5404\u79cd\u6b66\u529f\u5168\u90e8\u8fbe\u5230\u6700\u9ad8\u7ea7\u3002"},
			{"\u79ef\u5c11\u6210\u591a", "\u83b7\u5f97\u9f99\u5e01\u603b\u6570\u8fbe\u5230100\u3002"},
			{"\u5c0f\u5bcc\u5373\u5b89", "\u83b7\u5f97\u9f99\u5e01\u603b\u6570\u8fbe\u5230500\u3002"},
			{"\u5bcc\u7532\u4e00\u65b9", "\u83b7\u5f97\u9f99\u5e01\u603b\u6570\u8fbe\u52301000\u3002"},
			{"\u5bcc\u53ef\u654c\u56fd", "\u83b7\u5f97\u9f99\u5e01\u603b\u6570\u8fbe\u523010000\u3002"},
			{"\u6253\u901a\u5929\u5173",
			"\u5ca9\u77f3\u7ecf\u8fc7\u5343\u8f9b\u4e07\u82e6\uff0c\u7ec8\u4e8e\u6253\u901a\u4e5d\u5341\u4e5d\u5173\u5929\u5173\u3002"}};
	/**
	 * Id ranges per mode: story uses ids 0 to length-2, endless uses ids 19 to length-1. The
	 * storyAchievements and endlessAchievements are sized from these ranges, and achievementId adds the row start to the
	 * index.
	 */
	private final byte[][] achievementRanges = {{0, (byte)(achievementRules.length - 2)}, {19, (byte)(achievementRules.length - 1)}};
	/**
	 * One done flag per guide. startGuides and handleEvents handle ids 0 to 4, and the array is
	 * saved as record 10.
	 */
	public byte[] guidesDone = new byte[6];
	/**
	 * guideRunning marks an active guide. guidePaused stops updateScreen so the game freezes while
	 * a guide shows text.
	 */
	public boolean guideRunning;
	public boolean guidePaused;
	public byte guideIndex;
	public byte guideStep;
	public int guideTimer;
	public boolean guideTextShown;
	public byte guideTextId;
	/**
	 * Recomputed each tick by handleEvents: false while a guide is holding the player, which makes
	 * updateInput skip the screen handler.
	 */
	private boolean inputAllowed;
	public boolean guideTargetReached;
	private byte guideEnemy;
	public boolean guideEnemyDefeated;
	/**
	 * Player level recorded when skill [0][0] first becomes learnable after stage 1. Guide 4
	 * starts once the level rises above it.
	 */
	private int learnableLevel;
	public byte[][] shopOrders = {{0, 4, 1, 2, 5, 3}, {0, 1, 2, 5, 3}};
	public byte[] shopItems;
	public ReportBuilder smsGateway;
	private SmsSender smsPort = null;
	/**
	 * One flag per purchasable item 0 to 6. Item 0 gates the other items and the boss exit offer,
	 * and item 2 triples achievement experience.
	 */
	public byte[] unlockFlags = new byte[7];
	/**
	 * Messages already sent successfully toward each item's progressMax, saved so a partly paid
	 * item resumes where it stopped.
	 */
	private byte[] purchaseProgress = new byte[unlockFlags.length];
	private byte nextAction;
	public byte actionSlot;
	public byte progress;
	public byte progressMax;
	public byte actionArg;
	/**
	 * progressMax in mode 0 is costTable / levelTable: item 0 needs 4 / 2 = 2 messages, and item 3
	 * needs 1 / 1 = 1.
	 */
	public final byte[] costTable = {4, 2, 2, 1, 2, 2, 1};
	public final byte[] levelTable = {2, 2, 2, 1, 2, 2, 1};
	public final int[] priceCodes = {2, 3, 4, 1, 4, 3, 1};
	public final int[] itemCodes = {1, 6, 13, 15, 3, 6, 7};
	public byte actionStep;
	private boolean dialogRequested;

	public GameScreen(GameEngine midletRef)
	{
		try
		{
			// If a class is missing, the constructor returns before engine is assigned and before
			// the first screen is set.
			smsGateway = new ReportBuilder(midletRef.app);
			smsPort = new SmsSender(this);
			smsPort.prefix = "sms://";
		}
		catch(ClassNotFoundException e)
		{
			return;
		}
		// engine is assigned only after both helpers were built, and prepare and initialize run
		// before setScreen(0) starts the splash countdown.
		engine = midletRef;
		engine.prepare();
		engine.initialize();
		setScreen((byte)0);
	}

	public final void setupCamera(int width, int height)
	{
		// World bounds of width x height at 0,0; a 240x320 view with no base offset or scroll.
		engine.camera.setBounds(0, 0, width, height);
		engine.camera.setSize(240, 320);
		engine.camera.setBase(0, 0);
		engine.camera.setPosition(0, 0);
	}

	/**
	 * Clears both modes' progress and coins. Boot tick 1 runs this so skillMarks and altSkillMarks
	 * are sized before loadAllSlots fills them.
	 */
	private void initSession()
	{
		resetStage(true);
		resetMode(true);
	}

	/**
	 * Returns story progress to a new game: stage 0 open, no tier, level 1 and no achievements.
	 * With clearCoins false the shared coin balance survives, as when chooseMode starts a story
	 * without a save.
	 */
	private void resetStage(boolean clearCoins)
	{
		storySaved = 0;
		guidesDone = new byte[guidesDone.length];
		learnableLevel = 0;
		skillMarks = new byte[engine.skillNames.length][];
		for(byte i = 0; i < skillMarks.length; i++)
			skillMarks[i] = new byte[engine.skillNames[i].length];

		// Span of the story id range plus one. With 37 rules the range is 0 to 35, giving 36
		// entries.
		storyAchievements = new byte[(achievementRanges[0][1] - achievementRanges[0][0]) + 1];
		stageBestGrade = new byte[stageBestGrade.length];
		stageUnlocked = new byte[stageUnlocked.length];
		stageUnlocked[0] = 1;
		if(clearCoins)
			coins = 0;
		upgradeTier = -1;
		playerLevel = 1;
		playerExp = 0;
		totalKills = 0;
		bonusFlag = 0;
		expPoints = 0;
		// Clears the item 4 purchase, so buyShopItem lets it be bought again in the new story.
		unlockFlags[4] = 0;
	}

	/**
	 * Same reset for endless progress. It also clears endlessCleared and bestEndlessLevel, which
	 * the endless picker and achievement 36 read.
	 */
	private void resetMode(boolean clearCoins)
	{
		endlessSaved = 0;
		altSkillMarks = new byte[engine.skillNames.length][];
		for(byte i = 0; i < altSkillMarks.length; i++)
			altSkillMarks[i] = new byte[engine.skillNames[i].length];

		altPlayerLevel = 1;
		altPlayerExp = 0;
		altTotalKills = 0;
		specialFlag = 0;
		goldPoints = 0;
		endlessCleared = 0;
		bestEndlessLevel = 0;
		if(clearCoins)
			coins = 0;
		// Endless ids run from 19 to 36, so this array holds 18 entries.
		endlessAchievements = new byte[(achievementRanges[1][1] - achievementRanges[1][0]) + 1];
	}

	/**
	 * Screen changes go through here so animTimer restarts each time. Entering the loading screen
	 * 7 also builds a new tip from a fixed prefix and a random entry of engine.tips.
	 */
	public final void setScreen(byte screen)
	{
		currentScreen = screen;
		animTimer = 0;
		if(currentScreen == 7)
			engine.tipText = new StringBuffer().append("\u5c0f\u8d34\u58eb\uff1a").append(engine.tips[GameUtil.randomInt(engine.tips.length)]).toString();
		GameUtil.gc();
	}

	/**
	 * Loads a story scene: step 5 of updateStage reads pendingScene on ticks 14 to 20 and then
	 * shows screen 16.
	 */
	public final void openScene(byte sceneId)
	{
		pendingScene = sceneId;
		// Step 5 of updateStage loads the story scene given by pendingScene and then switches to
		// screen 16.
		sceneStep = 5;
		setScreen((byte)7);
	}

	/**
	 * Input priority per frame: a pending platform return blocks everything except the back key,
	 * then pause, the exit prompt and help each take the input, then handleEvents can veto it
	 * while a guide runs, and only then does the screen handler see it.
	 */
	public final void updateInput()
	{
		if(Input.inputEnabled)
			Input.endFrame();
		else
			Input.clearInput();
		if(!engine.awaitingReturn)
		{
			if(engine.paused)
				return;
			if(engine.exitPromptShown)
			{
				engine.handleExitPrompt();
				return;
			}
			if(engine.helpShown)
			{
				engine.handleHelp();
				return;
			}
			// handleEvents returns false while a guide holds the player, so the screen handler
			// gets no input this frame.
			if(!handleEvents())
				return;
			switch(currentScreen)
			{
			case 2:
				handleSoundPrompt();
				return;

			case 5:
				handleTitle();
				return;

			case 6:
				handleMainMenu();
				return;

			case 8:
				handleHelpPages();
				return;

			case 9:
				handleAbout();
				return;

			case 10:
				handleSoundSetting();
				return;

			case 11:
				handleStageSelect();
				return;

			case 12:
				handleModeSelect();
				return;

			case 13:
				handleBattle();
				return;

			case 14:
				handleGameMenu();
				return;

			case 15:
				handleEnding();
				break;

			case 20:
				handlePopup();
				return;

			default:
				break;
			}
			return;
		}
		// While awaitingReturn is set, only key mask 131072 or the back button clears it. Any
		// other input is dropped.
		if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
			engine.awaitingReturn = false;
	}

	private void handleSoundPrompt()
	{
		// Confirming turns sound on and plays sound 100. Backing out keeps the current setting.
		// Either choice starts boot loading step 0.
		if(Input.wasPressed(65536) || Input.tapInRect(engine.okButton))
		{
			soundPlayer.enabled = true;
			soundPlayer.play(100);
		} else
		if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton))
		{
			return;
		}
		sceneStep = 0;
		setScreen((byte)7);
	}

	private void handleEnding()
	{
		// Leaving the ending screen: endingFlag 1 goes to stage select. Otherwise setScreen(6)
		// makes 6 the prevScreen and mode select opens in phase 1 with endless highlighted.
		if(Input.wasPressed(32) || Input.isTapped())
		{
			setScreen((byte)6);
			if(endingFlag == 1)
			{
				enterBattle();
				return;
			}
			prevScreen = currentScreen;
			currentScreen = 12;
			menuPhase = 1;
			selectMode((byte)1);
		}
	}

	private void handleTitle()
	{
		// Input is ignored while a fade runs, so the title cannot be skipped mid-fade.
		if(!engine.fading && (Input.wasPressed(32) || Input.isTapped()))
			setScreen((byte)6);
	}

	/**
	 * Intro pages on screen 3 advance every 30 ticks with a fade, and after the last page the
	 * title screen 5 opens. Particles move on all the menu screens this method serves.
	 */
	private void updateMenuScreens()
	{
		switch(currentScreen)
		{
		case 3:
			if(engine.fading)
			{
				engine.updateFade();
				break;
			}
			if(introTimer >= 30)
			{
				introTimer = 0;
				introPage++;
				if(introPage >= engine.introPages.length)
				{
					introPage = 0;
					setScreen((byte)5);
				}
				// The fade starts on every page change, including the switch to the title, so the
				// title also fades in.
				engine.startFade((byte)2);
				break;
			}
			introTimer++;
			break;

		case 5:
			if(engine.fading)
				engine.updateFade();
			break;

		default:
			break;
		}
		updateParticles();
	}

	/**
	 * Particles move every tick, and every 20 ticks a batch sized by randomRange(5, 10) is added.
	 */
	private void updateParticles()
	{
		moveParticles();
		if(particles != null)
		{
			particleTimer++;
			if(particleTimer >= 20)
			{
				particleTimer = 0;
				spawnParticles(GameUtil.randomRange(5, 10));
			}
		}
	}

	private void spawnParticles(int count)
	{
		if(particles != null)
		{
			for(short i = 0; i < count; i++)
			{
				// Half the particles start on the right edge (x 240, random y) and half on the
				// bottom edge (y 320, random x). Because advanceParticle subtracts positive steps,
				// they drift up and to the left.
				if(GameUtil.randomInt(100) < 50)
					spawnParticle(240, GameUtil.randomRange(10, 320));
				else
					spawnParticle(GameUtil.randomRange(0, 240), 320);
			}
		}
	}

	/**
	 * Takes the first free slot. When all 100 slots are in use the request is dropped.
	 */
	private void spawnParticle(int x, int y)
	{
		if(particles != null)
		{
			for(short i = 0; i < particles.length; i++)
			{
				if(particles[i][0] == 0)
				{
					particles[i][0] = 1;
					particles[i][1] = particleColors[GameUtil.randomInt(particleColors.length)];
					particles[i][2] = (short)x;
					particles[i][3] = (short)y;
					particles[i][4] = 0;
					resetParticle(i);
					return;
				}
			}
		}
	}

	/**
	 * A particle is freed once x or y falls below 0, which is when it leaves by the left or top
	 * edge.
	 */
	private void moveParticles()
	{
		if(particles != null)
		{
			for(short i = 0; i < particles.length; i++)
			{
				if(particles[i][0] != 0)
				{
					if(particles[i][2] >= 0 && particles[i][3] >= 0)
					{
						particles[i][4]++;
						// The frame index wraps at the length of that colour's frame list in
						// engine.particleFrames.
						if(particles[i][4] >= engine.particleFrames[particles[i][1]].length)
							particles[i][4] = 0;
						updateParticle(i);
					} else
					{
						particles[i][0] = 0;
					}
				}
			}
		}
	}

	private void updateParticle(short slot)
	{
		// After [8] steps a new random velocity and step limit are drawn, so each particle changes
		// speed as it drifts.
		if(particles[slot][7] >= particles[slot][8])
			resetParticle(slot);
		advanceParticle(slot);
	}

	private void advanceParticle(short slot)
	{
		particles[slot][7]++;
		particles[slot][2] -= particles[slot][5];
		particles[slot][3] -= particles[slot][6];
	}

	private void resetParticle(short slot)
	{
		// Colour 0 moves 5 to 7 pixels per step on each axis and the others 3 to 5. The new limit
		// [8] is 5 plus randomInt(5).
		if(particles[slot][1] == 0)
		{
			particles[slot][5] = (short)GameUtil.randomRange(5, 7);
			particles[slot][6] = (short)GameUtil.randomRange(5, 7);
		} else
		{
			particles[slot][5] = (short)GameUtil.randomRange(3, 5);
			particles[slot][6] = (short)GameUtil.randomRange(3, 5);
		}
		particles[slot][7] = 0;
		particles[slot][8] = (short)(5 + GameUtil.randomInt(5));
	}

	/**
	 * The tutorial runs only in story stage 0 until that stage is cleared. Level 3 of it is the
	 * bonus level, and the hint flag holds on level 1 after guide 0 and before guide 1.
	 */
	private void updateFlags()
	{
		if(gameMode == 0 && stageIndex == 0 && stageUnlocked[0] != 2)
			tutorialActive = true;
		else
			tutorialActive = false;
		if(tutorialActive && levelIndex == 3)
			bonusLevel = true;
		else
			bonusLevel = false;
		if(tutorialActive && levelIndex == 1 && guidesDone[0] == 1 && guidesDone[1] == 0)
		{
			tutorialHint = true;
			return;
		}
		tutorialHint = false;
	}

	/**
	 * Left and right arrows are hit-tested as 13 by 16 boxes at y 287 beside the current button,
	 * and the button itself as its own size centred at 120, 295. For a button 80 wide, the left
	 * arrow's box starts at 120 - 40 - 10 - 13 = 57.
	 */
	private void handleMainMenu()
	{
		if(engine.dialogState == 0)
		{
			if(Input.wasPressed(16400) || Input.tapInRect(new int[] {
					120 - (engine.buttonSizes[menuTable[menuSet][menuOption]][2] >> 1) - 10 - 13, 287, 13, 16
				}))
			{
				menuOption--;
			} else
			if(Input.wasPressed(32832) || Input.tapInRect(new int[] {
					120 + (engine.buttonSizes[menuTable[menuSet][menuOption]][2] >> 1) + 10, 287, 13, 16
				}))
			{
				menuOption++;
			} else
			if(Input.wasPressed(327712) || Input.tapInRect(new int[] {
					120 - (engine.buttonSizes[menuTable[menuSet][menuOption]][2] >> 1), 295 - engine.buttonSizes[menuTable[menuSet][menuOption]][3] / 2, engine.buttonSizes[menuTable[menuSet][menuOption]][2], engine.buttonSizes[menuTable[menuSet][menuOption]][3]
				}))
			{
				// The chosen button id, not its position, decides the action, so both menuTable
				// rows share these cases.
				switch(menuTable[menuSet][menuOption])
				{
				case 0:
				case 1:
					prevScreen = currentScreen;
					currentScreen = 12;
					menuPhase = 0;
					selectMode((byte)0);
					break;

				case 2:
					prevScreen = currentScreen;
					returnScreen = currentScreen;
					setScreen((byte)10);
					break;

				case 3:
					prevScreen = currentScreen;
					returnScreen = currentScreen;
					setScreen((byte)9);
					break;

				case 4:
					prevScreen = currentScreen;
					returnScreen = currentScreen;
					setScreen((byte)8);
					break;

				case 5:
					engine.dialogState = 2;
					break;

				case 6:
					try
					{
						// awaitingReturn is set before the request, so updateInput ignores all but
						// the back key until the player returns.
						engine.awaitingReturn = true;
						engine.app.platformRequest(smsGateway.getTitle());
					}
					catch(Exception exception)
					{
					}
					break;

				default:
					break;
				}
			}
		} else
		if(engine.dialogState == 1)
		{
			if(Input.wasPressed(65536) || Input.tapInRect(engine.okButton))
				engine.dialogState = 0;
			else
			if(Input.wasPressed(131072) || Input.tapInRect(engine.cancelButton))
				engine.dialogState = 0;
		} else
		if(engine.dialogState == 2)
		{
			if(Input.wasPressed(65536) || Input.tapInRect(engine.okButton))
			{
				engine.dialogState = 0;
				engine.exitGame();
			} else
			if(Input.wasPressed(131072) || Input.tapInRect(engine.cancelButton))
			{
				engine.dialogState = 0;
			}
		}
		// Wraps the option after a single step. In row 0 (5 buttons) option -1 becomes (-1 + 5) %
		// 5 = 4, and option 5 becomes 0.
		menuOption = (byte)((menuOption + menuTable[menuSet].length) % menuTable[menuSet].length);
	}

	private void handleModeSelect()
	{
		switch(menuPhase)
		{
		case 0:
			if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
			{
				selectedIndex = -1;
				setScreen((byte)6);
				return;
			}
			if(Input.wasPressed(327712) || Input.tapInRect(engine.selectButton))
			{
				if(selectedIndex >= 0)
				{
					chooseMode(selectedIndex);
					return;
				}
				break;
			}
			if(Input.wasPressed(4100))
			{
				// With two mode buttons, moving from 0 gives abs(-1 % 2) = 1 and moving from 1
				// gives 0, so the key toggles between the two.
				selectMode((byte)Math.abs((selectedIndex - 1) % engine.modeButtons.length));
				return;
			}
			if(Input.wasPressed(8448))
			{
				selectMode((byte)Math.abs((selectedIndex + 1) % engine.modeButtons.length));
				return;
			}
			// The first tap on a mode selects it, and a second tap on the same mode chooses it.
			if(Input.isTapped())
			{
				for(byte i = 0; i < engine.modeButtons.length; i++)
				{
					if(Input.tapInRect(engine.modeButtons[i]))
					{
						if(selectedIndex == i)
							chooseMode(selectedIndex);
						else
							selectMode(i);
						break;
					}
				}
			}
			break;

		// The locked-mode message closes on back or a tap, or by itself after 20 ticks.
		case 1:
			if(Input.wasPressed(131072) || Input.isTapped())
			{
				menuPhase = 0;
				waitTimer = 0;
			}
			if(menuPhase != 0)
			{
				if(waitTimer < 20)
				{
					waitTimer++;
					return;
				}
				menuPhase = 0;
				waitTimer = 0;
				return;
			}
			break;

		case 2:
			// Confirming the overwrite wipes that mode's progress and coins. A new story opens
			// scene 0, and a new endless run loads stage 0 level 0.
			if(Input.wasPressed(65536) || Input.tapInRect(engine.okButton))
			{
				menuPhase = 0;
				waitTimer = 0;
				switch(gameMode)
				{
				case 0:
					resetStage(true);
					openScene((byte)0);
					return;

				case 1:
					resetMode(true);
					stageIndex = 0;
					levelIndex = 0;
					sceneStep = 1;
					setScreen((byte)7);
					break;

				default:
					break;
				}
				return;
			}
			if(Input.wasPressed(131072) || Input.tapInRect(engine.cancelButton))
			{
				menuPhase = 0;
				waitTimer = 0;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Restarts the title animation and picks the mode animation: set A for story, B for endless
	 * once unlocked, C while endless is still locked.
	 */
	private void selectMode(byte mode)
	{
		selectedIndex = mode;
		lastMoveTime = engine.ticks;
		engine.titleFrame = 0;
		engine.titleImage = engine.titleFrames[engine.titleFrame];
		if(selectedIndex >= 0)
		{
			if(selectedIndex == 0)
			{
				engine.modeFrame = 0;
				engine.modeImage = engine.modeFramesA[engine.modeFrame];
				return;
			}
			engine.modeFrame = 0;
			if(endlessUnlocked == 1)
			{
				engine.modeImage = engine.modeFramesB[engine.modeFrame];
				return;
			}
			engine.modeImage = engine.modeFramesC[engine.modeFrame];
		}
	}

	private void chooseMode(byte newMode)
	{
		// Endless mode (1) is only open once endlessUnlocked is set, which happens when the last story
		// stage is first cleared. Otherwise phase 1 shows the locked message.
		if(newMode == 0 || newMode == 1 && endlessUnlocked != 0)
		{
			gameMode = newMode;
			switch(gameMode)
			{
			case 0:
				// Only button id 0 asks before overwriting an existing save. The other button
				// continues the save.
				if(menuTable[menuSet][menuOption] == 0 && storySaved != 0)
				{
					menuPhase = 2;
					waitTimer = 0;
					return;
				}
				if(storySaved != 0)
				{
					// With a story save, play continues from the stage select list.
					enterBattle();
					return;
				}
				resetStage(false);
				if(stageUnlocked[0] != 2)
				{
					openScene((byte)0);
					return;
				}
				stageIndex = 0;
				levelIndex = 0;
				sceneStep = 1;
				setScreen((byte)7);
				return;

			case 1:
				if(menuTable[menuSet][menuOption] == 0 && endlessSaved != 0)
				{
					menuPhase = 2;
					waitTimer = 0;
					return;
				}
				// Endless keeps saved progress. Without a save it clears endless progress but
				// keeps the coins.
				if(endlessSaved == 0)
					resetMode(false);
				stageIndex = 0;
				levelIndex = 0;
				sceneStep = 1;
				setScreen((byte)7);
				break;

			default:
				break;
			}
			return;
		}
		menuPhase = 1;
		waitTimer = 0;
	}

	/**
	 * Mode frames loop every tick. Title frames stop advancing once the last one is shown.
	 */
	private void updateModeImages()
	{
		if(selectedIndex >= 0)
			if(selectedIndex == 0)
			{
				if(engine.modeFrame < engine.modeFramesA.length)
				{
					engine.modeImage = engine.modeFramesA[engine.modeFrame];
					engine.modeFrame++;
				} else
				{
					engine.modeFrame = 0;
					engine.modeImage = engine.modeFramesA[engine.modeFrame];
				}
			} else
			if(endlessUnlocked == 1)
			{
				if(engine.modeFrame < engine.modeFramesB.length)
				{
					engine.modeImage = engine.modeFramesB[engine.modeFrame];
					engine.modeFrame++;
				} else
				{
					engine.modeFrame = 0;
					engine.modeImage = engine.modeFramesB[engine.modeFrame];
				}
			} else
			if(engine.modeFrame < engine.modeFramesC.length)
			{
				engine.modeImage = engine.modeFramesC[engine.modeFrame];
				engine.modeFrame++;
			} else
			{
				engine.modeFrame = 0;
				engine.modeImage = engine.modeFramesC[engine.modeFrame];
			}
		if(engine.titleFrame < engine.titleFrames.length)
		{
			engine.titleImage = engine.titleFrames[engine.titleFrame];
			engine.titleFrame++;
		}
	}

	private void handleHelpPages()
	{
		if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
		{
			engine.helpPage = 0;
			setScreen(returnScreen);
		} else
		if(Input.wasPressed(16400))
		{
			engine.helpPage--;
		} else
		if(Input.wasPressed(32832))
			engine.helpPage++;
		// Help and about pages wrap both ways. From page 0, moving back gives page length - 1.
		engine.helpPage = (byte)((engine.helpPage + engine.helpPages.length) % engine.helpPages.length);
	}

	private void handleAbout()
	{
		if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
		{
			engine.aboutPage = 0;
			setScreen(returnScreen);
		} else
		if(Input.wasPressed(16400))
		{
			engine.aboutPage--;
		} else
		if(Input.wasPressed(32832))
			engine.aboutPage++;
		engine.aboutPage = (byte)((engine.aboutPage + engine.aboutPages.length) % engine.aboutPages.length);
	}

	private void handleSoundSetting()
	{
		if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
			setScreen(returnScreen);
		else
		if(Input.wasPressed(65536) || Input.tapInRect(engine.selectButton))
			soundPlayer.enabled = !soundPlayer.enabled;
	}

	/**
	 * Opens stage select with the cursor on the first open stage. prevScreen is set to 6 whichever
	 * screen called this.
	 */
	private void enterBattle()
	{
		prevScreen = 6;
		returnScreen = currentScreen;
		focusIndex = firstOpenStage();
		engine.listScroll = 0;
		lastAttackTime = engine.ticks;
		setScreen((byte)11);
	}

	/**
	 * Returns the first stage in state 1 (open but not cleared). With no such stage it returns the
	 * last stage when that one is cleared, otherwise 0. For {2, 2, 1, 0, ...} it returns 2.
	 */
	private byte firstOpenStage()
	{
		for(byte stage = 0; stage < stageUnlocked.length; stage++)
			if(stageUnlocked[stage] == 1)
				return stage;

		if(stageUnlocked[stageUnlocked.length - 1] == 2)
			return (byte)(stageUnlocked.length - 1);
		else
			return 0;
	}

	/**
	 * The grid holds stages in rows of 6, with each row of first-level slots followed by the row
	 * of the same stages' last-level slots. Moving up from slot 7 (stage 7 first level) goes to 7
	 * - 6 + 12 = 13, stage 1's last level.
	 */
	private void handleStageSelect()
	{
		if(Input.wasPressed(4100))
		{
			if(focusIndex >= 0)
				if(focusIndex >= stageUnlocked.length)
				{
					focusIndex -= stageUnlocked.length;
					lastAttackTime = engine.ticks;
				} else
				{
					wrapRow = (byte)(focusIndex / 6);
					if(wrapRow > 0)
					{
						// Row 0 first-level slots have nothing above them, so the cursor stays put
						// there.
						focusIndex = (byte)((focusIndex - 6) + stageUnlocked.length);
						lastAttackTime = engine.ticks;
					}
				}
		} else
		if(Input.wasPressed(8448))
		{
			if(focusIndex >= 0)
				if(focusIndex < stageUnlocked.length)
				{
					focusIndex += stageUnlocked.length;
					lastAttackTime = engine.ticks;
				} else
				if((focusIndex - stageUnlocked.length) + 6 < stageUnlocked.length)
				{
					focusIndex = (byte)((focusIndex - stageUnlocked.length) + 6);
					lastAttackTime = engine.ticks;
				}
		} else
		if(Input.wasPressed(16400))
		{
			if(focusIndex >= 0)
				if(focusIndex >= stageUnlocked.length)
				{
					// Left and right stay within a row of 6 and do not wrap, in both slot groups.
					wrapCol = (byte)((focusIndex - stageUnlocked.length) % 6);
					if(wrapCol > 0)
					{
						focusIndex--;
						lastAttackTime = engine.ticks;
					}
				} else
				{
					wrapCol = (byte)(focusIndex % 6);
					if(wrapCol > 0)
					{
						focusIndex--;
						lastAttackTime = engine.ticks;
					}
				}
		} else
		if(Input.wasPressed(32832))
		{
			if(focusIndex >= 0)
				if(focusIndex >= stageUnlocked.length)
				{
					wrapCol = (byte)((focusIndex - stageUnlocked.length) % 6);
					if(wrapCol + 1 < 6 && (focusIndex - stageUnlocked.length) + 1 < stageUnlocked.length)
					{
						focusIndex++;
						lastAttackTime = engine.ticks;
					}
				} else
				{
					wrapCol = (byte)(focusIndex % 6);
					if(wrapCol + 1 < 6 && focusIndex + 1 < stageUnlocked.length)
					{
						focusIndex++;
						lastAttackTime = engine.ticks;
					}
				}
		} else
		if(Input.wasPressed(327712) || Input.tapInRect(engine.selectButton))
		{
			if(focusIndex >= 0)
				selectSlot(focusIndex);
		} else
		if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
		{
			focusIndex = -1;
			setScreen(returnScreen);
		}
	}

	private void selectSlot(byte slot)
	{
		if(slot >= 0)
		{
			boolean canEnter = false;
			byte targetLevel;
			byte targetStage;
			// A last-level slot needs the stage cleared (state 2). A first-level slot needs it
			// only open (state 1 or more).
			if(slot >= stageUnlocked.length)
			{
				targetStage = (byte)(slot - stageUnlocked.length);
				targetLevel = (byte)(levelsPerStage[targetStage] - 1);
				if(stageUnlocked[targetStage] >= 2)
					canEnter = true;
			} else
			{
				targetStage = slot;
				targetLevel = 0;
				if(stageUnlocked[targetStage] >= 1)
					canEnter = true;
			}
			if(canEnter)
			{
				stageIndex = targetStage;
				levelIndex = targetLevel;
				// Once stage 0 is cleared, entering any stage first opens the purchase popup for
				// item 0 until that item is bought.
				if(stageUnlocked[0] == 2 && unlockFlags[0] == 0)
				{
					startAction((byte)0, currentScreen, prevScreen);
					return;
				}
				// A story player entering stage 0 level 0 before clearing stage 0 sees scene 0
				// before the battle loads.
				if(gameMode == 0 && stageIndex == 0 && levelIndex == 0 && stageUnlocked[stageIndex] != 2)
					openScene((byte)0);
				else
				{
					sceneStep = 1;
					setScreen((byte)7);
				}
				levelSelectFlag = false;
			}
		}
	}

	private void handleGameMenu()
	{
		// While the tab bar has focus, left and right switch tabs and open them at once, so the
		// tab's info is fresh before its content gets focus.
		if(menuLocked)
		{
			if(Input.wasPressed(16400))
			{
				menuIndex--;
				menuIndex = (byte)((menuIndex + menuSequence.length) % menuSequence.length);
				openTab(menuSequence[menuIndex]);
				return;
			}
			if(Input.wasPressed(32832))
			{
				menuIndex++;
				menuIndex = (byte)((menuIndex + menuSequence.length) % menuSequence.length);
				openTab(menuSequence[menuIndex]);
				return;
			}
			if(Input.wasPressed(336160) || Input.tapInRect(engine.selectButton))
			{
				// Tab 0 keeps the focus on the bar. Any other tab moves the focus to its content.
				if(menuSequence[menuIndex] != 0)
					menuLocked = false;
				openTab(menuSequence[menuIndex]);
				return;
			}
			if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
			{
				// Back leaves the game menu for the screen it was opened from.
				setScreen(storedScreen);
				return;
			}
		} else
		{
			switch(menuSequence[menuIndex])
			{
			case 1:
				handleSkillTree();
				return;

			case 2:
				handleAchievements();
				return;

			case 3:
				handlePauseMenu();
				return;

			case 4:
				handleMenuCommand();
				break;

			default:
				break;
			}
		}
	}

	private void handleSkillTree()
	{
		switch(menuState)
		{
		case 0:
			// Direction 0 with no cell left in the row hands the focus back to the tab bar. The
			// other directions just stop at the edge.
			if(Input.wasPressed(4100))
			{
				if(selectMenuAction((byte)0))
				{
					moveGridCursor();
					return;
				}
				menuLocked = true;
				return;
			}
			if(Input.wasPressed(8448))
			{
				if(selectMenuAction((byte)1))
				{
					moveGridCursor();
					return;
				}
				break;
			}
			if(Input.wasPressed(16400))
			{
				if(selectMenuAction((byte)2))
				{
					moveGridCursor();
					return;
				}
				break;
			}
			if(Input.wasPressed(32832))
			{
				if(selectMenuAction((byte)3))
				{
					moveGridCursor();
					return;
				}
				break;
			}
			if(Input.wasPressed(327712) || Input.tapInRect(engine.selectButton))
			{
				confirmAction();
				return;
			}
			if(Input.wasPressed(131072) || Input.tapInRect(engine.backButton))
			{
				menuLocked = true;
				return;
			}
			break;

		// States 1 to 3 are timed messages that back or a tap also closes. tickWait ends them
		// after 20 ticks.
		case 1:
		case 2:
		case 3:
			if(Input.wasPressed(131072) || Input.isTapped())
				menuState = 0;
			break;

		case 4:
			if(Input.wasPressed(327712) || Input.tapInRect(engine.okButton))
			{
				learnSkill();
				return;
			}
			if(Input.wasPressed(131072) || Input.tapInRect(engine.cancelButton))
				menuState = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * The info line joins the skill's name and description, then the requirement text from
	 * describeRequirements. infoShownTime restarts the display.
	 */
	private void moveGridCursor()
	{
		if(gameMode == 0)
			engine.skillInfo = new StringBuffer().append(engine.skillNames[listRow][listCol][0]).append("\uff0c").append(engine.skillNames[listRow][listCol][1]).append(",")
					.append(describeRequirements(listRow, listCol)).toString();
		else
			engine.skillInfo = new StringBuffer().append(engine.altSkillNames[listRow][listCol][0]).append("\uff0c").append(engine.altSkillNames[listRow][listCol][1]).append(",")
					.append(describeRequirements(listRow, listCol)).toString();
		infoShownTime = engine.ticks;
	}

	/**
	 * Opens the learn confirmation for any skill not yet learned, marking a skill in state 1 as
	 * seen (2). Learned skills (10) do nothing.
	 */
	private void confirmAction()
	{
		if(gameMode == 0)
		{
			if(skillMarks[listRow][listCol] != 10)
			{
				if(skillMarks[listRow][listCol] == 1)
					skillMarks[listRow][listCol] = 2;
				menuState = 4;
				return;
			}
		} else
		if(altSkillMarks[listRow][listCol] != 10)
		{
			if(altSkillMarks[listRow][listCol] == 1)
				altSkillMarks[listRow][listCol] = 2;
			menuState = 4;
		}
	}

	/**
	 * The cost is read before canLearn because canLearn does not take coins. A successful learn
	 * deducts the cost, clamped at 0.
	 */
	private void learnSkill()
	{
		int cost = learnCost(listRow, listCol);
		if(canLearn(listRow, listCol))
		{
			menuState = 3;
			if(gameMode == 0)
				skillMarks[listRow][listCol] = 10;
			else
				altSkillMarks[listRow][listCol] = 10;
			if(cost > 0)
			{
				coins -= cost;
				if(coins < 0)
					coins = 0;
			}
			if(battleLayer.player != null)
			{
				// applySkills runs first so the player's skillLevels include the new skill before
				// maxHp and maxMp read them.
				battleLayer.applySkills();
				// Row 0 raises max hp, so the current hp is raised by the skill's hp percent of the
				// new max and capped. Row 9 does the same for hp and mp with buffPercent.
				if(listRow == 0)
				{
					// For example, with skillLevels[0] at 1 (10 percent) and a new maxHp of 5000,
					// a living player gains 5000 * 10 / 100 = 500 hp.
					battleLayer.player.maxHp = maxHp(battleLayer.player);
					if(battleLayer.player.hp > 0)
					{
						battleLayer.player.hp += battleLayer.player.maxHp * hpBoostTable[battleLayer.player.skillLevels[0]][1] / 100;
						if(battleLayer.player.hp > battleLayer.player.maxHp)
							battleLayer.player.hp = battleLayer.player.maxHp;
					}
					// The hp bar is rescaled to the new maximum: hp 2500 of 5000 with a bar length
					// of 60 gives 30.
					battleLayer.player.hpBar = battleLayer.player.hp * engine.barLengths[0] / battleLayer.player.maxHp;
				} else
				if(listRow == 9)
				{
					battleLayer.player.maxHp = maxHp(battleLayer.player);
					battleLayer.player.maxMana = maxMp(battleLayer.player);
					if(battleLayer.player.hp > 0)
					{
						battleLayer.player.hp += battleLayer.player.maxHp * buffPercent / 100;
						if(battleLayer.player.hp > battleLayer.player.maxHp)
							battleLayer.player.hp = battleLayer.player.maxHp;
						battleLayer.player.mana += battleLayer.player.maxMana * buffPercent / 100;
						if(battleLayer.player.mana > battleLayer.player.maxMana)
							battleLayer.player.mana = battleLayer.player.maxMana;
					}
					battleLayer.player.hpBar = battleLayer.player.hp * engine.barLengths[0] / battleLayer.player.maxHp;
				}
			}
		} else
		if(cost > 0 && coins < cost)
			menuState = 1;
		else
			menuState = 2;
		// A failed learn shows state 1 when coins are short and state 2 for any other unmet
		// requirement. Both time out through tickWait.
		waitTimer = 0;
	}

	private byte[] findGridPos(byte skillRow, byte skillCol)
	{
		// skillGrid cells encode group * 10 + item, and negative cells are empty: 23 is skill row
		// 2, column 3. A skill that is not found leaves {0, 0}.
		gridPos = new byte[2];
		for(byte row = 0; row < engine.skillGrid.length; row++)
		{
			for(byte col = 0; col < engine.skillGrid[row].length; col++)
			{
				if(engine.skillGrid[row][col] >= 0)
				{
					byte group = (byte)(engine.skillGrid[row][col] / 10);
					byte item = (byte)(engine.skillGrid[row][col] % 10);
					if(skillRow == group && item == skillCol)
					{
						gridPos[0] = row;
						gridPos[1] = col;
						// The break leaves only the inner loop, so a match in a later row would
						// overwrite an earlier one.
						break;
					}
				}
			}
		}
		return gridPos;
	}

	/**
	 * Moves to the nearest non-empty grid cell: 0 scans leftward in the row, 1 rightward, 2 upward
	 * in the column, 3 downward. Rows can be short, so the column is bounds-checked first. Returns
	 * false at an edge.
	 */
	private boolean selectMenuAction(byte direction)
	{
		currentGridPos = findGridPos(listRow, listCol);
		switch(direction)
		{
		case 0:
			for(byte col = (byte)(currentGridPos[1] - 1); col >= 0; col--)
			{
				if(engine.skillGrid[currentGridPos[0]][col] >= 0)
				{
					listRow = (byte)(engine.skillGrid[currentGridPos[0]][col] / 10);
					listCol = (byte)(engine.skillGrid[currentGridPos[0]][col] % 10);
					return true;
				}
			}
			break;

		case 1:
			for(byte col = (byte)(currentGridPos[1] + 1); col < engine.skillGrid[currentGridPos[0]].length; col++)
			{
				if(engine.skillGrid[currentGridPos[0]][col] >= 0)
				{
					listRow = (byte)(engine.skillGrid[currentGridPos[0]][col] / 10);
					listCol = (byte)(engine.skillGrid[currentGridPos[0]][col] % 10);
					return true;
				}
			}
			break;

		case 2:
			for(byte row = (byte)(currentGridPos[0] - 1); row >= 0; row--)
			{
				if(currentGridPos[1] < engine.skillGrid[row].length && engine.skillGrid[row][currentGridPos[1]] >= 0)
				{
					listRow = (byte)(engine.skillGrid[row][currentGridPos[1]] / 10);
					listCol = (byte)(engine.skillGrid[row][currentGridPos[1]] % 10);
					return true;
				}
			}
			break;

		case 3:
			for(byte row = (byte)(currentGridPos[0] + 1); row < engine.skillGrid.length; row++)
			{
				if(currentGridPos[1] < engine.skillGrid[row].length && engine.skillGrid[row][currentGridPos[1]] >= 0)
				{
					listRow = (byte)(engine.skillGrid[row][currentGridPos[1]] / 10);
					listCol = (byte)(engine.skillGrid[row][currentGridPos[1]] % 10);
					return true;
				}
			}
			break;

		default:
			break;
		}
		return false;
	}

	private void tickWait()
	{
		// States 1 to 3 close after 20 ticks. State 4, the confirmation, waits for input.
		if(menuState == 1 || menuState == 2 || menuState == 3)
		{
			if(waitTimer < 20)
			{
				waitTimer++;
				return;
			}
			menuState = 0;
			waitTimer = 0;
		}
	}

	/**
	 * Cursor moves are limited to cells that exist. With 36 story entries, moving right from
	 * column 5 of page 0 opens page 1 because 24 < 36. Moving left past column 0 goes to the
	 * previous page at row 0. Both mode branches use the same rules over their own array.
	 */
	private void handleAchievements()
	{
		switch(menuState)
		{
		case 0:
			if(gameMode == 0)
			{
				if(!Input.wasPressed(4100))
				{
					if(Input.wasPressed(8448))
					{
						if(achievementRow + 1 < 4)
						{
							if(achievementPage * 6 * 4 + (achievementRow + 1) * 6 + achievementCol < storyAchievements.length)
							{
								achievementRow++;
								updateAchievementInfo();
								return;
							}
						}
						break;
					}
					if(Input.wasPressed(16400))
					{
						achievementCol--;
						if(achievementCol < 0)
						{
							achievementCol = 0;
							if(achievementPage > 0)
							{
								achievementPage--;
								achievementRow = 0;
								updateAchievementInfo();
								return;
							}
							break;
						}
						updateAchievementInfo();
						return;
					}
					if(Input.wasPressed(32832))
					{
						if(achievementCol + 1 < 6)
						{
							if(achievementPage * 6 * 4 + achievementRow * 6 + achievementCol + 1 < storyAchievements.length)
							{
								achievementCol++;
								updateAchievementInfo();
								return;
							}
							break;
						}
						if((achievementPage + 1) * 6 * 4 < storyAchievements.length)
						{
							achievementPage++;
							achievementCol = 0;
							achievementRow = 0;
							updateAchievementInfo();
							return;
						}
						break;
					}
					if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton))
						break;
					menuLocked = true;
					return;
				}
				// Moving up from row 0 clamps the row back to 0 and hands the focus to the tab
				// bar.
				achievementRow--;
				if(achievementRow >= 0)
				{
					updateAchievementInfo();
					return;
				}
				achievementRow = 0;
			} else
			if(Input.wasPressed(4100))
			{
				achievementRow--;
				if(achievementRow >= 0)
				{
					updateAchievementInfo();
					return;
				}
				achievementRow = 0;
			} else
			{
				if(Input.wasPressed(8448))
				{
					if(achievementRow + 1 < 4)
					{
						if(achievementPage * 6 * 4 + (achievementRow + 1) * 6 + achievementCol < endlessAchievements.length)
						{
							achievementRow++;
							updateAchievementInfo();
							return;
						}
					}
					break;
				}
				if(Input.wasPressed(16400))
				{
					achievementCol--;
					if(achievementCol < 0)
					{
						achievementCol = 0;
						if(achievementPage > 0)
						{
							achievementPage--;
							achievementRow = 0;
							updateAchievementInfo();
							return;
						}
						break;
					}
					updateAchievementInfo();
					return;
				}
				if(Input.wasPressed(32832))
				{
					if(achievementCol + 1 < 6)
					{
						if(achievementPage * 6 * 4 + achievementRow * 6 + achievementCol + 1 < endlessAchievements.length)
						{
							achievementCol++;
							updateAchievementInfo();
							return;
						}
						break;
					}
					if((achievementPage + 1) * 6 * 4 < endlessAchievements.length)
					{
						achievementPage++;
						achievementCol = 0;
						achievementRow = 0;
						updateAchievementInfo();
						return;
					}
					break;
				}
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton))
					break;
			}
			menuLocked = true;
			break;

		default:
			break;
		}
	}

	private void updateAchievementInfo()
	{
		// For page 1, row 1, column 2 the index is 24 + 6 + 2 = 32, and in story mode that is
		// achievement id 32.
		byte index = (byte)(achievementPage * 6 * 4 + achievementRow * 6 + achievementCol);
		// Only viewing with content focus turns state 1 (earned, unseen) into 2 (seen). Tab-bar
		// previews leave it unseen.
		if(!menuLocked)
		{
			if(gameMode == 0)
			{
				if(storyAchievements[index] == 1)
					storyAchievements[index] = 2;
			} else
			if(endlessAchievements[index] == 1)
			{
				endlessAchievements[index] = 2;
			}
		}
		engine.achievementInfo = describeAchievement(achievementId(index));
		infoShownTime = engine.ticks;
	}

	private void handlePauseMenu()
	{
		switch(menuState)
		{
		case 0:
			if(Input.wasPressed(4100))
			{
				// Moving up from the first item hands the focus to the tab bar instead of
				// wrapping.
				if(listRow > 0)
				{
					listRow--;
					listRow = (byte)((listRow + engine.pauseItems.length) % engine.pauseItems.length);
					return;
				}
				listRow = 0;
				menuLocked = true;
				return;
			}
			if(Input.wasPressed(8448))
			{
				if(listRow >= 0)
				{
					listRow++;
					listRow = (byte)((listRow + engine.pauseItems.length) % engine.pauseItems.length);
					return;
				}
				break;
			}
			if(!Input.wasPressed(327712) && !Input.tapInRect(engine.selectButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton))
				{
					for(byte i = 0; i < engine.pauseItems.length; i++)
					{
						// Each item's hit box is 6 characters wide, centred at x 120, 28 high, and
						// stacked by pauseMenuSpacing from pauseMenuTop. A tap on the selected
						// item runs it, and a tap on another item only selects it.
						hitRect[0] = 120 - 3 * engine.charWidth;
						hitRect[1] = engine.pauseMenuTop + engine.pauseMenuSpacing * i;
						hitRect[2] = 6 * engine.charWidth;
						hitRect[3] = 28;
						if(Input.tapInRect(hitRect))
						{
							if(listRow == i)
							{
								runMenuCommand(engine.pauseItems[listRow]);
								return;
							}
							listRow = i;
							return;
						}
					}
					return;
				}
				listRow = 0;
				menuLocked = true;
				return;
			}
			if(listRow < 0)
			{
				listRow = 0;
				return;
			}
			runMenuCommand(engine.pauseItems[listRow]);
			return;

		case 1:
			if(!Input.wasPressed(65536) && !Input.tapInRect(engine.selectButton) && !Input.tapInRect(engine.okButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton) && !Input.tapInRect(engine.cancelButton))
					break;
				menuState = 0;
				break;
			}
			// Confirming the quit goes back to the menu through scene step 3, which saves progress
			// on tick 22.
			menuState = 0;
			sceneStep = 3;
			setScreen((byte)7);
			return;

		default:
			break;
		}
	}

	/**
	 * Commands: 0 closes the game menu, 1 opens sound, 2 opens about, 3 asks to confirm the quit.
	 */
	private void runMenuCommand(byte command)
	{
		switch(command)
		{
		case 0:
			setScreen(storedScreen);
			return;

		case 1:
			returnScreen = currentScreen;
			setScreen((byte)10);
			return;

		case 2:
			returnScreen = currentScreen;
			setScreen((byte)9);
			return;

		case 3:
			menuState = 1;
			break;

		default:
			break;
		}
	}

	public final void openTab(byte tabId)
	{
		infoShownTime = engine.ticks;
		menuState = 0;
		listRow = 0;
		switch(tabId)
		{
		case 1:
			engine.skillTab = 0;
			// The skill tab opens with the cursor on skill row 6, column 0.
			listRow = 6;
			listCol = 0;
			moveGridCursor();
			return;

		case 2:
			achievementPage = 0;
			achievementCol = 0;
			achievementRow = 0;
			updateAchievementInfo();
			break;

		default:
			break;
		}
	}

	private void updateGameMenu()
	{
		switch(menuSequence[menuIndex])
		{
		case 1:
			tickWait();
			return;

		case 4:
			tickShopMessage();
			break;

		default:
			break;
		}
	}

	/**
	 * Battle input per state. Results accept key mask 458784 or a tap in the 57 by 30 box at 168,
	 * 275, but only after resultDelay has run out.
	 */
	private void handleBattle()
	{
		switch(battleState)
		{
		case 0:
			battleLayer.updateIntro();
			return;

		case 1:
			battleLayer.updateResult();
			if(!resultDelayActive)
			{
				if(!Input.wasPressed(458784))
				{
					if(!Input.tapInRect(new int[] {
							168, 275, 57, 30
						}))
						break;
				}
				if(gameMode == 0)
				{
					// After a story result: an ending goes to the ending screen via step 4, stage
					// 0's first clear plays scene 6, and otherwise the menu loads and then opens
					// stage select.
					if(endingFlag != 0)
					{
						sceneStep = 4;
						setScreen((byte)7);
						return;
					}
					if(firstClearPending)
					{
						firstClearPending = false;
						openScene((byte)6);
						return;
					}
					openSkillsAfterLoad = true;
					sceneStep = 3;
					setScreen((byte)7);
					return;
				}
				sceneStep = 3;
				setScreen((byte)7);
				return;
			}
			break;

		case 2:
			// Boss exit offer: confirming starts purchase item 6, whose success revives the player
			// when the popup closes. Cancel returns to the menu.
			if(bossExitState == 2)
			{
				if(!Input.wasPressed(65536) && !Input.tapInRect(engine.okButton))
				{
					if(!Input.wasPressed(131072) && !Input.tapInRect(engine.cancelButton))
						break;
					bossExitState = 0;
					sceneStep = 3;
					setScreen((byte)7);
					return;
				}
				startAction((byte)6, currentScreen, currentScreen);
				return;
			}
			break;

		case 3:
		case 4:
			// Back or a tap skips the remaining ticks of the 3 and 4 pauses.
			if(!Input.wasPressed(131072) && !Input.isTapped())
				break;
			battleState = 0;
			battleStateTimer = 0;
			return;

		case 5:
			handleUpgrade();
			return;

		case 6:
			if(!Input.wasPressed(327712) && !Input.tapInRect(engine.okButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.cancelButton))
					break;
				battleState = prevBattleState;
				battleStateTimer = 0;
				return;
			}
			// Confirming the restart prompt reloads stage 0 level 0 in the current mode.
			stageIndex = 0;
			levelIndex = 0;
			sceneStep = 1;
			setScreen((byte)7);
			return;

		case 7:
			handleEndlessSelect();
			break;

		default:
			break;
		}
	}

	/**
	 * Coins needed to start an endless run at a level: level 1 is free and level 10 costs 9.
	 */
	public static int levelStartCost(byte level)
	{
		return Math.abs(level - 1);
	}

	/**
	 * Picker for the endless start level, kept between 1 and bestEndlessLevel. isHeld is checked
	 * as well as wasPressed, so while it holds the level moves one step per tick.
	 */
	private void handleEndlessSelect()
	{
		switch(endlessSelectState)
		{
		case 1:
			if(!Input.wasPressed(4100) && !Input.isHeld(4100) && !Input.isHeld(engine.arrowButtons[0]))
			{
				if(!Input.wasPressed(8448) && !Input.isHeld(8448) && !Input.isHeld(engine.arrowButtons[1]))
				{
					if(!Input.wasPressed(327712) && !Input.tapInRect(engine.okButton))
					{
						if(!Input.wasPressed(131072) && !Input.tapInRect(engine.cancelButton))
							break;
						// Cancelling the picker still starts a run, at level 1 and for free.
						battleState = prevBattleState;
						battleStateTimer = 0;
						endlessSelectState = 0;
						endlessSelectTimer = 0;
						stageIndex = 0;
						levelIndex = 1;
						resumeEndless = true;
						sceneStep = 1;
						setScreen((byte)7);
						return;
					}
					int cost;
					// The cost is deducted when confirmed, before loading. If coins are short,
					// state 3 shows a message instead.
					if((cost = levelStartCost(endlessSelectLevel)) <= coins)
					{
						coins -= cost;
						endlessSelectState = 2;
						endlessSelectTimer = 0;
						break;
					}
					endlessSelectState = 3;
					endlessSelectTimer = 0;
					return;
				}
				endlessSelectLevel++;
				if(endlessSelectLevel > bestEndlessLevel)
				{
					endlessSelectLevel = bestEndlessLevel;
					return;
				}
				break;
			}
			endlessSelectLevel--;
			if(endlessSelectLevel < 1)
			{
				endlessSelectLevel = 1;
				return;
			}
			break;

		case 2:
			// The chosen level starts on input or after 20 ticks, whichever comes first.
			if(Input.wasPressed(458784) || Input.isTapped())
			{
				battleState = prevBattleState;
				battleStateTimer = 0;
				endlessSelectState = 0;
				endlessSelectTimer = 0;
				stageIndex = 0;
				levelIndex = endlessSelectLevel;
				resumeEndless = true;
				sceneStep = 1;
				setScreen((byte)7);
			}
			if(endlessSelectState != 0)
			{
				if(endlessSelectTimer < 20)
				{
					endlessSelectTimer++;
					return;
				}
				battleState = prevBattleState;
				battleStateTimer = 0;
				endlessSelectState = 0;
				endlessSelectTimer = 0;
				stageIndex = 0;
				levelIndex = endlessSelectLevel;
				resumeEndless = true;
				sceneStep = 1;
				setScreen((byte)7);
				return;
			}
			break;

		case 3:
			// The short-of-coins message returns to the previous battle state on input or after 20
			// ticks.
			if(Input.wasPressed(458784) || Input.isTapped())
			{
				battleState = prevBattleState;
				battleStateTimer = 0;
				endlessSelectState = 0;
				endlessSelectTimer = 0;
			}
			if(endlessSelectState != 0)
			{
				if(endlessSelectTimer < 20)
				{
					endlessSelectTimer++;
					return;
				}
				battleState = prevBattleState;
				battleStateTimer = 0;
				endlessSelectState = 0;
				endlessSelectTimer = 0;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Restores the defeated player to full hp, clears the death flags and returns the battle to
	 * state 0 with the boss exit closed.
	 */
	private void revivePlayer()
	{
		battleLayer.player.hp = battleLayer.player.maxHp;
		battleLayer.player.defeated = false;
		battleLayer.player.deathFinished = false;
		battleLayer.player.visible = true;
		battleLayer.player.dead = false;
		battleLayer.player.setState((byte)0);
		battleLayer.resetPlayer();
		battleLayer.player.reviveFlag = 2;
		if(battleLayer.player.row == 28)
		{
		}
		// The player performs attack 0 straight after revival.
		battleLayer.player.performAttack((byte)0);
		battleState = 0;
		bossExitState = 0;
		battleStateTimer = 0;
	}

	/**
	 * Tier purchase with coins. For upgradeChoice 1 it costs 500, and the tier's hp bonus of 50
	 * percent is added to a living player's hp, capped at the new maximum.
	 */
	private void handleUpgrade()
	{
		switch(upgradeState)
		{
		case 1:
			if(!Input.wasPressed(327712) && !Input.tapInRect(engine.okButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.cancelButton))
					break;
				battleState = prevBattleState;
				battleStateTimer = 0;
				upgradeState = 0;
				upgradeTimer = 0;
				return;
			}
			if(coins >= upgradeCosts[upgradeChoice])
			{
				coins -= upgradeCosts[upgradeChoice];
				upgradeTier = upgradeChoice;
				// setTier comes before maxHp so the recomputed maximum includes the new tier's
				// bonus.
				battleLayer.setTier(upgradeTier);
				battleLayer.player.maxHp = maxHp(battleLayer.player);
				if(battleLayer.player.hp > 0)
				{
					battleLayer.player.hp += battleLayer.player.maxHp * tierBonus[upgradeTier][3] / 100;
					if(battleLayer.player.hp > battleLayer.player.maxHp)
						battleLayer.player.hp = battleLayer.player.maxHp;
				}
				battleLayer.player.hpBar = battleLayer.player.hp * engine.barLengths[0] / battleLayer.player.maxHp;
				upgradeState = 2;
				upgradeTimer = 0;
				return;
			}
			upgradeState = 3;
			upgradeTimer = 0;
			return;

		case 2:
		case 3:
			// The success and failure messages close on input or after 20 ticks.
			if(Input.wasPressed(458784) || Input.isTapped())
			{
				battleState = prevBattleState;
				battleStateTimer = 0;
				upgradeState = 0;
				upgradeTimer = 0;
			}
			if(upgradeState != 0)
			{
				if(upgradeTimer < 20)
				{
					upgradeTimer++;
					return;
				}
				battleState = prevBattleState;
				battleStateTimer = 0;
				upgradeState = 0;
				upgradeTimer = 0;
			}
			break;

		default:
			break;
		}
	}

	private void tickFrame()
	{
		frameCounter++;
		if(frameCounter > 125)
			frameCounter = 0;
	}

	public final void updateLogic()
	{
		if(!engine.awaitingReturn)
		{
			// Pause runs its own update. The exit prompt and help freeze the game entirely,
			// including frameCounter.
			if(!engine.paused)
			{
				if(!engine.exitPromptShown && !engine.helpShown)
				{
					// A paused guide freezes screen logic, but frameCounter keeps running.
					if(!guidePaused)
						updateScreen();
					tickFrame();
					return;
				}
			} else
			{
				engine.updatePause();
			}
		}
	}

	private void updateScreen()
	{
		switch(currentScreen)
		{
		case 0:
			updateSplash();
			return;

		case 1:
			updateLogo();
			return;

		case 3:
		case 4:
		case 5:
		case 6:
			updateMenuScreens();
			return;

		case 7:
			updateStage();
			return;

		case 12:
			updateModeImages();
			return;

		case 13:
			updateBattle();
			return;

		case 14:
			updateGameMenu();
			return;

		case 16:
			storyScene.update();
			break;

		case 17:
			updateLoading();
			return;

		default:
			break;
		}
	}

	private void updateSplash()
	{
		// The splash and then the logo each show for 20 ticks. The logo then loads the menu and
		// starts boot step 0.
		if(animTimer < 20)
		{
			animTimer++;
			return;
		}
		animTimer = 0;
		setScreen((byte)1);
	}

	private void updateLogo()
	{
		if(animTimer < 20)
		{
			animTimer++;
			return;
		}
		animTimer = 0;
		engine.loadMenu();
		sceneStep = 0;
		setScreen((byte)7);
	}

	private void updateStage()
	{
		// Each scene step spreads its loading over about 50 ticks, running one load call on
		// certain tick values so that no single frame does all the work. The order matters. For
		// example, step 0 creates the layers on tick 3, which must come before loadAllSlots on
		// tick 18, and that in turn needs skillMarks and altSkillMarks sized by initSession on tick 1.
		animTimer++;
		switch(sceneStep)
		{
		// Boot: each listed tick runs one load call. On tick 51 the menu button row is chosen from
		// the loaded saves and the intro opens with a fade.
		case 0:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 1:
					initSession();
					break;

				case 3:
					battleLayer = new Animations(this);
					scrollLayer = new DoorTrigger(this);
					spriteLayer = new ItemSpawner(this);
					storyScene = new StoryScene(this);
					break;

				case 5:
					engine.loadTitlePart((byte)0);
					break;

				case 7:
					engine.loadTitlePart((byte)1);
					break;

				case 9:
					engine.loadTitlePart((byte)2);
					break;

				case 11:
					engine.loadMenuPart((byte)0);
					break;

				case 13:
					engine.loadMenuPart((byte)1);
					break;

				case 15:
					engine.loadMenuPart((byte)2);
					break;

				case 18:
					loadAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			// resetMenuSet comes after loadAllSlots so the menu reflects the loaded save flags.
			resetMenuSet();
			setScreen((byte)3);
			engine.startFade((byte)2);
			return;

		// Battle load: inputs and guides reset, the level's wave, background, enemies and items
		// load, initial enemies are placed, and progress is saved on tick 46.
		case 1:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 2:
					resetInputState();
					updateFlags();
					copyUnitStats();
					engine.prepareBattle();
					break;

				case 4:
					battleLayer.clear();
					break;

				case 5:
					battleLayer.loadPlayer();
					break;

				case 7:
					engine.loadBattlePart((byte)0);
					break;

				case 9:
					engine.loadBattlePart((byte)1);
					break;

				case 11:
					engine.loadBattlePart((byte)2);
					break;

				case 13:
					// loadWave must run before the enemy parts and battle layer parts load,
					// because it fills battleLayer.enemyTypes and the drop table.
					loadWave(stageIndex, levelIndex);
					break;

				case 14:
					engine.loadStageBackground();
					break;

				case 16:
					scrollLayer.loadLevel(levelIndex);
					break;

				case 18:
					engine.loadHud();
					break;

				case 20:
					engine.loadEnemyPart((byte)0);
					break;

				case 22:
					engine.loadEnemyPart((byte)1);
					break;

				case 24:
					engine.loadEnemyPart((byte)2);
					break;

				case 26:
					battleLayer.loadPart((byte)0);
					break;

				case 28:
					battleLayer.loadPart((byte)1);
					break;

				case 30:
					battleLayer.loadPart((byte)2);
					break;

				case 32:
					battleLayer.loadPart((byte)3);
					break;

				case 34:
					battleLayer.loadPart((byte)4);
					break;

				case 36:
					battleLayer.loadPart((byte)5);
					break;

				case 38:
					battleLayer.loadPart((byte)6);
					break;

				case 40:
					spriteLayer.loadItems(battleLayer.itemSet);
					break;

				case 42:
					battleLayer.initLevel(true);
					break;

				case 44:
					// drawBattleHud places coins, scenery and the first enemies after initLevel,
					// so they land in the freshly set up level.
					drawBattleHud();
					break;

				case 46:
					saveAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			if(resumeEndless)
			{
				resumeEndless = false;
				battleState = 3;
			} else
			{
				battleState = 0;
			}
			battleStateTimer = 0;
			setScreen((byte)13);
			// Per-battle stats restart at zero for every level.
			battleStats = new int[battleStats.length];
			// Story battles pass through loading screen 17, which later sets battleState from
			// loadingStage. Endless goes straight to screen 13.
			if(gameMode == 0)
			{
				startLoading(battleState);
				return;
			}
			break;

		// Same load order as step 1 but without the enemy parts. It calls releaseBattle, and
		// initLevel(false) runs before items load.
		case 2:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 2:
					resetInputState();
					updateFlags();
					copyUnitStats();
					engine.prepareBattle();
					battleLayer.clear();
					break;

				case 4:
					battleLayer.clear();
					engine.releaseBattle();
					break;

				case 6:
					battleLayer.loadPlayer();
					break;

				case 8:
					engine.loadBattlePart((byte)0);
					break;

				case 10:
					engine.loadBattlePart((byte)1);
					break;

				case 12:
					engine.loadBattlePart((byte)2);
					break;

				case 14:
					loadWave(stageIndex, levelIndex);
					break;

				case 16:
					engine.loadStageBackground();
					break;

				case 18:
					scrollLayer.loadLevel(levelIndex);
					break;

				case 20:
					engine.loadHud();
					break;

				case 22:
					battleLayer.loadPart((byte)0);
					break;

				case 24:
					battleLayer.loadPart((byte)1);
					break;

				case 26:
					battleLayer.loadPart((byte)2);
					break;

				case 28:
					battleLayer.loadPart((byte)3);
					break;

				case 30:
					battleLayer.loadPart((byte)4);
					break;

				case 32:
					battleLayer.loadPart((byte)5);
					break;

				case 34:
					battleLayer.loadPart((byte)6);
					break;

				case 36:
					battleLayer.initLevel(false);
					break;

				case 38:
					spriteLayer.loadItems(battleLayer.itemSet);
					break;

				case 40:
					drawBattleHud();
					break;

				case 42:
					saveAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			if(resumeEndless)
			{
				resumeEndless = false;
				battleState = 3;
			} else
			{
				battleState = 0;
			}
			battleStateTimer = 0;
			setScreen((byte)13);
			battleStats = new int[battleStats.length];
			return;

		// Return to the menu: battle data is released, menu images and parts reload, and progress
		// is saved on tick 22.
		case 3:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 2:
					resetInputState();
					copyUnitStats();
					break;

				case 4:
					battleLayer.clear();
					engine.releaseBattle();
					break;

				case 6:
					engine.loadMenuImages();
					break;

				case 8:
					scrollLayer.reset();
					break;

				case 10:
					engine.loadMenuHud();
					break;

				case 12:
					battleLayer.releaseAll();
					break;

				case 14:
					spriteLayer.release();
					break;

				case 16:
					engine.loadMenuPart((byte)0);
					break;

				case 18:
					engine.loadMenuPart((byte)1);
					break;

				case 20:
					engine.loadMenuPart((byte)2);
					break;

				case 22:
					saveAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			resetMenuSet();
			setScreen((byte)6);
			// After a story result this flag sends play on to stage select instead of stopping at
			// the main menu.
			if(openSkillsAfterLoad)
			{
				openSkillsAfterLoad = false;
				enterBattle();
				return;
			}
			break;

		// Same unloading as step 3, but it ends on the ending screen 15.
		case 4:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 2:
					resetInputState();
					copyUnitStats();
					break;

				case 4:
					battleLayer.clear();
					engine.releaseBattle();
					break;

				case 6:
					engine.loadMenuImages();
					break;

				case 8:
					scrollLayer.reset();
					break;

				case 10:
					engine.loadMenuHud();
					break;

				case 12:
					battleLayer.releaseAll();
					break;

				case 14:
					spriteLayer.release();
					break;

				case 16:
					engine.loadMenuPart((byte)0);
					break;

				case 18:
					engine.loadMenuPart((byte)1);
					break;

				case 20:
					engine.loadMenuPart((byte)2);
					break;

				case 22:
					saveAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			resetMenuSet();
			setScreen((byte)15);
			return;

		// Story scene: battle parts load first, then the scene from pendingScene in four parts on
		// ticks 14 to 20.
		case 5:
			if(animTimer <= 50)
			{
				switch(animTimer)
				{
				case 2:
					resetInputState();
					copyUnitStats();
					engine.prepareBattle();
					break;

				case 3:
					battleLayer.releaseAll();
					break;

				case 4:
					battleLayer.clear();
					break;

				case 6:
					engine.loadBattlePart((byte)0);
					break;

				case 8:
					engine.loadBattlePart((byte)1);
					break;

				case 10:
					engine.loadBattlePart((byte)2);
					break;

				case 12:
					engine.loadStoryImages();
					break;

				case 14:
					storyScene.loadScene(pendingScene, (byte)0);
					break;

				case 16:
					storyScene.loadScene(pendingScene, (byte)1);
					break;

				case 18:
					storyScene.loadScene(pendingScene, (byte)2);
					break;

				case 20:
					storyScene.loadScene(pendingScene, (byte)3);
					break;

				case 22:
					saveAllSlots();
					break;

				default:
					break;
				}
				return;
			}
			setScreen((byte)16);
			break;

		default:
			break;
		}
	}

	/**
	 * Saves the player's level (kept in its luck field), experience, hp and mp into the current
	 * mode's fields, so the values survive the layers being cleared.
	 */
	private void copyUnitStats()
	{
		if(battleLayer.player != null)
		{
			if(gameMode == 0)
			{
				playerLevel = battleLayer.player.luck;
				playerExp = battleLayer.player.experience;
			} else
			{
				altPlayerLevel = battleLayer.player.luck;
				altPlayerExp = battleLayer.player.experience;
			}
			savedHpMp[0] = battleLayer.player.hp;
			savedHpMp[1] = battleLayer.player.mana;
		}
	}

	private void startLoading(byte state)
	{
		loadingStage = state;
		setLoadPhase((byte)0);
		setScreen((byte)17);
	}

	private void setLoadPhase(byte phase)
	{
		loadPhase = phase;
		loadTicks = 0;
	}

	/**
	 * Phases of screen 17: 0 lasts 1 tick, 1 lasts 20 ticks, 2 lasts 3 ticks and then starts a
	 * fade, and 3 waits for the fade to end before entering battle in loadingStage.
	 */
	private void updateLoading()
	{
		loadTicks++;
		switch(loadPhase)
		{
		case 0:
			if(loadTicks >= 1)
			{
				setLoadPhase((byte)1);
				return;
			}
			break;

		case 1:
			if(loadTicks >= 20)
			{
				setLoadPhase((byte)2);
				return;
			}
			break;

		case 2:
			if(loadTicks >= 3)
			{
				setLoadPhase((byte)3);
				engine.startFade((byte)2);
				return;
			}
			break;

		case 3:
			if(engine.fading)
			{
				engine.updateFade();
				if(!engine.fading)
				{
					battleState = loadingStage;
					setScreen((byte)13);
				}
			}
			break;

		default:
			break;
		}
	}

	private void updateBattle()
	{
		switch(battleState)
		{
		case 0:
			battleLayer.update();
			checkStageClear();
			scrollLayer.checkTrigger();
			tickBattleClock();
			break;

		case 1:
			battleLayer.update();
			tickResultDelay();
			break;

		case 2:
			updateBossExit();
			battleLayer.update();
			break;

		case 3:
		case 4:
			if(battleStateTimer < 30)
			{
				battleStateTimer++;
				break;
			}
			battleState = 0;
			battleStateTimer = 0;
			break;

		default:
			break;
		}
		// Achievements are checked on every battle tick, whatever the state.
		checkAchievements();
	}

	/**
	 * Counts resultDelay down to 0 and then clears the flag that blocks result input.
	 */
	private void tickResultDelay()
	{
		if(resultDelayActive)
		{
			if(resultDelay > 0)
			{
				resultDelay--;
				return;
			}
			resultDelay = 0;
			resultDelayActive = false;
		}
	}

	private void updateBossExit()
	{
		switch(bossExitState)
		{
		case 1:
			{
				boolean done = true;
				if(battleLayer.enemies != null)
				{
					for(byte i = 0; i < battleLayer.enemies.length; i++)
					{
						// Category 11 enemies walk at baseSpeed until updateBossExit finds one
						// whose right box is on screen and reaches the player's x. That one stops
						// in state 0.
						if(battleLayer.enemies[i] != null && !battleLayer.enemies[i].removed && battleLayer.enemies[i].category == 11)
						{
							done = false;
							if(engine.camera.localX(battleLayer.enemies[i].rightBoxX1) >= 0 && battleLayer.enemies[i].rightBoxX2 >= battleLayer.player.originX)
							{
								battleLayer.enemies[i].velocityX = 0;
								battleLayer.enemies[i].setState((byte)0);
								done = true;
								break;
							}
							battleLayer.enemies[i].velocityX = battleLayer.enemies[i].baseSpeed;
							if(battleLayer.enemies[i].kind != 1)
								battleLayer.enemies[i].setState((byte)1);
						}
					}
				}
				// The offer in bossExitState 2 appears only once item 0 is bought. Without it the
				// game goes straight back to the menu.
				if(done)
				{
					bossExitState = 2;
					if(unlockFlags[0] == 0)
					{
						bossExitState = 0;
						sceneStep = 3;
						setScreen((byte)7);
					}
				}
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Story only: [1] advances once every 11 ticks, so 110 ticks give a time of 10 for gradeTime.
	 */
	private void tickBattleClock()
	{
		if(gameMode == 0)
		{
			if(battleStats[0] >= 10)
			{
				battleStats[1]++;
				battleStats[0] = 0;
				return;
			}
			battleStats[0]++;
		}
	}

	/**
	 * Story tables are chosen by stage % 6, so stages 6 to 11 reuse the drops of 0 to 5. Endless
	 * has a table only for levels above 0. Any other case leaves dropTable null, which turns drops
	 * off.
	 */
	private void loadDropTable(byte stageOrLevel)
	{
		dropTable = null;
		switch(gameMode)
		{
		case 0:
			{
				// Rows are drop kinds. In {1, 150, 4, 50, 1, 1, 7} one roll gives item 4 below
				// 150, item 1 from 150 to 199 and item 7 at 200. Rolls of 201 or more drop
				// nothing.
				int[][][] tables = {{{1, 150, 4, 50, 1, 1, 7}, {4, 500, 4, 200, 6, 300, 7}, {1, 150, 4, 550, 1, 50, 7}},
						{{1, 150, 4, 50, 1, 1, 7}, {4, 300, 4, 400, 6, 300, 7}, {1, 150, 4, 550, 1, 50, 7}},
						{{1, 50, 6, 150, 4, 50, 1, 1, 7}, {4, 300, 4, 400, 6, 300, 7},
						{1, 50, 6, 150, 4, 550, 1, 50, 7}},
						{{1, 50, 6, 150, 4, 50, 1, 30, 5, 1, 7}, {4, 100, 4, 300, 6, 300, 5, 300, 7},
						{1, 50, 6, 150, 4, 550, 1, 130, 5, 50, 7}},
						{{1, 50, 6, 50, 4, 50, 5, 50, 0, 1, 7}, {5, 100, 4, 250, 6, 250, 5, 400, 7},
						{1, 150, 6, 150, 4, 150, 5, 450, 0, 100, 7}},
						{{1, 50, 6, 50, 4, 50, 5, 50, 0, 1, 7}, {6, 100, 4, 250, 6, 250, 5, 400, 7},
						{1, 150, 6, 150, 4, 150, 5, 450, 0, 100, 7}}};
				if(stageOrLevel % 6 < tables.length)
				{
					dropTable = tables[stageOrLevel % 6];
					return;
				}
				break;
			}

		case 1:
			{
				int[][] table = {{1, 50, 6, 50, 4, 50, 5, 50, 0, 1, 7}, {6, 100, 4, 250, 6, 250, 5, 400, 7},
						{1, 150, 6, 150, 4, 150, 5, 450, 0, 100, 7}};
				if(stageOrLevel > 0)
					dropTable = table;
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Drops per kind: each of the count rolls draws 0 to 999 and walks the cumulative weights, and
	 * the first bucket that holds the roll spawns its item. A roll past the total drops nothing,
	 * and bonus levels drop nothing.
	 */
	public final void spawnDrops(byte kind, int x, int y)
	{
		if(!bonusLevel && dropTable != null && dropTable.length > 0)
		{
			if(kind < dropTable.length && dropTable[kind] != null && dropTable[kind].length > 0)
			{
				int count = dropTable[kind][0];
				int offsetX = 0;
				int offsetY = 0;
				int placed = 0;
				for(byte i = 0; i < count; i++)
				{
					int roll = GameUtil.randomInt(1000);
					int sum = 0;
					byte k = 1;
					while(k < dropTable[kind].length)
					{
						sum += dropTable[kind][k];
						if(roll >= sum)
						{
							k += 2;
							continue;
						}
						int width;
						int height;
						// Item 7 takes its size from the first money animation frame box. Other
						// items use their image at index id * 2.
						if(dropTable[kind][k + 1] == 7)
						{
							width = Math.abs(spriteLayer.moneyAnimations[0][1][0] - spriteLayer.moneyAnimations[0][1][2]);
							height = Math.abs(spriteLayer.moneyAnimations[0][1][1] - spriteLayer.moneyAnimations[0][1][3]);
						} else
						{
							width = spriteLayer.itemImages[dropTable[kind][k + 1] * 2].getWidth();
							height = spriteLayer.itemImages[dropTable[kind][k + 1] * 2].getHeight();
						}
						// Drops after the first are staggered: the second lands half a width right
						// and half a height down from the first, since x moves a quarter width
						// before and after each placement.
						if(placed != 0)
						{
							offsetY += height / 2;
							offsetX += width / 4;
						}
						spriteLayer.spawn((byte)dropTable[kind][k + 1], x + offsetX, y + offsetY, placed, true);
						offsetX += width / 4;
						placed++;
						break;
					}
				}
			}
		}
	}

	/**
	 * Same roll and stagger as spawnDrops, but with defaultDropTable, whose weights fill all 1000,
	 * so all four rolls drop.
	 */
	public final void spawnDefaultDrops(int x, int y)
	{
		int count = defaultDropTable[0];
		int offsetX = 0;
		int offsetY = 0;
		int placed = 0;
		for(byte i = 0; i < count; i++)
		{
			int roll = GameUtil.randomInt(1000);
			int sum = 0;
			byte k = 1;
			while(k < defaultDropTable.length)
			{
				sum += defaultDropTable[k];
				if(roll >= sum)
				{
					k += 2;
					continue;
				}
				int width;
				int height;
				if(defaultDropTable[k + 1] == 7)
				{
					width = Math.abs(spriteLayer.moneyAnimations[0][1][0] - spriteLayer.moneyAnimations[0][1][2]);
					height = Math.abs(spriteLayer.moneyAnimations[0][1][1] - spriteLayer.moneyAnimations[0][1][3]);
				} else
				{
					width = spriteLayer.itemImages[defaultDropTable[k + 1] * 2].getWidth();
					height = spriteLayer.itemImages[defaultDropTable[k + 1] * 2].getHeight();
				}
				if(placed != 0)
				{
					offsetY += height / 2;
					offsetX += width / 4;
				}
				spriteLayer.spawn((byte)defaultDropTable[k + 1], x + offsetX, y + offsetY, placed, true);
				offsetX += width / 4;
				placed++;
				break;
			}
		}
	}

	private void checkStageClear()
	{
		switch(gameMode)
		{
		case 0:
			checkStoryClear();
			return;

		case 1:
			checkEndlessClear();
			break;

		default:
			break;
		}
	}

	private void checkStoryClear()
	{
		// Clear conditions: no more spawns pending, and no remaining enemy other than categories
		// 9, 10 and 11. Category 10 enemies must be active, and a defeated type 26 of category 9 must
		// be gone.
		if(!stageCleared && !battleLayer.player.defeated && battleLayer.enemies != null && !hasPendingSpawns())
		{
			boolean cleared = true;
			for(byte i = 0; i < battleLayer.enemies.length; i++)
			{
				if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category == 9 && battleLayer.enemies[i].row == 26 && battleLayer.enemies[i].defeated
						&& !battleLayer.enemies[i].removed)
				{
					cleared = false;
					break;
				}
				if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category == 10 && !battleLayer.enemies[i].paused && !battleLayer.enemies[i].removed)
				{
					cleared = false;
					break;
				}
				if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category != 9 && battleLayer.enemies[i].category != 11 && battleLayer.enemies[i].category != 10
						&& !battleLayer.enemies[i].removed)
				{
					cleared = false;
					break;
				}
			}
			if(cleared)
			{
				stageCleared = true;
				endingFlag = 0;
				// Levels before the stage's last one only open the exit and record the next level.
				// On the tutorial hint level three item 7 pickups appear at the centre and 40
				// pixels to each side.
				if(levelIndex < levelsPerStage[stageIndex] - 1)
				{
					scrollLayer.active = true;
					nextLevel = (byte)(levelIndex + 1);
					nextStage = stageIndex;
					if(tutorialHint)
					{
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 - 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 0, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 1, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 + 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 2, false);
						return;
					}
					return;
				}
				// The last level ends the stage: remaining enemies stop, spawning ends and the
				// result state starts.
				stopEnemies(true);
				firstClearPending = false;
				scrollLayer.active = false;
				battleState = 1;
				battleStateTimer = 0;
				// The first-clear flags are decided before stageUnlocked becomes 2, since each
				// test checks that the stage was not yet cleared.
				if(stageIndex == 0 && stageUnlocked[stageIndex] != 2)
					firstClearPending = true;
				if(stageIndex == 5 && stageUnlocked[stageIndex] != 2)
					endingFlag = 1;
				if(stageIndex == stageUnlocked.length - 1 && stageUnlocked[stageIndex] != 2)
				{
					endingFlag = 2;
					endlessUnlocked = 1;
				}
				stageUnlocked[stageIndex] = 2;
				// The next stage opens only if it is still locked, so a later stage that is
				// already cleared keeps its state.
				if(stageIndex + 1 <= stageUnlocked.length - 1 && stageUnlocked[stageIndex + 1] == 0)
					stageUnlocked[stageIndex + 1] = 1;
				battleStats[2] = battleLayer.player.hp;
				// A fresh grades array receives time, health and score grades, then the overall
				// grade as the lowest of those three.
				engine.grades = new byte[engine.grades.length];
				engine.grades[0] = gradeTime(battleStats[1]);
				engine.grades[1] = gradeHealth(battleLayer.player.hp, battleLayer.player.maxHp);
				engine.grades[2] = gradeScore(stageIndex, battleStats[3]);
				engine.grades[3] = overallGrade();
				// The best grade is kept. An equal or higher grade replaces it.
				if(stageBestGrade[stageIndex] <= engine.grades[3])
					stageBestGrade[stageIndex] = engine.grades[3];
				resultDelayActive = true;
				resultDelay = 59;
			}
		}
	}

	/**
	 * Time units from battleStats[1]: 30 or less gives 5, each further 30 drops a grade, and over
	 * 150 gives 0. A time of 75 gives 3.
	 */
	private static byte gradeTime(int time)
	{
		if(time <= 30)
			return 5;
		if(time <= 60)
			return 4;
		if(time <= 90)
			return 3;
		if(time <= 120)
			return 2;
		if(time <= 150)
			return 1;
		return 0;
	}

	/**
	 * Percent of max hp left: 2500 of 5000 is 50 percent, which gives 2.
	 */
	private static byte gradeHealth(int health, int maxHealth)
	{
		int percent;
		if((percent = health * 100 / maxHealth) >= 100)
			return 5;
		if(percent >= 80)
			return 4;
		if(percent >= 60)
			return 3;
		if(percent >= 40)
			return 2;
		if(percent >= 20)
			return 1;
		return 0;
	}

	/**
	 * Target score is 2500 per stage number counted from 1. For stage 2 the target is 7500, and a
	 * score of 5000 reaches the 60 percent step (4500) for grade 3.
	 */
	private static byte gradeScore(int stage, int score)
	{
		int target = (stage + 1) * 2500;
		if(score >= target * 100 / 100)
			return 5;
		if(score >= target * 80 / 100)
			return 4;
		if(score >= target * 60 / 100)
			return 3;
		if(score >= target * 40 / 100)
			return 2;
		if(score >= target * 20 / 100)
			return 1;
		return 0;
	}

	/**
	 * Minimum over every entry except the last, which is where the result goes. Grades 5, 3, 4
	 * give 3.
	 */
	private byte overallGrade()
	{
		byte grade = 5;
		for(byte i = 0; i < engine.grades.length - 1; i++)
		{
			if(engine.grades[i] < grade)
				grade = engine.grades[i];
		}
		return grade;
	}

	private void checkEndlessClear()
	{
		// Level 0 of endless never clears here. Only category 9 and 11 enemies may remain, unlike
		// the story check, which also allows category 10.
		if(levelIndex > 0 && !stageCleared && !battleLayer.player.defeated && battleLayer.enemies != null && !hasPendingSpawns())
		{
			boolean cleared = true;
			for(byte i = 0; i < battleLayer.enemies.length; i++)
			{
				if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category == 9 && battleLayer.enemies[i].row == 26 && battleLayer.enemies[i].defeated
						&& !battleLayer.enemies[i].removed)
				{
					cleared = false;
					break;
				}
				if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category != 9 && battleLayer.enemies[i].category != 11 && !battleLayer.enemies[i].removed)
				{
					cleared = false;
					break;
				}
			}
			if(cleared)
			{
				stageCleared = true;
				// Levels below 100 move on after a 30-tick pause (battleState 4) and raise
				// bestEndlessLevel. Clearing level 100 ends the run on the result screen.
				if(levelIndex < 100)
				{
					scrollLayer.active = true;
					nextLevel = (byte)(levelIndex + 1);
					nextStage = stageIndex;
					if(bestEndlessLevel < nextLevel)
						bestEndlessLevel = nextLevel;
					battleState = 4;
					battleStateTimer = 0;
					return;
				}
				stopEnemies(true);
				scrollLayer.active = false;
				battleState = 1;
				battleStateTimer = 0;
				// A non-zero endlessCleared marks the run as finished. It drives achievement kind 8
				// and is saved.
				endlessCleared = 1;
			}
		}
	}

	/**
	 * Fills waveTable and the list of enemy types to load. In story the wave comes from stage % 6
	 * and the level. Stages 6 and up double the total and starting counts, and the drop table is
	 * chosen at the same time.
	 */
	private void loadWave(byte stage, byte level)
	{
		switch(gameMode)
		{
		case 0:
			{
				// Levels 0, 3 and 6 hold only a header, so they spawn no enemies. The last level
				// of each chapter adds a row 2 pair {1, boss type}.
				short[][][][] waves = {{{{0, 0, 0}}, {{4, 4, 1, 0}, {70, 1, 20, 2, 10, 6}},
						{{6, 4, 2, 1}, {20, 1, 30, 2, 30, 3, 20, 11}}, {{0, 0, 3}},
						{{7, 4, 0, 2}, {30, 2, 40, 3, 30, 11}}, {{6, 5, 1, 3}, {30, 2, 40, 3, 30, 13}}, {{0, 0, 2}},
						{{12, 4, 3, 4}, {50, 15, 50, 11}, {1, 17}}},
						{{{0, 0, 0}}, {{5, 5, 1, 1}, {50, 4, 50, 7}}, {{7, 5, 2, 2}, {30, 10, 60, 7, 10, 5}},
						{{0, 0, 3}}, {{9, 5, 0, 3}, {30, 10, 40, 3, 30, 12}}, {{10, 5, 1, 4}, {50, 13, 50, 5}},
						{{0, 0, 2, 6}}, {{16, 5, 3, 5}, {50, 12, 50, 13}, {1, 21}}},
						{{{0, 0, 0}}, {{5, 5, 1, 0}, {70, 8, 30, 5}}, {{10, 5, 2, 1}, {30, 10, 40, 8, 30, 5}},
						{{0, 0, 3}}, {{15, 5, 0, 2}, {40, 8, 30, 5, 30, 13}}, {{20, 5, 1, 3}, {50, 10, 50, 14}},
						{{0, 0, 2}}, {{20, 5, 3, 4}, {40, 10, 60, 12}, {1, 19}}},
						{{{0, 0, 0}}, {{6, 6, 1, 1}, {70, 4, 30, 9}}, {{12, 6, 2, 2}, {60, 4, 30, 9, 10, 16}},
						{{0, 0, 3}}, {{12, 6, 0, 3}, {50, 9, 20, 16, 30, 14}}, {{18, 6, 1, 4}, {50, 16, 50, 13}},
						{{0, 0, 2}}, {{20, 4, 3, 5}, {60, 16, 40, 3}, {1, 22}}},
						{{{0, 0, 0}}, {{6, 6, 1, 0}, {85, 3, 15, 21}}, {{12, 6, 2, 1}, {80, 9, 20, 21}},
						{{0, 0, 3}}, {{12, 6, 0, 2}, {70, 5, 30, 18}}, {{18, 6, 1, 3}, {60, 16, 40, 18}},
						{{0, 0, 2}}, {{24, 5, 3, 4}, {40, 7, 40, 9, 20, 15}, {1, 20}}},
						{{{0, 0, 0}}, {{6, 6, 1, 1}, {45, 18, 55, 14}}, {{12, 6, 2, 2}, {30, 12, 40, 11, 30, 10}},
						{{0, 0, 3}}, {{12, 6, 0, 3}, {40, 4, 30, 15, 30, 18}}, {{18, 6, 1, 4}, {80, 13, 20, 18}},
						{{0, 0, 2}}, {{40, 6, 3, 5}, {50, 12, 50, 16, 0, 22}, {1, 23}}}};
				// The literal builds new arrays on every call, so doubling the header below does
				// not carry over to later loads.
				waveTable = null;
				waveTable = waves[stage % 6][level];
				loadDropTable(stage);
				battleLayer.enemyTypes = new byte[0];
				if(!bonusLevel)
				{
					if(waveTable != null && waveTable.length > 0)
					{
						if(stage >= 6)
						{
							waveTable[0][0] *= 2;
							waveTable[0][1] *= 2;
						}
						// Every row after the header stores types at odd positions, so the {count,
						// type} fixed pairs of row 2 are collected too.
						for(byte row = 1; row < waveTable.length; row++)
						{
							for(byte col = 0; col < waveTable[row].length; col += 2)
							{
								if(GameUtil.indexOfByte((byte)waveTable[row][col + 1], battleLayer.enemyTypes) < 0)
									battleLayer.enemyTypes = GameUtil.appendByte((byte)waveTable[row][col + 1], battleLayer.enemyTypes);
							}
						}
					}
				} else
				if(bonusWaveTable != null && bonusWaveTable.length >= 2)
				{
					for(byte row = 1; row < bonusWaveTable.length; row++)
					{
						for(byte col = 0; col < bonusWaveTable[row].length; col += 2)
						{
							if(GameUtil.indexOfByte(bonusWaveTable[row][col + 1], battleLayer.enemyTypes) < 0)
								battleLayer.enemyTypes = GameUtil.appendByte(bonusWaveTable[row][col + 1], battleLayer.enemyTypes);
						}
					}
				}
				// Types 25 and 26, the two coin kinds placed by spawnCoins, are loaded for every
				// story level.
				battleLayer.enemyTypes = GameUtil.appendByte((byte)25, battleLayer.enemyTypes);
				battleLayer.enemyTypes = GameUtil.appendByte((byte)26, battleLayer.enemyTypes);
				// Type 24 is added only on the bonus level or on level 5, where drawBattleHud
				// places a helper.
				if(!bonusLevel && (bonusLevel || levelIndex != 5))
					break;
				battleLayer.enemyTypes = GameUtil.appendByte((byte)24, battleLayer.enemyTypes);
				return;
			}

		case 1:
			waveTable = null;
			battleLayer.enemyTypes = new byte[0];
			loadDropTable(level);
			if(level > 0)
			{
				waveTable = new short[2][];
				for(byte row = 0; row < waveTable.length; row++)
				{
					if(row == 0)
					{
						waveTable[row] = new short[2];
						// Endless header: total = (level - 1) / 40 + (level - 1) % 10 / 2 + 6,
						// starting = (level - 1) % 10 / 2 + 4. Level 10 gives 10 and 8, and level
						// 45 gives 1 + 2 + 6 = 9 and 6.
						waveTable[row][0] = (short)((level - 1) / 40 + ((level - 1) % 10 / 2 + 6));
						waveTable[row][1] = (short)((level - 1) % 10 / 2 + 4);
					} else
					{
						waveTable[row] = endlessWave((byte)(level - 1));
					}
				}
			}
			if(waveTable != null && waveTable.length > 0)
			{
				for(byte row = 1; row < waveTable.length; row++)
				{
					for(byte col = 0; col < waveTable[row].length; col += 2)
					{
						if(GameUtil.indexOfByte((byte)waveTable[row][col + 1], battleLayer.enemyTypes) < 0)
							battleLayer.enemyTypes = GameUtil.appendByte((byte)waveTable[row][col + 1], battleLayer.enemyTypes);
					}
				}
			}
			battleLayer.enemyTypes = GameUtil.appendByte((byte)25, battleLayer.enemyTypes);
			battleLayer.enemyTypes = GameUtil.appendByte((byte)26, battleLayer.enemyTypes);
			break;

		default:
			break;
		}
	}

	/**
	 * Picks the enemy mix for the given endless wave. The mixes repeat every 20 levels.
	 */
	private static short[] endlessWave(byte wave)
	{
		short[][] waves;
		return (waves = new short[][] {{40, 6, 40, 11, 20, 18}, {50, 6, 50, 18}, {30, 7, 40, 10, 30, 21}, {50, 7, 50, 21},
				{30, 8, 40, 12, 30, 19}, {50, 8, 50, 19}, {30, 9, 40, 13, 30, 22}, {50, 9, 50, 22},
				{30, 5, 40, 14, 30, 20}, {50, 5, 50, 20}, {30, 15, 40, 16, 30, 23}, {50, 15, 50, 23},
				{30, 10, 40, 13, 30, 24}, {50, 10, 50, 24}, {30, 8, 20, 9, 50, 20}, {100, 20}, {20, 15, 30, 16, 50, 23},
				{100, 23}, {20, 16, 30, 12, 50, 24}, {100, 24}})[wave % waves.length];
	}

	private void drawBattleHud()
	{
		// Tutorial level 1 places nothing until guide 0 is done, because the guide places its own
		// target and enemy.
		if(!tutorialActive || levelIndex != 1 || guidesDone[0] == 1)
		{
			spawnScenery(stageIndex, levelIndex);
			// A story coin pattern comes from header [3] and needs a header of at least four
			// values. Endless places a random pattern on every fifth level.
			if(gameMode == 0 && !bonusLevel && waveTable != null && waveTable.length > 0 && waveTable[0].length >= 4)
			{
				if(waveTable[0][3] >= 0)
					spawnCoins((byte)waveTable[0][3], Math.abs(battleLayer.maxX() - battleLayer.minX()), Math.abs(battleLayer.maxY() - battleLayer.minY()), battleLayer.minX(),
							battleLayer.minY());
			} else
			if(gameMode == 1 && levelIndex > 0 && levelIndex % 5 == 0)
			{
				spawnCoins((byte)GameUtil.randomRange(0, coinPatterns.length - 1), Math.abs(battleLayer.maxX() - battleLayer.minX()), Math.abs(battleLayer.maxY() - battleLayer.minY()),
						battleLayer.minX(), battleLayer.minY());
			}
			// The starting enemies are spawned on screen through spawnEnemy, so they count toward
			// spawnedCount and the wave total.
			if(!bonusLevel && waveTable != null && waveTable.length > 0)
			{
				for(byte i = 0; i < waveTable[0][1]; i++)
					spawnEnemy(true);
			}
			if(gameMode == 0)
			{
				spawnBonusSegments();
				if(bonusLevel)
				{
					// The bonus level gets two helpers at a quarter and three quarters of the
					// height. The first one drops item 12.
					byte helper;
					if((helper = battleLayer.addHelper(40, battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 4, true, true)) >= 0)
					{
						battleLayer.enemies[helper].dropsItem = true;
						battleLayer.enemies[helper].dropId = 12;
					}
					battleLayer.addHelper(40, battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) * 3 / 4, true, true);
				}
				battleLayer.arrange();
			}
			// Story level 5 adds one escorted helper entering from a random side. In the tutorial
			// it drops item 13 and starts at 3 percent of max hp, but never below 10.
			if(gameMode == 0 && !bonusLevel && levelIndex == 5)
			{
				byte helper;
				if(GameUtil.randomInt(100) < 50)
					helper = battleLayer.addHelper(-80, battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 4, true, false);
				else
					helper = battleLayer.addHelper(engine.camera.width + 80, battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 4, false, false);
				if(helper >= 0)
				{
					if(tutorialActive)
					{
						battleLayer.enemies[helper].dropsItem = true;
						battleLayer.enemies[helper].dropId = 13;
						battleLayer.enemies[helper].escorted = true;
						battleLayer.enemies[helper].escortMode = 1;
						battleLayer.enemies[helper].hp = battleLayer.enemies[helper].maxHp * 3 / 100;
						if(battleLayer.enemies[helper].hp <= 10)
						{
							battleLayer.enemies[helper].hp = 10;
							return;
						}
					} else
					{
						battleLayer.enemies[helper].escorted = true;
						battleLayer.enemies[helper].escortMode = 0;
					}
				}
			}
		}
	}

	/**
	 * The map is split into 24 segments. Each call looks at the camera's segment and the next one:
	 * segments with index % 3 == 1 get coins, == 2 get bonusWaveTable[0][0] enemies, and == 0 stay
	 * empty. A map 4800 wide gives segments of 200, so a camera at 450 covers segments 2 and 3.
	 */
	public final void spawnBonusSegments()
	{
		if(bonusLevel)
		{
			if(bonusSegment < 24)
			{
				int segmentWidth = scrollLayer.mapWidth / 24;
				byte first;
				for(byte segment = first = (byte)(engine.camera.posX / segmentWidth); segment <= first + 1; segment++)
				{
					if(segment < 24 && segment >= bonusSegment)
					{
						if(segment % 3 != 0)
						{
							if(segment % 3 == 1)
							{
								byte pattern = (byte)(segment % coinPatterns.length);
								int span = Math.abs(battleLayer.maxX() - battleLayer.minX());
								spawnCoins(pattern, span / 24, Math.abs(battleLayer.maxY() - battleLayer.minY()), battleLayer.minX() + segmentWidth * segment, battleLayer.minY());
							} else
							{
								for(byte i = 0; i < bonusWaveTable[0][0]; i++)
								{
									int startX = battleLayer.minX() + segmentWidth * segment;
									int span = Math.abs(battleLayer.maxX() - battleLayer.minX());
									spawnBonusEnemies(startX, span / 24);
								}
							}
						}
						bonusSegment++;
					}
				}
			}
		}
	}

	/**
	 * True for story levels 0, 3 and 6, the levels whose wave has only a header.
	 */
	public final boolean isRestLevel()
	{
		if(gameMode == 0 && !bonusLevel && (levelIndex == 0 || levelIndex == 3 || levelIndex == 6))
			return true;
		return false;
	}

	/**
	 * Picks a type from row 1 by percent: a roll of 75 against {70, 1, 20, 2, 10, 6} gives type 2.
	 * A roll not covered keeps the first listed type. Then row 2 adds a fixed enemy when
	 * spawnedCount hits its count, such as type 17 right after the first spawn in {1, 17}.
	 */
	public final void spawnEnemy(boolean onScreen)
	{
		if(stageCleared)
			return;
		if(waveTable != null && waveTable.length > 1)
		{
			byte type = (byte)waveTable[1][1];
			int roll = GameUtil.randomInt(100);
			int sum = 0;
			for(byte i = 0; i < waveTable[1].length; i += 2)
			{
				sum += waveTable[1][i];
				if(roll < sum)
				{
					type = (byte)waveTable[1][i + 1];
					break;
				}
			}
			spawnUnit(type, false, true, onScreen, (byte)0);
			spawnedCount++;
			if(waveTable.length > 2)
			{
				for(byte i = 0; i < waveTable[2].length; i += 2)
				{
					if(spawnedCount == waveTable[2][i])
						spawnUnit((byte)waveTable[2][i + 1], true, false, onScreen, (byte)0);
				}
			}
		}
	}

	/**
	 * Bonus enemies are stripped to 1 hp, 0 defense and no combat AI. A roll past the weights
	 * spawns nothing.
	 */
	private void spawnBonusEnemies(int left, int width)
	{
		if(bonusWaveTable != null && bonusWaveTable.length > 1)
		{
			byte type = -100;
			int roll = GameUtil.randomInt(100);
			int sum = 0;
			for(byte i = 0; i < bonusWaveTable[1].length; i += 2)
			{
				sum += bonusWaveTable[1][i];
				if(roll < sum)
				{
					type = bonusWaveTable[1][i + 1];
					break;
				}
			}
			byte index;
			if(type >= 0 && (index = spawnBonusEnemy(type, left, width)) >= 0)
			{
				battleLayer.enemies[index].maxHp = 1;
				battleLayer.enemies[index].hp = battleLayer.enemies[index].maxHp;
				battleLayer.enemies[index].defense = 0;
				battleLayer.enemies[index].combatAi = null;
			}
		}
	}

	private byte spawnBonusEnemy(byte type, int left, int width)
	{
		int x = GameUtil.randomRange(left, left + width);
		int y = GameUtil.randomRange(battleLayer.minY(), battleLayer.maxY());
		boolean behind = false;
		if(battleLayer.player != null)
			behind = x <= battleLayer.player.originX;
		return battleLayer.addEnemy(type, false, false, x, y, behind);
	}

	/**
	 * Off-screen spawns start 40, 80 or 120 pixels beyond the left or right camera edge, in a
	 * 40-pixel lane. A play area 160 high gives 4 lanes centred at minY + 20, 60, 100 and 140.
	 */
	public final byte spawnUnit(byte type, boolean fixed, boolean replaces, boolean onScreen, byte variant)
	{
		byte index;
		if(onScreen)
		{
			// A fixed enemy appears at four fifths of the width and mid height, while the others
			// appear at a random point.
			if(fixed)
			{
				index = battleLayer.addEnemy(type, fixed, replaces, 4 * Math.abs(battleLayer.maxX() - battleLayer.minX()) / 5,
						battleLayer.minY() + Math.abs(battleLayer.maxY() - battleLayer.minY()) / 2, false);
			} else
			{
				int x = GameUtil.randomRange(battleLayer.minX(), battleLayer.maxX());
				int y = GameUtil.randomRange(battleLayer.minY(), battleLayer.maxY());
				boolean behind = false;
				if(battleLayer.player != null)
					behind = x <= battleLayer.player.originX;
				index = battleLayer.addEnemy(type, fixed, replaces, x, y, behind);
			}
		} else
		{
			boolean fromLeft = GameUtil.randomInt(100) < 50;
			int distance = GameUtil.randomInt(3) + 1;
			int lane = GameUtil.randomInt((battleLayer.maxY() - battleLayer.minY()) / 40);
			if(fromLeft)
				index = battleLayer.addEnemy(type, fixed, replaces, -40 * distance, battleLayer.minY() + lane * 40 + 20, true);
			else
				index = battleLayer.addEnemy(type, fixed, replaces, engine.camera.width + 40 * distance, battleLayer.minY() + lane * 40 + 20, false);
		}
		// Drops are assigned only in story, by GameEngine.dropFor. The bonus drop is withheld on
		// stage 0's last level until stage 0 has been cleared.
		if(index >= 0 && gameMode == 0)
		{
			byte drop;
			if((drop = GameEngine.dropFor((byte)0, stageIndex, levelIndex, variant, type)) >= 0)
			{
				battleLayer.enemies[index].dropsItem = true;
				battleLayer.enemies[index].dropId = drop;
			}
			if(stageIndex != 0 || levelIndex < levelsPerStage[stageIndex] - 1 || stageUnlocked[stageIndex] == 2)
			{
				byte bonus;
				if((bonus = GameEngine.dropFor((byte)1, stageIndex, levelIndex, variant, type)) >= 0)
				{
					battleLayer.enemies[index].dropsBonus = true;
					battleLayer.enemies[index].bonusId = bonus;
				}
			}
		}
		return index;
	}

	/**
	 * True while fewer enemies have spawned than the wave header's total, which holds back both
	 * clear checks.
	 */
	public final boolean hasPendingSpawns()
	{
		if(waveTable != null && waveTable.length > 0 && spawnedCount < waveTable[0][0])
			return true;
		return false;
	}

	/**
	 * Moves spawnedCount past the total so the clear checks stop waiting for further spawns.
	 */
	private void finishSpawns()
	{
		if(waveTable != null && waveTable.length > 0)
			spawnedCount = waveTable[0][0] + 1;
	}

	/**
	 * Stops the combat AI of every enemy except categories 9 and 11 (and 10 unless asked). Kinds
	 * 1, 2 and 7 return to state 0 with their hold time cleared. Spawning is then ended.
	 */
	public final void stopEnemies(boolean includeCategory10)
	{
		for(byte i = 0; i < battleLayer.enemies.length; i++)
		{
			if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category != 9 && battleLayer.enemies[i].category != 11 && battleLayer.enemies[i].combatAi != null)
			{
				boolean stop;
				if(battleLayer.enemies[i].category != 10)
					stop = true;
				else
				if(includeCategory10)
					stop = true;
				else
					stop = false;
				if(stop)
				{
					battleLayer.enemies[i].formationSlot = -1;
					battleLayer.enemies[i].combatAi.charging = true;
					battleLayer.enemies[i].combatAi.reset();
					if((battleLayer.enemies[i].kind == 1 || battleLayer.enemies[i].kind == 2 || battleLayer.enemies[i].kind == 7) && battleLayer.enemies[i].kind != 0)
					{
						battleLayer.enemies[i].holdTicks = 0;
						battleLayer.enemies[i].setState((byte)0);
					}
				}
			}
		}
		finishSpawns();
	}

	/**
	 * Like stopEnemies without charging, without the category 10 choice and without ending spawns.
	 */
	public final void resetEnemies()
	{
		for(byte i = 0; i < battleLayer.enemies.length; i++)
		{
			if(battleLayer.enemies[i] != null && battleLayer.enemies[i].category != 9 && battleLayer.enemies[i].category != 11 && battleLayer.enemies[i].combatAi != null)
			{
				battleLayer.enemies[i].formationSlot = -1;
				if(battleLayer.enemies[i] != null)
					battleLayer.enemies[i].combatAi.reset();
				if((battleLayer.enemies[i].kind == 1 || battleLayer.enemies[i].kind == 2 || battleLayer.enemies[i].kind == 7) && battleLayer.enemies[i].kind != 0)
					battleLayer.enemies[i].setState((byte)0);
			}
		}
	}

	/**
	 * Scenery entries are {chance percent, item id, x0, y0, x1, y1, x2, y2}. A roll under the
	 * chance places the item at one of the three positions picked at random. Only levels 4 and 7
	 * of each chapter have entries.
	 */
	private void spawnScenery(byte stage, byte level)
	{
		switch(gameMode)
		{
		case 0:
			{
				short[][][][] scenery = {{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 0, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 2, 216, 316, 482, 316, 300, 487}}},
						{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 2, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 2, 216, 316, 482, 316, 300, 487}}},
						{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 2, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}},
						{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 2, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}},
						{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}},
						{new short[0][], new short[0][], new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}, new short[0][], new short[0][],
						{{100, 3, 216, 316, 482, 316, 300, 487}}}};
				byte chapter;
				if((chapter = (byte)(stage % 6)) < scenery.length && level < scenery[chapter].length && scenery[chapter][level] != null
						&& scenery[chapter][level].length > 0)
				{
					int placed = 0;
					for(byte i = 0; i < scenery[chapter][level].length; i++)
					{
						if(GameUtil.randomInt(100) < scenery[chapter][level][i][0])
						{
							int pick = GameUtil.randomInt((scenery[chapter][level][i].length - 2) / 2);
							spriteLayer.spawn((byte)scenery[chapter][level][i][1], scenery[chapter][level][i][2 + pick * 2],
									scenery[chapter][level][i][2 + pick * 2 + 1], placed, false);
							placed++;
						}
					}
				}
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Lays the pattern on a 7 by 5 grid over the area, centring x in each cell and placing y on
	 * the cell's lower edge. For a 210 by 150 area the cells are 30 by 30, so {3, 0} lands at left
	 * + 105, top + 30.
	 */
	private void spawnCoins(byte pattern, int width, int height, int left, int top)
	{
		if(pattern >= 0 && pattern < coinPatterns.length)
		{
			int cellWidth = width / 7;
			int cellHeight = height / 5;
			for(int n = 0; n < coinPatterns[pattern].length; n++)
			{
				int roll = GameUtil.randomInt(100);
				int type = -100;
				if(roll < coinWeights[0])
					type = 25;
				else
				if(roll < coinWeights[0] + coinWeights[1])
					type = 26;
				if(type >= 0)
					battleLayer.addCoin((byte)type, left + coinPatterns[pattern][n][0] * cellWidth + cellWidth / 2, top + (coinPatterns[pattern][n][1] + 1) * cellHeight);
			}
		}
	}

	/**
	 * Walks the same token stream as canLearn and appends one labelled part per token: coins,
	 * level or a prerequisite skill name from the current mode's name table.
	 */
	private String describeRequirements(byte row, byte col)
	{
		String text = "";
		if(row < skillRequirements.length && col < skillRequirements[row].length)
		{
			for(byte i = 0; i < skillRequirements[row][col].length; i++)
			{
				if(skillRequirements[row][col][i] == 1)
				{
					text = new StringBuffer().append(text).append("\u9f99\u5e01\u9700\u6c42\uff1a")
							.append(skillRequirements[row][col][i + 1]).toString();
					i++;
				} else
				if(skillRequirements[row][col][i] == 0)
				{
					text = new StringBuffer().append(text).append("\u7b49\u7ea7\u9700\u6c42\uff1a")
							.append(skillRequirements[row][col][i + 1]).toString();
					i++;
				} else
				if(skillRequirements[row][col][i] == 2)
				{
					if(gameMode == 0)
						text = new StringBuffer().append(text).append("\u6b66\u529f\u9700\u6c42\uff1a")
								.append(engine.skillNames[skillRequirements[row][col][i + 1]][skillRequirements[row][col][i + 2]][0]).toString();
					else
						text = new StringBuffer().append(text).append("\u6b66\u529f\u9700\u6c42\uff1a")
								.append(engine.altSkillNames[skillRequirements[row][col][i + 1]][skillRequirements[row][col][i + 2]][0]).toString();
					i += 2;
				}
				// A full stop follows the last token and a comma follows the others. i + 1
				// already points past the skipped operands here.
				if(i + 1 >= skillRequirements[row][col].length)
					text = new StringBuffer().append(text).append("\u3002").toString();
				else
					text = new StringBuffer().append(text).append("\uff0c").toString();
			}
		}
		return text;
	}

	/**
	 * Every token must hold. An empty list means the skill is learnable, and an out-of-range row
	 * or column is not. Level and skill checks read the current mode's fields.
	 */
	public final boolean canLearn(byte row, byte col)
	{
		if(row >= 0 && row < skillRequirements.length && col >= 0 && col < skillRequirements[row].length)
		{
			if(skillRequirements[row][col].length <= 0)
				return true;
			boolean ok = true;
			for(byte i = 0; i < skillRequirements[row][col].length; i++)
			{
				if(skillRequirements[row][col][i] == 1)
				{
					if(coins < skillRequirements[row][col][i + 1])
						return false;
					i++;
				} else
				if(skillRequirements[row][col][i] == 0)
				{
					if(gameMode == 0)
					{
						if(playerLevel < skillRequirements[row][col][i + 1])
							return false;
						i++;
					} else
					{
						if(altPlayerLevel < skillRequirements[row][col][i + 1])
							return false;
						i++;
					}
				} else
				if(skillRequirements[row][col][i] == 2)
				{
					if(gameMode == 0)
					{
						if(skillMarks[skillRequirements[row][col][i + 1]][skillRequirements[row][col][i + 2]] != 10)
							return false;
						i += 2;
					} else
					{
						if(altSkillMarks[skillRequirements[row][col][i + 1]][skillRequirements[row][col][i + 2]] != 10)
							return false;
						i += 2;
					}
				}
			}
			return ok;
		}
		return false;
	}

	/**
	 * True if any unlearned skill of the current mode meets its requirements.
	 */
	public final boolean hasLearnable()
	{
		if(gameMode == 0)
		{
			for(byte row = 0; row < skillMarks.length; row++)
			{
				for(byte col = 0; col < skillMarks[row].length; col++)
				{
					if(skillMarks[row][col] != 10 && canLearn(row, col))
						return true;
				}
			}
		} else
		{
			for(byte row = 0; row < altSkillMarks.length; row++)
			{
				for(byte col = 0; col < altSkillMarks[row].length; col++)
				{
					if(altSkillMarks[row][col] != 10 && canLearn(row, col))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Like hasLearnable, but only for skills still marked 0 or 1, which confirmAction has not yet
	 * turned to 2.
	 */
	public final boolean hasNewLearnable()
	{
		if(gameMode == 0)
		{
			for(byte row = 0; row < skillMarks.length; row++)
			{
				for(byte col = 0; col < skillMarks[row].length; col++)
				{
					if(skillMarks[row][col] != 10 && (skillMarks[row][col] == 0 || skillMarks[row][col] == 1) && canLearn(row, col))
						return true;
				}
			}
		} else
		{
			for(byte row = 0; row < altSkillMarks.length; row++)
			{
				for(byte col = 0; col < altSkillMarks[row].length; col++)
				{
					if(altSkillMarks[row][col] != 10 && (altSkillMarks[row][col] == 0 || altSkillMarks[row][col] == 1) && canLearn(row, col))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the amount of the first coin token, or 0 when the skill has none. The other tokens
	 * are skipped by their operand counts.
	 */
	private int learnCost(byte row, byte col)
	{
		if(row >= 0 && row < skillRequirements.length && col >= 0 && col < skillRequirements[row].length)
		{
			if(skillRequirements[row][col].length <= 0)
				return 0;
			for(byte i = 0; i < skillRequirements[row][col].length; i++)
			{
				if(skillRequirements[row][col][i] == 1)
					return skillRequirements[row][col][i + 1];
				if(skillRequirements[row][col][i] == 0)
					i++;
				else
				if(skillRequirements[row][col][i] == 2)
					i += 2;
			}
		}
		return 0;
	}

	/**
	 * Level formulas, for example at level 10: attack 190, defense 145, crit 2, hp 6700, mp 380
	 * and experience 10500.
	 */
	public static int baseAttack(int level)
	{
		return (level - 1) * 10 + 100;
	}

	public static int baseDefense(int level)
	{
		return (level - 1) * 5 + 100;
	}

	public static int baseCrit(int level)
	{
		return level / 10 + 1;
	}

	private static int baseHp(int level)
	{
		return (level - 1) * 300 + 4000;
	}

	private static int baseMp(int level)
	{
		return (level - 1) * 20 + 200;
	}

	public static int expForLevel(int level)
	{
		return level * level * 100 + 500;
	}

	/**
	 * Example: strength 200 with skillLevels[0] at 1 (10 percent) gives 220, skill 6 doubles it to
	 * 440, and buffPercent adds 44 for 484.
	 */
	private int attackWithSkills(Hero unit)
	{
		int value = unit.strength;
		if(unit.skillLevels != null)
		{
			if(unit.skillLevels[0] >= 0)
				value += value * hpBoostTable[unit.skillLevels[0]][0] / 100;
			// skillLevels[6] doubles the attack and skillLevels[9] adds buffPercent. They are applied in
			// that order, so each one compounds on the last.
			if(unit.skillLevels[6] >= 0)
				value += value;
			if(unit.skillLevels[9] >= 0)
				value += buffPercent * value / 100;
		}
		return value;
	}

	/**
	 * Same bonuses as attackWithSkills, but the base comes from the given level instead of the
	 * unit's attack.
	 */
	private int scaledAttack(Hero unit, int level)
	{
		int value = baseAttack(level);
		if(unit.skillLevels != null)
		{
			if(unit.skillLevels[0] >= 0)
				value += value * hpBoostTable[unit.skillLevels[0]][0] / 100;
			if(unit.skillLevels[6] >= 0)
				value += value;
			if(unit.skillLevels[9] >= 0)
				value += buffPercent * value / 100;
		}
		return value;
	}

	/**
	 * Continuing that example: while highlighted with skillLevels[4] at 0, 484 * 15 / 10 = 726,
	 * and story tier 0 adds 10 percent for 798. Endless always adds the top tier's 100 percent.
	 */
	public final int attackPower(Hero unit)
	{
		int value = attackWithSkills(unit);
		if(unit.highlighted && unit.skillLevels[4] >= 0)
			value = value * rageTable[unit.skillLevels[4]][1] / 10;
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][0] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][0] / 100;
		}
		return value;
	}

	public final int skillDamageA(Hero unit)
	{
		byte level = 0;
		if(unit.skillLevels[2] >= 0)
			level = unit.skillLevels[2];
		// The skill uses the attack of level (skill level + 1) * 15, scaled by the power table
		// divided by 10. For example, skill level 0 gives baseAttack(15) = 240, and 240 * 8 / 10 =
		// 192.
		int value = scaledAttack(unit, (level + 1) * 15) * skillPowerA[level] / 10;
		if(unit.highlighted && unit.skillLevels[4] >= 0)
			value = value * rageTable[unit.skillLevels[4]][1] / 10;
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][0] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][0] / 100;
		}
		return value;
	}

	/**
	 * Skill level 0 gives baseAttack(15) = 240, and 240 * 12 / 10 = 288 before the rage and tier
	 * steps.
	 */
	public final int skillDamageB(Hero unit)
	{
		byte level = 0;
		if(unit.skillLevels[1] >= 0)
			level = unit.skillLevels[1];
		int value = scaledAttack(unit, (level + 1) * 15) * skillPowerB[level] / 10;
		if(unit.highlighted && unit.skillLevels[4] >= 0)
			value = value * rageTable[unit.skillLevels[4]][1] / 10;
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][0] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][0] / 100;
		}
		return value;
	}

	/**
	 * Defense gets the buffPercent bonus and then the tier bonus from column 1.
	 */
	public final int defensePower(Hero unit)
	{
		int value = unit.defense;
		if(unit.skillLevels != null && unit.skillLevels[9] >= 0)
			value += buffPercent * value / 100;
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][1] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][1] / 100;
		}
		return value;
	}

	/**
	 * Skill 7 doubles crit, buffPercent and the tier bonus follow, and the result is capped at
	 * 100.
	 */
	public final int critChance(Hero unit)
	{
		int value = unit.crit;
		if(unit.skillLevels != null)
		{
			if(unit.skillLevels[7] >= 0)
				value += value;
			if(unit.skillLevels[9] >= 0)
				value += buffPercent * value / 100;
		}
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][2] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][2] / 100;
		}
		if(value > 100)
			value = 100;
		return value;
	}

	public final int maxHp(Hero unit)
	{
		int value = baseHp(unit.luck);
		if(unit.skillLevels != null)
		{
			// For example, level 1 with skillLevels[0] = 0 gives 4000 + 5% = 4200.
			if(unit.skillLevels[0] >= 0)
				value += value * hpBoostTable[unit.skillLevels[0]][1] / 100;
			if(unit.skillLevels[9] >= 0)
				value += buffPercent * value / 100;
		}
		// Endless always applies the top tier's 100 percent, so the hp found so far is doubled.
		if(gameMode == 0)
		{
			if(upgradeTier >= 0)
				value += value * tierBonus[upgradeTier][3] / 100;
		} else
		{
			value += value * tierBonus[tierBonus.length - 1][3] / 100;
		}
		return value;
	}

	/**
	 * Only level and buffPercent affect mp. Tiers and other skills do not.
	 */
	public final int maxMp(Hero unit)
	{
		int value = baseMp(unit.luck);
		if(unit.skillLevels != null && unit.skillLevels[9] >= 0)
			value += buffPercent * value / 100;
		return value;
	}

	/**
	 * For skill 1 with skillLevels[2] at 2 the cost is mpCosts[1][2] = 180.
	 */
	public final int mpCost(Hero unit, byte skill)
	{
		byte level = 0;
		int slot = 0;
		// Skill 0 reads skillLevels[1] and skill 1 skillLevels[2]. A missing or negative level
		// uses level 0.
		if(skill == 0)
			slot = 1;
		else
		if(skill == 1)
			slot = 2;
		if(unit.skillLevels != null && unit.skillLevels[slot] >= 0)
			level = unit.skillLevels[slot];
		return mpCosts[skill][level];
	}

	/**
	 * Skill 8 doubles the given amount.
	 */
	public static int applyDoubleBonus(Hero unit, int amount)
	{
		if(unit.skillLevels != null && unit.skillLevels[8] >= 0)
			amount += amount;
		return amount;
	}

	/**
	 * Highest learned column of a skill row in the current mode, or -1 when none is learned.
	 */
	public final byte highestLearned(byte row)
	{
		if(gameMode == 0)
		{
			for(byte col = (byte)(skillMarks[row].length - 1); col >= 0; col--)
			{
				if(skillMarks[row][col] == 10)
					return col;
			}
		} else
		{
			for(byte col = (byte)(altSkillMarks[row].length - 1); col >= 0; col--)
			{
				if(altSkillMarks[row][col] == 10)
					return col;
			}
		}
		return -1;
	}

	/**
	 * Without any save the menu uses row 0 and starts on its first button. With a save it uses row
	 * 1 starting at option 1.
	 */
	private void resetMenuSet()
	{
		if(storySaved == 0 && endlessSaved == 0)
		{
			menuOption = 0;
			menuSet = 0;
			return;
		}
		menuOption = 1;
		menuSet = 1;
	}

	// Writes default values into every record when the store is freshly created.
	private void initSaveStore()
	{
		// Record layout: 1 to 10 story fields, 11 onward story skill rows, 21 to 26 endless
		// fields, 27 onward endless skill rows, 37 to 44 shared flags and purchases.
		if(GameUtil.openRecordStore("LQH_SMS_TXN7370", 45) == 1)
		{
			GameUtil.writeRecordByte(storySaved, 1);
			GameUtil.writeRecord(stageUnlocked, 2);
			GameUtil.writeRecordInt(coins, 3);
			GameUtil.writeRecordInt(playerLevel, 4);
			GameUtil.writeRecordInt(playerExp, 5);
			GameUtil.writeRecordByte(upgradeTier, 6);
			GameUtil.writeRecord(storyAchievements, 7);
			GameUtil.writeRecord(stageBestGrade, 8);
			GameUtil.writeRecordInt(totalKills, 9);
			GameUtil.writeRecord(guidesDone, 10);
			for(byte row = 0; row < skillMarks.length; row++)
				GameUtil.writeRecord(skillMarks[row], 11 + row);
			GameUtil.writeRecordByte(endlessSaved, 21);
			GameUtil.writeRecordInt(altPlayerLevel, 22);
			GameUtil.writeRecordInt(altPlayerExp, 23);
			GameUtil.writeRecord(endlessAchievements, 24);
			GameUtil.writeRecordByte(endlessUnlocked, 25);
			GameUtil.writeRecordInt(altTotalKills, 26);
			for(byte row = 0; row < altSkillMarks.length; row++)
				GameUtil.writeRecord(altSkillMarks[row], 27 + row);
			GameUtil.writeRecordByte(bonusFlag, 37);
			GameUtil.writeRecordInt(expPoints, 38);
			GameUtil.writeRecordByte(specialFlag, 39);
			GameUtil.writeRecordInt(goldPoints, 40);
			GameUtil.writeRecordByte(endlessCleared, 41);
			GameUtil.writeRecordByte(bestEndlessLevel, 42);
			GameUtil.writeRecord(unlockFlags, 43);
			GameUtil.writeRecord(purchaseProgress, 44);
		}
	}

	/**
	 * initSaveStore first calls openRecordStore, then only the current mode's records and the
	 * shared ones are written before closeRecordStore. Marking the mode as saved here is what
	 * makes the menu offer a continue option later.
	 */
	private void saveAllSlots()
	{
		initSaveStore();
		switch(gameMode)
		{
		case 0:
			storySaved = 1;
			GameUtil.writeRecordByte(storySaved, 1);
			GameUtil.writeRecord(stageUnlocked, 2);
			GameUtil.writeRecordInt(coins, 3);
			GameUtil.writeRecordInt(playerLevel, 4);
			GameUtil.writeRecordInt(playerExp, 5);
			GameUtil.writeRecordByte(upgradeTier, 6);
			GameUtil.writeRecord(storyAchievements, 7);
			GameUtil.writeRecord(stageBestGrade, 8);
			GameUtil.writeRecordInt(totalKills, 9);
			GameUtil.writeRecord(guidesDone, 10);
			for(byte row = 0; row < skillMarks.length; row++)
				GameUtil.writeRecord(skillMarks[row], 11 + row);
			break;

		case 1:
			endlessSaved = 1;
			GameUtil.writeRecordInt(coins, 3);
			GameUtil.writeRecordByte(endlessSaved, 21);
			GameUtil.writeRecordInt(altPlayerLevel, 22);
			GameUtil.writeRecordInt(altPlayerExp, 23);
			GameUtil.writeRecord(endlessAchievements, 24);
			GameUtil.writeRecordInt(altTotalKills, 26);
			for(byte row = 0; row < altSkillMarks.length; row++)
				GameUtil.writeRecord(altSkillMarks[row], 27 + row);
			break;

		default:
			break;
		}
		// Shared records are written in both modes, including unlock flags and purchase progress.
		GameUtil.writeRecordByte(endlessUnlocked, 25);
		GameUtil.writeRecordByte(bonusFlag, 37);
		GameUtil.writeRecordInt(expPoints, 38);
		GameUtil.writeRecordByte(specialFlag, 39);
		GameUtil.writeRecordInt(goldPoints, 40);
		GameUtil.writeRecordByte(endlessCleared, 41);
		GameUtil.writeRecordByte(bestEndlessLevel, 42);
		GameUtil.writeRecord(unlockFlags, 43);
		GameUtil.writeRecord(purchaseProgress, 44);
		GameUtil.closeRecordStore();
	}

	/**
	 * Replaces the arrays with the stored ones. skillMarks and altSkillMarks must already be
	 * sized, because the loop lengths come from the current arrays.
	 */
	private void loadAllSlots()
	{
		initSaveStore();
		storySaved = GameUtil.readRecordByte(1);
		stageUnlocked = GameUtil.readRecord(2);
		coins = GameUtil.readRecordInt(3);
		playerLevel = GameUtil.readRecordInt(4);
		playerExp = GameUtil.readRecordInt(5);
		upgradeTier = GameUtil.readRecordByte(6);
		storyAchievements = GameUtil.readRecord(7);
		stageBestGrade = GameUtil.readRecord(8);
		totalKills = GameUtil.readRecordInt(9);
		guidesDone = GameUtil.readRecord(10);
		for(byte row = 0; row < skillMarks.length; row++)
			skillMarks[row] = GameUtil.readRecord(11 + row);
		endlessSaved = GameUtil.readRecordByte(21);
		altPlayerLevel = GameUtil.readRecordInt(22);
		altPlayerExp = GameUtil.readRecordInt(23);
		endlessAchievements = GameUtil.readRecord(24);
		endlessUnlocked = GameUtil.readRecordByte(25);
		altTotalKills = GameUtil.readRecordInt(26);
		for(byte row = 0; row < altSkillMarks.length; row++)
			altSkillMarks[row] = GameUtil.readRecord(27 + row);
		bonusFlag = GameUtil.readRecordByte(37);
		expPoints = GameUtil.readRecordInt(38);
		specialFlag = GameUtil.readRecordByte(39);
		goldPoints = GameUtil.readRecordInt(40);
		endlessCleared = GameUtil.readRecordByte(41);
		bestEndlessLevel = GameUtil.readRecordByte(42);
		unlockFlags = GameUtil.readRecord(43);
		purchaseProgress = GameUtil.readRecord(44);
		GameUtil.closeRecordStore();
	}

	/**
	 * Builds the name and description text, then a reward label followed by coin and experience
	 * parts, skipping zero parts and ending after the last one.
	 */
	private String describeAchievement(byte id)
	{
		String text = "";
		if(id < achievementNames.length)
		{
			text = new StringBuffer().append(achievementNames[id][0]).append("\uff0c").append(achievementNames[id][1]).toString();
			if(achievementRules[id].length > 1)
			{
				boolean started = false;
				for(byte i = 0; i < achievementRules[id][1].length; i++)
				{
					if(achievementRules[id][1][i] > 0)
					{
						if(!started)
						{
							text = new StringBuffer().append(text).append("\u5956\u52b1\uff1a").toString();
							started = true;
						} else
						{
							text = new StringBuffer().append(text).append("\uff0c").toString();
						}
						if(i == 0)
						{
							text = new StringBuffer().append(text).append("\u9f99\u5e01+").append(achievementRules[id][1][i]).toString();
							if(i >= achievementRules[id][1].length - 1)
								text = new StringBuffer().append(text).append("\u3002").toString();
						} else
						if(i == 1)
						{
							text = new StringBuffer().append(text).append("\u7ecf\u9a8c+").append(achievementRules[id][1][i]).toString();
							if(i >= achievementRules[id][1].length - 1)
								text = new StringBuffer().append(text).append("\u3002").toString();
						}
					}
				}
			}
		}
		return text;
	}

	/**
	 * Index plus the mode's first id: endless index 0 is id 19.
	 */
	private byte achievementId(byte index)
	{
		return (byte)(achievementRanges[gameMode][0] + index);
	}

	/**
	 * At most one achievement is awarded per tick: the first unearned one that is met is shown,
	 * rewarded and marked 1, and the loop stops.
	 */
	private void checkAchievements()
	{
		if(!engine.paused)
		{
			if(gameMode == 0)
			{
				if(storyAchievements != null)
				{
					for(byte i = 0; i < storyAchievements.length; i++)
					{
						if(storyAchievements[i] == 0)
						{
							byte id = achievementId(i);
							if(isAchieved(id))
							{
								engine.showAchievement(id);
								grantAchievementReward(id);
								storyAchievements[i] = 1;
								return;
							}
						}
					}
					return;
				}
			} else
			if(endlessAchievements != null)
			{
				for(byte i = 0; i < endlessAchievements.length; i++)
				{
					if(endlessAchievements[i] == 0)
					{
						byte id = achievementId(i);
						if(isAchieved(id))
						{
							engine.showAchievement(id);
							grantAchievementReward(id);
							endlessAchievements[i] = 1;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Kind 0 example, id 0 {0, 0, 7, 17}: on stage 0 level 7, true once type 17, the boss of that
	 * wave, is among the defeated types.
	 */
	private boolean isAchieved(byte id)
	{
		switch(achievementRules[id][0][0])
		{
		case 0:
			if(stageIndex == achievementRules[id][0][1] && levelIndex == achievementRules[id][0][2] && battleLayer.defeatedTypes != null && battleLayer.defeatedTypes.length > 0
					&& GameUtil.indexOfByte((byte)achievementRules[id][0][3], battleLayer.defeatedTypes) >= 0)
				return true;
			break;

		case 1:
			{
				// Kind 1 example {1, 0, 5, 4}: stages 0 to 5 must all be cleared and all have a
				// best grade of at least 4.
				boolean allCleared = true;
				for(byte stage = (byte)achievementRules[id][0][1]; stage <= achievementRules[id][0][2]; stage++)
				{
					if(stageUnlocked[stage] != 2)
					{
						allCleared = false;
						break;
					}
				}
				if(allCleared)
				{
					boolean allGraded = true;
					for(byte stage = (byte)achievementRules[id][0][1]; stage <= achievementRules[id][0][2]; stage++)
					{
						if(stageBestGrade[stage] < achievementRules[id][0][3])
						{
							allGraded = false;
							break;
						}
					}
					if(allGraded)
						return true;
				}
				break;
			}

		case 2:
			if(upgradeTier >= achievementRules[id][0][1])
				return true;
			break;

		case 3:
			if(gameMode == 0)
			{
				if(totalKills >= achievementRules[id][0][1])
					return true;
				break;
			}
			if(altTotalKills >= achievementRules[id][0][1])
				return true;
			break;

		case 4:
			if(battleLayer.maxCombo >= achievementRules[id][0][1])
				return true;
			break;

		case 5:
			{
				int learned = 0;
				if(gameMode == 0)
				{
					for(byte row = 0; row < skillMarks.length; row++)
					{
						for(byte col = 0; col < skillMarks[row].length; col++)
						{
							if(skillMarks[row][col] == 10)
								learned++;
						}
					}
				} else
				{
					for(byte row = 0; row < altSkillMarks.length; row++)
					{
						for(byte col = 0; col < altSkillMarks[row].length; col++)
						{
							if(altSkillMarks[row][col] == 10)
								learned++;
						}
					}
				}
				if(learned >= achievementRules[id][0][1])
					return true;
				break;
			}

		case 6:
			if(gameMode == 0)
			{
				for(byte row = 0; row < skillMarks.length; row++)
				{
					for(byte col = 0; col < skillMarks[row].length; col++)
					{
						if(skillMarks[row][col] != 10)
							return false;
					}
				}
			} else
			{
				for(byte row = 0; row < altSkillMarks.length; row++)
				{
					for(byte col = 0; col < altSkillMarks[row].length; col++)
					{
						if(altSkillMarks[row][col] != 10)
							return false;
					}
				}
			}
			// Kind 6 is true only when every skill of the current mode is marked learned.
			return true;

		case 7:
			if(coins >= achievementRules[id][0][1])
				return true;
			break;

		case 8:
			if(endlessCleared != 0)
				return true;
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Coins are added directly. Experience goes to the live player and is tripled once item 2 is
	 * bought, so 550 becomes 1650. With no player loaded, the experience part is skipped.
	 */
	private void grantAchievementReward(byte id)
	{
		if(id < achievementRules.length && achievementRules[id].length >= 2 && achievementRules[id][1].length > 0)
		{
			if(achievementRules[id][1][0] > 0)
				coins += achievementRules[id][1][0];
			if(achievementRules[id][1].length >= 2 && achievementRules[id][1][1] > 0 && battleLayer.player != null)
			{
				int multiplier = 1;
				if(unlockFlags[2] != 0)
					multiplier = 3;
				battleLayer.player.experience += achievementRules[id][1][1] * multiplier;
			}
		}
	}

	/**
	 * Clears all guide state, hides the marker and unpauses the item layer. It runs before each
	 * scene step and when a guide starts or ends.
	 */
	private void resetInputState()
	{
		guideRunning = false;
		guidePaused = false;
		guideIndex = 0;
		guideStep = 0;
		guideTimer = 0;
		guideTextShown = false;
		engine.markerVisible = false;
		guideTextId = 0;
		if(spriteLayer != null)
			spriteLayer.paused = false;
		guideTargetReached = false;
	}

	private void showGuideText(byte textId)
	{
		guideTextShown = true;
		guideTextId = textId;
	}

	/**
	 * Marks the running guide done so startGuides does not start it again, then clears the guide
	 * state.
	 */
	private void finishGuide()
	{
		guidesDone[guideIndex] = 1;
		resetInputState();
	}

	/**
	 * Runs the active guide one tick and returns whether normal input may pass. Most steps show a
	 * text that closes on back, a tap or after 100 ticks, then wait for one action, keeping the
	 * player still until it happens.
	 */
	private boolean handleEvents()
	{
		startGuides();
		inputAllowed = true;
		if(guideRunning)
		{
			inputAllowed = false;
			guideTimer++;
			// Past 5,000,000 the timer drops to 1,000,000, so it cannot overflow and stays above
			// every step limit.
			if(guideTimer > 5000000)
				guideTimer = 1000000;
			switch(guideIndex)
			{
			case 0:
				switch(guideStep)
				{
				case 0:
					if(guideTimer >= 100)
					{
						guideStep = 1;
						guideTimer = 0;
						guideTextShown = false;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideStep = 1;
					guideTimer = 0;
					guideTextShown = false;
					break;

				// Movement keys are allowed for 30 ticks. Without them the player is held still,
				// and afterwards a marker appears at x 192, mid height.
				case 1:
					if(!Input.wasPressed(61780) && !Input.isHeld(61780))
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
					} else
					{
						inputAllowed = true;
					}
					if(guideTimer >= 30)
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
						inputAllowed = false;
						guideStep = 2;
						guideTimer = 0;
						engine.markerVisible = true;
						engine.markerX = 192;
						engine.markerY = battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2;
					}
					break;

				case 2:
					if(guideTimer >= 5)
					{
						guideStep = 3;
						guideTimer = 0;
						showGuideText((byte)1);
					}
					break;

				case 3:
					if(guideTimer >= 100)
					{
						guideStep = 4;
						guideTimer = 0;
						guideTextShown = false;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideStep = 4;
					guideTimer = 0;
					guideTextShown = false;
					break;

				// The player is free to move and the step waits until they stand within 10 pixels
				// of the marker on both axes. Then an item 7 appears 70 pixels past the marker.
				case 4:
					if(!Input.wasPressed(61780) && !Input.isHeld(61780))
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
					} else
					{
						inputAllowed = true;
					}
					if(Math.abs(battleLayer.player.originX - engine.markerX) <= 10 && Math.abs(battleLayer.player.originY - engine.markerY) <= 10)
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
						inputAllowed = false;
						spriteLayer.paused = true;
						spriteLayer.spawn((byte)7, engine.markerX + 70, engine.markerY, 0, false);
						guideTargetReached = false;
						guideStep = 5;
						guideTimer = 0;
						showGuideText((byte)2);
					}
					break;

				case 5:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						engine.markerVisible = false;
						spriteLayer.paused = false;
						guideStep = 6;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					engine.markerVisible = false;
					spriteLayer.paused = false;
					guideStep = 6;
					guideTimer = 0;
					break;

				// Waits for guideTargetReached, which is set outside this method after the pickup.
				case 6:
					if(!Input.wasPressed(61780) && !Input.isHeld(61780))
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
					} else
					{
						inputAllowed = true;
					}
					if(guideTargetReached)
					{
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
						inputAllowed = false;
						guideStep = 7;
						guideTimer = 0;
						showGuideText((byte)3);
					}
					break;

				case 7:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						guideStep = 8;
						guideTimer = 0;
						engine.startFade((byte)3);
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					guideStep = 8;
					guideTimer = 0;
					engine.startFade((byte)3);
					break;

				// After the fade out the player is moved to x 100, a marker is set at 120 and a
				// dummy type 1 enemy is placed 50 pixels past it. The fade back in then starts.
				case 8:
					if(engine.fading)
					{
						engine.updateFade();
						if(!engine.fading)
						{
							guideStep = 9;
							guideTimer = 0;
							engine.startFade((byte)2);
							battleLayer.player.originX = 100;
							battleLayer.player.originY = battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2;
							battleLayer.player.setState((byte)0);
							engine.markerVisible = true;
							engine.markerX = 120;
							engine.markerY = battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2;
							guideEnemy = battleLayer.addEnemy((byte)1, false, false, engine.markerX + 50, engine.markerY, false);
							if(guideEnemy >= 0)
							{
								// The dummy has 5 * baseAttack(1) = 500 hp, no defense and no AI.
								// Its opensDoor flag is set.
								battleLayer.enemies[guideEnemy].hp = 5 * baseAttack(1);
								battleLayer.enemies[guideEnemy].maxHp = battleLayer.enemies[guideEnemy].hp;
								battleLayer.enemies[guideEnemy].defense = 0;
								battleLayer.enemies[guideEnemy].opensDoor = true;
								battleLayer.enemies[guideEnemy].combatAi = null;
							}
							guideEnemyDefeated = false;
						}
					}
					break;

				case 9:
					if(engine.fading)
					{
						engine.updateFade();
						if(!engine.fading)
						{
							guideStep = 10;
							guideTimer = 0;
							showGuideText((byte)4);
						}
					}
					break;

				case 10:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						guideStep = 11;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					guideStep = 11;
					guideTimer = 0;
					break;

				// The fight is free until guideEnemyDefeated is set outside this method. Ending
				// the guide also ends the level's spawns.
				case 11:
					inputAllowed = true;
					if(guideEnemyDefeated)
					{
						inputAllowed = false;
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
						engine.markerVisible = false;
						guideStep = 12;
						guideTimer = 0;
						showGuideText((byte)5);
					}
					break;

				case 12:
					if(guideTimer >= 100 || Input.isTapped() || Input.wasPressed(131072))
					{
						finishSpawns();
						finishGuide();
					}
					break;

				default:
					break;
				}
				break;

			case 1:
				switch(guideStep)
				{
				case 0:
					if(guideTimer >= 100)
					{
						guidePaused = false;
						guideTextShown = false;
						guideStep = 1;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guidePaused = false;
					guideTextShown = false;
					guideStep = 1;
					guideTimer = 0;
					break;

				// Guide 1 waits until the exit opens, then explains it.
				case 1:
					inputAllowed = true;
					if(scrollLayer.active)
					{
						inputAllowed = false;
						battleLayer.player.horizontalInput = 0;
						battleLayer.player.verticalInput = 0;
						if(battleLayer.player.kind != 0)
							battleLayer.player.setState((byte)0);
						guideStep = 2;
						guideTimer = 0;
						showGuideText((byte)1);
					}
					break;

				case 2:
					if(guideTimer >= 100 || Input.isTapped() || Input.wasPressed(131072))
						finishGuide();
					break;

				default:
					break;
				}
				break;

			case 2:
				switch(guideStep)
				{
				case 0:
					if(guideTimer >= 100)
					{
						guidePaused = true;
						guideTextShown = false;
						guideStep = 1;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guidePaused = true;
					guideTextShown = false;
					guideStep = 1;
					guideTimer = 0;
					break;

				// Guides 2 and 3 wait for the matching skill key or skill button, unpause, and
				// then wait until the player's kind is no longer 7 before placing five item 7
				// pickups across the centre.
				case 1:
					if(!Input.wasPressed(512) && !Input.tapInRect(engine.skillButtons[engine.skillSlotA]))
						break;
					inputAllowed = true;
					guidePaused = false;
					guideStep = 2;
					guideTimer = 0;
					break;

				case 2:
					inputAllowed = true;
					if(battleLayer.player.kind != 7)
					{
						inputAllowed = false;
						guideStep = 3;
						guideTimer = 0;
						guidePaused = true;
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 - 80,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 2, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 - 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 1, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 0, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 + 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 1, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 + 80,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 2, false);
						showGuideText((byte)1);
					}
					break;

				case 3:
					if(guideTimer >= 100 || Input.isTapped() || Input.wasPressed(131072))
						finishGuide();
					break;

				default:
					break;
				}
				break;

			case 3:
				switch(guideStep)
				{
				case 0:
					if(guideTimer >= 100)
					{
						guidePaused = true;
						guideTextShown = false;
						guideStep = 1;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guidePaused = true;
					guideTextShown = false;
					guideStep = 1;
					guideTimer = 0;
					break;

				case 1:
					if(!Input.wasPressed(128) && !Input.tapInRect(engine.skillButtons[engine.skillSlotB]))
						break;
					inputAllowed = true;
					guidePaused = false;
					guideStep = 2;
					guideTimer = 0;
					break;

				case 2:
					inputAllowed = true;
					if(battleLayer.player.kind != 7)
					{
						inputAllowed = false;
						guideStep = 3;
						guideTimer = 0;
						guidePaused = true;
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 - 80,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 2, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 - 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 1, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 0, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 + 40,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 1, false);
						spriteLayer.spawn((byte)7, battleLayer.minX() + Math.abs(battleLayer.maxX() - battleLayer.minX()) / 2 + 80,
								battleLayer.minY() + (battleLayer.maxY() - battleLayer.minY()) / 2, 2, false);
						showGuideText((byte)1);
					}
					break;

				case 3:
					if(guideTimer >= 100 || Input.isTapped() || Input.wasPressed(131072))
						finishGuide();
					break;

				default:
					break;
				}
				break;

			case 4:
				switch(guideStep)
				{
				case 0:
					if(guideTimer >= 100)
					{
						guidePaused = true;
						guideTextShown = false;
						guideStep = 1;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guidePaused = true;
					guideTextShown = false;
					guideStep = 1;
					guideTimer = 0;
					break;

				case 1:
					// Guide 4 waits for the menu key or button, then for tab 1, then for the
					// cursor to reach skill [0][0], then for select and OK, and ends once that
					// skill is learned and the tab is back in state 0.
					if(!Input.wasPressed(196608) && !Input.tapInRect(engine.skillButtons[engine.menuSlot]))
						break;
					inputAllowed = true;
					guidePaused = false;
					guideStep = 2;
					guideTimer = 0;
					showGuideText((byte)1);
					break;

				case 2:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						guideStep = 3;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					guideStep = 3;
					guideTimer = 0;
					break;

				case 3:
					if(Input.wasPressed(49232))
						inputAllowed = true;
					if(menuSequence[menuIndex] == 1)
					{
						inputAllowed = true;
						guideStep = 4;
						guideTimer = 0;
						showGuideText((byte)2);
					}
					break;

				case 4:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						guideStep = 5;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					guideStep = 5;
					guideTimer = 0;
					break;

				case 5:
					// While the tab bar has focus, only the select key or button gets through, so
					// the player must enter the tab.
					if(menuLocked)
					{
						if(!Input.wasPressed(336160) && !Input.tapInRect(engine.selectButton))
							break;
						inputAllowed = true;
						break;
					}
					if(Input.wasPressed(61780))
						inputAllowed = true;
					if(listRow == 0 && listCol == 0)
					{
						inputAllowed = true;
						guideStep = 6;
						guideTimer = 0;
						showGuideText((byte)3);
					}
					break;

				case 6:
					if(guideTimer >= 100)
					{
						guideTextShown = false;
						guideStep = 7;
						guideTimer = 0;
						break;
					}
					if(!Input.isTapped() && !Input.wasPressed(131072))
						break;
					guideTextShown = false;
					guideStep = 7;
					guideTimer = 0;
					break;

				case 7:
					if(!Input.tapInRect(engine.selectButton) && !Input.wasPressed(327712))
						break;
					inputAllowed = true;
					guideStep = 8;
					guideTimer = 0;
					break;

				case 8:
					if(!Input.wasPressed(327712) && !Input.tapInRect(engine.okButton))
						break;
					inputAllowed = true;
					guideStep = 9;
					guideTimer = 0;
					break;

				case 9:
					if(skillMarks[0][0] == 10 && menuState == 0)
					{
						guideStep = 10;
						guideTimer = 0;
						break;
					}
					if(Input.tapInRect(engine.cancelButton))
						inputAllowed = true;
					break;

				case 10:
					if(guideTimer >= 10)
					{
						guideStep = 11;
						guideTimer = 0;
						showGuideText((byte)4);
					}
					break;

				case 11:
					if(guideTimer >= 100 || Input.isTapped() || Input.wasPressed(131072))
						finishGuide();
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}
		if(inputAllowed)
			return true;
		return false;
	}

	/**
	 * Guides are checked in id order. An unfinished guide 0, 2, 3 or 4 ends the search whether or
	 * not it starts, while an unfinished guide 1 lets the loop go on to later ids.
	 */
	private void startGuides()
	{
		if(!engine.exitPromptShown && !guideRunning && gameMode == 0 && currentScreen == 13 && battleState == 0)
		{
			for(byte id = 0; id < guidesDone.length; id++)
			{
				if(guidesDone[id] == 0)
				{
					switch(id)
					{
					case 0:
						if(tutorialActive && levelIndex == 1)
						{
							battleLayer.player.horizontalInput = 0;
							battleLayer.player.verticalInput = 0;
							if(battleLayer.player.kind != 0)
								battleLayer.player.setState((byte)0);
							resetInputState();
							guideRunning = true;
							guideIndex = id;
							guideStep = 0;
							guideTimer = 0;
							showGuideText((byte)0);
						}
						return;

					case 1:
						if(tutorialActive && tutorialHint)
						{
							battleLayer.player.horizontalInput = 0;
							battleLayer.player.verticalInput = 0;
							if(battleLayer.player.kind != 0)
								battleLayer.player.setState((byte)0);
							resetInputState();
							guideRunning = true;
							guideIndex = id;
							guideStep = 0;
							guideTimer = 0;
							guidePaused = true;
							showGuideText((byte)0);
						}
						break;

					case 2:
						if(tutorialActive && levelIndex == 2)
						{
							battleLayer.player.horizontalInput = 0;
							battleLayer.player.verticalInput = 0;
							if(battleLayer.player.kind != 0)
								battleLayer.player.setState((byte)0);
							// The guide grants the skill it teaches and fills mana, so the player
							// can use it at once.
							skillMarks[2][0] = 10;
							battleLayer.applySkills();
							battleLayer.player.mana = battleLayer.player.maxMana;
							resetInputState();
							guideRunning = true;
							guideIndex = id;
							guideStep = 0;
							guideTimer = 0;
							guidePaused = true;
							showGuideText((byte)0);
						}
						return;

					case 3:
						if(tutorialActive && levelIndex == 7)
						{
							battleLayer.player.horizontalInput = 0;
							battleLayer.player.verticalInput = 0;
							if(battleLayer.player.kind != 0)
								battleLayer.player.setState((byte)0);
							skillMarks[1][0] = 10;
							battleLayer.applySkills();
							battleLayer.player.mana = battleLayer.player.maxMana;
							resetInputState();
							guideRunning = true;
							guideIndex = id;
							guideStep = 0;
							guideTimer = 0;
							guidePaused = true;
							showGuideText((byte)0);
						}
						return;

					case 4:
						// Guide 4 applies from stage 1 on. If skill [0][0] is already learned, the
						// guide is marked done without being shown.
						if(stageIndex >= 1)
						{
							if(skillMarks[0][0] != 10)
							{
								if(battleLayer.isSafe() && canLearn((byte)0, (byte)0))
								{
									// Guide 4 waits for a level up after stage 1 while skill
									// [0][0] can be learned. learnableLevel records the level when it
									// first becomes learnable.
									if(learnableLevel == 0)
									{
										learnableLevel = playerLevel;
										return;
									}
									// Needs a level gained after the skill first became learnable,
									// so the guide appears on a level up and not while the skill
									// was already waiting.
									if(learnableLevel < playerLevel)
									{
										learnableLevel = 0;
										resetInputState();
										guideRunning = true;
										guideIndex = id;
										guideStep = 0;
										guideTimer = 0;
										guidePaused = true;
										showGuideText((byte)0);
										return;
									}
								}
							} else
							{
								learnableLevel = 0;
								guidesDone[id] = 1;
								resetInputState();
							}
						}
						return;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Shop list: up from the first row gives the focus to the tab bar, down wraps, select buys and
	 * back returns to the bar.
	 */
	private void handleMenuCommand()
	{
		switch(menuState)
		{
		case 0:
			if(Input.wasPressed(4100))
			{
				listRow--;
				if(listRow < 0)
				{
					listRow = 0;
					menuLocked = true;
					return;
				}
				break;
			}
			if(Input.wasPressed(8448))
			{
				listRow++;
				listRow = (byte)((listRow + shopItems.length) % shopItems.length);
				return;
			}
			if(!Input.wasPressed(327712) && !Input.tapInRect(engine.selectButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.backButton))
					break;
				listRow = 0;
				menuLocked = true;
				return;
			}
			if(listRow >= 0)
			{
				buyShopItem();
				return;
			}
			break;

		case 1:
		case 2:
		case 3:
			if(!Input.wasPressed(131072) && !Input.isTapped())
				break;
			menuState = 0;
			break;

		default:
			break;
		}
	}

	/**
	 * Item 0 is the base purchase. Items 2 and 4 can be bought once and need item 0. Other items
	 * can be bought again but need item 0, and item 3 is refused once the player's luck reaches
	 * 99. Message state 1 means item 0 is missing, 2 already owned, 3 at the limit.
	 */
	private void buyShopItem()
	{
		byte item;
		switch(item = shopItems[listRow])
		{
		case 0:
			if(unlockFlags[item] != 0)
			{
				menuState = 2;
				waitTimer = 0;
				return;
			}
			startAction(item, currentScreen, prevScreen);
			return;

		case 2:
		case 4:
			if(unlockFlags[item] != 0)
			{
				menuState = 2;
				waitTimer = 0;
				return;
			}
			if(unlockFlags[0] != 0)
			{
				startAction(item, currentScreen, prevScreen);
				return;
			}
			menuState = 1;
			waitTimer = 0;
			return;

		default:
			if(unlockFlags[0] != 0)
			{
				if(item == 3 && battleLayer.player != null && battleLayer.player.luck >= 99)
				{
					menuState = 3;
					waitTimer = 0;
					return;
				}
				startAction(item, currentScreen, prevScreen);
				return;
			}
			menuState = 1;
			waitTimer = 0;
			return;
		}
	}

	private void tickShopMessage()
	{
		if(menuState != 0)
		{
			if(waitTimer < 20)
			{
				waitTimer++;
				return;
			}
			menuState = 0;
			waitTimer = 0;
		}
	}

	/**
	 * Records the item and the screens to return to, and sets the number of messages: in mode 0
	 * costTable / levelTable, resuming from the saved progress, otherwise a single message.
	 */
	private void startAction(byte byte0, byte byte1, byte byte2)
	{
		actionArg = byte0;
		nextAction = byte1;
		actionSlot = byte2;
		actionStep = 0;
		if(smsGateway.mode == 0)
		{
			progressMax = (byte)(costTable[actionArg] / levelTable[actionArg]);
			progress = purchaseProgress[actionArg];
		} else
		{
			progressMax = 1;
			progress = 0;
		}
		dialogRequested = false;
		setScreen((byte)20);
	}

	/**
	 * Popup steps: 0 offer, 1 confirm, 2 sending, 3 success, 4 failure. Confirming at 1, 3 or 4
	 * sends again.
	 */
	private void handlePopup()
	{
		switch(actionStep)
		{
		case 0:
			if(!Input.wasPressed(65536) && !Input.tapInRect(engine.confirmButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.closeButton))
					break;
				setScreen(nextAction);
				return;
			}
			actionStep = 1;
			return;

		case 1:
			if(!Input.wasPressed(65536) && !Input.tapInRect(engine.confirmButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.closeButton))
					break;
				actionStep = 0;
				return;
			}
			retryPurchase();
			return;

		case 2:
			sendPurchase();
			return;

		case 3:
			// Once all messages are done the popup closes only on back or close. For item 6 this
			// revives the player before leaving.
			if(progress >= progressMax)
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.closeButton))
					break;
				if(actionArg == 6)
					revivePlayer();
				setScreen(nextAction);
				return;
			}
			if(!Input.wasPressed(65536) && !Input.tapInRect(engine.confirmButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.closeButton))
					break;
				actionStep = 0;
				return;
			}
			retryPurchase();
			return;

		case 4:
			if(!Input.wasPressed(65536) && !Input.tapInRect(engine.confirmButton))
			{
				if(!Input.wasPressed(131072) && !Input.tapInRect(engine.closeButton))
					break;
				actionStep = 0;
				break;
			}
			retryPurchase();
			return;

		default:
			break;
		}
	}

	private void sendPurchase()
	{
		// dialogRequested keeps the message from being sent again on later ticks while the result
		// is pending. It stays false when the sender's slot is still taken, so the next tick
		// tries again.
		if(!dialogRequested)
		{
			String[] order;
			if(smsGateway.mode == 0)
				order = smsGateway.buildOrder(levelTable[actionArg], actionArg + 1, itemCodes[actionArg]);
			else
				order = smsGateway.buildOrder(levelTable[actionArg], priceCodes[actionArg], itemCodes[actionArg]);
			// The order needs at least two parts. A shorter or null order goes straight to failure
			// step 4.
			if(order != null && order.length >= 2)
			{
				actionStep = 2;
				dialogRequested = smsPort.enqueue(order[1], order[0], null);
				return;
			}
			actionStep = 4;
		}
	}

	private void retryPurchase()
	{
		actionStep = 2;
		dialogRequested = false;
	}

	/**
	 * Success applies one paid step and moves to step 3. Failure moves to step 4, where the player
	 * may retry.
	 */
	public final void onPurchaseResult(boolean flag)
	{
		if(flag)
		{
			applyPurchase();
			actionStep = 3;
			return;
		}
		actionStep = 4;
	}

	/**
	 * Each successful message advances the saved progress. At progressMax the item unlocks, its
	 * progress resets and its effect applies. Saving after every step keeps partial progress.
	 */
	private void applyPurchase()
	{
		progress++;
		purchaseProgress[actionArg] = progress;
		if(progress >= progressMax)
		{
			unlockFlags[actionArg] = 1;
			purchaseProgress[actionArg] = 0;
			switch(actionArg)
			{
			case 0:
				bonusFlag = 1;
				expPoints += 5;
				break;

			case 1:
				coins += 500;
				break;

			// Item 3 adds 5 levels capped at 99 and rebuilds the player's stats from the new
			// level. The current mode's level field is updated too.
			case 3:
				if(battleLayer.player != null)
				{
					battleLayer.player.luck += 5;
					if(battleLayer.player.luck > 99)
						battleLayer.player.luck = 99;
					battleLayer.player.nextExperience = expForLevel(battleLayer.player.luck);
					battleLayer.player.maxHp = maxHp(battleLayer.player);
					battleLayer.player.maxMana = maxMp(battleLayer.player);
					battleLayer.player.strength = baseAttack(battleLayer.player.luck);
					battleLayer.player.defense = baseDefense(battleLayer.player.luck);
					battleLayer.player.crit = baseCrit(battleLayer.player.luck);
					battleLayer.player.hpBar = battleLayer.player.hp * engine.barLengths[0] / battleLayer.player.maxHp;
					if(gameMode == 0)
					{
						playerLevel = battleLayer.player.luck;
						break;
					}
					altPlayerLevel = battleLayer.player.luck;
				}
				break;

			// Item 4 adds 500 coins and sets the top tier at once, adding the tier's 100 percent
			// hp bonus to a living player, capped at the new maximum.
			case 4:
				coins += 500;
				upgradeTier = 2;
				battleLayer.setTier(upgradeTier);
				battleLayer.player.maxHp = maxHp(battleLayer.player);
				if(battleLayer.player.hp > 0)
				{
					battleLayer.player.hp += battleLayer.player.maxHp * tierBonus[upgradeTier][3] / 100;
					if(battleLayer.player.hp > battleLayer.player.maxHp)
						battleLayer.player.hp = battleLayer.player.maxHp;
				}
				battleLayer.player.hpBar = battleLayer.player.hp * engine.barLengths[0] / battleLayer.player.maxHp;
				break;

			case 5:
				coins += 2000;
				break;

			case 6:
				if(gameMode == 0)
				{
					bonusFlag = 1;
					expPoints += 3;
					break;
				}
				specialFlag = 1;
				goldPoints += 3;
				break;

			default:
				break;
			}
		}
		saveAllSlots();
		actionStep = 3;
	}
}
