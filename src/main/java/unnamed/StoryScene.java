/*
 * Plays scripted story scenes for seven chapters. It loads a map and the sprite data of the roles
 * a chapter needs, then steps through a table of integer rows that spawn and move actors, show
 * dialogues and subtitles, and drive camera pans, shakes, flashes and fades. Setup is split over
 * loadScene steps 0 to 3, which must run in that order because each step uses what the one before
 * it set or loaded. Once running, update is the per-tick entry: it advances effect timers, runs
 * the current row through dispatchCommand, and on scene frames moves actors and the camera, while
 * render draws layers, actors and overlays. scriptPos and scriptTimer are shared by every row
 * handler, and a handler that finishes its row moves to the next one and runs it at once; when the
 * rows run out, endScript frees the scene's assets and hands control on by chapter.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds one chapter's scene at a time: loading a chapter replaces the role tables, the actor array
 * and the script, while the face assets stay loaded from their first load until unloadScene drops
 * them.
 */
public final class StoryScene {

    /**
     * Owning screen, used to reach the engine and its camera, the scroll and battle layers, and
     * the hand-off fields that endScript sets.
     */
    private GameScreen game;

    /**
     * Set by loadScene step 0 and then read by loadRoles, buildScript and endScript; each of these
     * only covers chapters 0 to 6.
     */
    public byte chapter;

    // Current script and the row being executed
    private int[][] script;
    /**
     * Only moves forward, by one per finished row; once it equals script.length the next
     * dispatchCommand ends the scene.
     */
    private short scriptPos;

    // Spawned actors
    private Player[] actors;
    /**
     * Count of filled slots: updateActors and clearActors stop at it, while findActor and
     * drawActors scan the whole array and skip null slots.
     */
    private short actorCount;

    // Ticks spent on the current script row and the subtitle shown by it
    private int scriptTimer;
    /**
     * scriptTimer is zeroed on every advance and raised once per dispatchCommand, which is what
     * wait rows (action 1) and subtitle rows (action 2) compare with; subtitle stays null except
     * while an action 2 row runs, and render draws it only when it is set.
     */
    private String subtitle;

    // Story role ids used by the scripts (index into roleSpec)
    private byte CMD_IDLE = 0;
    /**
     * The values 0 to 14 match the fifteen entries of roleSpec, so one constant both names a role
     * in script rows and selects its kind and images there; they are plain instance fields, read
     * when buildScript and loadRoles build their arrays.
     */
    private byte CMD_WALK = 1;
    private byte CMD_RUN = 2;
    private byte CMD_JUMP = 3;
    private byte CMD_KICK = 4;
    private byte CMD_PUNCH = 5;
    private byte CMD_BLOCK = 6;
    private byte CMD_FALL = 7;
    private byte CMD_HURT = 8;
    private byte CMD_STEP = 9;
    private byte CMD_SPIN = 10;
    private byte CMD_CAST = 11;
    private byte CMD_QI = 12;
    private byte CMD_SLIDE = 13;
    private byte CMD_TAUNT = 14;

    // Resource kinds shared by several roles
    public static byte kindHero = 0;
    /**
     * The values 0 to 10 index the first level of frameTable, roleSizes, frames, meshes and
     * frameLists, each of which has eleven entries; several roles share a kind, for example roles
     * 5 and 6 both resolve to kindBiker.
     */
    public static byte kindGuard = 1;
    public static byte kindThug = 2;
    public static byte kindBoss = 3;
    public static byte kindDog = 4;
    public static byte kindBiker = 5;
    public static byte kindTruck = 6;
    public static byte kindSpirit = 7;
    public static byte kindCat = 8;
    public static byte kindBird = 9;
    public static byte kindRobber = 10;

    // Per role: [0][0] = resource kind, [1] = indices into imagePaths
    private byte[][][] roleSpec;
    // Per kind: [0] = mesh row count, [1] = frame list row count
    private byte[][] roleSizes;
    /**
     * Roles whose assets loadRoles chose for the current chapter; every role a chapter's script
     * spawns must be listed, because spawnRole reads the per-kind tables without loading them. Set
     * to null by unloadScene.
     */
    private byte[] chapterRoles;
    /**
     * Per-kind animation tables from frameTable, with meshes and frameLists read from resources
     * beside it; slots for kinds the chapter does not use stay null.
     */
    private byte[][][][] frames;
    private short[][][] meshes;
    private short[][][][] frameLists;
    /**
     * Sized to imagePaths, so the image indices in roleSpec address it directly and an index
     * listed by several roles is loaded only once per scene.
     */
    private Image[] images;

    /**
     * Map id per chapter, indexed by chapter in loadMap; it has one entry for each of the seven
     * chapters.
     */
    private byte[] mapIds;

    /**
     * Resource paths without the .png suffix, which loadAssets appends; the forty entries are
     * indexed 0 to 39 by the second part of roleSpec.
     */
    private final String[] imagePaths;

    // Camera movement
    private int targetX;
    /**
     * Pan destination, already clamped to the camera bounds, and per-frame step sizes of at least
     * 1, all filled in by action 13 and used by moveCamera mode 1.
     */
    private int targetY;
    private int stepX;
    private int stepY;

    /**
     * 0 means no camera movement, 1 a pan toward targetX and targetY, 2 following the role in
     * moveRole; condition 3 waits for it to return to 0.
     */
    private byte moveMode;
    private byte moveRole;
    /**
     * Screen-local position the followed role had when following began; moveCamera mode 2 keeps
     * the role at this spot on screen.
     */
    private int anchorX;
    private int anchorY;

    /**
     * While shakeOn, shakeTick counts every update and the scene only steps on multiples of
     * shakePeriod; the || in update keeps the modulo from running when no shake is on.
     */
    private boolean shakeOn;
    private int shakePeriod;
    private int shakeTick;

    /**
     * flashTimer counts down once per update while flashOn; flashTick only advances on scene
     * frames and picks flashColorA or flashColorB in render.
     */
    private boolean flashOn;
    private int flashTimer;
    private int flashTick;
    private int flashColorA;
    private int flashColorB;

    /**
     * Local full-screen colour overlay set by action 22, counted by updateFade; it is separate
     * from the engine fade started by actions 19 and 20.
     */
    private boolean fadeOn;
    private int fadeTimer;
    private int fadeColor;

    // Subtitle texts
    private String[] dialogs;

    // Story dialogues: each line is {speaker, text}
    public String dialogTable[][][];

    /**
     * Dialogue face data loaded by loadFace in loadScene step 2 and dropped by unloadFace;
     * faceImages being null is what marks the set as not loaded.
     */
    public byte[][][] faceSpec;
    public short[][] faceMesh;
    public short[][][] faceFrameList;
    public Image[] faceImages;

