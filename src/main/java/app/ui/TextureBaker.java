/*
 * Draws a list of RenderItems into a shared 128 by 128 offscreen buffer and caches the resulting
 * region under a string key, which getRegion looks up later. The buffer, batch, camera, cache and
 * counters are static, so every caller shares them. canDrawThisFrame only reads and resets the
 * per-frame count, while bakeRegion increments it, so callers check it before each bake to keep
 * the limit.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bakes lists of render items into cached texture regions, at most two per frame. */
public final class TextureBaker {
    /**
     * Created together with spriteBatch and camera on the first bake and reused by every bake
     * afterwards.
     */
    private static FrameBuffer frameBuffer;
    private static SpriteBatch spriteBatch;
    private static OrthographicCamera camera;
    private static final Map<String, TextureRegion> regionCache = new HashMap<String, TextureRegion>();
    /**
     * Frame id seen at the last check, starting at -1. When a new id appears the count restarts:
     * after two bakes in frame 10 the check returns false until frame 11.
     */
    private static long lastFrameId = -1L;
    private static int drawsThisFrame = 0;
    /**
     * Holds the four viewport integers written by glGetIntegerv.
     */
    private static final IntBuffer viewport = com.badlogic.gdx.utils.BufferUtils.newIntBuffer(16);

    public static boolean canDrawThisFrame() {
        long currentFrame = com.badlogic.gdx.Gdx.graphics.getFrameId();
        if (currentFrame != lastFrameId) {
            lastFrameId = currentFrame;
            drawsThisFrame = 0;
        }
        if (drawsThisFrame < 2) {
            return true;
        }
        return false;
    }

    public static TextureRegion getRegion(String key) {
        return regionCache.get(key);
    }

    public static TextureRegion bakeRegion(String key, List<RenderItem> drawList,
            Color color1, Color color2, Color color3, Color color4) {
        final int bakeSize = 128;
        if (frameBuffer == null) {
            if (frameBuffer == null) {
                frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, bakeSize, bakeSize, false);
                spriteBatch = new SpriteBatch();
                camera = new OrthographicCamera();
                // A y-down camera centered on the buffer makes item positions relative to its
                // middle, the point (64, 64).
                camera.setToOrtho(true, bakeSize, bakeSize);
                camera.position.set(bakeSize / 2f, bakeSize / 2f, 0);
                camera.update();
                spriteBatch.setProjectionMatrix(camera.combined);
            }
        }

        // Counted here rather than in canDrawThisFrame, so a bake counts whether or not the check
        // was made first.
        drawsThisFrame++;

        // Store current viewport
        viewport.clear();
        // frameBuffer.begin switches the viewport to the buffer's size, so the caller's viewport
        // is saved here and restored after end.
        com.badlogic.gdx.Gdx.gl.glGetIntegerv(GL30.GL_VIEWPORT, viewport);

        frameBuffer.begin();
        com.badlogic.gdx.Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        com.badlogic.gdx.Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT);
        spriteBatch.begin();

        for (int index = 0; index < drawList.size(); index++) {
            RenderItem item = drawList.get(index);
            // The item's layer picks one of the four tints, 1 for color1 through 4 for color4; any
            // other value draws white.
            switch (item.layer) {
                case 1:
                    spriteBatch.setColor(color1);
                    break;
                case 2:
                    spriteBatch.setColor(color2);
                    break;
                case 3:
                    spriteBatch.setColor(color3);
                    break;
                case 4:
                    spriteBatch.setColor(color4);
                    break;
                default:
                    spriteBatch.setColor(Color.WHITE);
                    break;
            }
            // An item at position (0, 0) with a region 32 pixels tall is anchored at (64, 96) with
            // height -32, so it spans y 64 to 96, mirrored vertically.
            spriteBatch.draw(item.textureRegion, bakeSize / 2f + item.position.x,
                    bakeSize / 2f + item.position.y + item.textureRegion.getRegionHeight(),
                    item.textureRegion.getRegionWidth(), -item.textureRegion.getRegionHeight());
        }

        spriteBatch.end();
        // Read before end so the pixels come from the offscreen buffer.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, bakeSize, bakeSize);
        frameBuffer.end();

        // Restore viewport
        com.badlogic.gdx.Gdx.gl.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        TextureRegion region = new TextureRegion(texture);
        // The region is flipped vertically before caching; a later bake with the same key replaces
        // the cached entry.
        region.flip(false, true);
        regionCache.put(key, region);
        return region;
    }
}
