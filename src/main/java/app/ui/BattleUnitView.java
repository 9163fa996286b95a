/*
 * Holds the on-screen state of one battle unit and, once per frame, advances its timers and draws
 * it. The owner sets the movement, hit, chat and bar fields, then calls updateAndDraw,
 * drawStatusBars and drawNameLabel. updateAndDraw moves the draw position, picks a sprite from a
 * mob set or from layered outfit clips, and draws it from a baked texture cache when one exists.
 * When no baked texture is available it draws the layers one by one. Draw commands and light
 * effects are pooled in static lists shared by every instance, so rendering must run on one
 * thread, one unit at a time. The text methods briefly swap the batch projection and the font
 * settings, and always restore both in finally blocks.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a unit's visual state in the battle scene, including position, animation state, and interpolation data.
 * <p>This class handles drawing, movement animation, hit effects, chat text, and HP/MP bars.
 */
public final class BattleUnitView {
	
	/**
	 * Target marker drawn under the unit.
	 * <p>0 = none, 1..3 select the marker texture.
	 */
	public int auraType = 0;

	/** Draws every name, even hidden ones, and appends the unit id when enabled */
	public static boolean debugMode = false;

	/**
	 * Glyph layout for the plain name label, rebuilt only when the drawn string differs from
	 * nameCache.
	 */
	private GlyphLayout nameLayout = null;
	/**
	 * The string that nameLayout was built from.
	 */
	private String nameCache = null;

	// Split caches for title/text to avoid recreating layout when drawing
	private GlyphLayout titleLayout = null;
	/**
	 * Chat text, and below it the author prefix, that the two chat layouts were built for,
	 * together with the zoom used. A scale of -1 never equals a real zoom, so the first call
	 * always builds them.
	 */
	private String titleCache = null;
	private float titleScale = -1f;
	private GlyphLayout textLayout = null;
	private String textCache = null;
	private float textScale = -1f;

	// Reused temporary projection matrices to reduce allocations when rendering text
	private static final com.badlogic.gdx.math.Matrix4 savedProjection = new com.badlogic.gdx.math.Matrix4();
	/**
	 * Shared scratch matrices: savedProjection keeps the caller's projection so the finally blocks
	 * can put it back, and tempProjection holds the scaled, Y-flipped copy used while text is
	 * drawn.
	 */
	private static final com.badlogic.gdx.math.Matrix4 tempProjection = new com.badlogic.gdx.math.Matrix4();

	/**
	 * Underscore-joined appearance ids and colours. It prefixes every TextureBaker key, so any
	 * change of outfit or colour leads to different baked regions.
	 */
	private String stateKey = "";
	/**
	 * Frame and sub-frame that cachedRegion was looked up or baked for; -1 forces a fresh lookup
	 * on the next draw.
	 */
	private int cachedFrame = -1;
	private int cachedSubFrame = -1; // Cache for the current subframe index
	/**
	 * Baked texture reused while the frame and sub-frame stay the same.
	 */
	private TextureRegion cachedRegion = null;

	// --- IDENTITY ---
	/** Unique identifier used by the game logic */
	public final int uid;
	/** Reference to the world tile representing the unit's position */
	public IntTriple position;
	/** World-space draw position */
	public float drawX, drawY;
	/** Starting position for interpolation */
	public float moveStartX, moveStartY;
	/** Target position for interpolation */
	public float moveEndX, moveEndY;
	/** Time since the movement started */
	public float moveElapsed;
	/** Total duration of the movement interpolation */
	public float moveDuration;
	/** Local time for walking animation */
	public float animTime;
	/**
	 * True while an interpolated step is running; setDirection ignores calls while it is set.
	 */
	public boolean moving;
	/**
	 * Tile offset added to position when the current step finishes.
	 */
	public int moveDx, moveDy;

	/**
	 * Frame index for the idle facing. currentFrame goes back to it when a hit or a move ends.
	 */
	public int baseFrame;
	/**
	 * Frame index used to select the mob animation or the outfit slot; it may differ from
	 * baseFrame during a hit or a walk.
	 */
	public int currentFrame;
	/** Team identifier */
	public final int teamId;
	/**
	 * Overlay id passed in at construction; values other than 0 and 1 are turned into an overlay
	 * by setOverlayEffect.
	 */
	private final int effectId;
	public int unitTypeId;
	/** Outfit graphic ids used to layer animations */
	private int weaponId, armorId, helmId, shieldId;
	/**
	 * Packed 0xRRGGBB values; updateColors expands them into the Color fields below.
	 */
	private int colorSecondaryRgb, colorPrimaryRgb, colorTertiaryRgb, colorQuaternaryRgb, colorQuinaryRgb;

	/**
	 * Shown as " [n]" after the name when creature levels are enabled and the value is above zero.
	 */
	private int stackCount = 0;
	/**
	 * Overlay clip drawn over the unit, timed by displayTime so that it does not reset with walk
	 * or hit animations.
	 */
	private FrameClip overlayEffect = null;

	// --- UI ---
	public String name;
	/**
	 * Last composed label string; drawNameLabel draws this field.
	 */
	private String cachedName = null;
	public boolean visible = true;
	// Set back to false when the world drops its transient state (World.clearTransientState).
	public boolean dead = false;
	/**
	 * While set, updateAndDraw times the sprite from hitElapsed rather than animTime. After
	 * hitDuration seconds it clears the flag and returns to baseFrame.
	 */
	public boolean hitActive = false;
	public float hitDuration = 0.4f;
	public float hitElapsed = 0f;
	/**
	 * Speech text. When it is non-null it replaces the name label and is cleared after 8 seconds
	 * of accumulated delta.
	 */
	public String chatText = null;
	public float chatTimer = 0f;
	public int maxHp;
	/**
	 * Multiplier applied to delta for animTime only; updateAnimSpeed sets it.
	 */
	private float animSpeed = 1.0f;
	/**
	 * Unscaled time since creation, used for the overlay, the icon and their light effects.
	 */
	private float displayTime = 0f;
	public int targetId = -1;

