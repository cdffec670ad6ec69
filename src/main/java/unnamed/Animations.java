package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle: builds the player and the other units (Heroes), runs them, lands their hits, and
 * draws them with the dust, the floating numbers and the shop tags. The units' data is kept here
 * in one place: TYPES, the AI tables, SEQ and DUST; the frames are /role/<set>.mou, .fl, .frm, .png.
 */
public final class Animations
{
    /** What Hero reads as physics (its ground movement) and as attackData (a summon's hits). */
    public static final class Tuning
    {
        public int accel;
        public int maxSpeed;
        public int activeFrames;
    }

    // Per unit type (Hero.row): {frame set, category, base level, hp in tenths of the level's hp, speed,
    // AI profile or -1}. Type 0 is the player, 17 and 19-23 the bosses, 24 the rider, 25 a coin box
    // and 26 a bomb.
    private static final byte[][] TYPES = {{0, 0, 1, 10, 4, -1}, {1, 1, 1, 10, 3, 0}, {1, 1, 1, 12, 3, 0}, {1, 1, 2, 12, 3, 0},
            {1, 1, 3, 12, 4, 0}, {1, 1, 3, 14, 3, 0}, {1, 1, 2, 16, 2, 0}, {1, 7, 3, 10, 3, 1}, {1, 8, 4, 10, 3, 1},
            {1, 1, 4, 14, 4, 0}, {1, 1, 4, 16, 3, 0}, {1, 1, 2, 14, 4, 0}, {1, 1, 5, 14, 4, 0}, {1, 1, 3, 16, 3, 0},
            {1, 1, 5, 16, 4, 0}, {1, 1, 4, 18, 3, 0}, {1, 1, 5, 18, 4, 0}, {2, 10, 3, 60, 3, 2}, {1, 1, 5, 20, 4, 0},
            {2, 10, 4, 60, 3, 2}, {2, 10, 5, 70, 3, 2}, {2, 10, 4, 60, 4, 2}, {2, 10, 5, 70, 4, 2}, {2, 10, 6, 80, 4, 2},
            {4, 1, 3, 12, 4, 0}, {3, 9, 0, 0, 0, -1}, {3, 9, 0, 0, 0, -1}};
    // Per AI profile (0 fighter, 1 shooter, 2 boss): CombatAi.patterns, weights and actionWeights.
    private static final byte[][][] PATTERNS = {{{0, 0, 8}, {0, 1, 0, 8}, {0, 1, 2, 0, 8}}, {{0, 1, 60}, {2, 1, 70}},
            {{0, 1, 2, 3, 0, 10}, {5, 0, 20}, {3, 4, 0, 10}}};
    private static final byte[][] WEIGHTS = {{40, 0, 35, 1, 25, 2}, {50, 0, 50, 1}, {40, 0, 30, 1, 30, 2}};
    private static final short[][][] ACTIONS = {{{40, 40, 20}, {25, 25, 25, 25}, {10, 30, 10, 30, 20, 60, 20, 60}},
            {{50, 40, 0}, {20, 20, 30, 30}, {10, 30, 10, 30, 30, 80, 30, 80}}, {{30, 60, 30}, {25, 25, 25, 25}, {10, 20, 10, 20, 20, 40, 20, 40}}};
    // EnemyAi.spawnTable of a rider.
    private static final short[][] RIDE = {{40, 30}, {25, 25, 25, 25}, {10, 30, 10, 30, 1, 2, 1, 2}};
    // Every unit's sequences, a tick a row {frame, dx, dz}. Frames: 0 idle, 1 walk, 2 wind-up,
    // 3 strike, 4 hurt, 5 lying, 6 in the air, 7 shot, 8 wide strike. Sequences: 0 idle, 1 walk,
    // 2 hurt, 3 death, 4 down, 5 in the air, 6-10 combo steps, 11-12 attack bodies, 13-14 attack
    // intros, 15 jump, 16 fall, 17 landing, 18-19 shots.
    private static final byte[][][] SEQ = {{{0}, {0}, {0}, {0}}, {{1}, {1}, {0}, {0}}, {{4}, {4}, {4}, {4}},
            {{5}, {5}, {5}, {5}, {5}, {5}}, {{5}, {5}, {5}, {5}, {5}, {5}, {5}, {5}, {5}, {5}, {5}, {5}}, {{6}, {6}},
            {{2}, {2, 2}, {3, 2}, {0}, {0}, {0}}, {{2}, {2, 2}, {3, 2}, {0}, {0}, {0}}, {{2}, {2}, {3, 3}, {0}, {0}, {0}},
            {{2}, {2}, {3, 4}, {0}, {0}, {0}, {0}}, {{2}, {2}, {2}, {3, 6}, {0}, {0}, {0}, {0}},
            {{2}, {2}, {2}, {2}, {2}, {8}, {2}, {2}, {2}, {2}, {8}, {2}, {2}, {2}}, {{8}, {2}},
            {{2}, {2}, {2}, {2}, {2}, {2}}, {{2}, {2}, {2}, {2}, {2}, {2}, {2}, {2}, {2}}, {{6}, {6}, {6}}, {{6}, {6}},
            {{8}, {5}, {5}, {0}}, {{7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}},
            {{7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}, {7, 6}}};
    // The dust of spawnHit, per type, in frame set FX.
    private static final byte[][][][] DUST = {{{{0, -2}, {0, -2}, {1, -1}, {1, -1}, {2}}}, {{{1, -3}, {1, -3}, {2, -2}, {2, -2}, {2, -1}, {2}}}};
    private static final byte FX = 5;
    // The in-game menu's tabs: 0 status, 1 skills, 2 achievements, 3 pause, 4 shop.
    private static final byte[] MENU = {0, 1, 2, 3, 4};

