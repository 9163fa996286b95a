package app;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.util.Map;

public class DepotWindow {
    protected final LayoutConfig config;
    protected final Stage stage;
    protected final Map itemMap;
    protected boolean compact = false;
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final Stack[] slotStacks = new Stack[7];
    protected ImageButton centerButton;
    private int columnCount = 7;
    private Table slotTable;
    private ScrollPane scrollPane;
    protected ImageButton mapButton;
    protected Label titleLabel;
    protected Container infoContainer;
    protected Group bottomGroup;
    protected Image background;
    protected Image borderImage;
    protected Container gridContainer;
    protected Group contentGroup;
    protected Actor backdrop;
    protected Image backgroundImage2;
    protected Image borderFrame;
    protected Label mapLabel;
    protected ImageButton closeButton;
    protected ImageButton centerButton2;
    protected Group contentGroup2;
    protected Image closeImage;
    protected Image playerMarker;
    protected Group markerGroup;
    protected Texture mapTexture;
    protected TextureRegionDrawable mapDrawable;
    protected int radius = 35;
    protected int centerX;
    protected int centerY;
    protected int floor;
    protected int brushSize = 30;
    protected Image highlight;
    protected ImageButton plusButton;
    protected ImageButton minusButton;
    protected ImageButton centerButton3;
    protected ScrollPane listPane;
    protected DragAndDrop dragAndDrop;
    protected boolean dragEnabled = false;
    protected Group overlayGroup2;
    private Image frameBg;
    private Label headerLabel;
    private ImageButton actionButton;
    private ImageButton leftButton;
    private ImageButton nextButton;
    private NinePatchDrawable backgroundPatch;
    private NinePatchDrawable borderPatch;
    private Image headerImage;
    ImageButton[] extraButtons;
    int[] slotItemIds;
    boolean expanded = false;
    private int pageIndex = 0;
    private TextureRegionDrawable clearDrawable;
    Drawable buttonDrawable;
    private Drawable pressedBg;

    /**
     * Each control is checked for null, so this can be called before all of them exist.
     */
    private void setControlsTouchable(Touchable t) {
        if (plusButton != null) plusButton.setTouchable(t);
        if (minusButton != null) minusButton.setTouchable(t);
        if (centerButton3 != null) centerButton3.setTouchable(t);
        if (gridContainer != null) gridContainer.setTouchable(t);
        if (borderImage != null) borderImage.setTouchable(t);
        if (mapButton != null) mapButton.setTouchable(t);
        if (infoContainer != null) infoContainer.setTouchable(t);
    }

    public final void hidePanel() {
        if (overlayGroup2 != null) overlayGroup2.setVisible(false);
        expanded = false;
        // Scroll focus is released so scroll input no longer goes to the hidden list.
        if (stage != null && stage.getScrollFocus() == scrollPane) stage.setScrollFocus(null);
    }

    /**
     * index is 1-based. Out-of-range values and a missing or empty id array are ignored without a
     * refresh.
     */
    public final void setSlotValue(int index, int iconIndex) {
        if (slotItemIds == null || slotItemIds.length == 0) return;
        int i = index - 1;
        if (i >= 0 && i < slotItemIds.length) {
            slotItemIds[i] = iconIndex;
            refreshSlotIcons();
        }
    }

