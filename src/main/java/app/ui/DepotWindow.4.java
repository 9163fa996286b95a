package app.ui;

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
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

/**
 * Depot window UI and logic.
 */
public class DepotWindow {
    private World world;
    protected final LayoutConfig config;
    protected final Stage stage;
    protected final ChatState connection;

    protected Image anchorImage;
    protected boolean compact = false;

    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final ImageButton[] arrowButtons = new ImageButton[2];
    protected ImageButton centerButton;
    protected final int[] slotIds = new int[16];
    protected final Drawable[] arrowDrawables = new Drawable[2];
    private int columnCount = 7;
    private Table slotTable;
    private ScrollPane scrollPane;
    private ScrollPane.ScrollPaneStyle scrollStyle;

    protected Stack mapStack;
    protected ImageButton mapButton;
    protected Label titleLabel;
    protected Image fillBar, counterIcon;
    protected Label countLabelA, countLabelB;
    protected int countB = 0, max = 1;
    protected boolean flagOn = false;

    protected Group overlayGroup;
    protected Table chatTable;
    protected Group contentGroup;
    protected Image backgroundImage2;
    protected Image playerMarker;
    protected TextureRegionDrawable mapDrawable;
    protected ImageButton emptyButton;
    protected ScrollPane listPane;
    protected Actor backdrop2;
    protected boolean locked = false;
    protected boolean dialogOpen = false;

    protected Group overlayGroup2;
    private Image depotBackground;
    private Label pageTitleLabel;
    private ImageButton closeButton;
    private ImageButton leftButton;
    private ImageButton nextButton;
    private NinePatchDrawable depotBackgroundPatch;
    private NinePatchDrawable depotFramePatch;
    private Image depotFrame;
    ImageButton[] extraButtons;
    private Image[] slotLockOverlays;
    int[] slotItemIds;
    boolean[] slotLocked;
    private boolean switchPending = false;
    boolean expanded = false;
    private String depotTitle = "";
    private int pageIndex = 0;
    int unlockedSlots = 0;
    private int slotCount = 0;
    private TextureRegionDrawable clearDrawable;
    Drawable buttonDrawable;
    private Drawable pressedBg;
    private TextureRegionDrawable lockedSlotDrawable;
    private TextureRegionDrawable prevIcon;
    private TextureRegionDrawable prevPressedIcon;
    private TextureRegionDrawable nextIcon;
    private TextureRegionDrawable nextPressedIcon;

    public final void setValue(int value) {
        countB = value;
        // Fill width scales to 105 px. For example, countB 50 with max 100 gives ratio 0.5 and
        // width 53. Values above max or below 0 are clamped, so the bar never overflows or
        // inverts.
        float ratio = MathUtils.clamp(countB / (float) max, 0f, 1f);
        int width = Math.round(105f * ratio);
        // Drops any running size animation so it cannot override the width set here.
        fillBar.clearActions();
        fillBar.setSize(width, 14f);
        countLabelB.setText(countB + "/" + max);
    }

    public final void setUnlocked(int value) {
        // Any positive value picks the grey texture, and zero or less picks the mana one.
        flagOn = value > 0;
        Texture texture = flagOn ? Assets.statusGrey : Assets.statusMana;
        fillBar.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
        // The new drawable is sized from the same countB/max ratio as setValue, so switching
        // textures keeps the current fill width.
        float ratio = MathUtils.clamp(countB / (float) max, 0f, 1f);
        int width = Math.round(105f * ratio);
        fillBar.setSize(width, 14f);
    }

    // Binary search for the highest level whose XP threshold has been reached.
    private static int findTierIndex(long xp) {
        // Searches levels 1 to 9999, assuming XpCurve thresholds never decrease. XP below the
        // level-1 threshold still returns 1.
        int low = 1;
        int high = Math.max(1, 9999);
        while (low < high) {
            // Rounding mid up is what lets the loop end when low = mid is taken; rounding down
            // would loop forever once high = low + 1.
            int mid = (low + high + 1) >>> 1;
            if (xp >= XpCurve.getXpForLevel(mid)) low = mid; else high = mid - 1;
        }
        return low;
    }