    private GameScreen game;
    public Hero player;
    public Hero[] enemies = new Hero[40];
    public byte[] enemyTypes = new byte[0];
    public byte[] defeatedTypes = new byte[0];
    public int itemSet = 20;
    private int combo;
    public int maxCombo;
    private int comboTimer;
    // Ticks the player stays hit-locked after a hit that hurt it (strike).
    private int hitLock;
    public boolean flashOn;
    public boolean flashEnabled = true;
    public int flashTick;
    public final Tuning physics = new Tuning();
    public Tuning attackData;
    // The depth reach of the player's combo steps 0-4.
    public final byte[] hitDepths = {15, 15, 20, 20, 30};
    // Hero's frame overrides (status effect 3, frameOverride): nothing in this battle sets those, so none.
    public Image[] imageIds;
    public Image[] frameIds;
    private Image[][] images = new Image[6][];
    private short[][][] tiles = new short[6][][];
    private short[][][][] frames = new short[6][][][];
    private Jumper[] dust = new Jumper[10];
    // Floating numbers: {ticks left, font, value, x, y}; as many as dust, they share its loops.
    private int[][] numbers = new int[10][5];
    private PriceTag[] tags;
    /**
     * Sized for the player plus every enemy slot, so render's sort can hold every visible unit at
     * once.
     */
    private Hero[] order = new Hero[enemies.length + 1];

    public Animations(GameScreen game)
    {
        this.game = game;
        physics.accel = 2;
        physics.maxSpeed = 6;
        for (byte i = 0; i < dust.length; i++)
        {
            dust[i] = new Jumper(game);
        }
    }

    // The walkable band: the map's width, and the ground rows of the maps.
    public final int minX()
    {
        return game.engine.camera.boundsX;
    }

    public final int maxX()
    {
        // The band is at least 240 wide even when the map bounds are narrower.
        return game.engine.camera.boundsX + Math.max(game.engine.camera.boundsWidth, 240);
    }

    public final int minY()
    {
        return 160;
    }

    public final int maxY()
    {
        return 280;
    }

    /** Clamps a Y into the band. */
    public final int clampY(int y)
    {
        return Math.max(minY(), Math.min(maxY(), y));
    }

    /** Clamps an X into the band. */
    public final int clampX(int x)
    {
        return Math.max(minX(), Math.min(maxX(), x));
    }

    private void load(int set)
    {
        // frames[set] marks a set as loaded, so each set is read once until releaseAll clears it.
        if (frames[set] == null)
        {
            tiles[set] = GameUtil.readShortGrid(3, 5, "/role/" + set + ".mou");
            frames[set] = GameUtil.readShortGrid3(set == FX ? 3 : 9, 4, "/role/" + set + ".fl", "/role/" + set + ".frm");
            images[set] = new Image[] {GameUtil.loadImage("/role/" + set + ".png")};
        }
    }

    /** Loads frame set part if a type of this level uses it (make loads any that is missing). */
    public final void loadPart(byte part)
    {
        for (byte i = 0; i < enemyTypes.length; i++)
        {
            // load does nothing for a set already loaded, so a type listed twice costs nothing.
            if (TYPES[enemyTypes[i]][0] == part)
            {
                load(part);
            }
        }
    }

