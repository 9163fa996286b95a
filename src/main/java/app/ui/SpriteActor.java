/*
 * Scene2d actor that draws a character preview in one still pose from integer keys set through
 * setKeys. draw takes one of two paths. When unitKey passes UiHelper.isGlConstant, it draws that
 * mob frame, an optional additive light and an aux item. Otherwise it gathers back, right and left
 * outfit pieces into DrawItems, sorts them with DrawOrderComparator2, tints each from one of four
 * packed RGB colors, then draws the aux item on top. renderToTexture runs draw into an offscreen
 * buffer one tile in size and returns the image as a texture.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.List;

public final class SpriteActor extends Actor {
    /**
     * Tested by UiHelper.isGlConstant at the start of draw to choose the mob path; on that path
     * the same value looks up the MobSet.
     */
    private int unitKey;
    /**
     * Values 0 and 1 mean no aux item is drawn; any other value goes through
     * UiHelper.toSlotCategory, and a result of -1 also skips it.
     */
    private int auxKey;
    /**
     * leftKey, rightKey and backKey each select an outfit on the outfit path; a value of 0 leaves
     * that outfit out.
     */
    public int leftKey;
    public int rightKey;
    public int backKey;
    public int frontKey;
    /**
     * Packed 0xRRGGBB tints: draw applies color2 to items with color index 1, color1 to index 2,
     * color3 to 3 and color4 to 4, and ignores the top byte.
     */
    public int color1;
    public int color2;
    public int color3;
    public int color4;
    public int extraValue;
    /**
     * Supplies tileSize, which sets the actor size, the half-tile shift of lights and the size of
     * the texture from renderToTexture.
     */
    private final LayoutConfig settings;

    /**
     * Keys and colors start at 0 until setKeys is called; the square tile size also decides where
     * renderToTexture places the actor.
     */
    public SpriteActor(LayoutConfig settings) {
        this.settings = settings;
        this.unitKey = 0;
        this.auxKey = 0;
        this.leftKey = 0;
        this.rightKey = 0;
        this.backKey = 0;
        this.frontKey = 0;
        this.color1 = 0;
        this.color2 = 0;
        this.color3 = 0;
        this.color4 = 0;
        this.extraValue = 0;
        setSize(settings.tileSize, settings.tileSize);
    }

    /**
     * Replaces every key and color at once. auxKey comes before unitKey in the argument order,
     * unlike the field order. Nothing is redrawn here; the values take effect on the next draw
     * call.
     */
    public final void setKeys(int auxKey, int unitKey, int leftKey, int rightKey, int backKey, int frontKey, int color1, int color2,
            int color3, int color4, int extraValue) {
        this.auxKey = auxKey;
        this.unitKey = unitKey;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.backKey = backKey;
        this.frontKey = frontKey;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.extraValue = extraValue;
    }

    @Override
    public final void draw(Batch batch, float parentAlpha) {
        // The light passes need the blend-function getters and setters of SpriteBatch, so any
        // other batch type draws nothing.
        if (!(batch instanceof SpriteBatch)) {
            return;
        }
        SpriteBatch spriteBatch = (SpriteBatch) batch;
        float baseX = getX();
        float baseY = getY();
        // Fallback for any missing offset, so a null offset places a piece at the actor's own
        // position; it is only read, never changed.
        Vector2 zero = new Vector2(0f, 0f);

        // Mob path: draws one mob frame plus extras, then returns without reading the outfit keys
        // or colors.
        if (UiHelper.isGlConstant(unitKey)) {
            MobSet mobSet = (Assets.mobLoaderInstance != null) ? Assets.mobLoaderInstance.getMobSet(unitKey) : null;
            if (mobSet == null) {
                return;
            }
            // Animation index 3 at time 0 gives one fixed frame, the same slot 3 the outfit path
            // reads below.
            TextureRegion frame = mobSet.getFrame(3, 0f);
            Vector2 offset = mobSet.getFrameOffset(3, 0f);
            if (offset == null) {
                offset = zero;
            }
            if (frame == null) {
                return;
            }
            float x = baseX + offset.x;
            float y = baseY + offset.y;
            // Anchoring at y plus the region height and drawing with a negative height covers the
            // same rectangle as a normal draw but mirrors the image vertically; rounding keeps it
            // on whole pixels.
            spriteBatch.draw(frame, MathUtils.round(x), MathUtils.round(y + frame.getRegionHeight()), frame.getRegionWidth(),
                    -frame.getRegionHeight());

            // Draw light if present
            MobAnimation mobAnim = mobSet.animations.get(3);
            // A positive lightStrength selects a light set by that value; 0 or less means the mob
            // casts no light.
            if (mobAnim != null && mobAnim.lightStrength > 0) {
                PlainAnimation lightAnim = (Assets.lightLoaderInstance != null) ? Assets.lightLoaderInstance.getLightSet(mobAnim.lightStrength) : null;
                if (lightAnim != null) {
                    TextureRegion lightFrame = lightAnim.getFrame(0f);
                    Vector2 lightOffset = lightAnim.getOffset(0f);
                    if (lightOffset == null) {
                        lightOffset = zero;
                    }
                    // The light is shifted down and left by half a tile; with tileSize 32 and a
                    // zero light offset it starts 16 pixels below and left of the actor.
                    float lx = baseX + lightOffset.x - settings.tileSize / 2f;
                    float ly = baseY + lightOffset.y - settings.tileSize / 2f;
                    if (lightFrame != null) {
                        // Flushing first makes the sprites already queued render with the old
                        // blend mode before the mode changes.
                        spriteBatch.flush();
                        int prevSrc = spriteBatch.getBlendSrcFunc();
                        int prevDst = spriteBatch.getBlendDstFunc();
                        Gdx.gl.glEnable(GL20.GL_BLEND);
                        // SRC_ALPHA with ONE adds the light's color onto what is already drawn, so
                        // it brightens rather than covers. The previous functions are restored and
                        // the color reset to white right after, so later draws are unaffected.
                        spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                        spriteBatch.setColor(mobAnim.lightColor);
                        spriteBatch.draw(lightFrame, MathUtils.round(lx), MathUtils.round(ly),
                                lightFrame.getRegionWidth(), lightFrame.getRegionHeight());
                        spriteBatch.setColor(Color.WHITE);
                        spriteBatch.setBlendFunction(prevSrc, prevDst);
                        Gdx.gl.glDisable(GL20.GL_BLEND);
                    }
                }
            }

            // Draw aux outfit
            if (auxKey != 0 && auxKey != 1) {
                // The aux item is drawn after the mob and its light, so it covers both.
                int subSlotIndex = UiHelper.toSlotCategory(auxKey);
                if (subSlotIndex != -1) {
                    FrameClip clip = (Assets.subOutfitLoaderInstance != null) ? Assets.subOutfitLoaderInstance.getSubOutfit(subSlotIndex) : null;
                    if (clip != null) {
                        TextureRegion region = clip.frameAt(0f);
                        Vector2 regionOffset = clip.offsetAt(0f);
                        if (regionOffset == null) {
                            regionOffset = zero;
                        }
                        if (region != null) {
                            float rx = baseX + regionOffset.x;
                            float ry = baseY + regionOffset.y;
                            spriteBatch.draw(region, MathUtils.round(rx), MathUtils.round(ry + region.getRegionHeight()), region.getRegionWidth(),
                                    -region.getRegionHeight());

                            // Draw light for wearables
                            if (clip.layer > 0) {
                                // For aux clips the clip's layer value is the light set key and
                                // the tint comes from clip.tint; this light is drawn at the
                                // frame's own size.
                                PlainAnimation lightAnim = (Assets.lightLoaderInstance != null) ? Assets.lightLoaderInstance.getLightSet(clip.layer) : null;
                                if (lightAnim != null) {
                                    TextureRegion lightFrame = lightAnim.getFrame(0f);
                                    Vector2 lightOffset = lightAnim.getOffset(0f);
                                    if (lightOffset == null) {
                                        lightOffset = zero;
                                    }
                                    float lx = baseX + lightOffset.x - settings.tileSize / 2f;
                                    float ly = baseY + lightOffset.y - settings.tileSize / 2f;
                                    if (lightFrame != null) {
                                        spriteBatch.flush();
                                        int prevSrc = spriteBatch.getBlendSrcFunc();
                                        int prevDst = spriteBatch.getBlendDstFunc();
                                        Gdx.gl.glEnable(GL20.GL_BLEND);
                                        spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                                        spriteBatch.setColor(clip.tint);
                                        spriteBatch.draw(lightFrame, MathUtils.round(lx), MathUtils.round(ly));
                                        spriteBatch.setColor(Color.WHITE);
                                        spriteBatch.setBlendFunction(prevSrc, prevDst);
                                        Gdx.gl.glDisable(GL20.GL_BLEND);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returning here keeps mobs from also getting the outfit pieces below.
            return;
        }

        // With the suffix set to "3" the last branch runs, so keys sort as 3, 0, 6, 8, 9, 2, 4, 5;
        // the other two orders move key 4 or key 5 to the front.
        String directionSuffix = "3";
        int[] drawOrder;
        if (directionSuffix.equals("5") || directionSuffix.equals("9") || directionSuffix.equals("13")) {
            drawOrder = new int[]{4, 3, 0, 6, 8, 9, 2, 5};
        } else if (directionSuffix.equals("4") || directionSuffix.equals("8") || directionSuffix.equals("12")
                || directionSuffix.equals("2") || directionSuffix.equals("6")) {
            drawOrder = new int[]{5, 3, 0, 6, 8, 9, 2, 4};
        } else {
            drawOrder = new int[]{3, 0, 6, 8, 9, 2, 4, 5};
        }

        // Pieces from all three outfits are collected first so they can be interleaved by key
        // instead of being drawn outfit by outfit.
        List<DrawItem> drawItems = new ArrayList<DrawItem>();

        if (backKey != 0 && Assets.outfitLoaderInstance != null) {
            Outfit backOutfit = Assets.outfitLoaderInstance.getOutfit(backKey);
            if (backOutfit != null) {
                // Slot 3 of the outfit, read at time 0, gives parallel arrays of regions, offsets,
                // sort keys and tint indices for one still frame.
                FrameSequence backAnim = backOutfit.slots.get(3);
                if (backAnim != null) {
                    TextureRegion[] regions = backAnim.getFrames(0f);
                    Vector2[] offsets = backAnim.getOffsets(0f);
                    int[] alphas = backAnim.getModes(0f);
                    int[] colors = backAnim.getOrders(0f);
                    if (regions != null) {
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region == null) {
                                continue;
                            }
                            // The side arrays may be null or shorter than regions; missing entries
                            // fall back to a zero offset, sort key 0 and tint index 0, which draws
                            // white.
                            Vector2 offset = (offsets != null && i < offsets.length && offsets[i] != null) ? offsets[i] : zero;
                            int alpha = (alphas != null && i < alphas.length) ? alphas[i] : 0;
                            int colorIndex = (colors != null && i < colors.length) ? colors[i] : 0;
                            // The last argument records layer 0 for back-outfit pieces, the
                            // comparator's tie-breaker.
                            drawItems.add(new DrawItem(this, region, offset, alpha, colorIndex, 0));
                        }
                    }
                }
            }
        }

        if (rightKey != 0 && Assets.outfitLoaderInstance != null) {
            Outfit rightOutfit = Assets.outfitLoaderInstance.getOutfit(rightKey);
            if (rightOutfit != null) {
                FrameSequence rightAnim = rightOutfit.slots.get(3);
                if (rightAnim != null) {
                    TextureRegion[] regions = rightAnim.getFrames(0f);
                    Vector2[] offsets = rightAnim.getOffsets(0f);
                    int[] alphas = rightAnim.getModes(0f);
                    int[] colors = rightAnim.getOrders(0f);
                    if (regions != null) {
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region == null) {
                                continue;
                            }
                            Vector2 offset = (offsets != null && i < offsets.length && offsets[i] != null) ? offsets[i] : zero;
                            int alpha = (alphas != null && i < alphas.length) ? alphas[i] : 0;
                            int colorIndex = (colors != null && i < colors.length) ? colors[i] : 0;
                            // Layer 1 marks right-outfit pieces, placing them after back pieces of
                            // the same key.
                            drawItems.add(new DrawItem(this, region, offset, alpha, colorIndex, 1));
                        }
                    }
                }
            }
        }

        if (leftKey != 0 && Assets.outfitLoaderInstance != null) {
            Outfit leftOutfit = Assets.outfitLoaderInstance.getOutfit(leftKey);
            if (leftOutfit != null) {
                FrameSequence leftAnim = leftOutfit.slots.get(3);
                if (leftAnim != null) {
                    TextureRegion[] regions = leftAnim.getFrames(0f);
                    Vector2[] offsets = leftAnim.getOffsets(0f);
                    int[] alphas = leftAnim.getModes(0f);
                    int[] colors = leftAnim.getOrders(0f);
                    if (regions != null) {
                        for (int i = 0; i < regions.length; i++) {
                            TextureRegion region = regions[i];
                            if (region == null) {
                                continue;
                            }
                            Vector2 offset = (offsets != null && i < offsets.length && offsets[i] != null) ? offsets[i] : zero;
                            int alpha = (alphas != null && i < alphas.length) ? alphas[i] : 0;
                            int colorIndex = (colors != null && i < colors.length) ? colors[i] : 0;
                            // Layer 2 marks left-outfit pieces, the last among pieces sharing a
                            // key.
                            drawItems.add(new DrawItem(this, region, offset, alpha, colorIndex, 2));
                        }
                    }
                }
            }
        }

        // With the default order, an item keyed 3 draws first and unlisted keys draw last. Items
        // with the same key keep back, right, left order, and List.sort is stable, so pieces from
        // one outfit keep their array order.
        drawItems.sort(new DrawOrderComparator2(this, drawOrder));

        for (DrawItem item : drawItems) {
            switch (item.colorIndex) {
                case 1:
                    // Unpacks 0xRRGGBB into 0..1 channels with full alpha; for color2 = 0xFF8000
                    // this gives red 1.0, green 128/255 ≈ 0.502, blue 0.
                    spriteBatch.setColor(((color2 >> 16) & 255) / 255f, ((color2 >> 8) & 255) / 255f,
                            (color2 & 255) / 255f, 1.0f);
                    break;
                case 2:
                    spriteBatch.setColor(((color1 >> 16) & 255) / 255f, ((color1 >> 8) & 255) / 255f,
                            (color1 & 255) / 255f, 1.0f);
                    break;
                case 3:
                    spriteBatch.setColor(((color3 >> 16) & 255) / 255f, ((color3 >> 8) & 255) / 255f,
                            (color3 & 255) / 255f, 1.0f);
                    break;
                case 4:
                    spriteBatch.setColor(((color4 >> 16) & 255) / 255f, ((color4 >> 8) & 255) / 255f,
                            (color4 & 255) / 255f, 1.0f);
                    break;
                default:
                    // Index 0 and any other unlisted index draw untinted.
                    spriteBatch.setColor(Color.WHITE);
                    break;
            }
            float dx = baseX + item.offset.x;
            float dy = baseY + item.offset.y;
            spriteBatch.draw(item.region, MathUtils.round(dx), MathUtils.round(dy + item.region.getRegionHeight()),
                    item.region.getRegionWidth(), -item.region.getRegionHeight());
        }
        // Resets the tint so the aux item and later draws on this batch are not colored by the
        // last piece.
        spriteBatch.setColor(Color.WHITE);

        // Draw aux outfit
        if (auxKey != 0 && auxKey != 1) {
            // The aux item is drawn after the sorted outfit pieces, so it lies on top of them.
            int subSlotIndex = UiHelper.toSlotCategory(auxKey);
            if (subSlotIndex != -1) {
                FrameClip clip = (Assets.subOutfitLoaderInstance != null) ? Assets.subOutfitLoaderInstance.getSubOutfit(subSlotIndex) : null;
                if (clip != null) {
                    TextureRegion region = clip.frameAt(0f);
                    Vector2 offset = clip.offsetAt(0f);
                    if (offset == null) {
                        offset = zero;
                    }
                    if (region != null) {
                        float x = baseX + offset.x;
                        float y = baseY + offset.y;
                        spriteBatch.draw(region, MathUtils.round(x), MathUtils.round(y + region.getRegionHeight()), region.getRegionWidth(),
                                -region.getRegionHeight());

                        // Draw light for wearables
                        if (clip.layer > 0) {
                            PlainAnimation lightAnim = (Assets.lightLoaderInstance != null) ? Assets.lightLoaderInstance.getLightSet(clip.layer) : null;
                            if (lightAnim != null) {
                                TextureRegion lightFrame = lightAnim.getFrame(0f);
                                Vector2 lightOffset = lightAnim.getOffset(0f);
                                if (lightOffset == null) {
                                    lightOffset = zero;
                                }
                                float lx = baseX + lightOffset.x - settings.tileSize / 2f;
                                float ly = baseY + lightOffset.y - settings.tileSize / 2f;
                                if (lightFrame != null) {
                                    spriteBatch.flush();
                                    int prevSrc = spriteBatch.getBlendSrcFunc();
                                    int prevDst = spriteBatch.getBlendDstFunc();
                                    Gdx.gl.glEnable(GL20.GL_BLEND);
                                    spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                                    spriteBatch.setColor(clip.tint);
                                    spriteBatch.draw(lightFrame, MathUtils.round(lx), MathUtils.round(ly));
                                    spriteBatch.setColor(Color.WHITE);
                                    spriteBatch.setBlendFunction(prevSrc, prevDst);
                                    Gdx.gl.glDisable(GL20.GL_BLEND);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the actor alone into a new square framebuffer of tileSize and copies it into a new
     * Texture. The caller is responsible for disposing that texture.
     */
    public final Texture renderToTexture() {
        int width = settings.tileSize;
        int height = settings.tileSize;
        FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        frameBuffer.begin();
        // Clearing to transparent black leaves every pixel outside the sprites with zero alpha.
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // A y-up camera covering exactly the buffer maps one world unit to one pixel.
        OrthographicCamera camera = new OrthographicCamera(width, height);
        camera.setToOrtho(false, width, height);
        camera.update();
        SpriteBatch batch = new SpriteBatch();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        // This moves the actor itself, and the new position remains after the call; while the
        // actor is still one tile in size it lands at (0, 0).
        setPosition(width / 2f - getWidth() / 2f, height / 2f - getHeight() / 2f);
        draw(batch, 1f);
        batch.end();
        // Pixels are read while the buffer is still bound, so the copy comes from the offscreen
        // image rather than the screen.
        Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, width, height);
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        frameBuffer.end();
        // The batch and framebuffer are disposed on every call; only the returned texture outlives
        // it.
        batch.dispose();
        frameBuffer.dispose();
        return texture;
    }
}
