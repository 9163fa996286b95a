/*
 * Draws a character each frame, either as a mob sprite from a MobSet or as outfit layers from up
 * to three Outfit slots. The outfit layers are composited into one texture through TextureBaker,
 * keyed by spriteKey plus animation and frame index. Appearance setters rebuild the tints and key,
 * while the walk, attack and one-shot methods change currentAnim, baseAnim and animTime, which
 * render advances by delta times animSpeed. When baking is throttled, the sorted layers are drawn
 * directly for that frame. Accessories, shadows and light effects follow the body, with light
 * effects queued on BattleUnitView.effectQueue. drawSpeech anchors its text at the position saved
 * by the latest render, so render should run first each frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Renders a character from layered outfit assets (or a mob sprite),
 * baking the sorted layers into a cached texture where possible.
 */
public final class PlayerSprite {
    
    // Set when the appearance changes
    private boolean dirty = true;

    // === TEXT LAYOUT CACHING === 
    private GlyphLayout textLayout = null; 
    /**
     * The speech layout is rebuilt only when the text or UI scale differs from these; the scale
     * starts at -1 so the first call always builds it.
     */
    private String cachedText = null; 
    private float cachedScale = -1.0f; 
    /**
     * Same rebuild rule as the text layout, applied to the speaker name line.
     */
    private GlyphLayout nameLayout = null;
    private String cachedName = null;
    private float cachedNameScale = -1.0f;
    /**
     * Static, so shared by every instance: drawSpeech saves the batch projection here, restores it
     * in its finally block, and builds the scaled projection in tempProjection.
     */
    private static final Matrix4 savedProjection = new Matrix4(); 
    private static final Matrix4 tempProjection = new Matrix4(); 
    
    // === CACHING SYSTEM ===
    private String spriteKey = "";
    /**
     * cachedAnim and cachedVariant record the animation and frame that cachedRegion shows; setting
     * cachedAnim to -1 makes render look the region up again whenever currentAnim is not -1.
     */
    private int cachedAnim = -1;
    private int cachedVariant = -1; // Frame index of the cached bake
    private TextureRegion cachedRegion = null;
    
    // Cached tint colors (converted from hex)
    private final Color primaryTint = new Color(1, 1, 1, 1);
    private final Color secondaryTint = new Color(1, 1, 1, 1);
    private final Color tertiaryTint = new Color(1, 1, 1, 1);
    private final Color quaternaryTint = new Color(1, 1, 1, 1);
    
    // Layer render order arrays
    private static final int[] LAYER_ORDER_2 = {4, 3, 0, 6, 8, 9, 2, 5};
    private static final int[] LAYER_ORDER_3 = {5, 3, 0, 6, 8, 9, 2, 4};
    private static final int[] LAYER_ORDER_4 = {3, 0, 6, 8, 9, 2, 4, 5};
    
    // Shadow support
    private boolean showShadow = false;
    /**
     * Loaded lazily by setShowShadow(true) and kept after the shadow is switched off, so
     * re-enabling does not fetch it again.
     */
    private FrameAnimation2 shadowRegion = null;

    /**
     * Set whether this sprite should cast a shadow, and initialize the shadow data.
     */
    public final void setShowShadow(final boolean val) {
        showShadow = val;
        if (val && shadowRegion == null) {
            shadowRegion = Assets.iconLoaderInstance.getIcon(593);
        }
    }
    /**
     * Free list of RenderItem objects shared by all sprites: bake passes return their previous
     * items here and getRenderItem takes them back out, so items are reused instead of
     * reallocated.
     */
    private static final List<RenderItem> renderPool = new ArrayList<>(128);
    /**
     * Items collected for this sprite's most recent bake; they stay here until the next cache miss
     * returns them to renderPool.
     */
    private final List<RenderItem> preRenderLayers = new ArrayList<>(16);
    private static final Comparator<RenderItem> layerComparator = new DrawOrderComparator3();
    
    /**
     * Pops the last pooled item, which removes from the end of the ArrayList without shifting, or
     * allocates one when the pool is empty, then fills it through set.
     */
    private static RenderItem getRenderItem(final TextureRegion tr, final Vector2 pos, final int tint, final int order, final int targetLayer, final int[] layerOrders) {
        RenderItem item;
        if (renderPool.isEmpty()) {
            item = new RenderItem();
        } else {
            item = renderPool.remove(renderPool.size() - 1);
        }
        item.set(tr, pos, tint, order, targetLayer, layerOrders);
        return item;
    }

    /**
     * Host layout; its tileSize converts offsetX and offsetY from tiles to pixels and sizes the
     * shadow placement and speech layout.
     */
    public final LayoutConfig context;

    // === SLOT CATEGORIES for appearance ===
    public int characterId;
    public int accessoryId;
    public int topId;
    public int middleId;
    public int bottomId;
    public int faceId;
    /**
     * Color fields are packed 0xRRGGBB values; updateTints reads only the low 24 bits.
     */
    public int secondaryColor;
    public int primaryColor;
    public int tertiaryColor;
    public int quaternaryColor;