    public final void clear()
    {
        for (byte i = 0; i < enemies.length; i++)
        {
            enemies[i] = null;
        }
        for (byte i = 0; i < dust.length; i++)
        {
            dust[i].running = false;
            numbers[i][0] = 0;
        }
        defeatedTypes = new byte[0];
        tags = null;
        combo = 0;
        maxCombo = 0;
        flashOn = false;
    }

    public final void releaseAll()
    {
        clear();
        player = null;
        for (byte i = 0; i < frames.length; i++)
        {
            images[i] = null;
            tiles[i] = null;
            frames[i] = null;
        }
        GameUtil.gc();
    }

    /** The player from the saved level and exp of the mode, its learned skills and savedHpMp. */
    public final void loadPlayer()
    {
        load(FX);
        player = make(0, 40, minY() + (maxY() - minY()) / 2, true);
        Hero p = player;
        // The level is at least 1, even where a saved level is 0.
        p.luck = Math.max(1, game.gameMode == 0 ? game.playerLevel : game.altPlayerLevel);
        p.experience = game.gameMode == 0 ? game.playerExp : game.altPlayerExp;
        applySkills();
        stats(p);
        p.hp = p.maxHp;
        p.mana = p.maxMana;
        // A positive saved hp carries over from the last level, cut down to the new maximum.
        // Otherwise the player starts full.
        if (game.savedHpMp[0] > 0)
        {
            p.hp = Math.min(game.savedHpMp[0], p.maxHp);
            p.mana = Math.min(game.savedHpMp[1], p.maxMana);
        }
        setTier(game.upgradeTier);
    }

    private void stats(Hero p)
    {
        p.nextExperience = GameScreen.expForLevel(p.luck);
        p.strength = GameScreen.baseAttack(p.luck);
        p.defense = GameScreen.baseDefense(p.luck);
        p.crit = GameScreen.baseCrit(p.luck);
        p.maxHp = game.maxHp(p);
        p.maxMana = game.maxMp(p);
    }

    public final void applySkills()
    {
        player.skillLevels = new byte[10];
        for (byte r = 0; r < player.skillLevels.length; r++)
        {
            player.skillLevels[r] = game.highestLearned(r);
        }
    }

    /** The tier sets the player's speed on a riding level. */
    public final void setTier(byte tier)
    {
        // Example: tier 0 gives speed 8, tier 2 gives 10.
        player.baseSpeed = 8 + tier;
        player.speedBoost = 4;
    }

    /** Places the player at the start; a fresh battle (not the next level of a run) starts full. */
    public final void initLevel(boolean fresh)
    {
        game.stageCleared = false;
        game.spawnedCount = 0;
        game.bonusSegment = 0;
        Hero p = player;
        p.originX = 40;
        p.originY = minY() + (maxY() - minY()) / 2;
        p.altitude = 0;
        p.facingRight = true;
        p.visible = true;
        p.horizontalInput = 0;
        p.verticalInput = 0;
        if (fresh)
        {
            p.hp = p.maxHp;
            p.mana = p.maxMana;
        }
        p.setState(game.bonusLevel ? (byte) 1 : (byte) 0);
        combo = 0;
        game.engine.camera.setPosition(0, 0);
        // A story rest level shows the upgrade shop: one tag a tier.
        tags = null;
        if (game.gameMode == 0 && game.isRestLevel())
        {
            load(4);
            tags = new PriceTag[3];
            for (byte r = 0; r < tags.length; r++)
            {
                PriceTag tag = tags[r] = new PriceTag(game);
                tag.tileImages = images[4];
                tag.tileInfo = tiles[4];
                tag.animFrames = frames[4];
                tag.animSequences = SEQ;
                tag.row = r;
                tag.originX = 50 + 70 * r;
                tag.originY = minY() + 4;
                tag.onGround = true;
                tag.visible = true;
                tag.setState((byte) 0);
            }
        }
    }

    public final int[] getHpMp()
    {
        return new int[] {player.hp, player.mana};
    }