	// --- STATUS BAR ---
	private static ShapeRenderer shapeRenderer = null;
	public boolean showHpBar = false;
	public boolean showMpBar = false;
	public float hpRatio = 1.0f;
	public float mpRatio = 1.0f;
	/**
	 * When true, drawStatusBars draws HP above an energy bar and may add a badge, in place of the
	 * HP/MP pair.
	 */
	public boolean showSplitBars = false;
	public float energyRatio = 0f;
	/**
	 * -1 hides the badge. Otherwise thresholds 25, 60 and 77 choose status icon frames 9, 10 and
	 * 11, and lower values choose frame 8.
	 */
	public int badgeLevel = -1;

	// --- ICON ---
	private boolean showIcon = false;
	private FrameAnimation2 icon = null;

	// --- BAKING ---
	private static final List drawQueue = new ArrayList(16);

	// --- GRAPHICS OWNED ---
	private static final Matrix4 tempTransform = new Matrix4();

	// --- GRAPHICS BORROWED ---
	private static final Matrix4 tempMatrix = new Matrix4();

	// --- RENDERING ---
	private static final com.badlogic.gdx.graphics.g2d.GlyphLayout measureLayout =
		new com.badlogic.gdx.graphics.g2d.GlyphLayout();


	/**
	 * Slot draw orders handed to each draw command; the current frame index decides which of the
	 * three arrays is used.
	 */
	private static final int[] slotOrderA = {4, 3, 0, 6, 8, 9, 2, 5};
	private static final int[] slotOrderB = {5, 3, 0, 6, 8, 9, 2, 4};
	private static final int[] slotOrderC = {3, 0, 6, 8, 9, 2, 4, 5};

	/**
	 * Tints expanded from the packed RGB fields. They are reused so that no Color object is
	 * allocated per frame.
	 */
	private final Color colorPrimary = new Color(1f, 1f, 1f, 1f);
	private final Color colorSecondary = new Color(1f, 1f, 1f, 1f);
	private final Color colorTertiary = new Color(1f, 1f, 1f, 1f);
	private final Color colorQuaternary = new Color(1f, 1f, 1f, 1f);
	private final Color colorQuinary = new Color(1f, 1f, 1f, 1f);

	/**
	 * Outfit clips per equipment slot, or null when the id is 0. The shield outfit is loaded but
	 * never drawn in this class.
	 */
	public Outfit helmAnim;
	public Outfit armorAnim;
	public Outfit weaponAnim;
	public Outfit shieldAnim;


	/** Light effects queued by the units; effectPool holds reusable entries */
	public static final List effectQueue = new ArrayList();
	/**
	 * Spare SpriteData entries. obtainEffect takes the last one so removal is constant time, and
	 * creates a new entry when the pool is empty.
	 */
	public static final List effectPool = new ArrayList();
	/**
	 * Pops a reusable effect entry for spawnEffect. Every field it needs is overwritten after the
	 * pop, so leftover values from earlier use are harmless.
	 */
	private static SpriteData obtainEffect() {
		if (effectPool.isEmpty()) {
			return new SpriteData();
		}
		return (SpriteData) effectPool.remove(effectPool.size() - 1);
	}

	/**
	 * Sort order for the layered draw commands before they are baked or drawn.
	 */
	private static final Comparator drawOrder = new DrawOrderComparator();
	/**
	 * Recycled RenderItems. Each rebuild moves the previous drawQueue contents here before
	 * refilling the queue.
	 */
	private static final List drawPool = new ArrayList(128);


