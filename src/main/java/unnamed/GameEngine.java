/*
 * Runs a loop on its own thread that, on each pass, lets GameScreen read input and advance its
 * logic, then repaints and waits for the paint to finish. The key and pointer callbacks forward
 * events to Input and set a few modal flags. The loaders and release methods fill or drop the
 * Image fields as GameScreen.updateStage moves between screens. paint switches on
 * GameScreen.currentScreen and draws that screen from GameScreen's and Animations' state, then
 * draws the fade, flash, toast and modal overlays on top. prepare must run before anything touches
 * camera, render or tileMap.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas: runs the loop, feeds key and pointer events to Input, loads the art of each screen
 * in the steps GameScreen.updateStage asks for, and paints every screen from GameScreen's state.
 * The screen is 240x320; the soft keys sit at {5,288,40,27} (left) and {195,288,40,27} (right).
 */
public final class GameEngine extends Canvas implements Runnable
{
	public GameMidlet app;
	public GameScreen game;
	/**
	 * Made by prepare, not by the constructor, so TileMap, drawSprite and the dialog face would
	 * meet a null camera before prepare has run.
	 */
	public Hitbox camera;
	/**
	 * Linked both ways with camera by prepare; paint stores the current Graphics in it at the
	 * start of every paint, and the draw helpers that use render.graphics draw with the Graphics
	 * of the latest paint call.
	 */
	public Sprite render;
	/**
	 * Counted once per loop pass in run; the toast, the stat line and the flash measure their age
	 * in these ticks.
	 */
	public int ticks;
	public TileMap tileMap = new TileMap();
	/**
	 * run keeps looping while this is true; start sets it and exitGame clears it.
	 */
	private boolean running;

	// Modal state: GameScreen reads or clears it; the engine sets it.
	public boolean awaitingReturn;
	/**
	 * Set when the canvas is hidden during a battle or when a dialog opens; pollInput and
	 * clearScene clear it, and paint shows its pause panel only while no dialog is open.
	 */
	public boolean paused;
	/**
	 * Set by the # key in keyPressed and cleared by the cancel branch of handleExitPrompt.
	 */
	public boolean exitPromptShown;
	/**
	 * Set by the * key in keyPressed and cleared by handleHelp.
	 */
	public boolean helpShown;
	// 0 none, 1 info, 2 exit confirm (main menu)
	public byte dialogState;
	/**
	 * True from startFade until updateFade has been called FADE_STEPS times.
	 */
	public boolean fading;
	/**
	 * fadeType picks the colour and direction in paint; fadeStep counts from 0 up to FADE_STEPS.
	 */
	private byte fadeType;
	private byte fadeStep;
	/**
	 * Both the number of fade steps and the band height of veil, so a veil level of 8 covers every
	 * row.
	 */
	private static final byte FADE_STEPS = 8;
	/**
	 * paintBattle draws the marker image and a ring at markerX, markerY through the camera;
	 * prepareBattle hides it.
	 */
	public boolean markerVisible;
	public int markerX;
	public int markerY;
	/**
	 * -1 shows no toast; showAchievement sets the id and paint shows it for 40 ticks.
	 */
	private byte toastId = -1;
	private int toastTime;
	private String statText;
	private int statTime;
	/**
	 * The packed key of the last spawnEffect call; effectStart is the tick its flash began and
	 * effectSeen the tick it was last asked for.
	 */
	private int effectKey = -1;
	/**
	 * Starts far in the past so the flash level 4 - (ticks - effectStart) is below 1 before any
	 * effect.
	 */
	private int effectStart = -100;
	private int effectSeen;
	/**
	 * Rows of {speaker id, text}; null while no dialog is open, and dialogLine indexes the row
	 * shown.
	 */
	private String[][] dialogLines;
	private int dialogLine;
	/**
	 * Set by startScene and cleared by releaseScene; drawBackground draws its bars only while it
	 * is on.
	 */
	private boolean sceneOn;

	// UI layout, laid out for 240x320
	public int[] okButton = {5, 288, 40, 27};
	/**
	 * selectButton and confirmButton are the same array object as okButton, and cancelButton and
	 * closeButton the same as backButton, so changing an element of one moves all of them.
	 */
	public int[] selectButton = okButton;
	public int[] confirmButton = okButton;
	public int[] backButton = {195, 288, 40, 27};
	public int[] cancelButton = backButton;
	public int[] closeButton = backButton;
	/**
	 * {x, y, w, h} of the story and endless boxes; paintModes highlights the one whose index
	 * equals selectedIndex.
	 */
	public int[][] modeButtons = {{15, 100, 100, 120}, {125, 100, 100, 120}};
	/**
	 * HUD touch areas that paintHud labels 9, 7 and Menu by index; the three slot fields below
	 * pick the entry each action taps. The third has okButton's coordinates but is a separate
	 * array.
	 */
	public int[][] skillButtons = {{195, 236, 40, 40}, {150, 236, 40, 40}, {5, 288, 40, 27}};
	public int skillSlotA = 0;
	public int skillSlotB = 1;
	public int menuSlot = 2;
	/**
	 * The up and down boxes of the endless level picker in paintBattle.
	 */
	public int[][] arrowButtons = {{108, 152, 24, 20}, {108, 200, 24, 20}};
	// per main menu button id: {source x, source y, width, height}
	public int[][] buttonSizes = {{0, 0, 90, 24}, {0, 0, 90, 24}, {0, 0, 90, 24}, {0, 0, 90, 24}, {0, 0, 90, 24}, {0, 0, 90, 24},
			{0, 0, 90, 24}};
	// 0 resume, 1 sound, 2 about, 3 quit
	public byte[] pauseItems = {0, 1, 2, 3};
	/**
	 * Pause tab rows start at y 80, 36 pixels apart.
	 */
	public int pauseMenuTop = 80;
	public int pauseMenuSpacing = 36;
	/**
	 * Sizes the pause boxes only: 6 * 12 = 72 pixels wide.
	 */
	public int charWidth = 12;
	// [0] hp bar length, [1] mp bar length
	public int[] barLengths = {100, 80};
	// A cell holds skill row * 10 + column, -1 is empty. A row of this grid is drawn as a screen
	// column, since GameScreen moves up and down along a row.
	public byte[][] skillGrid = {{60, 0, 1, 2, 3, 4}, {70, 10, 11, 12, 13, 14}, {80, 20, 21, 22, 23, 24}, {90, 30, 31, 32},
			{-1, 40, 41, 42}, {-1, 50, 51, 52}};
	// time, health, score, overall; 5 = S ... 0 = E
	public byte[] grades = new byte[4];
	public int listScroll;
	public byte skillTab;

