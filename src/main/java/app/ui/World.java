/*
 * Runs the main game screen. It takes server callbacks through four listener interfaces, keeps map
 * cells in a wrapping grid and units in a map keyed by id, and draws both each frame with libGDX.
 * Many callbacks post their work with Gdx.app.postRunnable, so cells, units and the HUD change on
 * the render thread. render reads keyboard, touch and queued path steps, scrolls the camera one
 * tile per step, and then draws through drawWorld on mobile or renderWorld on desktop. Static tile
 * stacks are baked into a SpriteCache by rebuildCache when the dirty flag is set or the view
 * centre has moved two tiles. walkTowards starts each step, and render finishes the camera scroll
 * before the next step may begin.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

// Main game screen: per-frame input handling (keyboard and touch), path following,
// camera movement and the HUD overlay.
// Game screen: listener callbacks that update units, chat and status, the per-frame
// drawing of visible units and the camera layout.
/**
 * Ecrã principal do jogo.
 * Callbacks that touch the HUD or map defer that work with Gdx.app.postRunnable, so it runs on the
 * render thread between frames.
 */
public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {

    /**
     * PathSegment projectiles added by onEffectApplied; renderWorld draws each one along its line
     * and removes it once its progress reaches 1.
     */
    private final Array effects = new Array(false, 16);
    /** Motor de pathfinding. */
    final PathFinder pathFinder;
    /**
     * Minimum gap in milliseconds between two path recomputations in updatePath. A call within 120
     * ms of the previous one returns without touching moveQueue.
     */
    final long TICK_MS = 120L;
    /**
     * Time of the last fresh direction key press. render treats the same key pressed again within
     * 250 ms as a quick repeat.
     */
    private long lastTickTime = 0;
    /**
     * Direction code of the last fresh key press, compared with the next press to detect a quick
     * repeat; -1 matches no direction.
     */
    private byte lastRepeatCode = -1;

    /**
     * Holds one baked cache per tile stack level. rebuildCache clears and refills it, and the draw
     * methods replay it level by level.
     */
    private SpriteCache spriteCache;
    /**
     * Cache id per stack level, indexed by level. The array only grows, so it can be longer than
     * cacheCount.
     */
    private int[] cacheIds = new int[0];
    /**
     * Number of stack levels baked by the last rebuild, equal to the deepest tile stack found in
     * the rebuilt area (at least 1).
     */
    private int cacheCount = 0;
    /**
     * Per level, whether any floor sprite belongs to it and must be drawn right after that cached
     * level. Refilled every frame.
     */
    private boolean[] dirtyFlags = new boolean[0];
    /**
     * Set by any change to cells or layout. It forces the next draw to rebuild the tile cache, and
     * it starts true so the first frame builds one.
     */
    boolean dirty = true;
    /**
     * Position the cache was last built around. A rebuild also happens when the view centre moves
     * two or more tiles away from it.
     */
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;

    /**
     * Centre tile of the last terrain or edge data from the server; the non-web rebuild check
     * compares it with cachedX and cachedY.
     */
    private int centerX;
    private int centerY;
    private int centerZ;
    /**
     * Tile bounds of the area loaded from server data. They start at opposite extremes so the
     * first Math.min or Math.max in onRegionData takes the new edge.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    /** Unit ids grouped by packed tile position. */
    private final LongMap<IntArray> cellBuckets = new LongMap<>();
    /**
     * Packs x into the high 32 bits and y into the low 32 bits. y is masked first so a negative y
     * does not sign-extend over x; for example (1, -1) becomes 0x00000001FFFFFFFF.
     */
    private static long packInts(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /**
     * Supplies IntArray buckets to updateEntityBuckets, which frees them all again at the start of
     * its next run.
     */
    private final Pool<IntArray> entryPool = new IntArrayPool(this);
    /**
     * Tiles with variants that are kept out of the cache. Each one is drawn right after the cache
     * level matching its frameIndex, so stack order holds.
     */
    private final Array floorSprites = new Array(false, 256);

    /**
     * Tiles whose flagJ is set. They are turned into SpriteFrame commands and drawn after the
     * units so they appear over them.
     */
    private final Array changedTiles = new Array(false, 128);
    /**
     * Tiles with a positive zIndex. When lights are on, each one that has a light set adds a light
     * sprite for the additive pass.
     */
    private final Array animatedSprites = new Array(false, 128);
    /**
     * One TouchState per loaded cell with a positive item cursor, built by rebuildCache and drawn
     * before the units.
     */
    private final Array effectSprites = new Array(false, 128);

    /**
     * Reuses TouchState objects; rebuildCache frees the previous ones before building new ones.
     */
    private final Pool spritePool = new TouchStatePool(this);

    /**
     * Ring buffer of cells indexed by coordinate modulo the grid size. Each slot records the world
     * tile it holds, and (-1,-1,-1) marks a free slot.
     */
    private ChunkIndex[][] cells;

    /**
     * Grid size is the view size plus 8 tiles per axis, set in the constructor.
     */
    private int gridWidth;
    private int gridHeight;
    /**
     * Per-tile lists of running effect animations (FloatSumHolder) keyed by IntTriple. Finished
     * entries are dropped while drawing, and emptied lists go to arrayPool.
     */
    private final ObjectMap cache =
        new ObjectMap();

    /**
     * Spare effect lists reused by onItemChanged before a new Array is allocated.
     */
    private final Array arrayPool = new Array(true, 8);

    /** Units by id. */
    private final Map<Integer, BattleUnitView> activeMobs = new ConcurrentHashMap<>();
    /**
     * Animation played at each TileMarker in drawTrails. Its total duration is how long a marker
     * lives.
     */
    private final FrameAnimation2 mapData;
    /**
     * Direction bytes still to walk. render starts the head step when the player is idle and pops
     * it only if a step actually began.
     */
    final Deque moveQueue = new ArrayDeque();
    /**
     * TileMarker entries drawn by drawTrails at clicked or targeted tiles until mapData's duration
     * has passed.
     */
    final Array pathSteps = new Array(false, 16);
    /** Records of units with a pending move, drawn first. */
    private final Array<SpawnRecord> effects2 = new Array<>(false, 256, SpawnRecord.class);
    /** Records of the other visible units. */
    private final Array<SpawnRecord> backEntities = new Array<>(false, 256, SpawnRecord.class);
    /**
     * Free list of SpawnRecord objects. renderVisible returns every record here each frame and
     * takes them back with obtainNode, so no records are allocated once the list holds enough.
     */
    private final Array<SpawnRecord> despawnList = new Array<>(false, 512, SpawnRecord.class);
    /**
     * Hands every record of arr back to the free list and empties arr. Both sort lists go through
     * this at the start of renderVisible.
     */
    private void recycleAll(Array arr) {
        for (int i = 0; i < arr.size; i++) {
            despawnList.add((SpawnRecord) arr.get(i));
        }
        arr.clear();
    }
    /**
     * Takes a record from the free list, or creates one when the list is empty.
     */
    private SpawnRecord obtainNode() {
        return despawnList.size > 0
            ? (SpawnRecord) despawnList.pop()
            : new SpawnRecord();
    }

    public final ClientGame game;
    /** Conexão com o servidor. */
    final ChatState connection;
    /** Configurações do jogador — posição, tamanho do tile. */
    public final LayoutConfig player;

    private final SpriteBatch batch;
    /** Where my camera sees the battlefield. */
    final OrthographicCamera camera;
    /**
     * Stage world size last passed to hud.resize. The -1 start makes the first frame call it.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Pixel camera with y pointing up. resize sizes it to the window, and render uses it only for
     * the black fade overlay.
     */
    private final OrthographicCamera uiCamera = new OrthographicCamera();

    public final DepotWindow hud;
    /** Managing how much we see of the world. Base size for the camera. */
    final Viewport viewport;
    public final Stage stage;
    /**
     * When false, render clears the screen and draws only the stage. setCameraLocked switches it.
     */
    private boolean cameraFollow = true;
    /**
     * True on Android and iOS. It selects the mobile HUD and camera offsets, drawWorld instead of
     * renderWorld, and the touch and quick-panel auto walk.
     */
    final boolean autoWalkAllowed;

    /**
     * Set by render each frame to the player's tile centre in stage coordinates, which other UI
     * can read.
     */
    public static float stageMouseX = -1, stageMouseY = -1;
    public static float stageOffsetX = 0f;
    public static float noLimit = Float.MAX_VALUE;
    /** Left and right edges of the play area in stage coordinates, set by ChatPanel's layout. */
    public static float leftInset = 0f, rightInset = 0f;

    /**
     * Camera offsets in tiles used on mobile; the constructor copies them into offsetX and offsetY
     * and their negation into the player sprite.
     */
    private float androidOffsetX = -0.5f;
    private float androidOffsetY = -4f;

    // --- estado de input ----------------------------------------------------
    boolean autoWalking = false;
    /**
     * Direction code walked while auto walking; 102 (down) until a walk begins.
     */
    byte autoDirection = (byte) 102;
    /**
     * Owner of the current auto walk: -1 none, -2 the quick panel, or a touch pointer id.
     * endAutoWalk only stops a walk started by the same owner.
     */
    int autoTargetId = -1;
    /**
     * Seconds a touch-owned auto walk has been held; at 2 seconds holdConfirmed is set.
     */
    float autoTimer = 0f;
    /**
     * A confirmed hold keeps a touch auto walk running after the finger lifts.
     */
    boolean holdConfirmed = false;
    Byte lastTargetId = null;
    /**
     * A touch is down and may turn into a long press that opens the action menu.
     */
    boolean touchPending = false;
    /**
     * True while a touch drives auto walking, which suppresses the long press menu.
     */
    boolean showSkillButton = false;
    int touchX = 0, touchY = 0;
    int touchHeldFrames = 0;
    /**
     * Pointer of the tracked touch, or -1. render checks every frame whether that pointer is still
     * down.
     */
    int touchPointer = -1;
    int touchButton = -1;

    /**
     * Reference time for the long press: the action menu opens once a tracked touch has lasted 400
     * ms from this value.
     */
    long lastMoveTime = 0L;
    boolean longPressed = false;

    // Sistema de textos flutuantes
    private final FloatingTextRenderer hud2;

    // Último tile-alvo calculado
    private IntTriple lastTarget = null;

    /** Id da última criatura para a qual foi pedido um look. */
    private int cachedLayer = -1;

    /**
     * View size in tiles from the layout config; it sets the loaded strip size and the range that
     * isWithinRange accepts.
     */
    private final int viewWidth;
    private final int viewHeight;

    private final int maxAttempts = 2;

    /** How much the world moves relative to the camera, in tiles. Shift this to change our view. */
    private float offsetX = -2f;
    /**
     * Vertical counterpart of offsetX, in tiles.
     */
    private float offsetY = 0f;

    /**
     * Fractional pixels of camera scroll carried between frames, because render moves the camera
     * by whole pixels only.
     */
    private float dragX = 0f;
    private float dragY = 0f;

    /**
     * Tile rules consulted for entering tiles, special step-on tiles and stairs. PathFinder shares
     * the same instance.
     */
    private final TileRules inputState;

    /** Personagem visual do utilizador — direção, animação. */
    final PlayerSprite cameraTarget;

    /**
     * Sum of clamped frame deltas. It is the time base for every animation, marker and effect on
     * this screen.
     */
    float stateTime = 0f;

    /**
     * Seconds until the next step may start. walkTowards sets it to the step animation length and
     * render counts it down.
     */
    float actionCooldown = 0f;

    /** Last direction taken by the player. */
    public byte direction;

    /** True while the player is in the middle of a move. */
    boolean moving = false;

    // camera target position of the current step
    private float cameraX;
    private float cameraY;
    /**
     * Camera x at the end of the current step; render snaps the camera here when the remaining
     * scroll reaches zero.
     */
    private float menuY;
    /**
     * Camera y at the end of the current step, used with menuY for the final snap.
     */
    private float menuWidth;

    // distance left to scroll in the current step
    private float menuHeight = 0f;

    /**
     * Camera scroll speed in pixels per second for the current step, for example 32 px over 0.2 s
     * gives 160.
     */
    private float moveVelX = 0f;
    private float moveVelY = 0f;
    /**
     * While true, render starts no step from held keys or the queue. A fresh direction press,
     * beginAutoWalk or a melee click clears it.
     */
    private boolean animating = false;

    /**
     * Item id per backpack slot, indexed by slot number minus one; 0 means free. Only the first
     * nine are searched when taking an item.
     */
    private final int[] backpackSlots = new int[16];

    /**
     * Tile the player last chose to act on. Once the path ends, render either looks at it or takes
     * an item from it.
     */
    IntTriple targetTile;

    /**
     * When set, reaching targetTile tries to take the item lying there instead of looking at it.
     */
    boolean attackMode = false;

    boolean lookPending = false;

    IntTriple lookTarget;

    /**
     * Tile of a special step-on move in progress; walkTowards lets such a step through while the
     * queue still has steps only if its tile equals this one.
     */
    IntTriple pendingTarget = null;

    /**
     * Tile the queued path leads to. updatePath replans towards it and drops it after three
     * replans that get no closer.
     */
    IntTriple hoverTile = null;

    /**
     * Time of the last path computation, compared with TICK_MS.
     */
    private long lastTick = 0;

    /**
     * Consecutive replans in which the distance to hoverTile did not shrink.
     */
    private int pathStep  = 0;
    /**
     * Smallest distance to hoverTile seen so far. A replan that beats it resets pathStep; the
     * start value means any distance beats it.
     */
    private int pathLimit = Integer.MAX_VALUE;

    private final Object lock = new Object();
    private Map floorTiles = null;
    private boolean pendingLoad = false;
    /**
     * Context menu currently shown over a tile, or null. hideActionMenu fades it out.
     */
    Group actionMenu;
    /**
     * Set by moveTo while the player walks into a special tile. It makes isBusy true, and render
     * clears it once the player is no longer on a blocking-object tile.
     */
    private boolean npcChatOpen = false;

    /**
     * Special step-on tile being walked into. render sends requestEnterShop for it after the step
     * finishes.
     */
    private IntTriple moveDestination = null;

    /**
     * Direction of a stairs step. render sends requestGo with it after the step finishes.
     */
    private Byte pendingStairs = null;

    public OutfitShop npcChat;
    private Placeholder activeDialog = null;
    private int dialogIndex = -1;
    private int dialogPage = -1;
    /**
     * Direction pressed while a step was running. It is replayed as soon as that step ends.
     */
    private Byte pendingDirection = null;
    private Table hudTable;
    /**
     * Shows FPS and ping, refreshed every quarter second while showFps is on.
     */
    private Label fpsLabel;

    /**
     * Maxima from the last onPlayback, kept at least 1 so the ratio divisions cannot divide by
     * zero.
     */
    private int   maxHealth  = 1;
    private int   maxEnergy  = 1;
    /**
     * Target fill of the circle bars in 0 to 1; scaleX and scaleY ease towards these values each
     * frame.
     */
    private float healthRatio = 1f;
    private float energyRatio = 1f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    /**
     * Rate of the bar easing: each frame moves zoomSpeed times delta of the remaining gap, capped
     * at 1.
     */
    private float zoomSpeed = 6f;
    /**
     * True while the last reported mana cooldown was positive; it sets the dim flag of the circle
     * bars.
     */
    private boolean lightingEnabled = false;

    /**
     * Set once health drops to zero or below; nothing in this class clears it.
     */
    private boolean dead = false;
    /**
     * Keeps the death dialog from being shown twice.
     */
    private boolean deathShown = false;
    /**
     * Last health reported; the connection-lost handler uses it to tell a disconnect from a death.
     */
    private int health = 1;

    /** Instante em que cada criatura foi vista pela última vez. */
    private final ConcurrentHashMap<Integer, Long>                   creatureLastSeen   = new ConcurrentHashMap<>();
    // Creature id -> time until which its position is overridden, and the overriding positions
    /** Fim da animação de walk de cada criatura. */
    private final ConcurrentHashMap<Integer, Long>                   creatureMoveUntil  = new ConcurrentHashMap<>();
    /** Tile de destino de uma criatura em movimento; prevalece sobre a posição registada. */
    private final ConcurrentHashMap<Integer, IntTriple>              creatureOverrides  = new ConcurrentHashMap<>();

    /**
     * Time at which the player last stopped being active. renderVisible compares unit timestamps
     * with it to break draw ties on a shared tile.
     */
    private long lastSync = 0L;
    /**
     * Player counts as active until 140 ms after the last frame that was moving or in cooldown.
     */
    private long activeUntil = 0L;

    private boolean wasActive = false;

    /**
     * Tile the current step leads to, or null; getPlannedTile uses it so paths are planned from
     * where the player is heading.
     */
    private IntTriple nextStep = null;
    /**
     * Player timestamp used in the shared-tile contest of updateEntityBuckets, set when the player
     * stops being active.
     */
    private long lastChangeTime = 0L;
    private boolean lastForced = false;

    /**
     * Seconds since the FPS label was last refreshed.
     */
    private float fpsTimer = 0f;

    /**
     * Seconds until updateEntityBuckets runs again; it is reset to 0.1 on each run.
     */
    private float updateCooldown = 0f;

    /**
     * Reused vector holding the player's centre for the circle bars.
     */
    private final Vector2 cameraTarget2 = new Vector2();
    private final Vector2 tmpVector2 = new Vector2();
    private final Vector3 tmpVector3 = new Vector3();

    private final int[] tmpInt = new int[1];
    final Vector2 offset = new Vector2();
    final Vector3 tmpWorld = new Vector3();
    /**
     * Reusable SpriteFrame commands for flagJ tiles. Only the first drawCount are valid in a
     * frame, and the array only grows.
     */
    private final Array drawCommands = new Array(false, 128);
    /**
     * Reusable light sprites. Only the first iconCount are valid in a frame.
     */
    private final Array iconRecords = new Array(false, 128);
    private int drawCount = 0;
    private int iconCount = 0;

    /**
     * Uid of the unit being walked to for a melee action, or -1 for none.
     */
    private int attackTargetId = -1;
    /**
     * 1 when the target's team was 3 at click time, so reaching it also sends the NPC chat
     * request.
     */
    private int attackType = 0;
    /**
     * Target position the current path was planned for. A new plan is made only when the target
     * has moved away from it.
     */
    private IntTriple hoverTile2 = null;

    /**
     * Seconds before the path to the melee target may be recomputed: 0.12 after a path was found,
     * 0.5 after none was.
     */
    private float moveDelay = 0f;
    /**
     * Time of the last accepted unit click, used for the 100 ms debounce.
     */
    private long lastAttackTime = 0L;

    /**
     * Navigation goal. Markers, the arrow and the distance messages need both this and label to be
     * set.
     */
    public IntTriple destinationTile = null;
    public String label = null;

    /**
     * Animation drawn on destinationTile while it is on the player's floor and in view.
     */
    private final FrameAnimation2 cursorOverlay;

    /**
     * Set when a step enters a tile that hasTypeI reports while navigating; the next onTerrainData
     * then recomputes the distance and shows the target info.
     */
    private boolean chatPending = false;
    /**
     * Distance last announced for navigation. It drops through the thresholds 100, 50, 30 and 10,
     * and Integer.MAX_VALUE lets every threshold fire again.
     */
    public int targetIndex = Integer.MAX_VALUE;

    /**
     * Current on-screen angle of the guide arrow in degrees; it turns towards the real bearing at
     * most 360 degrees per second.
     */
    private float arrowAngle = 0f;
    /**
     * False until the arrow has been placed once. The first frame puts the arrow straight at its
     * bearing instead of turning it.
     */
    private boolean arrowAngleInit = false;

    /**
     * Arrow centre in world pixels. It eases towards its tip position, or jumps there when more
     * than 0.6 tile away.
     */
    private float arrowX = 0.0f;
    private float arrowY = 0.0f;

    /**
     * Copied from the layout config's animated setting. When false, render clears pathTiles and no
     * markers or arrow are drawn.
     */
    private boolean arrowsEnabled = true;

    /**
     * True while the goal is on the player's floor within 20 tiles Manhattan; walk markers are
     * drawn instead of the arrow.
     */
    private boolean arrowVisible = false;
    /**
     * Up to 20 tiles of the route to destinationTile, recomputed by render only when the player or
     * the goal moved.
     */
    public final List pathTiles = new ArrayList();

    /**
     * Player and goal position the route in pathTiles was computed for; Integer.MIN_VALUE forces
     * the first computation.
     */
    public int lastPlayerX = Integer.MIN_VALUE;

    public int lastPlayerY = Integer.MIN_VALUE;

    public int lastPlayerZ = Integer.MIN_VALUE;

    public int lastTargetX = Integer.MIN_VALUE;

    public int lastTargetY = Integer.MIN_VALUE;

    public int lastTargetZ = Integer.MIN_VALUE;

    /**
     * Current alpha of the full-screen black overlay, moved towards 1 while fading and back to 0
     * otherwise.
     */
    private float overlayAlpha = 0f;

    // Ordem de desenho: Y, depois X, depois índice
    private static final Comparator<SpawnRecord> BY_POSITION = (first, second) -> {
        // Compares y first, so records higher on screen come first and are drawn under lower ones;
        // x and then id decide ties.
        int cmp = Float.compare(first.y, second.y);
        if (cmp != 0) return cmp;
        cmp = Float.compare(first.x, second.x);
        if (cmp != 0) return cmp;
        return Integer.compare(first.attackId, second.attackId);
    };

    // Como BY_POSITION, mas em empate de posição o spawnTime maior vem antes
    private static final Comparator<SpawnRecord> BY_POSITION_NEWEST_FIRST = (first, second) -> {
        int cmp = Float.compare(first.y, second.y);
        if (cmp != 0) return cmp;
        cmp = Float.compare(first.x, second.x);
        if (cmp != 0) return cmp;
        // Reversed arguments put the later timestamp first.
        cmp = Long.compare(second.timestamp, first.timestamp);
        if (cmp != 0) return cmp;
        return Integer.compare(first.attackId, second.attackId);
    };

    private long lastEventTime = 0L;

    /**
     * The four direction codes in up, right, down, left order.
     */
    private static final byte[] DIRECTION_CODES = new byte[]{(byte) 100, (byte) 101, (byte) 102, (byte) 103};

    /**
     * Set by moveTo for its one-tile scroll; when that scroll ends, render releases the HUD and
     * the special-tile state.
     */
    public boolean exitingMap = false;

    /**
     * Set by startMoveToPixel. When that scroll ends, render locks keyboard input and stops auto
     * walking.
     */
    public boolean blocked = false;

    /**
     * Set when stepping onto stairs. While set and not blocked, render fades the screen to black,
     * and onTerrainData scrolls to the new position if the player is within one tile of the
     * camera.
     */
    public boolean fading = false;

    /**
     * While true, held direction keys are ignored until one is freshly pressed; busy states and
     * blocked scroll ends set it.
     */
    private boolean inputLocked = false;

    public World(final ClientGame gameRef, final ChatState connectionRef, final LayoutConfig playerRef) {
        game = gameRef;
        connection = connectionRef;
        player = playerRef;
        batch = new SpriteBatch();
        // TileRules and PathFinder both receive this screen, and PathFinder also shares the
        // TileRules instance.
        inputState = new TileRules(this);
        pathFinder = new PathFinder(this, inputState);

        viewWidth = playerRef.tilesWide;
        viewHeight = playerRef.tilesHigh;
        hud2 = new FloatingTextRenderer(Assets.uiFont);
        cursorOverlay = Assets.iconLoaderInstance.getIcon(594);

        // Arrows and walk markers follow the layout config's animated setting.
        arrowsEnabled = playerRef.animated;
        final boolean nativeMobile = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;
        autoWalkAllowed = nativeMobile;
        cameraTarget = new PlayerSprite(playerRef);

        // Runs on the render thread. A living player goes back to the login screen with a
        // lost-connection error; a dead one sees the death dialog instead.
        connectionRef.onConnectionLost = () -> Gdx.app.postRunnable(() -> {
            if (!dead && health > 0) {
                final LoginScreen loginScreen = gameRef.loginScreen;
                gameRef.setScreen(loginScreen);
                loginScreen.onErrorReported(1,
                    Assets.translate(playerRef.language, "id_connection_to_game_server_lost"));
            } else {
                showDeathDialog();
            }
        });

        int vw = playerRef.windowWidth;
        int vh = playerRef.windowHeight;

        camera = new OrthographicCamera();
        // A y-down camera: tile y grows downward on screen, so sprites are drawn from y plus the
        // region height with a negative height to appear upright.
        camera.setToOrtho(true, vw, vh);

        // Starts unscaled; resize switches the scaling and world size per platform.
        viewport = new ScalingViewport(Scaling.none, vw, vh, camera);
        viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);

        // Ring buffer sized to the view plus 8 tiles per axis. Every slot starts as (-1,-1,-1),
        // which no real tile matches.
        World gridSpec=this;
        gridSpec.gridWidth=gridSpec.player.tilesWide+8;
        gridSpec.gridHeight=gridSpec.player.tilesHigh+8;
        gridSpec.cells=new ChunkIndex[gridSpec.gridWidth][gridSpec.gridHeight];
        for(int i=0;i<gridSpec.gridWidth;++i){
            for(int j=0;j<gridSpec.gridHeight;++j)
                gridSpec.cells[i][j]=new ChunkIndex(-1,-1,-1);
        }
        gridSpec.centerX=gridSpec.player.posX;
        gridSpec.centerY=gridSpec.player.posY;
        gridSpec.centerZ=gridSpec.player.posZ;
        // Opposite extremes, so the first min or max taken against them yields the new value.
        gridSpec.minX=Integer.MAX_VALUE;
        gridSpec.maxX=Integer.MIN_VALUE;
        gridSpec.minY=Integer.MAX_VALUE;
        gridSpec.maxY=Integer.MIN_VALUE;

        System.out.println("[RingBuffer] Memória alocada com sucesso: " + gridSpec.gridWidth + "x" + gridSpec.gridHeight);

        // This screen receives all four kinds of callback from the connection.
        connectionRef.gameListener = this;
        connectionRef.dataListener = this;
        connectionRef.packetListener = this;
        connectionRef.drawCallback = this;

        stage = new Stage(new ScalingViewport(Scaling.none, vw, vh));

        // Configurações específicas para dispositivos móveis
        if (autoWalkAllowed) {
            offsetX = androidOffsetX;
            offsetY = androidOffsetY;
            cameraTarget.offsetX = -androidOffsetX;
            cameraTarget.offsetY = -androidOffsetY;

            if (LayoutConfig.isPhoneLike()) {
                hud = new ResizablePanel(this, stage, game, connection, player, activeMobs, cameraTarget);
            } else {
                hud = new ChatPanel(this, stage, game, connection, player, activeMobs, cameraTarget);
            }
        } else {
            // Desktop layout: offset -0.5 puts the camera on the middle of the player's tile,
            // because the camera sits at tile times size minus offset times size.
            offsetX = -0.5f;
            offsetY = -0.5f;
            cameraTarget.offsetX = 0.5f;
            cameraTarget.offsetY = 0.5f;

            hud = new DepotWindow(this, stage, game, connection, player, activeMobs, cameraTarget);
        }

        // Replaced a few lines below by the multiplexer.
        Gdx.input.setInputProcessor(stage);

        this.mapData = Assets.iconLoaderInstance.getIcon(596);

        fpsLabel = new Label("", new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
        fpsLabel.setVisible(playerRef.showFps);

        hudTable = new Table();
        hudTable.setFillParent(true);
        hudTable.setTouchable(Touchable.disabled);

        // On mobile the FPS label sits 29 percent of the screen height down; resize updates that
        // padding.
        final float hudTopPadding = autoWalkAllowed ? Gdx.graphics.getHeight() * 0.29f : 80f;
        hudTable.top().left().padTop(hudTopPadding).padLeft(10);
        hudTable.add(fpsLabel);

        stage.addActor(hudTable);

        MapInputHandler mapInput = new MapInputHandler(this, playerRef, connectionRef);
        // The stage comes first, so HUD widgets get input before MapInputHandler sees it.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(mapInput);
        Gdx.input.setInputProcessor(multiplexer);

        // The HUD reports a chosen tile through onTargetChanged.
        hud.setListener(this::onTargetChanged);
        // Room for 8000 sprites across all baked stack levels.
        spriteCache = new SpriteCache(8000, false);
    }

    /**
     * Turns a tile chosen in the HUD into a walk goal. A tile on another floor is ignored.
     * Otherwise queued steps, the item action and pending targets are dropped, the tile becomes
     * both hoverTile and targetTile, the progress counters restart from the current Manhattan
     * distance, and updatePath plans the first route.
     */
    private void onTargetChanged(IntTriple target) {
        if (target == null) return;

        if (target.z != player.posZ) return;

        pathSteps.clear();
        moveQueue.clear();
        attackMode = false;
        pendingTarget = null;
        hoverTile = target;
        targetTile = target;
        pathStep = 0;
        pathLimit = PathFinder.manhattanDistance(player.getPosition(), hoverTile);
        updatePath();
    }

    /**
     * Returns the cell holding exactly (x, y, z), or null when the slot holds another tile or
     * nothing.
     */
    public final ChunkIndex getCell(int x, int y, int z) {
        if (cells == null) return null;
        // Modulo positivo para coordenadas negativas
        int col = x % gridWidth;
        if (col < 0) col += gridWidth;
        int row = y % gridHeight;
        if (row < 0) row += gridHeight;

        ChunkIndex cell = cells[col][row];
        if (cell != null && cell.gridX == x && cell.gridY == y && cell.gridZ == z) return cell;
        return null;
    }

    /**
     * Claims the ring slot of (x, y, z) and empties its tile stack so the caller can refill it.
     * Callers add tiles to the result without a null check; the constructor fills every slot, so a
     * null slot does not occur here.
     */
    private ChunkIndex refreshCell(int x, int y, int z) {
        int col = x % gridWidth; if (col < 0) col += gridWidth;
        int row = y % gridHeight; if (row < 0) row += gridHeight;

        ChunkIndex cell = cells[col][row];

        if (cell == null) {
            return null;
        }

        // Se o slot mudou de dono (coordenadas diferentes)
        if (cell.gridX != x || cell.gridY != y || cell.gridZ != z) {
            IntArray uniques = cell.uniqueIndices;

            if (uniques != null && uniques.size > 0) {
                for (int i = 0; i < uniques.size; i++) {
                    int id = uniques.get(i);
                    BattleUnitView mob = (BattleUnitView) activeMobs.get(id);

                    if (mob != null) {
                        IntTriple cp = mob.position;

                        if (cp != null && cp.x == cell.gridX && cp.y == cell.gridY && cp.z == cell.gridZ) {
                            mob.visible = false;
                            creatureMoveUntil.remove(id);
                            creatureOverrides.remove(id);
                        }
                    }
                }
            }

            // reset empties the old contents before the slot takes its new coordinates.
            cell.reset();

            if (cell.uniqueIndices != null) {
                cell.uniqueIndices.clear();
            }

            cell.setPosition(x, y, z);

        } else {
            // Same tile: only the stack is cleared; the item cursor and unit list stay.
            cell.shortIndices.clear();
        }

        return cell;
    }

    /**
     * Replans the walk from the planned tile (the step target while a step runs) to hoverTile, at
     * most once per TICK_MS. An empty path gives up. Otherwise the queue is replaced, and progress
     * is tracked: if the distance has not dropped below the best seen, the third such replan gives
     * up. For example, with a best distance of 5 that stays 5 on three replans, the walk is
     * dropped.
     */
    private void updatePath() {
        IntTriple current = getPlannedTile();
        if (current == null || hoverTile == null) return;
        long now = TimeUtils.millis();
        if (now - lastTick < TICK_MS) return;
        lastTick = now;
        moveQueue.clear();
        List step = pathFinder.findPathLoose(current, hoverTile);
        if (step == null || step.isEmpty()) {
            resetPathState();
            hoverTile = null;
            return;
        }
        moveQueue.addAll(step);
        int newDist = PathFinder.manhattanDistance(current, hoverTile);
        if (newDist >= pathLimit) {
            if (++pathStep >= 3) {
                resetPathState();
                hoverTile = null;
            }
        } else {
            pathStep = 0;
            pathLimit = newDist;
        }
    }

    /**
     * Delegates the check for a tile and facing to inputState.hasTypeI.
     */
    public final boolean checkPassable(IntTriple to, byte facing) {
        return inputState.hasTypeI(to, facing);
    }

    /**
     * Drops the navigation goal and its route. Resetting targetIndex to Integer.MAX_VALUE lets
     * every distance threshold announce again for the next goal.
     */
    public final void clearTarget() {
        destinationTile = null;
        label = null;
        targetIndex = Integer.MAX_VALUE;
        chatPending = false;
        pathTiles.clear();
        if (hud != null) hud.setFocusTarget(null);
    }

    /**
     * Called with the tile a step is about to enter, not the player's current tile. Within 2 tiles
     * Manhattan on the same floor, the target info is shown (which reports arrival and clears the
     * goal) and targetIndex becomes 0.
     */
    private void updateNavigation(IntTriple playerTile) {
        if (destinationTile == null || label == null) return;
        if (playerTile == null) return;
        int px = playerTile.x;
        int py = playerTile.y;
        int pz = playerTile.z;
        int dx = Math.abs(destinationTile.x - px);
        int dy = Math.abs(destinationTile.y - py);
        int manhattan = dx + dy;
        if (pz == destinationTile.z && manhattan <= 2) {
            showTargetInfo();
            targetIndex = 0;
            return;
        }
        // Each threshold fires once when the distance first falls to it. For example, targetIndex
        // 120 and distance 95 pass the 100 check, announce, and store 95; a next distance of 94
        // matches no threshold and is stored silently.
        int dist = distanceTo(px, py);
        for (int t : new int[]{100, 50, 30, 10}) {
            if (targetIndex > t && dist <= t) {
                showTargetInfo();
                targetIndex = dist;
                return;
            }
        }
        targetIndex = dist;
    }

    /**
     * Shows navigation text through connection.showMessage. Within 2 tiles on the same floor it
     * reports arrival and clears the goal. Otherwise it names the goal, adds a floor line when
     * floors differ, and gives the step count. For example, the player at (10,10,7) with the goal
     * at (13,14,6) gets one level in the floor-up direction and 6 steps.
     */
    public final void showTargetInfo() {
        if (destinationTile == null || label == null) return;

        int px = player.posX;
        int py = player.posY;
        int pz = player.posZ;

        final int tx = destinationTile.x;
        final int ty = destinationTile.y;
        final int tz = destinationTile.z;

        int dx = Math.abs(tx - px);
        int dy = Math.abs(ty - py);
        int manhattan = dx + dy;
        boolean reached = (pz == tz && manhattan <= 2);

        List msgs = new ArrayList<>();
        if (reached) {
            msgs.add(Assets.translate(player.language, "id_target_reached"));
            String joined = String.join("\n", msgs);
            connection.showMessage(joined);
            clearTargetIfReached(manhattan, pz, tz);
            return;
        }
        msgs.add(String.format(Assets.translate(player.language, "id_go_to_text_s"), label));
        // A smaller target z selects the floor-up text.
        if (tz != pz) {
            int levelDiff = Math.abs(tz - pz);
            String floorDir = (tz - pz < 0) ?
                Assets.translate(player.language, "id_floor_up") :
                Assets.translate(player.language, "id_floor_down");
            msgs.add(String.format(Assets.translate(player.language, "id_go_number_d_levels_direction_s"), levelDiff, floorDir));
        }
        int cost = distanceTo(px, py);
        // Shown as distance minus one. distanceTo ignores z.
        msgs.add(String.format(Assets.translate(player.language, "id_you_are_distance_d_steps_away"), cost - 1));
        String msg = String.join("\n", msgs);
        connection.showMessage(msg);
        targetIndex = cost;
    }

    /**
     * Repeats the arrival test. Unlike clearTarget, it keeps pathTiles and the HUD focus.
     */
    private void clearTargetIfReached(int dist, int pz, int tz) {
        if (destinationTile == null) return;
        boolean atTarget = (pz == tz) && (dist <= 2);
        if (atTarget) {
            destinationTile = null;
            label = null;
            targetIndex = Integer.MAX_VALUE;
        }
    }

    /**
     * Manhattan distance on x and y only; Integer.MAX_VALUE when no goal is set, which keeps every
     * threshold in updateNavigation unreachable.
     */
    public final int distanceTo(int px, int py) {
        if (destinationTile == null) {
            return Integer.MAX_VALUE;
        }

        int dist = Math.abs(destinationTile.x - px) + Math.abs(destinationTile.y - py);

        if (dist < 0) {
            dist = 0;
        }

        return dist;
    }

    /**
     * Wraps an angle into -180 to 180 so the arrow turns the short way; for example, 350 becomes
     * -10.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180f) angle -= 360f;
        while (angle < -180f) angle += 360f;
        return angle;
    }


    /**
     * Opens the context menu for the tile under a screen point. Each action is checked first: go
     * needs a path whose replayed end is that tile, take needs an item cursor, and look needs a
     * loaded cell. A unit on the tile can remove actions or add attack and talk, and the buttons
     * are then laid out above the tile.
     */
    final void showActionMenu(int screenX, int screenY) {
        tmpWorld.set(screenX, screenY, 0);
        // Unprojects through the viewport's screen rectangle. The camera is y-down, so dividing by
        // tile size and flooring gives the tile directly.
        camera.unproject(tmpWorld, viewport.getScreenX(), viewport.getScreenY(),
                viewport.getScreenWidth(), viewport.getScreenHeight());
        int tileX = (int) Math.floor(tmpWorld.x / player.tileSize);
        int tileY = (int) Math.floor(tmpWorld.y / player.tileSize);
        IntTriple tile = new IntTriple(tileX, tileY, player.posZ);

        // Определяем, можно ли идти (простая проверка достижимости)
        IntTriple p = player.getPosition();
        boolean canGo = false;
        List<Byte> path = pathFinder.findPath(p, tile, true);
        // A path can stop short of the goal, so only a replay that ends exactly on the tile allows
        // Go.
        if (path != null) {
            IntTriple temp = p;
            for (Byte step : path) {
                temp = moveTile(temp, step);
            }
            canGo = temp.equals(tile);
        }

        boolean canTake = hasTileAt(tile);
        boolean canLook = getCell(tile.x, tile.y, tile.z) != null;

        if (!canGo && !canLook && !canTake) return;

        // переводим координаты тайла в экранные
        float tileSize = player.tileSize;
        Vector3 screenPos = new Vector3(tileX * tileSize + tileSize / 2f, tileY * tileSize + tileSize / 2f, 0);
        camera.project(screenPos, viewport.getScreenX(), viewport.getScreenY(),
                viewport.getScreenWidth(), viewport.getScreenHeight());
        // инвертируем Y
        float screenHeight = Gdx.graphics.getHeight();
        // camera.project returns y from the bottom of the screen, while screenToStageCoordinates
        // expects y from the top, so y is flipped first.
        screenPos.y = screenHeight - screenPos.y;

        Vector2 stageCoords = stage.screenToStageCoordinates(new Vector2(screenPos.x, screenPos.y));
        float menuX = stageCoords.x;
        float menuY = stageCoords.y;

        hideActionMenu();
        // Marks the tapped tile with a trail marker, drawn by drawTrails.
        pathSteps.add(new TileMarker(tile, stateTime));

        float buttonSize = player.tileSize;
        actionMenu = new Group();
        float padding = 0;
        float currentX = padding;

        final boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        // On Android, buttons scale by the layout's density factor; elsewhere they keep tile size.
        final float scaleFactor = isAndroid ? player.densityScale : 1.0f;
        final float btnSize = buttonSize * scaleFactor;

        Function<Texture, ImageButton> createBtn = tex -> {
            ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
            s.up = new NinePatchDrawable(Assets.contextMenuBackdrop);
            s.down = s.up;

            TextureRegionDrawable r = new TextureRegionDrawable(new TextureRegion(tex));
            s.imageUp = r;
            s.imageDown = r;

            ImageButton b = new ImageButton(s);
            b.setSize(btnSize, btnSize);
            if (isAndroid) {
                b.getImageCell().size(btnSize, btnSize);
                b.getImage().setScaling(Scaling.fit);
            }
            return b;
        };

        if (player.fullscreen) {
            canLook = false;
        }

        BattleUnitView unitOnTile = findUnitAt(tile);
        boolean showRangedAttackBtn = false;
        if (unitOnTile != null) {
            int playerTeam = unitOnTile.teamId;
            // For a unit whose team passes isThirdZoom, Look is removed.
            if (LayoutConfig.isThirdZoom(playerTeam)) {
                canLook = false;
            }

            boolean hasLastServer = LayoutConfig.isFirstZoom(playerTeam)
                    && player.fullscreen
                    && !unitOnTile.name.equals(player.characterName);
            boolean canRangedAttack = LayoutConfig.isPairZoom(playerTeam) || hasLastServer;
            // When a ranged attack is possible, Go, Look and Take are removed, leaving Attack and
            // possibly Talk.
            if (canRangedAttack) {
                showRangedAttackBtn = true;
                // Ограничиваем менюшку: простой атаки не показываем, только ranged
                canGo = false;
                canLook = false;
                canTake = false;
            }
        }

        // Buttons go left to right in the order Take, Go, Look, Attack, Talk, each btnSize wide,
        // so currentX ends as the menu width.
        if (canTake) {
            ImageButton btn = createBtn.apply(Assets.contextTake);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileSelectListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (canGo) {
            ImageButton btn = createBtn.apply(Assets.contextGo);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileToggleListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (canLook) {
            ImageButton btn = createBtn.apply(Assets.contextLookMagnifier);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileMoveListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (showRangedAttackBtn) {
            ImageButton btn = createBtn.apply(Assets.contextAttack);
            btn.setPosition(currentX, 0);
            btn.addListener(new RangedAttackListener(this, tile, unitOnTile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (unitOnTile != null && LayoutConfig.isZoomFlag(unitOnTile.teamId)) {
            ImageButton btn = createBtn.apply(Assets.contextTalk);
            btn.setPosition(currentX, 0);
            btn.addListener(new ShowUnitListener(this, unitOnTile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        float menuWidth = currentX;
        // A unit can drop every button (an NPC loses Go and Look): then no empty menu is left open.
        if (menuWidth == 0) {
            actionMenu = null;
            return;
        }

        // Позиционируем меню над плиткой, центрируя по горизонтали
        menuX -= menuWidth / 2f;
        // Centres the menu over the tile, then keeps it inside the stage. For example, a 96-wide
        // menu at tile centre 20 starts at -28 and is clamped to 0.
        menuX = MathUtils.clamp(menuX, 0, stage.getWidth() - menuWidth);

        boolean flipped = false;
        menuY += buttonSize / 2f + 4f; // Смещаем вверх от центра плитки с небольшим зазором
        // Stage y points up, so a menu that would pass the top edge is moved below the tile and
        // the marker triangle is flipped to point up.
        if (menuY + btnSize > stage.getHeight()) {
            menuY = stageCoords.y - buttonSize / 2f - btnSize - 4f; // Переносим вниз
            flipped = true;
        }

        // Индикатор (треугольник) указывающий в центр плитки
        if (Assets.triangleMarkerIcon != null) {
            TextureRegion regionInd = new TextureRegion(Assets.triangleMarkerIcon);
            if (flipped) regionInd.flip(false, true);

            Image indicator = new Image(new TextureRegionDrawable(regionInd));
            float indScale = 24f * scaleFactor;
            float indHeight = 16f * scaleFactor;
            indicator.setSize(indScale, indHeight);
            if (flipped) {
                indicator.setPosition((menuWidth - indScale) / 2f, btnSize - 2f);
            } else {
                indicator.setPosition((menuWidth - indScale) / 2f, -indHeight + 2f);
            }
            actionMenu.addActor(indicator);
        }

        actionMenu.setPosition(menuX, menuY);
        // Starts transparent and fades in over 0.2 seconds.
        actionMenu.getColor().a = 0f;
        stage.addActor(actionMenu);
        actionMenu.toFront();
        actionMenu.addAction(Actions.fadeIn(0.2f));
    }

    /**
     * Handles a click on a unit and returns whether the click was consumed. Clicks within 100 ms
     * of the last one are consumed without effect. All auras are cleared and the clicked unit gets
     * aura 3 if attackable. A ranged-capable target is attacked at once; any other becomes the
     * melee target, which updateTarget walks towards.
     */
    final boolean onUnitClicked(BattleUnitView unit, IntTriple tile) {
        if (unit == null) {
            return false;
        }
        long now = TimeUtils.millis();
        // ignore repeated clicks within 100 ms
        if (now - lastAttackTime < 100L) {
            return true;
        }
        lastAttackTime = now;

        for (BattleUnitView mob : activeMobs.values()) {
            if (mob != null) {
                mob.auraType = 0;
            }
        }
        // Aura 3 is only set when the layout's vsyncEnabled is off and keyboard input is not
        // locked.
        if (!player.vsyncEnabled && !inputLocked) {
            boolean attackable = false;
            if (LayoutConfig.isPairZoom(unit.teamId)) {
                attackable = true;
            } else if (LayoutConfig.isFirstZoom(unit.teamId) && player.fullscreen) {
                attackable = true;
            }
            if (attackable) {
                unit.auraType = 3;
            }
        }

        boolean ranged = false;
        if (!player.vsyncEnabled) {
            int team = unit.teamId;
            if (LayoutConfig.isPairZoom(team)) {
                ranged = true;
            } else if (LayoutConfig.isFirstZoom(team) && player.fullscreen && !unit.name.equals(player.characterName)) {
                ranged = true;
            }
        }
        if (ranged) {
            clearTarget2();
            resetPathState();
            try {
                connection.sendAttack(unit.uid);
            } catch (Exception e) {
                Gdx.app.error("GameScreen", "Falha ao enviar ataque Ranged pelo clique", e);
            }
        } else {
            // In the melee branch, dialog and attack state is reset before the new target is
            // stored. updateTarget(0) then runs once with no elapsed time.
            activeDialog = null;
            dialogIndex = -1;
            attackMode = false;
            pendingTarget = null;
            attackTargetId = unit.uid;
            attackType = unit.teamId == 3 ? 1 : 0;
            hoverTile2 = null;
            moveDelay = 0.0F;
            animating = false;
            // Plans the first path to the unit in this same frame.
            updateTarget(0.0F);
        }
        pathSteps.clear();
        pathSteps.add(new TileMarker(tile, stateTime));
        return true;
    }

    /**
     * Returns the free neighbour of {@code target} reachable from {@code from} by the shortest path.
     */
    final IntTriple findAdjacentTile(IntTriple from, IntTriple target) {
        // Only tiles on the same floor qualify; a start already next to the target is returned as
        // is.
        if (from != null && target != null) {
            if (from.z != target.z) {
                return null;
            }
            if (isAdjacent(from, target)) {
                return from;
            }
            byte[] directions = {100, 101, 102, 103};
            IntTriple best = null;
            int bestLength = Integer.MAX_VALUE;
            // Tries the target's neighbours in up, right, down, left order, skipping unloaded
            // cells and cells with a blocking object. The strict less-than keeps the earlier
            // direction on equal route lengths.
            for (int i = 0; i < 4; i++) {
                IntTriple neighbour = moveTile(target, directions[i]);
                if (neighbour != null && getCell(neighbour.x, neighbour.y, neighbour.z) != null && !hasBlockingObject(neighbour)) {
                    if (neighbour.equals(from)) {
                        return from;
                    }
                    List<Byte> route = pathFinder.findPathDefault(from, neighbour);
                    IntTriple end;
                    int size;
                    // A route only counts when replaying it ends on the neighbour, since a loose
                    // path can stop short.
                    if (route != null && (end = applyPath(from, route)) != null && end.equals(neighbour)
                            && (size = route.size()) < bestLength) {
                        bestLength = size;
                        best = neighbour;
                        if (bestLength == 0) {
                            break;
                        }
                    }
                }
            }
            // When standing on the target itself with no neighbour found above, the first
            // enterable neighbour of the start that has a path is returned.
            if (best == null && from.equals(target)) {
                for (int i = 0; i < 4; i++) {
                    IntTriple neighbour = moveTile(from, directions[i]);
                    if (neighbour != null && getCell(neighbour.x, neighbour.y, neighbour.z) != null && !hasBlockingObject(neighbour)
                            && pathFinder.findPathDefault(from, neighbour) != null) {
                        return neighbour;
                    }
                }
            }
            return best;
        }
        return null;
    }

    /**
     * Replays direction steps from start and returns the end tile. Null entries in the list are
     * skipped, and null inputs give null.
     */
    static IntTriple applyPath(IntTriple start, List<Byte> steps) {
        if (start != null && steps != null) {
            for (Byte step : steps) {
                if (step != null && (start = moveTile(start, step)) == null) {
                    return null;
                }
            }
            return start;
        }
        return null;
    }

    /**
     * The field is cleared before the fade, so a new menu can be built at once while the old one
     * fades for 0.2 seconds and then removes itself.
     */
    final void hideActionMenu() {
        if (actionMenu != null) {
            Group old = actionMenu;
            actionMenu = null;
            old.addAction(Actions.sequence(
                    Actions.fadeOut(0.2f),
                    Actions.run(old::remove)
            ));
        }
    }

    /**
     * Mobile world pass. It works out the visible tiles, rebuilds the tile cache when needed, then
     * draws cached levels with their floor sprites, items, trails, units, flagJ tiles, effects,
     * additive lights, the goal cursor, markers or arrow, and floating text. Bars and names follow
     * with the camera snapped to whole pixels.
     */
    private void drawWorld(float delta) {
        viewport.apply(false);
        batch.setProjectionMatrix(camera.combined);
        float camX = camera.position.x;
        float camY = camera.position.y;
        float halfWidth = viewport.getWorldWidth() / 2.0f;
        float halfHeight = viewport.getWorldHeight() / 2.0f;
        float tileSize = player.tileSize;
        // Visible tile range with a 3-tile margin. For example, camera x 320, half width 160 and
        // tile size 32 give minX 2 and maxX 18.
        int minX = MathUtils.floor((camX - halfWidth) / tileSize) - 3;
        int maxX = MathUtils.ceil((camX + halfWidth) / tileSize) + 3;
        int minY = MathUtils.floor((camY - halfHeight) / tileSize) - 3;
        int maxY = MathUtils.ceil((camY + halfHeight) / tileSize) + 3;
        int posZ = this.player.posZ;
        // Prepares the floor's default ground tile id, the same one rebuildCache uses for empty
        // cells.
        Assets.tileLoaderInstance.prepare(posZ == 7 ? 2604 : 2605);
        // The static tile cache is rebuilt when marked dirty or when the view moved two or more tiles
        boolean shouldRebuild;
        // The web client with a client map tracks the player's position; otherwise the last server
        // centre is compared.
        if (player.webClient && Assets.clientMapInstance != null) {
            shouldRebuild = dirty || Math.abs(player.posX - cachedX) >= 2 || Math.abs(player.posY - cachedY) >= 2;
        } else {
            shouldRebuild = dirty || Math.abs(centerX - cachedX) >= 2 || Math.abs(centerY - cachedY) >= 2;
        }
        if (shouldRebuild) {
            // The cache covers one more tile beyond the drawn range on every side.
            rebuildCache(minX - 1, maxX + 1, minY - 1, maxY + 1, posZ, tileSize);
        }
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        spriteCache.setProjectionMatrix(camera.combined);
        batch.setProjectionMatrix(camera.combined);
        drawCount = 0;
        iconCount = 0;
        // flagJ tiles become reused SpriteFrame commands here and are drawn after the units, so
        // they cover them.
        for (int idx = 0; idx < changedTiles.size; idx++) {
            PendingMove pending = (PendingMove) changedTiles.get(idx);
            if (drawCount >= drawCommands.size) {
                drawCommands.add(new SpriteFrame());
            }
            SpriteFrame frame = (SpriteFrame) drawCommands.get(drawCount++);
            // With performance mode (performanceMode) on, the frame at time 0 is used, so animated tiles appear still.
            TextureRegion region = pending.animation.hasVariants() && !player.performanceMode
                ? pending.animation.getRegion(stateTime, pending.x, pending.y)
                : pending.animation.getRegion(0.0f, pending.x, pending.y);
            Vector2 drawOffset = pending.animation.getOffset(stateTime, pending.x, pending.y);
            frame.region = region;
            frame.x = pending.x + drawOffset.x;
            // Drawing from y plus the region height with a negative height shows the region
            // upright under the y-down camera.
            frame.y = pending.y + drawOffset.y + (float)region.getRegionHeight();
            frame.width = (float)region.getRegionWidth();
            frame.height = (float) -region.getRegionHeight();
        }
        // Light sprites are only collected here; they are drawn later in the additive pass.
        if (this.player.lightsEnabled) {
            for (int idx = 0; idx < animatedSprites.size; idx++) {
                PendingMove pending = (PendingMove) animatedSprites.get(idx);
                PlainAnimation light = Assets.lightLoaderInstance.getLightSet(pending.animation.zIndex);
                if (light != null) {
                    if (iconCount >= iconRecords.size) {
                        iconRecords.add(new TintedSprite());
                    }
                    TintedSprite tinted = (TintedSprite) iconRecords.get(iconCount++);
                    tinted.sprite = light;
                    tinted.tint = pending.animation.tint;
                    tinted.x = pending.x + tileSize / 2.0f;
                    tinted.y = pending.y + tileSize / 2.0f;
                }
            }
        }
        // The flags array only grows; then each level with at least one floor sprite is marked.
        if (cacheCount > dirtyFlags.length) {
            dirtyFlags = new boolean[cacheCount];
        }
        for (int idx = 0; idx < cacheCount; idx++) {
            dirtyFlags[idx] = false;
        }
        for (int idx = 0; idx < floorSprites.size; idx++) {
            int frameIdx = ((PendingMove) floorSprites.get(idx)).frameIndex;
            if (frameIdx >= 0 && frameIdx < cacheCount) {
                dirtyFlags[frameIdx] = true;
            }
        }
        // Levels are drawn one by one so that each level's floor sprites fall between it and the
        // next cached level, keeping the stack order.
        for (int idx = 0; idx < cacheCount; idx++) {
            spriteCache.begin();
            spriteCache.draw(cacheIds[idx]);
            spriteCache.end();
            if (dirtyFlags[idx]) {
                batch.begin();
                for (int sub = 0; sub < floorSprites.size; sub++) {
                    PendingMove pending;
                    if ((pending = (PendingMove) floorSprites.get(sub)).frameIndex == idx) {
                        TextureRegion region = pending.animation.getRegion(stateTime, pending.x, pending.y);
                        Vector2 drawOffset = pending.animation.getOffset(stateTime, pending.x, pending.y);
                        batch.draw(region,
                            pending.x + drawOffset.x,
                            pending.y + drawOffset.y + (float)region.getRegionHeight(),
                            (float)region.getRegionWidth(),
                            (float) -region.getRegionHeight());
                    }
                }
                batch.end();
                // SpriteBatch.end turns blending off, so it is enabled again before the next
                // cached level.
                Gdx.gl.glEnable(GL20.GL_BLEND);
            }
        }
        batch.begin();
        for (int idx = 0; idx < effectSprites.size; idx++) {
            TouchState touch = (TouchState) effectSprites.get(idx);
            // Static items show frame 0. Animated ones shift by the change from the frame-0
            // offset, which the stored position already includes.
            TextureRegion region = touch.target.isAnimated()
                ? touch.target.getFrame(stateTime)
                : touch.target.getFrame(0.0f);
            float baseX = touch.x;
            float baseY = touch.y;
            if (touch.target.isAnimated()) {
                Vector2 drawOffset = touch.target.getOffset(stateTime);
                Vector2 baseOffset = touch.target.getOffset(0.0f);
                baseX += drawOffset.x - baseOffset.x;
                baseY += drawOffset.y - baseOffset.y;
            }
            // scale holds the region width and alpha the negative height, as stored by
            // rebuildCache, so y minus alpha is y plus the height.
            batch.draw(region, baseX, baseY - touch.alpha, touch.scale, touch.alpha);
            PlainAnimation light;
            // Only item light levels above 2 produce a light sprite.
            if (this.player.lightsEnabled && touch.target.lightLevel > 2 && 
                (light = Assets.lightLoaderInstance.getLightSet(touch.target.lightLevel)) != null) {
                if (iconCount >= iconRecords.size) {
                    iconRecords.add(new TintedSprite());
                }
                TintedSprite tinted = (TintedSprite) iconRecords.get(iconCount++);
                tinted.sprite = light;
                tinted.tint = touch.target.lightColor;
                tinted.x = touch.width;
                tinted.y = touch.height;
            }
        }
        drawTrails(tileSize);
        // Units are drawn over tiles, items and trails but under flagJ tiles and effects.
        renderVisible(delta, minX, maxX, minY, maxY);
        for (int idx = 0; idx < drawCount; idx++) {
            SpriteFrame frame = (SpriteFrame) drawCommands.get(idx);
            batch.draw(frame.region, frame.x, frame.y, frame.width, frame.height);
        }
        ObjectMap.Entries entries = cache.entries();
        while (entries.hasNext) {
            ObjectMap.Entry entry;
            IntTriple key = (IntTriple) (entry = entries.next()).key;
            Array list = (Array) entry.value;
            // Walks backwards so removeIndex does not skip entries; an effect ends once its
            // elapsed time reaches its total length.
            for (int idx = list.size - 1; idx >= 0; idx--) {
                FloatSumHolder holder = (FloatSumHolder) list.get(idx);
                float elapsed;
                if ((elapsed = stateTime - holder.weight) >= holder.sum()) {
                    list.removeIndex(idx);
                } else {
                    TextureRegion region = holder.values.getFrame(elapsed);
                    Vector2 drawOffset = holder.values.getOffset(elapsed);
                    float drawX = (float)key.x * tileSize + drawOffset.x;
                    float drawY = (float)key.y * tileSize + drawOffset.y;
                    batch.draw(region, drawX, drawY + (float)region.getRegionHeight(),
                        (float)region.getRegionWidth(),
                        (float) -region.getRegionHeight());
                }
            }
            // An emptied tile list leaves the map through the iterator and goes back to arrayPool
            // for onItemChanged.
            if (list.isEmpty()) {
                entries.remove();
                list.clear();
                arrayPool.add(list);
            }
        }
        if (player.lightsEnabled) {
            batch.flush();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            // Source-alpha plus one is additive blending, so lights brighten what is under them.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            for (SpriteData effect : (List<SpriteData>)BattleUnitView.effectQueue) {
                SpriteData data;
                // Queued light effects are culled against the drawn range in pixels, reading
                // positionY as x and positionZ as y.
                if (!((data = effect).positionY < minX * tileSize) &&
                    !(data.positionY > maxX * tileSize) &&
                    !(data.positionZ < minY * tileSize) &&
                    !(data.positionZ > maxY * tileSize)) {
                    TextureRegion region = data.entity.getFrame(stateTime);
                    batch.setColor(data.tint);
                    batch.draw(region, data.positionY, data.positionZ);
                }
            }
            for (int idx = 0; idx < iconCount; idx++) {
                TintedSprite tinted;
                TextureRegion region = (tinted = (TintedSprite) iconRecords.get(idx)).sprite.getFrame(stateTime);
                Vector2 drawOffset = tinted.sprite.getOffset(stateTime);
                float drawX = tinted.x - tileSize / 2.0f + drawOffset.x;
                float drawY = tinted.y - tileSize / 2.0f + drawOffset.y;
                batch.setColor(tinted.tint);
                batch.draw(region, drawX, drawY);
            }
            // Restores the white tint and normal alpha blending for later drawing.
            batch.setColor(Color.WHITE);
            batch.flush();
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // The goal cursor shows only on the player's floor and inside the view range from
        // isWithinRange.
        if (destinationTile != null && 
            destinationTile.z == player.posZ && 
            isReachable(destinationTile) && 
            cursorOverlay != null) {
            float drawX = (float)destinationTile.x * tileSize;
            float drawY = (float)destinationTile.y * tileSize;
            TextureRegion region = cursorOverlay.frameAt(stateTime);
            Vector2 drawOffset = cursorOverlay.offsetAt(stateTime);
            batch.draw(region, drawX + drawOffset.x, drawY + drawOffset.y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float) -region.getRegionHeight());
        }
        boolean hasTarget = destinationTile != null && label != null;
        boolean arrowOn;
        // Markers need the goal within 20 tiles on the same floor (arrowVisible); otherwise the
        // rotating arrow is drawn instead.
        if ((arrowOn = arrowsEnabled && hasTarget) && 
            arrowVisible && 
            !pathTiles.isEmpty() &&
            Assets.gotoWalkRegion != null) {
            TextureRegion markerRegion;
            float markerW = (float)(markerRegion = Assets.gotoWalkRegion).getRegionWidth();
            float markerH = (float)markerRegion.getRegionHeight();
            for (int tileIdx = 0; tileIdx < pathTiles.size(); tileIdx++) {
                IntTriple tile = (IntTriple) pathTiles.get(tileIdx);
                if (isReachable(tile)) {
                    float drawX = (float)tile.x * tileSize + (tileSize - markerW) / 2.0f;
                    float drawY = (float)tile.y * tileSize + (tileSize - markerH) / 2.0f;
                    batch.draw(markerRegion, drawX, drawY + markerH, markerW, -markerH);
                }
            }
        }
        if (arrowOn && !arrowVisible) {
            drawArrow(delta, tileSize);
        } else {
            arrowAngleInit = false;
        }
        // World units per screen pixel, so text can be drawn at a fixed screen size.
        float pixelScale = viewport.getWorldWidth() / (float)viewport.getScreenWidth();
        FloatingTextRenderer hud = hud2;
        SpriteBatch sb = batch;
        OrthographicCamera cam = camera;
        hud.draw(sb, player, stateTime, pixelScale);
        batch.end();
        // Snap the camera to whole pixels while the overlays are drawn
        float savedX = camera.position.x;
        float savedY = camera.position.y;
        float savedZ = camera.position.z;
        int roundX = MathUtils.round(savedX);
        int roundY = MathUtils.round(savedY);
        boolean offGrid;
        // The camera is moved to whole pixels only for bars, names and speech, and restored
        // afterwards, so the scroll keeps its sub-pixel position.
        if ((offGrid = savedX != (float)roundX || savedY != (float)roundY)) {
            camera.position.set((float)roundX, (float)roundY, savedZ);
            camera.update();
        }
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        for (BattleUnitView unit : (Collection<BattleUnitView>)activeMobs.values()) {
            IntTriple pos;
            BattleUnitView unitCopy;
            // Bars and names are drawn only for visible units with a position inside the drawn
            // range.
            if ((unitCopy = unit) != null && 
                unitCopy.visible && 
                (pos = unitCopy.position) != null &&
                pos.x >= minX && pos.x <= maxX &&
                pos.y >= minY && pos.y <= maxY) {
                SpriteBatch batchCopy = batch;
                OrthographicCamera cameraCopy = camera;
                unitCopy.drawStatusBars(batchCopy, player);
                unitCopy.drawNameLabel(batch, player, pixelScale);
            }
        }
        cameraTarget.drawSpeech(batch, player, pixelScale);
        if (offGrid) {
            camera.position.set(savedX, savedY, savedZ);
            camera.update();
        }
        if (!isBusy() && player.circleBars) {
            cameraTarget2.set(
                cameraTarget.screenX + player.tileSize / 2.0f,
                cameraTarget.screenY + player.tileSize / 2.0f);
            HealthBarRenderer.getInstance().dim = lightingEnabled;
            // Eases the displayed bars. With zoomSpeed 6 at 60 fps each frame closes about 10
            // percent of the gap, and a gap under 0.002 snaps to the target.
            float blend = MathUtils.clamp(zoomSpeed * delta, 0.0f, 1.0f);
            scaleX = MathUtils.lerp(scaleX, healthRatio, blend);
            scaleY = MathUtils.lerp(scaleY, energyRatio, blend);
            if (Math.abs(scaleX - healthRatio) < 0.002f) {
                scaleX = healthRatio;
            }
            if (Math.abs(scaleY - energyRatio) < 0.002f) {
                scaleY = energyRatio;
            }
            batch.flush();
            batch.setProjectionMatrix(camera.combined);
            HealthBarRenderer.getInstance().draw(batch, cameraTarget2, 
                player.tileSize, scaleX, scaleY, player);
        }
        batch.end();
    }

    /**
     * Draws the direction arrow around the player towards the goal. The bearing comes from atan2
     * in degrees; with y growing downward, positive angles turn clockwise on screen. Nothing is
     * drawn when the player stands on the goal's x and y.
     */
    private void drawArrow(float delta, float tileSize) {
        int posX = player.posX;
        int posY = player.posY;
        int destX = destinationTile.x;
        int destY = destinationTile.y;
        float dx = (float)(destX - posX);
        float dy = (float)(destY - posY);
        if (dx == 0.0f && dy == 0.0f) {
            return;
        }
        float angle = (float)Math.toDegrees(Math.atan2(dy, dx));
        // The first frame places the arrow 1.2 tiles from the player's centre, straight along the
        // bearing.
        if (!arrowAngleInit) {
            arrowAngle = angle;
            arrowAngleInit = true;
            float baseX = cameraTarget.screenX + tileSize / 2.0f;
            float baseY = cameraTarget.screenY + tileSize / 2.0f;
            float dist = tileSize * 1.2f;
            float rad = (float)Math.toRadians(arrowAngle);
            arrowX = baseX + (float)Math.cos(rad) * dist;
            arrowY = baseY + (float)Math.sin(rad) * dist;
        } else {
            // Turns at most 360 degrees per second. For example, at delta 0.016 a 90-degree change
            // takes about 16 frames.
            float step = normalizeAngle(angle - arrowAngle);
            float maxStep = 360.0f * delta;
            if (step > maxStep) {
                step = maxStep;
            }

            if (step < -maxStep) {
                step = -maxStep;
            }

            arrowAngle += step;
            float originX = cameraTarget.screenX + tileSize / 2.0f;
            float originY = cameraTarget.screenY + tileSize / 2.0f;
            float reach = tileSize * 1.2f;
            float rad = (float)Math.toRadians(arrowAngle);
            float tipX = originX + (float)Math.cos(rad) * reach;
            float tipY = originY + (float)Math.sin(rad) * reach;
            float dxTip = tipX - arrowX;
            float dyTip = tipY - arrowY;
            float distSq = dxTip * dxTip + dyTip * dyTip;
            float limit = tileSize * 0.6f;
            // If the tip moved more than 0.6 tile, for example after a step, the arrow jumps
            // there; otherwise it eases in at 15 times delta per frame.
            if (distSq > limit * limit) {
                arrowX = tipX;
                arrowY = tipY;
            } else {
                float blend = MathUtils.clamp(15.0f * delta, 0.0f, 1.0f);
                arrowX += (tipX - arrowX) * blend;
                arrowY += (tipY - arrowY) * blend;
            }
        }

        float armW = player.tileSize * 0.5f;
        float armH = player.tileSize * 0.5f;
        float halfW = armW / 2.0f;
        float halfH = armH / 2.0f;
        float originLeft = arrowX - halfW;
        float originTop = arrowY - halfH;
        // Drawn at half tile size and rotated around its own centre.
        batch.draw(
            Assets.gotoIndicatorRegion,
            originLeft,
            originTop,
            halfW,
            halfH,
            armW,
            armH,
            1.0f,
            1.0f,
            arrowAngle
        );
    }

    /**
     * Draws click markers with mapData and removes those older than its total duration, walking
     * backwards so removals do not skip entries.
     */
    private void drawTrails(float tileSize) {
        for (int idx = pathSteps.size - 1; idx >= 0; idx--) {
            TileMarker marker = (TileMarker) pathSteps.get(idx);
            float age = stateTime - marker.time;
            if (age > mapData.totalDuration()) {
                pathSteps.removeIndex(idx);
            } else {
                TextureRegion region = mapData.frameAt(age);
                Vector2 drawOffset = mapData.offsetAt(age);
                float x = (float)marker.tile.x * tileSize + drawOffset.x;
                float y = (float)marker.tile.y * tileSize + drawOffset.y;
                batch.draw(region, x, y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float) -region.getRegionHeight());
            }
        }
    }

    /**
     * Calls the game's onStart hook, then frees the batch, stage and sprite cache.
     */
    @Override
    public final void dispose() {
        game.hooks.onStart();
        batch.dispose();
        stage.dispose();
        if (spriteCache != null) {
            spriteCache.dispose();
        }
    }

    /**
     * Per-frame driver. It handles touch timing, navigation markers, hotkeys, direction keys and
     * auto walk, advances the step scroll, sends deferred requests, follows the path queue or acts
     * on the reached target, then draws the world, fade overlay, FPS label and stage.
     */
    @Override
    public final void render(float delta)
    {
        // With camera follow off, only the stage is drawn on black and nothing else in the world
        // updates.
        if(!cameraFollow)
        {
			Gdx.gl.glClearColor(0f, 0f, 0f, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            if(stage != null)
            {
				stage.getViewport().apply();
				stage.act(delta);
				stage.draw();
            }
            return;
        }

        // A touch held 400 ms without becoming an auto walk turns into a long press and opens the
        // action menu at the touch point.
        if(touchPending && !showSkillButton && !longPressed)
        {
            if(touchPointer != -1 && TimeUtils.millis() - lastMoveTime >= 400L)
            {
                longPressed = true;
                touchPending = false;
                showActionMenu(touchX, touchY);
            }
        }

        // The tracked finger lifted: touch state resets. A touch auto walk ends unless its hold
        // was confirmed.
        if(touchPointer != -1 && !Gdx.input.isTouched(touchPointer))
        {
            int pid = touchPointer;
            touchPointer = -1;
            touchPending = false;
            longPressed = false;

            if(showSkillButton)
            {
                showSkillButton = false;
                if(!holdConfirmed) endAutoWalk(pid);
            }
        }

        // Drops stale touch focus once no finger is down, so widgets do not keep tracking a touch
        // that has ended.
        if(!Gdx.input.isTouched()) stage.cancelTouchFocus();
        // Caps a frame at 0.1 s so a stall does not jump animations or the camera; for example, a
        // 0.5 s frame counts as 0.1.
        float dt = delta > 0.1f ? 0.1f : delta;

        this.stateTime += dt;
        this.actionCooldown = Math.max(0.0f, this.actionCooldown - dt);

        if(!arrowsEnabled)
        {
            pathTiles.clear();
            arrowVisible = false;
        }
        else if(destinationTile != null && label != null)
        {
            int newPX = player.posX;
            int newPY = player.posY;
            int newPZ = player.posZ;

            int newTX = destinationTile.x;
            int newTY = destinationTile.y;
            int newTZ = destinationTile.z;

            // Manhattan distance via distanceTo; the goal must be on the same floor and within 20
            // tiles for walk markers.
            int chebyDist = distanceTo(newPX, newPY);
            if(newPZ == newTZ && chebyDist <= 20)
            {
                arrowVisible = true;
            }
            else
            {
                arrowVisible = false;
                pathTiles.clear();
            }

            // The route is recomputed only when the player or the goal moved since the last
            // computation.
            if(arrowVisible && (newPX != lastPlayerX || newPY != lastPlayerY || newPZ != lastPlayerZ || newTX != lastTargetX || newTY != lastTargetY || newTZ != lastTargetZ))
            {
                lastPlayerX = newPX;
                lastPlayerY = newPY;
                lastPlayerZ = newPZ;
                lastTargetX = newTX;
                lastTargetY = newTY;
                lastTargetZ = newTZ;
                pathTiles.clear();

                IntTriple start = new IntTriple(newPX, newPY, newPZ);
                IntTriple goal = new IntTriple(newTX, newTY, newTZ);
                // Replays the route from the player and keeps at most the first 20 tiles it
                // passes.
                java.util.List<java.lang.Byte> route = pathFinder.findPath(start, goal, false);
                if(route != null && !route.isEmpty())
                {
                    IntTriple cursor = start;
                    Iterator localIterator = route.iterator();
                    do
                    {
                        if(!localIterator.hasNext()) break;
                        byte dir = ((java.lang.Byte) localIterator.next()).byteValue();
                        cursor = moveTile(cursor, dir);
                        pathTiles.add(cursor);
                    }
                    while(pathTiles.size() < 20);
                }
            }
        }
        else
        {
            pathTiles.clear();
            arrowVisible = false;
        }

        // Empties the light effect queue before this frame draws units, so the light pass later in
        // the frame only sees entries added during this frame.
        BattleUnitView.effectPool.addAll(BattleUnitView.effectQueue);
        BattleUnitView.effectQueue.clear();

        AudioManager.updateMusic(dt);

        // While a text field has focus, keys go to the text and not to movement.
        boolean typingGlobal = stage.getKeyboardFocus() instanceof TextField;

        KeyBindings.load();
        if(!typingGlobal && !isBusy())
        {
            // On mobile with ChatPanel, the quick panel's key drives an auto walk owned by -2. A
            // new key only changes autoDirection, and no key ends that walk.
            if(autoWalkAllowed && hud instanceof ChatPanel)
            {
                java.lang.Byte qk = ((ChatPanel) hud).pendingKey;
                if(qk != null)
                {
                    if(autoWalking && autoTargetId == -2) autoDirection = qk.byteValue();
                    else beginAutoWalk(-2, qk.byteValue());
                }
                else if(autoWalking && autoTargetId == -2)
                {
                    endAutoWalk(-2);
                }
            }

            // Held keys, used for continuous walking when idle.
            boolean kUp = Gdx.input.isKeyPressed(Keys.W) || Gdx.input.isKeyPressed(Keys.UP);
            boolean kRight = Gdx.input.isKeyPressed(Keys.D) || Gdx.input.isKeyPressed(Keys.RIGHT);
            boolean kDown = Gdx.input.isKeyPressed(Keys.S) || Gdx.input.isKeyPressed(Keys.DOWN);
            boolean kLeft = Gdx.input.isKeyPressed(Keys.A) || Gdx.input.isKeyPressed(Keys.LEFT);

            // Fresh presses this frame, used to cancel plans and start or queue a step.
            boolean jupPressed = Gdx.input.isKeyJustPressed(Keys.W) || Gdx.input.isKeyJustPressed(Keys.UP);
            boolean jrightPressed = Gdx.input.isKeyJustPressed(Keys.D) || Gdx.input.isKeyJustPressed(Keys.RIGHT);
            boolean jdownPressed = Gdx.input.isKeyJustPressed(Keys.S) || Gdx.input.isKeyJustPressed(Keys.DOWN);
            boolean jleftPressed = Gdx.input.isKeyJustPressed(Keys.A) || Gdx.input.isKeyJustPressed(Keys.LEFT);

            // A fresh direction press lifts the input lock set by busy states.
            if(jupPressed || jrightPressed || jdownPressed || jleftPressed)
            {
                inputLocked = false;
            }

            // Hotkeys act only while no dialog is open; the numbers passed are server-defined
            // window and skill ids.
            if(KeyBindings.isJustPressed(KeyAction.USE_SKILL_1) && !Dialogs.isOpen())
            {
                try
                {
                    connection.useSkill(101);
                }
                catch(Exception ex)
                {
                    Gdx.app.error("GameScreen", "falha ao enviar uso de habilidade 101", ex);
                }
            }

            if(KeyBindings.isJustPressed(KeyAction.USE_SKILL_2) && !Dialogs.isOpen())
            {
                try
                {
                    connection.useSkill(102);
                }
                catch(Exception ex)
                {
                    Gdx.app.error("GameScreen", "falha ao enviar uso de habilidade 102", ex);
                }
            }

            if(KeyBindings.isJustPressed(KeyAction.OPEN_QUESTS) && !Dialogs.isOpen())
            {
                connection.openWindow(0, 18);
            }

            if(KeyBindings.isJustPressed(KeyAction.OPEN_CHARACTER_INFO) && !Dialogs.isOpen())
            {
                connection.openWindow(0, 14);
            }

            if(KeyBindings.isJustPressed(KeyAction.OPEN_BUY_POTION) && !Dialogs.isOpen())
            {
                connection.openWindow(0, 141);
            }

            if(KeyBindings.isJustPressed(KeyAction.OPEN_MINIMAP) && !Dialogs.isOpen())
            {
                this.hud.toggleMinimap();
            }

            if(KeyBindings.isJustPressed(KeyAction.CHAT) && !Dialogs.isOpen())
            {
                if(!this.hud.isLogVisible()) this.hud.showChat();
                this.hud.activateInput();
            }

            if(KeyBindings.isJustPressed(KeyAction.SHOWEXTENDEDINVENTORY) && !Dialogs.isOpen())
            {
                connection.openWindow(0, 118);
            }

            if(!Dialogs.isOpen())
            {
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_1)) this.hud.useSlot(1);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_2)) this.hud.useSlot(2);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_3)) this.hud.useSlot(3);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_4)) this.hud.useSlot(4);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_5)) this.hud.useSlot(5);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_6)) this.hud.useSlot(6);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_7)) this.hud.useSlot(7);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_8)) this.hud.useSlot(8);
                if(KeyBindings.isJustPressed(KeyAction.USE_INV_9)) this.hud.useSlot(9);
            }

            // A fresh direction press cancels the melee target, queued path, markers and pending
            // targets.
            if(jupPressed || jrightPressed || jdownPressed || jleftPressed)
            {
                // animated means a step or its cooldown is running; blockedPrev means that step
                // belongs to a path or target being followed.
                boolean animated = this.moving || this.actionCooldown > 0.0f;
                boolean blockedPrev = animated && (!moveQueue.isEmpty() || hoverTile != null || targetTile != null || hasTarget());

                clearTarget2();
                moveQueue.clear();
                pathSteps.clear();
                attackMode = false;
                targetTile = null;
                pendingTarget = null;
                hoverTile = null;

                // 100 up, 101 right, 102 down, 103 left
                int code = 0;
                if(jupPressed) code = 100;
                else if(jrightPressed) code = 101;
                else if(jdownPressed) code = 102;
                else if(jleftPressed) code = 103;

                long now = TimeUtils.millis();

                // The same key pressed again within 250 ms counts as a quick repeat.
                boolean quick = (code == lastRepeatCode) && (now - lastTickTime < 250L);
                lastRepeatCode = (byte) code;
                lastTickTime = now;

                // The first press during a followed path only stops it, ending the attack
                // animation if the player is already still. A quick repeat falls through and is
                // queued.
                if(blockedPrev && !quick)
                {
                    pendingDirection = null;
                    if(!this.moving && !autoWalking)
                    {
                        this.cameraTarget.endAttack();
                        this.actionCooldown = 0.0f;
                    }
                }
                else if(!animated && !animating)
                {
                    pendingDirection = null;
                    walkTowards((byte) code);
                }
                else if(!animated || code != this.direction)
                {
                    pendingDirection = (byte) code;
                }
            }

            // A fresh direction press also clears animating, so held keys can start steps again.
            if(animating && (jupPressed || jrightPressed || jdownPressed || jleftPressed))
            {
                animating = false;
            }

            // When idle, a queued direction goes first; otherwise held keys are checked in the
            // order up, right, down, left, unless input is locked.
            if(!this.moving && this.actionCooldown <= 0.0f && !animating)
            {
                if(pendingDirection != null)
                {
                    java.lang.Byte d = pendingDirection;
                    pendingDirection = null;
                    walkTowards(d.byteValue());
                }
                else if(!inputLocked)
                {
                    if(kUp)
                    {
                        moveQueue.clear();
                        walkTowards((byte) 100);
                    }
                    else if(kRight)
                    {
                        moveQueue.clear();
                        walkTowards((byte) 101);
                    }
                    else if(kDown)
                    {
                        moveQueue.clear();
                        walkTowards((byte) 102);
                    }
                    else if(kLeft)
                    {
                        moveQueue.clear();
                        walkTowards((byte) 103);
                    }
                }
            }
        }
        else if(isBusy())
        {
            // While busy, every plan, queued direction, auto walk and touch state is dropped.
            // Input is locked so keys still held do not walk once the busy state ends.
            moveQueue.clear();
            pathSteps.clear();
            attackMode = false;
            targetTile = null;
            pendingTarget = null;
            pendingDirection = null;
            autoWalking = false;
            autoTargetId = -1;
            holdConfirmed = false;
            autoTimer = 0f;
            lastTargetId = null;
            touchPending = false;
            showSkillButton = false;
            touchPointer = -1;

            inputLocked = true;

            if(autoWalkAllowed && hud instanceof ChatPanel)
            {
                ((ChatPanel) hud).refreshQuickPanel();
            }
        }

        // The quick panel still counts as active while a text field has focus, so auto walk goes
        // on while the player types.
        boolean qpActive = holdConfirmed || (autoTargetId == -2 && autoWalkAllowed && hud instanceof ChatPanel && ((ChatPanel) hud).quickPanel != null && ((ChatPanel) hud).quickPanel.touching);
        if(!isBusy() && autoWalking && (!typingGlobal || qpActive))
        {
            // Only touch-owned walks (id 0 or more) count the hold time; after 2 seconds the walk
            // keeps going after release.
            if(autoTargetId >= 0 && !typingGlobal)
            {
                if(!holdConfirmed)
                {
                    autoTimer += dt;
                    if(autoTimer >= 2f) holdConfirmed = true;
                }
                if(autoWalkAllowed && hud instanceof ChatPanel)
                {
                    ((ChatPanel) hud).setQuickKey(autoDirection, holdConfirmed);
                }
            }
            // Auto walk repeats its direction whenever the previous step has fully finished.
            if(!this.moving && this.actionCooldown <= 0.0f && !animating)
            {
                moveQueue.clear();
                walkTowards(autoDirection);
            }
        }

        // Camera scroll of the running step. Velocity builds up in dragX and dragY, and only whole
        // pixels move the camera. For example, 160 px/s at dt 0.016 gives 2.56, so 3 pixels move
        // and -0.44 carries over.
        if(this.moving)
        {
            dragX += moveVelX * dt;
            dragY += moveVelY * dt;

            int px = MathUtils.round(dragX);
            int py = MathUtils.round(dragY);

            if(px != 0 || py != 0)
            {
                camera.translate(px, py);
                dragX -= px;
                dragY -= py;
                // The remaining distance shrinks by the larger axis move, since a step moves along
                // one axis.
                menuHeight -= Math.max(Math.abs(px), Math.abs(py));
            }

            if(menuHeight <= 0.0f)
            {
				// The step is over: the camera snaps to the exact target to remove rounding drift.
				camera.position.set(MathUtils.round(menuY), MathUtils.round(menuWidth), 0.0f);

                // End of a moveTo scroll: movement stops and the HUD and the special-tile state
                // are released.
                if(exitingMap)
                {
                    exitingMap = false;
                    this.moving = false;
                    this.cameraTarget.endAttack();

                    if(this.hud != null)
                    {
                        this.hud.setOpen(false);
                        this.hud.setLocked(false);
                    }
                    npcChatOpen = false;
                    moveDestination = null;
                    pendingTarget = null;
                    animating = false;
                }
                else if(blocked)
                {
                    // End of a startMoveToPixel scroll: movement stops, input locks until a fresh
                    // key press, and auto walking ends.
                    blocked = false;
                    this.moving = false;
                    this.cameraTarget.endAttack();
                    animating = false;
                    inputLocked = true;
                    autoWalking = false;
                    if(this.hud != null) this.hud.setOpen(false);
                }
                else
                {
                    // Normal step end: a queued direction goes first.
                    if(pendingDirection != null)
                    {
                        java.lang.Byte d = pendingDirection;
                        pendingDirection = null;
                        this.moving = false;
                        walkTowards(d.byteValue());
                    }
                    else
                    {
                        // Otherwise the walk continues only if the key for the current direction
                        // is still held.
                        boolean k = false;
                        switch(direction)
                        {
                            case 100:
                                k = Gdx.input.isKeyPressed(Keys.W) || Gdx.input.isKeyPressed(Keys.UP);
                                break;
                            case 101:
                                k = Gdx.input.isKeyPressed(Keys.D) || Gdx.input.isKeyPressed(Keys.RIGHT);
                                break;
                            case 102:
                                k = Gdx.input.isKeyPressed(Keys.S) || Gdx.input.isKeyPressed(Keys.DOWN);
                                break;
                            case 103:
                                k = Gdx.input.isKeyPressed(Keys.A) || Gdx.input.isKeyPressed(Keys.LEFT);
                                break;
                        }

                        // A pending shop entry or stairs request stops the walk here so render can
                        // send that request this frame.
                        if(moveDestination != null || pendingStairs != null)
                        {
                            this.moving = false;
                            this.cameraTarget.endAttack();
                            k = false;
                            if(autoWalkAllowed && hud instanceof ChatPanel) ((ChatPanel) hud).refreshQuickPanel();
                        }

                        if(k)
                        {
                            walkTowards(direction);
                        }
                        else
                        {
                            this.moving = false;

                            // With no queued path, the walk animation stops unless an auto walk
                            // that is still active continues it.
                            if(moveQueue.isEmpty())
                            {
                                if(!autoWalking || (typingGlobal && !qpActive))
                                {
                                    this.cameraTarget.endAttack();
                                }
                            }
                        }
                    }
                }
            }
        }

        // npcChatOpen ends once the player no longer stands on a tile with a blocking object,
        // releasing the HUD.
        if(npcChatOpen && !this.moving && this.actionCooldown <= 0.0f)
        {
            if(!isPlayerOnTarget())
            {
                npcChatOpen = false;
                if(this.hud != null)
                {
                    this.hud.setOpen(false);
                    this.hud.setLocked(false);
                }
            }
        }

        // A deferred step-on tile is sent once the step has finished, in view-relative
        // coordinates; it is cleared even if sending fails.
        if(moveDestination != null && !this.moving && this.actionCooldown <= 0.0f)
        {
            try
            {
				int[] view = toViewCoords(moveDestination);
                connection.requestEnterShop(view[0], view[1]);
            }
            catch(IOException ex)
            {
                Gdx.app.error("GameScreen", "falha ao enviar RequestEnterShop tardio", ex);
            }
            finally
            {
                moveDestination = null;
            }
        }

        // The stairs request waits for the step to finish in the same way, and is cleared whether
        // or not sending works.
        if(pendingStairs != null && !this.moving && this.actionCooldown <= 0.0f)
        {
            try
            {
                connection.requestGo(pendingStairs);
            }
            catch(IOException ex)
            {
                Gdx.app.error("GameScreen", "falha ao enviar RequestGo de escada tardio", ex);
            }
            finally
            {
                pendingStairs = null;
            }
        }

        final boolean typing = this.stage.getKeyboardFocus() instanceof TextField;

        // The melee target is followed every frame, which may fill moveQueue for the code below.
        updateTarget(dt);

        boolean clicked = false;

        // Idle or no queued steps: reaching goals and acting on them. Otherwise, the else branch
        // walks the next queued step.
        if(this.moving || this.actionCooldown > 0.0f || moveQueue.isEmpty())
        {
            if(!this.moving && this.actionCooldown <= 0.0f && !typing)
            {
                // Standing on hoverTile ends the walk; otherwise the path is replanned, and a
                // non-empty queue skips the target actions this frame.
                if(hoverTile != null)
                {
                    if(player.getPosition().equals(hoverTile))
                    {
                        hoverTile = null;
                        targetTile = null;
                    }
                    else
                    {
                        updatePath();
                        if(!this.moveQueue.isEmpty()) clicked = true;
                    }
                }

                if(!clicked)
                {
                    // At the end of a walk to targetTile, an adjacent tile that cannot be entered
                    // from here is looked at instead.
                    if(targetTile != null && !attackMode)
                    {
                        IntTriple here = player.getPosition();
                        if(!here.equals(targetTile))
                        {
                            // an adjacent tile that can't be entered is looked at instead
                            boolean lookAtTile = false;
                            byte dir;
                            if(here.z == targetTile.z && isAdjacent(here, targetTile) && (dir = getDirection(here, targetTile)) != -1)
                            {
                                lookAtTile = !inputState.canEnterFrom(here, dir);
                            }
                            if(lookAtTile)
                            {
                                lookPending = true;
                                lookTarget = targetTile;
                            }
                        }
                        targetTile = null;
                    }

                    if(activeDialog != null && dialogIndex != -1)
                    {
                        player.getPosition();
                        throw null;
                    }

                    // Faces a target within one tile, preferring the axis with the larger
                    // difference and x on a tie, then looks at a unit there or at the tile.
                    if(lookPending && lookTarget != null)
                    {
                        IntTriple pos = player.getPosition();

                        if(pos.z == lookTarget.z)
                        {
                            int tdx = lookTarget.x - pos.x;
                            int tdy = lookTarget.y - pos.y;

                            if(Math.abs(tdx) <= 1 && Math.abs(tdy) <= 1 && (tdx != 0 || tdy != 0))
                            {
                                int moveDir;
                                if(Math.abs(tdx) > Math.abs(tdy))
                                    moveDir = tdx > 0 ? 101 : 103;
                                else if(Math.abs(tdy) > Math.abs(tdx))
                                    moveDir = tdy > 0 ? 102 : 100;
                                else
                                    moveDir = tdx > 0 ? 101 : 103;

                                this.cameraTarget.setWalkDirection(directionToIndex((byte) moveDir));
                            }
                        }

                        BattleUnitView npcUnit = findUnitAt(lookTarget);
                        if(npcUnit != null)
                        {
                            sendLookRequest(npcUnit.uid);
                        }
                        else
                        {
                            int[] view = toViewCoords(lookTarget);
                            try
                            {
                                connection.requestLookTile(view[0], view[1]);
                            }
                            catch(IOException lex)
                            {
                                com.badlogic.gdx.Gdx.app.error("GameScreen", "RequestLookTile falhou", lex);
                            }
                        }

                        lookPending = false;
                        lookTarget = null;
                    }
                    else if(attackMode && targetTile != null)
                    {
                        // Item action: uses the first free slot among slots 1 to 9, or reports
                        // that none is free.
                        if(hasTileAt(targetTile))
                        {
                            int slot = -1;
                            for(int i = 0; i < 9; i++)
                            {
                                if(backpackSlots[i] == 0)
                                {
                                    slot = i + 1;
                                    break;
                                }
                            }

                            if(slot != -1)
                            {
                                try
                                {
                                    connection.requestTake(slot);
                                }
                                catch(IOException ex)
                                {
                                    Gdx.app.error("GameScreen", "falha ao enviar RequestTake", ex);
                                }
                            }
                            else
                            {
                                connection.showMessage(Assets.translate(player.language, "id_no_free_backpack_position_found"));
                            }
                        }
                        attackMode = false;
                        targetTile = null;
                    }
                }
            }
        }
        else
        {
            // Following the queue when idle. A unit on the next tile while a target is set
            // triggers a replan from here; a tile that cannot be entered triggers a replan towards
            // hoverTile or targetTile, or a stop.
            java.lang.Byte dir = (java.lang.Byte) moveQueue.peekFirst();
            if(dir != null)
            {
                IntTriple current = this.player.getPosition();
                IntTriple ahead = moveTile(current, dir.byteValue());
                if(ahead != null && hasUnitAt(ahead) && targetTile != null)
                {
                    java.util.List<java.lang.Byte> repath = this.pathFinder.findPathDefault(current, targetTile);
                    moveQueue.clear();
                    if(repath != null && !repath.isEmpty()) this.moveQueue.addAll(repath);
                    else resetPathState();
                }
                else if((!this.inputState.canEnterFrom(current, dir)))
                {
                    moveQueue.clear();
                    if(hoverTile != null) updatePath();
                    else if(targetTile != null)
                    {
                        java.util.List<java.lang.Byte> repath = this.pathFinder.findPathDefault(current, targetTile);
                        if(repath != null && !repath.isEmpty()) this.moveQueue.addAll(repath);
                        else resetPathState();
                    }
                    else cameraTarget.endAttack();
                }
                else
                {
                    boolean wasMoving = this.moving;
                    this.walkTowards(dir.byteValue());
                    // The head step is popped only if walkTowards actually started it; otherwise
                    // the queue is dropped and, with a hoverTile, replanned.
                    if(!wasMoving && this.moving) this.moveQueue.pollFirst();
                    else
                    {
                        this.moveQueue.clear();
                        if(hoverTile != null) updatePath();
                    }
                }
            }
            else
            {
                // A null entry at the head drops the whole plan.
                this.moveQueue.clear();
                resetPathState();
            }
        }

		Gdx.gl.glClearColor(0f, 0f, 0f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        int rw = (int) stage.getViewport().getWorldWidth();
        int rh = (int) stage.getViewport().getWorldHeight();
        // The HUD is resized only when the stage world size changes.
        if(rw != lastWidth || rh != lastHeight)
        {
            lastWidth = rw;
            lastHeight = rh;
            hud.resize(rw, rh);
        }

        // Mobile uses drawWorld and desktop renderWorld; both end with the same overlays.
        if(autoWalkAllowed) drawWorld(dt);
        else renderWorld(dt);

        float targetAlpha = (fading && !blocked) ? 1.0f : 0.0f;
        // Fades over one step animation, at least 0.1 s. For example, 250 ms gives 4 alpha per
        // second, fully black in 0.25 s.
        float speed = 1.0f / Math.max(0.1f, this.cameraTarget.animDuration / 1000.0f);
        if(overlayAlpha < targetAlpha) overlayAlpha = Math.min(targetAlpha, overlayAlpha + speed * dt);
        else if(overlayAlpha > targetAlpha) overlayAlpha = Math.max(targetAlpha, overlayAlpha - speed * dt);

        if(overlayAlpha > 0f)
        {
            batch.setProjectionMatrix(uiCamera.combined);
            batch.begin();
            batch.setColor(0f, 0f, 0f, overlayAlpha);
            batch.draw(Assets.getWhitePixel(), 0, 0, uiCamera.viewportWidth, uiCamera.viewportHeight);
            batch.setColor(Color.WHITE);
            batch.end();
        }

        if(player.showFps)
        {
            fpsTimer += dt;
            // The label text changes at most four times a second.
            if(fpsTimer >= 0.25f)
            {
                fpsTimer = 0.0f;
                int fps = Gdx.graphics.getFramesPerSecond();
                int ping = connection.ping;
                fpsLabel.setText("FPS: " + fps + "\nPing: " + ping + "ms");
            }
            if(!fpsLabel.isVisible()) fpsLabel.setVisible(true);
        }
        else
        {
            if(fpsLabel.isVisible()) fpsLabel.setVisible(false);
        }

        if(stage != null)
        {
            // Projects the player's centre to screen and then to stage coordinates. y is flipped
            // because project measures from the bottom of the screen.
            tmpWorld.set(this.cameraTarget.screenX + player.tileSize / 2.0f, 0.0f, 0.0f);
            camera.project(tmpWorld, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
            offset.set(tmpWorld.x, 0.0f);
            stageMouseX = stage.screenToStageCoordinates(offset).x;

            tmpWorld.set(0.0f, this.cameraTarget.screenY + player.tileSize / 2.0f, 0.0f);
            camera.project(tmpWorld, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
            float invertedScreenY = Gdx.graphics.getHeight() - tmpWorld.y;
            offset.set(0.0f, invertedScreenY);
            stageMouseY = stage.screenToStageCoordinates(offset).y;

			stage.getViewport().apply();
			stage.act(dt);

            // Dialogs, the outfit shop, popups and overlays are raised every frame so anything
            // added since stays under them; hudTable goes last so the FPS label is on top.
            if(Dialogs.isOpen()) Dialogs.bringToFront();
            if(OutfitShop.current != null && OutfitShop.current.host != null) OutfitShop.current.host.toFront();
            if(Popup.current != null && Popup.current.root != null) Popup.current.root.toFront();
            Dialogs2.bringOverlayToFront();
            PopupHelper.bringOverlayToFront();
            PopupMessage2.bringOverlayToFront();
            if(hudTable != null) hudTable.toFront();

			stage.draw();
        }
    }

  @Override
  public final void onObjectRemoved(int attackId, int direction) {
    // Start a hit animation on the unit unless one is already running.
    BattleUnitView mob;
    if ((mob = activeMobs.get(attackId)) != null) {
      // Nothing to do while a hit is already playing or the unit is moving.
      if (mob.hitActive || mob.moving) return;
      // Codes 10 to 13 select the matching frame; any other code plays frame 1.
      int animFrame;
      switch (direction) {
        case 11:
          animFrame = 11;
          break;
        case 12:
          animFrame = 12;
          break;
        case 13:
          animFrame = 13;
          break;
        case 10:
          animFrame = 10;
          break;
        default:
          animFrame = 1;
          break;
      }
      mob.currentFrame = animFrame;
      mob.animTime = 0;
      mob.hitActive = true;
      mob.hitElapsed = 0;
      // I find out how long this hit effect lasts so I know when to stop it.
      int f = mob.currentFrame;
      BattleUnitView e = mob;
      MobSet def;
      MobAnimation anim;
      // Duration of the frame: from the mob set when isGlConstant holds for the unit type,
      // otherwise from the first of helm, armor, weapon and shield that defines it, with 0.4 s as
      // the fallback.
      mob.hitDuration = UiHelper.isGlConstant(mob.unitTypeId)
          ? (((def = Assets.mobLoaderInstance.getMobSet(e.unitTypeId)) != null
              && (anim = (MobAnimation) def.animations.get(f)) != null)
              ? anim.totalDuration
              : 0.4f)
          : (e.helmAnim != null
              && e.helmAnim.slots.containsKey(f))
              ? ((FrameSequence) e.helmAnim.slots.get(f)).totalDuration
              : (e.armorAnim != null
                  && e.armorAnim.slots.containsKey(f))
                  ? ((FrameSequence) e.armorAnim.slots.get(f)).totalDuration
                  : (e.weaponAnim != null
                      && e.weaponAnim.slots.containsKey(f))
                      ? ((FrameSequence) e.weaponAnim.slots.get(f))
                          .totalDuration
                      : (e.shieldAnim != null
                          && e.shieldAnim
                          .slots.containsKey(f))
                          ? ((FrameSequence) e.shieldAnim
                          .slots
                          .get(f)).totalDuration
                          : 0.4f;
    }
  }

  // I get a chat message from an entity so I show it above their head.
  @Override
  public final void onNotice(int entityId, String message) {
    // Only a visible unit shows the text; chatTimer restarts its display time.
    Gdx.app.postRunnable(() -> {
      BattleUnitView e;
      if ((e = activeMobs.get(entityId)) != null && e.visible) {
        e.chatText = message;
        e.chatTimer = 0f;
        hud.addLocalMessage(e.name + ": " + message);
      }
    });
  }

  // I put guild messages in the hud and show them over the player that said them.
  @Override
  public final void onLoadFile(String senderName, String message) {
    Gdx.app.postRunnable(() -> {
      hud.addGuildMessage(senderName + ": " + message);
      cameraTarget.setSpeech(senderName, message, 2);
    });
  }

  // Global chat messages lose their prefix in the hud; the rest go to private chat.
  @Override
  public final void onSaveFile(String senderName, String message) {
    // The 9-character "[Global] " prefix is cut only for the HUD line; the speech bubble keeps the
    // full sender name.
    Gdx.app.postRunnable(() -> {
      if (senderName.startsWith("[Global] ")) {
        String realName = senderName.substring(9);
        hud.addGlobalMessage(realName + ": " + message);
        cameraTarget.setSpeech(senderName, message, 3);
      } else {
        hud.addPrivateMessage(senderName + ": " + message);
        cameraTarget.setSpeech(senderName, message, 1);
      }
    });
  }

  // When someone says something in local chat, I show it above the player's head.
  @Override
  public final void onMessage(String message) {
    Gdx.app.postRunnable(() -> {
      hud.addLocalMessage(player.characterName + ": " + message);
      cameraTarget.setSpeech(player.characterName, message, 0);
    });
  }

  @Override
  public final void onSetMode(int flags) {
    // Pass the status flags on to the hud.
    Gdx.app.postRunnable(
        () -> hud.applyStatusFlags(flags));
  }

  // Updates HP and MP for a mob and shows the MP bar.
  @Override
  public final void onUpdateTriple(int entityId, int mp, int hp) {
    // I scale these down from 0-100 to 0-1.
    float maxHp = MathUtils.clamp(hp / 100f, 0f, 1f);
    // Values are percentages. For example, 45 gives 0.45 and 150 is clamped to 1.
    float maxMp = MathUtils.clamp(mp / 100f, 0f, 1f);
    Gdx.app.postRunnable(() -> {
      BattleUnitView e;
      if ((e = activeMobs.get(
          entityId)) != null) {
        e.hpRatio = MathUtils.clamp(maxHp, 0f, 1f);
        e.mpRatio = MathUtils.clamp(maxMp, 0f, 1f);
        e.showMpBar = true;
        e.showHpBar = false;
      }
    });
  }

  // Simple HP bar for a mob. Clamped to 0-1 and only shows HP.
  @Override
  public final void onUpdatePair(int entityId, int mp) {
    // Percent converted to 0 to 1 and clamped; the runnable clamps once more.
    float maxMp = MathUtils.clamp(mp / 100f, 0f, 1f);
    Gdx.app.postRunnable(() -> {
      BattleUnitView e;
      if ((e = activeMobs.get(
          entityId)) != null) {
        e.hpRatio = MathUtils.clamp(maxMp, 0f, 1f);
        e.showHpBar = true;
        e.showMpBar = false;
      }
    });
  }

  /**
   * The unit is looked up on the calling thread, and the posted runnable writes to the unit
   * captured then.
   */
  @Override
  public final void onUpdateQuad(int entityId, int hp, int energy, int level) {
    final BattleUnitView E;
    if ((E = activeMobs.get(
        entityId)) != null) {
      Gdx.app.postRunnable(() -> {
        float en = energy / 100f;
        float h = hp / 100f;
        // Split bars take over and both single bars are hidden.
        E.hpRatio = MathUtils.clamp(h, 0f, 1f);
        E.energyRatio = MathUtils
            .clamp(en, 0f, 1f);
        E.badgeLevel = level;
        E.showSplitBars = true;
        E.showMpBar = false;
        E.showHpBar = false;
      });
    }
  }

  /**
   * Runs on the calling thread without posting. headDir goes to the overlay effect and the rest to
   * setAppearance.
   */
  @Override
  public final void onSceneUpdate(int entityId, int headDir, int appearType2, int appearType3,
      int bodyColor,
      int faceDir,
      int hairDir, int hairColor, int typeId, int hpRatio, int mpRatio,
      int showGroupType) {
    BattleUnitView e;
    if ((e = activeMobs.get(
        entityId)) != null) {
      e.setOverlayEffect(headDir);
      e.setAppearance(appearType2, appearType3, bodyColor, faceDir, hairDir, hairColor, typeId, hpRatio,
          mpRatio, showGroupType);
    }
  }

  // This is where we draw all the stuff that's actually in view on screen.
  private void renderVisible(float delta, int vMinX, int vMaxX, int vMinY, int vMaxY) {
    // Units inside the given tile range are sorted into two lists. Units with a pending move are
    // drawn first, newest first on a shared position. The player is drawn either before all the
    // rest, while active, or in y, x order among them.
    float ts = player.tileSize;
    long now = TimeUtils.millis();

    // Active means a step or its cooldown is running; freeze extends that by 140 ms after the last
    // active frame.
    boolean active = moving;
    if (actionCooldown > 0) {
      active = true;
    }
    if (active) {
      activeUntil = now + 140L;
    }
    boolean freeze = active || now < activeUntil;

    // lastSync records the moment the player stops being active.
    if (!freeze && wasActive) {
      lastSync = now;
    }
    if (lastSync == 0)
      lastSync = now;
    wasActive = freeze;
    updateCooldown -= delta;
    // Shared-tile buckets are recomputed at most every 0.1 seconds.
    if (updateCooldown <= 0f) {
      updateCooldown = 0.1f;
      updateEntityBuckets(now, active);
    }

    // Drop pending moves that have expired.
    for (java.util.Map.Entry<Integer, Long> en : creatureMoveUntil.entrySet()) {
      // Expired or missing deadlines drop the unit's override. Removing while iterating a
      // ConcurrentHashMap does not throw.
      Long until;
      if ((until = en.getValue()) != null && until > now)
        continue;
      int mid = en.getKey();
      creatureMoveUntil.remove(mid);
      creatureOverrides.remove(mid);
    }

    recycleAll(effects2);
    recycleAll(backEntities);
    Array<SpawnRecord> normal = effects2;
    Array<SpawnRecord> back = backEntities;

    for (java.util.Map.Entry<Integer, BattleUnitView> entry : activeMobs.entrySet()) {
      int id = entry.getKey();
      BattleUnitView mob;
      if ((mob = entry.getValue()) == null || !mob.visible)
        continue;
      IntTriple mc;
      if ((mc = mob.position) == null)
        continue;

      int mx = mc.x;
      int my = mc.y;
      // Off-range units are skipped before a record is taken from the free list.
      if (mx < vMinX || mx > vMaxX || my < vMinY || my > vMaxY)
        continue;

      float ox = mc.x * ts;
      float oy = mc.y * ts;

      // True while the unit's move deadline lies in the future.
      boolean isBackgroundGlow = ((Long) creatureMoveUntil.getOrDefault(id, 0L)).longValue() > now;
      // A unit never seen gets the current time, which sorts it as newest.
      long stamp = (Long) creatureLastSeen.getOrDefault(id, now);
      SpawnRecord sr = obtainNode();
      sr.x = ox;
      sr.y = oy;
      sr.attackId = id;
      sr.timestamp = stamp;
      sr.unit = mob;
      (isBackgroundGlow ? normal : back).add(sr);
    }

    normal.sort(BY_POSITION_NEWEST_FIRST);
    back.sort(BY_POSITION);

    for (int i = 0; i < normal.size; i++) {
      normal.get(i).unit.updateAndDraw(batch, player, delta);
    }

    float selfX = player.posX * ts;
    float selfY = player.posY * ts;

    // While active, the player is drawn before all other units.
    if (freeze) {
      // While active, the cursor and player are drawn before all settled units, so those units
      // overlap the player.
      drawCursor(batch);
      cameraTarget.render(batch, camera, delta);
      for (int i = 0; i < back.size; i++) {
        SpawnRecord node = back.get(i);
        node.unit.updateAndDraw(batch, player, delta);
      }
      return;
    }

    // Otherwise the player is drawn in sort order among the units.
    boolean indoorsDrawn = false;
    for (int i = 0; i < back.size; i++) {
      SpawnRecord node = back.get(i);

      // The player is inserted once, before the first unit that sorts after it by y, then x. On
      // the same spot, it goes before the first unit whose timestamp is earlier than lastSync. For
      // example, with the player at y 320 and a unit at y 352, the player is drawn first and the
      // unit covers it.
      if (!indoorsDrawn) {
        int cmp = Float.compare(selfY, node.y);
        if (cmp == 0)
          cmp = Float.compare(selfX, node.x);
        if (cmp == 0)
          cmp = Long.compare(node.timestamp, lastSync);
        if (cmp < 0) {
          // Draw the player before the first unit that sorts after them.
          cameraTarget.render(batch, camera, delta);
          indoorsDrawn = true;
        }
      }
      node.unit.updateAndDraw(batch, player, delta);
    }

    // Drop pending moves that have expired.
    for (Iterator<java.util.Map.Entry<Integer, Long>> it = creatureMoveUntil.entrySet().iterator(); it.hasNext();) {
      java.util.Map.Entry<Integer, Long> en = it.next();
      int mid = en.getKey();
      Long until;
      if ((until = en.getValue()) != null && until > now)
        continue;
      it.remove();
      creatureOverrides.remove(mid);
    }

    // If no unit sorts after the player, draw the player last.
    if (!indoorsDrawn) {
      drawCursor(batch);
      cameraTarget.render(batch, camera, delta);
    }
  }

  // I organize entities into buckets by x,y so I can see how many are at the same spot.
  private void updateEntityBuckets(long now, boolean active) {
    // The player's timestamp moves to now when the player stops being active, and is set to now on
    // the first run.
    if (!active && lastForced) {
      lastChangeTime = now;
    }
    if (lastChangeTime == 0)
      lastChangeTime = now;
    lastForced = active;
    // The shadow and every unit icon are turned off first; only the winner on each shared tile
    // gets them back.
    cameraTarget.setShowShadow(false);

    // I start by clearing all the icon flags so only the winners show up at the end.
    for (BattleUnitView mob : activeMobs.values()) {
      BattleUnitView e;
      if ((e = mob) == null || !e.visible)
        continue;
      e.setShowIcon(false);
    }

    // I empty out the buckets and return the int arrays to the pool.
    for (IntArray arr : cellBuckets.values()) {
      // Each bucket array is emptied and returned to the pool before the map is cleared.
      IntArray a;
      (a = arr).clear();
      entryPool.free(a);
    }

    cellBuckets.clear();

    IntTriple myPos = player.getPosition();

    // The player takes part in the buckets only while not active.
    if (!active) {
      long mk = packInts(myPos.x, myPos.y);
      IntArray ml;
      if ((ml = cellBuckets.get(mk)) == null) {
        ml = entryPool.obtain();
        cellBuckets.put(mk, ml);
      }
      ml.add(-1);
    }

    String selfName = player.characterName;
    for (BattleUnitView mob : activeMobs.values()) {
      BattleUnitView e;
      if ((e = mob) == null || !e.visible)
        continue;
      if (e.position == null)
        continue;
      // Skip the unit that carries the player's own name.
      if (selfName != null && selfName.equals(e.name))
        continue;
      int id = e.uid;

      // Skip units with a pending move.
      if (((Long) creatureMoveUntil.getOrDefault(id, 0L)).longValue() > now)
        continue;

      long pk = packInts(e.position.x, e.position.y);
      IntArray list;
      if ((list = cellBuckets.get(pk)) == null) {
        list = entryPool.obtain();
        cellBuckets.put(pk, list);
      }
      list.add(id);
    }

    for (LongMap.Entry<IntArray> bucket : cellBuckets.entries()) {
      IntArray ids;
      if ((ids = bucket.value).size < 2)
        continue;

      // On a shared tile, the one with the oldest timestamp gets the icon.
      long oldest = Long.MAX_VALUE;
      int keep = -2;
      for (int i = 0; i < ids.size; i++) {
        int id = ids.get(i);
        long seen = id == -1 ? lastChangeTime : (Long) creatureLastSeen.getOrDefault(id, now);
        if (seen < oldest) {
          oldest = seen;
          keep = id;
        }
      }
      if (keep == -1) {
        cameraTarget.setShowShadow(true);
        continue;
      }
      BattleUnitView keepMob;
      if (keep >= 0 && (keepMob = activeMobs.get(keep)) != null) {
        keepMob.setShowIcon(true);
      }
    }
  }

  /**
   * Zero sizes are ignored. Mobile layouts size the world so the shorter screen side shows a fixed
   * number of tiles by zoom mode; desktop keeps an unscaled world two tiles smaller than the
   * layout and shifts the viewport left. The stage then uses screen pixels, and the camera is
   * re-centred on the player.
   */
  @Override
  public final void resize(int width, int height) {
    if (width <= 0 || height <= 0)
      return;

    if (autoWalkAllowed && hud instanceof DesktopLayout) {
      // Tiles shown along the shorter side, by zoom mode.
      float hTiles = 11.0f;
      if (player.zoomMode == 0)
        hTiles = 8.0f;
      else if (player.zoomMode == 1)
        hTiles = 9.5f;

      float ts = player.tileSize;

      // For example, 1920x1080 with tile size 32 and 11 tiles gives a world of about 625.8 by 352
      // pixels, so the short side shows 11 tiles.
      float minDim = Math.min(width, height);
      float wWorld = (width / minDim) * hTiles * ts;
      float hWorld = wWorld * ((float) height / width);

      offsetY = -0.5f;
      cameraTarget.offsetY = -offsetY;
      // Shift the camera sideways by the HUD spacing.
      float stretch = ((DesktopLayout) hud).getSpacing();
      // The HUD spacing is turned from screen pixels into world pixels and then tiles; half of it
      // shifts the camera, rounded to whole world pixels.
      offsetX = MathUtils.round((-0.5f - (stretch / (width / wWorld) / ts / 2f))
          * ts) / ts;
      cameraTarget.offsetX = -offsetX;
      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.fill);
      viewport.setWorldSize(wWorld, hWorld);
      viewport.update(width, height, true);
      updateCameraPosition();
    } else if (autoWalkAllowed) {
      float hTiles = 9.0f;
      if (player.zoomMode == 0)
        hTiles = 6.0f;
      else if (player.zoomMode == 1)
        hTiles = 7.5f;

      float ts = player.tileSize;

      float minDim = Math.min(width, height);
      float wWorld = (width / minDim) * hTiles * ts;
      float hWorld = wWorld * ((float) height / width);

      ChatPanel layout = (ChatPanel) hud;
      // In landscape the player sits half a tile down; in portrait the HUD spacing shifts it.
      if (width >= height) {
        offsetY = -0.5f;
      } else {
        float stretch = layout.preferredHeight(width, height);
        offsetY = MathUtils.round((-0.5f - (stretch / (width / wWorld) / ts / 2f)) * ts) / ts;
      }

      cameraTarget.offsetY = -offsetY;

      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.fill);

      viewport.setWorldSize(wWorld, hWorld);
      viewport.update(width, height, true);
      updateCameraPosition();
    } else {
      // Desktop world of two fewer tiles than the layout in each axis, shown unscaled.
      float wWorld = (player.tilesWide - 2) * player.tileSize;
      float hWorld = (player.tilesHigh - 2) * player.tileSize;
      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.none);
      viewport.setWorldSize(wWorld, hWorld);
      viewport.update(width, height, true);
      // The viewport is moved left by half of a side panel three tiles plus 4 px wide; for
      // example, tile size 32 gives a 100 px panel and a 50 px shift.
      int logicalPanelWidth = 3 * player.tileSize + 4;
      int m = logicalPanelWidth;
      int existingScreenX = viewport.getScreenX();
      viewport.setScreenX(existingScreenX - (m / 2));
    }

    if (autoWalkAllowed) {
      // Stage units equal screen pixels; mobile fills the screen and desktop stretches.
      if (stage.getViewport() instanceof ScalingViewport)
        ((ScalingViewport) stage.getViewport()).setScaling(Scaling.fill);
      stage.getViewport().setWorldSize(width, height);
      stage.getViewport().update(width, height, true);
      if (hudTable != null) {
        hudTable.padTop(height * 0.29f);
      }
    } else {
      if (stage.getViewport() instanceof ScalingViewport)
        ((ScalingViewport) stage.getViewport()).setScaling(Scaling.stretch);
      stage.getViewport().setWorldSize(width, height);
      stage.getViewport().update(width, height, true);
    }
    uiCamera.setToOrtho(false, width, height);
    uiCamera.update();

    // Reload the world tiles around the player.
    if (autoWalkAllowed && player.webClient) {
      if (Assets.clientMapInstance == null) {
        Assets.reloadClientMap(player);
      }
      reloadAround(player.posX, player.posY, player.posZ);
    }

    resetPlayer();
    updateCameraPosition();

    dirty = true;
  }

  // This moves the game camera to center on the player.
  private void updateCameraPosition() {
    if (player == null)
      return;

    // Places the camera so the player's tile sits where the offsets want it. For example, posX 10,
    // tile size 32 and offsetX -0.5 give camera x 336, the tile's centre.
    float ts = player.tileSize;
    int px = player.posX;
    int py = player.posY;
    float rawX = px * ts;
    float rawY = py * ts;

    // Shift the camera by the offset so the player sits where the layout wants.
    float xMove = offsetX * ts;
    float yMove = offsetY * ts;
    camera.position.set(rawX - xMove, rawY - yMove, 0f);
    camera.update();
    cameraX = camera.position.x;
    cameraY = camera.position.y;
  }

	// Builds one sprite cache per stack level; animated or flagged tiles are collected
	// into separate lists instead of being baked into the cache.
	private void rebuildCache(int x0, int x1, int y0, int y1, int layer, float scale) {
		// A stack of three tiles adds its first tile to level 0, its second to level 1 and its
		// third to level 2. The deepest stack in the area sets how many levels are baked.
		if (spriteCache == null) return;

		spriteCache.clear();
		// Item sprites from the last build go back to the pool before the lists are cleared.
		for (int idx = 0; idx < effectSprites.size; idx++) {
			spritePool.free((TouchState)effectSprites.get(idx));
		}
		floorSprites.clear();
		changedTiles.clear();
		animatedSprites.clear();
		effectSprites.clear();

		// Default ground tile for this floor, used for empty cells.
		VariantRegions defaultTile = Assets.tileLoaderInstance.getTile(layer == 7 ? 2604 : 2605);
		boolean flat = player.performanceMode;
		int maxCount = 1;
		if (player.webClient && Assets.clientMapInstance != null) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					short[] ids = Assets.clientMapInstance.getTileData(x, y, layer);
					if (ids != null && ids.length > maxCount) maxCount = ids.length;
				}
			}
		} else {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					ChunkIndex cell = getCell(x, y, layer);
					if (cell != null && cell.shortIndices.size > maxCount) {
						maxCount = cell.shortIndices.size;
					}
				}
			}
		}
		cacheCount = maxCount;
		if (maxCount > cacheIds.length) {
			cacheIds = new int[maxCount];
		}

		for (int k = 0; k < maxCount; k++) {
			spriteCache.beginCache();
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					boolean hasAny = false;

					if (player.webClient && Assets.clientMapInstance != null) {
						short[] ids = Assets.clientMapInstance.getTileData(x, y, layer);
						if (ids != null && ids.length > 0) {
							hasAny = true;
							if (k < ids.length) {
								// The mask reads the stored short as unsigned, so ids above 32767
								// are not negative.
								int id = ids[k] & 0xFFFF;
								VariantRegions anim = Assets.tileLoaderInstance.getTile(id);
								if (anim != null) {
									float dx = MathUtils.round(x * scale);
									float dy = MathUtils.round(y * scale);
									// Tiles with variants (unless performanceMode is on) and flagJ
									// tiles stay out of the cache: flagJ ones go to changedTiles,
									// the others to floorSprites at this level.
									if ((anim.hasVariants() && !flat) || anim.flagJ) {
										PendingMove sprite = new PendingMove();
										sprite.animation = anim;
										sprite.x = dx;
										sprite.y = dy;
										sprite.frameIndex = k;
										if (anim.hasVariants() && !anim.flagJ) {
											floorSprites.add(sprite);
										}
										if (anim.flagJ) {
											changedTiles.add(sprite);
										}
										// A positive zIndex also adds the tile to the light list,
										// whether it is baked or not.
										if (anim.zIndex > 0) {
											animatedSprites.add(sprite);
										}
									} else {
										// Static tiles are baked once at frame 0 and whole-pixel
										// positions.
										TextureRegion region = anim.getRegion(0f, 0f, 0f);
										Vector2 offset = anim.getOffset(0f, 0f, 0f);
										spriteCache.add(region, dx + offset.x,
											dy + offset.y + region.getRegionHeight(),
											region.getRegionWidth(), -region.getRegionHeight());
										if (anim.zIndex > 0) {
											PendingMove sprite = new PendingMove();
											sprite.animation = anim;
											sprite.x = dx;
											sprite.y = dy;
											sprite.frameIndex = k;
											animatedSprites.add(sprite);
										}
									}
								}
							}
						}
					} else {
						ChunkIndex cell = getCell(x, y, layer);
						if (cell != null && cell.shortIndices != null && cell.shortIndices.size > 0) {
							hasAny = true;
							if (k < cell.shortIndices.size) {
								int id = cell.shortIndices.get(k) & 0xFFFF;
								VariantRegions anim = Assets.tileLoaderInstance.getTile(id);
								if (anim != null) {
									float dx = MathUtils.round(x * scale);
									float dy = MathUtils.round(y * scale);
									if ((anim.hasVariants() && !flat) || anim.flagJ) {
										PendingMove sprite = new PendingMove();
										sprite.animation = anim;
										sprite.x = dx;
										sprite.y = dy;
										sprite.frameIndex = k;
										if (anim.hasVariants() && !anim.flagJ) {
											floorSprites.add(sprite);
										}
										if (anim.flagJ) {
											changedTiles.add(sprite);
										}
										if (anim.zIndex > 0) {
											animatedSprites.add(sprite);
										}
									} else {
										TextureRegion region = anim.getRegion(0f, 0f, 0f);
										Vector2 offset = anim.getOffset(0f, 0f, 0f);
										spriteCache.add(region, dx + offset.x,
											dy + offset.y + region.getRegionHeight(),
											region.getRegionWidth(), -region.getRegionHeight());
										if (anim.zIndex > 0) {
											PendingMove sprite = new PendingMove();
											sprite.animation = anim;
											sprite.x = dx;
											sprite.y = dy;
											sprite.frameIndex = k;
											animatedSprites.add(sprite);
										}
									}
								}
							}
						}
					}
					// Empty cells get the layer's default ground tile on the first level.
					if (k == 0 && !hasAny && defaultTile != null) {
						// Only level 0 gets the default tile, so an empty cell shows the ground
						// once.
						if (defaultTile.hasVariants() && !flat) {
							PendingMove sprite = new PendingMove();
							sprite.animation = defaultTile;
							sprite.x = MathUtils.round(x * scale);
							sprite.y = MathUtils.round(y * scale);
							sprite.frameIndex = 0;
							floorSprites.add(sprite);
						} else {
							TextureRegion region = defaultTile.getRegion(0f, 0f, 0f);
							Vector2 offset = defaultTile.getOffset(0f, 0f, 0f);
							float dx = MathUtils.round(x * scale + offset.x);
							float dy = MathUtils.round(y * scale + offset.y);
							spriteCache.add(region, dx, dy + region.getRegionHeight(),
								region.getRegionWidth(), -region.getRegionHeight());
						}
					}
				}
			}
			// The id of each level's cache is stored by level.
			cacheIds[k] = spriteCache.endCache();
		}

		// Cells with a positive item cursor become pooled TouchState sprites. scale stores the
		// frame width and alpha the negative height, while width and height hold the tile centre
		// for the item's light.
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				ChunkIndex cell = getCell(x, y, layer);
				AnimatedItem def;
				if (cell != null && cell.cursor > 0 && (def = Assets.itemLoaderInstance.getItem(cell.cursor)) != null) {
					TouchState touch = (TouchState)spritePool.obtain();
					touch.target = def;
					Vector2 offset = def.getOffset(0f);
					touch.x = MathUtils.round(x * scale + offset.x);
					touch.y = MathUtils.round(y * scale + offset.y);
					touch.width = x * scale + scale / 2f;
					touch.height = y * scale + scale / 2f;

					TextureRegion region = def.getFrame(0f);
					touch.scale = region.getRegionWidth();
					touch.alpha = -region.getRegionHeight();
					effectSprites.add(touch);
				}
			}
		}

		// Records the centre this cache was built around for the next rebuild check.
		dirty = false;
		if (player.webClient && Assets.clientMapInstance != null) {
			cachedX = player.posX;
			cachedY = player.posY;
		} else {
			cachedX = centerX;
			cachedY = centerY;
		}
	}

	/**
	 * Tiles right of the centre. A width of 16 gives 7 (8 on the left); a width of 15 gives 7 on
	 * each side.
	 */
	private int getRightOffset() {
		return viewWidth - 1 - viewWidth / 2;
	}

	/**
	 * Tiles below the centre, worked out the same way as getRightOffset.
	 */
	private int getBottomOffset() {
		return viewHeight - 1 - viewHeight / 2;
	}

	// Converts a row-major index in the visible tile grid to a world position around the player.
	private IntTriple indexToPosition(int index) {
		// For example, a 15x11 view with the player at (100,50): index 0 gives (93,45) and index
		// 22 gives (100,46).
		int tilesWide = player.tilesWide;
		int tilesHigh = player.tilesHigh;
		int col = index % tilesWide;
		int row = index / tilesWide;
		int halfWidth = tilesWide / 2;
		int halfHeight = tilesHigh / 2;
		int x = player.posX - halfWidth + col;
		int y = player.posY - halfHeight + row;
		return new IntTriple(x, y, player.posZ);
	}

	/**
	 * The tile is worked out on the calling thread from the player position at call time; the
	 * animation is added to that tile's list with the current time as its start.
	 */
	@Override
	public final void onItemChanged(int index, int effectId) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			FrameAnimation frame = Assets.effectLoaderInstance.getEffect(effectId);
			if (frame == null) return;
			Array effects = (Array)cache.get(tile);
			if (effects == null) {
				// A spare list from the pool is used before a new one is created.
				effects = arrayPool.size > 0 ? (Array)arrayPool.pop() : new Array(false, 4);
				cache.put(tile, effects);
			}
			effects.add(new FloatSumHolder(frame, stateTime));
		});
	}

	/**
	 * Sets a tile's item cursor. A missing cell is claimed only when the tile is inside the view
	 * range.
	 */
	@Override
	public final void onEntityUpdate(int index, int entityId) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			ChunkIndex cell = getCell(tile.x, tile.y, tile.z);
			if (cell == null && isReachable(tile)) {
				cell = refreshCell(tile.x, tile.y, tile.z);
			}
			if (cell != null) {
				cell.cursor = entityId;
				dirty = true;
			}
		});
	}

	/**
	 * Clears the tile's item cursor, if its cell is loaded, and marks the cache for rebuild.
	 */
	@Override
	public final void onStatusChanged(int index) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			ChunkIndex cell = getCell(tile.x, tile.y, tile.z);
			if (cell != null) {
				cell.cursor = 0;
				dirty = true;
			}
		});
	}

	/**
	 * True when a loaded cell holds a positive item cursor.
	 */
	public final boolean hasTileAt(IntTriple pos) {
		if (pos == null) return false;
		ChunkIndex cell = getCell(pos.x, pos.y, pos.z);
		return cell != null && cell.cursor > 0;
	}

	/**
	 * Adds floating text at the tile's centre, keeping at most 50 entries by dropping the oldest.
	 */
	@Override
	public final void onChatMessage(int index, int color, String text) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			float tileSize = player.tileSize;
			float x = tile.x * tileSize + tileSize / 2f;
			float y = tile.y * tileSize + tileSize / 2f;
			FloatingTextRenderer renderer = this.hud2;
			float time = stateTime;
			if (text != null && !text.isEmpty()) {
				// Measure the text at unit scale, then restore the font's scale.
				float scaleX = renderer.font.getData().scaleX;
				float scaleY = renderer.font.getData().scaleY;
				renderer.font.getData().setScale(1.0F);
				renderer.layout.setText(renderer.font, text);
				float width = renderer.layout.width;
				renderer.font.getData().setScale(scaleX, scaleY);
				renderer.entries.addLast(new FloatingText(text, color, time, x, y, width));
				while (renderer.entries.size() > 50) {
					renderer.entries.removeFirst();
				}
			}
		});
	}

	/**
	 * Starts a projectile between two tiles. It is skipped unless both ends are on the player's
	 * floor, and only renderWorld draws it.
	 */
	@Override
	public final void onEffectApplied(int fromIndex, int toIndex, int effectId) {
		IntTriple from = indexToPosition(fromIndex);
		IntTriple to = indexToPosition(toIndex);
		Gdx.app.postRunnable(() -> {
			FrameAnimation frame = Assets.effectLoaderInstance.getEffect(effectId);
			if (frame == null) return;
			if (from.z != to.z || from.z != player.posZ) return;
			effects.add(new PathSegment(frame, stateTime, from, to, player.tileSize));
		});
	}

	/**
	 * Replaces every cell with a full view of terrain. Data is indexed by row, then column, then
	 * stack, from the view's top-left tile; empty data only clears the grid. Afterwards the player
	 * either scrolls into the new position, during a stairs fade within one tile of the camera, or
	 * is hard reset.
	 */
	@Override
	public final void onTerrainData(int x, int y, int z, short[][][] data) {
		Gdx.app.postRunnable(() -> {
			if (data.length == 0) {
				for (int gx = 0; gx < gridWidth; gx++) {
					for (int gy = 0; gy < gridHeight; gy++) {
						cells[gx][gy].reset();
						cells[gx][gy].setPosition(-1, -1, -1);
					}
				}
				dirty = true;
				return;
			}
			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					cells[gx][gy].reset();
					cells[gx][gy].setPosition(-1, -1, -1);
				}
			}
			int startX = x - viewWidth / 2;
			int startY = y - viewHeight / 2;

			// Each cell's stack is added in the order received, which becomes the level order in
			// rebuildCache.
			for (int dy = 0; dy < data.length; dy++) {
				short[][] rows = data[dy];
				for (int dx = 0; dx < rows.length; dx++) {
					ChunkIndex cell = refreshCell(startX + dx, startY + dy, z);
					short[] stack = rows[dx];
					for (short id : stack) {
						cell.addShort(id);
					}
				}
			}

			this.centerX = x;
			this.centerY = y;
			centerZ = z;
			minX = x - viewWidth / 2;
			maxX = x + getRightOffset();
			minY = y - viewHeight / 2;
			maxY = y + getBottomOffset();

			int posX = player.posX;
			int posY = player.posY;
			IntTriple camera = getCameraTile();
			int dx = posX - camera.x;
			int dy = posY - camera.y;

			// Within one tile of the camera during a stairs fade, the camera scrolls there; a zero
			// difference scrolls in the opposite of the last direction.
			boolean stepped = Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
			if (stepped && fading) {
				if (!this.blocked) {
					byte direction = 0;
					if (dx == 0 && dy == 0) {
						direction = opposite(this.direction);
					} else if (Math.abs(dx) > Math.abs(dy)) {
						direction = dx > 0 ? (byte) 101 : (byte) 103;
					} else {
						direction = dy > 0 ? (byte) 102 : (byte) 100;
					}
					startMoveToPixel(posX, posY, direction);
				}
			} else {
				// Any other case stops the current step and plans, then recentres the camera on
				// the player.
				this.moving = false;
				this.actionCooldown = 0f;
				this.menuHeight = 0f;
				this.moveVelY = 0f;
				this.moveVelX = 0f;
				dragY = 0f;
				dragX = 0f;
				cameraTarget.endAttack();
				animating = false;
				cancelMove();
				clearTarget2();
				resetPathState();
				resetPlayer();
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
			// A navigation announcement deferred by walkTowards is shown once the new terrain is
			// in.
			if (chatPending) {
				chatPending = false;
				int tx = posX;
				int ty = posY;
				this.targetIndex = distanceTo(tx, ty);
				showTargetInfo();
			}
		});
	}

	/**
	 * Loads one edge strip after a step. Side 104 fills the left column, 102 the right column, 101
	 * the top row and 103 the bottom row, with one stack per cell in order. The loaded bounds only
	 * widen.
	 */
	@Override
	public final void onRegionData(int side, int x, int y, int layer, short[][] data) {
		Gdx.app.postRunnable(() -> {
			int viewWidth = this.viewWidth;
			int viewHeight = this.viewHeight;

			int startX = x - this.viewWidth / 2;
			int startY = y - this.viewHeight / 2;

			int idx = 0;
			switch (side) {
				case 104: {
					for (int dy = 0; dy < viewHeight; dy++) {
						ChunkIndex cell = refreshCell(startX, startY + dy, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 102: {
					int edgeX = startX + viewWidth - 1;
					for (int dy = 0; dy < viewHeight; dy++) {
						ChunkIndex cell = refreshCell(edgeX, startY + dy, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 101: {
					for (int dx = 0; dx < viewWidth; dx++) {
						ChunkIndex cell = refreshCell(startX + dx, startY, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 103: {
					int edgeY = startY + viewHeight - 1;
					for (int dx = 0; dx < viewWidth; dx++) {
						ChunkIndex cell = refreshCell(startX + dx, edgeY, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				default:
					break;
			}

			this.centerX = x;
			this.centerY = y;
			centerZ = layer;

			switch (side) {
				case 104:
					minX = Math.min(minX, x - this.viewWidth / 2);
					break;
				case 102:
					maxX = Math.max(maxX, x + getRightOffset());
					break;
				case 101:
					minY = Math.min(minY, y - this.viewHeight / 2);
					break;
				case 103:
					maxY = Math.max(maxY, y + getBottomOffset());
					break;
				default:
					break;
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
		});
	}

	/**
	 * Revives every unit's dead flag and drops all move overrides and the last looked-at creature.
	 */
	public final void clearTransientState() {
		for (BattleUnitView unit : (Collection<BattleUnitView>) activeMobs.values()) {
			BattleUnitView mob;
			if ((mob = unit) != null) {
				mob.dead = false;
			}
		}
		creatureMoveUntil.clear();
		creatureOverrides.clear();
		cachedLayer = -1;
	}

	/**
	 * Rebuilds the grid from the client map around (x, y). Item cursors on floor z are saved by
	 * packed position, every cell is cleared, a square reaching 3 tiles past half the view is
	 * loaded, and the saved cursors are put back. For example, a 15-wide view loads 21 columns
	 * into a 23-wide grid.
	 */
	public final void reloadAround(int x, int y, int z) {
		Gdx.app.postRunnable(() -> {
			// Keep the item cursors of the current layer so they survive the reload.
			LongMap snapshot = new LongMap();

			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					ChunkIndex cell = cells != null ? cells[gx][gy] : null;
					if (cell != null && cell.gridX != -1 && cell.gridZ == z && cell.cursor > 0) {
						snapshot.put(packInts(cell.gridX, cell.gridY), cell.cursor);
					}
				}
			}

			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					if (cells != null && cells[gx][gy] != null) {
						cells[gx][gy].reset();
						cells[gx][gy].setPosition(-1, -1, -1);
					}
				}
			}

			int padX = viewWidth / 2 + 2 + 1;
			int padY = viewHeight / 2 + 2 + 1;
			int left = x - padX;
			int right = x + padX;
			int top = y - padY;
			int bottom = y + padY;

			for (int tx = left; tx <= right; tx++) {
				for (int ty = top; ty <= bottom; ty++) {
					loadCell(tx, ty, z);
					Integer cursor;
					ChunkIndex cell;
					if (snapshot.size > 0
						&& (cursor = (Integer)snapshot.get(packInts(tx, ty))) != null
						&& (cell = getCell(tx, ty, z)) != null) {
						cell.cursor = cursor;
					}
				}
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
		});
	}

	/**
	 * Loads only cells still missing in a square reaching 4 tiles past half the view, then updates
	 * the minimap.
	 */
	private void ensureLoaded(int centerX, int centerY, int z) {
		if (Assets.clientMapInstance == null) return;
		int padX = viewWidth / 2 + 2 + 2;
		int padY = viewHeight / 2 + 2 + 2;
		int left = centerX - padX;
		int right = centerX + padX;
		int top = centerY - padY;
		int bottom = centerY + padY;
		for (int x = left; x <= right; x++) {
			for (int y = top; y <= bottom; y++) {
				if (getCell(x, y, z) != null) continue;
				loadCell(x, y, z);
			}
		}
		if (hud != null) {
			hud.updateMinimap();
		}
	}

	// Loads a cell's tile stack from the client map, keeping its cursor; a cell without tiles
	// is only released when it holds nothing else.
	private void loadCell(int x, int y, int z) {
		// A cell that gets tiles keeps its cursor. A tile-less cell keeps its slot only while it
		// holds an item cursor or registered units.
		if (Assets.clientMapInstance == null) return;
		short[] ids = Assets.clientMapInstance.getTileData(x, y, z);
		ChunkIndex cell = getCell(x, y, z);
		int oldCursor = cell != null ? cell.cursor : 0;
		boolean hadUniqueItems = cell != null && cell.uniqueIndices.size > 0;
		if (ids != null && ids.length > 0) {
			ChunkIndex refreshed = refreshCell(x, y, z);
			for (short id : ids) {
				refreshed.addShort(id);
			}
			refreshed.cursor = oldCursor;
			return;
		}
		if (cell != null) {
			if (oldCursor > 0 || hadUniqueItems) {
				cell.shortIndices.clear();
			} else {
				cell.reset();
				cell.setPosition(-1, -1, -1);
			}
		}
	}

    /**
     * Desktop world pass. It follows drawWorld with a 2-tile margin, rounds effect positions to
     * whole pixels, draws the projectiles from onEffectApplied, and draws the guide arrow inline.
     */
    private void renderWorld(float delta) {
        this.viewport.apply(false);
        float camX = this.camera.position.x;
        float camY = this.camera.position.y;
        float halfW = this.viewport.getWorldWidth() / 2.0F;
        float halfH = this.viewport.getWorldHeight() / 2.0F;
        float tile = this.player.tileSize;
        int minX = MathUtils.floor((camX - halfW) / tile) - 2;
        int maxX = MathUtils.ceil((camX + halfW) / tile) + 2;
        int minY = MathUtils.floor((camY - halfH) / tile) - 2;
        int maxY = MathUtils.ceil((camY + halfH) / tile) + 2;
        int zLevel = this.player.posZ;
        Assets.tileLoaderInstance.prepare(zLevel == 7 ? 2604 : 2605);
        // Rebuild the static tile cache once the view has moved two or more tiles.
        int rebuild;
        if (this.player.webClient && Assets.clientMapInstance != null) {
            // rebuild is 0 only when the cache is clean and the centre has moved less than two
            // tiles in both axes.
            rebuild = !this.dirty && Math.abs(this.player.posX - this.cachedX) < 2 && Math.abs(this.player.posY - this.cachedY) < 2 ? 0 : 1;
        } else {
            rebuild = !this.dirty && Math.abs(this.centerX - this.cachedX) < 2 && Math.abs(this.centerY - this.cachedY) < 2 ? 0 : 1;
        }
        if (rebuild != 0) {
            this.rebuildCache(minX - 1, maxX + 1, minY - 1, maxY + 1, zLevel, tile);
        }
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        this.spriteCache.setProjectionMatrix(this.camera.combined);
        this.batch.setProjectionMatrix(this.camera.combined);
        this.drawCount = 0;
        this.iconCount = 0;
        for (int i = 0; i < this.changedTiles.size; ++i) {
            PendingMove gp = (PendingMove)this.changedTiles.get(i);
            if (this.drawCount >= this.drawCommands.size) {
                this.drawCommands.add(new SpriteFrame());
            }

            SpriteFrame gr = (SpriteFrame)this.drawCommands.get(this.drawCount++);
            TextureRegion region = gp.animation.hasVariants() && !this.player.performanceMode ? gp.animation.getRegion(this.stateTime, (float)gp.x, (float)gp.y) : gp.animation.getRegion(0.0F, (float)gp.x, (float)gp.y);
            Vector2 vector = gp.animation.getOffset(this.stateTime, (float)gp.x, (float)gp.y);
            gr.region = region;
            gr.x = (float)gp.x + vector.x;
            gr.y = (float)gp.y + vector.y + (float)region.getRegionHeight();
            gr.width = (float)region.getRegionWidth();
            gr.height = (float)(-region.getRegionHeight());
        }

        if (this.player.lightsEnabled) {
            for (int i = 0; i < this.animatedSprites.size; ++i) {
                PendingMove gp = (PendingMove)this.animatedSprites.get(i);
                PlainAnimation anim;
                if ((anim = Assets.lightLoaderInstance.getLightSet(gp.animation.zIndex)) != null) {
                    if (this.iconCount >= this.iconRecords.size) {
                        this.iconRecords.add(new TintedSprite());
                    }

                    TintedSprite gt;
                    (gt = (TintedSprite)this.iconRecords.get(this.iconCount++)).sprite = anim;
                    gt.tint = gp.animation.tint;
                    gt.x = (float)gp.x + tile / 2.0F;
                    gt.y = (float)gp.y + tile / 2.0F;
                }
            }
        }

        // Marks the cache levels that have floor sprites to draw after them.
        if (this.cacheCount > this.dirtyFlags.length) {
            this.dirtyFlags = new boolean[this.cacheCount];
        }

        int i;
        for (i = 0; i < this.cacheCount; ++i) {
            this.dirtyFlags[i] = false;
        }

        for (i = 0; i < this.floorSprites.size; ++i) {
            int frameIndex;
            if ((frameIndex = ((PendingMove)this.floorSprites.get(i)).frameIndex) >= 0 && frameIndex < this.cacheCount) {
                this.dirtyFlags[frameIndex] = true;
            }
        }

        // Cached levels are drawn in order, with each level's floor sprites right after it.
        for (i = 0; i < this.cacheCount; ++i) {
            this.spriteCache.begin();
            this.spriteCache.draw(this.cacheIds[i]);
            this.spriteCache.end();
            if (this.dirtyFlags[i]) {
                this.batch.begin();

                for (int i2 = 0; i2 < this.floorSprites.size; ++i2) {
                    PendingMove gp;
                    if ((gp = (PendingMove)this.floorSprites.get(i2)).frameIndex == i) {
                        TextureRegion region = gp.animation.getRegion(this.stateTime, (float)gp.x, (float)gp.y);
                        Vector2 vector = gp.animation.getOffset(this.stateTime, (float)gp.x, (float)gp.y);
                        this.batch.draw(region, (float)gp.x + vector.x, (float)gp.y + vector.y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
                    }
                }

                this.batch.end();
                Gdx.gl.glEnable(GL20.GL_BLEND);
            }
        }

        this.batch.begin();

        for (i = 0; i < this.effectSprites.size; ++i) {
            TouchState go;
            TextureRegion region = (go = (TouchState)this.effectSprites.get(i)).target.isAnimated() ? go.target.getFrame(this.stateTime) : go.target.getFrame(0.0F);
            float px = go.x;
            float py = go.y;
            if (go.target.isAnimated()) {
                Vector2 vector = go.target.getOffset(this.stateTime);
                Vector2 vector1 = go.target.getOffset(0.0F);
                px += vector.x - vector1.x;
                py += vector.y - vector1.y;
            }

            // As in drawWorld, y minus the stored negative height is the sprite's top in the
            // y-down view.
            this.batch.draw(region, px, py - go.alpha, go.scale, go.alpha);
            PlainAnimation anim;
            if (this.player.lightsEnabled && go.target.lightLevel > 2 && (anim = Assets.lightLoaderInstance.getLightSet(go.target.lightLevel)) != null) {
                if (this.iconCount >= this.iconRecords.size) {
                    this.iconRecords.add(new TintedSprite());
                }

                TintedSprite gt;
                (gt = (TintedSprite)this.iconRecords.get(this.iconCount++)).sprite = anim;
                gt.tint = go.target.lightColor;
                gt.x = go.width;
                gt.y = go.height;
            }
        }

        this.drawTrails(tile);
        this.renderVisible(delta, minX, maxX, minY, maxY);

        for (i = 0; i < this.drawCount; ++i) {
            SpriteFrame gr;
            this.batch.draw((gr = (SpriteFrame)this.drawCommands.get(i)).region, gr.x, gr.y, gr.width, gr.height);
        }

        ObjectMap.Entries it = this.cache.entries();

        Array list;
        while(it.hasNext) {
            ObjectMap.Entry entry;
            IntTriple coord = (IntTriple)(entry = it.next()).key;

            for(i = (list = (Array)entry.value).size - 1; i >= 0; --i) {
                FloatSumHolder gs;
                float elapsed;
                if ((elapsed = this.stateTime - (gs = (FloatSumHolder)list.get(i)).weight) >= gs.sum()) {
                    list.removeIndex(i);
                } else {
                    TextureRegion region = gs.values.getFrame(elapsed);
                    Vector2 vector = gs.values.getOffset(elapsed);
                    // Effect positions are rounded to whole pixels here.
                    float sx = (float)MathUtils.round((float)coord.x * tile + vector.x);
                    float sy = (float)MathUtils.round((float)coord.y * tile + vector.y);
                    this.batch.draw(region, sx, sy + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
                }
            }

            if (list.isEmpty()) {
                it.remove();
                list.clear();
                this.arrayPool.add(list);
            }
        }

        // Each projectile moves from its start by delta times progress and is rotated by its
        // angle; it is removed once progress reaches 1.
        for(i = this.effects.size - 1; i >= 0; --i) {
            PathSegment gw;
            float progress;
            if ((progress = (gw = (PathSegment)this.effects.get(i)).getProgress(this.stateTime)) >= 1.0F) {
                this.effects.removeIndex(i);
            } else {
                float drawX = gw.startX + gw.deltaX * progress;
                float drawY = gw.startY + gw.deltaY * progress;
                this.batch.draw(gw.region, drawX, drawY, gw.halfWidth, gw.halfHeight, gw.width, gw.height, 1.0F, 1.0F, gw.angle);
            }
        }

        Iterator iter;
        // Additive light pass, as in drawWorld.
        if (this.player.lightsEnabled) {
            this.batch.flush();
            Gdx.gl.glEnable(GL20.GL_BLEND);
            this.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            iter = BattleUnitView.effectQueue.iterator();

            while(iter.hasNext()) {
                SpriteData spriteData;
                SpriteData candidate;
                if (!((candidate = spriteData = (SpriteData)iter.next()).positionY < (float)minX * tile) && !(candidate.positionY > (float)maxX * tile) && !(candidate.positionZ < (float)minY * tile) && !(candidate.positionZ > (float)maxY * tile)) {
                    TextureRegion region = candidate.entity.getFrame(this.stateTime);
                    this.batch.setColor(candidate.tint);
                    this.batch.draw(region, candidate.positionY, candidate.positionZ);
                }
            }

            for(i = 0; i < this.iconCount; ++i) {
                TintedSprite gt;
                TextureRegion region = (gt = (TintedSprite)this.iconRecords.get(i)).sprite.getFrame(this.stateTime);
                Vector2 vector = gt.sprite.getOffset(this.stateTime);
                float ix = gt.x - tile / 2.0F + vector.x;
                float iy = gt.y - tile / 2.0F + vector.y;
                this.batch.setColor(gt.tint);
                this.batch.draw(region, ix, iy);
            }

            this.batch.setColor(Color.WHITE);
            this.batch.flush();
            this.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }

        if (this.destinationTile != null && this.destinationTile.z == this.player.posZ && this.isReachable(this.destinationTile) && this.cursorOverlay != null) {
            float tx = (float)this.destinationTile.x * tile;
            float ty = (float)this.destinationTile.y * tile;
            TextureRegion region = this.cursorOverlay.frameAt(this.stateTime);
            Vector2 vector = this.cursorOverlay.offsetAt(this.stateTime);
            this.batch.draw(region, tx + vector.x, ty + vector.y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
        }

        boolean pathAvailable = this.destinationTile != null && this.label != null;
        if (!this.arrowsEnabled || !pathAvailable) {
            pathAvailable = false;
        }

        // Walk markers for the route when the goal is close; the arrow below is used otherwise.
        if (pathAvailable && this.arrowVisible && !this.pathTiles.isEmpty() && Assets.gotoWalkRegion != null) {
            TextureRegion walkRegion;
            float regionW = (float)(walkRegion = Assets.gotoWalkRegion).getRegionWidth();
            float regionH = (float)walkRegion.getRegionHeight();

            for(i = 0; i < this.pathTiles.size(); ++i) {
                IntTriple bh;
                if (this.isReachable(bh = (IntTriple)this.pathTiles.get(i))) {
                    float f6 = (float)bh.x * tile + (tile - regionW) / 2.0F;
                    float f7 = (float)bh.y * tile + (tile - regionH) / 2.0F;
                    this.batch.draw(walkRegion, f6, f7 + regionH, regionW, -regionH);
                }
            }
        }

        // Same arrow behaviour as drawArrow: at most 360 degrees per second of turn, and a jump
        // when the tip moves more than 0.6 tile.
        if (pathAvailable && !this.arrowVisible) {
            int fromX = this.player.posX;
            int fromY = this.player.posY;
            int toX = this.destinationTile.x;
            int toY = this.destinationTile.y;
            float dx = (float)(toX - fromX);
            float dy = (float)(toY - fromY);
            if (dx != 0.0F || dy != 0.0F) {
                float targetAngle = (float)Math.toDegrees(Math.atan2((double)dy, (double)dx));
                if (!this.arrowAngleInit) {
                    this.arrowAngle = targetAngle;
                    this.arrowAngleInit = true;
                    float f7 = this.cameraTarget.screenX + tile / 2.0F;
                    float f8 = this.cameraTarget.screenY + tile / 2.0F;
                    float f9 = tile * 1.2F;
                    float f10 = (float)Math.toRadians((double)this.arrowAngle);
                    this.arrowX = f7 + (float)Math.cos((double)f10) * f9;
                    this.arrowY = f8 + (float)Math.sin((double)f10) * f9;
                } else {
                    float turn;
                    float limit;
                    if ((turn = normalizeAngle(targetAngle - this.arrowAngle)) > (limit = 360.0F * delta)) {
                        turn = limit;
                    }

                    if (turn < -limit) {
                        turn = -limit;
                    }

                    this.arrowAngle += turn;
                    float f8 = this.cameraTarget.screenX + tile / 2.0F;
                    float f9 = this.cameraTarget.screenY + tile / 2.0F;
                    float f10 = tile * 1.2F;
                    float f11 = (float)Math.toRadians((double)this.arrowAngle);
                    float f12 = f8 + (float)Math.cos((double)f11) * f10;
                    float f13 = f9 + (float)Math.sin((double)f11) * f10;
                    float f14 = f12 - this.arrowX;
                    float f15 = f13 - this.arrowY;
                    float f16 = f14 * f14 + f15 * f15;
                    float f17 = tile * 0.6F;
                    if (f16 > f17 * f17) {
                        this.arrowX = f12;
                        this.arrowY = f13;
                    } else {
                        float blend = MathUtils.clamp(15.0F * delta, 0.0F, 1.0F);
                        float prevX = this.arrowX;
                        this.arrowX = prevX + (f12 - prevX) * blend;
                        float prevY = this.arrowY;
                        this.arrowY = prevY + (f13 - prevY) * blend;
                    }
                }

                float f7 = this.player.tileSize * 0.5F;
                float f8 = this.player.tileSize * 0.5F;
                float f9 = f7 / 2.0F;
                float f10 = f8 / 2.0F;
                float f11 = this.arrowX - f9;
                float f12 = this.arrowY - f10;
                this.batch.draw(Assets.gotoIndicatorRegion, f11, f12, f9, f10, f7, f8, 1.0F, 1.0F, this.arrowAngle);
            }
        } else {
            this.arrowAngleInit = false;
        }

        float worldToScreen = this.viewport.getWorldWidth() / (float)this.viewport.getScreenWidth();
        FloatingTextRenderer textRenderer = this.hud2;
        SpriteBatch spriteBatch = this.batch;
        OrthographicCamera cam = this.camera;
        textRenderer.draw(spriteBatch, this.player, this.stateTime, worldToScreen);
        this.batch.end();
        // Snap the camera to whole pixels while the overlays are drawn.
        float cameraX = this.camera.position.x;
        float cameraY = this.camera.position.y;
        float cameraZ = this.camera.position.z;
        int roundX = MathUtils.round(cameraX);
        int roundY = MathUtils.round(cameraY);
        boolean snap;
        if (snap = cameraX != (float)roundX || cameraY != (float)roundY) {
            this.camera.position.set((float)roundX, (float)roundY, cameraZ);
            this.camera.update();
        }

        this.batch.setProjectionMatrix(this.camera.combined);
        this.batch.begin();
        iter = this.activeMobs.values().iterator();

        BattleUnitView bc;
        IntTriple pos;
        while(iter.hasNext()) {
            if ((bc = (BattleUnitView)iter.next()) != null && bc.visible && (pos = bc.position) != null && pos.x >= minX && pos.x <= maxX && pos.y >= minY && pos.y <= maxY) {
                SpriteBatch unitBatch = this.batch;
                OrthographicCamera unitCamera = this.camera;
                bc.drawStatusBars(unitBatch, this.player);
                bc.drawNameLabel(this.batch, this.player, worldToScreen);
            }
        }

        this.cameraTarget.drawSpeech(this.batch, this.player, worldToScreen);
        if (snap) {
            this.camera.position.set(cameraX, cameraY, cameraZ);
            this.camera.update();
        }

        // Eases the circle bars towards the last reported ratios, as in drawWorld.
        if (!this.isBusy() && this.player.circleBars) {
            this.cameraTarget2.set(this.cameraTarget.screenX + this.player.tileSize / 2.0F, this.cameraTarget.screenY + this.player.tileSize / 2.0F);
            HealthBarRenderer.getInstance().dim = this.lightingEnabled;
            float lerpBlend = MathUtils.clamp(this.zoomSpeed * delta, 0.0F, 1.0F);
            this.scaleX = MathUtils.lerp(this.scaleX, this.healthRatio, lerpBlend);
            this.scaleY = MathUtils.lerp(this.scaleY, this.energyRatio, lerpBlend);
            if (Math.abs(this.scaleX - this.healthRatio) < 0.002F) {
                this.scaleX = this.healthRatio;
            }

            if (Math.abs(this.scaleY - this.energyRatio) < 0.002F) {
                this.scaleY = this.energyRatio;
            }

            this.batch.flush();
            this.batch.setProjectionMatrix(this.camera.combined);
            HealthBarRenderer.getInstance().draw(this.batch, this.cameraTarget2, this.player.tileSize, this.scaleX, this.scaleY, this.player);
        }

        this.batch.end();
    }

    private void drawCursor(SpriteBatch batch) {
        // Draws the direction indicator at the player when analogIndicator is on, and on mobile
        // also the touch knob.
        if (!this.player.analogIndicator) {
            return;
        }

        // Frame index of the direction indicator: 0 none, 1 down, 2 left, 3 up, 4 right.
        int dir = 0;
        // On mobile the quick panel's key goes first, then the auto walk direction.
        if (this.autoWalkAllowed && this.hud instanceof ChatPanel) {
            Byte pendingKey;
            if ((pendingKey = ((ChatPanel)this.hud).pendingKey) != null) {
                switch(pendingKey) {
                    case 100:
                        dir = 3;
                        break;
                    case 101:
                        dir = 4;
                        break;
                    case 102:
                        dir = 1;
                        break;
                    case 103:
                        dir = 2;
                        break;
                }
            } else if (this.autoWalking) {
                switch(this.autoDirection) {
                    case 100:
                        dir = 3;
                        break;
                    case 101:
                        dir = 4;
                        break;
                    case 102:
                        dir = 1;
                        break;
                    case 103:
                        dir = 2;
                        break;
                }
            }
        } else {
            // On desktop held keys are checked in the order up, down, left, right, and the auto
            // walk direction only when none is held.
            if (!Gdx.input.isKeyPressed(Input.Keys.W) && !Gdx.input.isKeyPressed(Input.Keys.UP)) {
                if (!Gdx.input.isKeyPressed(Input.Keys.S) && !Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
                    if (!Gdx.input.isKeyPressed(Input.Keys.A) && !Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
                        if (!Gdx.input.isKeyPressed(Input.Keys.D) && !Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
                            if (this.autoWalking) {
                                switch(this.autoDirection) {
                                    case 100:
                                        dir = 3;
                                        break;
                                    case 101:
                                        dir = 4;
                                        break;
                                    case 102:
                                        dir = 1;
                                        break;
                                    case 103:
                                        dir = 2;
                                        break;
                                }
                            }
                        } else {
                            dir = 4;
                        }
                    } else {
                        dir = 2;
                    }
                } else {
                    dir = 1;
                }
            } else {
                dir = 3;
            }
        }

        ChatPanel chat;
        boolean touchActive = this.autoWalkAllowed && this.hud instanceof ChatPanel && (chat = (ChatPanel)this.hud).quickPanel != null && chat.quickPanel.touching;
        if (dir != 0 || touchActive) {
            TextureRegion region;
            // Needs exactly five indicator frames; the indicator is two tiles wide and centred on
            // the player's tile.
            if (Assets.playerIndicatorFrames != null && Assets.playerIndicatorFrames.length == 5) {
                float tile;
                float w = (tile = this.player.tileSize) * 2.0F;
                float h = tile * 2.0F;
                float x = this.cameraTarget.screenX + tile / 2.0F - w / 2.0F;
                float y = this.cameraTarget.screenY + tile / 2.0F - h / 2.0F;
                if (dir != 0) {
                    batch.draw((region = Assets.playerIndicatorFrames[dir]), x, y + h, w, -h);
                }

                if (touchActive && Assets.touchRegion != null) {
                    ChatPanel chatPanel = (ChatPanel)this.hud;
                    float f5 = chatPanel.quickPanel != null ? chatPanel.quickPanel.knobX : 0.0F;
                    float f6 = chatPanel.quickPanel != null ? chatPanel.quickPanel.knobY : 0.0F;
                    float f7;
                    float f8 = (f7 = tile * 0.75F) / 2.0F;
                    float f9 = f7 / 2.0F;
                    // The knob is drawn at half its panel offset. Its y is subtracted because the
                    // panel measures y upward while the world y points down.
                    float f10 = this.cameraTarget.screenX + tile / 2.0F + f5 * 0.5F;
                    float f11 = this.cameraTarget.screenY + tile / 2.0F - f6 * 0.5F;
                    float f12 = f10 - f8;
                    float f13 = f11 - f9;
                    batch.draw(Assets.touchRegion, f12, f13 + f7, f7, -f7);
                }

            }
        }
    }

    /**
     * Swaps up with down and right with left; any other value is returned unchanged.
     */
    public static byte opposite(byte dir) {
        switch(dir) {
            case 100:
                return 102;
            case 101:
                return 103;
            case 102:
                return 100;
            case 103:
                return 101;
            default:
                return dir;
        }
    }

    private static boolean isSideDirection(int dir) {
        if (dir != 2 && dir != 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds the unit on a tile, using each unit's move override when present. A unit of team 2, 3
     * or 4 is returned at once. Among the others, a team 1 unit is kept once found, and any other
     * unit replaces an earlier non-team-1 choice.
     */
    final BattleUnitView findUnitAt(IntTriple tile) {
        if (tile == null) {
            return null;
        } else {
            BattleUnitView best = null;
            Iterator iter = this.activeMobs.values().iterator();

            while(true) {
                BattleUnitView candidate;
                IntTriple unitTile;
                do {
                    do {
                        if (!iter.hasNext()) {
                            return best;
                        }
                    } while((candidate = (BattleUnitView)iter.next()) == null);
                } while(!candidate.visible);

                if ((unitTile = this.creatureOverrides.containsKey(candidate.uid) ? (IntTriple)this.creatureOverrides.get(candidate.uid) : candidate.position) != null && unitTile.equals(tile)) {
                    int team;
                    if ((team = candidate.teamId) != 2 && team != 3 && team != 4) {
                        if (team == 1 || best == null || best.teamId != 1) {
                            best = candidate;
                        }
                    } else {
                        return candidate;
                    }
                }
            }
        }
    }

    private static boolean isSelectableType(int type) {
        // Teams passing any of these three checks occupy a tile for hasUnitAt.
        return LayoutConfig.isFirstZoom(type) || LayoutConfig.isPairZoom(type) || LayoutConfig.isThirdZoom(type);
    }

    /**
     * Only units whose team passes isSelectableType count, so other visible units do not block a
     * step.
     */
    public final boolean hasUnitAt(IntTriple tile) {
        return this.findCreatureAt(tile) != null;
    }

    // =========================================================================
    // Procura a criatura visível no tile indicado
    // =========================================================================
    private BattleUnitView findCreatureAt(IntTriple tile) {
        if (tile == null) return null;
        for (BattleUnitView mob : activeMobs.values()) {
            if (mob != null && mob.visible && isSelectableType(mob.teamId)) {
                IntTriple mobPos = creatureOverrides.containsKey(mob.uid)
                        ? creatureOverrides.get(mob.uid) : mob.position;
                if (mobPos != null && mobPos.equals(tile)) return mob;
            }
        }
        return null;
    }

    /** Limpa o caminho pendente; termina o ataque se o jogador estiver parado. */
    final void resetPathState() {
        // endAttack is skipped while moving or auto walking, so a running step animation is not
        // cut short.
        moveQueue.clear();
        pathSteps.clear();
        attackMode  = false;
        targetTile  = null;
        pendingTarget = null;
        hoverTile   = null;
        pathStep    = 0;
        pathLimit   = Integer.MAX_VALUE;
        if (!moving && !autoWalking) cameraTarget.endAttack();
    }

    private void sendLookRequest(int id) {
        try {
            connection.requestLookCreature(id);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestLookCreature", e);
        }
    }

    /** Sends RequestChatWithNpc (152) for the given creature. */
    private void sendNpcChatRequest(int id) {
        // Builds the packet directly: 152 followed by the id through writeByte.
        try {
            PacketWriter pw = new PacketWriter();
            pw.writeByte(152);
            pw.writeByte(id);
            connection.send(pw.toBytes());
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestChatWithNpc", e);
        }
    }

    /** Tile atualmente sob o centro da câmara. */
    public IntTriple getCameraTile() {
        // Inverse of updateCameraPosition. For example, camera x 336, offsetX -0.5 and tile size
        // 32 give 320, which is tile 10.
        float ts = player.tileSize;
        float cx = camera.position.x + offsetX * ts;
        float cy = camera.position.y + offsetY * ts;
        return new IntTriple(
                MathUtils.round(cx / ts),
                MathUtils.round(cy / ts),
                player.posZ);
    }

    /**
     * Tries one step from the camera's tile. Special step-on tiles, creatures in the way and
     * stairs are handled first. A free tile then starts the step: it either sends requestGo now or
     * defers the request to the end of the step, and sets the camera scroll. A blocked tile turns
     * the player towards it and looks at it once.
     */
    private void walkTowards(byte direction) {
        if (isBusy()) {
            stopMovement();
            return;
        }

        // A manual step with no queued path cancels the melee target.
        if (hasTarget() && moveQueue.isEmpty()) {
            clearTarget2();
        }
        nextStep = null;
        // Steps start from the camera's tile, so a step that has not settled yet is taken into
        // account.
        IntTriple pos     = getCameraTile();
        IntTriple dstTile = moveTile(pos, direction);
        BattleUnitView dstCreature = findUnitAt(dstTile);

        // Step-on tile while a path is still being followed to somewhere else: stop.
        if (inputState.hasTypeH(pos, direction)) {
            boolean walkable = moveQueue.isEmpty() || (pendingTarget != null && pendingTarget.equals(dstTile));
            if (!walkable) {
                stopMovement();
                animating = false;
                moveQueue.clear();
                pathSteps.clear();
                attackMode  = false;
                targetTile  = null;
                pendingTarget = null;
                return;
            }
        }

        if (dstCreature != null) {
            // NPC that is already the attack target: open the chat.
            if (dstCreature.teamId == 3 && attackTargetId == dstCreature.uid) {
                cameraTarget.setWalkDirection(directionToIndex(direction));
                resetPlayer();
                cachedLayer = dstCreature.uid;
                sendLookRequest(dstCreature.uid);
                sendNpcChatRequest(dstCreature.uid);
                moveQueue.clear();
                clearTarget2();
                resetPathState();
                return;
            }
            if (dstCreature.teamId == 2 || dstCreature.teamId == 4) {
                // Recompute the path around the creature.
                if (targetTile != null && !moveQueue.isEmpty()) {
                    List<IntTriple> steps = pathFinder.findPathDefault(pos, targetTile);
                    moveQueue.clear();
                    if (steps != null && !steps.isEmpty()) {
                        moveQueue.addAll(steps);
                    } else {
                        resetPathState();
                    }
                    return;
                }
                // First bump into this creature: face it and look at it.
                if (dstCreature.uid != cachedLayer) {
                    cachedLayer = dstCreature.uid;
                    cameraTarget.setWalkDirection(directionToIndex(direction));
                    resetPlayer();
                    sendLookRequest(dstCreature.uid);
                    return;
                }
            }
        } else {
            cachedLayer = -1;
        }

        boolean stairs = inputState.hasIdA(pos, direction) || inputState.hasIdB(pos, direction);
        // Step-on tiles lock and open the HUD; stairs also start the fade and close dialogs and
        // NPC windows. Both are undone below if the step cannot be taken.
        if (inputState.hasTypeH(pos, direction)) {
            if (hud != null) {
                hud.setLocked(true);
                hud.setOpen(true);
            }
            moveQueue.clear(); pathSteps.clear();
            attackMode = false; targetTile = null; pendingTarget = null;
            animating  = true;
        } else if (stairs) {
            moveQueue.clear(); pathSteps.clear();
            attackMode = false; targetTile = null;
            animating = true;
            fading = true;
            if (hud != null) hud.setOpen(true);
            Dialogs.reset();
            closeNpcWindow(); if (connection != null) connection.requestRefresh();
        }

        boolean chainedNpc = inputState.hasTypeI(pos, direction);
        if (chainedNpc && destinationTile != null && label != null) {
            chatPending   = true;
        }

        if (inputState.canEnterFrom(pos, direction) && !hasUnitAt(dstTile)) {
            lastTarget = null;
            this.direction = direction;
            int walkDir = directionToIndex(direction);
            nextStep = dstTile;
            cameraTarget.startAttack(walkDir);
            if (player.webClient) {
                ensureLoaded(dstTile.x, dstTile.y, dstTile.z);
            }
            try {
                cameraX = camera.position.x;
                cameraY = camera.position.y;
                if (inputState.hasTypeH(pos, direction)) {
                    moveDestination = dstTile;
                    pendingTarget = null;
                } else if (stairs) {
                    // Sent once the server acknowledges the move.
                    pendingStairs = direction;
                } else {
                    connection.requestGo(direction);
                }
                // The step lasts the animation duration in seconds. For example, tile size 32 and
                // 200 ms give 160 px/s, with the target camera x moved by exactly one tile.
                actionCooldown = cameraTarget.animDuration / 1000.0F;
                float ts = player.tileSize;
                float duration = cameraTarget.animDuration / 1000.0F;
                menuHeight = ts;
                dragY = 0f;
                dragX = 0f;
                switch (direction) {
                    case 100 -> { moveVelX = 0f; moveVelY = -ts / duration; }
                    case 101 -> { moveVelX = ts / duration; moveVelY = 0f; }
                    case 102 -> { moveVelX = 0f; moveVelY = ts / duration; }
                    case 103 -> { moveVelX = -ts / duration; moveVelY = 0f; }
                    default -> { }
                }
                menuY = cameraX + moveVelX * duration;
                menuWidth = cameraY + moveVelY * duration;
                moving = true;
                // Each step announces navigation progress, unless the tile is a hasTypeI tile,
                // whose announcement waits for the next terrain data.
                if (destinationTile != null && label != null && !chainedNpc) {
                    updateNavigation(dstTile);
                }
                return;
            } catch (IOException e) {
                Gdx.app.error("GameScreen", "falha ao enviar RequestGo", e);
                return;
            }
        }

        // Not walkable: undo the step-on / stairs state set above.
        if (inputState.hasTypeH(pos, direction)) {
            if (hud != null) {
                hud.setLocked(false);
                hud.setOpen(false);
            }
            animating        = false;
            moveDestination  = null;
            pendingTarget    = null;
        } else if (stairs) {
            fading = false;
            if (hud != null) hud.setOpen(false);
            animating      = false;
            pendingStairs = null;
        }

        // Turn towards the blocked tile and look at it.
        int newDir = directionToIndex(direction);
        cameraTarget.setWalkDirection(newDir);

        cameraTarget.endAttack();
        nextStep = null;
        // A blocked tile is looked at only when it differs from the last one looked at, so holding
        // a key against a wall sends one request.
        if (!dstTile.equals(lastTarget)) {
            lastTarget = dstTile;
        BattleUnitView unda = findUnitAt(dstTile);
        if (unda != null) {
            sendLookRequest(unda.uid);
        } else {
            requestLookTile(direction);
        }
        }

        if (autoWalkAllowed && hud instanceof ChatPanel) {
            ((ChatPanel) hud).refreshQuickPanel();
        }

        // A blocked step also resets the touch hold timer.
        holdConfirmed = false; autoTimer = 0f;
    }

    @Override
    public final void onPlayerSpawn(int uid, int charOf, int wordVel, int outfit, int srv, int boss, int followed,
                                    int generatedId, int idB, int idC, int nameWidth) {
        // Applies the appearance at once and posts a RefreshRegionRunnable with the same values.
        cameraTarget.setAppearance(uid, charOf, wordVel, outfit, srv, boss, followed, generatedId, idB, idC, nameWidth);
        Gdx.app.postRunnable(new RefreshRegionRunnable(this, uid, charOf, wordVel, outfit, srv, boss, followed, generatedId, idB, idC, nameWidth));
    }

    /** Converte o byte de direção (100-103) no índice de sprite (0-3). */
    private static int directionToIndex(byte d) {
        // Any unknown code maps to index 2, the same as down.
        return switch (d) {
            case 100 -> 0;
            case 101 -> 1;
            case 102 -> 2;
            case 103 -> 3;
            default -> 2;
        };
    }


    /** Cancela o movimento pendente e centra a câmara no tile do jogador. */
    public final void resetPlayer() {
        // Also sets animating, so held keys and the queue stay idle until a fresh key press, an
        // auto walk or a click clears it. The HUD is released only if the player is not on a
        // blocking-object tile and the panel is not shown.
        clearTarget2();
        nextStep      = null;
        moveDestination = null;
        pendingStairs = null;
        fading  = false;
        blocked     = false;
        exitingMap = false;
        if (hud != null) {
            if (!isPlayerOnTarget() && !hud.isShown()) {
                hud.setOpen(false);
                hud.setLocked(false);
            }
            if (autoWalkAllowed && hud instanceof ChatPanel)
                ((ChatPanel) hud).refreshQuickPanel();
        }
        animating = true;
        moving    = false;
        menuHeight = 0f; moveVelX = 0f; moveVelY = 0f;
        moveQueue.clear(); pathSteps.clear();
        attackMode = false; targetTile = null; pendingTarget = null;
        pendingDirection = null;
        int    twX = player.posX;
        int    twY = player.posY;
        float  pxX = twX * player.tileSize;
        float  pxY = twY * player.tileSize;
        float target1 = offsetX * player.tileSize;
        float target2 = offsetY * player.tileSize;
        camera.position.set(pxX - target1, pxY - target2, 0f);
        cameraX = pxX;
        cameraY = pxY;
        actionCooldown = 0f;
        cameraTarget.endAttack();
        dirty      = true;
    }

    /**
     * Ignored during a moveTo or startMoveToPixel scroll so that scroll can finish.
     */
    @Override
    public final void onResetRequested() {
        Gdx.app.postRunnable(() -> {
            if (!exitingMap && !blocked) {
                resetPlayer();
            }
        });
    }

    /**
     * Plays a one-shot animation on the player unless one is running or an attack is under way.
     * Codes 10 to 13 map to the same frame, anything else to frame 1.
     */
    @Override public final void onWorldChanged(int actionStatus) {
        if (!cameraTarget.oneShot && !cameraTarget.attacking) {
            int anim = switch (actionStatus) {
                case 10 -> 10;
                case 11 -> 11;
                case 12 -> 12;
                case 13 -> 13;
                default  -> 1;
            };
            cameraTarget.currentAnim = anim;
            cameraTarget.oneShot    = true;
            cameraTarget.oneShotElapsed = 0f;
            cameraTarget.animTime   = 0f;
            // Duração da animação: do conjunto do mob, ou da primeira peça de roupa que a tenha.
            MobSet mt;
            MobAnimation anim1;
            Outfit os, os1, os2, os3;
            // Duration of the frame: from the mob set when isGlConstant holds for the character,
            // otherwise from the first of the bottom, middle, top and face outfits that has it,
            // with 0.4 s as the fallback.
            cameraTarget.oneShotDuration = UiHelper.isGlConstant(cameraTarget.characterId)
                    ? (mt = Assets.mobLoaderInstance.getMobSet(cameraTarget.characterId)) != null
                            && (anim1 = (MobAnimation) mt.animations.get(Integer.valueOf(anim))) != null ? anim1.totalDuration
                            : 0.4f
                    : (os = cameraTarget.bottomId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.getOutfit(cameraTarget.bottomId) : null) != null
                            && os.slots.containsKey(Integer.valueOf(anim)) ? ((FrameSequence) os.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os1 = cameraTarget.middleId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.getOutfit(cameraTarget.middleId) : null) != null
                            && os1.slots.containsKey(Integer.valueOf(anim)) ? ((FrameSequence) os1.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os2 = cameraTarget.topId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.getOutfit(cameraTarget.topId) : null) != null
                            && os2.slots.containsKey(Integer.valueOf(anim)) ? ((FrameSequence) os2.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os3 = cameraTarget.faceId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.getOutfit(cameraTarget.faceId) : null) != null
                            && os3.slots.containsKey(Integer.valueOf(anim)) ? ((FrameSequence) os3.slots.get(Integer.valueOf(anim))).totalDuration
                    : 0.4f;
        }
    }

    @Override
    public final void onPlayerChanged(int index) {
        cameraTarget.setWalkDirection(index);
    }

    /**
     * Creates or replaces a unit at a view index, makes it visible and registers it in its cell so
     * refreshCell can hide it when that slot is reused.
     */
    @Override public final void onPlayerDetails(int uid, int indexB, int mobState, String moName, int hp, int p7, int p8, int p9, int p10, int p11, int p12, int p13, int p14, int p15, int p16, int level, int gender, int type) {
        IntTriple p = indexToPosition(indexB);
        BattleUnitView u = new BattleUnitView(uid, p7, moName, hp, mobState, p, player.tileSize,
            p8, p9, p10, p11, p12, p13, p14, p15, p16, level, gender, type);
        u.visible = true;
        activeMobs.put(uid, u);
        ChunkIndex cs = getCell(p.x, p.y, p.z);
        if (cs != null) cs.addUnique(uid);
    }

    /**
     * Places a unit directly on a tile: it leaves its old cell, stops any move, faces the given
     * direction and joins the new cell, and its last-seen time becomes now.
     */
    @Override public final void onMobAction(int uid, int indexB, byte type) {
        BattleUnitView u = activeMobs.get(uid);
        IntTriple pos = indexToPosition(indexB);

        if (u != null) {
            // ── REMOVE FROM OLD CELL ──
            IntTriple oldPos = creatureOverrides.containsKey(uid) ? creatureOverrides.get(uid) : u.position;
            if (oldPos != null) {
                ChunkIndex oldCs = getCell(oldPos.x, oldPos.y, oldPos.z);
                if (oldCs != null) oldCs.removeUnique(uid);
            }

            // ── HARD-RESET STATE (Force the visual position to the new destination) ──
            u.position = pos;
            u.drawX = pos.x * player.tileSize;
            u.drawY = pos.y * player.tileSize;
            u.moving = false;
            u.currentFrame = u.baseFrame;
            u.animTime = 0f;
            u.setDirection(type);
            u.visible = true;
        }

        // ── GLOBAL CLEANUP ──
        creatureMoveUntil.remove(uid);
        creatureLastSeen.put(uid, TimeUtils.millis());
        creatureOverrides.remove(uid);

        // ── ADD TO NEW CELL ──
        ChunkIndex cs = getCell(pos.x, pos.y, pos.z);
        if (cs != null) cs.addUnique(uid);
    }

    /**
     * Stored as the step animation duration in milliseconds, since walkTowards divides it by 1000.
     * A running attack animation takes the new speed at once.
     */
    @Override public final void onSetLevel(int level) {
        cameraTarget.animDuration = level;
        if (cameraTarget.attacking) cameraTarget.updateAnimSpeed();
    }

    /**
     * Stores the unit's move duration in milliseconds in maxHp, which onMobHealth reads. Zero or
     * negative values fall back to 700 ms.
     */
    @Override public final void onMobMove(int uid, int delay) {


            BattleUnitView u = activeMobs.get(uid);
            if (u != null) {
                if (delay > 0) {
                    u.maxHp = delay;
                }

                else   u.maxHp = 700;

            // Apply the new speed to an animation already in progress.
            if (u.moving && u.targetId != -1) u.updateAnimSpeed(u.targetId, u.moveDuration);
        }
    }

    /**
     * Starts a one-tile move of a unit: type 0 up, 1 right, 2 down, 3 left. The target tile
     * becomes the unit's override and cell entry, while position keeps the old tile until the next
     * move completes it.
     */
    @Override public final void onMobHealth(int uid, int type) {
        BattleUnitView u = activeMobs.get(uid);
        if (u == null) return;

        // Current position and the neighbouring tile in the given direction
        IntTriple currentPos = creatureOverrides.containsKey(uid) ? creatureOverrides.get(uid) : u.position;
        IntTriple targetPos  = (currentPos == null) ? null : switch (type) {
            case 0 -> new IntTriple(currentPos.x, currentPos.y - 1, currentPos.z);
            case 1 -> new IntTriple(currentPos.x + 1, currentPos.y, currentPos.z);
            case 2 -> new IntTriple(currentPos.x, currentPos.y + 1, currentPos.z);
            case 3 -> new IntTriple(currentPos.x - 1, currentPos.y, currentPos.z);
            default     -> currentPos;
        };

        if (currentPos != null) {
            ChunkIndex oldCs = getCell(currentPos.x, currentPos.y, currentPos.z);
            if (oldCs != null) oldCs.removeUnique(uid);
        }

        if (targetPos != null) {
            creatureOverrides.put(uid, targetPos);

            ChunkIndex newCs = getCell(targetPos.x, targetPos.y, targetPos.z);
            if (newCs != null) newCs.addUnique(uid);
        } else {
            creatureOverrides.remove(uid);
        }

        float ts = player.tileSize;
        float dur = u.maxHp / 1000f;

        // Finish any hit or move still in progress before starting the new one.
        if (u.hitActive) { u.hitActive = false; u.hitElapsed = 0f; }
        // A move still running is finished at once, so the new move starts from its end.
        if (u.moving) {
            u.drawX = u.moveEndX;
            u.drawY = u.moveEndY;
            u.position = new IntTriple(u.position.x + u.moveDx, u.position.y + u.moveDy, u.position.z);
            u.moving = false;
        }
        int idleFrame = BattleUnitView.toFrameIndex(type);
        u.baseFrame = idleFrame;

        int targetFrame;
        switch (type) {
            case 0 -> { targetFrame = 6; u.moveDx =  0; u.moveDy = -1; }
            case 1 -> { targetFrame = 9; u.moveDx =  1; u.moveDy =  0; }
            case 2 -> { targetFrame = 7; u.moveDx =  0; u.moveDy =  1; }
            case 3 -> { targetFrame = 8; u.moveDx = -1; u.moveDy =  0; }
            default -> { targetFrame = u.baseFrame; u.moveDx = 0; u.moveDy = 0; }
        }

        // A new direction restarts the animation cycle
        if (u.currentFrame != targetFrame) {
            u.animTime = 0f;
        }
        u.currentFrame = targetFrame;

        u.targetId = targetFrame;
        u.moveDuration = dur;
        u.updateAnimSpeed(targetFrame, u.moveDuration);
        u.moveStartX = u.drawX;
        u.moveStartY = u.drawY;
        u.moveEndX   = u.moveStartX + u.moveDx * ts;
        u.moveEndY   = u.moveStartY + u.moveDy * ts;
        u.moveElapsed = 0f;
        u.moving = true;

        // Move duration plus a 120 ms margin.
        final long deadline = TimeUtils.millis() + (long) (dur * 1000f) + 120L;
        creatureMoveUntil.put(uid, deadline);
        creatureLastSeen.put(uid, deadline);
    }

    @Override
    public final void onMobDespawn(int uid) {
        BattleUnitView u = activeMobs.get(uid);
        if (u != null) {
            u.visible = false; // Make it invisible instead of removing it

            // The unit leaves the cell of its override, or of its position when no override
            // exists.
            IntTriple targetPos = creatureOverrides.containsKey(uid) ? creatureOverrides.get(uid) : u.position;
            if (targetPos != null) {
                ChunkIndex cs = getCell(targetPos.x, targetPos.y, targetPos.z);
                if (cs != null) cs.removeUnique(uid);
            }
        }
        creatureMoveUntil.remove(uid);
        creatureLastSeen.remove(uid);
        creatureOverrides.remove(uid);
    }

    @Override
    public final void onObjectUpdate(int uid, int type) {
        BattleUnitView u = activeMobs.get(uid);
        if (u != null) u.setDirection(type);
    }

    /**
     * Replaces a tile's stack in the client map, if one exists, and in the grid. An empty stack
     * removes the map entry and frees the cell unless it holds an item cursor; a non-empty one
     * refills the cell and keeps its cursor.
     */
    public final void updateTile(int x, int y, int z, int[] ids) {
        Gdx.app.postRunnable(() -> {
            if (Assets.clientMapInstance!= null) {
                short[] sIds;
                if (ids == null || ids.length == 0) {
                    sIds = new short[0];
                } else {
                    sIds = new short[ids.length];
                    for (int i = 0; i < ids.length; i++) sIds[i] = (short) ids[i];
                }
                ClientMap map = Assets.clientMapInstance;
                long key = ClientMap.packKey(x, y, z);
                // Zero-length data removes the key rather than storing an empty array.
                if (sIds.length == 0) {
                    map.tileData.remove(key);
                } else {
                    map.tileData.put(key, sIds);
                }
            }
            int old  = 0;
            ChunkIndex cur = getCell(x, y, z);
            if (cur != null) old  = cur.cursor;
            if (ids == null || ids.length == 0) {
                if (cur != null) {
                    if (old > 0) {
                        cur.reset(); cur.setPosition(x, y, z); cur.cursor = old;
                    } else {
                        cur.reset(); cur.setPosition(-1, -1, -1);
                    }
                }
            } else {
                ChunkIndex tmp = refreshCell(x, y, z);
                for (int i : ids) tmp.shortIndices.add(i);
                tmp.cursor = old;
            }
            if (hud!= null) hud.updateMinimap();
            World.this.dirty  = true;
        });
    }

    /**
     * Updates HUD counters and the bar ratios. Maxima are kept at least 1 so a zero maximum cannot
     * divide by zero; for example, 30 of 120 gives 0.25.
     */
    @Override
    public final void onPlayback(int health, int maxHealth, int energy, int maxEnergy,
                           int cooldown, long exp, long expDiff, long reserved,
                           int manaCooldown, int magicRate) {
        Gdx.app.postRunnable(() -> {
            hud.updateCounters(health, maxHealth, energy, maxEnergy,
                cooldown, exp, expDiff, reserved, manaCooldown, magicRate);
            World.this.maxHealth  = Math.max(1, maxHealth);
            World.this.maxEnergy  = Math.max(1, maxEnergy);
            World.this.healthRatio  = MathUtils.clamp((float) health / World.this.maxHealth, 0f,1f);
            World.this.energyRatio  = MathUtils.clamp((float) energy / World.this.maxEnergy, 0f,1f);
            hud.addChatMessage("mana_cooldown", manaCooldown, manaCooldown, Color.GRAY);
            hud.setUnlocked(manaCooldown);
            // A positive cooldown dims the circle bars.
            World.this.lightingEnabled = (manaCooldown > 0);
            checkDeath(health);
            World.this.game.hooks.updatePlaying(World.this.player.characterName, cooldown);
        });
    }

    /**
     * Treats the value as current health: updates the HP counter and ratio and checks for death.
     */
    @Override
    public final void onStopMusic(int value) {
        Gdx.app.postRunnable(() -> {
            hud.setProgressA(value);
            healthRatio = MathUtils.clamp((float) value / Math.max(1, maxHealth), 0, 1);
            checkDeath(value);
        });
    }

    /**
     * Treats the value as current energy for the HUD and the energy ratio.
     */
    @Override
    public final void onPauseMusic(int value) {
        Gdx.app.postRunnable(() -> {
            hud.setValue(value);
            energyRatio = MathUtils.clamp((float) value / Math.max(1, maxEnergy),0,1);
        });
    }

    @Override
    public final void onPlaySound(int iconIdx, int value) {
        // Converted from percent without clamping; for example, 75 becomes 0.75.
        float progress = value / 100f;
        Gdx.app.postRunnable(() -> hud.showTip(iconIdx, progress));
    }

    @Override
    public final void onSetPan(int value) {
        Gdx.app.postRunnable(() -> hud.setPan(value));
    }

    @Override
    public final void onSetSpeed(int value) {
        Gdx.app.postRunnable(() -> hud.setSpeed(value));
    }

    @Override
    public final void onSetVolume(int cooldown) {
        Gdx.app.postRunnable(() -> {
            World.this.hud.setLevel(cooldown);
            World.this.game.hooks.updatePlaying(World.this.player.characterName, cooldown);
        });
    }

    @Override
    public final void onSeek(long expDiff, long expNext) {
        Gdx.app.postRunnable(() -> hud.setProgress(expDiff, expNext));
    }

    /**
     * Only mode 1 adds a chat line.
     */
    @Override
    public final void onTriggerSound(int mode, int ep, int amount) {
        Gdx.app.postRunnable(() -> {
            if (mode == 1) {
                hud.addChatMessage("boost_ep", amount, ep, Color.valueOf("66CCFF"), Assets.statusIconFrames[3]);
            }
        });
    }

    @Override
    public final void onResumeMusic(int cooldown) {
        Gdx.app.postRunnable(() -> {
            hud.setUnlocked(cooldown);
            lightingEnabled = (cooldown > 0);
            hud.addChatMessage("mana_cooldown", cooldown, cooldown, Color.GRAY);
        });
    }

    /**
     * Runs the death sequence the first time health reaches zero or below: the player is reset,
     * the HUD opened and the dialog shown.
     */
    private void checkDeath(int health) {
        this.health = health;
        if (health <= 0 && !dead) {
            dead = true;
            animating = true;
            resetPlayer();
            if (hud!= null) hud.setOpen(true);
            showDeathDialog();
        }
    }

    private void showDeathDialog() {
        if (deathShown) return;
        deathShown = true;
        Dialogs.reset();
        // Picks one of six translated lines at random, with an English fallback when the key has
        // no translation.
        String mkey = "id_motivation_after_death_" + MathUtils.random(1, 6);
        String msg = Assets.translate(player.language, mkey);
        if (msg == null) msg = "Destiny awaits your return.";
        MenuBuilder b = Dialogs.newMenuBuilder(player);
        b.title = Assets.translate(player.language, "id_you_died");
        b = b.setSummary(msg);
        b.autoClose = false;
        Dialog dialog = b.setButtons(
            Assets.translate(player.language, "id_ok"),
            "",
            () -> Dialogs.animateOutAndRun(() -> {
                try { connection.logout(); } catch (Throwable e) {}
                if (hud!= null) hud.setOpen(false);
                game.setScreen(new MenuScreen(game));
            }),
            () -> {}
        ).build();
        Dialogs.show(stage, dialog);
    }

    @Override
    public final void onText(String value) {
        Gdx.app.postRunnable(() -> hud.setDescription(value));
    }

    /**
     * Copies at most 16 ids into the local slots on the calling thread; the HUD gets the full
     * array later.
     */
    @Override
    public final void onIdsReceived(int[] ids) {
        System.arraycopy(ids, 0, backpackSlots, 0, Math.min(ids.length, backpackSlots.length));
        Gdx.app.postRunnable(() -> hud.applySlotIds(ids));
    }

    @Override
    public final void onLevel(int slotIdx) {
        // Slots are numbered from 1. Out-of-range indices leave the local copy untouched but still
        // reach the HUD.
        if (slotIdx > 0 && slotIdx <= backpackSlots.length) backpackSlots[slotIdx - 1] = 0;
        Gdx.app.postRunnable(() -> hud.clearSlot(slotIdx));
    }

    @Override
    public final void onPair(int slotIdx, int tileId) {
        // Same numbering as onLevel; the tile id marks the slot as taken for the item action.
        if (slotIdx > 0 && slotIdx <= backpackSlots.length) backpackSlots[slotIdx - 1] = tileId;
        Gdx.app.postRunnable(() -> hud.setSlot(slotIdx, tileId));
    }

    @Override
    public final void onRect(int slotType, int amount, int flag, int tileId) {
        Gdx.app.postRunnable(() -> hud.updateSlot(slotType, amount, tileId));
    }

    @Override
    public final void onSpan(int slotIdx, int present, int tileId) {
        Gdx.app.postRunnable(() -> hud.setBoardSlot(slotIdx, present, tileId));
    }

    @Override
    public final Stage getStage() {
        return stage;
    }

    /**
     * True on the player's floor inside the view rectangle. For example, a 15-wide view accepts dx
     * from -7 to 7, and a 16-wide one from -8 to 7.
     */
    private boolean isWithinRange(int x, int y, int z) {
        if (player.posZ != z) return false;
        final int px = player.posX;
        final int py = player.posY;
        final int minX = -(viewWidth / 2);
        final int maxX = getRightOffset();
        final int minY = -(viewHeight / 2);
        final int maxY = getBottomOffset();
        final int dx = x - px;
        final int dy = y - py;

        return dx >= minX && dx <= maxX && dy >= minY && dy <= maxY;
    }

    private boolean isReachable(IntTriple tile) {
        return isWithinRange(tile.x, tile.y, tile.z);
    }

    /**
     * Looks at the tile next to the player, sent in view-relative coordinates.
     */
    private void requestLookTile(byte dir) {
        IntTriple target = moveTile(player.getPosition(), dir);
        int[] coords = toViewCoords(target);
        try {
            connection.sendLookTile(coords[0], coords[1]);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestLookTile", e);
        }
    }

    /**
     * Unknown direction codes return the same tile object.
     */
    private static IntTriple moveTile(IntTriple t, byte dir) {
        switch (dir) {
            case (byte)100: return new IntTriple(t.x, t.y - 1, t.z);
            case (byte)101: return new IntTriple(t.x + 1, t.y, t.z);
            case (byte)102: return new IntTriple(t.x, t.y + 1, t.z);
            case (byte)103: return new IntTriple(t.x - 1, t.y, t.z);
            default: return t;
        }
    }

    /**
     * Tile relative to the view's top-left, the inverse of indexToPosition. For example, the
     * player at (100,50) in a 15x11 view puts (100,50) at (7,5).
     */
    private int[] toViewCoords(IntTriple t) {
        int originX = player.tilesWide / 2;
        int originY = player.tilesHigh / 2;
        int rx = t.x - (player.posX - originX);
        int ry = t.y - (player.posY - originY);
        return new int[]{rx, ry};
    }

    /**
     * Starts the walk into a special tile. When the camera sits exactly one tile above the
     * destination, it scrolls down by one tile with exitingMap set; otherwise the player is reset
     * and the state dropped. The destination is the tile below t when t has a blocking object,
     * else the player's tile.
     */
    public final void moveTo(IntTriple t) {
        closeNpcWindow();
        if (hud!= null) {
            hud.setOpen(true);
            hud.setLocked(false);
        }
        npcChatOpen = true;
        IntTriple tgt = hasBlockingObject(t) ? moveTile(t, (byte)102) : player.getPosition();
        float sz = player.tileSize;
        float destX = tgt.x * sz - offsetX * sz;
        float destY = tgt.y * sz - offsetY * sz;
        float dx = destX - camera.position.x, dy = destY - camera.position.y;
        boolean sameSpot = Math.abs(dx) < 0.5f && Math.abs(dy - sz) < 1f;
        if (!moving && sameSpot) {
            animating = false;
            direction = (byte)102;
            cameraTarget.startAttack(2);
            float dur = Math.max(0.001f, cameraTarget.animDuration / 1000f);
            dragX = 0; dragY = 0;
            menuY = destX; menuWidth = destY;
            moveVelX = dx / dur;
            moveVelY = dy / dur;
            menuHeight = Math.max(Math.abs(dx), Math.abs(dy));
            actionCooldown = dur;
            moving = true;
            exitingMap = true;
        } else {
            resetPlayer();
            if (hud!= null) hud.setOpen(false);
            npcChatOpen = false;
            animating = false;
            exitingMap = false;
            moving = false;
            cameraTarget.endAttack();
        }
    }

    /**
     * Scrolls the camera to a tile over one step animation. Under 0.2 tile of distance the camera
     * snaps there instead. Otherwise dialogs and NPC windows close and blocked is set, so render
     * locks input when the scroll ends.
     */
    public final void startMoveToPixel(int targetX, int targetY, byte dir) {
        float sz = player.tileSize;
        float destX  = targetX * sz;
        float destY = targetY * sz;
        float baseCamX = offsetX * sz;
        float baseCamY = offsetY * sz;
        cameraX = camera.position.x;
        cameraY = camera.position.y;
        float finalX = destX - baseCamX;
        float finalY = destY - baseCamY;
        float dx = finalX - cameraX;
        float dy = finalY - cameraY;
        menuHeight = Math.max(Math.abs(dx), Math.abs(dy));
        if (menuHeight < sz * 0.2f) {
            camera.position.set(finalX, finalY, 0);
            moving = false;
            animating = false;
            blocked   = false;
            fading    = false;
            if (hud!= null) hud.setOpen(false);
            cameraTarget.endAttack();
            return;
        }
        Dialogs.reset();
        if (hud!= null && hud.isShown()) hud.hidePanel();
        closeNpcWindow();
        if (connection!= null) connection.closeNpcChat();
        direction = (byte)dir;
        cameraTarget.endAttack();
        cameraTarget.startAttack(directionToIndex(dir));
        float dur = Math.max(0.001f, cameraTarget.animDuration / 1000f);
        dragX = 0; dragY = 0;
        menuY = finalX; menuWidth = finalY;
        moveVelX = dx / dur;
        moveVelY  = dy / dur;
        actionCooldown = dur;
        moving   = true;
        animating = true;
        blocked = true;
        fading = false;
    }

    /**
     * The HUD and special-tile state are released at once, but the player is only reset when no
     * blocked scroll is running.
     */
    public final void cancelMove() {
        closeNpcWindow();
        if (hud!= null) {
            hud.setOpen(false);
            hud.setLocked(false);
        }
        npcChatOpen = false;
        moveDestination = null;
        pendingStairs= null;
        pendingTarget = null;
        if (!World.this.blocked) {
            animating = false;
            moving = false;
            exitingMap = false;
            resetPlayer();
        }
    }

    /**
     * Errors from closing are ignored and the reference is cleared either way.
     */
    public final void closeNpcWindow() {
        if (npcChat != null) {
            try { npcChat.close(); } catch (Throwable e) {}
            npcChat = null;
        }
    }

    /**
     * True when the player's tile holds any tile with flagH.
     */
    public final boolean isPlayerOnTarget() {
        return hasBlockingObject(player.getPosition());
    }

    /**
     * Any of these states blocks movement and hotkeys in render and makes walkTowards stop.
     */
    public final boolean isBusy() {
        if (npcChatOpen) return true;
        if (blocked) return true;
        if (fading) return true;
        if (hud != null) {
            if (hud.getDragging()) return true;
            if (hud.isShown()) return true;
            if (hud.isOpen()) return true;
        }
        if (npcChat != null) return true;
        return false;
    }

    /**
     * True when any tile in the cell's stack has flagH; unloaded cells give false.
     */
    public final boolean hasBlockingObject(IntTriple pos) {
        if (pos == null) return false;
        ChunkIndex ct = getCell(pos.x, pos.y, pos.z);
        if (ct == null) {
            return false;
        } else {
            IntArray ids = ct.shortIndices;
            for (int i = 0; i < ids.size; i++) {
                int id = ids.get(i);
                VariantRegions meta = Assets.tileLoaderInstance.getTile(id);
                if (meta != null && meta.flagH) return true;
            }
            return false;
        }
    }

    private void stopMovement() {
        moving = false;
        menuHeight = 0f;
        moveVelY = moveVelX = 0f;
        actionCooldown = 0f;
        cameraTarget.endAttack();
        moveDestination = null;
    }

    /**
     * Only the four straight neighbours count; diagonals and other floors give false.
     */
    private static boolean isAdjacent(IntTriple a, IntTriple b) {
        if (a.z != b.z) return false;
        final int dx = a.x - b.x;
        final int dy = a.y - b.y;
        return (dx == 1 && dy == 0) || (dx == -1 && dy == 0) || (dx == 0 && dy == 1) || (dx == 0 && dy == -1);
    }

    /**
     * Direction code of a straight neighbour, or -1 for any other tile.
     */
    private static byte getDirection(IntTriple from, IntTriple to) {
        if (from.z != to.z) return (byte)-1;
        final int dx = to.x - from.x, dy = to.y - from.y;
        if (dx == 0 && dy == -1) return (byte)100;
        if (dx == 1 && dy == 0) return (byte)101;
        if (dx == 0 && dy == 1) return (byte)102;
        if (dx == -1 && dy == 0) return (byte)103;
        return (byte)-1;
    }

    /**
     * Marking the HUD as dragging makes isBusy true while the NPC chat is open. On done, choice 0
     * and the close request are sent in separate try blocks, so a failed first call still lets the
     * second run.
     */
    public final void openNpcChat() {
        if (hud == null) return;
        hud.setDragging(true);
        hud.setOnDone(() -> {
            try { connection.sendNpcChoice(0); }
            catch (Exception e) { Gdx.app.error("NpcChat", "Falha ao enviar adeus via ESC", e); }
            try { World.this.connection.closeNpcChat(); }
            catch (Exception e) { Gdx.app.error("NpcChat", "Falha ao fechar chat NPC via ESC", e); }
        });
    }

    public final void closeNpcChat() {
        if (hud == null) return;
        hud.setDragging(false);
        hud.setOnDone(null);
    }

    /**
     * A melee target is set when attackTargetId is not -1.
     */
    private boolean hasTarget() {
        return attackTargetId != -1;
    }

    final void clearTarget2() {
        attackTargetId = -1;
        attackType = 0;
        hoverTile2 = null;
        moveDelay = 0f;
    }

    /**
     * Follows the melee target. While the target's move deadline is running, its override tile
     * counts. Away from it, the path is replanned when the target moved, the player is idle and
     * the delay ran out or the queue is empty. Next to it or on it, the player faces it, looks,
     * opens the NPC chat if needed, and the target ends.
     */
    private void updateTarget(float delta) {
        if (!hasTarget()) return;
        moveDelay = Math.max(0f, moveDelay - delta);
        BattleUnitView target = (BattleUnitView)activeMobs.get(attackTargetId);
        if (target!= null && target.visible) {
            IntTriple playerPos = player.getPosition();
            long now = TimeUtils.millis();
            IntTriple targetPos = target.position;
            long lockUntil = (Long) creatureMoveUntil.getOrDefault(attackTargetId, 0L);
            if (lockUntil > now) {
                IntTriple override = (IntTriple) creatureOverrides.get(attackTargetId);
                if (override != null) targetPos = override;
            }
            if (targetPos!= null && playerPos.z == targetPos.z) {
                if (!playerPos.equals(targetPos) && !isAdjacent(playerPos, targetPos)) {
                    // Not next to the target yet: plan a path towards it
                    boolean targetMoved = hoverTile2 == null || !targetPos.equals(hoverTile2);
                    boolean idle = !moving && actionCooldown <= 0f;
                    if (targetMoved && (moveDelay <= 0f || moveQueue.isEmpty()) && idle) {
                        pathSteps.clear();
                        attackMode = false;
                        pendingTarget = null;
                        animating = false;
                        List path = pathFinder.findPathDefault(playerPos, targetPos);
                        moveQueue.clear();
                        // With no path, the same target position is retried after 0.5 s.
                        if (path == null || path.isEmpty()) {
                            hoverTile2 = targetPos;
                            moveDelay = 0.5f;
                            if (!moving) cameraTarget.endAttack();
                            return;
                        }
                        moveQueue.addAll(path);
                        hoverTile2 = targetPos;
                        moveDelay = 0.12f;
                    }
                    return;
                }
                byte dir = getDirection(playerPos, targetPos);
                if (dir != -1) {
                    cameraTarget.setWalkDirection(directionToIndex(dir));
                    cachedLayer = attackTargetId;
                    sendLookRequest(attackTargetId);
                }
                // Team 3 targets clicked with attackType 1 also get the NPC chat request.
                if (attackType == 1 && target.teamId == 3) sendNpcChatRequest(attackTargetId);
                if (!moveQueue.isEmpty()) moveQueue.clear();
                clearTarget2();
                resetPathState();
            } else {
                clearTarget2();
            }
        } else clearTarget2();
    }

    /**
     * During a step or its cooldown the step's target tile, otherwise the player's tile.
     */
    final IntTriple getPlannedTile() {
        return (moving || (actionCooldown > 0f)) && (nextStep != null) ? nextStep : player.getPosition();
    }

    /**
     * Horizontal wins ties. For example, (3, -3) gives 101 and (0, 0) gives 101.
     */
    static byte getDirectionTo(int dx, int dy) {
        if (Math.abs(dx) >= Math.abs(dy)) return (dx >= 0) ? (byte)101 : (byte)103;
        return (dy >= 0) ? (byte)102 : (byte)100;
    }

    /**
     * Starts an auto walk owned by targetId, dropping all plans. animating is cleared so render's
     * step logic is free, and the first step starts now if the player is idle and not busy.
     */
    final void beginAutoWalk(int targetId, byte dir) {
        autoWalking    = true;
        autoTargetId = targetId;
        autoDirection  = dir;
        clearTarget2();
        resetPathState();
        moveQueue.clear();
        pathSteps.clear();
        attackMode    = false;
        targetTile = null;
        hoverTile        = null;
        pendingTarget = null;
        pendingDirection   = null;
        animating = false;
        if (!isBusy()) {
            if (!moving && actionCooldown <= 0f && !animating) {
                walkTowards(autoDirection);
            }
        }
    }

    final void endAutoWalk(int targetId) {
        if (autoTargetId != targetId) return;
        // Touch owners (id 0 or more) also clear the quick key on the mobile panel.
        boolean wasAttacking = autoTargetId >= 0;
        autoWalking = false;
        autoTargetId  = -1;
        holdConfirmed = false;
        autoTimer = 0f;
        lastTargetId = null;
        if (wasAttacking && autoWalkAllowed) {
            if (hud instanceof ChatPanel) {
                ((ChatPanel) hud).setQuickKey(null, false);
            }
        }

        // The walk animation stops only when no step is running and no path is queued.
        if (!moving && moveQueue.isEmpty()) {
            cameraTarget.endAttack();
            actionCooldown = 0f;
        }
    }

    /**
     * Passing false turns world updates off in render and shows the cancel overlay; true hides it
     * again.
     */
    public final void setCameraLocked(boolean locked) {
        this.cameraFollow = locked;
        if (!locked) {
            CancelOverlay.showCancelOverlay(game, stage, true);
        } else {
            CancelOverlay.hideOverlay();
        }
    }
}