    public int extraId;

    // Position on screen
    public float screenX, screenY;

    // Current display state
    private int baseAnim; // Store base animation (idle/walk direction) separately
    /**
     * currentAnim is what render draws; baseAnim remembers the walk or idle animation to return to
     * after an attack or one-shot.
     */
    public int currentAnim;
    /**
     * While set, setWalkDirection is ignored and render returns to the attack animation when a
     * one-shot ends.
     */
    public boolean attacking;

    // === ANIMATION STATE ===
    public boolean oneShot;
    /**
     * While oneShot is set, render counts oneShotElapsed in seconds of delta up to
     * oneShotDuration, then clears the flag; walking and endAttack are ignored meanwhile.
     */
    public float oneShotDuration;
    public float oneShotElapsed;
    /**
     * Body animation clock, advanced by delta times animSpeed and reset to 0 whenever the
     * animation changes.
     */
    public float animTime;

    // === RENDERING FLAGS ===
    private boolean visible = true;
    
    // === SCREEN OFFSET ===
    public float offsetX = 2.0f; // Horizontal offset in tiles
    /**
     * Both offsets are in tiles and are subtracted from the camera position in render.
     */
    public float offsetY = 0.0f;
    
    // === SPEECH BUBBLE ===
    private String speechText = null;
    /**
     * Seconds since setSpeech, counted only while render is called; the text is cleared after 8
     * seconds.
     */
    private float speechTimer = 0; 
    private int speechStyle = 0; 
    /**
     * Body position from the last render, read by drawSpeech as its anchor.
     */
    private float drawX; 
    private float drawY; 
    private String speakerName = null; 
    
    // === WALK ANIMATION SYNC ===
    private int pendingAnim = -1; 
    /**
     * Length of one move step in milliseconds; updateAnimSpeed divides by 1000, so the default 600
     * becomes 0.6 s.
     */
    public int animDuration = 600; // Default movement duration in milliseconds
    private float animSpeed = 1.0f; // Multiplier for animation playback speed
    /**
     * Unscaled clock, so accessories and the shadow keep real-time speed while animSpeed changes
     * the body animation.
     */
    private float elapsedTime = 0; // Clock for accessory and shadow animations

    /**
     * Starts with every slot and color at 0 and pose 3; updateTints then sets all four tints to
     * opaque black because every color is 0.
     */
    public PlayerSprite(final LayoutConfig host) {
        context = host;
        characterId = 0;
        accessoryId = 0;
        topId = 0;
        middleId = 0;
        bottomId = 0;
        faceId = 0;
        secondaryColor = 0;
        primaryColor = 0;
        tertiaryColor = 0;
        quaternaryColor = 0;
        extraId = 0;
        // Start in the default pose
        baseAnim = 3;
        currentAnim = 3;
        oneShot = false;
        oneShotDuration = 0;
        oneShotElapsed = 0;
        animTime = 0;
        updateTints();
        updateSpriteKey();
    }

    /**
     * Updates the sprite key based on equipment state.
     * This key identifies the unique combination of slots for baking.
     */
    private void updateSpriteKey() {
        // The key joins every appearance field except accessoryId, which is drawn separately and
        // never baked; character 1, top 5 and everything else 0 gives player_1_5_0_0_0_0_0_0_0_0.
        spriteKey = "player_" + characterId + "_" + topId + "_" + middleId + "_" + bottomId + "_" + 
                    faceId + "_" + secondaryColor + "_" + primaryColor + "_" + tertiaryColor + "_" + quaternaryColor + "_" + extraId;
        // Only cachedAnim is reset; render compares it with currentAnim, so the next render looks
        // up the region under the new key.
        cachedAnim = -1; // Force rebake
    }

    private void updateTints() {
        // Example: 0xFF8000 gives red 255/255 = 1.0, green 128/255 ≈ 0.502 and blue 0, with alpha
        // always 1.
        primaryTint.set(((primaryColor >> 16) & 0xFF) / 255f, ((primaryColor >> 8) & 0xFF) / 255f, (primaryColor & 0xFF) / 255f, 1f);
        secondaryTint.set(((secondaryColor >> 16) & 0xFF) / 255f, ((secondaryColor >> 8) & 0xFF) / 255f, (secondaryColor & 0xFF) / 255f, 1f);
        tertiaryTint.set(((tertiaryColor >> 16) & 0xFF) / 255f, ((tertiaryColor >> 8) & 0xFF) / 255f, (tertiaryColor & 0xFF) / 255f, 1f);
        quaternaryTint.set(((quaternaryColor >> 16) & 0xFF) / 255f, ((quaternaryColor >> 8) & 0xFF) / 255f, (quaternaryColor & 0xFF) / 255f, 1f);
    }