    /** Builds a unit of a type from TYPES; its level grows with the stage (or the endless level). */
    private Hero make(int type, int x, int y, boolean right)
    {
        byte[] d = TYPES[type];
        load(d[0]);
        Hero h = new Hero(game);
        h.tileImages = images[d[0]];
        h.tileInfo = tiles[d[0]];
        h.animFrames = frames[d[0]];
        h.animSequences = SEQ;
        h.row = (byte) type;
        h.category = d[1];
        h.originX = x;
        h.originY = y;
        h.facingRight = right;
        h.onGround = true;
        h.grounded = true;
        h.visible = true;
        // Story adds 4 levels a stage, endless one level every two levels. Example: type 3 (base
        // 2) in stageIndex 1 is level 6; in endless level 7 it is level 2 + 3 = 5.
        h.luck = d[2] + (game.gameMode == 0 ? game.stageIndex * 4 : game.levelIndex / 2);
        h.strength = GameScreen.baseAttack(h.luck) * 4;
        h.defense = GameScreen.baseDefense(h.luck) / 4;
        h.crit = GameScreen.baseCrit(h.luck);
        // Example: type 1 at luck 1 gets (300 + 60) * 10 / 10 = 360 hp; boss type 17 at luck 3
        // gets (300 + 180) * 60 / 10 = 2880. The coin box and bomb have 0 in TYPES, so max(1, ...)
        // gives them 1 hp and any hit beats them.
        h.maxHp = Math.max(1, (300 + 60 * h.luck) * d[3] / 10);
        h.hp = h.maxHp;
        h.walkSpeedX = d[4];
        // Depth speed is half the walk speed, rounded up: 3 gives 2, 4 gives 2.
        h.walkSpeedY = (d[4] + 1) / 2;
        h.dashSpeedX = 2 * d[4];
        h.dashSpeedY = d[4];
        h.baseSpeed = d[4];
        if (h.category == 7 || h.category == 8 || h.category == 10)
        {
            h.createParticles();
        }
        if (d[5] >= 0)
        {
            h.combatAi = new CombatAi(h, player, game);
            h.combatAi.patterns = PATTERNS[d[5]];
            h.combatAi.weights = WEIGHTS[d[5]];
            h.combatAi.actionWeights = ACTIONS[d[5]];
        }
        h.setState((byte) 0);
        return h;
    }

    private byte slot()
    {
        for (byte i = 0; i < enemies.length; i++)
        {
            // A removed unit's slot counts as free. With all 40 taken the result is -1, and the
            // add methods then build nothing.
            if (enemies[i] == null || enemies[i].removed)
            {
                return i;
            }
        }
        return -1;
    }

    /** replaces: when it dies, the next enemy of the wave comes (Hero.replaceOnDeath). */
    public final byte addEnemy(byte type, boolean fixed, boolean replaces, int x, int y, boolean faceRight)
    {
        byte i = slot();
        if (i >= 0)
        {
            enemies[i] = make(type, x, y, faceRight);
            enemies[i].replaceOnDeath = replaces;
        }
        return i;
    }

    /** A rider (type 24, category 11): riding, it keeps pace with the camera (EnemyAi); else it fights. */
    public final byte addHelper(int x, int y, boolean faceRight, boolean riding)
    {
        byte i = slot();
        if (i >= 0)
        {
            Hero h = enemies[i] = make(24, x, y, faceRight);
            h.category = 11;
            if (riding)
            {
                h.combatAi = null;
                h.enemyAi = new EnemyAi(h, player, game);
                h.enemyAi.spawnTable = RIDE;
                h.enemyAi.setup(player.baseSpeed, 2);
            }
        }
        return i;
    }

    public final void addCoin(byte type, int x, int y)
    {
        byte i = slot();
        if (i >= 0)
        {
            enemies[i] = make(type, x, y, GameUtil.randomInt(2) == 0);
        }
    }

    /** Every fighter turns to the player and takes it as its target (formationSlot 0). */
    public final void arrange()
    {
        for (byte i = 0; i < enemies.length; i++)
        {
            if (enemies[i] != null && enemies[i].combatAi != null)
            {
                enemies[i].facingRight = enemies[i].originX < player.originX;
                enemies[i].formationSlot = 0;
            }
        }
    }

    /** No fighter is left standing and the player stands still. */
    public final boolean isSafe()
    {
        for (byte i = 0; i < enemies.length; i++)
        {
            Hero e = enemies[i];
            // Coins and bombs (category 9) and riders (category 11) do not keep the field from
            // being safe.
            if (e != null && !e.defeated && !e.removed && e.category != 9 && e.category != 11)
            {
                return false;
            }
        }
        return player.kind == 0;
    }