	// Art
	private Image splash;
	private Image logo;
	private Image menuBg;
	private Image stageIcon;
	/**
	 * loadTitlePart fills one of three slots; paintMenu draws only the last, and img skips it
	 * while it is still null.
	 */
	public Image[] titleFrames;
	public int titleFrame;
	public Image titleImage;
	public Image[] modeFramesA;
	public Image[] modeFramesB;
	public Image[] modeFramesC;
	public Image modeImage;
	public int modeFrame;
	private Image stageBg;
	private Image hud;
	private Image marker;
	private Image resultImage;
	private Image bannerImage;
	private Image starImage;
	private Image dialogImage;
	// tag board and unlocked icon of the upgrade shop's price tags
	public Image[] stageImages;
	// The effect sprite of units: one tile of spriteSheet, frames 0-3 dust, 4-7 sparkle.
	public Image[] spriteSheet;
	public short[][] spriteFrames = {{0, 0, 0, 16, 16}};
	/**
	 * Filled by prepare with eight frames that all share one array.
	 */
	public short[][][] spriteMeta;
	public byte[][] breathFrames = {{0, 1, 2, 3}};
	/**
	 * Indexes 4-7 of spriteMeta, inside the eight frames prepare makes.
	 */
	public byte[] sparkleFrames = {4, 5, 6, 7};
	// dot size per frame, a row per particle colour
	public byte[][] particleFrames = {{1, 2, 3, 2}, {1, 2, 2, 1}, {2, 3, 3, 2}};
	/**
	 * One Sprite2 reused by every drawSprite call; each call overwrites its art, frame and
	 * position before drawing.
	 */
	private final Sprite2 part = new Sprite2();
	/**
	 * Indexed by a particle's colour row p[1], in step with the rows of particleFrames.
	 */
	private final int[] dotColors = {0xFFFFFF, 0xFFE080, 0x80C0FF};
	/**
	 * The one font paint sets and that lines and panel measure with, so the wrapping matches what
	 * is drawn.
	 */
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Text
	public String[][][] skillNames;
	/**
	 * initialize makes this the same array as skillNames.
	 */
	public String[][][] altSkillNames;
	public String skillInfo;
	public String achievementInfo;
	public String[] tips = {"Items dropped by enemies restore hp or give exp.", "Learn skills in the menu with your coins.",
			"Clear a stage to open the next one.", "Fast clears with little damage give better grades."};
	/**
	 * Drawn under the loading bar on screen 7; lines draws nothing for null.
	 */
	public String tipText;
	public String[] introPages = {"A long trip ends in a new city.", "Someone wants what is in your bag.", "Fight your way through."};
	public String[] helpPages = {"Move with the arrow keys or 2, 4, 6, 8. Attack with 5 or fire.",
			"Skills: 9 and 7, they use mp. A soft key opens the menu: skills, awards, pause and shop.",
			"Beat the enemies, then walk right to the next level. The * key shows this help, # asks to exit."};
	public byte helpPage;
	public String[] aboutPages = {"unnamed: a fighting game for MIDP 2.0 phones.", "Art and text here are placeholders."};
	public byte aboutPage;
	/**
	 * Indexed by the button id from menuTable, the same ids as the rows of buttonSizes.
	 */
	private static final String[] MENU = {"New game", "Continue", "Sound", "About", "Help", "Exit", "More games"};
	/**
	 * A grade value picks its letter, so 0 is E and 5 is S.
	 */
	private static final String[] GRADES = {"E", "D", "C", "B", "A", "S"};
	private static final String[] TABS = {"Status", "Skills", "Awards", "Pause", "Shop"};
	private static final String[] PAUSE = {"Resume", "Sound", "About", "Quit"};
	/**
	 * Indexed by shop item id, the same ids as shopItems, actionArg and unlockFlags use.
	 */
	private static final String[] SHOP = {"Full game", "500 coins", "Triple rewards", "Level +5", "Top upgrade", "2000 coins", "Revive"};
	// [guide][text id], as GameScreen.handleEvents shows them
	private static final String[][] GUIDES = {{"Welcome! Move with the arrow keys or 2, 4, 6, 8.", "Walk to the marker.", "Pick up the coin.",
			"Well done.", "Press 5 to hit the dummy.", "The dummy is beaten!"},
			{"Beat the enemies to open the way.", "The way is open: walk right."}, {"Press 9 to use a skill.", "Pick up the coins."},
			{"Press 7 to use another skill.", "Pick up the coins."},
			{"You can learn a skill: press a soft key for the menu.", "Choose the Skills tab.", "Move to the first skill.",
			"Press 5, then OK to learn it.", "Skill learned!"}};

	/**
	 * Drops of a unit at spawn, by GameScreen.spawnUnit: kind 0 = its item, kind 1 = its bonus.
	 * Only bosses carry one; the ids are ItemSpawner types (3 = full hp, 6 = 3000 exp).
	 */
	private static final byte[] BOSSES = {17, 19, 20, 21, 22, 23};
	/**
	 * Indexed by kind: 0 the item, 1 the bonus.
	 */
	private static final byte[] BOSS_DROPS = {3, 6};

	public static byte dropFor(byte kind, byte stage, byte level, byte variant, byte unitType)
	{
		// Only unitType and kind decide the result; for a boss, kind must be 0 or 1 to index
		// BOSS_DROPS.
		return GameUtil.indexOfByte(unitType, BOSSES) >= 0 ? BOSS_DROPS[kind] : -1;
	}

	/**
	 * The camera counted in 24-pixel tiles; the fields are refreshed by every tileIndexAt call.
	 */
	public final class TileMap
	{
		/**
		 * These three hold the values of the latest tileIndexAt call and stay 0 until the first
		 * one.
		 */
		public int viewTiles;
		public int scrollTile;
		public int totalTiles;

		public final int tileIndexAt(int worldX)
		{
			viewTiles = camera.width / 24;
			scrollTile = camera.posX / 24;
			totalTiles = camera.boundsWidth / 24;
			int dx = worldX - camera.posX;
			// Floor division for either sign: dx -1 gives 0 / 24 - 1 = -1, dx -24 gives -23 / 24 -
			// 1 = -1 and dx -25 gives -24 / 24 - 1 = -2, where a plain dx / 24 would turn -1 into
			// 0.
			return dx < 0 ? (dx + 1) / 24 - 1 : dx / 24;
		}
	}

	public GameEngine(GameMidlet app)
	{
		this.app = app;
		setFullScreenMode(true);
		// The camera does not exist yet at this point; prepare makes it.
		game = new GameScreen(this);
	}