    /**
     * Set player's full appearance.
     */
    public final void setAppearance(final int glValue, final int smValue, final int spValue, final int imValue, final int bmValue, final int faValue,
            final int ssValue, final int psValue, final int dsValue, final int fsValue, final int extValue) {
        // Argument order differs from field order: the first argument is the accessory and the
        // second the character.
        accessoryId = glValue;
        characterId = smValue;
        topId = spValue;
        middleId = imValue;
        bottomId = bmValue;
        faceId = faValue;
        secondaryColor = ssValue;
        primaryColor = psValue;
        tertiaryColor = dsValue;
        quaternaryColor = fsValue;
        extraId = extValue;
        dirty = true;
        updateTints();
        updateSpriteKey(); // Rebuild key and force rebake

    }

    /**
     * Set walking direction and trigger walk animation.
     */
    public final void setWalkDirection(final int dir) {
        // Don't allow walking to interrupt attacks or one-shot animations
        if (oneShot || attacking) return;

        // Directions 0..3 map to animations 2, 5, 3 and 4; any other value, including negatives,
        // selects 1.
        int newAnim;
        switch (dir) {
            case 0: newAnim = 2; break;
            case 1: newAnim = 5; break;
            case 2: newAnim = 3; break;
            case 3: newAnim = 4; break;
            default: newAnim = 1; break;
        }

        // Guard: Don't restart walk animation if already in the target base direction and it's playing
        if (newAnim == baseAnim && currentAnim == baseAnim) return;

        // Reached when the direction changes, or when it matches but currentAnim differs from
        // baseAnim, so the walk restarts from its first frame.
        baseAnim = newAnim;
        currentAnim = baseAnim;
        animTime = 0;

    }

    /**
     * Start attack animation based on weapon type.
     */
    public final void startAttack(final int weaponType) {
        // Weapon types 0..3 set baseAnim to 2, 5, 3 and 4 and the attack to 6, 9, 7 and 8, the
        // same pairs toOneShotAnim uses; any other type gives base 3 and attack 7.
        attacking = true;
        switch (weaponType) {
            case 0: baseAnim = 2; break;
            case 1: baseAnim = 5; break;
            case 2: baseAnim = 3; break;
            case 3: baseAnim = 4; break;
            default: baseAnim = 3; break;
        }
        int next;
        switch (weaponType) {
            case 0: next = 6; break;
            case 1: next = 9; break;
            case 2: next = 7; break;
            case 3: next = 8; break;
            default: next = 7; break;
        }

        // Only reset animTime if we're changing to a DIFFERENT attack anim
        final boolean sameAnim = (pendingAnim == next);
        // pendingAnim holds the active attack until endAttack clears it; repeated calls with the
        // same weapon keep animTime, so the swing continues instead of restarting.
        pendingAnim = next;
        currentAnim = next;
        if (!sameAnim) {
            animTime = 0;
        }
        // Recomputed on each call so the attack fits the current animDuration.
        updateAnimSpeed();
    }

    /**
     * End attack and return to walking/idle.
     */
    public final void endAttack() {
        // While a one-shot plays, attacking stays set, and render picks the attack animation when
        // the one-shot ends.
        if (oneShot) return; // Don't interrupt one-shot animations
        if (attacking) {
            attacking = false;
            // Return to the stored base animation (walking direction or idle)
            currentAnim = baseAnim;
            // With pendingAnim cleared, the next updateAnimSpeed sizes the speed for
            // toOneShotAnim(baseAnim); animSpeed returns to normal playback.
            pendingAnim = -1;
            animTime = 0;
            animSpeed = 1.0f;
        }
    }

    /**
     * Maps a base walk/idle animation to its attack/action equivalent.
     */
    private static int toOneShotAnim(final int walkAnim) {
        // Any other animation, including 1, maps to 7.
        switch (walkAnim) {
            case 2: return 6;
            case 3: return 7;
            case 4: return 8;
            case 5: return 9;
            default: return 7;
        }
    }