    public final void resetPlayer()
    {
        player.mana = player.maxMana;
        player.horizontalInput = 0;
        player.verticalInput = 0;
        player.altitude = 0;
        combo = 0;
    }

    public final void updateResult()
    {
        player.horizontalInput = 0;
        player.verticalInput = 0;
    }

    /**
     * The battle's keys: arrows or 2/4/6/8 move, 5 or fire attacks (and buys at a shop tag), 9 and 7
     * use the skills of rows 2 and 1 for mp, a soft key opens the in-game menu.
     */
    public final void updateIntro()
    {
        Hero p = player;
        GameEngine m = game.engine;
        // The current screen is stored before the menu opens. The return keeps any other key from
        // acting this tick.
        if (Input.wasPressed(196608) || Input.tapInRect(m.skillButtons[m.menuSlot]))
        {
            game.storedScreen = game.currentScreen;
            game.menuSequence = MENU;
            game.menuIndex = 0;
            game.menuLocked = true;
            game.shopItems = game.shopOrders[game.gameMode];
            game.setScreen((byte) 14);
            game.openTab(MENU[0]);
            return;
        }
        // A beaten player still opens the menu above, but reads no moves.
        if (p.defeated)
        {
            return;
        }
        p.horizontalInput = (byte) (Input.isHeld(16400) ? 3 : Input.isHeld(32832) ? 4 : 0);
        p.verticalInput = (byte) (Input.isHeld(4100) ? 1 : Input.isHeld(8448) ? 2 : 0);
        byte skill = (byte) (Input.wasPressed(512) || Input.tapInRect(m.skillButtons[m.skillSlotA]) ? 1
                : Input.wasPressed(128) || Input.tapInRect(m.skillButtons[m.skillSlotB]) ? 0 : -1);
        // A skill needs the player idle or walking (kind below 2), its row (1 or 2) learned, and
        // the mp. The cost is paid before performAttack.
        if (skill >= 0 && p.kind < 2 && p.skillLevels[skill + 1] >= 0 && p.mana >= game.mpCost(p, skill))
        {
            p.mana -= game.mpCost(p, skill);
            p.performAttack(skill);
        }
        else if (p.kind == 0 && p.comboQueued)
        {
            // The step queued during the last combo step follows at once.
            p.setState((byte) 2);
        }
        else if (Input.wasPressed(262176))
        {
            // A shop tag showing its hint takes the press, so buying never starts an attack.
            for (byte i = 0; tags != null && i < tags.length; i++)
            {
                if (tags[i].showHint)
                {
                    p.setState((byte) 0);
                    game.prevBattleState = game.battleState;
                    game.battleState = 5;
                    game.battleStateTimer = 0;
                    game.upgradeChoice = tags[i].row;
                    game.upgradeState = 1;
                    game.upgradeTimer = 0;
                    return;
                }
            }
            if (p.kind == 2)
            {
                if (!p.comboQueued && p.comboStep < 4)
                {
                    p.comboStep++;
                    p.comboQueued = true;
                }
            }
            else if (p.kind < 2)
            {
                p.comboStep = 0;
                p.setState((byte) 2);
            }
        }
        // Walking is set last, so an attack started this tick (kind no longer 0) is not
        // overridden. On a riding level the player always walks.
        if (p.kind == 0 && (p.horizontalInput != 0 || p.verticalInput != 0 || game.bonusLevel))
        {
            p.setState((byte) 1);
        }
    }