	public final void prepare()
	{
		camera = new Hitbox();
		render = new Sprite(camera);
		camera.sprite = render;
		// The world bounds start as one 240x320 screen; Animations.maxX reads boundsX and
		// boundsWidth and keeps at least 240 of width.
		camera.setBounds(0, 0, 240, 320);
		camera.setSize(240, 320);
		// drawSprite reads a frame's parts from index 2 on, so the one part {tile 0, transform 0,
		// -8, -16} draws tile 0 shifted 8 left and 16 up from the point.
		short[][] frame = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, -8, -16}};
		// All eight entries are the same array, so frames 0-3 and sparkle frames 4-7 draw the same
		// part.
		spriteMeta = new short[][][] {frame, frame, frame, frame, frame, frame, frame, frame};
	}

	public final void initialize()
	{
		String[] names = {"Iron Body", "Whirl Kick", "Dragon Fist", "Combo", "Rage", "Swift Step", "Power", "Focus", "Fortune", "Mastery"};
		String[] texts = {"attack and max hp up", "skill of the 7 key", "skill of the 9 key", "longer combos", "stronger in a rage",
				"faster moves", "double attack", "double critical chance", "double bonus", "all stats +10%"};
		// Levels per skill row; the rows with a single level have only column 0, which matches
		// skillGrid's cells 60, 70, 80 and 90.
		int[] levels = {5, 5, 5, 3, 3, 3, 1, 1, 1, 1};
		skillNames = new String[names.length][][];
		for(int r = 0; r < names.length; r++)
		{
			skillNames[r] = new String[levels[r]][];
			// Each cell is {name and level, text}: row 3, column 1 gives "Combo 2" with "longer
			// combos".
			for(int c = 0; c < levels[r]; c++)
				skillNames[r][c] = new String[] {names[r] + " " + (c + 1), texts[r]};
		}
		// Endless mode learns the same skills.
		altSkillNames = skillNames;
		splash = GameUtil.loadImage("/ui/splash.png");
		logo = GameUtil.loadImage("/ui/logo.png");
	}

	public final void start()
	{
		running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		while(running)
		{
			long begin = System.currentTimeMillis();
			game.updateInput();
			game.updateLogic();
			ticks++;
			repaint();
			// serviceRepaints waits for paint to finish, so drawing never overlaps the next pass
			// of updateLogic.
			serviceRepaints();
			// Aims at 70 ms a pass: a pass that took 30 ms sleeps 40 ms, and one that took 60 ms
			// or more still sleeps the 10 ms floor.
			long wait = 70 - (System.currentTimeMillis() - begin);
			try
			{
				Thread.sleep(wait > 10 ? wait : 10);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	public final void exitGame()
	{
		running = false;
		// running is cleared first, so the loop stops at its next check; notifyDestroyed then ends
		// the MIDlet.
		app.notifyDestroyed();
	}

	// ---- input ----

	private int actionOf(int code)
	{
		try
		{
			// getGameAction throws for a code the device does not map; such a key counts as having
			// no game action (0), and Input.maskOf gets only its code.
			return getGameAction(code);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	protected final void keyPressed(int code)
	{
		// * and # open help and the exit prompt here, outside GameScreen's update, and still reach
		// Input as ordinary keys.
		if(code == KEY_STAR)
			helpShown = true;
		else
		if(code == KEY_POUND)
			exitPromptShown = true;
		Input.keyDown(Input.maskOf(code, actionOf(code)));
	}

	protected final void keyReleased(int code)
	{
		Input.keyUp(Input.maskOf(code, actionOf(code)));
	}

	protected final void pointerPressed(int x, int y)
	{
		Input.pointerDown(x, y);
	}

	protected final void pointerDragged(int x, int y)
	{
		Input.pointerDragged(x, y);
	}

	protected final void pointerReleased(int x, int y)
	{
		Input.pointerUp(x, y);
	}

	protected final void showNotify()
	{
		// Coming back to the canvas ends the wait that paint's awaitingReturn panel shows.
		awaitingReturn = false;
	}

	protected final void hideNotify()
	{
		// An interrupted battle waits for the player.
		if(game != null && game.currentScreen == 13)
			paused = true;
	}

	// ---- modal parts ----

	public final void updatePause()
	{
		// Screen 16 is the story scene, which resumes itself instead of going through the dialog
		// handling.
		if(game.currentScreen == 16)
			game.storyScene.resume();
		else
			pollInput();
	}

	/**
	 * 5, fire, the left soft key or a tap shows the next dialog line; after the last one, or with
	 * no dialog open, it ends the pause.
	 */
	public final void pollInput()
	{
		if(Input.wasPressed(327712) || Input.isTapped())
		{
			if(dialogLines != null && ++dialogLine < dialogLines.length)
				return;
			dialogLines = null;
			// With no dialog open, the same press just ends a plain pause.
			paused = false;
		}
	}

	public final void handleExitPrompt()
	{
		// OK leaves the game at once through exitGame; cancel only hides the prompt.
		if(Input.wasPressed(65536) || Input.tapInRect(okButton))
			exitGame();
		else
		if(Input.wasPressed(131072) || Input.tapInRect(cancelButton))
			exitPromptShown = false;
	}

	public final void handleHelp()
	{
		if(Input.wasPressed(131104) || Input.tapInRect(backButton))
			helpShown = false;
		else
		if(Input.wasPressed(16400))
			helpPage--;
		else
		if(Input.wasPressed(32832))
			helpPage++;
		// Wraps in both directions: with 3 pages, -1 becomes (-1 + 3) % 3 = 2 and 3 becomes 0.
		helpPage = (byte)((helpPage + helpPages.length) % helpPages.length);
	}

	/**
	 * 3 fades to black, 2 from black; 1 to white, 0 from white. updateFade ends it.
	 */
	public final void startFade(byte type)
	{
		fadeType = type;
		fadeStep = 0;
		fading = true;
	}

	public final void updateFade()
	{
		// Reaches FADE_STEPS after 8 calls; paint uses fadeStep as the veil level.
		if(++fadeStep >= FADE_STEPS)
			fading = false;
	}

	public final void showAchievement(byte id)
	{
		toastId = id;
		toastTime = ticks;
	}

	public final void addStat(byte kind, byte item, int amount)
	{
		// Kind 0 is an item pickup, 1 an exp gain and any other value an hp gain; paintHud shows
		// the line for 20 ticks.
		statText = kind == 0 ? "Picked up item " + item : kind == 1 ? "+" + amount + " exp" : "HP +" + amount;
		statTime = ticks;
	}

	/**
	 * A short flash. Callers repeat it every tick while their condition holds, so only a new key,
	 * or one after a gap, starts it again.
	 */
	public final void spawnEffect(byte kind, byte a, byte b)
	{
		// kind goes in bits 16 and up and a and b in one byte each; masking with 255 keeps a
		// negative byte from spilling into the fields above it.
		int key = kind << 16 | (a & 255) << 8 | b & 255;
		// A caller that repeats the same key every tick leaves effectStart alone, so the flash
		// still fades after four ticks; another key, or a gap of two or more ticks, starts it
		// again.
		if(key != effectKey || ticks - effectSeen > 1)
			effectStart = ticks;
		effectKey = key;
		effectSeen = ticks;
	}

	public final void spawnEffect(byte a, byte b)
	{
		// The two-argument form uses kind 1.
		spawnEffect((byte)1, a, b);
	}

	// ---- loaders (GameScreen.updateStage) ----

	public final void loadMenu()
	{
		// The splash and logo are drawn only on screens 0 and 1, so they are dropped before the
		// menu art loads.
		splash = null;
		logo = null;
		loadMenuImages();
		loadMenuHud();
	}

	public final void loadTitlePart(byte part)
	{
		if(titleFrames == null)
			titleFrames = new Image[3];
		// The array is made on the first call, so parts can load one per step in any order.
		titleFrames[part] = GameUtil.loadImage("/ui/title/" + part + ".png");
	}

	public final void loadMenuPart(byte part)
	{
		Image[] frames = {GameUtil.loadImage("/ui/mode/" + part + ".png")};
		if(part == 0)
			modeFramesA = frames;
		else
		if(part == 1)
			modeFramesB = frames;
		else
			modeFramesC = frames;
	}

	public final void loadMenuImages()
	{
		menuBg = GameUtil.loadImage("/ui/menu.png");
		// the battle is over: its stage-long art goes
		resultImage = null;
		bannerImage = null;
		starImage = null;
	}

	public final void loadMenuHud()
	{
		stageIcon = GameUtil.loadImage("/ui/stage.png");
	}

	public final void prepareBattle()
	{
		// Drops the menu art before a battle and hides the marker and stat line left over from the
		// last one.
		menuBg = null;
		stageIcon = null;
		markerVisible = false;
		statText = null;
		GameUtil.gc();
	}

	public final void releaseBattle()
	{
		spriteSheet = null;
		stageImages = null;
		marker = null;
		stageBg = null;
		hud = null;
		GameUtil.gc();
	}

	public final void loadBattlePart(byte part)
	{
		// Part 0 is the effect sheet, 1 the price tag board and unlocked icon, and any other value
		// the marker.
		if(part == 0)
			spriteSheet = new Image[] {GameUtil.loadImage("/ui/effect.png")};
		else
		if(part == 1)
			stageImages = new Image[] {GameUtil.loadImage("/ui/tag.png"), GameUtil.loadImage("/ui/unlocked.png")};
		else
			marker = GameUtil.loadImage("/ui/marker.png");
	}

	public final void loadStageBackground()
	{
		stageBg = GameUtil.loadImage("/ui/bg.png");
	}

	public final void loadHud()
	{
		hud = GameUtil.loadImage("/ui/hud.png");
	}

	public final void loadEnemyPart(byte part)
	{
		// Part 0 is the result panel, 1 the banner and any other value the star; loadMenuImages
		// drops them again.
		if(part == 0)
			resultImage = GameUtil.loadImage("/ui/result.png");
		else
		if(part == 1)
			bannerImage = GameUtil.loadImage("/ui/banner.png");
		else
			starImage = GameUtil.loadImage("/ui/star.png");
	}

	public final void loadStoryImages()
	{
		dialogImage = GameUtil.loadImage("/ui/dialog.png");
	}

	// ---- cutscene hooks (StoryScene) ----

	public final void clearScene()
	{
		// A scene starts with no dialog or pause left over.
		dialogLines = null;
		paused = false;
	}

	public final void startScene()
	{
		sceneOn = true;
		clearScene();
	}

	public final void releaseScene()
	{
		sceneOn = false;
		dialogLines = null;
		// Drops the dialog box image that loadStoryImages loaded.
		dialogImage = null;
	}

	/**
	 * Opens a dialog of {speaker id, text} lines and pauses the scene until pollInput has shown
	 * them all; a call while one is open is ignored.
	 */
	public final void showDialog(byte kind, String[][] lines)
	{
		// A dialog that is already open keeps going; the new lines are dropped, not queued.
		if(dialogLines == null)
		{
			dialogLines = lines;
			dialogLine = 0;
			paused = true;
		}
	}

	public final void drawBackground()
	{
		if(sceneOn)
		{
			Graphics g = render.graphics;
			g.setColor(0);
			// Black bars 24 pixels high across the top and bottom of the 240x320 screen.
			g.fillRect(0, 0, 240, 24);
			g.fillRect(0, 296, 240, 24);
		}
	}

	public final void drawSubtitle(String text, byte x, byte y)
	{
		Graphics g = render.graphics;
		// A negative y puts the box at the bottom, at y 236; a negative x starts the text at 14, 6
		// pixels inside the box's edge at 8.
		box(g, 8, y < 0 ? 236 : y, 224, 56, 0x101010, -1);
		lines(g, text, x < 0 ? 14 : x, (y < 0 ? 236 : y) + 4, 212, 0xFFFFFF);
	}

	public final void drawForeground()
	{
		// Draws nothing between dialogs.
		if(dialogLines == null)
			return;
		Graphics g = render.graphics;
		StoryScene scene = game.storyScene;
		box(g, 0, 230, 240, 90, 0x202840, 0xFFFFFF);
		img(g, dialogImage, 0, 230, Graphics.TOP | Graphics.LEFT);
		// The hero (speaker 0) has faces 0-9, every other speaker faces 10-19.
		int face = "0".equals(dialogLines[dialogLine][0]) ? 0 : 10;
		if(scene.faceSpec != null)
		{
			for(int k = 0; k < scene.faceSpec[face].length; k++)
				drawSprite(scene.faceImages, scene.faceMesh, scene.faceFrameList, 40 + camera.posX - camera.baseX, 316 + camera.posY - camera.baseY,
						scene.faceSpec[face][k][0], true, false, false);
		}
		// The text sits right of the face, from x 84 and 150 pixels wide; the counter shows the
		// line number over the count and the 5 key that moves it on.
		lines(g, dialogLines[dialogLine][1], 84, 236, 150, 0xFFFFFF);
		str(g, (dialogLine + 1) + "/" + dialogLines.length + " 5", 236, 318, Graphics.RIGHT | Graphics.BOTTOM, 0x808080);
	}

	// ---- draw helpers for units, items and tags ----

	/** A sprite frame at world (x, y), {tile, transform, offX, offY} parts from index 2 on. */
	public final void drawSprite(Image[] images, short[][] tiles, short[][][] frames, int x, int y, byte frame, boolean right, boolean onItem,
			boolean flag)
	{
		// Missing art or a frame out of range draws nothing instead of throwing.
		if(images == null || frames == null || frame < 0 || frame >= frames.length)
			return;
		// Sprite2 draws the parts, mirrored and culled as every unit's are.
		part.tileImages = images;
		part.tileInfo = tiles;
		part.animFrames = frames;
		part.animIndex = frame;
		part.originX = x;
		part.originY = y;
		part.facingRight = right;
		part.drawParts(camera);
	}

	public final void drawSparkle(int x, int y, byte frame, boolean right)
	{
		drawSprite(spriteSheet, spriteFrames, spriteMeta, x, y, frame, right, false, false);
	}

	/** Colours a screen area during a special attack: 1 dark, 2 red, 3 blue. */
	public final void drawScreenTint(byte kind, int x, int y, int w, int h)
	{
		// Level FADE_STEPS / 2 = 4 fills 4 of every 8 rows, so the scene stays half visible under
		// the tint.
		veil(render.graphics, kind == 1 ? 0 : kind == 2 ? 0xFF0000 : 0x0000FF, FADE_STEPS / 2, x, y, w, h);
	}

	/** A price. */
	public final void drawText(int value, int x, int y)
	{
		str(render.graphics, String.valueOf(value), x, y, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
	}

	public final void drawText(String text, int x, int y, int anchor, int borderColor, int color, boolean bordered)
	{
		Graphics g = render.graphics;
		if(bordered)
		{
			// Four copies shifted one pixel left, right, up and down in the border colour, with
			// the text drawn on top, give a one-pixel outline.
			str(g, text, x - 1, y, anchor, borderColor);
			str(g, text, x + 1, y, anchor, borderColor);
			str(g, text, x, y - 1, anchor, borderColor);
			str(g, text, x, y + 1, anchor, borderColor);
		}
		str(g, text, x, y, anchor, color);
	}

	public final void drawNumber(byte fontId, int value, int x, int y, int anchor)
	{
		// Numbers are drawn as white text with a black outline.
		drawText(String.valueOf(value), x, y, anchor, 0, 0xFFFFFF, true);
	}

	// ---- plain drawing ----

	private void img(Graphics g, Image image, int x, int y, int anchor)
	{
		// An image that is not loaded yet draws nothing, and the text drawn beside it still shows.
		if(image != null)
			g.drawImage(image, x, y, anchor);
	}

	private void str(Graphics g, String text, int x, int y, int anchor, int color)
	{
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** fill -1 = none, border -1 = none */
	private void box(Graphics g, int x, int y, int w, int h, int fill, int border)
	{
		// A negative colour turns that part off; drawRect takes w - 1 and h - 1 so the border
		// covers exactly the w by h pixels of the fill.
		if(fill >= 0)
		{
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		if(border >= 0)
		{
			g.setColor(border);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	private void box(Graphics g, int[] r, int fill, int border)
	{
		box(g, r[0], r[1], r[2], r[3], fill, border);
	}

	/** Wraps text into lines of at most w pixels, breaking at spaces where it can; returns the next y. */
	private int lines(Graphics g, String text, int x, int y, int w, int color)
	{
		if(text == null)
			return y;
		g.setColor(color);
		int start = 0;
		while(start < text.length())
		{
			// Every line takes at least one character, so a character wider than w still moves on
			// instead of looping forever.
			int end = start + 1;
			while(end < text.length() && font.substringWidth(text, start, end + 1 - start) <= w)
				end++;
			// When text remains and a space lies after start and at or before end, the line breaks
			// at the last such space: with "ab cd" and room for "ab c", end stops at 4, the space
			// at 2 wins, "ab" is drawn and "cd" goes to the next line.
			if(end < text.length() && text.lastIndexOf(' ', end) > start)
				end = text.lastIndexOf(' ', end);
			g.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
			// Skips the spaces at the break so the next line does not start with one.
			for(start = end; start < text.length() && text.charAt(start) == ' '; start++)
				;
		}
		return y;
	}

	/** Covers an area with horizontal lines, level 0 (nothing) to FADE_STEPS (solid). */
	private void veil(Graphics g, int color, int level, int x, int y, int w, int h)
	{
		// Level 0 or below draws nothing; this is how the flash in paint ends once its level drops
		// below 1.
		if(level <= 0)
			return;
		g.setColor(color);
		// One band of level rows every FADE_STEPS rows: level 2 covers 2 rows of each 8, level 8
		// every row.
		for(int row = 0; row < h; row += FADE_STEPS)
			g.fillRect(x, y + row, w, level);
	}

	private void soft(Graphics g, String left, String right)
	{
		if(left != null)
		{
			box(g, okButton, 0x303050, 0x808080);
			// 25 and 215 are the centres of the two 40-pixel-wide soft key boxes.
			str(g, left, 25, 294, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
		if(right != null)
		{
			box(g, backButton, 0x303050, 0x808080);
			str(g, right, 215, 294, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
	}

	private void panel(Graphics g, String title, String text, String left, String right)
	{
		box(g, 16, 90, 208, 140, 0x202840, 0xFFFFFF);
		int y = 98;
		// Without a title the text starts at the top of the box.
		if(title != null)
		{
			str(g, title, 120, y, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
			y += font.getHeight() + 4;
		}
		lines(g, text, 24, y, 192, 0xFFFFFF);
		soft(g, left, right);
	}

	private void pages(Graphics g, String title, String[] pages, int page)
	{
		box(g, 10, 20, 220, 250, 0x202840, 0xFFFFFF);
		// The page shown is page + 1, so page 0 reads 1/n.
		str(g, title + " " + (page + 1) + "/" + pages.length, 120, 28, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		lines(g, pages[page], 20, 56, 200, 0xFFFFFF);
		str(g, "< 4    6 >", 120, 246, Graphics.HCENTER | Graphics.TOP, 0x808080);
		soft(g, null, "Back");
	}

	// ---- paint ----

	protected final void paint(Graphics g)
	{
		render.graphics = g;
		g.setFont(font);
		g.setColor(0);
		// Clears at least 240x320, or the whole canvas if it is larger, before any screen draws.
		g.fillRect(0, 0, Math.max(240, getWidth()), Math.max(320, getHeight()));
		GameScreen s = game;
		switch(s.currentScreen)
		{
		case 0:
			img(g, splash, 0, 0, Graphics.TOP | Graphics.LEFT);
			str(g, "unnamed", 120, 150, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			break;

		case 1:
			img(g, logo, 0, 0, Graphics.TOP | Graphics.LEFT);
			str(g, "Logo", 120, 150, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			break;

		case 2:
			panel(g, "Sound", "Turn the sound on?", "Yes", "No");
			break;

		case 3:
		case 4:
		case 5:
		case 6:
			paintMenu(g);
			break;

		case 7:
			str(g, "Loading", 120, 120, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			box(g, 20, 150, 200, 8, -1, 0xFFFFFF);
			// animTimer capped at 50 gives at most 50 * 4 = 200 pixels, the width of the outline
			// box; at 25 the bar is half full.
			g.fillRect(20, 150, Math.min(s.animTimer, 50) * 4, 8);
			lines(g, tipText, 20, 180, 200, 0xFFFFFF);
			break;

		case 8:
			pages(g, "Help", helpPages, helpPage);
			break;

		case 9:
			pages(g, "About", aboutPages, aboutPage);
			break;

		case 10:
			panel(g, "Sound", "Sound is " + (s.soundPlayer.enabled ? "on." : "off."), "Switch", "Back");
			break;

		case 11:
			paintStages(g);
			break;

		case 12:
			paintModes(g);
			break;

		case 13:
			paintBattle(g);
			break;

		case 14:
			paintGameMenu(g);
			break;

		case 15:
			panel(g, "The end", (s.endingFlag == 2 ? "Every stage is cleared. Endless mode is open." : "This part of the story is over.") + " Press 5.", null, null);
			break;

		case 16:
			s.storyScene.render();
			break;

		case 17:
			img(g, bannerImage, 120, 130, Graphics.HCENTER | Graphics.TOP);
			str(g, s.gameMode == 0 ? "Stage " + (s.stageIndex + 1) + "-" + (s.levelIndex + 1) : "Level " + s.levelIndex, 120, 140,
					Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
			str(g, "Get ready", 120, 160, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			break;

		case 20:
			paintPurchase(g);
			break;

		default:
			break;
		}
		if(fading)
			veil(g, fadeType < 2 ? 0xFFFFFF : 0, (fadeType & 1) == 1 ? fadeStep : FADE_STEPS - fadeStep, 0, 0, 240, 320);
		// The flash level is 4 on the tick spawnEffect started it, then 3, 2 and 1, after which
		// veil draws nothing.
		veil(g, 0xFFFFFF, 4 - (ticks - effectStart), 0, 0, 240, 320);
		if(toastId >= 0 && ticks - toastTime < 40)
		{
			box(g, 10, 40, 220, 22, 0x202840, 0xFFFF00);
			str(g, "Award: " + s.achievementNames[toastId][0], 120, 44, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		}
		// The overlays draw in this order, so the exit prompt covers help and the return-wait
		// panel covers the others; a pause with a dialog open shows the dialog instead of this
		// panel.
		if(paused && dialogLines == null)
			panel(g, "Paused", "Press 5 to go on.", null, null);
		if(helpShown)
			pages(g, "Help", helpPages, helpPage);
		if(exitPromptShown)
			panel(g, "Exit", "Leave the game?", "OK", "Cancel");
		if(awaitingReturn)
			panel(g, null, "Waiting for the browser. Press a key to go back.", null, "Back");
	}

	/** 3 intro, 5 title, 6 main menu, over the menu particles. */
	private void paintMenu(Graphics g)
	{
		GameScreen s = game;
		img(g, menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < s.particles.length; i++)
		{
			short[] p = s.particles[i];
			// A nonzero p[0] marks a live particle; p[1] picks the colour and size row, p[2] and
			// p[3] the position, and p[4] the frame in particleFrames.
			if(p[0] != 0)
			{
				int size = particleFrames[p[1]][p[4]];
				g.setColor(dotColors[p[1]]);
				g.fillRect(p[2], p[3], size, size);
			}
		}
		// Screen 3 shows only the intro page over the particles.
		if(s.currentScreen == 3)
		{
			lines(g, introPages[s.introPage], 20, 130, 200, 0xFFFFFF);
			return;
		}
		if(titleFrames != null)
			img(g, titleFrames[titleFrames.length - 1], 120, 40, Graphics.HCENTER | Graphics.TOP);
		str(g, "unnamed", 120, 70, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		// Screens 4 and 5 show the press prompt; screen 6 goes on to the menu button.
		if(s.currentScreen != 6)
		{
			str(g, "Press 5", 120, 240, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			return;
		}
		// The current menu set turns the option into a button id, which picks both the label and
		// the button size.
		byte id = s.menuTable[s.menuSet][s.menuOption];
		int w = buttonSizes[id][2];
		int h = buttonSizes[id][3];
		box(g, 120 - (w >> 1), 295 - h / 2, w, h, 0x404080, 0xFFFF00);
		str(g, MENU[id], 120, 295 - font.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		// The arrows sit 17 pixels outside the box: for a 90-wide button the box runs from 75 to
		// 165, with "<" at 58 and ">" at 182.
		str(g, "<", 120 - (w >> 1) - 10 - 7, 288, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		str(g, ">", 120 + (w >> 1) + 10 + 7, 288, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		str(g, (s.menuOption + 1) + "/" + s.menuTable[s.menuSet].length, 120, 264, Graphics.HCENTER | Graphics.TOP, 0x808080);
		if(dialogState == 1)
			panel(g, "Info", aboutPages[0], "OK", "Close");
		else
		if(dialogState == 2)
			panel(g, "Exit", "Leave the game?", "OK", "Cancel");
	}

	/** Two halves of 2 rows of 6: enter a stage at level 1 (open), or at its last level (cleared). */
	private void paintStages(Graphics g)
	{
		GameScreen s = game;
		int n = s.stageUnlocked.length;
		img(g, menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		str(g, "Select a stage", 120, 2, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		str(g, "From level 1", 6, 22, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		str(g, "Boss level", 6, 132, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		// Cells 0 to n - 1 start a stage at level 1 and need state 1; cells n to 2n - 1 are its
		// boss level and need state 2; focusIndex counts through both halves.
		for(int i = 0; i < 2 * n; i++)
		{
			int stage = i % n;
			byte state = s.stageUnlocked[stage];
			boolean open = i < n ? state >= 1 : state >= 2;
			// Six cells a row, 38 pixels apart: with 12 stages, cell 13 is stage 1 of the lower
			// half, at x 44, y 150.
			int x = 6 + stage % 6 * 38;
			int y = (i < n ? 40 : 150) + stage / 6 * 40;
			box(g, x, y, 34, 34, open ? state == 2 ? 0x206020 : 0x404080 : 0x303030, -1);
			img(g, stageIcon, x + 17, y + 17, Graphics.HCENTER | Graphics.VCENTER);
			box(g, x, y, 34, 34, -1, i == s.focusIndex ? 0xFFFF00 : 0x808080);
			str(g, String.valueOf(stage + 1), x + 17, y + 2, Graphics.HCENTER | Graphics.TOP, open ? 0xFFFFFF : 0x808080);
			if(state == 2)
				str(g, GRADES[s.stageBestGrade[stage]], x + 17, y + 17, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		}
		if(s.focusIndex >= 0)
		{
			int stage = s.focusIndex % n;
			byte state = s.stageUnlocked[stage];
			// state indexes this array, so it has to stay within 0 to 2.
			String[] states = {"locked", "open", "cleared, best " + GRADES[s.stageBestGrade[stage]]};
			lines(g, "Stage " + (stage + 1) + (s.focusIndex >= n ? " boss level: " : ": ") + states[state], 10, 240, 220, 0xFFFFFF);
		}
		soft(g, "Start", "Back");
	}

	private void paintModes(Graphics g)
	{
		GameScreen s = game;
		img(g, menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		img(g, titleImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
		str(g, "Choose a mode", 120, 76, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		String[] names = {"Story", "Endless"};
		for(int i = 0; i < modeButtons.length; i++)
		{
			int[] r = modeButtons[i];
			boolean on = i == s.selectedIndex;
			box(g, r, on ? 0x404080 : 0x202020, on ? 0xFFFF00 : 0x808080);
			if(on)
				img(g, modeImage, r[0] + r[2] / 2, r[1] + r[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
			str(g, names[i], r[0] + r[2] / 2, r[1] + 4, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			// The endless box shows a locked note while endlessUnlocked is 0.
			if(i == 1 && s.endlessUnlocked == 0)
				str(g, "locked", r[0] + r[2] / 2, r[1] + r[3] - 20, Graphics.HCENTER | Graphics.TOP, 0x808080);
		}
		if(s.menuPhase == 1)
			panel(g, "Endless", "Endless mode opens once the last story stage is cleared.", null, "Back");
		else
		if(s.menuPhase == 2)
			panel(g, "New game", "Start over? The saved progress of this mode is lost.", "OK", "Cancel");
		else
			soft(g, "Select", "Back");
	}

	/** The battle paint order: map, shadows, units and effects, items, map front, arrows; HUD, overlays. */
	private void paintBattle(Graphics g)
	{
		GameScreen s = game;
		Animations battle = s.battleLayer;
		img(g, stageBg, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Without the battle or its layers, only the background is drawn and no HUD.
		if(battle == null || s.scrollLayer == null || s.spriteLayer == null)
			return;
		s.scrollLayer.drawBackLayer();
		s.spriteLayer.drawShadows();
		battle.render();
		// Items are drawn after the units, in 10-pixel depth bands from minY to maxY: 160 to 280
		// makes 13 bands.
		for(int y = battle.minY(); y <= battle.maxY(); y += 10)
			s.spriteLayer.drawItems(y);
		s.scrollLayer.drawMiddleLayer();
		s.scrollLayer.drawFrontLayer();
		if(markerVisible)
		{
			int x = camera.localX(markerX);
			int y = camera.localY(markerY);
			img(g, marker, x, y, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(0xFFFF00);
			// A 28x14 ring centred on the marker's foot point.
			g.drawArc(x - 14, y - 7, 28, 14, 0, 360);
		}
		paintHud(g);
		switch(s.battleState)
		{
		case 1:
			paintResult(g);
			break;

		case 2:
			// bossExitState 2 turns the defeat banner into the revive offer.
			if(s.bossExitState == 2)
				panel(g, "Defeated", "Revive and go on? It is a purchase.", "OK", "Cancel");
			else
				banner(g, "Defeated");
			break;

		case 3:
			banner(g, s.gameMode == 1 ? "Level " + s.levelIndex : "Ready");
			break;

		case 4:
			banner(g, "Level " + s.levelIndex + " clear");
			break;

		case 5:
			// upgradeState 1 asks, 2 reports the purchase and higher values report too few coins;
			// upgradeChoice indexes upgradeCosts.
			if(s.upgradeState == 1)
				panel(g, "Upgrade", "Buy upgrade " + (s.upgradeChoice + 1) + " for " + s.upgradeCosts[s.upgradeChoice] + " coins? You have " + s.coins
						+ ".", "OK", "Cancel");
			else
			if(s.upgradeState > 1)
				panel(g, "Upgrade", s.upgradeState == 2 ? "Upgrade bought." : "Not enough coins.", null, null);
			break;

		case 6:
			panel(g, "Restart", "Go back to level 1?", "OK", "Cancel");
			break;

		case 7:
			// endlessSelectState 1 shows the picker with its price from levelStartCost, 2 reports
			// the start and higher values report too few coins.
			if(s.endlessSelectState == 1)
			{
				panel(g, "Start level", "Level " + s.endlessSelectLevel + ", costs " + GameScreen.levelStartCost(s.endlessSelectLevel) + " coins. You have "
						+ s.coins + ".", "OK", "Cancel");
				box(g, arrowButtons[0], 0x404080, 0xFFFFFF);
				str(g, "^", 120, arrowButtons[0][1] + 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
				str(g, String.valueOf(s.endlessSelectLevel), 120, 178, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
				box(g, arrowButtons[1], 0x404080, 0xFFFFFF);
				str(g, "v", 120, arrowButtons[1][1] + 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			} else
			if(s.endlessSelectState > 1)
				panel(g, "Start level", s.endlessSelectState == 2 ? "Starting at level " + s.endlessSelectLevel + "." : "Not enough coins.", null, null);
			break;

		default:
			break;
		}
		if(s.guideTextShown)
		{
			// guideIndex picks the guide and guideTextId its line in GUIDES.
			box(g, 8, 196, 224, 80, 0x202840, 0xFFFFFF);
			lines(g, GUIDES[s.guideIndex][s.guideTextId], 14, 200, 212, 0xFFFFFF);
		}
	}

	private void banner(Graphics g, String text)
	{
		img(g, bannerImage, 120, 120, Graphics.HCENTER | Graphics.TOP);
		box(g, 20, 130, 200, 30, -1, 0xFFFF00);
		str(g, text, 120, 137, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
	}

	private void paintHud(Graphics g)
	{
		GameScreen s = game;
		Hero p = s.battleLayer.player;
		img(g, hud, 0, 0, Graphics.TOP | Graphics.LEFT);
		if(p != null)
		{
			str(g, "Lv" + p.luck, 4, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
			// The hp fill is p.hpBar, which Animations.update works out as hp * barLengths[0] /
			// maxHp; the mp fill is worked out here.
			box(g, 40, 4, barLengths[0] + 2, 8, 0, 0xFFFFFF);
			g.setColor(0xE02020);
			g.fillRect(41, 5, p.hpBar, 6);
			box(g, 40, 14, barLengths[1] + 2, 6, 0, 0xFFFFFF);
			g.setColor(0x2060E0);
			// With maxMana 0 there is no fill instead of a division by zero; mana 40 of 80 fills
			// 40 * 80 / 80 = 40 pixels.
			if(p.maxMana > 0)
				g.fillRect(41, 15, p.mana * barLengths[1] / p.maxMana, 4);
			str(g, "EXP " + p.experience + "/" + p.nextExperience, 4, 22, Graphics.TOP | Graphics.LEFT, 0xC0C0C0);
		}
		str(g, "Coins " + s.coins, 236, 2, Graphics.TOP | Graphics.RIGHT, 0xFFFF00);
		// Endless level 0 is shown as the lobby.
		str(g, s.gameMode == 0 ? "Stage " + (s.stageIndex + 1) + "-" + (s.levelIndex + 1) : s.levelIndex == 0 ? "Lobby" : "Level " + s.levelIndex, 236, 18,
				Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
		String[] keys = {"9", "7", "Menu"};
		for(int i = 0; i < skillButtons.length; i++)
		{
			box(g, skillButtons[i], -1, 0x808080);
			str(g, keys[i], skillButtons[i][0] + skillButtons[i][2] / 2, skillButtons[i][1] + 4, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
		// Shown for 20 ticks after addStat.
		if(statText != null && ticks - statTime < 20)
			str(g, statText, 120, 66, Graphics.HCENTER | Graphics.TOP, 0x80FF80);
	}

	private void paintResult(Graphics g)
	{
		GameScreen s = game;
		box(g, 20, 50, 200, 200, 0x202840, 0xFFFFFF);
		img(g, resultImage, 120, 50, Graphics.HCENTER | Graphics.TOP);
		// Endless mode shows only the coins; story mode shows three stat rows and the rank with
		// their grades.
		if(s.gameMode == 1)
		{
			str(g, "Endless cleared!", 120, 60, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
			str(g, "Coins " + s.coins, 120, 100, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		} else
		{
			str(g, "Stage clear", 120, 58, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
			// battleStats 1-3 line up with grades 0-2; grades[3] is the rank.
			String[] rows = {"Time " + s.battleStats[1], "Health " + s.battleStats[2], "Score " + s.battleStats[3], "Rank"};
			for(int i = 0; i < rows.length; i++)
			{
				str(g, rows[i], 36, 86 + i * 26, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
				str(g, GRADES[grades[i]], 204, 86 + i * 26, Graphics.TOP | Graphics.RIGHT, 0xFFFF00);
			}
			// One star per grade step of the rank, so S (5) shows five.
			for(int k = 0; k < grades[3]; k++)
			{
				img(g, starImage, 50 + k * 28, 200, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xFFFF00);
				g.drawArc(50 + k * 28, 200, 14, 14, 0, 360);
			}
		}
		// The Next button shows only once resultDelayActive is off.
		if(!s.resultDelayActive)
		{
			box(g, 168, 275, 57, 30, 0x303050, 0xFFFF00);
			str(g, "Next", 196, 282, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
	}

	/** Screen 14: tabs of menuSequence (0 status, 1 skills, 2 awards, 3 pause, 4 shop). */
	private void paintGameMenu(Graphics g)
	{
		GameScreen s = game;
		box(g, 0, 0, 240, 320, 0x181830, -1);
		// The tabs split 240 evenly: five tabs are 48 pixels each.
		int w = 240 / s.menuSequence.length;
		for(int i = 0; i < s.menuSequence.length; i++)
		{
			boolean on = i == s.menuIndex;
			box(g, i * w + 1, 4, w - 2, 22, on ? 0x404080 : 0x202020, on && s.menuLocked ? 0xFFFF00 : 0x808080);
			str(g, TABS[s.menuSequence[i]], i * w + w / 2, 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
		// While menuLocked the tab row has the focus (yellow tab outline) and content cursors show
		// grey; when it is unlocked, the content cursor is yellow.
		int focus = s.menuLocked ? 0x808080 : 0xFFFF00;
		switch(s.menuSequence[s.menuIndex])
		{
		case 0:
			{
				Hero p = s.battleLayer != null ? s.battleLayer.player : null;
				if(p != null)
				{
					String[] rows = {"Level " + p.luck, "HP " + p.hp + "/" + p.maxHp, "MP " + p.mana + "/" + p.maxMana,
							"EXP " + p.experience + "/" + p.nextExperience, "Coins " + s.coins};
					for(int i = 0; i < rows.length; i++)
						str(g, rows[i], 30, 50 + i * 24, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
				}
				break;
			}

		case 1:
			{
				byte[][] marks = s.gameMode == 0 ? s.skillMarks : s.altSkillMarks;
				String[][][] names = s.gameMode == 0 ? skillNames : altSkillNames;
				for(int r = 0; r < skillGrid.length; r++)
				{
					for(int c = 0; c < skillGrid[r].length; c++)
					{
						int v = skillGrid[r][c];
						if(v >= 0)
						{
							// A grid row becomes a screen column, x growing with r and y with c:
							// value 31, at row 3 and index 2, sits at x 120, y 94.
							int x = 6 + r * 38;
							int y = 34 + c * 30;
							byte row = (byte)(v / 10);
							byte col = (byte)(v % 10);
							// The fill is green for a mark of 10, olive where canLearn allows the
							// skill, and grey otherwise.
							box(g, x, y, 34, 26, marks[row][col] == 10 ? 0x206020 : s.canLearn(row, col) ? 0x606020 : 0x303030,
									row == s.listRow && col == s.listCol ? focus : 0x808080);
							// The label is the first letter of the name plus the level, like "C2"
							// for Combo level 2.
							str(g, names[row][col][0].charAt(0) + "" + (col + 1), x + 17, y + 6, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
						}
					}
				}
				lines(g, skillInfo, 8, 218, 224, 0xFFFFFF);
				String[] notes = {null, "Not enough coins.", "Requirements not met.", "Learned!", "Learn this skill?"};
				if(s.menuState > 0)
					panel(g, "Skills", notes[s.menuState], s.menuState == 4 ? "OK" : null, s.menuState == 4 ? "Cancel" : null);
				else
					soft(g, "Select", "Back");
				// Returns so the soft keys at the end are not drawn over this tab's own panel or
				// keys.
				return;
			}

		case 2:
			{
				byte[] done = s.gameMode == 0 ? s.storyAchievements : s.endlessAchievements;
				// 24 awards a page in 6 columns: cell 7 on page 1 is award index 31, at x 44, y
				// 68, numbered 32.
				for(int i = 0; i < 24 && s.achievementPage * 24 + i < done.length; i++)
				{
					int index = s.achievementPage * 24 + i;
					int x = 6 + i % 6 * 38;
					int y = 34 + i / 6 * 34;
					box(g, x, y, 34, 30, done[index] == 0 ? 0x303030 : done[index] == 1 ? 0x606020 : 0x206020,
							i == s.achievementRow * 6 + s.achievementCol ? focus : 0x808080);
					str(g, String.valueOf(index + 1), x + 17, y + 8, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
				}
				str(g, "Page " + (s.achievementPage + 1), 120, 172, Graphics.HCENTER | Graphics.TOP, 0x808080);
				lines(g, achievementInfo, 8, 192, 224, 0xFFFFFF);
				break;
			}

		case 3:
			for(int i = 0; i < pauseItems.length; i++)
			{
				int y = pauseMenuTop + pauseMenuSpacing * i;
				// Boxes 6 * charWidth wide, centred on x 120; the sound row adds its on or off
				// state.
				box(g, 120 - 3 * charWidth, y, 6 * charWidth, 28, i == s.listRow ? 0x404080 : 0x202020, i == s.listRow ? focus : 0x808080);
				str(g, PAUSE[pauseItems[i]] + (pauseItems[i] == 1 ? s.soundPlayer.enabled ? " on" : " off" : ""), 120, y + 7,
						Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			}
			if(s.menuState == 1)
			{
				panel(g, "Quit", "Leave the level for the main menu?", "OK", "Cancel");
				return;
			}
			break;

		case 4:
			{
				for(int i = 0; i < s.shopItems.length; i++)
				{
					byte id = s.shopItems[i];
					int y = 40 + i * 32;
					box(g, 20, y, 200, 28, i == s.listRow ? 0x404080 : 0x202020, i == s.listRow ? focus : 0x808080);
					// Only ids 0, 2 and 4 are marked owned, when their unlockFlags entry is set.
					str(g, SHOP[id] + (s.unlockFlags[id] != 0 && (id == 0 || id == 2 || id == 4) ? " (owned)" : ""), 28, y + 7, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
				}
				String[] notes = {null, "Buy the full game first.", "Already bought.", "The level is at its maximum."};
				// menuState 1-3 picks the note; the panel then takes the place of the soft keys.
				if(s.menuState > 0)
				{
					panel(g, "Shop", notes[s.menuState], null, null);
					return;
				}
				break;
			}

		default:
			break;
		}
		soft(g, "Select", "Back");
	}

	/** Screen 20, by actionStep: 0 offer, 1 confirm, 2 sending, 3 sent (or done), 4 failed. */
	private void paintPurchase(Graphics g)
	{
		GameScreen s = game;
		String name = SHOP[s.actionArg];
		// done once progress reaches progressMax; step 3 then reads as bought.
		boolean done = s.progress >= s.progressMax;
		String[] texts = {"Buy " + name + "? It takes " + s.progressMax + " message(s), " + s.progress + " sent so far.",
				"Send purchase message " + (s.progress + 1) + " of " + s.progressMax + "?", "Sending...",
				done ? name + " is bought." : "Message " + s.progress + " of " + s.progressMax + " sent. Send the next one?",
				"The purchase failed. Try again?"};
		// While sending, neither soft key shows; on step 3 after the last message, OK is hidden
		// and Close stays.
		panel(g, name, texts[s.actionStep], s.actionStep == 2 || s.actionStep == 3 && done ? null : "OK", s.actionStep == 2 ? null : "Close");
	}
}
