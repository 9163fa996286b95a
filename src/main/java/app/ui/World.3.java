package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {

    private long lastTick = 0L;
    private SpriteCache spriteCache;
    private int[] cacheIds = new int[0];
    private int cacheCount = 0;
    private boolean[] dirtyFlags = new boolean[0];
    boolean dirty = true;
    private int cachedX = Integer.MIN_VALUE;
    private int cachedY = Integer.MIN_VALUE;
    private int centerX;
    private int centerY;
    private final Array floorSprites = new Array(false, 256);
    private final Array changedTiles = new Array(false, 128);
    private final Array animatedSprites = new Array(false, 128);
    private final Array effectSprites = new Array(false, 128);
    private final Pool spritePool = new TouchStatePool(this);
    private final ObjectMap cache = new ObjectMap();
    private final Array arrayPool = new Array(true, 8);
    private final Map activeMobs = new ConcurrentHashMap();
    private final FrameAnimation2 mapData;
    final Array pathSteps = new Array(false, 16);
    public final ClientGame game;
    public final LayoutConfig player;
    private final SpriteBatch batch;
    final OrthographicCamera camera;
    final Viewport viewport;
    public final Stage stage;
    private final FloatingTextRenderer hud2;
    final PlayerSprite cameraTarget;
    float stateTime = 0.0f;
    private float healthRatio = 1.0f;
    private float energyRatio = 1.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float zoomSpeed = 6.0f;
    private boolean lightingEnabled = false;
    private long lastSync = 0L;
    private final Vector2 cameraTarget2 = new Vector2();
    final Vector2 offset = new Vector2();
    private final Array drawCommands = new Array(false, 128);
    private final Array iconRecords = new Array(false, 128);
    private int drawCount = 0;
    private int iconCount = 0;
    public IntTriple destinationTile = null;
    public String label = null;
    private final FrameAnimation2 cursorOverlay;
    private float arrowAngle = 0.0f;
    private boolean arrowAngleInit = false;
    private float arrowX = 0.0f;
    private float arrowY = 0.0f;
    private boolean arrowsEnabled = true;
    private boolean arrowVisible = false;
    public final List pathTiles = new ArrayList();

    private void drawWorld(float delta) {
        viewport.apply(false);
        batch.setProjectionMatrix(camera.combined);
        float camX = camera.position.x;
        float camY = camera.position.y;
        float halfWidth = viewport.getWorldWidth() / 2.0f;
        float halfHeight = viewport.getWorldHeight() / 2.0f;
        float tileSize = player.tileSize;
        // The visible tile range is padded by three tiles on each side. For example, camX 400,
        // half width 320 and tileSize 32 give minX -1 and maxX 26.
        int minX = MathUtils.floor((camX - halfWidth) / tileSize) - 3;
        int maxX = MathUtils.ceil((camX + halfWidth) / tileSize) + 3;
        int minY = MathUtils.floor((camY - halfHeight) / tileSize) - 3;
        int maxY = MathUtils.ceil((camY + halfHeight) / tileSize) + 3;
        int posZ = this.player.posZ;
        Assets.tileLoaderInstance.setRenderMode(posZ == 7 ? 2604 : 2605);
        // The static tile cache is rebuilt when marked dirty or when the view moved two or more tiles
        boolean shouldRebuild;
        // The web client measures movement from the player's tile, and every other client measures
        // it from centerX/centerY. The rebuild adds one more tile of margin on each side.
        if (player.webClient && Assets.clientMapInstance != null) {
            shouldRebuild = dirty || Math.abs(player.posX - cachedX) >= 2 || Math.abs(player.posY - cachedY) >= 2;
        } else {
            shouldRebuild = dirty || Math.abs(centerX - cachedX) >= 2 || Math.abs(centerY - cachedY) >= 2;
        }
        if (shouldRebuild) {
            rebuildCache(minX - 1, maxX + 1, minY - 1, maxY + 1, posZ, tileSize);
        }
        // The GL_BLEND state is enabled here, and again after every SpriteBatch.end() below,
        // because ending a SpriteBatch turns blending off and the cache draws that follow need it
        // on.
        Gdx.gl.glEnable(3042);
        Gdx.gl.glBlendFunc(770, 771);
        spriteCache.setProjectionMatrix(camera.combined);
        batch.setProjectionMatrix(camera.combined);
        drawCount = 0;
        iconCount = 0;
        // Changed tiles are only recorded as draw commands at this point. They are drawn after the
        // trails and renderVisible, so they appear above both. Command objects are reused across
        // frames, and entries past drawCount are left over from earlier frames and are ignored.
        for (int idx = 0; idx < changedTiles.size; idx++) {
            PendingMove pending = (PendingMove) changedTiles.get(idx);
            if (drawCount >= drawCommands.size) {
                drawCommands.add(new SpriteFrame());
            }
            SpriteFrame frame = (SpriteFrame) drawCommands.get(drawCount++);
            // With useShading on, the frame at time 0 is used, so animated tiles appear still.
            TextureRegion region = pending.animation.isAnimated() && !player.useShading
                ? pending.animation.getRegion(stateTime, pending.x, pending.y)
                : pending.animation.getRegion(0.0f, pending.x, pending.y);
            Vector2 drawOffset = pending.animation.getOffset(stateTime, pending.x, pending.y);
            frame.region = region;
            frame.x = pending.x + drawOffset.x;
            // A negative height flips the region vertically, so y is raised by the region height
            // to keep the image on the same rows. For example, y 64 with height 32 draws from 96
            // down to 64.
            frame.y = pending.y + drawOffset.y + (float)region.getRegionHeight();
            frame.width = (float)region.getRegionWidth();
            frame.height = (float) -region.getRegionHeight();
        }
        if (this.player.showTooltips) {
            for (int idx = 0; idx < animatedSprites.size; idx++) {
                PendingMove pending = (PendingMove) animatedSprites.get(idx);
                PlainAnimation light = Assets.lightLoaderInstance.getAnimation(pending.animation.lightId);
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
        // The flag array only ever grows. Only the first cacheCount entries are cleared and read,
        // so older entries past that point do not matter.
        if (cacheCount > dirtyFlags.length) {
            dirtyFlags = new boolean[cacheCount];
        }
        for (int idx = 0; idx < cacheCount; idx++) {
            dirtyFlags[idx] = false;
        }
        for (int idx = 0; idx < floorSprites.size; idx++) {
            int frameIdx = ((PendingMove) floorSprites.get(idx)).frameIndex;
            // A floor sprite whose frameIndex is negative or not below cacheCount marks no block
            // and is never drawn in this pass.
            if (frameIdx >= 0 && frameIdx < cacheCount) {
                dirtyFlags[frameIdx] = true;
            }
        }
        // Each cache block is drawn before the floor sprites that belong to it, so those sprites
        // sit above their own block but under any later block. The batch is opened and closed per
        // block because a SpriteCache and a SpriteBatch cannot be drawing at the same time.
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
                Gdx.gl.glEnable(3042);
            }
        }
        batch.begin();
        for (int idx = 0; idx < effectSprites.size; idx++) {
            TouchState touch = (TouchState) effectSprites.get(idx);
            TextureRegion region = touch.target.isAnimated()
                ? touch.target.getFrame(stateTime)
                : touch.target.getFrame(0.0f);
            float baseX = touch.x;
            float baseY = touch.y;
            // touch.x/y already include the frame-0 offset, so only the change since frame 0 is
            // added.
            if (touch.target.isAnimated()) {
                Vector2 drawOffset = touch.target.getOffset(stateTime);
                Vector2 baseOffset = touch.target.getOffset(0.0f);
                baseX += drawOffset.x - baseOffset.x;
                baseY += drawOffset.y - baseOffset.y;
            }
            // The height is passed as touch.alpha and the y origin is lowered by the same amount,
            // so the sprite's top edge lies at baseY.
            batch.draw(region, baseX, baseY - touch.alpha, touch.scale, touch.alpha);
            PlainAnimation light;
            // Only light levels above 2 get a light sprite, and it is placed at
            // touch.width/touch.height.
            if (this.player.showTooltips && touch.target.lightLevel > 2 && 
                (light = Assets.lightLoaderInstance.getAnimation(touch.target.lightLevel)) != null) {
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
            // The list is walked backwards so that removeIndex does not skip entries. An entry
            // expires once the time since holder.weight reaches holder.sum().
            for (int idx = list.size - 1; idx >= 0; idx--) {
                FloatSumHolder holder = (FloatSumHolder) list.get(idx);
                float elapsed;
                if ((elapsed = stateTime - holder.weight) >= holder.sum()) {
                    list.removeIndex(idx);
                } else {
                    TextureRegion region = holder.values.getRegion(elapsed);
                    Vector2 drawOffset = holder.values.getOffset(elapsed);
                    float drawX = (float)key.x * tileSize + drawOffset.x;
                    float drawY = (float)key.y * tileSize + drawOffset.y;
                    batch.draw(region, drawX, drawY + (float)region.getRegionHeight(),
                        (float)region.getRegionWidth(),
                        (float) -region.getRegionHeight());
                }
            }
            // Emptied lists are removed through the iterator, then cleared and returned to
            // arrayPool for reuse.
            if (list.isEmpty()) {
                entries.remove();
                list.clear();
                arrayPool.add(list);
            }
        }
        if (player.showTooltips) {
            // The flush makes sure earlier sprites keep normal alpha blending before the blend
            // function switches to additive (SRC_ALPHA, ONE) for the lights. The color and the
            // normal blend function are restored afterwards.
            batch.flush();
            Gdx.gl.glEnable(3042);
            batch.setBlendFunction(770, 1);
            for (SpriteData effect : (List<SpriteData>)BattleUnitView.effectQueue) {
                SpriteData data;
                // Effects are culled in world units against the padded tile range, with positionY
                // used as the horizontal axis and positionZ as the vertical one.
                if (!((data = effect).positionY < minX * tileSize) &&
                    !(data.positionY > maxX * tileSize) &&
                    !(data.positionZ < minY * tileSize) &&
                    !(data.positionZ > maxY * tileSize)) {
                    TextureRegion region = data.entity.getRegion(stateTime);
                    batch.setColor(data.tint);
                    batch.draw(region, data.positionY, data.positionZ);
                }
            }
            for (int idx = 0; idx < iconCount; idx++) {
                TintedSprite tinted;
                TextureRegion region = (tinted = (TintedSprite) iconRecords.get(idx)).sprite.getFrame(stateTime);
                Vector2 drawOffset = tinted.sprite.getOffset(stateTime);
                // Light icons store a tile centre, so half a tile is subtracted to get back to the
                // corner before the sprite offset is applied.
                float drawX = tinted.x - tileSize / 2.0f + drawOffset.x;
                float drawY = tinted.y - tileSize / 2.0f + drawOffset.y;
                batch.setColor(tinted.tint);
                batch.draw(region, drawX, drawY);
            }
            batch.setColor(Color.WHITE);
            batch.flush();
            batch.setBlendFunction(770, 771);
        }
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
                    // Each marker is centred in its tile. For example, tileSize 32 with a 16-wide
                    // marker gives an inset of 8.
                    float drawX = (float)tile.x * tileSize + (tileSize - markerW) / 2.0f;
                    float drawY = (float)tile.y * tileSize + (tileSize - markerH) / 2.0f;
                    batch.draw(markerRegion, drawX, drawY + markerH, markerW, -markerH);
                }
            }
        }
        // The arrow is shown only while the path markers are hidden. Clearing arrowAngleInit makes
        // the arrow snap to the right direction the next time it appears, rather than rotating
        // into place.
        if (arrowOn && !arrowVisible) {
            drawArrow(delta, tileSize);
        } else {
            arrowAngleInit = false;
        }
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
        if ((offGrid = savedX != (float)roundX || savedY != (float)roundY)) {
            camera.position.set((float)roundX, (float)roundY, savedZ);
            camera.update();
        }
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        // activeMobs is a ConcurrentHashMap, so this iteration tolerates changes made while it
        // runs, and null values and null positions are skipped.
        for (BattleUnitView unit : (Collection<BattleUnitView>)activeMobs.values()) {
            IntTriple pos;
            BattleUnitView unitCopy;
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
        if (!isBusy() && player.soundOn) {
            cameraTarget2.set(
                cameraTarget.screenX + player.tileSize / 2.0f,
                cameraTarget.screenY + player.tileSize / 2.0f);
            HealthBarRenderer.getInstance().dim = lightingEnabled;
            // The bars ease toward their target ratios. With zoomSpeed 6 at 60 fps the blend is
            // 0.1, closing a tenth of the gap each frame, and a gap under 0.002 snaps so the value
            // settles exactly.
            float blend = MathUtils.clamp(zoomSpeed * delta, 0.0f, 1.0f);
            scaleX = MathUtils.lerp(scaleX, healthRatio, blend);
            scaleY = MathUtils.lerp(scaleY, energyRatio, blend);
            if (Math.abs(scaleX - healthRatio) < 0.002f) {
                scaleX = healthRatio;
            }
            if (Math.abs(scaleY - energyRatio) < 0.002f) {
                scaleY = energyRatio;
            }
            // The batch is flushed before the projection matrix is set, so sprites already queued
            // keep the matrix they were drawn with.
            batch.flush();
            batch.setProjectionMatrix(camera.combined);
            HealthBarRenderer.getInstance().draw(batch, cameraTarget2, 
                player.tileSize, scaleX, scaleY, player);
        }
        batch.end();
    }

    private void drawArrow(float delta, float tileSize) {
        int posX = player.posX;
        int posY = player.posY;
        int destX = destinationTile.x;
        int destY = destinationTile.y;
        float dx = (float)(destX - posX);
        float dy = (float)(destY - posY);
        // When the player stands on the destination, nothing is drawn and the arrow keeps its last
        // angle and position.
        if (dx == 0.0f && dy == 0.0f) {
            return;
        }
        float angle = (float)Math.toDegrees(Math.atan2(dy, dx));
        // On the first frame the arrow jumps straight to the target angle and sits 1.2 tiles out
        // from the player's centre.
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
            float step = normalizeAngle(angle - arrowAngle);
            // Turning is capped at 360 degrees per second. At delta 0.016 that is about 5.8
            // degrees this frame.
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
            // If the tip point is more than 0.6 tile away, the arrow jumps to it. Otherwise it
            // eases in with a blend of 15 × delta, which is 0.25 at 60 fps.
            if (distSq > limit * limit) {
                arrowX = tipX;
                arrowY = tipY;
            } else {
                float blend = MathUtils.clamp(15.0f * delta, 0.0f, 1.0f);
                arrowX += (tipX - arrowX) * blend;
                arrowY += (tipY - arrowY) * blend;
            }
        }

        // The arrow is half a tile square and rotates about its own centre.
        float armW = player.tileSize * 0.5f;
        float armH = player.tileSize * 0.5f;
        float halfW = armW / 2.0f;
        float halfH = armH / 2.0f;
        float originLeft = arrowX - halfW;
        float originTop = arrowY - halfH;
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

    private void drawTrails(float tileSize) {
        // The trail list is walked backwards so that removed steps do not shift entries still to
        // be visited. A step is dropped once its age passes the animation's total duration.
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

    @Override
    public final void dispose() {
        game.hooks.onStart();
        batch.dispose();
        stage.dispose();
        // spriteCache is null until the first cache rebuild.
        if (spriteCache != null) {
            spriteCache.dispose();
        }
    }
}