    protected final void layoutPanel3(float w, float h) {
        // True only on Android or iOS, and only when LayoutConfig.isPhoneLike() is false. Either
        // this or a portrait stage (h > w) selects the compact layout.
        boolean isMobile = !((Gdx.app.getType() != Application.ApplicationType.Android && Gdx.app.getType() != Application.ApplicationType.iOS) || LayoutConfig.isPhoneLike());
        boolean isPortrait = h > w;
        boolean useCompact = isMobile || isPortrait;
        compact = useCompact;

        // Sizes are only recomputed while the panel is shown. The stored compact flag above is
        // still updated when it is hidden.
        if (overlayGroup2 != null && overlayGroup2.isVisible()) {
            float uiScale = LayoutConfig.getUiScale();
            // Compact or phone-like layouts scale by densityScale; otherwise slots scale by
            // uiScale.
            float slotSize = config.tileSize * (useCompact || LayoutConfig.isPhoneLike() ? config.densityScale : uiScale);
            float iconSize = useCompact ? LayoutConfig.getBaseWidth() : UiHelper.fontSize(config) * uiScale;
            float slotRow = slotSize;
            float gap = useCompact ? 6f : 6f * uiScale;
            float pad = useCompact ? 30f : 8f * uiScale;
            float actionH = useCompact ? iconSize * 0.8f : iconSize * 1.02f;
            // The close button's aspect ratio sets the action width. Math.max(1, height) prevents
            // division by zero, and the fixed ratio is used when the asset is missing.
            float actionW = actionH * (Assets.closeButtonIdle != null ? ((float) Assets.closeButtonIdle.getWidth() / Math.max(1f, (float) Assets.closeButtonIdle.getHeight())) : 0.71875f);
            // The number of visible slot rows is clamped to [3, 10] when compact and [6, 10]
            // otherwise. For example, h = 720 and slotSize = 48 give floor(432 / 48) = 9 rows when
            // not compact.
            int rawSlots = (int) Math.floor((h * (useCompact ? 0.65f : 0.60f)) / slotSize);
            int minSlots = useCompact ? 3 : 6;
            int maxSlots = 10;
            int slotCount = Math.max(minSlots, Math.min(maxSlots, rawSlots));
            float gridW = columnCount * slotSize;
            float scrollPad = useCompact ? 45f : 20f * uiScale;
            float gridW2 = (useCompact || uiScale == 1f) ? (gridW + scrollPad) : (gridW + scrollPad) * 0.97f;
            if (useCompact || uiScale == 1f) {
                headerLabel.setFontScale(1f);
            } else {
                headerLabel.setFontScale(uiScale > 1f ? 1.15f : 1f);
            }
            headerLabel.pack();
            float titleW = headerLabel.getWidth();
            float headerH = iconSize;
            float scrollH = slotCount * slotSize;
            float offset = useCompact ? 1f : uiScale;
            float basePanW = gridW2 + 2f * pad;
            // Only at uiScale 1 outside compact mode, the panel is widened so the title fits
            // between two action buttons with their margins.
            if (!useCompact && uiScale == 1f) {
                float minPanW = titleW + 2f * (actionW + 8f * offset);
                if (basePanW < minPanW) basePanW = minPanW;
            }
            // The panel height is the header, the list rows and the bottom button row, with gaps
            // between them and padding on both ends.
            float basePanH = headerH + gap + scrollH + gap + slotRow + 2f * pad;
            float panW, panH, panX, panY;
            if (useCompact) {
                boolean fullW = !isPortrait;
                float offY;
                float offX;
                // In compact landscape the panel is centred on the world view span and w is
                // replaced by that span. In portrait it is pushed up by offY. For example,
                // tileSize 32 and densityScale 1 give (96 + 4) * 2 + 28 = 228.
                if (fullW) {
                    offX = World.viewStart;
                    w = World.viewEnd - World.viewStart;
                    offY = 0f;
                } else {
                    offY = (3f * (config.tileSize * config.densityScale) + 4f) * 2f + 28f;
                    offX = 0f;
                }
                float availH = (h - offY) * 0.95f;
                float desiredW = Math.min(basePanW, w * 0.95f);
                panH = Math.min(basePanH, availH);
                panX = offX + (w - desiredW) * 0.5f;
                panY = offY + (h - offY - panH) * 0.5f;
                panW = desiredW;
            } else {
                panW = Math.min(basePanW, w * 0.95f);
                panH = Math.min(basePanH, h * 0.95f);
                panX = (w - panW) * 0.5f;
                panY = (h - panH) * 0.5f;
            }
            // Bounds are rounded to whole pixels before being applied to the group.
            panX = Math.round(panX);
            panY = Math.round(panY);
            panW = Math.round(panW);
            panH = Math.round(panH);
            overlayGroup2.setBounds(panX, panY, panW, panH);

            frameBg.setBounds(0f, 0f, panW, panH);
            float contentPad = pad;
            float contentW = panW - 2f * contentPad;
            float headerX = contentPad;
            float headerY = panH - contentPad - headerH;
            headerImage.setBounds(headerX, headerY, contentW, headerH);
            actionButton.setSize(actionW, actionH);
            // Outside compact mode the offset is negative, which moves the action button outward
            // by half the padding.
            float actionOffset = useCompact ? 15f : -pad / 2f;
            actionButton.setPosition(panW - contentPad - actionW - actionOffset, headerY + (headerH - actionH) / 2f);

            float outerGap = 6f * offset;
            // The title gets the width left after reserving room for the action button and its
            // gaps on both sides. It never drops below 40.
            float titleSpace = contentW - (actionW + Math.abs(actionOffset) + outerGap) * 2f;
            float titleW2 = Math.max(40f, Math.min(titleW, titleSpace));
            headerLabel.setSize(titleW2, headerH);
            headerLabel.setPosition(headerX + (contentW - titleW2) * 0.5f, headerY);

            float slotX = contentPad;
            float slotY = contentPad;
            float scrollX = slotSize * 1.5f;
            float scrollY = slotSize * 1.5f;
            float scrollAvail = gridW2;
            float listX = slotX;
            if (contentW > scrollAvail) {
                listX += (contentW - scrollAvail) * 0.5f;
            }
            leftButton.setSize(scrollX, slotRow * 0.8f);
            leftButton.setPosition(slotX, slotY + (slotRow - (slotRow * 0.8f)) / 2f);
            // On the first page the left button is disabled and dimmed to 35% alpha.
            leftButton.setTouchable(pageIndex <= 0 ? Touchable.disabled : Touchable.enabled);
            leftButton.getColor().a = pageIndex <= 0 ? 0.35f : 1f;
            nextButton.setSize(scrollY, slotRow * 0.8f);
            nextButton.setPosition(slotX + contentW - scrollY, slotY + (slotRow - (slotRow * 0.8f)) / 2f);

            float listY = slotY + slotRow + gap;
            float listW = gridW2;
            float listH = headerY - listY - gap;
            scrollPane.setBounds(listX, listY, listW, listH);
            // Only horizontal scrolling is disabled; the list still scrolls vertically.
            scrollPane.setScrollingDisabled(true, false);
            scrollPane.invalidate();
            scrollPane.layout();
            slotTable.invalidateHierarchy();
            slotTable.layout();
            // The header actors are raised after the relayout so they draw above the list.
            headerImage.toFront();
            headerLabel.toFront();
            actionButton.toFront();
        }
    }