	/**
	 * Loads icon 593 on first enable. Disabling keeps the loaded icon for later use.
	 */
	public final void setShowIcon(boolean show) {
		this.showIcon = show;
		if (show && icon == null) {
			// If the loader returns null, updateAndDraw retries this lookup every frame while
			// showIcon is set.
			icon = Assets.iconLoaderInstance.getIcon(593);
		}
	}
	/**
	 * Creates a renderable unit view with sprite, animation, and world position.
	 *
	 * @param uid unique unit id
	 * @param unitTypeId graphic id of the unit
	 * @param name display name
	 * @param teamId team id
	 * @param direction starting direction
	 * @param position starting tile
	 * @param scale tile size scale
	 */
	public BattleUnitView(int uid, int unitTypeId, String name, int teamId, int direction, IntTriple position,
			float scale, int effectId, int weaponId, int armorId, int helmId, int shieldId, int colorSecondaryRgb,
			int colorPrimaryRgb, int colorTertiaryRgb, int colorQuaternaryRgb, int colorQuinaryRgb, int stackCount, int maxHp) {
		this.uid = uid;
		this.unitTypeId = unitTypeId;
		this.name = name;
		this.teamId = teamId;
		this.effectId = effectId;

		this.weaponId = weaponId;
		this.armorId = armorId;
		this.helmId = helmId;
		this.shieldId = shieldId;
		this.colorSecondaryRgb = colorSecondaryRgb;
		this.colorPrimaryRgb = colorPrimaryRgb;
		this.colorTertiaryRgb = colorTertiaryRgb;
		this.colorQuaternaryRgb = colorQuaternaryRgb;
		this.colorQuinaryRgb = colorQuinaryRgb;
		this.stackCount = stackCount;
		// A maxHp of zero or less is replaced by 700.
		if (maxHp > 0) {
			this.maxHp = maxHp;
		} else {
			this.maxHp = 700;
		}

		this.position = position;
		// Maps the direction to a frame index; for example, direction 1 gives frame 5.
		this.baseFrame = toFrameIndex(direction);
		this.currentFrame = baseFrame;
		this.animTime = 0f;

		// World position is the tile times the scale, so tile (3, 5) at scale 32 starts at (96,
		// 160).
		this.drawX = position.x * scale;
		this.drawY = position.y * scale;
		this.moving = false;

		// 0 and 1 mean no overlay, so setOverlayEffect is skipped for them.
		if (effectId != 0 && effectId != 1) {
			this.setOverlayEffect(effectId);
		}

		// Colours, outfits and the state key must all be ready before the first draw, because the
		// baked-texture key depends on every one of them.
		updateColors();
		loadAnimSets();
		updateStateKey();
	}
	private void updateStateKey() {
		// For example, type 10 with weapon 3 and everything else 0 gives "10_3_0_0_0_0_0_0_0_0".
		stateKey = unitTypeId + "_" + weaponId + "_" + armorId + "_" + helmId + "_" + 
				shieldId + "_" + 
				colorSecondaryRgb + "_" + colorPrimaryRgb + 
				"_" + colorTertiaryRgb + "_" + 
				colorQuaternaryRgb + "_" + 
				colorQuinaryRgb;
		// Dropping the cached frame makes the next draw look up regions under the new key instead
		// of showing the old appearance.
		cachedFrame = -1;
	}
	private void updateColors() {
		// Unpacks 0xRRGGBB into 0..1 channels with full alpha. For example, 0xFF8000 becomes (1.0,
		// 0.502, 0.0, 1). Bits above 24 are ignored.
		colorPrimary.set(
				((colorPrimaryRgb >> 16) & 0xFF) / 255f, 
				((colorPrimaryRgb >> 8) & 0xFF) / 255f, 
				(colorPrimaryRgb & 0xFF) / 255f, 1f
			);
		colorSecondary.set(
				((colorSecondaryRgb >> 16) & 0xFF) / 255f, 
				((colorSecondaryRgb >> 8) & 0xFF) / 255f, 
				(colorSecondaryRgb & 0xFF) / 255f, 1f
			);
		colorTertiary.set(
				((colorTertiaryRgb >> 16) & 0xFF) / 255f, 
				((colorTertiaryRgb >> 8) & 0xFF) / 255f, 
				(colorTertiaryRgb & 0xFF) / 255f, 1f
			);
		colorQuaternary.set(
				((colorQuaternaryRgb >> 16) & 0xFF) / 255f, 
				((colorQuaternaryRgb >> 8) & 0xFF) / 255f, 
				(colorQuaternaryRgb & 0xFF) / 255f, 1f
			);
		colorQuinary.set(
				((colorQuinaryRgb >> 16) & 0xFF) / 255f, 
				((colorQuinaryRgb >> 8) & 0xFF) / 255f, 
				(colorQuinaryRgb & 0xFF) / 255f, 1f
			);
	}
	private void loadAnimSets() {
		// Without a loader the previous outfit references stay unchanged.
		if (Assets.outfitLoaderInstance != null) {
			helmAnim = helmId != 0 ? Assets.outfitLoaderInstance.getOutfit(helmId) : null;
			armorAnim = armorId != 0 ? Assets.outfitLoaderInstance.getOutfit(armorId) : null;
			weaponAnim = weaponId != 0 ? Assets.outfitLoaderInstance.getOutfit(weaponId) : null;
			shieldAnim = shieldId != 0 ? Assets.outfitLoaderInstance.getOutfit(shieldId) : null;
		}
	}
	/**
	 * Scales the animation speed so that the clip for the given direction lasts targetDuration.
	 */
	public final void updateAnimSpeed(int direction, float targetDuration) {
		MobSet mobSet;
		MobAnimation mobAnim;
		// Base clip length comes from the mob animation for this direction when the type passes
		// isGlConstant. Otherwise it comes from the first of the helm, armor and weapon outfits
		// that has the slot. If none applies it falls back to 0.4 s.
		float baseDuration = UiHelper.isGlConstant(unitTypeId)
		? (mobSet = Assets.mobLoaderInstance.getMobSet(this.unitTypeId)) != null
			&& (mobAnim = (MobAnimation) mobSet.animations.get(direction)) != null ? mobAnim.totalDuration : 0.4f
		: this.helmAnim != null && this.helmAnim.slots.containsKey(direction) 
			? ((FrameSequence)this.helmAnim.slots.get(direction)).totalDuration 
			: (this.armorAnim != null && this.armorAnim.slots.containsKey(direction) 
				? ((FrameSequence)this.armorAnim.slots.get(direction)).totalDuration 
				: (this.weaponAnim != null && this.weaponAnim.slots.containsKey(direction) 
					? ((FrameSequence)this.weaponAnim.slots.get(direction)).totalDuration 
					: 0.4f));
		// A zero or negative duration would give a meaningless or infinite rate, so the speed
		// resets to normal.
		if (targetDuration <= 0f || baseDuration <= 0f) {
			this.animSpeed = 1.0f;
		} else {
			// For example, a 0.8 s clip that must fit a 0.4 s step gives animSpeed 2.0, so the
			// clip plays twice as fast.
			this.animSpeed = 1.0f * baseDuration / targetDuration;
		}
	}