    public final void update()
    {
        Hero p = player;
        Hitbox cam = game.engine.camera;
        p.update();
        if (hitLock > 0)
        {
            hitLock--;
            p.invincible = true;
        }
        // Clamped after the move, so no input or slide can leave the walkable band.
        p.originX = clampX(p.originX);
        p.originY = clampY(p.originY);
        if (game.bonusLevel)
        {
            // A riding level scrolls on by itself and keeps the player in view.
            cam.moveBy(p.baseSpeed, 0);
            // On a riding level the player is pushed along at least 16 pixels inside the left edge
            // of the view.
            p.originX = Math.max(p.originX, cam.posX + 16);
        }
        else
        {
            // The camera follows the player's X only and keeps its Y.
            cam.setPosition(p.originX - cam.width / 2, cam.posY);
        }
        for (byte i = 0; i < enemies.length; i++)
        {
            Hero e = enemies[i];
            if (e != null && !e.removed)
            {
                // The rider's EnemyAi steers only while it is idle (kind 0) and unbeaten.
                if (e.enemyAi != null && e.kind == 0 && !e.defeated)
                {
                    e.enemyAi.update();
                }
                e.update();
                // A unit that drops 40 pixels behind the view's left edge is removed, so slot()
                // can reuse its place.
                if (game.bonusLevel && e.rightBoxX2 < cam.posX - 40)
                {
                    e.visible = false;
                    e.removed = true;
                }
            }
        }
        // i = -1 is the player, so the player's hits land before the enemies' hits in a tick.
        // Units are already moved, so every box is in its new place.
        for (int i = -1; i < enemies.length; i++)
        {
            Hero attacker = i < 0 ? p : enemies[i];
            if (attacker == null || attacker.removed || !attacker.visible)
            {
                continue;
            }
            // A bomb (category 9) hits while it goes off, after it has been beaten.
            if (attacker.hasLeftBox && (!attacker.defeated || attacker.category == 9))
            {
                // The unit is both attacker and box, so its own attack box is tested.
                hitAll(attacker, attacker, attacker.hitDepth);
            }
            for (byte k = 0; attacker.effects != null && k < attacker.effects.length; k++)
            {
                PartyLayer f = attacker.effects[k];
                // A shot that lands turns off and hits only once. A shot that misses keeps flying
                // and is tested again next tick.
                if (f.active && f.visible && f.hasLeftBox && hitAll(attacker, f, f.hitDepth))
                {
                    f.active = false;
                    f.visible = false;
                }
            }
        }
        for (byte i = 0; i < dust.length; i++)
        {
            if (dust[i].running)
            {
                // The end is checked before update, so the last row of the dust sequence is shown
                // for a full tick before the slot is freed.
                if (dust[i].animTick >= dust[i].animSequences[0].length)
                {
                    dust[i].running = false;
                }
                else
                {
                    dust[i].update();
                }
            }
            // A number rises 1 pixel a tick while it lasts, 15 pixels in all from spawnNumber.
            if (numbers[i][0] > 0)
            {
                numbers[i][0]--;
                numbers[i][4]--;
            }
        }
        for (byte i = 0; tags != null && i < tags.length; i++)
        {
            tags[i].update();
            // Only the tag of the next tier shows its hint, and only within 30 pixels across and
            // 20 pixels in depth.
            tags[i].showHint = tags[i].row == game.upgradeTier + 1 && Math.abs(p.originX - tags[i].originX) < 30 && Math.abs(p.originY - tags[i].originY) < 20;
        }
        for (int i = 0; i < itemSet; i++)
        {
            game.spriteLayer.tickSlot(i);
        }
        game.spawnBonusSegments();
        // strike sets comboTimer back to 0 on every player hit, so the combo ends after 45 ticks
        // with no hit.
        if (++comboTimer > 45)
        {
            combo = 0;
        }
        // Level-ups (exp also comes from items), written back to the mode's saved level and exp.
        while (p.experience >= p.nextExperience && p.luck < 99)
        {
            // The loop can take several levels from one large exp gain; the leftover exp carries
            // over. Every level recomputes the stats and refills hp and mp. Level 99 is the cap,
            // and exp past it is kept.
            p.experience -= p.nextExperience;
            p.luck++;
            stats(p);
            p.hp = p.maxHp;
            p.mana = p.maxMana;
        }
        if (game.gameMode == 0)
        {
            game.playerLevel = p.luck;
            game.playerExp = p.experience;
        }
        else
        {
            game.altPlayerLevel = p.luck;
            game.altPlayerExp = p.experience;
        }
        // Example: 180 of 360 hp with a bar 100 long gives hpBar 50.
        p.hpBar = p.hp * game.engine.barLengths[0] / p.maxHp;
        flashOn = p.reviveFlag != 0;
        if (flashOn)
        {
            flashTick++;
        }
    }

