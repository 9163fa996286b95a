package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ecrã principal do jogo.
 */
public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {


    /** Motor de pathfinding. */
 final PathFinder pathFinder;
    private long lastTickTime = 0;

    private SpriteCache spriteCache;
    private int[]     cacheIds  = new int[0];
    private boolean[] dirtyFlags = new boolean[0];
    boolean             dirty = true;
    private final Array effectSprites = new Array<>(false, 128);
    private final Pool spritePool = new TouchStatePool(this);

    private ChunkIndex[][] cells;

    private final ObjectMap    cache       = new ObjectMap<>();


    private final Map<Integer, BattleUnitView> activeMobs = new ConcurrentHashMap<>();

    final Deque<IntTriple> moveQueue = new ArrayDeque<>();
    final Array<IntTriple> pathSteps    = new Array<>(false, 16);

    private final Array<ChunkStack> effects2 = new Array<>(false, 256, ChunkStack.class);


    /** Conexão com o servidor. */
    final ChatState connection;
    /** Configurações do jogador — posição, tamanho do tile. */
    public final LayoutConfig player;
 final OrthographicCamera camera;

    public final DepotWindow hud;


    final boolean       autoWalkAllowed;
    boolean             autoWalking   = false;
    float               autoTimer     = 0f;

    boolean             holdConfirmed = false;
    long                lastMoveTime  = 0;

    // --- estado de input ----------------------------------------------------

    private IntTriple lastTarget = null;

    /** Id da última criatura para a qual foi pedido um look. */
    private int   cachedLayer = -1;


    private float offsetX = -2f, offsetY = 0f;


    private float dragX = 0f, dragY = 0f;

    private final TileRules inputState;

    /** Personagem visual do utilizador — direção, animação. */
    final PlayerSprite cameraTarget;
    float actionCooldown = 0f;
    /** Last direction taken by the player. */
    public byte direction;

    /** True while the player is in the middle of a move. */
    boolean moving = false;

    private float cameraX, cameraY;

    private float menuY, menuWidth, menuHeight = 0;

    private float moveVelX = 0f, moveVelY = 0f;
    private boolean animating = false;

    IntTriple targetTile;

    boolean attackMode = false;

    IntTriple pendingTarget = null;
    IntTriple hoverTile     = null;
    private int pathStep  = 0;
    private int pathLimit = Integer.MAX_VALUE;
    private Map floorTiles = null;
    private IntTriple moveDestination = null;
    private Byte pendingStairs    = null;
    private Byte pendingDirection = null;

    /** Instante em que cada criatura foi vista pela última vez. */
    private final ConcurrentHashMap<Integer, Long>                   creatureLastSeen   = new ConcurrentHashMap<>();
    /** Fim da animação de walk de cada criatura. */
    private final ConcurrentHashMap<Integer, Long>                   creatureMoveUntil  = new ConcurrentHashMap<>();
    /** Tile de destino de uma criatura em movimento; prevalece sobre a posição registada. */
    private final ConcurrentHashMap<Integer, IntTriple>              creatureOverrides  = new ConcurrentHashMap<>();

   private  IntTriple nextStep = null;
    final Vector2 offset = new Vector2();
    private final Array despawnList = new Array<>(false, 128);
    private int attackTargetId = -1;

    public IntTriple destinationTile = null;
    public String    label      = null;
    private boolean  chatPending = false;
    public boolean   exitingMap  = false;
    public boolean blocked  = false;
    public boolean fading = false;

    // =========================================================================
    // Procura a criatura visível no tile indicado
    // =========================================================================
    private BattleUnitView findCreatureAt(IntTriple tile) {
        if (tile == null) return null;
        for (BattleUnitView mob : activeMobs.values()) {
            if (mob != null && mob.visible && isSelectableType(mob.teamId)) {
                // A creature's tile in creatureOverrides comes before mob.position, because a
                // walking creature is already indexed under its destination tile. Only visible
                // creatures of a selectable type can match, and the first match wins.
                IntTriple mobPos = creatureOverrides.containsKey(mob.uid)
                        ? creatureOverrides.get(mob.uid) : mob.position;
                if (mobPos != null && mobPos.equals(tile)) return mob;
            }
        }
        return null;
    }

    /** Limpa o caminho pendente; termina o ataque se o jogador estiver parado. */
    final void resetPathState() {
        // endAttack is skipped while a step or auto-walk is in progress, so the attack animation
        // runs until the step finishes.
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
        // Inverts the camera placement in resetPlayer. With ts=32 and offsetX=-2, camera.x =
        // posX*32 + 64, so cx = posX*32 and rounding cx/32 gives posX. The z value always comes
        // from player.posZ, not the camera.
        float ts = player.tileSize;
        float cx = camera.position.x + offsetX * ts;
        float cy = camera.position.y + offsetY * ts;
        return new IntTriple(
                MathUtils.round(cx / ts),
                MathUtils.round(cy / ts),
                player.posZ);
    }

    private void walkTowards(byte direction) {
        // While busy, a direction press only stops the current movement and never starts a step.
        if (isBusy()) {
            stopMovement();
            return;
        }

        // A target with no queued steps left is dropped before a manual step replaces it.
        if (hasTarget() && moveQueue.isEmpty()) {
            clearTarget2();
        }
        nextStep = null;
        IntTriple pos     = getCameraTile();
        IntTriple dstTile = moveTile(pos, direction);
        BattleUnitView dstCreature = findUnitAt(dstTile);

        // Step-on tile while a path is still being followed to somewhere else: stop.
        if (inputState.isStepOn(pos, direction)) {
            // While a path is queued, a step-on tile only counts as reachable if it is exactly the
            // pending target. Otherwise the whole walk is cancelled.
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
            // Clearing cachedLayer makes the next bump into any creature send a look again.
            cachedLayer = -1;
        }

        // The step-on and stairs state set below is provisional. It is undone further down if the
        // tile turns out not to be walkable.
        boolean stairs = inputState.isStairsUp(pos, direction) || inputState.isStairsDown(pos, direction);
        if (inputState.isStepOn(pos, direction)) {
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
            Dialogs.resetConfirmState();
            closeNpcWindow(); if (connection != null) connection.requestRefresh();
        }

        boolean chainedNpc = inputState.isInteractive(pos, direction);
        if (chainedNpc && destinationTile != null && label != null) {
            chatPending   = true;
        }

        if (inputState.isWalkable(pos, direction) && !hasUnitAt(dstTile)) {
            lastTarget = null;
            this.direction = direction;
            int walkDir = directionToIndex(direction);
            nextStep = dstTile;
            cameraTarget.startWalk(walkDir);
            // The web client loads the destination tile's data before the step begins.
            if (player.webClient) {
                ensureLoaded(dstTile.x, dstTile.y, dstTile.z);
            }
            try {
                cameraX = camera.position.x;
                cameraY = camera.position.y;
                // A step-on tile sends no RequestGo and only records moveDestination. A stairs
                // step defers its direction to pendingStairs. Only a plain step is sent right
                // away.
                if (inputState.isStepOn(pos, direction)) {
                    moveDestination = dstTile;
                    pendingTarget = null;
                } else if (stairs) {
                    // Sent once the server acknowledges the move.
                    pendingStairs = direction;
                } else {
                    connection.requestGo(direction);
                }
                // animDuration is in milliseconds. The velocity covers one tile in exactly that
                // time: ts=32 and 400 ms give 0.4 s and 80 px/s.
                actionCooldown = cameraTarget.animDuration / 1000.0F;
                float ts = player.tileSize;
                float duration = cameraTarget.animDuration / 1000.0F;
                menuHeight = ts;
                dragY = 0f;
                dragX = 0f;
                // Direction bytes: 100 moves -y, 101 +x, 102 +y, 103 -x. Any other value leaves
                // moveVelX/moveVelY as they were.
                switch (direction) {
                    case 100 -> { moveVelX = 0f; moveVelY = -ts / duration; }
                    case 101 -> { moveVelX = ts / duration; moveVelY = 0f; }
                    case 102 -> { moveVelX = 0f; moveVelY = ts / duration; }
                    case 103 -> { moveVelX = -ts / duration; moveVelY = 0f; }
                    default -> { }
                }
                // menuY and menuWidth hold the camera's end x and y for the step, which is the
                // start position plus one tile along the direction.
                menuY = cameraX + moveVelX * duration;
                menuWidth = cameraY + moveVelY * duration;
                moving = true;
                // The destination check is skipped on interactive tiles, where chatPending handles
                // the arrival instead.
                if (destinationTile != null && label != null && !chainedNpc) {
                    checkDestinationReached(dstTile);
                }
                return;
            } catch (IOException e) {
                Gdx.app.error("GameScreen", "falha ao enviar RequestGo", e);
                return;
            }
        }

        // Not walkable: undo the step-on / stairs state set above.
        if (inputState.isStepOn(pos, direction)) {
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
        // lastTarget allows only one look request per blocked tile. A successful step clears it
        // (see the walkable branch).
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

        // A blocked step restarts the hold confirmation and the auto-walk timer.
        holdConfirmed = false; autoTimer = 0f;
    }

    @Override
    public final void onPlayerSpawn(int uid, int charOf, int wordVel, int outfit, int srv, int boss, int followed,
                                    int generatedId, int idB, int idC, int nameWidth) {
        cameraTarget.setAppearance(uid, charOf, wordVel, outfit, srv, boss, followed, generatedId, idB, idC, nameWidth);
        // The appearance is applied at once. The region refresh is queued to run on the render
        // thread.
        Gdx.app.postRunnable(new RefreshRegionRunnable(this, uid, charOf, wordVel, outfit, srv, boss, followed, generatedId, idB, idC, nameWidth));
    }

    /** Converte o byte de direção (100-103) no índice de sprite (0-3). */
    private static int directionToIndex(byte d) {
        // Unknown direction bytes face the same way as 102 (index 2).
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
        clearTarget2();
        nextStep      = null;
        moveDestination = null;
        pendingStairs = null;
        fading  = false;
        blocked     = false;
        exitingMap = false;
        if (hud != null) {
            // The HUD is closed and unlocked only when the player is off the target tile and the
            // HUD is not already shown.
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
        // The camera sits offset tiles away from the player's tile. With posX=10, ts=32 and
        // offsetX=-2, camera.x = 320 + 64 = 384. getCameraTile reverses this.
        camera.position.set(pxX - target1, pxY - target2, 0f);
        cameraX = pxX;
        cameraY = pxY;
        actionCooldown = 0f;
        cameraTarget.endAttack();
        dirty      = true;
    }

    @Override
    public final void onResetRequested() {
        // The flags are checked when the runnable runs on the render thread, not when the reset
        // was requested.
        Gdx.app.postRunnable(() -> {
            if (!exitingMap && !blocked) {
                resetPlayer();
            }
        });
    }

    @Override public final void onWorldChanged(int actionStatus) {
        // A new one-shot never interrupts a one-shot or an attack that is still playing. Statuses
        // 10–13 keep their own id, and every other status plays animation 1.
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
            // The duration comes from the mob set's animation when characterId passes
            // isGlConstant. Otherwise it is taken from the first non-zero outfit piece that has a
            // slot for this animation, checked in the order bottom, middle, top, face. In every
            // other case it is 0.4 s.
            cameraTarget.oneShotDuration = UiHelper.isGlConstant(cameraTarget.characterId)
                    ? (mt = Assets.mobLoaderInstance.get(cameraTarget.characterId)) != null
                            && (anim1 = (MobAnimation) mt.animations.get(Integer.valueOf(anim))) != null ? anim1.totalDuration
                            : 0.4f
                    : (os = cameraTarget.bottomId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.get(cameraTarget.bottomId) : null) != null
                            && os.slots.containsKey(Integer.valueOf(anim)) ? ((OutfitSlot) os.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os1 = cameraTarget.middleId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.get(cameraTarget.middleId) : null) != null
                            && os1.slots.containsKey(Integer.valueOf(anim)) ? ((OutfitSlot) os1.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os2 = cameraTarget.topId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.get(cameraTarget.topId) : null) != null
                            && os2.slots.containsKey(Integer.valueOf(anim)) ? ((OutfitSlot) os2.slots.get(Integer.valueOf(anim))).totalDuration
                    : (os3 = cameraTarget.faceId != 0 && Assets.outfitLoaderInstance != null ? Assets.outfitLoaderInstance.get(cameraTarget.faceId) : null) != null
                            && os3.slots.containsKey(Integer.valueOf(anim)) ? ((OutfitSlot) os3.slots.get(Integer.valueOf(anim))).totalDuration
                    : 0.4f;
        }
    }

    @Override
    public final void onPlayerChanged(int index) {
        cameraTarget.setWalkDirection(index);
    }

    @Override public final void onPlayerDetails(int uid, int indexB, int mobState, String moName, int hp, int p7, int p8, int p9, int p10, int p11, int p12, int p13, int p14, int p15, int p16, int level, int gender, int type) {
        // addUnique keeps a repeated spawn of the same uid from being listed twice in the tile's
        // cell.
        IntTriple p = indexToPosition(indexB);
        BattleUnitView u = new BattleUnitView(uid, p7, moName, hp, mobState, p, player.tileSize,
            p8, p9, p10, p11, p12, p13, p14, p15, p16, level, gender, type);
        u.visible = true;
        activeMobs.put(uid, u);
        ChunkIndex cs = getCell(p.x, p.y, p.z);
        if (cs != null) cs.addUnique(uid);
    }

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

    @Override public final void onSetLevel(int level) {
        // This value is used as the step duration in milliseconds (see walkTowards).
        cameraTarget.animDuration = level;
        if (cameraTarget.attacking) cameraTarget.updateAnimSpeed();
    }

    @Override public final void onMobMove(int uid, int delay) {


            BattleUnitView u = activeMobs.get(uid);
            if (u != null) {
                // maxHp is read by onMobHealth as the step time in milliseconds. A delay of zero
                // or less falls back to 700 ms.
                if (delay > 0) {
                    u.maxHp = delay;
                }

                else   u.maxHp = 700;

            // Apply the new speed to an animation already in progress.
            if (u.moving && u.targetId != -1) u.updateAnimSpeed(u.targetId, u.moveDuration);
        }
    }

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
        // The previous step is completed instantly: the sprite is drawn at its end point and
        // u.position advances by the old moveDx/moveDy.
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
            // The view stays in activeMobs. findCreatureAt skips it because it checks visible.
            u.visible = false; // Make it invisible instead of removing it

            IntTriple targetPos = creatureOverrides.containsKey(uid) ? creatureOverrides.get(uid) : u.position;
            if (targetPos != null) {
                ChunkIndex cs = getCell(targetPos.x, targetPos.y, targetPos.z);
                if (cs != null) cs.removeUnique(uid);
            }
        }
        // All per-creature timing and override entries are dropped, even when the uid is not in
        // activeMobs.
        creatureMoveUntil.remove(uid);
        creatureLastSeen.remove(uid);
        creatureOverrides.remove(uid);
    }

    @Override
    public final void onObjectUpdate(int uid, int type) {
        BattleUnitView u = activeMobs.get(uid);
        if (u != null) u.setDirection(type);
    }
}