	/**
	 * Converts a direction value (0..3) to an animation frame index.
	 *
	 * @param direction direction id from the server
	 * @return mapped frame index
	 */
	public static int toFrameIndex(int direction) {

		// Directions 0..3 map to frames 2, 5, 3 and 4; anything else maps to frame 1.
		switch (direction) {

			case 0:
				return 2;

			case 1:
				return 5;

			case 2:
				return 3;

			case 3:
				return 4;

			default:
				return 1;
		}
	}
	/**
	 * Updates the unit's state (animation timers, hit effects, movement interpolation) 
	 * and draws the unit to the screen using the provided SpriteBatch.
	 *
	 * @param batch SpriteBatch for rendering
	 * @param settings Global rendering settings (tile size)
	 * @param delta Time elapsed since last frame
	 */
	public final void updateAndDraw(SpriteBatch batch, LayoutConfig settings, float delta) {
		// Hidden units neither draw nor advance any timer, so a move or hit in progress pauses
		// until the unit is visible again.
		if (!visible) return;

		// animTime follows the animation speed, while displayTime runs on real time for overlays
		// and icons.
		this.animTime += delta * this.animSpeed;
		this.displayTime += delta;

		if (this.chatText != null) {

			this.chatTimer += delta;
			// The text is dropped after 8 s, and the timer is reset for the next message.
			if (this.chatTimer >= 8.0f) {
				this.chatText = null;
				this.chatTimer = 0f;
			}
		}

		if (this.hitActive) {

			this.hitElapsed += delta;
			// Ending the hit restarts the idle clip from time 0 on the base frame.
			if (this.hitElapsed >= this.hitDuration) {
				this.hitActive = false;
				this.currentFrame = this.baseFrame;
				this.animTime = 0f;
			}
		}

		if (this.moving) {

			// Elapsed time is clamped so progress never passes 1. With duration 0.5 and elapsed
			// 0.25, progress is 0.5 and the unit sits halfway.
			this.moveElapsed = Math.min(this.moveElapsed + delta, this.moveDuration);
			float progress = this.moveElapsed / this.moveDuration;

			this.drawX = MathUtils.lerp(this.moveStartX, this.moveEndX, progress);
			this.drawY = MathUtils.lerp(this.moveStartY, this.moveEndY, progress);

			// On completion the exact end point is set, which also overwrites the NaN the lerp
			// would give for a zero duration. The tile then advances by moveDx and moveDy while
			// keeping z.
			if (this.moveElapsed >= this.moveDuration) {

				this.drawX = this.moveEndX;
				this.drawY = this.moveEndY;
				this.position = new IntTriple(this.position.x + this.moveDx, this.position.y + this.moveDy, this.position.z);
				this.moving = false;

				this.currentFrame = this.baseFrame;
				this.animTime = 0f;
			}
		}

		// Aura values 1, 2 and 3 pick the white, cyan and red target sheets; any other non-zero
		// value draws nothing.
		if (this.auraType != 0) {

			Texture targetTex = null;
			if (this.auraType == 1) targetTex = Assets.targetWhite;
			else if (this.auraType == 2) targetTex = Assets.targetCyan;
			else if (this.auraType == 3) targetTex = Assets.targetRed;

			if (targetTex != null) {
				float tileSize = settings.tileSize;

				int frameW = 64;
				int frameH = 44;
				int frameCount = 3;
				float speed = 0.15f;

				// Three 64x44 frames of 0.15 s each. At animTime 0.35 the index is 2 % 3 = 2, so
				// the source x is 128.
				int frameIdx = ((int) (this.animTime / speed)) % frameCount;
				int srcX = frameIdx * frameW;

				// The marker is centred horizontally on the tile and placed near its bottom. With
				// tileSize 64 the x offset is 0 and the y offset is 64 - 29.3.
				float drawXPos = this.drawX + (tileSize - frameW) / 2f;
				float drawYPos = this.drawY + tileSize - (frameH / 1.5f);

				batch.setColor(Color.WHITE);
				// Drawing at y + height with a negative height reverses the source rows vertically
				// while covering the same area.
				batch.draw(targetTex, drawXPos, drawYPos + frameH, frameW, -frameH, srcX, 0, frameW, frameH, false, false);
			}
		}

		// During a hit the clip time restarts from when the hit began instead of continuing the
		// walk time.
		float activeTime = this.hitActive ? this.hitElapsed : this.animTime;

		if (UiHelper.isGlConstant(this.unitTypeId)) {
			MobSet anim = this.getMobSet();
			// With no mob set or no frame the method returns early, which also skips the overlay,
			// the icon and the light effects for this frame.
			if (anim == null) return;

			TextureRegion currentFrameTr = anim.getFrame(this.currentFrame, activeTime);
			Vector2 offset = anim.getFrameOffset(this.currentFrame, activeTime);

			if (currentFrameTr == null || offset == null) return;

			batch.draw(
				currentFrameTr,
				this.drawX + offset.x,
				this.drawY + offset.y + currentFrameTr.getRegionHeight(),
				currentFrameTr.getRegionWidth(),
				-currentFrameTr.getRegionHeight()
			);
		} else {

			// Sub-frame index from the helm clip, or else the armor clip. It is 0 when neither has
			// the slot, and with the frame it identifies the baked image.
			int roundedTime = 0;

			if (this.helmAnim != null && this.helmAnim.hasSlot(this.currentFrame)) {
				FrameSequence helmSeq = (FrameSequence) this.helmAnim.slots.get(this.currentFrame);
				roundedTime = helmSeq.getFrameIndex(activeTime);
			} else if (this.armorAnim != null && this.armorAnim.hasSlot(this.currentFrame)) {
				FrameSequence armorSeq = (FrameSequence) this.armorAnim.slots.get(this.currentFrame);
				roundedTime = armorSeq.getFrameIndex(activeTime);
			}

			boolean dynamicRendered = false;

			// The baked texture is reused without any lookup until the frame or sub-frame changes,
			// or until updateStateKey clears the cache.
			if (this.currentFrame != this.cachedFrame || roundedTime != this.cachedSubFrame || this.cachedRegion == null) {
				String subFrameKey = this.stateKey + "_" + this.currentFrame + "_" + roundedTime;
				TextureRegion bakedTex = TextureBaker.getRegion(subFrameKey);

				if (bakedTex != null) {
					this.cachedRegion = bakedTex;
					this.cachedFrame = this.currentFrame;
					this.cachedSubFrame = roundedTime;
				} else {
					// Earlier commands are returned to the pool before the queue is rebuilt, so
					// obtainDrawCommand reuses them instead of allocating.
					List queue = drawQueue;
					drawPool.addAll(queue);
					queue.clear();

					// Frames 5, 9 and 13 use order A, frames 2, 4, 6, 8 and 12 use order B, and
					// all other frames use order C.
					int[] slotOrder = this.currentFrame == 5 || this.currentFrame == 9 || this.currentFrame == 13
						? slotOrderA
						: (this.currentFrame == 4 || this.currentFrame == 8 || this.currentFrame == 12 || this.currentFrame == 2 || this.currentFrame == 6 ? slotOrderB : slotOrderC);

					// Helm, armor and weapon parts are queued with layer arguments 0, 1 and 2.
					// Null parts in a frame are skipped, but the offset, mode and order arrays are
					// indexed in step with the frames.
					if (this.helmAnim != null && this.helmAnim.hasSlot(this.currentFrame)) {
						FrameSequence eqSeq = (FrameSequence) this.helmAnim.slots.get(this.currentFrame);
						if (eqSeq != null) {
							TextureRegion[] frames = eqSeq.getFrames(activeTime);
							Vector2[] offsets = eqSeq.getOffsets(activeTime);
							int[] modes = eqSeq.getModes(activeTime);
							int[] orders = eqSeq.getOrders(activeTime);
							if (frames != null) {
								for (int j = 0; j < frames.length; ++j) {
									if (frames[j] != null) {
										drawQueue.add(obtainDrawCommand(frames[j], offsets[j], modes[j], orders[j], 0, slotOrder));
									}
								}
							}
						}
					}

					if (this.armorAnim != null && this.armorAnim.hasSlot(this.currentFrame)) {
						FrameSequence eqSeq = (FrameSequence) this.armorAnim.slots.get(this.currentFrame);
						if (eqSeq != null) {
							TextureRegion[] frames = eqSeq.getFrames(activeTime);
							Vector2[] offsets = eqSeq.getOffsets(activeTime);
							int[] modes = eqSeq.getModes(activeTime);
							int[] orders = eqSeq.getOrders(activeTime);
							if (frames != null) {
								for (int j = 0; j < frames.length; ++j) {
									if (frames[j] != null) {
										drawQueue.add(obtainDrawCommand(frames[j], offsets[j], modes[j], orders[j], 1, slotOrder));
									}
								}
							}
						}
					}

					if (this.weaponAnim != null && this.weaponAnim.hasSlot(this.currentFrame)) {
						FrameSequence eqSeq = (FrameSequence) this.weaponAnim.slots.get(this.currentFrame);
						if (eqSeq != null) {
							TextureRegion[] frames = eqSeq.getFrames(activeTime);
							Vector2[] offsets = eqSeq.getOffsets(activeTime);
							int[] modes = eqSeq.getModes(activeTime);
							int[] orders = eqSeq.getOrders(activeTime);
							if (frames != null) {
								for (int j = 0; j < frames.length; ++j) {
									if (frames[j] != null) {
										drawQueue.add(obtainDrawCommand(frames[j], offsets[j], modes[j], orders[j], 2, slotOrder));
									}
								}
							}
						}
					}

					// The combined layers must be sorted before baking or drawing so that overlaps
					// come out the same both ways.
					this.drawQueue.sort(drawOrder);

					// Baking is limited by TextureBaker per frame. When it refuses, the layers are
					// drawn directly and the cache is left unset, so the bake is retried on a
					// later frame.
					if (TextureBaker.canDrawThisFrame()) {
						boolean wasDrawing = batch.isDrawing();
						// The batch is ended around the bake so its pending sprites are flushed
						// first, and is resumed only if it was drawing before.
						if (wasDrawing) batch.end();
						TextureRegion bakedTr = TextureBaker.bakeRegion(subFrameKey, drawQueue, colorPrimary, colorSecondary, colorTertiary, colorQuaternary);
						if (wasDrawing) batch.begin();

						this.cachedRegion = bakedTr;
						this.cachedFrame = this.currentFrame;
						this.cachedSubFrame = roundedTime;
					} else {
						dynamicRendered = true;
						for (int ix = 0; ix < this.drawQueue.size(); ++ix) {
							RenderItem cmd = (RenderItem) this.drawQueue.get(ix);
							// Command layers 1 to 4 take the primary to quaternary tints; any
							// other layer draws untinted.
							switch (cmd.layer) {
								case 1: batch.setColor(colorPrimary); break;
								case 2: batch.setColor(colorSecondary); break;
								case 3: batch.setColor(colorTertiary); break;
								case 4: batch.setColor(colorQuaternary); break;
								default: batch.setColor(Color.WHITE);
							}
							batch.draw(
								cmd.textureRegion,
								this.drawX + cmd.position.x,
								this.drawY + cmd.position.y + cmd.textureRegion.getRegionHeight(),
								cmd.textureRegion.getRegionWidth(),
								-cmd.textureRegion.getRegionHeight()
							);
						}
						batch.setColor(Color.WHITE);
					}
				}
			}

			if (!dynamicRendered && this.cachedRegion != null) {
				batch.setColor(Color.WHITE);
				int CHAR_SIZE = 64;
				// The baked region is drawn flipped and stretched to 128x128, with its corner 64
				// px left of and above the draw position.
				batch.draw(this.cachedRegion, this.drawX - CHAR_SIZE, this.drawY - CHAR_SIZE + (CHAR_SIZE * 2), CHAR_SIZE * 2, -(CHAR_SIZE * 2));
			}
		}

		// Colour is reset so a tint from the layer loop does not reach the overlay or the icon.
		batch.setColor(Color.WHITE);

		if (this.overlayEffect != null) {
			TextureRegion frame = this.overlayEffect.frameAt(this.displayTime);
			Vector2 off = this.overlayEffect.offsetAt(this.displayTime);
			if (frame != null && off != null) {
				batch.draw(
					frame, 
					this.drawX + off.x, 
					this.drawY + off.y + frame.getRegionHeight(), 
					frame.getRegionWidth(), 
					-frame.getRegionHeight()
				);
			}
		}

		if (this.showIcon) {
			// Falls back to a loader lookup each frame when setShowIcon could not load the icon.
			FrameAnimation2 currentIcon = this.icon != null ? this.icon : (Assets.iconLoaderInstance != null
				? Assets.iconLoaderInstance.getIcon(593) : null);
			if (currentIcon != null) {
				TextureRegion frame = currentIcon.frameAt(this.displayTime);
				if (frame != null) {
					Vector2 anchorOffset = currentIcon.offsetAt(this.displayTime);
					// The icon is right-aligned to the tile edge, offset vertically by its anchor,
					// and rounded to whole pixels to avoid blurry sampling.
					float baseIconX = this.drawX + settings.tileSize - frame.getRegionWidth();
					float baseIconY = this.drawY + anchorOffset.y;
					batch.draw(
						frame,
						(int) MathUtils.round(baseIconX),
						(int) MathUtils.round(baseIconY + frame.getRegionHeight()),
						frame.getRegionWidth(),
						-frame.getRegionHeight()
					);
					// A positive anchor index doubles as the light graphic id queued for this
					// icon.
					if (currentIcon.anchorIndex > 0) {
						this.spawnEffect(currentIcon.anchorIndex, currentIcon.tint, this.displayTime);
					}
				}
			}
		}

		// Light effects are queued every frame from the mob animation of the current frame, the
		// icon and the overlay. Each is queued only when its strength, index or layer is positive.
		MobSet mobAnim = this.getMobSet();
		if (mobAnim != null) {
			MobAnimation frameSet = (MobAnimation)mobAnim.animations.get(this.currentFrame);
			if (frameSet != null && frameSet.lightStrength > 0) {
				this.spawnEffect(frameSet.lightStrength, frameSet.lightColor, activeTime);
			}
		}

		if (this.overlayEffect != null && this.overlayEffect.layer > 0) {
			this.spawnEffect(this.overlayEffect.layer, this.overlayEffect.tint, this.displayTime);
		}
	}