    private boolean hitAll(Hero attacker, Sprite2 box, int depth)
    {
        boolean hit = false;
        // j = -1 stands for the player, so it is tested with the same rule as every enemy. target
        // != attacker keeps a unit from hitting itself.
        for (int j = -1; j < enemies.length; j++)
        {
            Hero target = j < 0 ? player : enemies[j];
            // The player hits everything, the others hit the player, a bomb hits all but coins.
            if (target != null && target != attacker && (attacker == player || target == player || attacker.category == 9) && (target.category != 9 || attacker == player) && strike(attacker, box, target, depth))
            {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * One hit of box (the attacker's own, or one of its shots) on target: the attack box meets the
     * target's body box, and the depth bands meet (box.originY +- depth against target.originY +-
     * target.hitRadius). A beaten, hidden or hit-locked unit takes nothing. The damage is
     * GameScreen's: skill damage for the player's skills, else attackPower, through defensePower,
     * doubled on a critChance roll.
     */
    final boolean strike(Hero attacker, Sprite2 box, Hero target, int depth)
    {
        // Altitude is taken off both boxes, so a unit in the air is hit only by a box that reaches
        // its height.
        if (!target.visible || target.defeated || target.removed || !target.hasRightBox || target.invincible
                || !GameUtil.intersects(box.leftBoxX1, box.leftBoxY1 - box.altitude, box.leftBoxX2, box.leftBoxY2 - box.altitude,
                        target.rightBoxX1, target.rightBoxY1 - target.altitude, target.rightBoxX2, target.rightBoxY2 - target.altitude)
                || !GameUtil.overlaps1D(box.originY - depth, box.originY + depth, target.originY - target.hitRadius, target.originY + target.hitRadius))
        {
            return false;
        }
        // Skill damage applies only to the player's own box while it is in state kind 7. The
        // player's shots and its combo steps use attackPower.
        boolean skill = attacker == player && box == attacker && attacker.kind == 7;
        int damage = skill ? (attacker.variant == 0 ? game.skillDamageB(attacker) : game.skillDamageA(attacker)) : game.attackPower(attacker);
        // Defense scales damage down without reaching zero. Example: 200 against defensePower 50
        // gives 200 * 100 / 150 = 133, rounded down; defense 0 keeps the full 200.
        damage = damage * 100 / (100 + game.defensePower(target));
        int font = 0;
        // A critical doubles the damage after defense and shows it in font 1, so it stands out
        // from a plain hit in font 0.
        if (GameUtil.randomInt(100) < game.critChance(attacker))
        {
            damage *= 2;
            font = 1;
        }
        target.hp -= damage;
        // The number starts 10 pixels above the top of the target's body box, raised by its
        // altitude.
        spawnNumber(font, damage, target.originX, target.rightBoxY1 - target.altitude - 10, target.originY);
        // The target turns to face where the hit came from.
        target.facingRight = box.originX > target.originX;
        if (target.combatAi != null)
        {
            target.combatAi.reset();
        }
        if (target.hp <= 0)
        {
            target.hp = 0;
            defeat(target);
        }
        else if (skill || attacker.kind == 2 && attacker.layer == 4)
        {
            // A skill, or a combo step on layer 4, knocks the target away instead of just hurting
            // it.
            target.startSlide(40, 30, 12, target.altitude, false);
        }
        else if (target.kind != 7)
        {
            target.setState((byte) 3);
            if (target == player)
            {
                // The hurt player stays hit-locked for its hurt and the wind-up of a combo step
                // (the strike on its third tick), so it can move or strike before the next hit.
                hitLock = SEQ[2].length + 3;
            }
        }
        // Hit-locked until its state changes, so one move lands once.
        target.invincible = true;
        if (attacker == player)
        {
            combo++;
            comboTimer = 0;
            maxCombo = Math.max(maxCombo, combo);
            // Example: 133 damage at combo 3 scores 13 + 15 = 28.
            game.battleStats[3] += damage / 10 + combo * 5;
            // Hits give back mp.
            attacker.mana = Math.min(attacker.maxMana, attacker.mana + 5);
        }
        else if (target == player)
        {
            // Any hit on the player ends its combo.
            combo = 0;
        }
        return true;
    }

    /** Knocked away (a bomb starts its count); the player earns exp, kills and the unit's drops. */
    private void defeat(Hero t)
    {
        t.defeated = true;
        // Only the bomb (type 26) counts down 30 ticks in state 5. The coin box shares category 9
        // but slides away instead.
        if (t.category == 9 && t.row == 26)
        {
            t.countdownTicks = 30;
            t.setState((byte) 5);
        }
        else
        {
            // Category 9 is pushed farther (400 against 60) and with a larger third value (20
            // against 12) than a fighter.
            t.startSlide(t.category == 9 ? 400 : 60, 40, t.category == 9 ? 20 : 12, t.altitude, false);
        }
        // A beaten player earns nothing, so the kills, exp and drops below belong to the others
        // only.
        if (t == player)
        {
            return;
        }
        // defeatedTypes keeps each type once.
        if (GameUtil.indexOfByte(t.row, defeatedTypes) < 0)
        {
            defeatedTypes = GameUtil.appendByte(t.row, defeatedTypes);
        }
        if (t.category != 9)
        {
            if (game.gameMode == 0)
            {
                game.totalKills++;
            }
            else
            {
                game.altTotalKills++;
            }
            // Example: a luck 3 unit gives 40 + 60 = 100 exp before applyDoubleBonus, then three
            // times that while unlockFlags[2] is set.
            player.experience += GameScreen.applyDoubleBonus(player, 40 + 20 * t.luck) * (game.unlockFlags[2] != 0 ? 3 : 1);
        }
        // Only ItemSpawner's types (0-7) have an item to show.
        if (t.dropsItem && t.dropId < 8)
        {
            game.spriteLayer.spawn(t.dropId, t.originX, t.originY, 0, false);
        }
        if (t.dropsBonus && t.bonusId < 8)
        {
            game.spriteLayer.spawn(t.bonusId, t.originX + 10, t.originY + 10, 1, false);
        }
    }

    /** Dust of a type; dir 0 goes with a unit facing right. */
    public final void spawnHit(int type, int dir, int x, int y, int z)
    {
        load(FX);
        // When all 10 dust slots are running, the new dust is dropped. spawnNumber does the same
        // with a full numbers table.
        for (byte i = 0; i < dust.length; i++)
        {
            Jumper j = dust[i];
            if (!j.running)
            {
                j.tileImages = images[FX];
                j.tileInfo = tiles[FX];
                j.animFrames = frames[FX];
                j.animSequences = DUST[type];
                j.originX = x;
                j.originY = z;
                // The dust stands at depth z and is drawn raised by z - y, so it appears at y.
                j.altitude = z - y;
                j.facingRight = dir == 0;
                j.onGround = true;
                j.running = true;
                j.setState((byte) 0);
                return;
            }
        }
    }

    /** A number that floats up from x, y for 15 ticks, in the given font. */
    public final void spawnNumber(int font, int value, int x, int y, int z)
    {
        for (byte i = 0; i < numbers.length; i++)
        {
            if (numbers[i][0] <= 0)
            {
                numbers[i][0] = 15;
                numbers[i][1] = font;
                numbers[i][2] = value;
                numbers[i][3] = x;
                numbers[i][4] = y;
                return;
            }
        }
    }

    /** The ground shadow under a unit or a cutscene actor. */
    public final void drawActor(Sprite2 actor, boolean wide)
    {
        int w = wide ? 48 : 28;
        Graphics g = game.engine.render.graphics;
        g.setColor(0x202020);
        // A flat ellipse 6 pixels high, centred on the unit's ground point. Category 10 units get
        // the 48-pixel width.
        g.fillArc(game.engine.camera.localX(actor.originX) - w / 2, game.engine.camera.localY(actor.originY) - 3, w, 6, 0, 360);
    }

    /** The battle's draw: shop tags, then the units by depth with their shadows and shots, dust, numbers. */
    public final void render()
    {
        Hitbox cam = game.engine.camera;
        for (byte i = 0; tags != null && i < tags.length; i++)
        {
            tags[i].draw(cam);
        }
        int n = 0;
        for (int i = -1; i < enemies.length; i++)
        {
            Hero h = i < 0 ? player : enemies[i];
            if (h != null && h.visible)
            {
                int j = n++;
                // Insertion sort by originY, so units lower on the screen draw later, on top. It
                // shifts only on a strictly greater Y, so equal depths keep slot order, with the
                // player (i = -1) first.
                for (; j > 0 && order[j - 1].originY > h.originY; j--)
                {
                    order[j] = order[j - 1];
                }
                order[j] = h;
            }
        }
        for (int i = 0; i < n; i++)
        {
            // Each shadow is drawn just before its unit, so a nearer unit covers the shadows
            // behind it.
            drawActor(order[i], order[i].category == 10);
            order[i].render(cam);
            order[i].renderParticles(cam);
        }
        for (byte i = 0; i < dust.length; i++)
        {
            if (dust[i].running)
            {
                dust[i].draw(cam);
            }
            if (numbers[i][0] > 0)
            {
                game.engine.drawNumber((byte) numbers[i][1], numbers[i][2], cam.localX(numbers[i][3]), cam.localY(numbers[i][4]), Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }
}
