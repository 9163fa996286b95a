package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {

    private final Array effects = new Array(false, 16);
    final PathFinder pathFinder;
    final long TICK_MS = 120L;
    private long lastTickTime = 0;
    private byte lastRepeatCode = -1;

    private SpriteCache spriteCache;
    private int[] cacheIds = new int[0];
    private int cacheCount = 0;
    private boolean[] dirtyFlags = new boolean[0];
    boolean dirty = true;
    /**
     * Integer.MIN_VALUE means no position has been cached yet.
     */
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;

    private int centerX, centerY, centerZ;
    private int minX, maxX, minY, maxY;

    private final LongMap cellBuckets = new LongMap();
    /**
     * Puts x in the high 32 bits and y in the low 32. The mask stops a negative y from
     * sign-extending over x. Example: x = 1, y = -1 gives 0x00000001FFFFFFFF.
     */
    private static long packInts(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    private final Pool entryPool =
        new IntArrayPool(this);
    private final Array floorSprites = new Array(false, 256);

    private final Array changedTiles = new Array(false, 128);
    private final Array animatedSprites = new Array(false, 128);
    private final Array effectSprites = new Array(false, 128);

    private final Pool spritePool = new TouchStatePool(this);

    private ChunkIndex[][] cells;

    private int gridWidth;
    private int gridHeight;
    private final ObjectMap cache =
        new ObjectMap();

    private final Array arrayPool = new Array(true, 8);

    private final Map activeMobs = new ConcurrentHashMap();
    private final FrameAnimation2 mapData;
    final Deque moveQueue = new ArrayDeque();
    final Array pathSteps = new Array(false, 16);
    private final Array effects2 =
        new Array(false, 256, SpawnRecord.class);
    private final Array backEntities =
        new Array(false, 256, SpawnRecord.class);
    private final Array despawnList =
        new Array(false, 512, SpawnRecord.class);
    /**
     * Moves every record into despawnList for reuse and empties the source array. The records are
     * not cleared here.
     */
    private void recycleAll(Array arr) {
        for (int i = 0; i < arr.size; i++) {
            despawnList.add((SpawnRecord) arr.get(i));
        }
        arr.clear();
    }
    /**
     * Pops a recycled record when one exists, so callers may get a record that still holds its
     * previous values.
     */
    private SpawnRecord obtainNode() {
        return despawnList.size > 0
            ? (SpawnRecord) despawnList.pop()
            : new SpawnRecord();
    }

    public final ClientGame game;
    final ChatState connection;
    public final LayoutConfig player;

    private final SpriteBatch batch;
    final OrthographicCamera camera;
    private int lastWidth = -1, lastHeight = -1;

    private final OrthographicCamera uiCamera = new OrthographicCamera();

    public final DepotWindow hud;
    final Viewport viewport;
    public final Stage stage;
    private boolean cameraFollow = true;
    final boolean autoWalkAllowed;

    public static float stageMouseX = -1, stageMouseY = -1;
    public static float stageOffsetX = 0f;
    public static float noLimit = Float.MAX_VALUE;

    private float androidOffsetX = -0.5f;
    private float androidOffsetY = -4f;

    boolean autoWalking = false;
    byte defaultFacing = (byte) 102;
    int autoTargetId = -1;
    float autoTimer = 0f;
    boolean holdConfirmed = false;
    Byte lastTargetId = null;
    boolean touchPending = false;
    boolean showSkillButton = false;
    int touchX = 0, touchY = 0;
    int touchHeldFrames = 0;
    int touchPointer = -1;

    long lastMoveTime = 0L;
    boolean longPressed = false;

    // Sistema de textos flutuantes
    private final FloatingTextRenderer hud2;

    // Último tile-alvo calculado
    private IntTriple lastTarget = null;

    private int cachedLayer = -1;

    private final int viewWidth;
    private final int viewHeight;

    private final int maxAttempts = 2;

    private float offsetX = -2f, offsetY = 0f;

    private float dragX = 0f, dragY = 0f;

    private final TileRules inputState;

    final PlayerSprite cameraTarget;

    float stateTime = 0f;

    float actionCooldown = 0f;

    public byte direction;

    boolean moving = false;

    private float cameraX, cameraY, menuY, menuWidth;

    private float menuHeight = 0f;

    private float moveVelX = 0f, moveVelY = 0f;
    private boolean animating = false;

    private final int[] backpackSlots = new int[16];

    IntTriple targetTile;

    boolean attackMode = false;

    boolean lookPending = false;

    IntTriple lookTarget;

    IntTriple pendingTarget = null;

    IntTriple hoverTile = null;

    private long lastTick = 0;

    private int pathStep = 0, pathLimit = Integer.MAX_VALUE;

    private final Object lock = new Object();
    private Map floorTiles = null;
    private boolean pendingLoad = false;
    Group actionMenu;
    private boolean npcChatOpen = false;

    private IntTriple moveDestination = null;

    private Byte pendingStairs = null;

    public OutfitShop npcChat;
    private Placeholder activeDialog = null;
    private int dialogIndex = -1;
    private int dialogPage = -1;
    private Byte pendingDirection = null;
    private Table hudTable;
    private Label fpsLabel;

    private int maxHealth = 1, maxEnergy = 1;
    private float healthRatio = 1f;
    private float energyRatio = 1f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float zoomSpeed = 6f;
    private boolean lightingEnabled = false;

    private boolean dead = false;
    private boolean deathShown = false;
    private int health = 1;

    private final ConcurrentHashMap creatureLastSeen = new ConcurrentHashMap<>();
    private final ConcurrentHashMap creatureMoveUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap creatureOverrides = new ConcurrentHashMap<>();

    private long lastSync = 0L;
    private long activeUntil = 0L;

    private boolean wasActive = false;

    private IntTriple nextStep = null;
    private long lastChangeTime = 0L;
    private boolean lastForced = false;

    private float fpsTimer = 0f;

    private float updateCooldown = 0f;

    private final Vector2 cameraTarget2 = new Vector2();
    private final Vector2 tmpVector2 = new Vector2();
    private final Vector3 tmpVector3 = new Vector3();

    private final int[] tmpInt = new int[1];
    final Vector2 offset = new Vector2();
    final Vector3 tmpWorld = new Vector3();
    private final Array drawCommands = new Array(false, 128);
    private final Array iconRecords = new Array(false, 128);
    private int drawCount = 0;
    private int iconCount = 0;

    private int attackTargetId = -1;
    private int attackType = 0;
    private IntTriple hoverTile2 = null;

    private float moveDelay = 0f;

    public IntTriple destinationTile = null;
    public String label = null;

    private final FrameAnimation2 cursorOverlay;

    private boolean chatPending = false;
    public int targetIndex = Integer.MAX_VALUE;

    private float arrowAngle = 0f;
    private boolean arrowAngleInit = false;

    private float arrowX = 0f, arrowY = 0f;

    private boolean arrowsEnabled = true;

    private boolean arrowVisible = false;
    public final List pathTiles = new ArrayList();

    public int lastPlayerX = Integer.MIN_VALUE;

    public int lastPlayerY = Integer.MIN_VALUE;

    public int lastPlayerZ = Integer.MIN_VALUE;

    public int lastTargetX = Integer.MIN_VALUE;

    public int lastTargetY = Integer.MIN_VALUE;

    public int lastTargetZ = Integer.MIN_VALUE;

    private float overlayAlpha = 0f;

    // Ordem de desenho: Y, depois X, depois índice
    private static final Comparator<SpawnRecord> BY_POSITION = (first, second) -> {
        int cmp = Float.compare(first.sortY, second.sortY);
        if (cmp != 0) return cmp;
        cmp = Float.compare(first.sortX, second.sortX);
        if (cmp != 0) return cmp;
        // The index key makes the order total, so equal positions sort the same way every frame.
        return Integer.compare(first.index, second.index);
    };

    // Como BY_POSITION, mas em empate de posição o spawnTime maior vem antes
    private static final Comparator<SpawnRecord> BY_POSITION_NEWEST_FIRST = (first, second) -> {
        int cmp = Float.compare(first.sortY, second.sortY);
        if (cmp != 0) return cmp;
        cmp = Float.compare(first.sortX, second.sortX);
        if (cmp != 0) return cmp;
        // The arguments are swapped here so a larger spawnTime sorts first.
        cmp = Long.compare(second.spawnTime, first.spawnTime);
        if (cmp != 0) return cmp;
        return Integer.compare(first.index, second.index);
    };

    private long lastEventTime = 0L;

    private static final byte[] DIRECTION_CODES = new byte[]{(byte) 100, (byte) 101, (byte) 102, (byte) 103};

    public boolean exitingMap = false;

    public boolean blocked = false;

    public boolean fading = false;

    private boolean inputLocked = false;

    public World(final ClientGame gameRef, final ChatState connectionRef, final LayoutConfig playerRef) {
        game = gameRef;
        connection = connectionRef;
        player = playerRef;
        batch = new SpriteBatch();
        inputState = new TileRules(this);
        pathFinder = new PathFinder(this, inputState);

        viewWidth = playerRef.tilesWide;
        viewHeight = playerRef.tilesHigh;
        hud2 = new FloatingTextRenderer(Assets.uiFont);
        cursorOverlay = Assets.iconLoaderInstance.getIcon(594);

        arrowsEnabled = playerRef.animated;
        final boolean nativeMobile = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;
        autoWalkAllowed = nativeMobile;
        cameraTarget = new PlayerSprite(playerRef);

        // postRunnable runs the body on the render thread, where the screen switch and dialog are
        // made. A living player goes back to the login screen with an error; otherwise the death
        // dialog is shown.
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
        // yDown is true, so y grows downwards in this camera.
        camera.setToOrtho(true, vw, vh);

        viewport = new ScalingViewport(Scaling.none, vw, vh, camera);
        viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);

        World gridSpec=this;
        // The ring is 8 tiles wider and taller than the visible area. Every slot starts at (-1,
        // -1, -1), so no slot is null.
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
        // The bounds start inverted so the first tile compared replaces both min and max.
        gridSpec.minX=Integer.MAX_VALUE;
        gridSpec.maxX=Integer.MIN_VALUE;
        gridSpec.minY=Integer.MAX_VALUE;
        gridSpec.maxY=Integer.MIN_VALUE;

        System.out.println("[RingBuffer] Memória alocada com sucesso: " + gridSpec.gridWidth + "x" + gridSpec.gridHeight);

        connectionRef.gameListener = this;
        connectionRef.dataListener = this;
        connectionRef.packetListener = this;
        connectionRef.drawCallback = this;

        stage = new Stage(new ScalingViewport(Scaling.none, vw, vh));

        // Configurações específicas para dispositivos móveis
        if (autoWalkAllowed) {
            // On both branches the camera target offset is the negation of the world offset.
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
            offsetX = -0.5f;
            offsetY = -0.5f;
            cameraTarget.offsetX = 0.5f;
            cameraTarget.offsetY = 0.5f;

            hud = new DepotWindow(this, stage, game, connection, player, activeMobs, cameraTarget);
        }

        Gdx.input.setInputProcessor(stage);

        this.mapData = Assets.iconLoaderInstance.getIcon(596);

        fpsLabel = new Label("", new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
        fpsLabel.setVisible(playerRef.debugMode);

        hudTable = new Table();
        hudTable.setFillParent(true);
        hudTable.setTouchable(Touchable.disabled);

        // On mobile the debug label sits 29% of the screen height down; other platforms use 80
        // pixels.
        final float hudTopPadding = autoWalkAllowed ? Gdx.graphics.getHeight() * 0.29f : 80f;
        hudTable.top().left().padTop(hudTopPadding).padLeft(10);
        hudTable.add(fpsLabel);

        stage.addActor(hudTable);

        MapInputHandler mapInput = new MapInputHandler(this, playerRef, connectionRef);
        // The stage is added first so UI widgets see input before MapInputHandler. This
        // multiplexer replaces the stage-only processor set above.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(stage);
        multiplexer.addProcessor(mapInput);
        Gdx.input.setInputProcessor(multiplexer);

        hud.setListener(this::onTargetChanged);
        spriteCache = new SpriteCache(8000, false);
    }

    /**
     * Targets on another floor are ignored. Any queued path and attack are dropped. pathLimit
     * starts at the current Manhattan distance, so only a strictly shorter later distance resets
     * the retry count.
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
     * Returns the slot only if it currently holds exactly (x, y, z), floor included, so a slot
     * reused by another tile reads as null. Example with gridWidth 23: x = -1 gives -1 % 23 = -1,
     * which is shifted to column 22.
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
     * Claims the ring slot for (x, y, z). If the slot still holds another tile, mobs standing on
     * that old tile are hidden and lose their move and override entries before the slot is reset
     * and moved. If it already holds this tile, only shortIndices is cleared. Assumes cells is
     * allocated and returns null only for an empty slot.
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

                        // This compares against the slot's old coordinates, so it must run before
                        // setPosition overwrites them.
                        if (cp != null && cp.x == cell.gridX && cp.y == cell.gridY && cp.z == cell.gridZ) {
                            mob.visible = false;
                            creatureMoveUntil.remove(id);
                            creatureOverrides.remove(id);
                        }
                    }
                }
            }

            cell.reset();

            if (cell.uniqueIndices != null) {
                cell.uniqueIndices.clear();
            }

            cell.setPosition(x, y, z);

        } else {
            cell.shortIndices.clear();
        }

        return cell;
    }

    /**
     * Runs at most once per TICK_MS (120 ms), and calls inside that window return without
     * replanning. pathLimit holds the best distance reached so far. Three replans in a row that
     * fail to beat it drop the target. Example: pathLimit 5, then distances 5, 6, 5 raise pathStep
     * to 3 and clear hoverTile.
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

    public final boolean checkPassable(IntTriple to, byte facing) {
        return inputState.hasTypeI(to, facing);
    }

    /**
     * targetIndex goes back to Integer.MAX_VALUE so every threshold can fire again for the next
     * destination.
     */
    public final void clearTarget() {
        destinationTile = null;
        label = null;
        targetIndex = Integer.MAX_VALUE;
        chatPending = false;
        pathTiles.clear();
        if (hud != null) hud.setFocusTarget(null);
    }

    private void updateNavigation(IntTriple playerTile) {
        if (destinationTile == null || label == null) return;
        if (playerTile == null) return;
        int px = playerTile.x;
        int py = playerTile.y;
        int pz = playerTile.z;
        int dx = Math.abs(destinationTile.x - px);
        int dy = Math.abs(destinationTile.y - py);
        int manhattan = dx + dy;
        // Within 2 steps on the same floor counts as arrival. targetIndex 0 then keeps every
        // threshold below from firing.
        if (pz == destinationTile.z && manhattan <= 2) {
            showTargetInfo();
            targetIndex = 0;
            return;
        }
        // The thresholds ignore the floor; only the arrival check above needs the same z.
        int dist = distanceTo(px, py);
        // Announces once, when the distance first falls to a threshold it was above. Example:
        // targetIndex 120 and dist 48 matches 100, announces and stores 48. The next frame with 48
        // matches none, so crossing 50 in the same move is not announced again.
        for (int t : new int[]{100, 50, 30, 10}) {
            if (targetIndex > t && dist <= t) {
                showTargetInfo();
                targetIndex = dist;
                return;
            }
        }
        targetIndex = dist;
    }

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
        if (tz != pz) {
            int levelDiff = Math.abs(tz - pz);
            // A negative z difference picks the floor-up text, so a smaller z is treated as a
            // higher floor.
            String floorDir = (tz - pz < 0) ?
                Assets.translate(player.language, "id_floor_up") :
                Assets.translate(player.language, "id_floor_down");
            msgs.add(String.format(Assets.translate(player.language, "id_go_number_d_levels_direction_s"), levelDiff, floorDir));
        }
        int cost = distanceTo(px, py);
        // Shown as cost - 1. Example: a destination 5 tiles away reads as 4 steps.
        msgs.add(String.format(Assets.translate(player.language, "id_you_are_distance_d_steps_away"), cost - 1));
        String msg = String.join("\n", msgs);
        connection.showMessage(msg);
        // Storing the distance here lets updateNavigation measure its next threshold from this
        // announcement.
        targetIndex = cost;
    }

    /**
     * Unlike clearTarget, this leaves pathTiles, chatPending and the hud focus as they are.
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
     * Plain Manhattan distance on x and y, with the floor ignored. Returns Integer.MAX_VALUE when
     * there is no destination.
     */
    public final int distanceTo(int px, int py) {
        if (destinationTile == null) {
            return Integer.MAX_VALUE;
        }

        int dist = Math.abs(destinationTile.x - px) + Math.abs(destinationTile.y - py);

        // The sum can only be negative after int overflow, for example
        // Math.abs(Integer.MIN_VALUE). In that case it is clamped to 0.
        if (dist < 0) {
            dist = 0;
        }

        return dist;
    }

    /**
     * Brings an angle into [-180, 180]. 370 becomes 10 and -190 becomes 170, while exactly 180 and
     * -180 are kept.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180f) angle -= 360f;
        while (angle < -180f) angle += 360f;
        return angle;
    }

}