    /**
     * Resolves the duration of a specific animation from the mob or outfit data.
     */
    private float lookupSpeed(final int animId) {
        // Returns the stored total duration of animId: from the mob set for mob characters,
        // otherwise from the first of the bottom, middle and top outfits that is nonzero, loaded
        // and has the animation.
        if (UiHelper.isGlConstant(characterId)) {
            MobSet set = Assets.mobLoaderInstance.getMobSet(characterId);
            if (set != null && set.animations.containsKey(animId)) {
                return set.animations.get(animId).totalDuration;
            }
        } else {
            Outfit op;
            // Check slots in priority order (Bottom > Middle > Top)
            if (bottomId != 0 && Assets.outfitLoaderInstance != null && (op = Assets.outfitLoaderInstance.getOutfit(bottomId)) != null) {
                if (op.slots.containsKey(animId)) return op.slots.get(animId).totalDuration;
            }
            if (middleId != 0 && Assets.outfitLoaderInstance != null && (op = Assets.outfitLoaderInstance.getOutfit(middleId)) != null) {
                if (op.slots.containsKey(animId)) return op.slots.get(animId).totalDuration;
            }
            if (topId != 0 && Assets.outfitLoaderInstance != null && (op = Assets.outfitLoaderInstance.getOutfit(topId)) != null) {
                if (op.slots.containsKey(animId)) return op.slots.get(animId).totalDuration;
            }
        }
        // Reached when no source has the animation or the mob set is missing; the value is
        // positive, so updateAnimSpeed still computes a ratio from it.
        return 0.4f; // General fallback
    }
    /**
     * Calculates and sets animSpeed so the animation fits
     * one move step (duration = animDuration).
     */
    public final void updateAnimSpeed() {
        // animSpeed is animation length divided by step length, so the whole animation plays
        // within one step: a 0.8 s animation with animDuration 600 gives 0.8 / 0.6 ≈ 1.33, and a 4
        // s one gives 6.67, clamped to 5.
        float moveDur = (float) animDuration / 1000.0f;
        // With no attack in progress, the speed is sized for the attack that matches the base
        // direction.
        int targetAnim = pendingAnim != -1 ? pendingAnim : toOneShotAnim(baseAnim);
        float rawDur = lookupSpeed(targetAnim);
        // A zero or negative duration would give an infinite or negative ratio, so normal speed is
        // used instead.
        if (moveDur <= 0 || rawDur <= 0) {
            animSpeed = 1.0f;
            return;
        }
        float dist = 1.0f; 
        animSpeed = rawDur / (moveDur / dist); 
        // Keeps playback between a quarter and five times normal speed.
        animSpeed = MathUtils.clamp(animSpeed, 0.25f, 5.0f);
    }