    public final void setProgress(long currentXp, long nextLevelXp) {
        final int tier = findTierIndex(currentXp);
        final long baseXp = XpCurve.getXpForLevel(tier);
        // A supplied next threshold is used only when it is above the current tier's base.
        // Otherwise the curve's next level is used.
        long nextXp = (nextLevelXp > baseXp) ? nextLevelXp : XpCurve.getXpForLevel(tier + 1);
        long delta = Math.max(0L, currentXp - baseXp);
        long span  = nextXp - baseXp;
        // Example: base 1000, next 1500, current 1250 gives 250/500 = 0.5 and width 53. A zero or
        // negative span shows a full bar.
        float ratio = (span <= 0) ? 1f : MathUtils.clamp((float)delta / (float)span, 0f, 1f);
        int width = Math.round(105f * ratio);

        float currentWidth = counterIcon.getWidth();
        // Cancels an unfinished grow animation so the new target is not fought by the old one.
        counterIcon.clearActions();
        // Growth animates over 0.1 s, a decrease snaps at once, and an equal width only reasserts
        // the 6 px height.
        if (width > currentWidth) {
            counterIcon.addAction(Actions.sizeTo(width, 6f, 0.1f));
        } else if (width < currentWidth) {
            counterIcon.setSize(width, 6f);
        } else {
            counterIcon.setHeight(6f);
        }
    }

    private static TextureRegionDrawable solidDrawable(float r, float g, float b, float a) {
        // One-pixel texture of a single colour. The pixmap can be disposed once the Texture has
        // been created from it.
        Pixmap pixmap = new Pixmap(1,1, Pixmap.Format.RGBA8888);
        pixmap.setColor(r,g,b,a); pixmap.fill();
        TextureRegionDrawable out =
            new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose(); return out;
    }

    private TextureRegionDrawable toDrawable(Texture texture) {
        // A null texture yields the shared transparent drawable, created once on first need.
        if (texture != null) return new TextureRegionDrawable(new TextureRegion(texture));
        if (clearDrawable == null) clearDrawable = solidDrawable(0,0,0,0);
        return clearDrawable;
    }