	/**
	 * Queues a light effect at the unit's current drawing position.
	 *
	 * @param graphicId graphic id of the effect
	 * @param tint color of the effect
	 * @param animTime current animation time
	 */
	private void spawnEffect(int graphicId, Color tint, float animTime) {
			// Without a light loader or a matching light set, nothing is queued and no pooled
			// entry is taken.
			PlainAnimation anim = Assets.lightLoaderInstance != null
				? Assets.lightLoaderInstance.getLightSet(graphicId) : null;
			if (anim == null) return;
			SpriteData spr = obtainEffect();
			spr.entity = anim;
			spr.tint = tint;
			Vector2 vOff = anim.getOffset(animTime);
			// The screen x is stored in positionY and the screen y in positionZ. Whatever reads
			// effectQueue must use this same mapping.
			spr.positionY = this.drawX + (float) vOff.x + 0f;
			spr.positionZ = this.drawY + (float) vOff.y + 0f;
			effectQueue.add(spr);
	}

	/**
	 * Draws the status bars (HP/MP) above the unit if applicable.
	 *
	 * @param batch SpriteBatch for rendering
	 * @param settings Global rendering settings (tile size)
	 */
	public final void drawStatusBars(SpriteBatch batch, LayoutConfig settings) {
		// Hidden units and team 2 get no bars.
		if (!this.visible || this.teamId == 2) return;

		int baseScreenX = MathUtils.round(this.drawX);
		int baseScreenY = MathUtils.round(this.drawY);

		float TILE_SIZE = settings.tileSize;
		// The bars are 70% of the tile wide and 7% high, centred above the unit. With tileSize 64,
		// iW is 45, iH is 4 (rounded), bX is drawX + 9.5 rounded, and bY is drawY - 5.
		float targetW = TILE_SIZE * 0.70f;
		float targetH = TILE_SIZE * 0.07f;

		final int iW = (int)MathUtils.round(targetW);
		final int iH = (int)MathUtils.round(targetH);
		int bX = MathUtils.round(baseScreenX + (TILE_SIZE - iW) * 0.5f);
		int bY = MathUtils.round(baseScreenY - iH - 1);

		if (this.showSplitBars) {
			// The HP bar sits one bar height plus a 1 px gap above the energy bar.
			int hpY = (int)MathUtils.round(bY - (iH + 1));

			// Draw 9-slice HP Bar
			batch.setColor(Color.WHITE);
			// The frame patch is one pixel larger on each side than the fill, and the fill width
			// is the ratio times iW. Ratios outside 0..1 are not clamped.
			Assets.objectBarPatch.draw(batch, bX - 1, hpY - 1, iW + 2, iH + 2);
			batch.setColor(Color.GREEN);
			batch.draw(Assets.objectBarRegion, bX, hpY, iW * this.hpRatio, iH);

			// Draw 9-slice ENERGY Bar
			batch.setColor(Color.WHITE);
			Assets.objectBarPatch.draw(batch, bX - 1, bY - 1, iW + 2, iH + 2);
			batch.setColor(Color.YELLOW);
			batch.draw(Assets.objectBarRegion, bX, bY, iW * this.energyRatio, iH);
			batch.setColor(Color.WHITE);

			// Draw badge icon
			if (this.badgeLevel >= 0) {
				int statusIdx = 8;
				if (this.badgeLevel >= 77) statusIdx = 11;
				else if (this.badgeLevel >= 60) statusIdx = 10;
				else if (this.badgeLevel >= 25) statusIdx = 9;

				TextureRegion region = Assets.statusIconFrames[statusIdx];
				if (region != null) {
					float drawW = region.getRegionWidth();
					float drawH = region.getRegionHeight();
					float drawX_ico = bX + iW + 4;
					// The icon is centred vertically on the span of both bars, placed 4 px right
					// of them, and drawn flipped. For example, level 30 selects frame 9.
					float drawY_ico = hpY + (bY + iH - hpY) / 2f - drawH / 2f + drawH;
					batch.draw(region, MathUtils.round(drawX_ico), MathUtils.round(drawY_ico), drawW, -drawH);
				}
			}
		} else if (this.showHpBar || this.showMpBar) {
			int destY = MathUtils.round(bY);

			// With MP shown, MP takes the lower slot and a green HP bar goes above it. Without MP,
			// the HP bar colour depends on the team.
			if (this.showMpBar) {
				batch.setColor(Color.WHITE);
				Assets.objectBarPatch.draw(batch, bX - 1, destY - 1, iW + 2, iH + 2);
				batch.setColor(Color.BLUE);
				batch.draw(Assets.objectBarRegion, bX, destY, iW * this.mpRatio, iH);

				int hpY = MathUtils.round(destY - (iH + 1));
				batch.setColor(Color.WHITE);
				Assets.objectBarPatch.draw(batch, bX - 1, hpY - 1, iW + 2, iH + 2);
				batch.setColor(Color.GREEN);
				batch.draw(Assets.objectBarRegion, bX, hpY, iW * this.hpRatio, iH);
			} else {
				Color hpColor;
				switch (this.teamId) {
					// Teams 3 and 4 get yellow and red HP fills; all other teams get green.
					case 3: hpColor = Color.YELLOW; break;
					case 4: hpColor = Color.RED; break;
					default: hpColor = Color.GREEN; break;
				}
				batch.setColor(Color.WHITE);
				Assets.objectBarPatch.draw(batch, bX - 1, destY - 1, iW + 2, iH + 2);
				batch.setColor(hpColor);
				batch.draw(Assets.objectBarRegion, bX, destY, iW * this.hpRatio, iH);
			}
			batch.setColor(Color.WHITE);
		}
	}