    /**
     * Render the player sprite at its position.
     */
    public final void render(final SpriteBatch batch, final OrthographicCamera cam, final float delta) {
        // Both clocks advance before anything else, so every frame chosen below uses the new time.
        animTime += delta * animSpeed;
        elapsedTime += delta;
        if (speechText != null) { 
            speechTimer += delta; 
            if (speechTimer >= 8.0f) { 
                speechText = null; 
                speechTimer = 0; 
            } 
        }
        // Handle one-shot animations
        if (oneShot) {
            // When the one-shot ends, it gives way to the attack or base animation and the body
            // clock restarts.
            oneShotElapsed += delta;
            if (oneShotElapsed >= oneShotDuration) {
                oneShot = false;
                // Return to player-controlled animation
                if (attacking) {
                    // An attack still held when the one-shot ends resumes the attack matching
                    // baseAnim; a baseAnim without an attack pair, such as 1, falls back to
                    // itself.
                    switch (baseAnim) {
                        case 2: currentAnim = 6; break;
                        case 3: currentAnim = 7; break;
                        case 4: currentAnim = 8; break;
                        case 5: currentAnim = 9; break;
                        default: currentAnim = baseAnim;
                    }
                } else {
                    currentAnim = baseAnim;
                }
                animTime = 0;
            }
        }

        // For animations 10..13 during a one-shot, frames follow unscaled oneShotElapsed, so they
        // run at real speed across the one-shot; otherwise the scaled animTime is used.
        final boolean isAttackAnim = (currentAnim == 10 || currentAnim == 13 || currentAnim == 11 || currentAnim == 12);
        float effectiveAnimTime = (oneShot && isAttackAnim) ? oneShotElapsed : animTime;
        
        // Calculate offset in world pixels
        float rX = offsetX * context.tileSize;
        // Example: offsetX 2 with tileSize 32 moves drawX 64 px from the camera's x.
        float rY = offsetY * context.tileSize;

        float drawX = cam.position.x - rX;
        float drawY = cam.position.y - rY;
        
        // Save these for accurate speech bubble anchoring
        this.screenX = drawX;
        this.screenY = drawY;
        // this. is needed because the locals of the same name shadow the fields here.
        this.drawX = drawX;
        this.drawY = drawY;

        if (UiHelper.isGlConstant(characterId)) {
            // RENDER MOB SPRITE
            MobSet mob = Assets.mobLoaderInstance.getMobSet(characterId);
            // For a missing mob set or frame nothing at all is drawn, not even the accessory or
            // shadow.
            if (mob == null) return; // Mob not loaded
            
            TextureRegion frame = mob.getFrame(currentAnim, effectiveAnimTime);
            Vector2 offset = mob.getFrameOffset(currentAnim, effectiveAnimTime);
            if (frame == null) return; // Animation not found
            float mobDrawX = drawX + offset.x;
            // Each draw passes y plus the height and a negative height, which flips the region
            // vertically while it still covers y to y + height; rounding puts sprites on whole
            // pixels.
            float mobDrawY = drawY + offset.y;
            
            // Pixel-snap final screen coordinates
            batch.draw(frame, 
                MathUtils.round(mobDrawX), 
                MathUtils.round(mobDrawY + frame.getRegionHeight()), 
                frame.getRegionWidth(), 
                -frame.getRegionHeight());

            // Draw mob-specific light effect
            MobAnimation mob_anim = mob.animations.get(currentAnim);
            // The animation's lightStrength is passed to drawEffect as the light set id.
            if (mob_anim != null && mob_anim.lightStrength > 0) {
                drawEffect(mob_anim.lightStrength, mob_anim.lightColor, drawX, drawY, effectiveAnimTime);
            }

            // Draw glClass accessory on top of monster
            int glClass = UiHelper.toSlotCategory(accessoryId);
            // A value of -1 means there is no accessory class to draw; otherwise it selects the
            // sub-outfit.
            if (glClass != -1) {
                FrameClip accessory = Assets.subOutfitLoaderInstance.getSubOutfit(glClass);
                if (accessory != null) {
                    // Accessory frames follow the unscaled clock, not the body animation.
                    TextureRegion accFrame = accessory.frameAt(elapsedTime);
                    Vector2 accOffset = accessory.offsetAt(elapsedTime);

                    if (accFrame != null) {
                        float accX = drawX + accOffset.x;
                        float accY = drawY + accOffset.y;
                        batch.draw(accFrame, 
                            MathUtils.round(accX), 
                            MathUtils.round(accY + accFrame.getRegionHeight()), 
                            accFrame.getRegionWidth(), 
                            -accFrame.getRegionHeight());
                        
                        // Draw accessory light effect
                        if (accessory.layer > 0) {
                            // The accessory's layer value is passed as the light set id and its
                            // tint as the light tint.
                            drawEffect(accessory.layer, accessory.tint, drawX, drawY, elapsedTime);
                        }
                    }
                }
            }
            // Draw shadow underneath
            drawShadow(batch, drawX, drawY, elapsedTime);
            // Mob sprites skip the outfit path below.
            return;
        }

        // FALLBACK TO OUTFIT SPRITE
        int currentFrame = 0;

        // glOutfit holds the bottom slot, smOutfit the middle and spOutfit the top.
        Outfit glOutfit = null, smOutfit = null, spOutfit = null;
        if (Assets.outfitLoaderInstance != null) {
            glOutfit = bottomId != 0 ? Assets.outfitLoaderInstance.getOutfit(bottomId) : null;
            smOutfit = middleId != 0 ? Assets.outfitLoaderInstance.getOutfit(middleId) : null;
            spOutfit = topId != 0 ? Assets.outfitLoaderInstance.getOutfit(topId) : null;
        }
        // The frame index comes from the bottom outfit, else the middle one; the top outfit never
        // sets it, so a top-only sprite uses frame 0 in the cache key.
        if (glOutfit != null && glOutfit.hasSlot(currentAnim)) {
            currentFrame = glOutfit.slots.get(currentAnim).getFrameIndex(effectiveAnimTime);
        } else if (smOutfit != null && smOutfit.hasSlot(currentAnim)) {
            currentFrame = smOutfit.slots.get(currentAnim).getFrameIndex(effectiveAnimTime);
        }
        boolean renderedManually = false;
        // The cache is consulted only when the animation or frame changed or nothing is cached, so
        // a steady frame needs no lookup.
        if (currentAnim != cachedAnim || currentFrame != cachedVariant || cachedRegion == null) {
            // Example: player_1_5_0_0_0_0_0_0_0_0_3_2 for animation 3, frame 2.
            String variantKey = spriteKey + "_" + currentAnim + "_" + currentFrame;
            TextureRegion bakedRegion = TextureBaker.getRegion(variantKey);
            
            if (bakedRegion != null) {
                // Cache hit!
                cachedRegion = bakedRegion;
                cachedAnim = currentAnim;
                cachedVariant = currentFrame;
            } else {
                // Cache miss - return previous items to the pool, then bake
                renderPool.addAll(preRenderLayers);
                preRenderLayers.clear();
                
                // Select layer order based on animation
                int[] layerOrder;
                // Animations 5, 9 and 13 use LAYER_ORDER_2; 2, 4, 6, 8 and 12 use LAYER_ORDER_3;
                // all others, such as 1, 3, 7, 10 and 11, use LAYER_ORDER_4.
                if (currentAnim == 5 || currentAnim == 9 || currentAnim == 13) {
                    layerOrder = LAYER_ORDER_2;
                } else if (currentAnim == 4 || currentAnim == 8 || currentAnim == 12 || currentAnim == 2 || currentAnim == 6) {
                    layerOrder = LAYER_ORDER_3;
                } else {
                    layerOrder = LAYER_ORDER_4;
                }
                
                // Collect layers for this specific frame
                if (glOutfit != null && glOutfit.hasSlot(currentAnim)) {
                    FrameSequence anim = glOutfit.slots.get(currentAnim);
                    TextureRegion[] frames = anim.getFrames(effectiveAnimTime);
                    Vector2[] offsets = anim.getOffsets(effectiveAnimTime);
                    int[] modes = anim.getModes(effectiveAnimTime);
                    int[] order = anim.getOrders(effectiveAnimTime);
                    if (frames != null) {
                        // The offsets, modes and orders arrays are indexed in step with frames;
                        // null frames are skipped.
                        for (int j = 0; j < frames.length; j++) {
                            if (frames[j] != null) preRenderLayers.add(getRenderItem(frames[j], offsets[j], modes[j], order[j], 0, layerOrder));
                        }
                    }
                }
                if (smOutfit != null && smOutfit.hasSlot(currentAnim)) {
                    FrameSequence anim = smOutfit.slots.get(currentAnim);
                    TextureRegion[] frames = anim.getFrames(effectiveAnimTime);
                    Vector2[] offsets = anim.getOffsets(effectiveAnimTime);
                    int[] modes = anim.getModes(effectiveAnimTime);
                    int[] order = anim.getOrders(effectiveAnimTime);
                    if (frames != null) {
                        for (int j = 0; j < frames.length; j++) {
                            if (frames[j] != null) preRenderLayers.add(getRenderItem(frames[j], offsets[j], modes[j], order[j], 1, layerOrder));
                        }
                    }
                }
                if (spOutfit != null && spOutfit.hasSlot(currentAnim)) {
                    FrameSequence anim = spOutfit.slots.get(currentAnim);
                    TextureRegion[] frames = anim.getFrames(effectiveAnimTime);
                    Vector2[] offsets = anim.getOffsets(effectiveAnimTime);
                    int[] modes = anim.getModes(effectiveAnimTime);
                    int[] order = anim.getOrders(effectiveAnimTime);
                    if (frames != null) {
                        for (int j = 0; j < frames.length; j++) {
                            if (frames[j] != null) preRenderLayers.add(getRenderItem(frames[j], offsets[j], modes[j], order[j], 2, layerOrder));
                        }
                    }
                }
                
                // Sort layers by order index, then by insertion id
                preRenderLayers.sort(layerComparator);
                
                // BAKE: Check if throttled before baking
                if (TextureBaker.canDrawThisFrame()) {
                    // BAKE: Create a single texture region from the sorted layers
                    boolean wasDrawing = batch.isDrawing(); 
                    // bakeRegion runs with the batch ended, and the batch is reopened afterwards,
                    // so render returns in the same drawing state it was entered with.
                    if (wasDrawing) batch.end(); 
                    cachedRegion = TextureBaker.bakeRegion(variantKey, preRenderLayers, primaryTint, secondaryTint, tertiaryTint, quaternaryTint);
                    if (wasDrawing) batch.begin();
                    
                    // The cache fields are set even if bakeRegion returned null; a null
                    // cachedRegion then makes the next render try again.
                    cachedAnim = currentAnim;
                    cachedVariant = currentFrame;
                } else {
                    // THROTTLED: Draw layers manually for this frame
                    renderedManually = true;
                    for (int i = 0; i < preRenderLayers.size(); i++) {
                        RenderItem item = preRenderLayers.get(i);
                        Color tint = Color.WHITE;
                        // Layers 1..4 pick the primary, secondary, tertiary and quaternary tint;
                        // any other value draws untinted white.
                        switch (item.layer) {
                            case 1: tint = primaryTint; break;
                            case 2: tint = secondaryTint; break;
                            case 3: tint = tertiaryTint; break;
                            case 4: tint = quaternaryTint; break;
                        }
                        batch.setColor(tint);
                        batch.draw(item.textureRegion, 
                            drawX + item.position.x, drawY + item.position.y + item.textureRegion.getRegionHeight(), 
                            item.textureRegion.getRegionWidth(), -item.textureRegion.getRegionHeight());
                    }
                    // Reset so later draws in the batch are not tinted.
                    batch.setColor(Color.WHITE);
                }
            }
        }
        
        // RENDER: Draw the cached baked texture (if we didn't just draw manually)
        if (!renderedManually && cachedRegion != null) {
            batch.setColor(Color.WHITE);
            // The baked region is a 128 x 128 square centered on the draw position: x from drawX -
            // 64, and y from drawY + 64 with a negative height, so it spans drawY - 64 to drawY +
            // 64.
            float totalSize = 128f;
            float renderX = drawX - (totalSize / 2f);
            float renderY = drawY - (totalSize / 2f) + totalSize;
            batch.draw(cachedRegion, renderX, renderY, totalSize, -totalSize);
        }

        // Draw glClass accessory on top of character
        int glClass = UiHelper.toSlotCategory(accessoryId);
        // Same accessory drawing as in the mob branch, anchored at the body position.
        if (glClass != -1) {
            FrameClip accessory = Assets.subOutfitLoaderInstance.getSubOutfit(glClass);
            if (accessory != null) {
                TextureRegion accFrame = accessory.frameAt(elapsedTime);
                Vector2 accOffset = accessory.offsetAt(elapsedTime);

                if (accFrame != null) {
                    float accX = drawX + accOffset.x;
                    float accY = drawY + accOffset.y;
                    batch.draw(accFrame, 
                        MathUtils.round(accX), 
                        MathUtils.round(accY + accFrame.getRegionHeight()), 
                        accFrame.getRegionWidth(), 
                        -accFrame.getRegionHeight());
                    
                    // Draw accessory light effect
                    if (accessory.layer > 0) {
                        drawEffect(accessory.layer, accessory.tint, drawX, drawY, elapsedTime);
                    }
                }
            }
        }

        // Draw shadow underneath
        drawShadow(batch, drawX, drawY, elapsedTime);
    }
    