    private static ImageButton createButton(Drawable up, Drawable down, Drawable imageUp) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        // imageDown repeats imageUp, so the icon does not change while pressed.
        style.up = up; style.down = down; style.imageUp = imageUp; style.imageDown = imageUp;
        return new ImageButton(style);
    }

    private void refreshSlotIcons() {
        // extraButtons and slotItemIds are always allocated together with the same length, so i
        // indexes both.
        for (int i = 0; i < extraButtons.length; i++) {
            ImageButton ib = extraButtons[i];
            if (ib == null) continue;
            int id = slotItemIds[i];
            ImageButton.ImageButtonStyle style = ib.getStyle();
            // Item id 0 marks an empty slot. It has no icon, and neither does an id the loader has
            // no icon for.
            if (id != 0) {
                AnimatedItem anim = (Assets.itemLoaderInstance != null) ? Assets.itemLoaderInstance.getIcon(id) : null;
                if (anim != null) {
                    // Only the first animation frame is shown, as a still icon.
                    TextureRegion frame = anim.getFrame(0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(frame);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    style.imageUp = null;
                    style.imageDown = null;
                }
            } else {
                style.imageUp = null;
                style.imageDown = null;
            }
            // Re-applying the style makes the button pick up the changed image drawables.
            ib.setStyle(style);
        }
    }

    public final boolean isShown() {
        return expanded && overlayGroup2 != null && overlayGroup2.isVisible();
    }

    final void prevPage() {
        if (!isShown()) return;
        // The pressed look is shown for 0.15 s even when the request below is then ignored. It is
        // skipped on the first page.
        if (leftButton != null && pageIndex > 0) {
            leftButton.clearActions();
            leftButton.getStyle().up = pressedBg;
            leftButton.getStyle().imageUp = prevPressedIcon;
            leftButton.addAction(Actions.sequence(
                Actions.delay(0.15f),
                Actions.run(() -> {
                    leftButton.getStyle().up = buttonDrawable;
                    leftButton.getStyle().imageUp = prevIcon;
                })
            ));
        }
        // Only one page request may be outstanding. showDepot clears this flag when the page
        // arrives.
        if (switchPending) { System.out.println("[DEPOT] Prev ignorado: aguardando página."); return; }
        if (pageIndex <= 0) { System.out.println("[DEPOT] Já está na primeira página."); return; }
        final int target = pageIndex - 1;
        switchPending = true;
        try { AudioManager.playSound(3); connection.requestSwitchDepotPage(target); }
        catch (Exception ex) { switchPending = false; Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", ex); }
    }

    final void nextPage() {
        if (!isShown()) return;
        if (nextButton != null) {
            nextButton.clearActions();
            nextButton.getStyle().up = pressedBg;
            nextButton.getStyle().imageUp = nextPressedIcon;
            nextButton.addAction(Actions.sequence(
                Actions.delay(0.15f),
                Actions.run(() -> {
                    nextButton.getStyle().up = buttonDrawable;
                    nextButton.getStyle().imageUp = nextIcon;
                })
            ));
        }
        if (switchPending) { System.out.println("[DEPOT] Next ignorado: aguardando página."); return; }
        // No upper bound is checked here, and the requested page is simply pageIndex + 1.
        final int target = pageIndex + 1;
        switchPending = true;
        try { AudioManager.playSound(3); connection.requestSwitchDepotPage(target); }
        catch (Exception ex) { switchPending = false; Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", ex); }
    }

    final void leaveShop() {
        if (overlayGroup2 != null) overlayGroup2.setVisible(false);
        expanded = false;
        // The backdrop is reset to cover the whole stage, undoing the narrower bounds set by
        // showDepot.
        if (backdrop2 != null) { backdrop2.setVisible(false); backdrop2.setBounds(0, 0, stage.getWidth(), stage.getHeight()); }
        setControlsTouchable(Touchable.enabled);
        // Scroll focus is released only if it still belongs to this slot pane.
        if (stage != null && stage.getScrollFocus() == scrollPane) stage.setScrollFocus(null);

        connection.leaveShopRequested = true;

        try {
            AudioManager.playSound(3);
            if (connection != null) connection.requestLeaveShop();
        } catch (Exception ex) {
            Gdx.app.error("Depot", "RequestLeaveShop", ex);
        }
    }

    final int findEmptySlot() {
        // Returns a 1-based slot number, or 0 when slots 1 to 9 are all taken. Only the first 9 of
        // the 16 slotIds entries are checked.
        for (int i = 1; i <= 9; i++) if (slotIds[i-1] == 0) return i;
        return 0;
    }

    public final void showDepot(String title, int page, int unlocked, int slots, int[] itemIds) {
        // While locked, a depot that is not already open opens only if dialogOpen is set. That
        // flag is consumed below.
        if (locked && !dialogOpen && !expanded) {
            return;
        }
        boolean mobile = (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) && !LayoutConfig.useDesktopLayout();
        boolean portrait = Gdx.graphics.getHeight() > Gdx.graphics.getWidth();
        // Compact layout is used on Android or iOS unless desktop layout is forced, and on any
        // portrait screen.
        compact = mobile || portrait;
        dialogOpen = false;

        // Build the depot panel once.
        if (overlayGroup2 == null) {
            if (clearDrawable == null) {
                clearDrawable = solidDrawable(0f, 0f, 0f, 0f);
            }
            Drawable buttonUp = Assets.buttonUp;
            TextureRegionDrawable fallback = solidDrawable(0.18f, 0.18f, 0.18f, 0.95f);
            buttonDrawable = buttonUp != null ? buttonUp : fallback;
            Drawable buttonDown = Assets.buttonDown;
            Drawable upDrawable = buttonDrawable;
            // Without a pressed texture, buttons keep their normal background when pressed.
            pressedBg = buttonDown != null ? buttonDown : upDrawable;
            lockedSlotDrawable = toDrawable(Assets.lockedSlot);
            TextureRegion prevRegion = new TextureRegion(Assets.depotArrow);
            TextureRegion prevPressedRegion = new TextureRegion(Assets.depotArrowPressed);
            prevIcon = new TextureRegionDrawable(prevRegion);
            prevPressedIcon = new TextureRegionDrawable(prevPressedRegion);
            // Separate regions are needed because flip() changes the region itself. Flipping
            // shared ones would also mirror the previous-page arrow.
            TextureRegion nextRegion = new TextureRegion(Assets.depotArrow);
            TextureRegion nextPressedRegion = new TextureRegion(Assets.depotArrowPressed);
            nextRegion.flip(true, false);
            nextPressedRegion.flip(true, false);
            nextIcon = new TextureRegionDrawable(nextRegion);
            nextPressedIcon = new TextureRegionDrawable(nextPressedRegion);

            overlayGroup2 = new Group();
            overlayGroup2.setVisible(false);
            overlayGroup2.setTouchable(Touchable.enabled);
            stage.addActor(overlayGroup2);
            overlayGroup2.addAction(new ViewportWatchAction(this));

            depotBackgroundPatch = new NinePatchDrawable(Assets.depotPanelPatch);
            depotFramePatch = new NinePatchDrawable(Assets.depotPanelFrame);
            depotBackground = new Image(depotBackgroundPatch);
            overlayGroup2.addActor(depotBackground);
            depotFrame = new Image(depotFramePatch);
            overlayGroup2.addActor(depotFrame);

            ImageButton.ImageButtonStyle prevStyle = new ImageButton.ImageButtonStyle();
            prevStyle.up = buttonDrawable; prevStyle.down = pressedBg;
            prevStyle.imageUp = prevIcon; prevStyle.imageDown = prevPressedIcon;
            leftButton = new ImageButton(prevStyle);
            leftButton.getImage().setScaling(Scaling.fit);
            leftButton.getImageCell().pad(0f).expand().fill();
            leftButton.addListener(new PagePrevListener(this));
            overlayGroup2.addActor(leftButton);

            pageTitleLabel = new Label("", new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
            pageTitleLabel.setAlignment(1);
            pageTitleLabel.setEllipsis(true);
            overlayGroup2.addActor(pageTitleLabel);

            ImageButton.ImageButtonStyle nextStyle = new ImageButton.ImageButtonStyle();
            nextStyle.up = buttonDrawable; nextStyle.down = pressedBg;
            nextStyle.imageUp = nextIcon; nextStyle.imageDown = nextPressedIcon;
            nextButton = new ImageButton(nextStyle);
            nextButton.getImage().setScaling(Scaling.fit);
            nextButton.getImageCell().pad(0f).expand().fill();
            nextButton.addListener(new PageNextListener(this));
            overlayGroup2.addActor(nextButton);

            TextureRegionDrawable closeUp = toDrawable(Assets.closeIcon);
            TextureRegionDrawable closeDown = toDrawable(Assets.closeIconPressed);
            ImageButton.ImageButtonStyle closeStyle = new ImageButton.ImageButtonStyle();
            closeStyle.imageUp = closeUp; closeStyle.imageDown = closeDown;
            closeButton = new ImageButton(closeStyle);
            closeButton.getImage().setScaling(Scaling.fit);
            closeButton.getImageCell().pad(0f).expand().fill();
            closeButton.addListener(new CloseOverlayListener(this));
            overlayGroup2.addActor(closeButton);

            slotTable = new Table();
            slotTable.top().left();
            slotTable.defaults().pad(0f).space(0f);
            if (scrollStyle == null) {
                scrollStyle = new ScrollPane.ScrollPaneStyle();
                scrollStyle.vScroll = new NinePatchDrawable(Assets.scrollTrack);
                scrollStyle.vScrollKnob = new NinePatchDrawable(Assets.scrollKnob);
                // Precedence makes this 45 in compact mode, or 20 times uiScale otherwise, so the
                // compact width is not scaled.
                float barWidth = compact ? 45f : 20f * LayoutConfig.uiScale();
                if (scrollStyle.vScroll instanceof BaseDrawable) {
                    ((BaseDrawable) scrollStyle.vScroll).setMinWidth(barWidth);
                }
                if (scrollStyle.vScrollKnob instanceof BaseDrawable) {
                    ((BaseDrawable) scrollStyle.vScrollKnob).setMinWidth(barWidth);
                }
            }
            scrollPane = new ScrollPane(slotTable, scrollStyle);
            scrollPane.setTouchable(Touchable.enabled);
            // Only vertical scrolling is allowed.
            scrollPane.setScrollingDisabled(true, false);
            scrollPane.setFadeScrollBars(false);
            scrollPane.setScrollbarsOnTop(false);
            scrollPane.setForceScroll(false, false);
            scrollPane.setFlickScroll(true);
            scrollPane.setFlickScrollTapSquareSize(20f);
            scrollPane.setCancelTouchFocus(true);
            scrollPane.setOverscroll(false, false);
            overlayGroup2.addActor(scrollPane);

            // Empty arrays let later code read lengths safely before the first grid build.
            extraButtons = new ImageButton[0];
            slotItemIds = new int[0];
            slotLockOverlays = new Image[0];
            slotLocked = new boolean[0];
        }

        // Receiving a page ends any pending page request, so navigation is enabled again.
        switchPending = false;
        depotTitle = title != null ? title : "";
        pageIndex = page;
        unlockedSlots = Math.max(0, unlocked);
        slotCount = Math.max(0, slots);

        // Rebuild the slot grid when the slot count changes.
        if (slotItemIds == null || slotItemIds.length != slotCount || columnCount != 7) {
            columnCount = 7;
            int count = slotCount;
            slotTable.clearChildren();
            // Align 10 is top|left.
            slotTable.align(10);
            extraButtons = new ImageButton[count];
            slotItemIds = new int[count];
            slotLockOverlays = new Image[count];
            slotLocked = new boolean[count];
            int columns = columnCount;
            // Example: 30 slots in 7 columns gives 5 rows, with 2 slots on the last one.
            int rows = (int) Math.ceil((float) count / columns);
            float cellSize = config.slotSize;
            // Touch scale applies in compact mode or forced desktop layout, and otherwise slots
            // stay at their base size.
            float scale = !compact && !LayoutConfig.useDesktopLayout() ? 1f : config.touchScale;
            float scaledSize = cellSize * scale;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns && index < count; index++, col++) {
                    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                    style.up = buttonDrawable;
                    style.down = pressedBg;
                    ImageButton button = new ImageButton(style);
                    button.getImage().setScaling(Scaling.none);
                    button.getImageCell().expand().center();
                    // A per-iteration copy, so each listener keeps its own slot index.
                    int slotIndex = index;
                    Image overlay = new Image();
                    overlay.setTouchable(Touchable.disabled);
                    overlay.setVisible(false);
                    overlay.setScaling(Scaling.stretch);
                    slotLockOverlays[slotIndex] = overlay;
                    Stack stack = new Stack();
                    stack.add(button);
                    stack.add(overlay);
                    // The stack is scaled around its bottom-left corner (align 12), so it grows up
                    // and right. It then fills the cell, which is already sized to the scaled
                    // size.
                    if (scale != 1f) {
                        stack.setTransform(true);
                        stack.setScale(scale);
                        stack.setOrigin(12);
                    }
                    Container<Stack> container = new Container<>(stack);
                    container.align(12);
                    container.width(cellSize).height(cellSize);
                    button.addListener(new DepotTakeListener(this, slotIndex));
                    extraButtons[index] = button;
                    slotTable.add(container).size(scaledSize, scaledSize);
                }
                slotTable.row();
            }
            Actor spacer = new Actor();
            spacer.setVisible(false);
            // Adds one cell's height of blank space below the last row.
            slotTable.add(spacer).colspan(columns).height(scaledSize).width(1f).row();
            scrollPane.setScrollX(0f);
            scrollPane.updateVisualScroll();
            slotTable.invalidateHierarchy();
            slotTable.layout();
            updateSlotLayout();
        }

        // Ids are copied only when the array length matches the slot count exactly. Otherwise
        // slots keep their previous ids, or 0 after a rebuild.
        if (itemIds != null && itemIds.length == slotCount) {
            System.arraycopy(itemIds, 0, slotItemIds, 0, slotCount);
        }
        refreshSlotIcons();
        updateSlotLayout();

        // Slots beyond the unlocked count are shown locked and disabled.
        if (slotLocked != null) {
            int length = slotLocked.length;
            // Example: 20 unlocked of 30 slots locks indices 20 to 29. Unlocked counts above the
            // slot count lock nothing.
            int open = Math.max(0, Math.min(unlockedSlots, length));
            for (int slot = 0; slot < length; slot++) {
                boolean lockedSlot = slot >= open;
                if (slotLocked != null && slot >= 0 && slot < slotLocked.length) {
                    slotLocked[slot] = lockedSlot;
                    ImageButton button = extraButtons[slot];
                    Image overlay = slotLockOverlays[slot];
                    if (overlay != null) {
                        if (lockedSlot) {
                            overlay.setDrawable(lockedSlotDrawable != null ? lockedSlotDrawable : solidDrawable(0f, 0f, 0f, 0.45f));
                            overlay.setVisible(true);
                            overlay.setColor(1f, 1f, 1f, 1f);
                            // Keeps the lock overlay drawn above the button inside the slot stack.
                            overlay.toFront();
                        } else {
                            overlay.setVisible(false);
                            overlay.setDrawable(null);
                        }
                    }
                    if (button != null) {
                        button.setDisabled(lockedSlot);
                    }
                }
            }
        }

        String caption;
        // Pages from 100 upward show only the title, and lower pages append the number, as in
        // "Title (2)".
        if (pageIndex >= 100) {
            caption = depotTitle;
        } else {
            caption = depotTitle + " (" + pageIndex + ")";
        }
        Assets.setLabelText(pageTitleLabel, caption);
        pageTitleLabel.setFontScale(1f);
        refreshPanels();
        refreshDepotControls();
        refreshDepotLayout();
        expanded = true;
        if (backdrop2 != null) {
            backdrop2.setVisible(true);
            // The backdrop spans from the left edge to the anchor image's left edge, or the full
            // width without an anchor.
            float right = anchorImage != null ? anchorImage.getX() : stage.getWidth();
            backdrop2.setBounds(0f, 0f, right, stage.getHeight());
            backdrop2.toFront();
        }
        // Other controls stay untouchable while the depot is open, and leaveShop re-enables them.
        setControlsTouchable(Touchable.disabled);
        overlayGroup2.setVisible(true);
        overlayGroup2.toFront();
        layoutPanel(stage.getWidth(), stage.getHeight());
        if (stage != null) {
            // Gives the slot pane scroll focus so wheel input scrolls the slots.
            stage.setScrollFocus(scrollPane);
        }
    }
}