    private void rebuildDragAndDrop() {
        // Registrations are cleared before being re-added, so repeated calls do not stack
        // duplicate sources or targets. With no extra buttons nothing changes at all.
        if (dragAndDrop == null || extraButtons == null || extraButtons.length == 0) return;
        if (!dragEnabled) { dragAndDrop.clear(); return; }
        dragAndDrop.clear();
        // Slot buttons are numbered 1 to 9. The seven stacks are numbered 10 to 16 and map to
        // slotStacks[0..6]. Extra buttons pass both their index i and the number i + 1.
        for (int i = 0; i < 9; i++) dragAndDrop.addTarget(new DepotDropTarget(this, slotButtons[i], i + 1));
        int[] backpackSlots = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < backpackSlots.length; i++) {
            dragAndDrop.addSource(new DepotDragSource(this, slotStacks[backpackSlots[i] - 10], backpackSlots[i]));
        }
        for (int i = 0; i < 9; i++) dragAndDrop.addSource(new BackpackDragSource(this, slotButtons[i], i + 1));
        for (int i = 0; i < extraButtons.length; i++) {
            dragAndDrop.addTarget(new DepotDropTarget2(this, extraButtons[i], i, i + 1));
            dragAndDrop.addSource(new DepotDragSource2(this, extraButtons[i], i, i + 1));
        }
    }

    protected final boolean isMinimapVisible() {
        return contentGroup != null && contentGroup.isVisible();
    }

    public final void toggleMinimap() {
        if (isMinimapVisible()) { hideMinimap(); return; }
        // This must run before the visibility calls, because backdrop and contentGroup are created
        // there. Each open recentres on the current position.
        buildMinimap();
        backdrop.setVisible(true);
        contentGroup.setVisible(true);
        backdrop.toFront();
        contentGroup.toFront();
        floor = config.posZ;
        centerX = config.posX;
        centerY = config.posY;
        layoutPanel(stage.getWidth(), stage.getHeight());
        redrawMap();
    }

    final void hideMinimap() {
        if (contentGroup != null) contentGroup.setVisible(false);
        if (backdrop != null) backdrop.setVisible(false);
    }

    private void buildMinimap() {
        // A non-null contentGroup marks the minimap as already built, so this runs only once.
        if (contentGroup != null) return;

        if (clearDrawable == null) clearDrawable = solidDrawable(0f, 0f, 0f, 0f);

        if (buttonDrawable == null) {
            TextureRegionDrawable fallback = solidDrawable(0.18f, 0.18f, 0.18f, 0.95f);
            Drawable n = Assets.gridIdlePatch != null ? Assets.gridIdlePatch : fallback;
            buttonDrawable = n;
            // When there is no active patch, the pressed look reuses the idle drawable.
            Drawable a = Assets.gridActivePatch != null ? Assets.gridActivePatch : buttonDrawable;
            pressedBg = a;
        }

        if (backgroundPatch == null) {
            backgroundPatch = new NinePatchDrawable(Assets.mainmenuBackdrop);
        }

        if (borderPatch == null) {
            borderPatch = new NinePatchDrawable(Assets.headerBackdrop);
        }

        backdrop = new Actor();
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new ConsumeInputListener(this));
        backdrop.setVisible(false);
        // Added before contentGroup, so the backdrop sits beneath the minimap in the stage.
        stage.addActor(backdrop);

        contentGroup = new Group();
        contentGroup.setVisible(false);
        contentGroup.setTouchable(Touchable.enabled);
        stage.addActor(contentGroup);

        backgroundImage2 = new Image(backgroundPatch);
        contentGroup.addActor(backgroundImage2);

        borderFrame = new Image(borderPatch);
        contentGroup.addActor(borderFrame);

        mapLabel = new Label(Assets.translate(config.language, "id_minimap"), new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
        mapLabel.setAlignment(1);
        mapLabel.setEllipsis(true);
        contentGroup.addActor(mapLabel);

        // This clamp always yields 40, so a radius outside [5, 60] is reset to 40.
        int defaultRadius = MathUtils.clamp(40, 5, 60);
        if (radius < 5 || radius > 60) radius = defaultRadius;

        contentGroup2 = new Group();
        contentGroup.addActor(contentGroup2);

        recreateTexture();
        if (mapDrawable == null) {
            TextureRegion region = new TextureRegion(mapTexture);
            // The region is flipped vertically before being wrapped.
            region.flip(false, true);
            mapDrawable = new TextureRegionDrawable(region);
        }

        closeImage = new Image(mapDrawable);
        closeImage.setScaling(Scaling.fill);
        contentGroup2.addActor(closeImage);

        markerGroup = new Group();
        markerGroup.setTouchable(Touchable.enabled);
        contentGroup2.addActor(markerGroup);

        TextureRegionDrawable closeUp = toDrawable(Assets.closeButtonIdle);
        TextureRegionDrawable closeDown = toDrawable(Assets.closeButtonActive);
        ImageButton.ImageButtonStyle closeStyle = new ImageButton.ImageButtonStyle();
        closeStyle.imageUp = closeUp;
        closeStyle.imageDown = closeDown;
        closeButton = new ImageButton(closeStyle);
        closeButton.getImage().setScaling(Scaling.fit);
        closeButton.getImageCell().pad(0f).expand().fill();
        closeButton.addListener(new ActionClickListener3(this));
        contentGroup.addActor(closeButton);

        // Trim a one-pixel border off the magnifier icon
        TextureRegion magnifierRegion = Assets.contextLookMagnifier != null ? new TextureRegion(Assets.contextLookMagnifier) : null;
        // The trim is applied only when more than 2 px remain in each direction, so the region
        // keeps a positive size.
        if (magnifierRegion != null && magnifierRegion.getRegionWidth() > 2 && magnifierRegion.getRegionHeight() > 2) {
            magnifierRegion.setRegion(magnifierRegion.getRegionX() + 1, magnifierRegion.getRegionY() + 1, magnifierRegion.getRegionWidth() - 2, magnifierRegion.getRegionHeight() - 2);
        }
        TextureRegionDrawable magnifierDrawable = magnifierRegion != null ? new TextureRegionDrawable(magnifierRegion) : null;

        centerButton2 = createButton(buttonDrawable, pressedBg, magnifierDrawable);
        centerButton2.addListener(new ZoomClickListener(this));
        markerGroup.addActor(centerButton2);

        if (Assets.minimapPlayer != null) {
            playerMarker = new Image(new TextureRegionDrawable(new TextureRegion(Assets.minimapPlayer)));
            playerMarker.setScaling(Scaling.none);
        } else {
            // Fallback marker: a 7x7 black square with a white 5x5 centre, leaving a 1 px dark
            // border. Nearest filtering keeps the edges sharp.
            Pixmap pix = new Pixmap(7, 7, Pixmap.Format.RGBA8888);
            pix.setColor(0f, 0f, 0f, 1f);
            pix.fill();
            pix.setColor(1f, 1f, 1f, 1f);
            pix.fillRectangle(1, 1, 5, 5);
            Texture tex = new Texture(pix);
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            // The Pixmap can be disposed once the Texture has been built from it.
            pix.dispose();
            playerMarker = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
        }
        contentGroup2.addActor(playerMarker);

        if (highlight == null) {
            highlight = new Image(createPingDrawable());
            highlight.setVisible(false);
            highlight.setTouchable(Touchable.disabled);
            contentGroup2.addActor(highlight);
            // Both calls send actors to the back: highlight first, then closeImage. This leaves
            // the map image at the bottom, the highlight just above it, and the markers on top.
            highlight.toBack();
            closeImage.toBack();
        }

        closeImage.setTouchable(Touchable.enabled);
        closeImage.addListener(new PanTouchListener(this));

        redrawMap();
    }

    final boolean hasMovedBeyondThreshold(IntTriple worldPos) {
        // A brushSize of zero or less disables the check. Any floor change counts as moved.
        // Otherwise Manhattan distance is used; dx 20 and dy 15 give 35, which exceeds 30.
        if (brushSize <= 0) return false;
        if (worldPos.z != config.posZ) return true;
        int dx = Math.abs(worldPos.x - config.posX);
        int dy = Math.abs(worldPos.y - config.posY);
        return (dx + dy) > brushSize;
    }

    final void showPing() {
        if (highlight == null) return;
        floor = config.posZ;
        centerX = config.posX;
        centerY = config.posY;
        redrawMap();
        // Pending actions are cleared and alpha is reset to 0, so a repeated ping restarts the
        // fade. The whole sequence lasts 0.64 s.
        highlight.clearActions();
        highlight.setVisible(true);
        highlight.getColor().a = 0f;
        highlight.addAction(Actions.sequence(
                Actions.fadeIn(0.08f),
                Actions.delay(0.28f),
                Actions.fadeOut(0.28f),
                Actions.visible(false)
        ));
    }

    // Translucent filled circle with a brighter outline
    private static Drawable createPingDrawable() {
        // The radius is size/2 - 2, which is 62 around centre 64. This leaves a 2 px margin so the
        // outline stays inside the texture.
        int size = 128;
        Pixmap pix = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pix.setColor(1f, 1f, 1f, 0f);
        pix.fill();
        pix.setColor(1f, 1f, 1f, 0.12f);
        pix.fillCircle(size / 2, size / 2, (size / 2) - 2);
        pix.setColor(1f, 1f, 1f, 0.35f);
        pix.drawCircle(size / 2, size / 2, (size / 2) - 2);
        Texture tex = new Texture(pix);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pix.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

}