	/**
	 * Draws the unit's chat text, or else its name (plus stack count and UID in debug), above the character.
	 *
	 * @param batch SpriteBatch for rendering
	 * @param settings Global rendering settings (tile size, overlay flag)
	 * @param zoom text scale factor
	 */
	public final void drawNameLabel(SpriteBatch batch, LayoutConfig settings, float zoom) {
		// Debug mode overrides both the hidden flag and the team 2 exclusion.
		if (!debugMode && (!this.visible || this.teamId == 2)) return;

		if (this.chatText != null) {
			final String chatStr = this.chatText;
			if (chatStr == null || chatStr.isEmpty()) return;

			// The author prefix uses an empty name when none is set, so the prefix is just ":".
			final String authorPrefix = (this.name != null ? this.name : "") + ":";
			final String fullText = authorPrefix + " " + chatStr;

			// The font is chosen from the full text, but only the message and the prefix are
			// drawn.
			BitmapFont font = Assets.fontFor(fullText);

			float TILE_SIZE = settings.tileSize;
			float boxWidth = TILE_SIZE * 5.0f;
			float avgScale = font.getData().scaleX;
			float origY = font.getData().scaleY;
			float originalDown = font.getData().down;
			float originalLineHeight = font.getData().lineHeight;
			// Line spacing is reduced to 80% while wrapped chat is laid out and drawn. The finally
			// block restores it even if drawing throws.
			font.getData().down = originalDown * 0.8f;
			font.getData().lineHeight = originalLineHeight * 0.8f;
			savedProjection.set(batch.getProjectionMatrix());
			try {
				// Build cached layouts for title and author/text when absent or zoom/text changed
				font.getData().setScale(avgScale * zoom, origY * zoom);
				if (this.titleLayout == null || !chatStr.equals(this.titleCache) || this.titleScale != zoom) {
					// The message wraps in a box five tiles wide, centred on the unit.
					this.titleLayout = new GlyphLayout(font, chatStr, Color.YELLOW, boxWidth, Align.center, true);
					this.titleCache = chatStr;
					this.titleScale = zoom;
				}
				if (this.textLayout == null || !authorPrefix.equals(this.textCache) || this.textScale != zoom) {
					this.textLayout = new GlyphLayout(font, authorPrefix);
					this.textCache = authorPrefix;
					this.textScale = zoom;
				}
				float nameH = this.textLayout.height;
				float textOffset = TILE_SIZE * 0.3f;
				if (this.showHpBar || this.showMpBar || this.showSplitBars) {
					textOffset = TILE_SIZE * 0.35f;
				}
				// The message sits above the unit and the author line sits above the message, with
				// a gap of half the name height. The offset is larger when bars are shown.
				float startY = this.drawY - textOffset;
				float drawStartX = this.drawX + (TILE_SIZE / 2f) - (boxWidth / 2f);
				float gap = nameH * 0.5f;
				float titleDrawY = startY - this.titleLayout.height;
				float nameY = startY - this.titleLayout.height - nameH - gap;
				// Restore font scale before applying per-batch projection scale and drawing
				font.getData().setScale(avgScale, origY);
				// The projection is scaled by zoom and Y is flipped, so coordinates are divided by
				// zoom and Y is negated. At zoom 2, world x 100 is drawn at 50.
				tempProjection.set(savedProjection).scale(zoom, -zoom, 1f);
				batch.setProjectionMatrix(tempProjection);
				float invZoom = 1f / zoom;
				float textX = drawStartX * invZoom;
				float titleTextY = -titleDrawY * invZoom;
				float nameTextY = -nameY * invZoom;
				float textWidth = boxWidth * invZoom;
				font.setColor(Color.BLACK);
				// Four black copies offset by 1 unit on each axis form an outline before the
				// yellow fill is drawn.
				font.draw(batch, chatStr, textX - 1, titleTextY, textWidth, Align.center, true);
				font.draw(batch, chatStr, textX + 1, titleTextY, textWidth, Align.center, true);
				font.draw(batch, chatStr, textX, titleTextY - 1, textWidth, Align.center, true);
				font.draw(batch, chatStr, textX, titleTextY + 1, textWidth, Align.center, true);
				font.setColor(Color.YELLOW);
				font.draw(batch, chatStr, textX, titleTextY, textWidth, Align.center, true);
				font.setColor(Color.BLACK);
				font.draw(batch, authorPrefix, textX - 1, nameTextY, textWidth, Align.center, false);
				font.draw(batch, authorPrefix, textX + 1, nameTextY, textWidth, Align.center, false);
				font.draw(batch, authorPrefix, textX, nameTextY - 1, textWidth, Align.center, false);
				font.draw(batch, authorPrefix, textX, nameTextY + 1, textWidth, Align.center, false);
				font.setColor(Color.YELLOW);
				font.draw(batch, authorPrefix, textX, nameTextY, textWidth, Align.center, false);
			} finally {
				batch.setProjectionMatrix(savedProjection);
				font.getData().setScale(avgScale, origY);
				font.getData().down = originalDown;
				font.getData().lineHeight = originalLineHeight;
				font.setColor(Color.WHITE);
			}
			return;
		}
		// The team 2 check is repeated for the name path.
		if (!debugMode && this.teamId == 2) return;

		String drawName = this.name;

		// settings is null-checked here, but the tileSize read below needs it non-null.
		if (settings != null && settings.showCreatureLevels && this.stackCount > 0) {
			drawName = this.name + " [" + this.stackCount + "]";
		}

		if (debugMode) {
			drawName = drawName + " [UID: " + this.uid + "]";
		}
		// cachedName ends up equal to drawName whichever branch runs.
		if (this.cachedName == null || !this.cachedName.equals(drawName)) {
			this.cachedName = drawName;
		}

		drawName = this.cachedName;

		BitmapFont font = Assets.fontFor(drawName);
		// The layout is rebuilt only when the text changes. It sets the label width used to centre
		// the text under the zoom.
		if (this.nameLayout == null || !drawName.equals(this.nameCache)) {
			this.nameLayout = new GlyphLayout(font, drawName);
			this.nameCache = drawName;
		}

		float scaledWidth = this.nameLayout.width * zoom;
		float TILE_SIZE=settings.tileSize;
		// The scaled label width is centred on the tile. For example, a 40-unit name at zoom 1.5
		// is 60 wide, so on a 64 tile it starts 2 units right of drawX.
		float localX = this.drawX + (TILE_SIZE - scaledWidth) / 2f;
		Color txtColor = Color.WHITE;

		switch (this.teamId) {
			case 1:
			case 5:
			case 6: txtColor = Color.GREEN; break;
			case 3: txtColor = Color.YELLOW; break;
			case 4: txtColor = Color.RED; break;
			default: txtColor = Color.WHITE; break;
		}
		// For team 1, a case-insensitive "GM-" prefix turns the label red and "PM-" turns it blue,
		// overriding green.
		if (this.teamId == 1 && this.name != null) {
			if (this.name.regionMatches(true, 0, "GM-", 0, 3)) {
				txtColor = Color.RED;
			} else if (this.name.regionMatches(true, 0, "PM-", 0, 3)) {
				txtColor = Color.BLUE;
			}
		}

		// The label goes 20 units above the unit, or 30 when any bar is shown, then moves up a
		// further 4% of the tile.
		float baseTextY = this.drawY - 20.0f;

		if (this.showHpBar || this.showMpBar || this.showSplitBars) {
			baseTextY = this.drawY - 30.0f;
		}

		float finalTextY = baseTextY - (TILE_SIZE * 0.04f);

		float savedScaleX = font.getData().scaleX;
		float savedScaleY = font.getData().scaleY;
		savedProjection.set(batch.getProjectionMatrix());
		try {
			// Ensure font scale is restored to base while writing
			font.getData().setScale(savedScaleX, savedScaleY);
			// Use tempProjection to avoid mutating camera matrix
			tempProjection.set(savedProjection);
			tempProjection.scale(zoom, -zoom, 1f);
			batch.setProjectionMatrix(tempProjection);

			float invZoom = 1f / zoom;
			float drawX_base = localX * invZoom;
			float drawY_base = -finalTextY * invZoom;

			font.setColor(Color.BLACK);
			font.draw(batch, drawName, drawX_base - 1, drawY_base);
			font.draw(batch, drawName, drawX_base + 1, drawY_base);
			font.draw(batch, drawName, drawX_base, drawY_base - 1);
			font.draw(batch, drawName, drawX_base, drawY_base + 1);

			font.setColor(txtColor);
			font.draw(batch, drawName, drawX_base, drawY_base);
		} finally {
			batch.setProjectionMatrix(savedProjection);
			font.getData().setScale(savedScaleX, savedScaleY);
			font.setColor(Color.WHITE);
		}
	}