    /**
     * Queue a light/effect overlay for mobs/accessories.
     */
    private static void drawEffect(final int anchorIndex, final com.badlogic.gdx.graphics.Color tint, final float px, final float py, final float elapsedTime) {
        // Nothing is drawn here: a new SpriteData holding the light set, tint and position is
        // appended to BattleUnitView.effectQueue, and a missing loader or light set is skipped.
        PlainAnimation lightClass = Assets.lightLoaderInstance != null ? Assets.lightLoaderInstance.getLightSet(anchorIndex) : null;
        if (lightClass != null) {
            SpriteData lightItem = new SpriteData();
            lightItem.entity = lightClass; 
            lightItem.tint = tint;
            
            Vector2 effectOff = lightClass.getOffset(elapsedTime);
            // The x position goes into positionY and the y position into positionZ.
            lightItem.positionY = px + effectOff.x;
            lightItem.positionZ = py + effectOff.y;
            BattleUnitView.effectQueue.add(lightItem);
        }
    }
    
    /**
     * Helper to draw the shadow under a player/mob.
     */
    private void drawShadow(final SpriteBatch batch, final float px, final float py, final float elapsedTime) {
        if (!showShadow) return;
        
        // Fetches the icon on each call when the earlier load returned null.
        FrameAnimation2 sr = (shadowRegion != null) ? shadowRegion : Assets.iconLoaderInstance.getIcon(593);
        if (sr == null) return;
        
        TextureRegion frame = sr.frameAt(elapsedTime);
        if (frame == null) return;
        
        Vector2 offset = sr.offsetAt(elapsedTime);
        
        // Right-align the shadow within the tile, then apply the vertical offset.
        float finalDrawX = px + context.tileSize - frame.getRegionWidth();
        float finalDrawY = py + (float)offset.y;
        
        batch.draw(frame, MathUtils.round(finalDrawX), MathUtils.round(finalDrawY + frame.getRegionHeight()), 
                   frame.getRegionWidth(), -frame.getRegionHeight());
        
        // Shadows can have light/effect overlays too if AnchorIndex > 0
        if (sr.anchorIndex > 0) {
            // As with accessories, the shadow's anchor index selects the light set.
            drawEffect(sr.anchorIndex, sr.tint, px, py, elapsedTime);
        }
    }
    
