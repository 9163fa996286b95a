package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callbacks that touch the HUD or map defer that work with Gdx.app.postRunnable, so it runs on the
 * render thread between frames.
 */
public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {
    final PathFinder pathFinder;
    private long lastTickTime = 0;
    private SpriteCache spriteCache;
    private boolean[] dirtyFlags = new boolean[0];
    boolean dirty = true;
    private final Array floorSprites = new Array<>(false, 256);
    private final Array changedTiles = new Array<>(false, 128);
    private final Array animatedSprites = new Array<>(false, 128);
    private final Array effectSprites = new Array<>(false, 128);
    private final Pool spritePool = new TouchStatePool(this);
    private final Map activeMobs = new ConcurrentHashMap<>();
    final Deque moveQueue      = new ArrayDeque<>();
    final Array pathSteps  = new Array<>(false, 16);
    private final Array effects2  = new Array<>(false, 256, SpawnRecord.class);
    private final Array backEntities = new Array<>(false, 256, SpawnRecord.class);
    private final Array despawnList = new Array<>(false, 512, SpawnRecord.class);
    public final ClientGame game;
    final ChatState connection;
    public final LayoutConfig player;
    final OrthographicCamera camera;
    private final OrthographicCamera uiCamera = new OrthographicCamera();
    public final DepotWindow hud;
    final Viewport viewport;
    public final Stage stage;
    private boolean cameraFollow = true;
    final boolean autoWalkAllowed;
    boolean autoWalking = false;
    byte autoDirection = (byte)102;
    int autoTargetId  = -1;
    float autoTimer = 0f;
    boolean holdConfirmed = false;
    Byte lastTargetId = null;
    long lastMoveTime = 0;
    private final FloatingTextRenderer hud2;
    private int cachedLayer  = -1;
    private final int viewWidth;
    private final int viewHeight;
    private float offsetX = -2f;
    private float offsetY = 0f;
    private float dragX = 0f, dragY = 0f;
    private final TileRules inputState;
    final PlayerSprite cameraTarget;
    float actionCooldown = 0f;
    public byte direction;
    boolean moving = false;
    private float cameraX;
    private float cameraY;
    private float menuY;
    private float menuWidth;
    private float menuHeight;
    private float moveVelX = 0;
    private float moveVelY = 0;
    private boolean animating = false;
    private final int[] backpackSlots = new int[16];
    IntTriple targetTile;
    boolean attackMode = false;
    IntTriple pendingTarget = null;
    IntTriple hoverTile = null;
    private final Object lock = new Object();
    private boolean npcChatOpen = false;
    private IntTriple moveDestination = null;
    private Byte pendingStairs = null;
    public OutfitShop npcChat;
    private Byte pendingDirection = null;
    private int   maxHealth  = 1;
    private int   maxEnergy  = 1;
    private float healthRatio = 1f;
    private float energyRatio = 1f;
    private boolean lightingEnabled = false;
    private boolean dead = false;
    private boolean deathShown = false;
    private int     health = 1;

    // Creature id -> time until which its position is overridden, and the overriding positions
    private final ConcurrentHashMap creatureMoveUntil       = new ConcurrentHashMap<>();

    private final ConcurrentHashMap creatureOverrides = new ConcurrentHashMap<>();
    private long lastSync = 0L;
    private IntTriple nextStep = null;
    final Vector2 offset = new Vector2();
    private final Array drawCommands = new Array<>(false, 128);
    private int attackTargetId = -1;
    private int attackType     = 0;
    private IntTriple hoverTile2 = null;
    private float moveDelay = 0f;
    public boolean exitingMap = false;
    public boolean blocked = false;
    public boolean fading = false;


    public final void updateTile(int x, int y, int z, int[] ids) {
        Gdx.app.postRunnable(() -> {
            if (Assets.clientMapInstance!= null) {
                short[] sIds;
                if (ids == null || ids.length == 0) {
                    sIds = new short[0];
                } else {
                    sIds = new short[ids.length];
                    // Ids are narrowed to short for the client map. Null or empty ids remove the
                    // map entry instead of storing an empty array.
                    for (int i = 0; i < ids.length; i++) sIds[i] = (short) ids[i];
                }
                ClientMap map = Assets.clientMapInstance;
                long key = ClientMap.packKey(x, y, z);
                if (sIds.length == 0) {
                    map.tiles.remove(key);
                } else {
                    map.tiles.put(key, sIds);
                }
            }
            // The cell's cursor is carried across the rewrite, so changing a tile's contents does
            // not lose it.
            int old  = 0;
            ChunkIndex cur = getCell(x, y, z);
            if (cur != null) old  = cur.cursor;
            if (ids == null || ids.length == 0) {
                if (cur != null) {
                    // An emptied cell keeps its position only while it still has a cursor.
                    // Otherwise it is parked at (-1, -1, -1).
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

    @Override
    public final void onPlayback(int health, int maxHealth, int energy, int maxEnergy,
                           int cooldown, long exp, long expDiff, long reserved,
                           int manaCooldown, int magicRate) {
        Gdx.app.postRunnable(() -> {
            hud.updateCounters(health, maxHealth, energy, maxEnergy,
                cooldown, exp, expDiff, reserved, manaCooldown, magicRate);
            // Maxima are kept at least 1 so the ratio divisions never divide by zero. For example,
            // health 30 with maxHealth 0 gives a ratio of 1 after clamping.
            World.this.maxHealth  = Math.max(1, maxHealth);
            World.this.maxEnergy  = Math.max(1, maxEnergy);
            World.this.healthRatio  = MathUtils.clamp((float) health / World.this.maxHealth, 0f,1f);
            World.this.energyRatio  = MathUtils.clamp((float) energy / World.this.maxEnergy, 0f,1f);
            hud.addChatMessage("mana_cooldown", manaCooldown, manaCooldown, Color.GRAY);
            hud.setUnlocked(manaCooldown);
            // Lighting is on exactly while the mana cooldown is positive.
            World.this.lightingEnabled = (manaCooldown > 0);
            checkDeath(health);
            World.this.game.hooks.onLevelChanged(World.this.player.lastServer, cooldown);
        });
    }

    @Override
    public final void onStopMusic(int value) {
        Gdx.app.postRunnable(() -> {
            hud.setProgressA(value);
            // The ratio uses the maximum from the last full update. For example, value 25 with
            // maxHealth 100 gives 0.25.
            healthRatio = MathUtils.clamp((float) value / Math.max(1, maxHealth), 0, 1);
            checkDeath(value);
        });
    }

    @Override
    public final void onPauseMusic(int value) {
        Gdx.app.postRunnable(() -> {
            hud.setValue(value);
            energyRatio = MathUtils.clamp((float) value / Math.max(1, maxEnergy),0,1);
        });
    }

    @Override
    public final void onPlaySound(int iconIdx, int value) {
        // The value is a percentage, so 50 becomes 0.5. It is computed before posting.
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
            World.this.game.hooks.onLevelChanged(World.this.player.lastServer, cooldown);
        });
    }

    @Override
    public final void onSeek(long expDiff, long expNext) {
        Gdx.app.postRunnable(() -> hud.setProgress(expDiff, expNext));
    }

    @Override
    public final void onTriggerSound(int mode, int ep, int amount) {
        Gdx.app.postRunnable(() -> {
            // Only mode 1 produces a message; every other mode is ignored.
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

    private void checkDeath(int health) {
        this.health = health;
        // Zero counts as death. The dead flag makes the death handling run once, while health is
        // still recorded on every call.
        if (health <= 0 && !dead) {
            dead = true;
            animating = true;
            resetPlayer();
            if (hud!= null) hud.setOpen(true);
            showDeathDialog();
        }
    }

    private void showDeathDialog() {
        // This guard keeps a second death dialog from stacking on the first.
        if (deathShown) return;
        deathShown = true;
        Dialogs.reset();
        // MathUtils.random(int, int) includes both bounds, so one of six keys is chosen.
        String mkey = "id_motivation_after_death_" + MathUtils.random(1, 6);
        String msg = Assets.translate(player.language, mkey);
        // This fallback text is used when the translation lookup returns null.
        if (msg == null) msg = "Destiny awaits your return.";
        MenuBuilder b = Dialogs.newMenuBuilder(player);
        b.title = Assets.translate(player.language, "id_you_died");
        b = b.setSummary(msg);
        b.autoClose = false;
        Dialog dialog = b.setButtons(
            Assets.translate(player.language, "id_ok"),
            "",
            () -> Dialogs.animateOutAndRun(() -> {
                // A failed logout is ignored so the screen still returns to the menu.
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

    @Override
    public final void onIdsReceived(int[] ids) {
        // At most 16 ids are kept locally, and a shorter array leaves the remaining slots
        // untouched. The HUD still receives the full array.
        System.arraycopy(ids, 0, backpackSlots, 0, Math.min(ids.length, backpackSlots.length));
        Gdx.app.postRunnable(() -> hud.applySlotIds(ids));
    }

    @Override
    public final void onLevel(int slotIdx) {
        // Slot indices are 1-based, so 1 maps to backpackSlots[0]. Out-of-range indices skip the
        // local copy but still reach the HUD.
        if (slotIdx > 0 && slotIdx <= backpackSlots.length) backpackSlots[slotIdx - 1] = 0;
        Gdx.app.postRunnable(() -> hud.clearSlot(slotIdx));
    }

    @Override
    public final void onPair(int slotIdx, int tileId) {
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

    private boolean isWithinRange(int x, int y, int z) {
        // A tile on another floor is never in range. For example, a viewWidth of 15 gives a left
        // bound of -7 tiles from the player.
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

    private void requestLookTile(byte dir) {
        IntTriple target = moveTile(player.getPosition(), dir);
        int[] coords = toViewCoords(target);
        try {
            connection.sendLookTile(coords[0], coords[1]);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "falha ao enviar RequestLookTile", e);
        }
    }

    private static IntTriple moveTile(IntTriple t, byte dir) {
        // Direction codes: 100 decreases y, 101 increases x, 102 increases y and 103 decreases x.
        // Any other code returns the same object rather than a copy.
        switch (dir) {
            case (byte)100: return new IntTriple(t.x, t.y - 1, t.z);
            case (byte)101: return new IntTriple(t.x + 1, t.y, t.z);
            case (byte)102: return new IntTriple(t.x, t.y + 1, t.z);
            case (byte)103: return new IntTriple(t.x - 1, t.y, t.z);
            default: return t;
        }
    }

    private int[] toViewCoords(IntTriple t) {
        int originX = player.tilesWide / 2;
        int originY = player.tilesHigh / 2;
        // Coordinates are relative to the view's top-left tile. For example, with tilesWide 15 and
        // the player at x 100, x 101 maps to 101 - (100 - 7) = 8.
        int rx = t.x - (player.posX - originX);
        int ry = t.y - (player.posY - originY);
        return new int[]{rx, ry};
    }

    public final void moveTo(IntTriple t) {
        closeNpcWindow();
        if (hud!= null) {
            hud.setOpen(true);
            hud.setLocked(false);
        }
        npcChatOpen = true;
        // A tile with a blocking object makes the tile one step in the +y direction the goal.
        // Otherwise the player's own tile is the goal.
        IntTriple tgt = hasBlockingObject(t) ? moveTile(t, (byte)102) : player.getPosition();
        float sz = player.tileSize;
        float destX = tgt.x * sz - offsetX * sz;
        float destY = tgt.y * sz - offsetY * sz;
        float dx = destX - camera.position.x, dy = destY - camera.position.y;
        // The move starts only when the camera is within half a pixel horizontally and within 1 px
        // of one tile vertically from the goal. Any other position resets and closes everything
        // instead.
        boolean sameSpot = Math.abs(dx) < 0.5f && Math.abs(dy - sz) < 1f;
        if (!moving && sameSpot) {
            animating = false;
            direction = (byte)102;
            cameraTarget.startAttack(2);
            float dur = Math.max(0.001f, cameraTarget.animDuration / 1000f);
            dragX = 0; dragY = 0;
            // menuY and menuWidth hold the destination x and y for the running move.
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
        // Moves shorter than a fifth of a tile snap the camera and end all movement state. For
        // example, with tileSize 32, anything under 6.4 px snaps.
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
        // The floor of 1 ms keeps the velocity division finite when animDuration is 0.
        float dur = Math.max(0.001f, cameraTarget.animDuration / 1000f);
        dragX = 0; dragY = 0;
        menuY = finalX; menuWidth = finalY;
        // The velocity covers the whole distance in dur seconds. For example, dx 64 px over 0.25 s
        // gives 256 px/s.
        moveVelX = dx / dur;
        moveVelY  = dy / dur;
        actionCooldown = dur;
        moving   = true;
        animating = true;
        // The blocked flag makes isBusy report true and stops cancelMove from resetting this move
        // halfway.
        blocked = true;
        fading = false;
    }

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
        // While a pixel move is running, its state is left alone so the camera still reaches its
        // destination.
        if (!World.this.blocked) {
            animating = false;
            moving = false;
            exitingMap = false;
            resetPlayer();
        }
    }

    public final void closeNpcWindow() {
        if (npcChat != null) {
            // Close errors are swallowed so the reference is always cleared.
            try { npcChat.close(); } catch (Throwable e) {}
            npcChat = null;
        }
    }

    public final boolean isPlayerOnTarget() {
        return hasBlockingObject(player.getPosition());
    }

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

    public final boolean hasBlockingObject(IntTriple pos) {
        // A null position or a missing cell counts as unblocked. Ids without tile metadata are
        // skipped.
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

    private static boolean isAdjacent(IntTriple a, IntTriple b) {
        if (a.z != b.z) return false;
        final int dx = a.x - b.x;
        final int dy = a.y - b.y;
        return (dx == 1 && dy == 0) || (dx == -1 && dy == 0) || (dx == 0 && dy == 1) || (dx == 0 && dy == -1);
    }

    private static byte getDirection(IntTriple from, IntTriple to) {
        // Only the four orthogonal neighbours on the same floor give a code. Anything else,
        // including the same tile, gives -1.
        if (from.z != to.z) return (byte)-1;
        final int dx = to.x - from.x, dy = to.y - from.y;
        if (dx == 0 && dy == -1) return (byte)100;
        if (dx == 1 && dy == 0) return (byte)101;
        if (dx == 0 && dy == 1) return (byte)102;
        if (dx == -1 && dy == 0) return (byte)103;
        return (byte)-1;
    }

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

    private boolean hasTarget() {
        return attackTargetId != -1;
    }

    final void clearTarget2() {
        attackTargetId = -1;
        attackType = 0;
        hoverTile2 = null;
        moveDelay = 0f;
    }

    private void updateTarget(float delta) {
        if (!hasTarget()) return;
        moveDelay = Math.max(0f, moveDelay - delta);
        BattleUnitView target = (BattleUnitView)activeMobs.get(attackTargetId);
        if (target!= null && target.visible) {
            IntTriple playerPos = player.getPosition();
            long now = TimeUtils.millis();
            IntTriple targetPos = target.position;
            // A target stays at its overridden position while its lock time is still in the
            // future. A missing entry reads as 0, which means no override.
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
                        // With no path, the same target tile is retried after 0.5 s rather than on
                        // every frame. A found path allows the next replan after 0.12 s.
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
                // On the same tile as the target this yields -1, so facing and the look request
                // are skipped. Only an adjacent target is faced.
                byte dir = getDirection(playerPos, targetPos);
                if (dir != -1) {
                    cameraTarget.setWalkDirection(directionToIndex(dir));
                    cachedLayer = attackTargetId;
                    sendLookRequest(attackTargetId);
                }
                // An attack is sent only for attackType 1 against a unit with teamId 3. Otherwise
                // reaching the target just faces it and clears the target.
                if (attackType == 1 && target.teamId == 3) sendAttackRequest(attackTargetId);
                if (!moveQueue.isEmpty()) moveQueue.clear();
                clearTarget2();
                resetPathState();
            } else {
                clearTarget2();
            }
        } else clearTarget2();
    }

    final IntTriple getPlannedTile() {
        // While a step is in progress, the next step is reported as the player's tile.
        return (moving || (actionCooldown > 0f)) && (nextStep != null) ? nextStep : player.getPosition();
    }

    static byte getDirectionTo(int dx, int dy) {
        // Ties favour the horizontal axis. For example, (2, -2) and (0, 0) both give 101.
        if (Math.abs(dx) >= Math.abs(dy)) return (dx >= 0) ? (byte)101 : (byte)103;
        return (dy >= 0) ? (byte)102 : (byte)100;
    }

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
        // The first step is taken at once only when nothing blocks input and no move or cooldown
        // is running.
        if (!isBusy()) {
            if (!moving && actionCooldown <= 0f && !animating) {
                walkTowards(autoDirection);
            }
        }
    }

    final void endAutoWalk(int targetId) {
        // An end for a different id is ignored so it cannot stop the current auto-walk.
        if (autoTargetId != targetId) return;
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

        // The walk animation stops only when no step is running and none is queued.
        if (!moving && moveQueue.isEmpty()) {
            cameraTarget.endAttack();
            actionCooldown = 0f;
        }
    }

    public final void setCameraLocked(boolean locked) {
        this.cameraFollow = locked;
        // Unlocking shows the cancel overlay; locking hides it.
        if (!locked) {
            CancelOverlay.showCancelOverlay(game, stage, true);
        } else {
            CancelOverlay.hideOverlay();
        }
    }

}
