package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {
    private final Array effects = new Array(false, 16);
    private long lastTickTime = 0L;
    private SpriteCache spriteCache;
    /**
     * Only the first cacheCount entries of cacheIds and dirtyFlags are meaningful. The arrays can
     * be longer than that.
     */
    private int[] cacheIds = new int[0];
    private int cacheCount = 0;
    private boolean[] dirtyFlags = new boolean[0];
    /**
     * Starts true so the first frame builds the cache before cachedX/cachedY hold a real position.
     */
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
    private ChunkIndex[][] cells;
    private final ObjectMap cache = new ObjectMap();
    private final Array arrayPool = new Array(true, 8);
    private final Map activeMobs = new ConcurrentHashMap();
    public final LayoutConfig player;
    private final SpriteBatch batch;
    final OrthographicCamera camera;
    public final DepotWindow hud;
    final Viewport viewport;
    final boolean autoWalkAllowed;
    boolean autoWalking = false;
    byte autoDirection = 102;
    private final FloatingTextRenderer floatingTextRenderer;
    final PlayerSprite cameraTarget;
    float stateTime = 0.0F;
    private float menuY;
    private float menuWidth;
    IntTriple hoverTile = null;
    private Table hudTable;
    private float healthRatio = 1.0F;
    private float energyRatio = 1.0F;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float zoomSpeed = 6.0F;
    private boolean lightingEnabled = false;
    private final ConcurrentHashMap creatureOverrides = new ConcurrentHashMap();
    private long lastSync = 0L;
    private final Vector2 healthBarAnchor = new Vector2();
    final Vector2 offset = new Vector2();
    private final Array drawCommands = new Array(false, 128);
    private final Array iconRecords = new Array(false, 128);
    private int drawCount = 0;
    private int iconCount = 0;
    public IntTriple destinationTile = null;
    public String label = null;
    private final FrameAnimation2 cursorOverlay;
    private float arrowAngle = 0.0F;
    private boolean arrowAngleInit = false;
    private float arrowX = 0.0F;
    private float arrowY = 0.0F;
    private boolean arrowsEnabled = true;
    private boolean arrowVisible = false;
    public final List pathTiles = new ArrayList();

    private void renderWorld(float delta) {
        this.viewport.apply(false);
        float camX = this.camera.position.x;
        float camY = this.camera.position.y;
        float halfW = this.viewport.getWorldWidth() / 2.0F;
        float halfH = this.viewport.getWorldHeight() / 2.0F;
        float tile = this.player.tileSize;
        // Visible tile range padded by two tiles on each side. Example: camX 320, halfW 160, tile
        // 32 gives minX floor(5) - 2 = 3 and maxX ceil(15) + 2 = 17.
        int minX = MathUtils.floor((camX - halfW) / tile) - 2;
        int maxX = MathUtils.ceil((camX + halfW) / tile) + 2;
        int minY = MathUtils.floor((camY - halfH) / tile) - 2;
        int maxY = MathUtils.ceil((camY + halfH) / tile) + 2;
        int zLevel = this.player.posZ;
        Assets.tileLoaderInstance.prepare(zLevel == 7 ? 2604 : 2605);
        // Rebuild the static tile cache once the view has moved two or more tiles.
        int rebuild;
        if (this.player.webClient && Assets.clientMapInstance != null) {
            // The web client with a client map measures movement from the player's tile. Otherwise
            // centerX/centerY is used. A move of two or more tiles on either axis, or the dirty
            // flag, forces a rebuild.
            rebuild = !this.dirty && Math.abs(this.player.posX - this.cachedX) < 2 && Math.abs(this.player.posY - this.cachedY) < 2 ? 0 : 1;
        } else {
            rebuild = !this.dirty && Math.abs(this.centerX - this.cachedX) < 2 && Math.abs(this.centerY - this.cachedY) < 2 ? 0 : 1;
        }
        if (rebuild != 0) {
            // The cache covers one tile beyond the two-tile view margin. Shifts smaller than two
            // tiles between rebuilds therefore stay inside already-cached tiles.
            this.rebuildCache(minX - 1, maxX + 1, minY - 1, maxY + 1, zLevel, tile);
        }
        Gdx.gl.glEnable(3042);
        Gdx.gl.glBlendFunc(770, 771);
        this.spriteCache.setProjectionMatrix(this.camera.combined);
        this.batch.setProjectionMatrix(this.camera.combined);
        // drawCommands and iconRecords are reused across frames and never shrink. The counts say
        // how many leading entries belong to this frame, and anything past them is stale.
        this.drawCount = 0;
        this.iconCount = 0;
        for (int i = 0; i < this.changedTiles.size; ++i) {
            PendingMove gp = (PendingMove)this.changedTiles.get(i);
            if (this.drawCount >= this.drawCommands.size) {
                this.drawCommands.add(new SpriteFrame());
            }

            SpriteFrame gr = (SpriteFrame)this.drawCommands.get(this.drawCount++);
            // With animations paused, the frame at time 0 is shown instead of the current one.
            TextureRegion region = gp.animation.isAnimated() && !this.player.animationsPaused ? gp.animation.regionAt(this.stateTime, (float)gp.x, (float)gp.y) : gp.animation.regionAt(0.0F, (float)gp.x, (float)gp.y);
            Vector2 vector = gp.animation.offsetAt(this.stateTime, (float)gp.x, (float)gp.y);
            gr.region = region;
            gr.x = (float)gp.x + vector.x;
            // A region drawn at y + height with a negative height is flipped vertically but still
            // covers rows gp.y to gp.y + height.
            gr.y = (float)gp.y + vector.y + (float)region.getRegionHeight();
            gr.width = (float)region.getRegionWidth();
            gr.height = (float)(-region.getRegionHeight());
        }

        if (this.player.showTooltips) {
            for (int i = 0; i < this.animatedSprites.size; ++i) {
                PendingMove gp = (PendingMove)this.animatedSprites.get(i);
                PlainAnimation anim;
                if ((anim = Assets.lightLoaderInstance.lookup(gp.animation.lightId)) != null) {
                    if (this.iconCount >= this.iconRecords.size) {
                        this.iconRecords.add(new TintedSprite());
                    }

                    TintedSprite gt;
                    (gt = (TintedSprite)this.iconRecords.get(this.iconCount++)).sprite = anim;
                    gt.tint = gp.animation.lightColor;
                    gt.x = (float)gp.x + tile / 2.0F;
                    gt.y = (float)gp.y + tile / 2.0F;
                }
            }
        }

        // dirtyFlags only ever grows. Because it can be longer than cacheCount, only the leading
        // cacheCount flags are cleared and read.
        if (this.cacheCount > this.dirtyFlags.length) {
            this.dirtyFlags = new boolean[this.cacheCount];
        }

        int i;
        for (i = 0; i < this.cacheCount; ++i) {
            this.dirtyFlags[i] = false;
        }

        for (i = 0; i < this.floorSprites.size; ++i) {
            int frameIndex;
            // A frameIndex outside 0..cacheCount-1, including a negative one, marks no chunk, and
            // that sprite is not drawn in the chunk loop.
            if ((frameIndex = ((PendingMove)this.floorSprites.get(i)).frameIndex) >= 0 && frameIndex < this.cacheCount) {
                this.dirtyFlags[frameIndex] = true;
            }
        }

        // Each cached chunk is drawn, and then the floor sprites tagged with that chunk's index
        // are drawn straight after it. Each sprite therefore sits above its own chunk and below
        // every later chunk. Drawing all floor sprites after the loop would change that layering.
        for (i = 0; i < this.cacheCount; ++i) {
            this.spriteCache.begin();
            this.spriteCache.draw(this.cacheIds[i]);
            this.spriteCache.end();
            if (this.dirtyFlags[i]) {
                this.batch.begin();

                for (int i2 = 0; i2 < this.floorSprites.size; ++i2) {
                    PendingMove gp;
                    if ((gp = (PendingMove)this.floorSprites.get(i2)).frameIndex == i) {
                        TextureRegion region = gp.animation.regionAt(this.stateTime, (float)gp.x, (float)gp.y);
                        Vector2 vector = gp.animation.offsetAt(this.stateTime, (float)gp.x, (float)gp.y);
                        this.batch.draw(region, (float)gp.x + vector.x, (float)gp.y + vector.y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
                    }
                }

                this.batch.end();
                // SpriteBatch.end() turns GL blending off, so blending is switched back on before
                // the next SpriteCache draw, which relies on it.
                Gdx.gl.glEnable(3042);
            }
        }

        this.batch.begin();

        for (i = 0; i < this.effectSprites.size; ++i) {
            TouchState go;
            // The offset difference against frame 0 keeps go.x/go.y as the rest position while the
            // animation moves the sprite. go.scale and go.alpha are passed as width and height.
            TextureRegion region = (go = (TouchState)this.effectSprites.get(i)).target.hasAnimation() ? go.target.frame(this.stateTime) : go.target.frame(0.0F);
            float px = go.x;
            float py = go.y;
            if (go.target.hasAnimation()) {
                Vector2 vector = go.target.frameOffset(this.stateTime);
                Vector2 vector1 = go.target.frameOffset(0.0F);
                px += vector.x - vector1.x;
                py += vector.y - vector1.y;
            }

            this.batch.draw(region, px, py - go.alpha, go.scale, go.alpha);
            PlainAnimation anim;
            if (this.player.showTooltips && go.target.lightId > 2 && (anim = Assets.lightLoaderInstance.lookup(go.target.lightId)) != null) {
                if (this.iconCount >= this.iconRecords.size) {
                    this.iconRecords.add(new TintedSprite());
                }

                TintedSprite gt;
                (gt = (TintedSprite)this.iconRecords.get(this.iconCount++)).sprite = anim;
                gt.tint = go.target.lightColor;
                // go.width/go.height are stored as the light's centre. The icon pass later
                // subtracts half a tile, the same as for the tile-centred lights above.
                gt.x = go.width;
                gt.y = go.height;
            }
        }

        // Order sets layering: trails, then visible content, then the deferred changed-tile
        // frames, so the changed tiles end up on top.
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

            // Walks backwards so removeIndex does not skip the next entry. An entry expires once
            // its elapsed time reaches its summed duration.
            for(i = (list = (Array)entry.value).size - 1; i >= 0; --i) {
                FloatSumHolder gs;
                float elapsed;
                if ((elapsed = this.stateTime - (gs = (FloatSumHolder)list.get(i)).weight) >= gs.sum()) {
                    list.removeIndex(i);
                } else {
                    TextureRegion region = gs.values.regionFor(elapsed);
                    Vector2 vector = gs.values.offsetFor(elapsed);
                    // Positions are rounded to whole pixels before drawing.
                    float sx = (float)MathUtils.round((float)coord.x * tile + vector.x);
                    float sy = (float)MathUtils.round((float)coord.y * tile + vector.y);
                    this.batch.draw(region, sx, sy + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
                }
            }

            // Empty lists are removed from the map through the iterator, cleared, and returned to
            // arrayPool for reuse.
            if (list.isEmpty()) {
                it.remove();
                list.clear();
                this.arrayPool.add(list);
            }
        }

        // Walks backwards for removal. Progress runs from 0 to 1 along start + delta. At progress
        // 0.25 with deltaX 40, the x offset is 10.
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
        if (this.player.showTooltips) {
            // The flush commits everything drawn so far with normal blending before the switch to
            // additive blending (source alpha, one) for lights.
            this.batch.flush();
            Gdx.gl.glEnable(3042);
            this.batch.setBlendFunction(770, 1);
            iter = BattleUnitView.effectQueue.iterator();

            while(iter.hasNext()) {
                SpriteData spriteData;
                SpriteData candidate;
                // positionY is tested as the horizontal coordinate and positionZ as the vertical
                // one, against the padded tile range converted to world units.
                if (!((candidate = spriteData = (SpriteData)iter.next()).positionY < (float)minX * tile) && !(candidate.positionY > (float)maxX * tile) && !(candidate.positionZ < (float)minY * tile) && !(candidate.positionZ > (float)maxY * tile)) {
                    TextureRegion region = candidate.entity.keyFrame(this.stateTime);
                    this.batch.setColor(candidate.tint);
                    this.batch.draw(region, candidate.positionY, candidate.positionZ);
                }
            }

            for(i = 0; i < this.iconCount; ++i) {
                TintedSprite gt;
                TextureRegion region = (gt = (TintedSprite)this.iconRecords.get(i)).sprite.keyFrame(this.stateTime);
                Vector2 vector = gt.sprite.keyFrameOffset(this.stateTime);
                float ix = gt.x - tile / 2.0F + vector.x;
                float iy = gt.y - tile / 2.0F + vector.y;
                this.batch.setColor(gt.tint);
                this.batch.draw(region, ix, iy);
            }

            // Color and blend function are restored after a flush so later draws are not tinted or
            // additive.
            this.batch.setColor(Color.WHITE);
            this.batch.flush();
            this.batch.setBlendFunction(770, 771);
        }

        // The destination marker is shown only on the player's current z level and only if the
        // tile passes isReachable.
        if (this.destinationTile != null && this.destinationTile.z == this.player.posZ && this.isReachable(this.destinationTile) && this.cursorOverlay != null) {
            float tx = (float)this.destinationTile.x * tile;
            float ty = (float)this.destinationTile.y * tile;
            TextureRegion region = this.cursorOverlay.frameAt(this.stateTime);
            Vector2 vector = this.cursorOverlay.offsetAt(this.stateTime);
            this.batch.draw(region, tx + vector.x, ty + vector.y + (float)region.getRegionHeight(), (float)region.getRegionWidth(), (float)(-region.getRegionHeight()));
        }

        // The arrow and path need a destination, a label and arrowsEnabled all at once.
        boolean pathAvailable = this.destinationTile != null && this.label != null;
        if (!this.arrowsEnabled || !pathAvailable) {
            pathAvailable = false;
        }

        if (pathAvailable && this.arrowVisible && !this.pathTiles.isEmpty() && Assets.gotoWalkRegion != null) {
            TextureRegion walkRegion;
            float regionW = (float)(walkRegion = Assets.gotoWalkRegion).getRegionWidth();
            float regionH = (float)walkRegion.getRegionHeight();

            for(i = 0; i < this.pathTiles.size(); ++i) {
                IntTriple bh;
                if (this.isReachable(bh = (IntTriple)this.pathTiles.get(i))) {
                    // Centres the marker in its tile. Tile 32 with a 16-wide region gives an
                    // offset of 8.
                    float f6 = (float)bh.x * tile + (tile - regionW) / 2.0F;
                    float f7 = (float)bh.y * tile + (tile - regionH) / 2.0F;
                    this.batch.draw(walkRegion, f6, f7 + regionH, regionW, -regionH);
                }
            }
        }

        // The direction arrow orbits the player's tile centre at 1.2 tiles. Standing on the
        // destination (dx and dy both 0) draws nothing.
        if (pathAvailable && !this.arrowVisible) {
            int fromX = this.player.posX;
            int fromY = this.player.posY;
            int toX = this.destinationTile.x;
            int toY = this.destinationTile.y;
            float dx = (float)(toX - fromX);
            float dy = (float)(toY - fromY);
            if (dx != 0.0F || dy != 0.0F) {
                float targetAngle = (float)Math.toDegrees(Math.atan2((double)dy, (double)dx));
                // On first show the arrow jumps straight to the target angle instead of rotating
                // from a stale angle.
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
                    // Rotation is limited to 360 degrees per second. At delta 0.016 that is at
                    // most 5.76 degrees per frame.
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
                    // Squared distances avoid a square root. A gap over 0.6 tiles snaps the arrow
                    // to its new spot, and a smaller one is eased in.
                    if (f16 > f17 * f17) {
                        this.arrowX = f12;
                        this.arrowY = f13;
                    } else {
                        // The easing factor is 15 * delta, capped at 1. At delta 0.016 the arrow
                        // closes 24% of the gap per frame.
                        float blend = MathUtils.clamp(15.0F * delta, 0.0F, 1.0F);
                        float prevX = this.arrowX;
                        this.arrowX = prevX + (f12 - prevX) * blend;
                        float prevY = this.arrowY;
                        this.arrowY = prevY + (f13 - prevY) * blend;
                    }
                }

                // The arrow is half a tile square and rotates about its own centre.
                float f7 = this.player.tileSize * 0.5F;
                float f8 = this.player.tileSize * 0.5F;
                float f9 = f7 / 2.0F;
                float f10 = f8 / 2.0F;
                float f11 = this.arrowX - f9;
                float f12 = this.arrowY - f10;
                this.batch.draw(Assets.gotoIndicatorRegion, f11, f12, f9, f10, f7, f8, 1.0F, 1.0F, this.arrowAngle);
            }
        } else {
            // Clearing this makes the next appearance start at the target angle.
            this.arrowAngleInit = false;
        }

        // World units per screen pixel. A 480-unit-wide world on a 960-pixel screen gives 0.5.
        float worldToScreen = this.viewport.getWorldWidth() / (float)this.viewport.getScreenWidth();
        FloatingTextRenderer textRenderer = this.floatingTextRenderer;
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
        // camera.update() runs only when the position actually had a fraction.
        if (snap = cameraX != (float)roundX || cameraY != (float)roundY) {
            this.camera.position.set((float)roundX, (float)roundY, cameraZ);
            this.camera.update();
        }

        // The projection must be reloaded because the camera may have moved since the last batch
        // session.
        this.batch.setProjectionMatrix(this.camera.combined);
        this.batch.begin();
        iter = this.activeMobs.values().iterator();

        BattleUnitView bc;
        IntTriple pos;
        while(iter.hasNext()) {
            // Units outside the padded tile range get no status bars or name label.
            if ((bc = (BattleUnitView)iter.next()) != null && bc.visible && (pos = bc.position) != null && pos.x >= minX && pos.x <= maxX && pos.y >= minY && pos.y <= maxY) {
                SpriteBatch unitBatch = this.batch;
                OrthographicCamera unitCamera = this.camera;
                bc.drawStatusBars(unitBatch, this.player);
                bc.drawNameLabel(this.batch, this.player, worldToScreen);
            }
        }

        this.cameraTarget.drawSpeech(this.batch, this.player, worldToScreen);
        // Restores the exact camera position, so rounding only affects the overlays drawn in
        // between.
        if (snap) {
            this.camera.position.set(cameraX, cameraY, cameraZ);
            this.camera.update();
        }

        if (!this.isBusy() && this.player.soundOn) {
            this.healthBarAnchor.set(this.cameraTarget.screenX + this.player.tileSize / 2.0F, this.cameraTarget.screenY + this.player.tileSize / 2.0F);
            HealthBarRenderer.getInstance().dim = this.lightingEnabled;
            // The bars ease toward their ratios by zoomSpeed * delta. 6 * 0.016 closes about 9.6%
            // of the gap per frame.
            float lerpBlend = MathUtils.clamp(this.zoomSpeed * delta, 0.0F, 1.0F);
            this.scaleX = MathUtils.lerp(this.scaleX, this.healthRatio, lerpBlend);
            this.scaleY = MathUtils.lerp(this.scaleY, this.energyRatio, lerpBlend);
            // Snapping within 0.002 lets the easing finish instead of approaching the ratio
            // forever.
            if (Math.abs(this.scaleX - this.healthRatio) < 0.002F) {
                this.scaleX = this.healthRatio;
            }

            if (Math.abs(this.scaleY - this.energyRatio) < 0.002F) {
                this.scaleY = this.energyRatio;
            }

            // The flush and projection reset come before HealthBarRenderer draws into the same
            // batch.
            this.batch.flush();
            this.batch.setProjectionMatrix(this.camera.combined);
            HealthBarRenderer.getInstance().draw(this.batch, this.healthBarAnchor, this.player.tileSize, this.scaleX, this.scaleY, this.player);
        }

        this.batch.end();
    }

    private void drawCursor(SpriteBatch batch) {
        if (!this.player.useShading) {
            return;
        }

        // Frame index of the direction indicator: 0 none, 1 down, 2 left, 3 up, 4 right.
        int dir = 0;
        // A pending key takes precedence over auto-walk. Without the chat panel, held keys decide,
        // checked in the order up, down, left, right, with auto-walk last.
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
        boolean touchActive = this.autoWalkAllowed && this.hud instanceof ChatPanel && (chat = (ChatPanel)this.hud).quickPanel != null && chat.quickPanel.active;
        if (dir != 0 || touchActive) {
            TextureRegion region;
            // Frames 0 to 4 must all exist. Frame 0 is never drawn, because dir 0 means no
            // indicator.
            if (Assets.playerIndicatorFrames != null && Assets.playerIndicatorFrames.length == 5) {
                float tile;
                // The indicator is two tiles square, centred on the player's tile.
                float w = (tile = this.player.tileSize) * 2.0F;
                float h = tile * 2.0F;
                float x = this.cameraTarget.screenX + tile / 2.0F - w / 2.0F;
                float y = this.cameraTarget.screenY + tile / 2.0F - h / 2.0F;
                if (dir != 0) {
                    batch.draw((region = Assets.playerIndicatorFrames[dir]), x, y + h, w, -h);
                }

                if (touchActive && Assets.touchRegion != null) {
                    ChatPanel chatPanel = (ChatPanel)this.hud;
                    float f5 = chatPanel.quickPanel != null ? chatPanel.quickPanel.offsetX : 0.0F;
                    float f6 = chatPanel.quickPanel != null ? chatPanel.quickPanel.offsetY : 0.0F;
                    float f7;
                    // The touch marker is 0.75 tiles square, shifted by half the quick panel
                    // offset, with the y offset subtracted.
                    float f8 = (f7 = tile * 0.75F) / 2.0F;
                    float f9 = f7 / 2.0F;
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
     * Swaps 100 with 102 and 101 with 103, the up/down and right/left pairs as mapped in
     * drawCursor. Any other value is returned unchanged.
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
     * A position in creatureOverrides wins over the unit's own position. A unit of team 2, 3 or 4
     * on the tile is returned at once. Otherwise a later team-1 unit replaces an earlier one, and
     * a unit of any other team replaces anything except a team-1 unit. Map iteration order decides
     * ties.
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

    public final boolean hasUnitAt(IntTriple tile) {
        return this.findCreatureAt(tile) != null;
    }

}