	/**
	 * Sets the unit's facing direction and resets animation.
	 *
	 * @param direction direction id from the server
	 */
	public final void setDirection(int direction) {
		// The direction cannot change during a step, so the walk frame is not replaced before the
		// move ends.
		if (this.moving) return;
		this.baseFrame = toFrameIndex(direction);
		this.currentFrame = this.baseFrame;
		this.animTime = 0f;
	}

	/**
	 * Selects the overlay effect drawn on the unit for the given effect id.
	 *
	 * @param overlayType effect id; 0, 1 and unknown values remove the overlay
	 */
	public final void setOverlayEffect(int overlayType) {

			int layer;

			// Ids come in pairs mapped to sub-outfit layers 1 to 7. For example, 6 and 7 both
			// select layer 3.
			switch (overlayType) {

				case 0:
				case 1:
					this.overlayEffect = null;
					return;

				case 2:
				case 3:
					layer = 1;
					break;

				case 4:
				case 5:
					layer = 2;
					break;

				case 6:
				case 7:
					layer = 3;
					break;

				case 8:
				case 9:
					layer = 4;
					break;

				case 10:
				case 11:
					layer = 5;
					break;

				case 12:
				case 13:
					layer = 6;
					break;

				case 14:
				case 15:
					layer = 7;
					break;
				default:
					this.overlayEffect = null;
					return;				
			}

			// The sub-outfit loader is not null-checked here.
			this.overlayEffect = Assets.subOutfitLoaderInstance.getSubOutfit(layer);
		}