    /**
     * Draw the speech bubble text and speaker name with an outline,
     * wrapped to five tiles' width.
     */
    public final void drawSpeech(final SpriteBatch batch, final LayoutConfig context, final float uiScale) { 
	    if (speechText == null || speechText.isEmpty()) return; 
	 
	    String cleanText = speechText;
	    
	    // A missing speaker gives an empty name, and the name line is then skipped.
	    String cleanSource = speakerName != null ? speakerName : ""; 
	    String displayName = cleanSource.isEmpty() ? "" : cleanSource + ":";
	    
	    // === SELECT REPRESENTATIVE FONT FOR MEASUREMENT ===
	    String checkStr = displayName.isEmpty() ? cleanText : displayName + " " + cleanText;
	    // One font is chosen from the name and text together, so both lines use the same font.
	    BitmapFont targetFont = Assets.fontFor(checkStr);
 
	    // === CONFIGURE COLORS ===
	    Color textColor = Color.YELLOW;
	    // Styles 1 and 2 pick white and cyan, style 3 a color parsed from hex; 0 and any other
	    // value use yellow.
	    switch (speechStyle) {
	        case 1:
	            textColor = Color.WHITE;
	            break;
	        case 2:
	            textColor = Color.CYAN;
	            break;
	        case 3:
	            textColor = Color.valueOf("bee2ff");
	            break;
	        case 0:
	        default:
	            textColor = Color.YELLOW;
	            break;
	    }
 
	    final float renderTileSize = context.tileSize;
        // Text wraps at five tiles, e.g. 160 px with tileSize 32.
        final float displayTextW = renderTileSize * 5; 
	 
	    // === SAVE STATE ===
	    final float pSx = targetFont.getData().scaleX, pSy = targetFont.getData().scaleY;
        final float pDown = targetFont.getData().down, pLh = targetFont.getData().lineHeight;
        // Line spacing is tightened to 80% for the duration of this call.
        targetFont.getData().down *= 0.8f; 
        targetFont.getData().lineHeight *= 0.8f;

        savedProjection.set(batch.getProjectionMatrix());
        try {
            // Measure at the UI scale
            targetFont.getData().setScale(pSx * uiScale, pSy * uiScale);

            // GlyphLayout is rebuilt only on a text or scale change; a style change alone keeps
            // the old layout.
            if (textLayout == null || !cleanText.equals(cachedText) || cachedScale != uiScale) {
                textLayout = new GlyphLayout(targetFont, cleanText, textColor, displayTextW, Align.center, true);
                cachedText = cleanText;
                cachedScale = uiScale;
            }

            float actualLineH = targetFont.getData().lineHeight;
            if (!displayName.isEmpty()) {
                if (nameLayout == null || !displayName.equals(cachedName) || cachedNameScale != uiScale) {
                    nameLayout = new GlyphLayout(targetFont, displayName);
                    cachedName = displayName;
                    cachedNameScale = uiScale;
                }
                // With a name, its layout height replaces the font line height in the name
                // spacing.
                actualLineH = nameLayout.height;
            }
	        
	        // Screen coordinates 
	        float baseY = drawY + renderTileSize - renderTileSize * 1.2f; 
	        // Example: drawX 100, drawY 200 and tileSize 32 give baseX = 100 + 16 - 80 = 36 and
	        // baseY = 200 + 32 - 38.4 = 193.6.
	        float baseX = drawX + (renderTileSize / 2f) - (displayTextW / 2f); 
	        
	        // Vertical stacking: name sits below the text with a gap of half a line
	        float textPosY = baseY - textLayout.height; 
	        // Example: text height 20 and name height 10 give textPosY = baseY - 20 and namePosY =
	        // baseY - 35.
	        float namePosY = baseY - textLayout.height - actualLineH - (actualLineH * 0.5f);
	 
	        // The scale is restored before drawing because the projection below applies uiScale;
	        // keeping both would scale twice.
	        targetFont.getData().setScale(pSx, pSy);

	        // Scale projection by uiScale
	        tempProjection.set(savedProjection).scale(uiScale, -uiScale, 1f);
	        // The y scale of -uiScale mirrors the y axis, so the positions below are divided by
	        // uiScale and y is negated.
	        batch.setProjectionMatrix(tempProjection);
	        
	        // Manual coordinate adjustment since projection is flipped
	        // In flipped space (SC=-1), ScreenSpaceY = -PixelSpaceY * SC
	        // ScreenSpaceY = PixelSpaceY * SC * -1
	        // We want ScreenSpaceY = -(DesiredY * uiScale)
	        final float sc1uiScale = 1.0f / uiScale;
	        // Example: uiScale 2 and baseX 36 give a local x of 18, which the projection maps back
	        // to 36.
	        float localTextX = baseX * sc1uiScale;
	        float localTextY = -textPosY * sc1uiScale;
	        float localNameY = -namePosY * sc1uiScale;
	        float localTextW = displayTextW * sc1uiScale;
	    
        // Draw Speech Bubble Text
        targetFont.setColor(Color.BLACK);
        // Four black copies shifted one local unit (uiScale screen pixels) left, right, down and
        // up form the outline, and the colored text is drawn over them.
        targetFont.draw(batch, cleanText, localTextX - 1, localTextY, localTextW, Align.center, true);
        targetFont.draw(batch, cleanText, localTextX + 1, localTextY, localTextW, Align.center, true);
        targetFont.draw(batch, cleanText, localTextX, localTextY - 1, localTextW, Align.center, true);
        targetFont.draw(batch, cleanText, localTextX, localTextY + 1, localTextW, Align.center, true);
        targetFont.setColor(textColor);
        targetFont.draw(batch, cleanText, localTextX, localTextY, localTextW, Align.center, true);

        // Draw Speaker Name
        if (!displayName.isEmpty()) {
            targetFont.setColor(Color.BLACK);
            // The name uses the same outline but is not wrapped.
            targetFont.draw(batch, displayName, localTextX - 1, localNameY, localTextW, Align.center, false);
            targetFont.draw(batch, displayName, localTextX + 1, localNameY, localTextW, Align.center, false);
            targetFont.draw(batch, displayName, localTextX, localNameY - 1, localTextW, Align.center, false);
            targetFont.draw(batch, displayName, localTextX, localNameY + 1, localTextW, Align.center, false);
            targetFont.setColor(textColor);
            targetFont.draw(batch, displayName, localTextX, localNameY, localTextW, Align.center, false);
        }
	            } finally {
	                // Restore state
	                batch.setProjectionMatrix(savedProjection);
	                
		        // The color is reset to white, not to whatever it was before the call.
		        targetFont.getData().setScale(pSx, pSy);
        	        targetFont.getData().down = pDown;
        	        targetFont.getData().lineHeight = pLh;
        	        targetFont.setColor(Color.WHITE);
	            }
	    } 

    /**
     * Sets the speech text and style. 
     */
    public final void setSpeech(final String name, final String text, final int style) { 
        // Resets the 8-second timer so a new message gets its full display time; a null or empty
        // text hides the bubble.
        speakerName = name;
        speechText = text; 
        speechStyle = style; 
        speechTimer = 0; 
    } 
	 
}