    /**
     * Fills only fixed tables; assets are loaded later by loadScene, and game is kept for those
     * later calls.
     */
    public StoryScene(GameScreen game) {
        // Fifteen entries indexed by the CMD_ ids; the second part lists imagePaths indices in the
        // order they land in a spawned actor's tileImages. Roles 5 and 6, 7 and 8, 9 and 10, and
        // 11 and 12 are identical pairs, so loading both of a pair costs no extra tables or
        // images.
        roleSpec = new byte[][][] {{{kindHero}, {0, 1, 2, 3, 4, 5, 6, 7, 8}}, {{kindGuard}, {11, 12, 13, 14, 15, 16}},
                {{kindThug}, {17}}, {{kindBoss}, {18, 19, 20}}, {{kindDog}, {21}}, {{kindBiker}, {22, 23, 24, 25}},
                {{kindBiker}, {22, 23, 24, 25}}, {{kindTruck}, {26, 27, 28, 29, 30, 31, 32, 33}},
                {{kindTruck}, {26, 27, 28, 29, 30, 31, 32, 33}}, {{kindSpirit}, {39}}, {{kindSpirit}, {39}},
                {{kindCat}, {34, 35}}, {{kindCat}, {34, 35}}, {{kindBird}, {36, 27, 28, 37}}, {{kindRobber}, {38}}

        };
        // Row counts of the mesh and frame-list grids read for each kind; for example kind 0 reads
        // 58 mesh rows from 0.mou and 45 frame-list rows from 0.fl and 0.frm.
        roleSizes = new byte[][] {{58, 45}, {30, 27}, {7, 7}, {6, 4}, {3, 3}, {6, 9}, {86, 38}, {6, 6}, {2, 2}, {72, 29},
                {2, 2}};
        mapIds = new byte[] {3, 3, 3, 3, 3, 3, 3};
        imagePaths = new String[] {"/actors/player/0", "/actors/player/1", "/actors/player/2", "/actors/player/3",
                "/actors/player/4", "/actors/player/5", "/actors/player/6", "/actors/player/7", "/actors/player/8",
                "/actors/player/9", "/actors/player/10", "/actors/enemy/76", "/actors/enemy/77", "/actors/enemy/78",
                "/actors/enemy/79", "/actors/enemy/80", "/actors/enemy/81", "/scriptRole/image/0", "/actors/enemy/73",
                "/actors/enemy/74", "/actors/enemy/75", "/actors/playerMoto/7", "/actors/playerMoto/0",
                "/actors/playerMoto/1", "/actors/playerMoto/5", "/actors/playerMoto/3", "/actors/enemy/67",
                "/actors/enemy/59", "/actors/enemy/58", "/actors/enemy/68", "/actors/enemy/69", "/actors/enemy/70",
                "/actors/enemy/71", "/actors/enemy/72", "/scriptRole/image/1", "/scriptRole/image/2", "/actors/enemy/67",
                "/actors/enemy/63", "/scriptRole/image/3", "/actors/enemy/85"

        };
        // Indexed by argument 2 of action 2 rows.
        dialogs = new String[] {
                "\u5510\u5c0f\u9f99\u6478\u6478\u80cc\u5305\uff0c\u9f99\u5e01\u8fd8\u5728\uff0c\u8fd9\u53ef\u662f\u5e08\u95e8\u5b9d\u7269\uff0c\u4e0d\u80fd\u6709\u95ea\u5931\uff01",
                "\u7f8e\u56fd\u7684\u4eba\u6c11\u771f\u53cb\u597d\u5440\uff01"
        };
        // Indexed by argument 2 of action 3 rows; each entry is a whole conversation handed to
        // showDialog in one call, and each speaker is a number turned into a string with
        // String.valueOf.
        dialogTable = new String[][][] {{{String.valueOf(0),
                "\u6211\u6765\u4e86\uff0cAmerica\uff0c\u81ea\u7531\u7684\u56fd\u5ea6\uff01\u54a6\uff1f\u603b\u611f\u89c9\u6709\u4eba\u8ddf\u8e2a\u6211\uff0c\u96be\u9053\u662f\u6709\u4eba\u60e6\u8bb0\u6211\u5305\u91cc\u7684\u4e1c\u897f\uff1f"}},
                {{String.valueOf(21),
                "\u4f60\u5c31\u662f\u5510\u5c0f\u9f99\uff0c\u597d\u5927\u80c6\uff0c\u628a\u5077\u5230\u7684\u9f99\u5e01\u4ea4\u51fa\u6765\uff1f"},
                {String.valueOf(0),
                "\u4f60\u600e\u4e48\u77e5\u9053\uff1f\u54b1\u4eec\u5f88\u719f\u4e48\uff1f\u8c01\u5077\u4f60\u4e1c\u897f\u4e86\uff1f"},
                {String.valueOf(21), "\u9b3c\u5203\uff0c\u8fd8\u4e0d\u73b0\u8eab\uff0c\u770b\u4f60\u7684\u4e86\uff01"}},
                {{String.valueOf(0),
                "\u7ed9\u6211\u7ad9\u4f4f\uff0c\u5c0f\u5b50\u5149\u5929\u5316\u65e5\u6562\u62a2\u6211\u5305\uff01"},
                {String.valueOf(21),
                "\u9b3c\u5203\uff0c\u5e72\u5f97\u597d\uff0c\u593a\u56de\u4e86\u6211\u4eec\u7684\u4e1c\u897f\uff0c\u6211\u63a5\u5230\u9ed1\u6770\u514b\u4f20\u8fbe\u7684\u8001\u5927\u53e3\u4ee4\uff0c\u5bf9\u8fd9\u4e2a\u7a83\u8d3c\u683c\u6740\u52ff\u8bba\uff01"},
                {String.valueOf(0),
                "\u9ed1\u6770\u514b\uff1f\u8001\u5927\uff1f\u6211\u5b8c\u5168\u4e0d\u8ba4\u8bc6\u5440\uff01"},
                {String.valueOf(21), "\u800d\u82b1\u6837\u4e5f\u6ca1\u7528\u3002"},
                {String.valueOf(0), "\u8bef\u4f1a\uff0c\u8bef\u4f1a\uff0c\u6211\u4e0d\u60f3\u51fa\u624b\uff01"},
                {String.valueOf(21),
                "\u4ece\u6765\u6ca1\u4eba\u80fd\u8eb2\u6389\u6211\u4eec\u7684\u8ffd\u6740\u3002\u6015\u4e86\uff1f"},
                {String.valueOf(0),
                "\u4e0d\u662f\uff0c\u6211\u4e00\u51fa\u624b\uff0c\u4f60\u4eec\u4f1a\u6b7b\u4eba\u7684\u3002"},
                {String.valueOf(21),
                "\u597d\uff01\u6211\u5148\u56de\u53bb\u590d\u547d\uff0c\u5c31\u4e0d\u966a\u4f60\u73a9\u4e86\uff0c\u6709\u547d\u5728\uff0c\u518d\u6765\u4f1a\u6211\uff0c\u8bb0\u7740\uff0c\u6211\u662f\u94f6\u72d0\u3002\u9b3c\u5203\uff0c\u53ec\u96c6\u5144\u5f1f\uff0c\u6700\u597d\u628a\u5ca9\u77f3\u54e5\u8bf7\u6765\uff0c\u6d77\u6241\u4ed6\uff01"}},
                {{String.valueOf(0),
                "\u9ed1\u5e2e\u52bf\u529b\u592a\u7316\u7357\u4e86\uff0c\u76f4\u63a5\u660e\u62a2\uff01\u4ed6\u4eec\u8981\u6211\u7684\u9f99\u5e01\u505a\u4ec0\u4e48\uff1f\u8fd9\u662f\u672c\u95e8\u4fee\u70bc\u7528\u7684\uff0c\u4e0d\u80fd\u5f53\u94b1\u82b1\uff0c\u8fd9\u94f6\u72d0\u6df1\u4e0d\u53ef\u6d4b\uff0c\u9b3c\u5203\u4e5f\u4e0d\u597d\u5bf9\u4ed8\uff0c\u770b\u6765\u8981\u593a\u56de\u9f99\u5e01\uff0c\u8981\u6709\u4e00\u756a\u82e6\u6597\u4e86\uff01"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"},
                {String.valueOf(21),
                "\u5c0f\u5f1f\u4eec\uff0c\u597d\u597d\u8ddf\u4ed6\u73a9\uff0c\u6211\u5148\u8d70\u4e86\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0),
                "\u51ed\u7740\u4e24\u6761\u817f\uff0c\u8ffd\u4e0d\u4e0a\u94f6\u72d0\u7684\u56db\u4e2a\u8f6e\u5b50\uff0c\u8fd9\u6709\u8f86\u6469\u6258\uff0c\u5148\u501f\u6765\u7528\u7528\u3002"}},
                {{String.valueOf(29), "\u4e0b\u6765\uff0c\u8fd9\u662f\u6211\u7684\u8f66\u3002"},
                {String.valueOf(0),
                "\u5bf9\u4e0d\u8d77\uff0c\u6211\u6709\u6025\u4e8b\uff0c\u8fd9\u8f66\u6211\u4e00\u5b9a\u4f1a\u4e70\u4e0b\u7684\uff0c\u6211\u4ee5\u7537\u4eba\u4fe1\u8a89\u62c5\u4fdd\uff01"}},
                {{String.valueOf(29),
                "\u6211\u51ed\u4ec0\u4e48\u4fe1\u4f60\uff0c\u6211\u62a5\u8b66\u4e86\uff01\u8b66\u8f66\u9a6c\u4e0a\u5c31\u4f1a\u8ffd\u4e0a\u4f60\uff01\u7b49\u7740\u5750\u7262\u5427\uff01"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(21),
                "\u62a2\u52ab\u7684\u5c0f\u5b50\uff0c\u6211\u547d\u4ee4\u4f60\u9a6c\u4e0a\u505c\u8f66\u3002"},
                {String.valueOf(0),
                "\uff08\u771f\u662f\u7978\u4e0d\u5355\u884c\uff09\u6211\u53ea\u662f\u501f\u7528\uff0c\u8b66\u5bdf\u5148\u751f\uff0c\u6211\u6709\u91cd\u8981\u4e8b\u60c5\u5728\u8eab\uff0c\u4e0d\u80fd\u505c\u4e0b\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u5feb\u95ea\u5f00\uff01\u5239\u8f66\u4e0d\u7075\uff01"},
                {String.valueOf(17),
                "\u5c0f\u7834\u73a9\u5177\u6469\u6258\uff0c\u649e\u6211\u4e00\u4e0b\u8bd5\u8bd5\u5427\uff01"},
                {String.valueOf(0),
                "\u8fd9\u4eba\u4e0d\u662f\u75af\u5b50\u5c31\u662f\u50bb\u5b50\uff0c\u6211\u8df3\u5427\uff01\u5929\u2014\u2014\u9f99\u2014\u2014\u811a\uff01"}},
                {{String.valueOf(0), "\u4e3a\u4ec0\u4e48\u62e6\u6211\uff1f"},
                {String.valueOf(17),
                "\u94f6\u72d0\u521a\u4f20\u7684\u547d\u4ee4\uff0c\u8981\u5bf9\u4ed8\u4f60\u3002\u4ffa\u662f\u4e3a\u793e\u56e2\u505a\u4e8b\uff0c\u8001\u5927\u8ba9\u6211\u780d\u8c01\uff0c\u5c31\u780d\u8c01!"},
                {String.valueOf(0), "\u94f6\u72d0\u7684\u540c\u515a\uff01\u6765\u5427\uff01"},
                {String.valueOf(17),
                "\u8fd9\u5730\u65b9\u521a\u62a5\u9500\u4e86\u4e24\u8f86\u8b66\u8f66\uff0c\u9a6c\u4e0a\u8981\u6709\u6761\u5b50\u6765\uff0c\u8981PK\u5c31\u8ddf\u6211\u6765\u3002"}},
                {{String.valueOf(0),
                "\u5927\u5757\u5934\uff0c\u8ba9\u4f60\u9886\u6559\u6211\u9f99\u62f3\u7684\u5389\u5bb3\uff01"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(17), "\u5c31\u8fd9\u91cc\u8f83\u91cf\u5427\uff01"}},
                {{String.valueOf(0), "\u628a\u9f99\u5e01\u8fd8\u7ed9\u6211\uff0c\u5c31\u4e0d\u5fc5\u6253\u4e86\u3002"},
                {String.valueOf(17), "\u62f3\u5934\u8bf4\u8bdd\uff01"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0),
                "\u56db\u80a2\u53d1\u8fbe\uff0c\u5934\u8111\u7b80\u5355\u7684\u5bb6\u4f19\u3002\u6211\u60f3\u77e5\u9053\uff0c\u4f60\u4eec\u793e\u56e2\u8c01\u6700\u5f53\u5bb6\u3002"},
                {String.valueOf(17), "\u706b\u9e26\u4e0d\u4f1a\u653e\u8fc7\u4f60\uff5e\uff5e"},
                {String.valueOf(0), "\u706b\u9e26\uff1f\u4ed6\u5728\u54ea\u513f\uff1f"},
                {String.valueOf(17), "\u6b7b\u4e5f\u4e0d\u4f1a\u544a\u8bc9\u4f60\uff0c\u8001\u5927\u5728\u54ea\u513f\u3002"},
                {String.valueOf(0),
                "\u53e4\u60d1\u4ed4\u4e0d\u7528\u8111\uff0c\u4e00\u8f88\u5b50\u90fd\u662f\u53e4\u60d1\u4ed4\uff01\u81f3\u5c11\u73b0\u5728\u6211\u77e5\u9053\u4e86\uff0c\u706b\u9e26\u5c31\u662f\u4f60\u4eec\u8001\u5927\u3002\u4f60\u8d70\u5427\uff01"}},
                {{String.valueOf(17),
                "\u2026\u2026\uff0c\uff08\u8fd9\u5c0f\u5b50\u529f\u592b\u9ad8\uff0c\u6709\u6c14\u5ea6\uff0c\u6211\u6709\u70b9\u6b23\u8d4f\u4ed6\u4e86\uff01\uff09"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}},
                {{String.valueOf(0), "\u591f\u80c6\u5c31\u522b\u8dd1\uff0c\u5c0f\u767d\u8138\u3002"}}};

        // Assigned last; nothing above reads game, and buildScript, which does, only runs in
        // loadScene step 3.
        this.game = game;
    }

