package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

// Main game screen: per-frame input handling (keyboard and touch), path following,
// camera movement and the HUD overlay.
public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider
{
    final PathFinder pathFinder;
    private long lastTickTime = 0L;
    private byte lastRepeatCode = -1;
    private int[] cacheIds = new int[0];
    boolean dirty = true;
    private final LongMap cellBuckets = new LongMap<>();
    private final Pool entryPool = new IntArrayPool(this);
    private final Array changedTiles = new Array<>(false, 128);
    private final Array effectSprites = new Array<>(false, 128);
    private ChunkIndex[][] cells;
    private final ObjectMap cache = new ObjectMap<>();
    private final FrameAnimation2 mapData;
    final Deque moveQueue = new ArrayDeque<>();
    final Array pathSteps = new Array<>(false, 16);
    public final ClientGame game;
    final ChatState connection;
    public final LayoutConfig player;
    private final SpriteBatch batch;
    final OrthographicCamera camera;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private final OrthographicCamera uiCamera = new OrthographicCamera();
    public final DepotWindow hud;
    final Viewport viewport;
    public final Stage stage;
    private boolean cameraFollow = true;
    final boolean autoWalkAllowed;

    /**
     * Player tile centre in stage coordinates, refreshed at the end of every render; -1 until the
     * first frame.
     */
    public static float stageMouseX = -1, stageMouseY = -1;

    boolean autoWalking = false;
    byte autoDirection = 102;
    /**
     * -1 means no auto-walk; -2 means it is driven by the chat panel's quick key; values >= 0 are
     * the touch pointer that started it.
     */
    int autoTargetId = -1;
    float autoTimer = 0f;
    boolean holdConfirmed = false;
    java.lang.Byte lastTargetId = null;
    boolean touchPending = false;
    boolean showSkillButton = false;
    int touchX = 0, touchY = 0;
    int touchPointer = -1;
    long lastMoveTime = 0L;
    boolean longPressed = false;
    private final FloatingTextRenderer hud2;
    private float dragDistance = 0.0f;
    private float dragX = 0.0f;
    private float dragY = 0.0f;
    private final TileRules inputState;
    final PlayerView playerView;
    float stateTime = 0.0f;
    float actionCooldown = 0.0f;
    public byte direction;
    boolean moving = false;
    // camera target position of the current step
    private float menuY;
    private float menuWidth;
    // distance left to scroll in the current step
    private float menuHeight = 0.0f;
    private float moveVelX = 0.0f;
    private float moveVelY = 0.0f;
    private boolean animating = false;
    /**
     * A zero entry is a free slot; only the first 9 entries are ever searched.
     */
    private final int[] backpackSlots = new int[16];
    IntTriple targetTile;
    boolean attackMode = false;
    boolean lookPending = false;
    IntTriple lookTarget;
    IntTriple pendingTarget = null;
    IntTriple hoverTile = null;
    private boolean npcChatOpen = false;
    private IntTriple moveDestination = null;
    private java.lang.Byte pendingStairs = null;
    private DialogState activeDialog = null;
    private int dialogIndex = -1;
    private java.lang.Byte pendingDirection = null;
    private Table hudTable;
    private Label fpsLabel;
    private float uiScale = 1.0f;
    private long lastRequestTime = 0L;
    private float fpsTimer = 0.0f;
    private final Vector3 tmpTouch = new Vector3();
    final Vector2 offset = new Vector2();
    final Vector3 tmpWorld = new Vector3();
    public IntTriple destinationTile = null;
    public String label = null;
    private float arrowTimer = 0.0f;
    private boolean arrowsEnabled = true;
    private boolean arrowVisible = false;
    public final List pathTiles = new ArrayList<>();
    /**
     * MIN_VALUE never matches a real coordinate, so the first frame with a visible arrow always
     * computes a route.
     */
    public int lastPlayerX = Integer.MIN_VALUE;
    public int lastPlayerY = Integer.MIN_VALUE;
    public int lastPlayerZ = Integer.MIN_VALUE;
    public int lastTargetX = Integer.MIN_VALUE;
    public int lastTargetY = Integer.MIN_VALUE;
    public int lastTargetZ = Integer.MIN_VALUE;
    private float overlayAlpha = 0.0f;
    public boolean exitingMap = false;
    public boolean blocked = false;
    public boolean fading = false;
    private boolean inputLocked = false;

    @Override
    public final void render(float delta)
    {
        // Without camera follow only the stage is drawn, and all world input and movement logic is
        // skipped for the frame.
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

        if(touchPending && !showSkillButton && !longPressed)
        {
            // A touch held for 400 ms after lastMoveTime becomes a long press; touchPending is
            // cleared so the menu opens only once per touch.
            if(touchPointer != -1 && TimeUtils.millis() - lastMoveTime >= 400L)
            {
                longPressed = true;
                touchPending = false;
                showActionMenu(touchX, touchY);
            }
        }

        // When the tracked pointer lifts, its touch state resets. An auto-walk it started stops
        // unless holdConfirmed was reached (2 s of holding, see below), in which case walking
        // continues after release.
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

        if(!Gdx.input.isTouched()) stage.cancelTouchFocus();
        // Delta is clamped to 0.1 s so a stalled frame cannot jump timers or the camera scroll; a
        // 0.5 s hitch advances everything by only 0.1 s.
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

            int chebyDist = distanceTo(newPX, newPY);
            // Arrows show only on the destination's floor and within a distance of 20.
            if(newPZ == newTZ && chebyDist <= 20)
            {
                arrowVisible = true;
            }
            else
            {
                arrowVisible = false;
                pathTiles.clear();
            }

            // The route is recomputed only when the player or the destination moves, not every
            // frame.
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

        // Queued effects are moved into the pool and the queue is emptied, so each entry is added
        // exactly once.
        BattleUnitView.effectPool.addAll(BattleUnitView.effectQueue);
        BattleUnitView.effectQueue.clear();

        AudioManager.updateMusic(dt);

        boolean typingGlobal = stage.getKeyboardFocus() instanceof TextField;

        KeyBindings.load();
        if(!typingGlobal && !isBusy())
        {
            if(autoWalkAllowed && hud instanceof ChatPanel)
            {
                java.lang.Byte qk = ((ChatPanel) hud).pendingKey;
                if(qk != null)
                {
                    // A quick key that is already driving the walk only changes direction;
                    // otherwise it starts a new auto-walk. Releasing the key ends only a quick-key
                    // walk (-2), not a touch walk.
                    if(autoWalking && autoTargetId == -2) autoDirection = qk.byteValue();
                    else beginAutoWalk(-2, qk.byteValue());
                }
                else if(autoWalking && autoTargetId == -2)
                {
                    endAutoWalk(-2);
                }
            }

            boolean kUp = Gdx.input.isKeyPressed(Keys.W) || Gdx.input.isKeyPressed(Keys.UP);
            boolean kRight = Gdx.input.isKeyPressed(Keys.D) || Gdx.input.isKeyPressed(Keys.RIGHT);
            boolean kDown = Gdx.input.isKeyPressed(Keys.S) || Gdx.input.isKeyPressed(Keys.DOWN);
            boolean kLeft = Gdx.input.isKeyPressed(Keys.A) || Gdx.input.isKeyPressed(Keys.LEFT);

            boolean jupPressed = Gdx.input.isKeyJustPressed(Keys.W) || Gdx.input.isKeyJustPressed(Keys.UP);
            boolean jrightPressed = Gdx.input.isKeyJustPressed(Keys.D) || Gdx.input.isKeyJustPressed(Keys.RIGHT);
            boolean jdownPressed = Gdx.input.isKeyJustPressed(Keys.S) || Gdx.input.isKeyJustPressed(Keys.DOWN);
            boolean jleftPressed = Gdx.input.isKeyJustPressed(Keys.A) || Gdx.input.isKeyJustPressed(Keys.LEFT);

            // Only a fresh press lifts inputLocked. A key held through a busy state or a blocked
            // step will not resume walking until it is pressed again.
            if(jupPressed || jrightPressed || jdownPressed || jleftPressed)
            {
                inputLocked = false;
            }

            if(KeyBindings.isJustPressed(KeyAction.USE_SKILL_1) && !Dialogs.isOpen())
            {
                try
                {
                    connection.useSkill(101);
                }
                catch(Exception ex)
                {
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

            if(jupPressed || jrightPressed || jdownPressed || jleftPressed)
            {
                // animated means a step or cooldown is running. blockedPrev is true when that
                // activity belongs to a click path or a target.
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

                // A repeat of the same direction within 250 ms counts as quick. Codes 100..103 fit
                // in the byte.
                boolean quick = (code == lastRepeatCode) && (now - lastTickTime < 250L);
                lastRepeatCode = (byte) code;
                lastTickTime = now;

                // The first press during path or target activity only cancels it and stops. A
                // quick second press of the same key goes on to walk or queue.
                if(blockedPrev && !quick)
                {
                    pendingDirection = null;
                    if(!this.moving && !autoWalking)
                    {
                        this.playerView.endAttack();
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

            if(animating && (jupPressed || jrightPressed || jdownPressed || jleftPressed))
            {
                animating = false;
            }

            // Held keys start a step only when fully idle. A queued press wins over a held key,
            // and inputLocked suppresses held keys entirely.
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
            // While busy, all walking, path, target and touch state is dropped. inputLocked is
            // then set so a key held through the busy period does not walk afterwards.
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

        // While a text field has focus, auto-walk keeps going only if the hold was confirmed or
        // the quick panel is active.
        boolean qpActive = holdConfirmed || (autoTargetId == -2 && autoWalkAllowed && hud instanceof ChatPanel && ((ChatPanel) hud).quickPanel != null && ((ChatPanel) hud).quickPanel.active);
        if(!isBusy() && autoWalking && (!typingGlobal || qpActive))
        {
            // A touch-driven walk confirms after 2 s of accumulated hold, which lets it survive
            // release of the pointer.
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
            if(!this.moving && this.actionCooldown <= 0.0f && !animating)
            {
                moveQueue.clear();
                walkTowards(autoDirection);
            }
        }

        if(this.moving)
        {
            // Velocity accumulates in fractional dragX/dragY, and the camera moves only by whole
            // pixels with the remainder carried over. For example, 96 px/s at dt 0.016 gives
            // 1.536, so the camera moves 2 and -0.464 carries to the next frame.
            dragX += moveVelX * dt;
            dragY += moveVelY * dt;

            int px = MathUtils.round(dragX);
            int py = MathUtils.round(dragY);

            if(px != 0 || py != 0)
            {
                camera.translate(px, py);
                dragX -= px;
                dragY -= py;
                // Diagonal movement counts only the larger axis against the remaining distance.
                menuHeight -= Math.max(Math.abs(px), Math.abs(py));
            }

            if(menuHeight <= 0.0f)
            {
				// The camera snaps exactly to the step target so that rounding drift does not
				// build up over steps.
				camera.position.set(MathUtils.round(menuY), MathUtils.round(menuWidth), 0.0f);

                if(exitingMap)
                {
                    exitingMap = false;
                    this.moving = false;
                    this.playerView.endAttack();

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
                    blocked = false;
                    this.moving = false;
                    this.playerView.endAttack();
                    animating = false;
                    // After a blocked step, held keys stay ignored until a fresh press, and
                    // auto-walk stops.
                    inputLocked = true;
                    autoWalking = false;
                    if(this.hud != null) this.hud.setOpen(false);
                }
                else
                {
                    if(pendingDirection != null)
                    {
                        java.lang.Byte d = pendingDirection;
                        pendingDirection = null;
                        // moving is cleared before walkTowards so the queued step starts from a
                        // stopped state.
                        this.moving = false;
                        walkTowards(d.byteValue());
                    }
                    else
                    {
                        boolean k = false;
                        // Only a held key matching the current direction continues without
                        // stopping. Other held keys are picked up next frame by the idle held-key
                        // branch.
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

                        // A deferred shop or stairs request stops walking here; the request is
                        // sent further down once the player is still.
                        if(moveDestination != null || pendingStairs != null)
                        {
                            this.moving = false;
                            this.playerView.endAttack();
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

                            // The walk animation ends only when no steps are queued and no
                            // auto-walk continues, so it does not flicker between consecutive
                            // steps.
                            if(moveQueue.isEmpty())
                            {
                                if(!autoWalking || (typingGlobal && !qpActive))
                                {
                                    this.playerView.endAttack();
                                }
                            }
                        }
                    }
                }
            }
        }

        if(npcChatOpen && !this.moving && this.actionCooldown <= 0.0f)
        {
            // The open NPC chat closes as soon as the player is no longer on the target once a
            // step ends.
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

        // The deferred request waits until no step or cooldown is running. finally clears it even
        // when sending fails, so it is never retried every frame.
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

        updateTarget(dt);

        boolean clicked = false;

        // This branch acts only when idle. During a step it does nothing, and the queued-step
        // branch below runs only when idle with steps queued.
        if(this.moving || this.actionCooldown > 0.0f || moveQueue.isEmpty())
        {
            if(!this.moving && this.actionCooldown <= 0.0f && !typing)
            {
                if(hoverTile != null)
                {
                    // Reaching the hovered tile ends both the hover and the target.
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
                                // getDirection returns -1 when no single step leads to the target,
                                // which skips this check.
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
                                // The larger axis decides which way to face, and ties face
                                // horizontally. For dx=1, dy=-1 this gives 101 (right); for dx=0,
                                // dy=-1 it gives 100 (up).
                                if(Math.abs(tdx) > Math.abs(tdy))
                                    moveDir = tdx > 0 ? 101 : 103;
                                else if(Math.abs(tdy) > Math.abs(tdx))
                                    moveDir = tdy > 0 ? 102 : 100;
                                else
                                    moveDir = tdx > 0 ? 101 : 103;

                                this.playerView.setWalkDirection(directionToIndex((byte) moveDir));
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
                        if(hasTileAt(targetTile))
                        {
                            int slot = -1;
                            // Slots sent to the server are 1-based. If entries 0 and 1 are taken,
                            // slot 3 is requested.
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
            // The next path step is only peeked here and removed after it actually starts.
            java.lang.Byte dir = (java.lang.Byte) moveQueue.peekFirst();
            if(dir != null)
            {
                IntTriple current = this.player.getPosition();
                IntTriple ahead = moveTile(current, dir.byteValue());
                // A unit standing on the next tile forces a new route to targetTile. An empty
                // route ends the path.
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
                    else playerView.endAttack();
                }
                else
                {
                    boolean wasMoving = this.moving;
                    this.walkTowards(dir.byteValue());
                    // A step counts as started only if moving went from false to true. Otherwise
                    // the queue is discarded and rebuilt from the hover tile.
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
                this.moveQueue.clear();
                resetPathState();
            }
        }

		Gdx.gl.glClearColor(0f, 0f, 0f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        int rw = (int) stage.getViewport().getWorldWidth();
        int rh = (int) stage.getViewport().getWorldHeight();
        // The HUD is resized only when the stage's world size changes, not every frame.
        if(rw != lastWidth || rh != lastHeight)
        {
            lastWidth = rw;
            lastHeight = rh;
            hud.resize(rw, rh);
        }

        if(autoWalkAllowed) drawWorld(dt);
        else render2(dt);

        float targetAlpha = (fading && !blocked) ? 1.0f : 0.0f;
        // The fade reaches full in one animDuration (milliseconds), but never faster than 0.1 s.
        // For example, 400 ms gives a speed of 2.5 per second, so 0.4 s from 0 to 1.
        float speed = 1.0f / Math.max(0.1f, this.playerView.animDuration / 1000.0f);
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

        if(player.debugMode)
        {
            fpsTimer += dt;
            // The FPS and ping text is refreshed every 0.25 s rather than every frame.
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
            // The player's tile centre is projected one axis at a time into screen pixels. The y
            // value is flipped because project measures from the bottom while
            // screenToStageCoordinates expects a top-down y.
            tmpWorld.set(this.playerView.screenX + player.tileSize / 2.0f, 0.0f, 0.0f);
            camera.project(tmpWorld, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
            offset.set(tmpWorld.x, 0.0f);
            stageMouseX = stage.screenToStageCoordinates(offset).x;

            tmpWorld.set(0.0f, this.playerView.screenY + player.tileSize / 2.0f, 0.0f);
            camera.project(tmpWorld, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(), viewport.getScreenHeight());
            float invertedScreenY = Gdx.graphics.getHeight() - tmpWorld.y;
            offset.set(0.0f, invertedScreenY);
            stageMouseY = stage.screenToStageCoordinates(offset).y;

			stage.getViewport().apply();
			stage.act(dt);

            // Overlays are raised every frame in a fixed order. Each toFront lands above the
            // previous ones, so hudTable ends up topmost.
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
}
