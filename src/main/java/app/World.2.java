package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Game screen: listener callbacks that update units, chat and status, the per-frame
// drawing of visible units and the camera layout.
public final class World extends ScreenAdapter
        implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {

    final PathFinder pathFinder;
    private byte lastRepeatCode = (byte) 0xFF;
    private boolean[] toggleStates = new boolean[0];
    /** Set when the view has to be laid out and drawn again. */
    boolean dirty = true;
    /** Unit ids grouped by packed tile position. */
    private final LongMap<IntArray> cellBuckets = new LongMap<>();
  
    private final Pool<IntArray> entryPool = new IntArrayPool(this);

    private final Array animatedSprites = new Array(false, 128);
    private final Array pendingSprites = new Array(false, 128);
    private final Pool nodePool = new NodePool(this);

  
    /** Units by id. */
    private final Map<Integer, BattleUnitView> activeMobs = new ConcurrentHashMap<>();
    /** Records of units with a pending move, drawn first. */
    private final Array<SpawnRecord> effects2 = new Array<>(false, 256, SpawnRecord.class);
    /** Records of the other visible units. */
    private final Array<SpawnRecord> backEntities = new Array<>(false, 256, SpawnRecord.class);
    private final Array<SpawnRecord> despawnList = new Array<>(false, 512, SpawnRecord.class);

    final ChatState connection;

    public final LayoutConfig player;

    private final SpriteBatch batch;
    /** Where my camera sees the battlefield. */
    final OrthographicCamera camera;
    private final OrthographicCamera uiCamera = new OrthographicCamera();
    public final DepotWindow hud;
    /** Managing how much we see of the world. Base size for the camera. */
    final Viewport viewport;
    public final Stage stage;
    final boolean autoWalkAllowed;
    /** How much the world moves relative to the camera, in tiles. Shift this to change our view. */
    private float cameraFollowRatio = -2.0f, cameraFollowRatioY = 0f;
    final PlayerView cameraTarget;
    float actionCooldown = 0.0f;
    boolean moving = false;
    private float cameraX;
    private float cameraY;
    private float anchorX;
    private float anchorY;

    private java.util.Map floorTiles = null;

    private Table hudTable;

    private final ConcurrentHashMap<Integer, Long> creatureLastSeen = new ConcurrentHashMap<>();
    /** Per unit: time until which a move is pending. */
    private final ConcurrentHashMap<Integer, Long> creatureMoveUntil = new ConcurrentHashMap<>();
    private final ConcurrentHashMap creatureOverrides = new ConcurrentHashMap<>();
  
    /**
     * Time the last active period ended; used as the tie-break against unit timestamps.
     */
    private long lastSync = 0;
    private long activeUntil = 0;
    private boolean wasActive = false;
    /**
     * Time the player stopped being active; used as the player's age in shared tiles.
     */
    private long lastChangeTime = 0;
    private boolean lastForced = false;
    /**
     * Seconds until the buckets are rebuilt again.
     */
    private float updateCooldown = 0f;
    private final Array drawCommands = new Array<>(false, 128);

    
    public String label = null;

    
  @Override
  public final void onObjectRemoved(int attackId, int direction) {
    // Start a hit animation on the unit unless one is already running.
    BattleUnitView mob;
    if ((mob = activeMobs.get(attackId)) != null) {
      // Nothing to do while a hit is already playing or the unit is moving.
      if (mob.hitActive || mob.moving) return;
      int animFrame;
      // Only frames 10 to 13 are kept as given; any other direction plays frame 1.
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
      MobDefinition def;
      MobAnimation anim;
      // For these unit types the duration comes from the mob definition. Otherwise it comes from
      // the first of helm, armor, weapon and shield whose clip has this frame. If nothing matches,
      // 0.4 s is used.
      mob.hitDuration = UiHelper.isGlConstant(mob.unitTypeId)
          ? (((def = Assets.mobLoaderInstance.getDefinition(e.unitTypeId)) != null
              && (anim = (MobAnimation) def.animations.get(f)) != null)
              ? anim.duration
              : 0.4f)
          : (e.helmAnim != null
              && e.helmAnim.frameIndexMap.containsKey(f))
              ? ((AnimClip) e.helmAnim.frameIndexMap.get(f)).totalDuration
              : (e.armorAnim != null
                  && e.armorAnim.frameIndexMap.containsKey(f))
                  ? ((AnimClip) e.armorAnim.frameIndexMap.get(f)).totalDuration
                  : (e.weaponAnim != null
                      && e.weaponAnim.frameIndexMap.containsKey(f))
                      ? ((AnimClip) e.weaponAnim.frameIndexMap.get(f))
                          .totalDuration
                      : (e.shieldAnim != null
                          && e.shieldAnim
                          .frameIndexMap.containsKey(f))
                          ? ((AnimClip) e.shieldAnim
                          .frameIndexMap
                          .get(f)).totalDuration
                          : 0.4f;
    }
  }

  // I get a chat message from an entity so I show it above their head.
  @Override
  public final void onNotice(int entityId, String message) {
    // Posted with postRunnable so the change is applied on the render thread. Units that are
    // missing or not visible are ignored.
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
    Gdx.app.postRunnable(() -> {
      if (senderName.startsWith("[Global] ")) {
        // "[Global] " is 9 characters, so this leaves the bare name. The speech bubble still gets
        // the full prefixed name.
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
      hud.addLocalMessage(player.lastServer + ": " + message);
      cameraTarget.setSpeech(player.lastServer, message, 0);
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
    float maxMp = MathUtils.clamp(mp / 100f, 0f, 1f);
    Gdx.app.postRunnable(() -> {
      BattleUnitView e;
      if ((e = activeMobs.get(
          entityId)) != null) {
        e.hpRatio = MathUtils.clamp(maxMp, 0f, 1f);
        e.mpRatio = MathUtils.clamp(maxHp, 0f, 1f);
        e.showMpBar = true;
        e.showHpBar = false;
      }
    });
  }

  // Simple HP bar for a mob. Clamped to 0-1 and only shows HP.
  @Override
  public final void onUpdatePair(int entityId, int mp) {
    float maxMp = MathUtils.clamp(mp / 100f, 0f, 1f);
    Gdx.app.postRunnable(() -> {
      BattleUnitView e;
      if ((e = activeMobs.get(
          entityId)) != null) {
        // The single value is written to hpRatio, and only the HP bar is shown.
        e.hpRatio = MathUtils.clamp(maxMp, 0f, 1f);
        e.showHpBar = true;
        e.showMpBar = false;
      }
    });
  }

  @Override
  public final void onUpdateQuad(int entityId, int hp, int energy, int level) {
    final BattleUnitView E;
    // The unit is looked up on the calling thread and then updated in the posted runnable. A unit
    // removed in between is still written to.
    if ((E = activeMobs.get(
        entityId)) != null) {
      Gdx.app.postRunnable(() -> {
        float en = energy / 100f;
        float h = hp / 100f;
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
    float ts = player.tileSize;
    long now = TimeUtils.millis();

    boolean active = moving;
    if (actionCooldown > 0) {
      active = true;
    }
    if (active) {
      activeUntil = now + 140L;
    }
    // The freeze lasts 140 ms past the last move or cooldown. When it ends, lastSync records that
    // moment for the draw-order tie-break.
    boolean freeze = active || now < activeUntil;

    if (!freeze && wasActive) {
      lastSync = now;
    }
    if (lastSync == 0)
      lastSync = now;
    wasActive = freeze;
    updateCooldown -= delta;
    // Buckets are rebuilt at most every 0.1 s rather than every frame.
    if (updateCooldown <= 0f) {
      updateCooldown = 0.1f;
      updateEntityBuckets(now, active);
    }

    // Drop pending moves that have expired.
    for (java.util.Map.Entry<Integer, Long> en : creatureMoveUntil.entrySet()) {
      Long until;
      if ((until = en.getValue()) != null && until > now)
        continue;
      int mid = en.getKey();
      creatureMoveUntil.remove(mid);
      creatureOverrides.remove(mid);
    }

    // Records from the last frame go back to the pool before the lists are refilled.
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
      // The view bounds are inclusive on both ends.
      if (mx < vMinX || mx > vMaxX || my < vMinY || my > vMaxY)
        continue;

      float ox = mc.x * ts;
      float oy = mc.y * ts;

      boolean isBackgroundGlow = ((Long) creatureMoveUntil.getOrDefault(id, 0L)).longValue() > now;
      // Units never seen default to now, which sorts them last in timestamp ties.
      long stamp = (Long) creatureLastSeen.getOrDefault(id, now);
      SpawnRecord sr = obtainNode();
      sr.x = ox;
      sr.y = oy;
      sr.attackId = id;
      sr.timestamp = stamp;
      sr.unit = mob;
      (isBackgroundGlow ? normal : back).add(sr);
    }

    normal.sort(highlightOrder);
    back.sort(normalOrder);

    for (int i = 0; i < normal.size; i++) {
      normal.get(i).unit.updateAndDraw(batch, player, delta);
    }

    float selfX = player.posX * ts;
    float selfY = player.posY * ts;

    // While active, the player is drawn before all other units.
    if (freeze) {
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

      if (!indoorsDrawn) {
        // The player goes in front of the first unit that compares greater by y, then x, then
        // timestamp against lastSync. This only works while back stays in ascending order by those
        // same keys.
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
    if (!active && lastForced) {
      lastChangeTime = now;
    }
    if (lastChangeTime == 0)
      lastChangeTime = now;
    lastForced = active;
    // The shadow and icon flags are cleared first so only this pass's winners show them.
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

    String selfName = player.lastServer;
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
      // -2 means no winner; -1 stands for the player. The strict less-than keeps the first entry
      // on a tie, and the player is always added first, so the player wins ties.
      int keep = -2;
      for (int i = 0; i < ids.size; i++) {
        int id = ids.get(i);
        // Missing last-seen times count as now, the newest possible, so those units rarely win.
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

  @Override
  public final void resize(int width, int height) {
    // A zero size cannot be laid out; it would also divide by zero in minDim below.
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

      float minDim = Math.min(width, height);
      // The shorter side always shows hTiles tiles. Example: 1920x1080, hTiles 8, ts 32 gives
      // minDim 1080, wWorld about 455 and hWorld 256, which is 8 tiles high.
      float wWorld = (width / minDim) * hTiles * ts;
      float hWorld = wWorld * ((float) height / width);

      cameraFollowRatioY = -0.5f;
      // Player offsets mirror the camera ratios, so the player is drawn where the camera shift
      // places it.
      cameraTarget.offsetY = -cameraFollowRatioY;
      // Shift the camera sideways by the HUD spacing.
      float stretch = ((DesktopLayout) hud).getSpacing();
      // Half a tile left of center, minus half the HUD spacing converted from screen pixels to
      // tiles, then snapped to whole pixels. Example with ts 32 and a raw -0.8: round(-25.6) is
      // -26, giving -0.8125 tiles.
      cameraFollowRatio = MathUtils.round((-0.5f - (stretch / (width / wWorld) / ts / 2f))
          * ts) / ts;
      cameraTarget.offsetX = -cameraFollowRatio;
      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.fill);
      viewport.setWorldSize(wWorld, hWorld);
      // true re-centers the camera. updateCameraPosition then moves it back onto the player.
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

      ResizablePanel layout = (ResizablePanel) hud;
      // In landscape the player sits half a tile down; in portrait the HUD spacing shifts it.
      if (width >= height) {
        cameraFollowRatioY = -0.5f;
      } else {
        float stretch = layout.getSpacing(width, height);
        cameraFollowRatioY = MathUtils.round((-0.5f - (stretch / (width / wWorld) / ts / 2f)) * ts) / ts;
      }

      cameraTarget.offsetY = -cameraFollowRatioY;

      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.fill);

      viewport.setWorldSize(wWorld, hWorld);
      viewport.update(width, height, true);
      updateCameraPosition();
    } else {
      float wWorld = (player.tilesWide - 2) * player.tileSize;
      float hWorld = (player.tilesHigh - 2) * player.tileSize;
      if (viewport instanceof ScalingViewport)
        ((ScalingViewport) viewport).setScaling(Scaling.none);
      viewport.setWorldSize(wWorld, hWorld);
      viewport.update(width, height, true);
      int logicalPanelWidth = 3 * player.tileSize + 4;
      int m = logicalPanelWidth;
      int existingScreenX = viewport.getScreenX();
      // Setting screenX must come after update(), which recomputes it. It shifts the view left by
      // half of 3 tiles plus 4 px; with tileSize 32 that is 50 px.
      viewport.setScreenX(existingScreenX - (m / 2));
    }

    if (autoWalkAllowed) {
      if (stage.getViewport() instanceof ScalingViewport)
        ((ScalingViewport) stage.getViewport()).setScaling(Scaling.fill);
      // The stage world equals the screen size, so UI units are pixels. The HUD table is pushed
      // down by 29% of the height.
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
    if (autoWalkAllowed && player.reloadMapOnResize) {
      // The client map is created only when absent, then tiles are reloaded around the player.
      if (Assets.clientMapInstance == null) {
        Assets.reloadClientMap(player);
      }
      reloadAround(player.posX, player.posY, player.posZ);
    }

    resetPlayer();
    // Called again after resetPlayer so the camera uses the position resetPlayer leaves.
    updateCameraPosition();

    dirty = true;
  }

  // This moves the game camera to center on the player.
  private void updateCameraPosition() {
    if (player == null)
      return;

    float ts = player.tileSize;
    int px = player.posX;
    int py = player.posY;
    float rawX = px * ts;
    float rawY = py * ts;

    // Shift the camera by the offset so the player sits where the layout wants.
    float xMove = cameraFollowRatio * ts;
    float yMove = cameraFollowRatioY * ts;
    // A ratio of -2 puts the camera 2 tiles right of the player, so the player appears 2 tiles
    // left of center.
    camera.position.set(rawX - xMove, rawY - yMove, 0f);
    camera.update();
    cameraX = camera.position.x;
    cameraY = camera.position.y;
  }
}