    // Script rows: {0, action, args...} executes an action, {1, condition, args...} waits for a condition.
    private int[][] buildScript(byte chapter) {
        // Every y value is the battle layer's ground middle, minY + (maxY - minY) / 2, plus an
        // offset: with minY 200 and maxY 280 a row at middle + 30 puts a role at y 270. Chapter 0
        // traced: spawn IDLE at x 80 facing right, start engine fade 2 and wait for it, show
        // dialogue 0, spawn WALK at x 260 facing left, send it with sequence 1 to x 160 over 20
        // ticks, then wait until it stops moving.
        int[][][] scripts = new int[][][] {
                {
                        {0, 0, CMD_IDLE, 80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 20, 0},
                        {0, 3, 0},
                        {0, 0, CMD_WALK, 260, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 0, 0},
                        {0, 10, CMD_WALK, 1, 0, 160, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {1, 1, CMD_WALK},
                        {0, 1, 10},
                        {0, 3, 1},
                        {0, 0, CMD_RUN, 40, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 11, CMD_RUN, 1, 0},
                        {0, 1, 20},
                        {0, 4, CMD_IDLE, 0},
                        {0, 24, CMD_IDLE, 1, 0},
                        {0, 1, 10},
                        {0, 10, CMD_IDLE, 0, 0, 80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 10, 1},
                        {1, 1, CMD_IDLE},
                        {0, 10, CMD_IDLE, 0, 0, 80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1},
                        {1, 1, CMD_IDLE},
                        {0, 10, CMD_RUN, 1, 0, 135, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 5},
                        {0, 1, 2},
                        {0, 21, 16777215, 16711680, 2},
                        {1, 1, CMD_RUN},
                        {0, 4, CMD_RUN, 0},
                        {0, 4, CMD_IDLE, 1},
                        {0, 1, 20},
                        {0, 24, CMD_IDLE, 0, 1},
                        {0, 24, CMD_WALK, 2, 3},
                        {0, 1, 20},
                        {0, 24, CMD_WALK, 0, 3},
                        {0, 3, 2},
                        {0, 4, CMD_WALK, 1},
                        {0, 4, CMD_RUN, 1},
                        {0, 10, CMD_WALK, 1, 0, 300, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 15},
                        {0, 10, CMD_RUN, 1, 0, 300, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 5},
                        {1, 1, CMD_RUN},
                        {0, 24, CMD_IDLE, 1, 4},
                        {0, 1, 20},
                        {0, 24, CMD_IDLE, 0, 1},
                        {0, 3, 3},
                        {0, 24, CMD_IDLE, 0, 1},
                        {0, 10, CMD_IDLE, 1, 0, 260, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 30},
                        {0, 1, 15},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_IDLE, -20, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 0, CMD_WALK, 150, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 0, 0},
                        {0, 0, CMD_JUMP, 290, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 30, 1, 0},
                        {0, 20, 0},
                        {0, 10, CMD_IDLE, 1, 0, 80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {1, 1, CMD_IDLE},
                        {0, 3, 5},
                        {0, 4, CMD_WALK, 1},
                        {0, 10, CMD_WALK, 1, 0, 220, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 15},
                        {1, 1, CMD_WALK},
                        {0, 12, CMD_WALK, 0},
                        {0, 1, 10},
                        {0, 10, CMD_JUMP, 1, 1, 310, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 30, 15},
                        {0, 1, 15},
                        {0, 10, CMD_JUMP, 1, 0, 390, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 30, 5},
                        {0, 24, CMD_IDLE, 1, 4},
                        {0, 1, 20},
                        {0, 24, CMD_IDLE, 0, 1},
                        {0, 3, 6},
                        {0, 10, CMD_IDLE, 1, 0, 260, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 30},
                        {0, 1, 15},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_KICK, 90, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 30, 1, 0},
                        {0, 0, CMD_IDLE, -20, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 0, CMD_PUNCH, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 2},
                        {0, 0, CMD_BLOCK, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 8, CMD_BLOCK},
                        {0, 20, 0},
                        {0, 10, CMD_IDLE, 1, 0, 100, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 10},
                        {0, 1, 10},
                        {0, 4, CMD_KICK, 0},
                        {1, 1, CMD_IDLE},
                        {0, 3, 10},
                        {0, 10, CMD_IDLE, 1, 0, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 10},
                        {1, 1, CMD_IDLE},
                        {0, 8, CMD_IDLE},
                        {0, 8, CMD_PUNCH},
                        {0, 9, CMD_BLOCK},
                        {0, 4, CMD_KICK, 1},
                        {0, 24, CMD_KICK, 1, 1},
                        {0, 1, 20},
                        {0, 24, CMD_KICK, 0, 1},
                        {0, 3, 11},
                        {0, 24, CMD_KICK, 1, 0},
                        {0, 10, CMD_BLOCK, 1, 0, 140, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {1, 1, CMD_BLOCK},
                        {0, 10, CMD_BLOCK, 1, 0, 310, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 10},
                        {1, 1, CMD_BLOCK},
                        {0, 24, CMD_KICK, 0, 0},
                        {0, 3, 12},
                        {0, 1, 15},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_FALL, -150, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 40, 1, 0},
                        {0, 0, CMD_CAST, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 40, 1, 0},
                        {0, 0, CMD_HURT, -150, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 60, 1, 0},
                        {0, 0, CMD_BLOCK, -80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 0, CMD_QI, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 60, 1, 0},
                        {0, 20, 0},
                        {0, 1, 10},
                        {0, 10, CMD_FALL, 1, 0, 100, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 40, 15},
                        {0, 10, CMD_HURT, 1, 0, 100, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 60, 15},
                        {0, 10, CMD_BLOCK, 1, 0, 310, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {0, 1, 15},
                        {0, 24, CMD_FALL, 1, 5},
                        {0, 24, CMD_HURT, 1, 0},
                        {0, 24, CMD_BLOCK, 1, 7},
                        {0, 17, 6},
                        {1, 1, CMD_FALL},
                        {0, 0, CMD_STEP, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 - 40 - 30, 1, 0},
                        {0, 0, CMD_SPIN, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 60 - 30, 1, 0},
                        {0, 15, 0, 5},
                        {0, 1, 1},
                        {0, 12, CMD_STEP, 0},
                        {0, 12, CMD_SPIN, 0},
                        {0, 15, 0, 10},
                        {0, 1, 1},
                        {0, 21, 16777215, 16711680, 4},
                        {0, 8, CMD_FALL},
                        {0, 8, CMD_HURT},
                        {0, 15, 0, 5},
                        {0, 1, 1},
                        {0, 18},
                        {1, 1, CMD_BLOCK},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_SLIDE, 320, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 0, 0},
                        {0, 0, CMD_IDLE, -80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 0, CMD_PUNCH, -80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 2},
                        {0, 0, CMD_BLOCK, -80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 8, CMD_PUNCH},
                        {0, 8, CMD_IDLE},
                        {0, 20, 0},
                        {0, 10, CMD_SLIDE, 1, 0, 140, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 30},
                        {0, 1, 30},
                        {0, 10, CMD_BLOCK, 1, 0, 240, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {0, 10, CMD_IDLE, 1, 0, 240, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {0, 10, CMD_PUNCH, 2, 0, 240, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {0, 24, CMD_BLOCK, 1, 0},
                        {0, 1, 10},
                        {0, 24, CMD_BLOCK, 0, 0},
                        {0, 3, 20},
                        {0, 8, CMD_BLOCK},
                        {0, 9, CMD_PUNCH},
                        {0, 9, CMD_IDLE},
                        {0, 11, CMD_IDLE, 4, 0},
                        {1, 2, CMD_PUNCH, 0, CMD_SLIDE, 0},
                        {0, 11, CMD_SLIDE, 2, 0},
                        {0, 10, CMD_PUNCH, 2, 2, 160, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 80, 5},
                        {0, 1, 5},
                        {0, 11, CMD_SLIDE, 3, 0},
                        {0, 1, 5},
                        {0, 15, 0, 5},
                        {1, 1, CMD_PUNCH},
                        {0, 0, CMD_STEP, 160, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2 + 80 - 30, 1, 0},
                        {0, 15, 0, 5},
                        {0, 12, CMD_STEP, 0},
                        {0, 21, 16777215, 16711680, 4},
                        {0, 8, CMD_PUNCH},
                        {0, 15, 0, 5},
                        {1, 1, CMD_IDLE},
                        {0, 1, 10},
                        {0, 3, 21},
                        {0, 4, CMD_SLIDE, 1},
                        {0, 10, CMD_SLIDE, 1, 0, 290, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 30},
                        {1, 1, CMD_SLIDE},
                        {0, 3, 22},
                        {0, 10, CMD_IDLE, 1, 0, 290, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 30},
                        {0, 1, 10},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_SLIDE, 150, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 0, 0},
                        {0, 0, CMD_IDLE, -80, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 20, 0},
                        {0, 10, CMD_IDLE, 1, 0, 70, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 20},
                        {1, 1, CMD_IDLE},
                        {0, 11, CMD_SLIDE, 3, 0},
                        {0, 3, 25},
                        {0, 1, 10},
                        {0, 3, 26},
                        {0, 20, 1},
                        {0, 23}},
                {
                        {0, 0, CMD_TAUNT, 170, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 0, 0},
                        {0, 0, CMD_IDLE, 70, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 1, 0},
                        {0, 20, 0},
                        {0, 10, CMD_IDLE, 1, 0, 120, game.battleLayer.minY() + (game.battleLayer.maxY() - game.battleLayer.minY()) / 2, 5},
                        {1, 1, CMD_IDLE},
                        {0, 3, 30},
                        {0, 1, 10},
                        {0, 3, 31},
                        {0, 20, 1},
                        {0, 23}}};
        // Only the chosen chapter's rows are kept; the other scripts built above are dropped when
        // this returns.
        return scripts[chapter];
    }

    // ---- Public behavior ----

    public final void loadScene(byte chapterNo, byte step) {
        // Called with step 0, 1, 2 and 3 in turn: step 1 reads the chapter set by step 0, step 2
        // loads faces and starts the engine scene, and step 3 relies on step 1's role tables
        // because its first update may already run spawn rows.
        switch (step) {
            case 0:
                this.chapter = chapterNo;
                // mapIds has seven entries, so chapter here must be 0..6.
                loadMap(this.chapter);
                return;
            case 1:
                loadRoles();
                return;
            case 2:
                begin();
                return;
            case 3:
                // A fresh array for each scene, so findActor cannot find an actor left over from
                // an earlier chapter.
                actors = new Player[15];
                actorCount = 0;
                // Runs before the script is attached; it clears the subtitle, the engine scene,
                // shake, flash, camera movement and both fades, so no effect from an earlier scene
                // carries over.
                reset();
                // buildScript reads battleLayer ground bounds, so the stage must be set up before
                // this step; chapter must be 0..6 or the lookup throws.
                script = buildScript(chapter);
                scriptPos = 0;
                // Runs the first tick at once, so the opening rows up to the first one that waits
                // have executed before the first render, unless the engine is paused.
                update();
                break;
            default:
                break;
        }
    }

    private void reset() {
        // Shared by loadScene and clearActors; it does not touch script or scriptPos, so a running
        // script keeps its place when action 23 clears the actors.
        scriptTimer = 0;
        subtitle = null;
        game.engine.clearScene();
        resetShake();
        resetFlash();
        moveMode = 0;
        // With engine.fading false, checkPending stops waiting on any fade that was running before
        // the reset.
        game.engine.fading = false;
        fadeOn = false;
    }

    private void loadMap(byte chapterNo) {
        game.scrollLayer.loadMap(mapIds[chapterNo]);
    }

    private void loadRoles() {
        // Each list holds exactly the roles spawned by that chapter's script, including roles that
        // only appear partway through, such as STEP and SPIN in chapter 3; any other chapter gets
        // an empty list and loadAssets then loads nothing.
        switch (chapter) {
            case 0:
                chapterRoles = new byte[] {CMD_IDLE, CMD_WALK, CMD_RUN};
                break;
            case 1:
                chapterRoles = new byte[] {CMD_IDLE, CMD_WALK, CMD_JUMP};
                break;
            case 2:
                chapterRoles = new byte[] {CMD_KICK, CMD_IDLE, CMD_PUNCH, CMD_BLOCK};
                break;
            case 3:
                chapterRoles = new byte[] {CMD_FALL, CMD_CAST, CMD_HURT, CMD_BLOCK, CMD_QI, CMD_STEP, CMD_SPIN};
                break;
            case 4:
                chapterRoles = new byte[] {CMD_SLIDE, CMD_IDLE, CMD_PUNCH, CMD_BLOCK, CMD_STEP};
                break;
            case 5:
                chapterRoles = new byte[] {CMD_SLIDE, CMD_IDLE};
                break;
            case 6:
                chapterRoles = new byte[] {CMD_TAUNT, CMD_IDLE};
                break;
            default:
                chapterRoles = new byte[0];
                break;
        }
        loadAssets();
    }

    private void begin() {
        // Faces are loaded once and kept across later scenes until unloadScene, since loadFace
        // skips the work while faceImages is set.
        loadFace();
        game.engine.startScene();
    }

    private void loadAssets() {
        // Returns before allocating anything when no roles are listed, which leaves frames,
        // meshes, frameLists and images as they were.
        if (chapterRoles == null || chapterRoles.length <= 0) {
            return;
        }
        // Fresh per-kind arrays on every call, eleven slots to match the kinds; the null checks
        // below then load each kind's data once even when several roles share it.
        frames = new byte[11][][][];
        meshes = new short[frames.length][][];
        frameLists = new short[frames.length][][][];
        images = new Image[imagePaths.length];
        for (byte r = 0; r < chapterRoles.length; r++) {
            byte role = chapterRoles[r];
            // Example: roles 5 and 6 both give kind 5, so when role 6 is reached, frames[5],
            // meshes[5] and frameLists[5] are already set and are not read again.
            byte file = roleSpec[role][0][0];
            // frame table
            if (frames[file] == null) {
                frames[file] = frameTable(file);
            }
            // mesh
            if (meshes[file] == null) {
                // Grid of roleSizes[kind][0] rows and 5 columns from the kind's .mou file; the
                // frame lists below use roleSizes[kind][1] rows of 4 from the kind's .fl and .frm
                // pair.
                meshes[file] = GameUtil.readShortGrid(roleSizes[file][0], 5,
                        "/scriptRole/info/" + file + ".mou");
            }
            // frame lists
            if (frameLists[file] == null) {
                frameLists[file] = GameUtil.readShortGrid3(roleSizes[file][1], 4,
                        "/scriptRole/info/" + file + ".fl",
                        "/scriptRole/info/" + file + ".frm");
            }
            // images
            for (byte i = 0; i < roleSpec[role][1].length; i++) {
                // Images are cached by imagePaths index, so an index listed by several roles is
                // loaded once per scene.
                if (images[roleSpec[role][1][i]] == null) {
                    images[roleSpec[role][1][i]] = GameUtil.loadImage(imagePaths[roleSpec[role][1][i]] + ".png");
                }
            }
        }
    }

    private void unloadScene() {
        // clearActors also calls reset, so the subtitle, effects and camera movement are cleared
        // together with the actors before the tables are dropped.
        clearActors();
        chapterRoles = null;
        // images is only allocated by loadAssets, so with nothing loaded this block, including the
        // gc call, is skipped.
        if (images != null) {
            frames = null;
            meshes = null;
            frameLists = null;
            for (short i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
            GameUtil.gc();
        }
        unloadFace();
        // Engine scene state is released last, after every local reference has been cleared.
        game.engine.releaseScene();
    }

    // Polls input and moves past a dialogue row once it is no longer paused.
    public final void resume() {
        // pollInput runs on every call, whether or not a dialogue row is current.
        game.engine.pollInput();
        // The scriptPos bound keeps a finished script from being indexed; on advancing,
        // scriptTimer is zeroed so the next row counts from zero, and dispatchCommand runs it at
        // once.
        if (script != null && scriptPos < script.length && script[scriptPos][0] == 0 && script[scriptPos][1] == 3
                && !game.engine.paused) {
            scriptPos++;
            scriptTimer = 0;
            dispatchCommand();
        }
    }

    public final void update() {
        // An early return here freezes effect timers, the script and the actors alike for as long
        // as the engine is paused.
        if (game.engine.paused) {
            return;
        }
        if (shakeOn) {
            // Wrapped so the counter stays small during a long shake; it is only ever read modulo
            // shakePeriod.
            shakeTick++;
            if (shakeTick > 100000) {
                shakeTick = 0;
            }
        }
        if (flashOn) {
            // Counts down on every update, including ticks a shake holds back; with flashTimer 2
            // it drops to 1 and then 0 on the next two updates and the flash is switched off on
            // the third.
            if (flashTimer > 0) {
                flashTimer--;
            } else {
                resetFlash();
            }
        }
        // The local fade and the script run on every tick; only the steps below wait for a scene
        // frame while shaking.
        updateFade();
        dispatchCommand();
        // While shaking, the scene only advances every shakePeriod ticks.
        boolean frameNow = !shakeOn || shakeTick % shakePeriod == 0;
        // With shakePeriod 6, as set by chapter 3's action 17, shakeTick values 0, 6, 12 and so on
        // let this block run, so actors and camera move once every six ticks while scriptTimer
        // still counts every tick.
        if (frameNow) {
            updateActors();
            moveCamera();
            // Fade completion is only checked on scene frames, so during a shake a fade that has
            // ended is noticed on the next aligned tick.
            checkPending();
            advanceFlash();
        }
    }

    private void dispatchCommand() {
        // Returns before the timer bump when no script is attached, as before loadScene step 3.
        if (script == null) {
            return;
        }
        // Running out of rows is the only path to endScript.
        if (scriptPos >= script.length) {
            endScript();
        } else {
            // Column 0 picks the handler: 0 runs an action, 1 tests a condition; any other value
            // leaves the row current, so it is retried on every tick.
            switch (script[scriptPos][0]) {
                case 0:
                    executeAction();
                    break;
                case 1:
                    checkCondition();
                    break;
                default:
                    break;
            }
        }
        // Bumped after the handler and after any rows it chained into, so a row's first run always
        // sees 0 and its later ticks see larger values.
        scriptTimer++;
    }

    private void endScript() {
        // Assets are released before the hand-off, so the next screen or scene starts without this
        // chapter's tables and images.
        unloadScene();
        switch (chapter) {
            case 0:
                // Chapters 0, 1, 2, 4 and 5 each set a level index and a scene step before
                // switching screen, chapter 0 with step 1 and the others with step 2.
                game.stageIndex = 0;
                game.levelIndex = 1;
                game.sceneStep = 1;
                game.setScreen((byte) 7);
                return;
            case 1:
                game.stageIndex = 0;
                game.levelIndex = 2;
                game.sceneStep = 2;
                game.setScreen((byte) 7);
                return;
            case 2:
                game.stageIndex = 0;
                game.levelIndex = 3;
                game.sceneStep = 2;
                game.setScreen((byte) 7);
                return;
            case 3:
                // Chapter 3 continues straight into the chapter 4 scene through openScene instead
                // of a level.
                game.openScene((byte) 4);
                return;
            case 4:
                game.stageIndex = 0;
                game.levelIndex = 5;
                game.sceneStep = 2;
                game.setScreen((byte) 7);
                return;
            case 5:
                game.stageIndex = 0;
                game.levelIndex = 7;
                game.sceneStep = 2;
                game.setScreen((byte) 7);
                return;
            case 6:
                // Chapter 6 sets no level index; it flags skills to open after the load and uses
                // scene step 3.
                game.openSkillsAfterLoad = true;
                game.sceneStep = 3;
                game.setScreen((byte) 7);
                break;
            default:
                break;
        }
    }

    private void executeAction() {
        // Arguments start at column 2 and their meaning depends on the action in column 1. Actions
        // that finish at once set advance, actions 1, 2 and 15 finish after their tick count, and
        // actions 3, 19 and 20 never set it and wait for something outside this method.
        boolean advance = false;
        short aIdx;

        switch (script[scriptPos][1]) {
            case 0:
                // Spawn: role, x, y, facing (1 means right) and the intro sequence passed to
                // startSequence; the role's kind must already have been loaded by loadRoles.
                spawnRole((byte) script[scriptPos][2], script[scriptPos][3], script[scriptPos][4], (byte) script[scriptPos][5], (byte) script[scriptPos][6]);
                advance = true;
                break;
            case 1:
                // Example: {0, 1, 20} keeps the row current until scriptTimer reaches 20.
                if (scriptTimer >= script[scriptPos][2]) {
                    advance = true;
                }
                break;
            case 2:
                // The subtitle is picked only on the row's first tick and cleared on the tick its
                // count is reached, so it is drawn for the ticks in between.
                if (subtitle == null) {
                    subtitle = dialogs[script[scriptPos][2]];
                }
                if (scriptTimer >= script[scriptPos][3]) {
                    subtitle = null;
                    advance = true;
                }
                break;
            // showDialog is called again on every tick while this row is current.
            case 3:
                // Advanced later by checkPending() or resume().
                game.engine.showDialog((byte) 1, dialogTable[script[scriptPos][2]]);
                break;
            case 4:
                // Actions 4 to 12 and 24 look the role up by id; if it is not spawned the change
                // is skipped but the row still advances.
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].facingRight = (script[scriptPos][3] == 1);
                }
                advance = true;
                break;
            case 5:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].stopMove();
                    // Stops any running move, then sets position and draw layer directly.
                    actors[aIdx].originX = script[scriptPos][3];
                    actors[aIdx].originY = script[scriptPos][4];
                    actors[aIdx].drawLayer = script[scriptPos][5];
                }
                advance = true;
                break;
            case 6:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].dead = true;
                }
                advance = true;
                break;
            case 7:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].dead = false;
                }
                advance = true;
                break;
            case 8:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].visible = false;
                }
                advance = true;
                break;
            case 9:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].visible = true;
                }
                advance = true;
                break;
            case 10:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].stopMove();
                    // Columns are role, sequence, next state, target x, target y and duration in
                    // ticks.
                    actors[aIdx].nextState = (byte) script[scriptPos][4];
                    actors[aIdx].targetX = script[scriptPos][5];
                    actors[aIdx].targetY = script[scriptPos][6];
                    // Each axis gets distance / duration per step, with at least 1; example: a
                    // role at x 260 sent to x 160 over 20 ticks gets stepX 5, and an unchanged y
                    // gives 0, raised to 1.
                    actors[aIdx].stepX = Math.abs(actors[aIdx].targetX - actors[aIdx].originX) / script[scriptPos][7];
                    if (actors[aIdx].stepX <= 0) {
                        actors[aIdx].stepX = 1;
                    }
                    actors[aIdx].stepY = Math.abs(actors[aIdx].targetY - actors[aIdx].originY) / script[scriptPos][7];
                    if (actors[aIdx].stepY <= 0) {
                        actors[aIdx].stepY = 1;
                    }
                    // Marks a targeted move; condition 1 waits until moveState reads 0 again.
                    actors[aIdx].moveState = 1;
                    actors[aIdx].startSequence((byte) script[scriptPos][3]);
                }
                advance = true;
                break;
            case 11:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].stopMove();
                    actors[aIdx].nextState = (byte) script[scriptPos][4];
                    // Like action 10 but with moveState 3 and no target; example {0, 11, CMD_RUN,
                    // 1, 0} starts sequence 1 with next state 0.
                    actors[aIdx].moveState = 3;
                    actors[aIdx].startSequence((byte) script[scriptPos][3]);
                }
                advance = true;
                break;
            case 12:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].stopMove();
                    actors[aIdx].moveState = 4;
                    actors[aIdx].startSequence((byte) script[scriptPos][3]);
                }
                advance = true;
                break;
            case 13:
                // Camera pan: target x, target y and duration in ticks; the target is clamped so
                // the view stays inside the camera bounds. Example: boundsX 0, boundsWidth 480 and
                // width 240 allow x from 0 to 240, so a target of 300 becomes 240.
                clearMove();
                moveMode = 1;
                targetX = script[scriptPos][2];
                if (targetX < game.engine.camera.boundsX) {
                    targetX = game.engine.camera.boundsX;
                } else if (targetX > game.engine.camera.boundsX + game.engine.camera.boundsWidth - game.engine.camera.width) {
                    targetX = game.engine.camera.boundsX + game.engine.camera.boundsWidth - game.engine.camera.width;
                }
                targetY = script[scriptPos][3];
                if (targetY < game.engine.camera.boundsY) {
                    targetY = game.engine.camera.boundsY;
                } else if (targetY > game.engine.camera.boundsY + game.engine.camera.boundsHeight - game.engine.camera.height) {
                    targetY = game.engine.camera.boundsY + game.engine.camera.boundsHeight - game.engine.camera.height;
                }
                // Steps are taken from the clamped target, so moveCamera can reach it exactly;
                // from posX 40 to 240 over 20 ticks, stepX is 10, and a zero distance still gets
                // 1.
                stepX = Math.abs(game.engine.camera.posX - targetX) / script[scriptPos][4];
                if (stepX <= 0) {
                    stepX = 1;
                }
                stepY = Math.abs(game.engine.camera.posY - targetY) / script[scriptPos][4];
                if (stepY <= 0) {
                    stepY = 1;
                }
                advance = true;
                break;
            case 14:
                clearMove();
                // clearMove has already run, so a missing role leaves the camera stopped.
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    moveMode = 2;
                    moveRole = (byte) script[scriptPos][2];
                    // The anchor is the role's current screen-local position, so following keeps
                    // the role where it already is on screen.
                    anchorX = game.engine.camera.localX(actors[aIdx].originX);
                    anchorY = game.engine.camera.localY(actors[aIdx].originY);
                }
                advance = true;
                break;
            case 15:
                // Camera offset for one tick, then cleared.
                if (scriptTimer == 0) {
                    // While the camera follows a role, moveCamera adds baseX and baseY into the
                    // position, so the offset also shows there.
                    game.engine.camera.baseX = script[scriptPos][2];
                    game.engine.camera.baseY = script[scriptPos][3];
                    break;
                }
                // Any later tick sees a scriptTimer of at least 1, so this branch clears the
                // offset and ends the row.
                game.engine.camera.baseX = 0;
                game.engine.camera.baseY = 0;
                advance = true;
                break;
            case 16:
                clearMove();
                advance = true;
                break;
            case 17:
                shakeOn = true;
                // The scene steps only on multiples of this period, so 1 changes nothing and
                // larger values slow the scene down.
                shakePeriod = script[scriptPos][2];
                shakeTick = 0;
                advance = true;
                break;
            case 18:
                resetShake();
                advance = true;
                break;
            case 19:
                // The engine fade starts only on the row's first tick; a zero argument picks fade
                // 0 and anything else fade 1, and action 20 picks 2 or 3 the same way. Neither
                // sets advance; checkPending moves on once the engine fade ends.
                if (scriptTimer == 0) {
                    if (script[scriptPos][2] == 0) {
                        game.engine.startFade((byte) 0);
                    } else {
                        game.engine.startFade((byte) 1);
                    }
                }
                break;
            case 20:
                if (scriptTimer == 0) {
                    if (script[scriptPos][2] == 0) {
                        game.engine.startFade((byte) 2);
                    } else {
                        game.engine.startFade((byte) 3);
                    }
                }
                break;
            case 21:
                // resetFlash also zeroes flashTick, so every flash starts on flashColorA.
                resetFlash();
                flashOn = true;
                flashColorA = script[scriptPos][2];
                flashColorB = script[scriptPos][3];
                flashTimer = script[scriptPos][4];
                advance = true;
                break;
            case 22:
                // A duration of zero or less switches the overlay off instead of starting it.
                if (script[scriptPos][3] <= 0) {
                    fadeOn = false;
                } else {
                    fadeOn = true;
                    fadeColor = script[scriptPos][2];
                    fadeTimer = script[scriptPos][3];
                }
                advance = true;
                break;
            case 23:
                // Every chapter script ends with this row, just before the end of rows leads to
                // endScript.
                clearActors();
                advance = true;
                break;
            case 24:
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    actors[aIdx].showEmote((byte) script[scriptPos][3], (byte) script[scriptPos][4]);
                }
                advance = true;
                break;
            default:
                break;
        }

        // Advancing runs the next row immediately, so instant rows such as spawns chain within one
        // tick until a row has to wait; the call depth grows by one for each instant row in the
        // chain.
        if (advance) {
            scriptPos++;
            scriptTimer = 0;
            dispatchCommand();
        }
    }

    private void checkCondition() {
        // Condition rows change nothing in the scene; they only decide whether to move on, and are
        // tested again on every tick until they pass.
        boolean advance = false;

        switch (script[scriptPos][1]) {
            case 0:
                short aIdx;
                // Position test: role, x mode, x value, y mode, y value. Example {1, 0, role, 1,
                // 100, 0, 240} passes once the role's x is above 100 while its y is exactly 240; a
                // role that is not spawned keeps the row waiting.
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    boolean hit = false;
                    // Mode 0 means equal, 1 greater than, 2 less than. Both the X and the Y test
                    // must pass.
                    switch (script[scriptPos][3]) {
                        case 0:
                            if (actors[aIdx].originX == script[scriptPos][4]) {
                                hit = true;
                            }
                            break;
                        case 1:
                            if (actors[aIdx].originX > script[scriptPos][4]) {
                                hit = true;
                            }
                            break;
                        case 2:
                            if (actors[aIdx].originX < script[scriptPos][4]) {
                                hit = true;
                            }
                            break;
                        default:
                            break;
                    }

                    if (hit) {
                        hit = false;
                        switch (script[scriptPos][5]) {
                            case 0:
                                if (actors[aIdx].originY == script[scriptPos][6]) {
                                    hit = true;
                                }
                                break;
                            case 1:
                                if (actors[aIdx].originY > script[scriptPos][6]) {
                                    hit = true;
                                }
                                break;
                            case 2:
                                if (actors[aIdx].originY < script[scriptPos][6]) {
                                    hit = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (hit) {
                        advance = true;
                    }
                }
                break;
            case 1:
                // Passes when the role's moveState is back at 0, or at once if the role is not
                // spawned; example {1, 1, CMD_WALK} after an action 10 row waits for that walk to
                // finish.
                if ((aIdx = findActor((byte) script[scriptPos][2])) >= 0) {
                    if (actors[aIdx].moveState == 0) {
                        advance = true;
                    }
                    break;
                }
                advance = true;
                break;
            case 2:
                // Contact test: role A, its box side, role B, its box side, where 0 picks the
                // right box and 1 the left; both boxes must be active and intersect. Example:
                // chapter 4's {1, 2, CMD_PUNCH, 0, CMD_SLIDE, 0} waits for the right boxes of
                // PUNCH and SLIDE to touch. Any other side value leaves that box inactive, and a
                // missing role keeps the row waiting.
                short actorA = findActor((byte) script[scriptPos][2]);
                short actorB = findActor((byte) script[scriptPos][4]);
                if (actorA >= 0 && actorB >= 0) {
                    boolean activeA = false;
                    boolean activeB = false;
                    int ax1 = 0, ay1 = 0, ax2 = 0, ay2 = 0;
                    int bx1 = 0, by1 = 0, bx2 = 0, by2 = 0;

                    switch (script[scriptPos][3]) {
                        case 0:
                            activeA = actors[actorA].hasRightBox;
                            ax1 = actors[actorA].rightBoxX1;
                            ay1 = actors[actorA].rightBoxY1;
                            ax2 = actors[actorA].rightBoxX2;
                            ay2 = actors[actorA].rightBoxY2;
                            break;
                        case 1:
                            activeA = actors[actorA].hasLeftBox;
                            ax1 = actors[actorA].leftBoxX1;
                            ay1 = actors[actorA].leftBoxY1;
                            ax2 = actors[actorA].leftBoxX2;
                            ay2 = actors[actorA].leftBoxY2;
                            break;
                        default:
                            break;
                    }

                    switch (script[scriptPos][5]) {
                        case 0:
                            activeB = actors[actorB].hasRightBox;
                            bx1 = actors[actorB].rightBoxX1;
                            by1 = actors[actorB].rightBoxY1;
                            bx2 = actors[actorB].rightBoxX2;
                            by2 = actors[actorB].rightBoxY2;
                            break;
                        case 1:
                            activeB = actors[actorB].hasLeftBox;
                            bx1 = actors[actorB].leftBoxX1;
                            by1 = actors[actorB].leftBoxY1;
                            bx2 = actors[actorB].leftBoxX2;
                            by2 = actors[actorB].leftBoxY2;
                            break;
                        default:
                            break;
                    }
                    if (activeA && activeB && GameUtil.intersects(ax1, ay1, ax2, ay2, bx1, by1, bx2, by2)) {
                        advance = true;
                    }
                }
                break;
            case 3:
                // Passes once moveMode is 0, which happens when a pan reaches its target, when the
                // followed role is gone, or after action 16.
                if (moveMode == 0) {
                    advance = true;
                }
                break;
            default:
                break;
        }

        if (advance) {
            scriptPos++;
            scriptTimer = 0;
            dispatchCommand();
        }
    }

    private void updateActors() {
        // Runs only on scene frames, so a shake slows the actors together with the camera.
        if (actors != null) {
            for (short i = 0; i < actorCount; i++) {
                if (actors[i] != null) {
                    actors[i].update();
                }
            }
        }
    }

    private void clearMove() {
        moveMode = 0;
    }

    // Mode 1 pans to a target and then stops; mode 2 keeps the camera on a role.
    private void moveCamera() {
        // Each axis steps toward its target on its own and snaps to it on overshoot; once both
        // match, the switch breaks to clearMove. Example: posX 40, target 240 and step 10 arrive
        // after 20 frames.
        switch (moveMode) {
            case 1:
                if (game.engine.camera.posX < targetX) {
                    game.engine.camera.moveBy(stepX, 0);
                    if (game.engine.camera.posX > targetX) {
                        game.engine.camera.posX = targetX;
                    }
                } else if (game.engine.camera.posX > targetX) {
                    game.engine.camera.moveBy(-stepX, 0);
                    if (game.engine.camera.posX < targetX) {
                        game.engine.camera.posX = targetX;
                    }
                }
                if (game.engine.camera.posY < targetY) {
                    game.engine.camera.moveBy(0, stepY);
                    if (game.engine.camera.posY > targetY) {
                        game.engine.camera.posY = targetY;
                    }
                } else if (game.engine.camera.posY > targetY) {
                    game.engine.camera.moveBy(0, -stepY);
                    if (game.engine.camera.posY < targetY) {
                        game.engine.camera.posY = targetY;
                    }
                }
                if (game.engine.camera.posX == targetX && game.engine.camera.posY == targetY) {
                    break;
                }
                // Still short of the target, so the pan goes on next frame.
                return;
            case 2:
                short aIdx;
                if ((aIdx = findActor(moveRole)) >= 0) {
                    // posX = originX + baseX - anchorX keeps the role at its anchor on screen;
                    // with originX 300, anchorX 120 and no offset, the camera x is 180.
                    game.engine.camera.posX = actors[aIdx].originX + game.engine.camera.baseX - anchorX;
                    game.engine.camera.posY = actors[aIdx].originY + game.engine.camera.baseY - anchorY;
                    game.engine.camera.moveBy(0, 0);
                    return;
                }
                // The followed role is gone, so following stops.
                break;
            default:
                return;
        }
        clearMove();
    }

    private void resetShake() {
        // Period 1 is the value that makes every tick a scene frame.
        shakeOn = false;
        shakePeriod = 1;
        shakeTick = 0;
    }

    // Moves to the next script row once the running fade has finished.
    private void checkPending() {
        // Drives the engine fade once per scene frame; whichever row is current when the fade ends
        // is the one advanced, normally the action 19 or 20 row that started it.
        if (game.engine.fading) {
            game.engine.updateFade();
            if (!game.engine.fading) {
                scriptPos++;
                scriptTimer = 0;
                dispatchCommand();
            }
        }
    }

    private void resetFlash() {
        flashOn = false;
        flashTimer = 0;
        flashTick = 0;
    }

    private void advanceFlash() {
        // Runs only on scene frames; render switches colour every two of them.
        flashTick++;
    }

    private void updateFade() {
        // Counts down once per tick, shakes or not; with fadeTimer 3 the overlay stays for three
        // more updates and is switched off on the fourth.
        if (fadeOn) {
            if (fadeTimer > 0) {
                fadeTimer--;
                return;
            }
            fadeTimer = 0;
            fadeOn = false;
        }
    }

    // ---- Actor management ----

    private void spawnRole(byte role, int posX, int posY, byte face, byte intro) {
        Player actor;
        (actor = new Player(game)).roleId = role;
        actor.kind = roleSpec[actor.roleId][0][0];
        actor.animSequences = frames[actor.kind];
        actor.tileInfo = meshes[actor.kind];
        actor.animFrames = frameLists[actor.kind];
        actor.tileImages = new Image[roleSpec[actor.roleId][1].length];
        for (byte i = 0; i < actor.tileImages.length; i++) {
            actor.tileImages[i] = images[roleSpec[actor.roleId][1][i]];
        }
        actor.facingRight = (face == 1);
        actor.originX = posX;
        actor.originY = posY;
        actor.visible = true;
        // Position and facing are set before the intro sequence starts, and the actor is added
        // last, so findActor only sees it fully set up.
        actor.startSequence(intro);
        addActor(actor);
    }

    private short findActor(byte role) {
        // Returns the first slot holding the role id, scanning the whole array; with two actors of
        // one role, script rows only ever reach the first. Returns -1 when there is none or no
        // array yet.
        if (actors != null) {
            for (short i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].roleId == role) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void addActor(Player actor) {
        if (actor != null) {
            if (actorCount <= actors.length) {
                Player[] tmp = new Player[actors.length + 5];
                System.arraycopy(actors, 0, tmp, 0, actors.length);
                actors = null;
                actors = tmp;
            }
            // Stores at index actorCount and then bumps it, which is the bound clearActors and
            // updateActors use.
            actors[actorCount] = actor;
            actorCount++;
        }
    }

    private void clearActors() {
        // Each actor's references to the per-kind tables and shared images are dropped before its
        // slot is cleared, so the old actors no longer point at the tables that unloadScene then
        // drops.
        for (short i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].animSequences = null;
                actors[i].animFrames = null;
                actors[i].tileInfo = null;
                if (actors[i].tileImages != null) {
                    for (short j = 0; j < actors[i].tileImages.length; j++) {
                        actors[i].tileImages[j] = null;
                    }
                    actors[i].tileImages = null;
                }
            }
            actors[i] = null;
        }
        actorCount = 0;
        // reset also clears the subtitle, camera movement, shake, flash and both fades, so action
        // 23 ends every running effect at once.
        reset();
    }

    // ---- Rendering ----

    public final void render() {
        // Layer order: back and middle map layers, the flash fill, actors, the front map layer,
        // the engine background, the subtitle, the engine foreground, and finally the local fade
        // overlay.
        game.scrollLayer.drawBackLayer();
        game.scrollLayer.drawMiddleLayer();

        if (flashOn) {
            // flashTick 0 and 1 give colour A, 2 and 3 colour B, and so on; the fill always covers
            // a fixed 240 by 320 area.
            if (flashTick % 4 < 2) {
                game.engine.render.graphics.setColor(flashColorA);
            } else {
                game.engine.render.graphics.setColor(flashColorB);
            }
            game.engine.render.graphics.fillRect(0, 0, 240, 320);
        }

        drawActors();

        game.scrollLayer.drawFrontLayer();

        game.engine.drawBackground();

        if (subtitle != null) {
            game.engine.drawSubtitle(subtitle, (byte) -1, (byte) -1);
        }
        game.engine.drawForeground();

        // Painted last, so the overlay also covers the subtitle and the engine's foreground.
        if (fadeOn) {
            game.engine.render.graphics.setColor(fadeColor);
            game.engine.render.graphics.fillRect(0, 0, 240, 320);
        }
    }

    private void drawActors() {
        // Two passes over every slot: the battle layer first draws each visible actor, then every
        // actor, visible or not, draws itself with the camera, so all battle-layer drawing lies
        // under every actor's own drawing.
        if (actors != null) {
            for (short i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].visible) {
                    game.battleLayer.drawActor(actors[i], false);
                }
            }
            for (short i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].draw(game.engine.camera);
                }
            }
        }
    }

    // ---- Static frame lookup tables ----

    private static byte[][][] frameTable(byte kind) {
        // Eleven tables, one per kind from 0 to 10, in the same order as roleSizes; the whole set
        // is built on each call and only the requested kind is kept. Innermost rows hold one to
        // three values.
        byte[][][][] tables = new byte[][][][]{{{{6}, {6}, {7}, {8}, {9}, {9}, {10}, {11}}, {{0}, {1}, {2}, {3}, {4}, {5}},
                {{14}, {15}}, {{13}, {15, -3, -5}, {15, -3, -3}, {13, -3, 8}, {13, -2}, {13, -1}, {13}, {13}},
                {{24, 5, -20}, {25, 0, -10}, {25, 0, -5}, {26}, {27}, {28}, {26}, {27}, {28}, {29, 0, 5}, {29, 0, 10},
                {29, 0, 20}, {29}, {30}, {6}}},
                {{{0}, {0}, {1}, {2}, {2}, {3}, {4}, {5}}, {{7}, {7}, {7}, {9}, {9}, {8}, {8}, {8}, {9}, {9}}},
                {{{0}, {0}, {0}, {1}, {1}, {1}}, {{5}, {4}, {3}}, {{6}}}, {{{0}, {1}}, {{2}, {3}}},
                {{{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1}, {2},
                {2}, {2}}}, {{{0}, {1}}, {{2}, {7}, {4}, {3}, {6}, {5}}, {{8}}},
                {{{35}, {36}}, {{35}, {37}}, {{0}, {0}, {0}, {1}, {1}, {1}}, {{2}, {2}, {3}, {3}, {2}, {2}, {4}, {4}}},
                {{{0}, {1}, {2}, {3}, {4}, {5}}}, {{{0}}, {{1}}},
                {{{0}, {0}, {0}, {1}, {1}, {1}}, {{2}, {2}, {3}, {3}, {2}, {2}, {4}, {4}},
                {{16}, {17}, {18}, {19}, {20}, {21}, {21}, {21}, {21}}, {{22}, {23}, {24}, {25}, {26}, {27}, {28}}},
                {{{0}, {0}, {0}, {0}, {1}, {1}, {1}, {1}}}};

        return tables[kind];
    }

    // ---- Dialogue faces ----

    private void loadFace() {
        // faceImages marks the set as loaded, so later scenes reuse it until unloadFace; the mesh
        // reads 14 rows of 5 and the frame list 24 rows of 4, the same widths the role grids use.
        if (faceImages == null) {
            faceSpec = faceTable();
            faceMesh = GameUtil.readShortGrid(14, 5, "/scriptRole/face/0.mou");
            faceFrameList = GameUtil.readShortGrid3(24, 4, "/scriptRole/face/0.fl", "/scriptRole/face/0.frm");
            faceImages = GameUtil.loadImages("/scriptRole/face", 3);
        }
    }

    private void unloadFace() {
        // Guarded like loadFace, so a call with nothing loaded skips the gc.
        if (faceImages != null) {
            for (byte i = 0; i < faceImages.length; i++) {
                faceImages[i] = null;
            }
            faceImages = null;
            faceSpec = null;
            faceMesh = null;
            faceFrameList = null;
            GameUtil.gc();
        }
    }

    private static byte[][][] faceTable() {
        // Twenty entries in two groups of ten: the first ten share rows 0 and 1 and end in 2 to
        // 11, the next ten share 12 and 13 and end in 14 to 23. Built anew on each call.
        byte[][][] tables = new byte[][][]{{{0}, {1}, {2}}, {{0}, {1}, {3}}, {{0}, {1}, {4}}, {{0}, {1}, {5}}, {{0}, {1}, {6}},
                {{0}, {1}, {7}}, {{0}, {1}, {8}}, {{0}, {1}, {9}}, {{0}, {1}, {10}}, {{0}, {1}, {11}},
                {{12}, {13}, {14}}, {{12}, {13}, {15}}, {{12}, {13}, {16}}, {{12}, {13}, {17}}, {{12}, {13}, {18}},
                {{12}, {13}, {19}}, {{12}, {13}, {20}}, {{12}, {13}, {21}}, {{12}, {13}, {22}}, {{12}, {13}, {23}}};
        return tables;
    }
}