	/**
	 * Returns the mob animation set for the current unit graphic.
	 *
	 * @return MobSet instance
	 */
	private MobSet getMobSet() {
		// Called every frame from updateAndDraw for outfit-based units as well, where it only
		// supplies light effects.
		return Assets.mobLoaderInstance.getMobSet(this.unitTypeId);
	}

	/**
	 * Changes the visual appearance of a unit in the battle scene, including its animation set, 
	 * weapon, armor, helmet, shield, and color values.
	 * <p>This method updates the unit's colors, outfit animations and state key.
	 *
	 * <h3>Parameters:</h3>
	 * <ul>
	 *     <li><code>unitTypeId</code> - The new animation set ID for the unit.</li>
	 *     <li><code>weaponId</code> - ID of the weapon to display.</li>
	 *     <li><code>armorId</code> - ID of the armor to display.</li>
	 *     <li><code>helmId</code> - ID of the helmet to display.</li>
	 *     <li><code>shieldId</code> - ID of the shield to display.</li>
	 *     <li><code>colorSecondaryRgb</code> - Secondary color of the unit.</li>
	 *     <li><code>colorPrimaryRgb</code> - Primary color of the unit.</li>
	 *     <li><code>colorTertiaryRgb</code> - Tertiary color of the unit.</li>
	 *     <li><code>colorQuaternaryRgb</code> - Quaternary color of the unit.</li>
	 *     <li><code>colorQuinaryRgb</code> - Quinary color of the unit.</li>
	 * </ul>
	 */
	public final void setAppearance(int unitTypeId, int weaponId, int armorId, int helmId, int shieldId, 
		int colorSecondaryRgb, int colorPrimaryRgb, int colorTertiaryRgb, int colorQuaternaryRgb, int colorQuinaryRgb) {

		// The caller passes the secondary colour before the primary, matching the constructor
		// order.
		this.unitTypeId = unitTypeId;
		this.weaponId = weaponId;
		this.armorId = armorId;
		this.helmId = helmId;
		this.shieldId = shieldId;

		this.colorSecondaryRgb = colorSecondaryRgb;
		this.colorPrimaryRgb = colorPrimaryRgb;
		this.colorTertiaryRgb = colorTertiaryRgb;
		this.colorQuaternaryRgb = colorQuaternaryRgb;
		this.colorQuinaryRgb = colorQuinaryRgb;

		// Colours, outfits and then the state key are refreshed. The key update clears the cached
		// frame so the new look is baked or drawn from the next frame on.
		updateColors();
		loadAnimSets();
		updateStateKey();
	}

	/**
	 * Static helper to get a drawing command for the unit from the pool.
	 */
	 private static RenderItem obtainDrawCommand(TextureRegion textureRegion, Vector2 position, int anchor, int z, int layer, int[] frameSlotDrawOrder) {
			// A command comes from the end of the pool when one is available and a new one is
			// created otherwise; set overwrites every field before it is returned.
			RenderItem cmd;
			if (drawPool.isEmpty()) {
				cmd = new RenderItem();
			} else {
				cmd = (RenderItem)drawPool.remove(drawPool.size() - 1);
			}
			cmd.set(textureRegion, position, anchor, z, layer, frameSlotDrawOrder);
			return cmd;
		}
}
