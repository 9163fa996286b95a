package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Most widgets used here (inputField, inputStack, chatPanel2, slotButtons, slotStacks, listPane
 * and others) are inherited from DepotWindow. This subclass re-parents several of them onto the
 * stage root so that every bounds call below is in stage coordinates.
 */
public class ChatPanel extends DepotWindow
{
    private World world;
    /**
     * Set inside the constructor before the one-time setup block. Because it is a fresh instance
     * field that starts false, that block runs exactly once per instance.
     */
    private boolean initialized = false;
    /**
     * True while the chat is expanded for typing. It selects the active or collapsed branch in
     * layoutPanel, and it gates both updateAnchor and updatePrivatePanel, so the bubble only
     * appears in the expanded state.
     */
    private boolean active = false;

    /**
     * A bare Actor created lazily by openChat. layoutPanel makes it visible, touchable and
     * stage-sized only while active, so taps that reach it go to its ClearTextClickListener.
     */
    private Actor focusCatcher;
    /**
     * Holds input text while the chat is collapsed or hidden, and openChat puts it back. It starts
     * as "" and is only assigned from getText(), so the isEmpty() checks on it do not meet null.
     */
    private String pendingText = "";

    /**
     * The bubble background and its label are created together on first use by ensureBubble and
     * are shown or hidden as a pair by updatePrivatePanel and hideBubble.
     */
    private Image bubbleBackground;
    private Label bubbleLabel;

    /**
     * Created by ensureCloseButton on the first expanded layout and shown only in the active
     * branch of layoutPanel.
     */
    private ImageButton closeButton2;

    /**
     * Fills the part of the input row to the right of the field in expanded mode. It is created by
     * ensureInputBackground and hidden in collapsed mode.
     */
    private Image inputBackground;

    /**
     * These three buttons and settingsButton are created on the first layoutPanel call and placed
     * as a block at slot 1. secondaryButton gets no image or listener here, and anchor and
     * emoteBar are later drawn at its position.
     */
    private ImageButton sendButton;
    private ImageButton secondaryButton;
    private ImageButton scrollModeButton;

    private ImageButton settingsButton;

    /**
     * Selects which overlay occupies slot 0: 0 shows mapStack, 1 shows gridContainer with
     * cursorImage, and 2 shows extrasTable with extrasButton. Any other value leaves all three
     * hidden.
     */
    int tabIndex = 0;
    /**
     * Guards scheduleAnimation so that repeated calls do not stack several forever actions on
     * chatPanel2.
     */
    private boolean animationScheduled = false;
    /**
     * Joystick actor created on the first layoutPanel call and sized as a panelWidth square at
     * slot 2. setQuickKey and refreshQuickPanel drive its state.
     */
    JoystickActor quickPanel;
    public Byte pendingKey = null;
    /**
     * Shown next to centerButton3 only while editMode is set; otherwise layoutPanel hides it.
     */
    private ImageButton saveLayoutButton;
    /**
     * Set by onShow and cleared by onHide, and also cleared when layoutPanel sees the orientation
     * change. While set, every region is shown and the slot groups and checkmarks are raised on
     * top.
     */
    boolean editMode = false;
    /**
     * While true, layoutPanel uses slotX and slotY as they stand. While false, it reloads them
     * from the snapshot, the config or the defaults and then sets this flag again. It is cleared
     * on an orientation change and by onHide, and set by restoreSlots.
     */
    private boolean layoutDirty = false;

    /**
     * Bottom-left stage positions of the seven regions: 0 the map/grid/extras overlay, 1 the
     * send-button block, 2 the joystick, 3 the slotButtons grid, 4 the slotStacks grid, and 5 and
     * 6 the two arrow buttons.
     */
    protected float[] slotX = new float[7];
    protected float[] slotY = new float[7];
    /**
     * One translucent labelled group per slot. They are visible only in edit mode and are
     * registered as drag sources with dragAndDrop2.
     */
    private Group[] slotGroups = new Group[7];
    private DragAndDrop dragAndDrop2;
    /**
     * Outside edit mode a true entry hides a region: index 0 the overlays, 2 the joystick, 3
     * slotButtons, and 4 the stacks, backgroundImage and centerButton. Index 1 is forced false
     * when loaded from config and has no checkmark, and entries 5 and 6 are never read.
     */
    boolean[] slotSelected = new boolean[7];
    /**
     * Only indexes 0, 2, 3 and 4 get a checkmark image, so refreshSlotImage and the layout loop
     * skip null entries.
     */
    private Image[] slotCheckmarks = new Image[7];
    /**
     * Orientation used by the latest layoutPanel call. onHide reads it to decide which snapshot
     * flag and which config flag to clear.
     */
    boolean lastWide = false;
    /**
     * Orientation whose positions slotX and slotY currently hold, or null before the first layout.
     * A boxed Boolean is used so that "never laid out" can be told apart from both orientations.
     */
    private Boolean layoutKey = null;
    /**
     * Validity flags for the per-orientation snapshots below. layoutPanel prefers a valid snapshot
     * over config and defaults, and onHide clears the flag for the current orientation.
     */
    private boolean narrowLayoutSaved = false;
    private boolean wideLayoutSaved   = false;
    /**
     * Snapshot of slotX, slotY and slotSelected for the narrow layout. It is written when the
     * stage turns from narrow to wide and read back when it turns narrow again.
     */
    private float[]   narrowSavedX        = new float[7];
    private float[]   narrowSavedY        = new float[7];
    private boolean[] narrowSavedSelected = new boolean[7];
    /**
     * Same snapshot for the wide layout, written on a switch away from wide.
     */
    private float[]   wideSavedX          = new float[7];
    private float[]   wideSavedY          = new float[7];
    private boolean[] wideSavedSelected   = new boolean[7];
    /**
     * Created on the first layoutPanel call. globalIcon, leftValue, guildIcon and rightValue are
     * taken from their old parents so that they can be re-added into two rows here on each layout
     * while tabIndex is 2.
     */
    private Table extrasTable;
    private ImageButton extrasButton;

    /**
     * Optional overrides, used only when non-null. customLeftInset moves the status window in
     * either orientation, while customButtonsX (toggle column) and customTextX (expanded chat left
     * edge) are read only in the wide layout.
     */
    protected Float customLeftInset  = null;
    protected Float customButtonsX   = null;
    protected Float customTextX      = null;

    // Side edge images
    private Image leftEdgeImage;
    /**
     * Nine-patch strips drawn behind the side controls. The right strip starts hidden and is shown
     * only by the wide layout.
     */
    private Image rightEdgeImage;
    /**
     * The super constructor runs first and provides the inherited widgets. The steps after it
     * depend on those widgets: edges are added and sent to the back, the input widgets are
     * re-parented, the tab scrollbar is styled, and the save button and seven edit-mode slot
     * groups are built. None of these are positioned here; layoutPanel does that.
     */
    public ChatPanel(
        World world,
        Stage stage,
        ClientGame game,
        ChatState chatState,
        LayoutConfig settings,
        Map currentMap,
        PlayerSprite playerSprite)
    {
        super(world, stage, game, chatState, settings, currentMap, playerSprite);
        this.world = world;

        // The edge images exist only when the patch asset is loaded, so every later use of them
        // checks for null.
        if (Assets.interfacePatch != null) {
            leftEdgeImage = new Image(Assets.interfacePatch);
            leftEdgeImage.setTouchable(Touchable.enabled);
            stage.addActor(leftEdgeImage);
            // toBack puts each strip beneath every actor already on the stage. layoutPanel sends
            // them to the back again because actors added later would otherwise cover them.
            leftEdgeImage.toBack();
            rightEdgeImage = new Image(Assets.interfacePatch);
            rightEdgeImage.setTouchable(Touchable.enabled);
            rightEdgeImage.setVisible(false);
            stage.addActor(rightEdgeImage);
            rightEdgeImage.toBack();
        }
        if (!initialized)
        {
            initialized = true;

            // The re-parenting is skipped entirely if either inputField or inputStack is missing,
            // which leaves the other input widgets where DepotWindow put them.
            if (inputField != null && inputStack != null)
            {
                // Moving inputStack and its companions onto the stage root makes layoutPanel's
                // setBounds values absolute stage coordinates and lets toFront order them against
                // the other root actors.
                if (inputStack.getParent() != this.stage.getRoot())
                {
                    inputStack.remove();
                    this.stage.addActor(inputStack);
                }
                if (privatePanel != null && privatePanel.getParent() != this.stage.getRoot())
                {
                    privatePanel.remove();
                    this.stage.addActor(privatePanel);
                }
                if (placeholderContainer != null && placeholderContainer.getParent() != this.stage.getRoot())
                {
                    placeholderContainer.remove();
                    this.stage.addActor(placeholderContainer);
                }
                if (inputField.getParent() != this.stage.getRoot())
                {
                    inputField.remove();
                    this.stage.addActor(inputField);
                }
                // The field starts hidden and untouchable while the stack takes touches, so the
                // first tap goes to ActionClickListener rather than to the text field. showChat
                // later makes the field visible.
                inputField.setVisible(false);
                if (placeholderContainer != null) placeholderContainer.setVisible(false);
                inputField.setTouchable(Touchable.disabled);
                inputStack.setTouchable(Touchable.enabled);
                inputStack.addListener(new ActionClickListener(this));
            }

            // A single listener instance is shared by the four tool buttons.
            ShowClickListener showListener = new ShowClickListener(this);

            if (eraserButton != null) eraserButton.addListener(showListener);
            if (brushButton  != null) brushButton.addListener(showListener);
            if (fillButton   != null) fillButton.addListener(showListener);
            if (emptyButton  != null) emptyButton.addListener(showListener);

            if (buttonScroll != null)
            {
                // The vertical bar and knob come from nine-patches. The min sizes (bar 8 wide,
                // knob 8 by 18) override the patch sizes so that the knob keeps a usable size on a
                // long tab list.
                ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
                style.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
                style.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);

                if (style.vScroll instanceof BaseDrawable)
                {
                    ((BaseDrawable) style.vScroll).setMinWidth(8);
                }

                if (style.vScrollKnob instanceof BaseDrawable)
                {
                    ((BaseDrawable) style.vScrollKnob).setMinWidth(8);
                    ((BaseDrawable) style.vScrollKnob).setMinHeight(18);
                }

                buttonScroll.setStyle(style);
                buttonScroll.setFlickScroll(true);
                buttonScroll.setFadeScrollBars(false);
                // Horizontal scrolling is disabled and vertical scrolling allowed. With
                // setCancelTouchFocus(false), a touch that begins on a tab button is not cancelled
                // when the pane starts scrolling.
                buttonScroll.setScrollingDisabled(true, false);
                buttonScroll.setCancelTouchFocus(false);
            }
        }

        // This does nothing when chatPanel2 is null and leaves the flag unset, so showChat,
        // layoutPanel and the other callers can retry later.
        scheduleAnimation();

        // Resets inherited label font scales to 1. layoutPanel later sets titleLabel, leftValue,
        // rightValue and footerLabel to the inverse of a scale, so that text keeps its base size
        // inside scaled groups.
        if (leftValue   != null) leftValue.setFontScale(1f);
        if (rightValue  != null) rightValue.setFontScale(1f);
        if (footerLabel != null) footerLabel.setFontScale(1f);
        if (titleLabel  != null) titleLabel.setFontScale(1f);

        // The save button is built once here. It stays unplaced until layoutPanel sees editMode
        // and then sits beside centerButton3.
        ImageButton.ImageButtonStyle xStyle = new ImageButton.ImageButtonStyle();
        xStyle.up = Assets.gridIdlePatch;
        xStyle.down = Assets.gridActivePatch;
        xStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.saveButton));
        xStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.saveButton));
        saveLayoutButton = new ImageButton(xStyle);
        saveLayoutButton.addListener(new SaveLayoutClickListener(this, settings, chatState, stage));
        stage.addActor(saveLayoutButton);

        dragAndDrop2 = new DragAndDrop();
        // Indexed by slot number, so each label names the region that its slot group covers (see
        // slotX).
        String[] labels = {"Quest/Map", "Buttons", "AnalogStick", "Inventory", "Equipment", "Skill 1", "Skill 2"};
        // A 1x1 translucent green pixmap becomes the texture shared by all seven slot backgrounds.
        // The pixmap can be disposed right after the Texture is built because the texture keeps
        // its own copy on the GPU.
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(0f, 0.8f, 0f, 0.45f);
        pm.fill();
        TextureRegionDrawable selectedBg = new TextureRegionDrawable(new TextureRegion(new Texture(pm)));
        pm.dispose();

        for (int i = 0; i < 7; i++) {
            final int slotIndex = i;
            Group g = new Group();
            Image bg = new Image(selectedBg);
            bg.setFillParent(true);
            g.addActor(bg);
            Label lbl = UiHelper.createLabel(labels[i], Color.WHITE, true, 1);
            lbl.setFillParent(true);
            g.addActor(lbl);
            // Checkmarks are added only for slots 0, 2, 3 and 4. Slot 1 and the arrow slots 5 and
            // 6 cannot be marked hidden.
            if (i < 5 && i != 1) {
                Image check = new Image(new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle)));
                check.setTouchable(Touchable.enabled);
                check.addListener(new ToggleCellClickListener(this, slotIndex, stage));
                g.addActor(check);
                slotCheckmarks[i] = check;
            }
            // Groups start hidden. layoutPanel sets their bounds from slotX and slotY on every
            // pass and shows them only in edit mode.
            g.setVisible(false);
            stage.addActor(g);
            slotGroups[i] = g;
            // Each group is both the drag source actor and its payload, and it carries its slot
            // index so the source knows which slot it belongs to.
            dragAndDrop2.addSource(new DragSource(this, g, g, slotIndex, stage));
        }
    }

    // ===== CHECKMARK VISIBILITY =====

    final void refreshSlotImage(int index) {
        // Swaps the checkmark's picture according to slotSelected: selected shows passwordHideIdle
        // and unselected shows passwordShowIdle. Slots without a checkmark return at once. A new
        // drawable is allocated on each call.
        if (slotCheckmarks[index] == null) return;
        Texture t = slotSelected[index] ? Assets.passwordHideIdle : Assets.passwordShowIdle;
        slotCheckmarks[index].setDrawable(new TextureRegionDrawable(new TextureRegion(t)));
    }

    /**
     * Expands the chat for typing. It creates focusCatcher once, gives the field keyboard focus,
     * restores saved text unless a private name is awaited, marks the chat active, and relays out
     * only on the collapsed-to-active transition. It then refreshes the prompt and jumps the log
     * to the bottom.
     */
    final void openChat()
    {
        if (focusCatcher == null)
        {
            focusCatcher = new Actor();
            focusCatcher.setTouchable(Touchable.disabled);
            focusCatcher.addListener(new ClearTextClickListener(this));
            stage.addActor(focusCatcher);
        }

        if (stage != null && inputField != null) {
            stage.setKeyboardFocus(inputField);
        }

        // In private mode with awaitingName set, the saved text is discarded instead of restored
        // into the field.
        boolean privateAwaitingName = chatMode == ChatMode.PRIVATE && awaitingName;

        if (privateAwaitingName)
        {
            pendingText = "";
        }
        else if (inputField != null)
        {
            // Restores only into an empty field, so text already present is never overwritten.
            // Example: pendingText "hi" and field "" give field "hi" with the cursor at 2; field
            // "x" stays "x".
            if (!pendingText.isEmpty() && inputField.getText().isEmpty())
            {
                inputField.setText(pendingText);
                inputField.setCursorPosition(pendingText.length());
            }
        }

        boolean wasActive = active;
        active = true;
        // The layout is repeated only when active actually changes, so calling openChat on an
        // already open chat does not rebuild positions.
        if (!wasActive && stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
        refreshPrompt();
        updatePromptVisibility();
        refreshMessages(true);
    }

    /**
     * Collapses the chat. It drops keyboard focus, clears any pending private-name entry, moves
     * the field text into pendingText, marks the chat inactive, and relays out only on the
     * active-to-collapsed transition before refreshing the prompt and log.
     */
    final void closeChat()
    {
        boolean wasActive = active;

        if (stage != null)
        {
            stage.setKeyboardFocus(null);
            if (inputField != null) stage.unfocus(inputField);
        }

        // exitEditMode resets awaitingName and clears the field, not the layout editMode. Because
        // it runs before the stash below, a half-typed private name is cleared rather than saved
        // into pendingText.
        exitEditMode();

        if (wasActive && inputField != null)
        {
            // pendingText is replaced even when the field is empty, so closing with an empty field
            // forgets whatever was stashed earlier.
            pendingText = inputField.getText();
            if (!pendingText.isEmpty())
            {
                inputField.setText("");
            }
        }

        active = false;
        if (wasActive && stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
        refreshPrompt();
        updatePromptVisibility();
        refreshMessages(true);
    }

    /**
     * Returns at once unless a private name is being awaited. Otherwise it clears that state and
     * the field, then refreshes the prompt, its visibility and the private panel in that order.
     */
    private void exitEditMode()
    {
        if (!awaitingName) return;

        awaitingName = false;
        if (inputField != null) inputField.setText("");
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    /**
     * True only when chatPanel2 exists and is visible. The add*Message methods and layoutPanel use
     * it to skip log rebuilds for a hidden chat.
     */
    private boolean isPanelVisible()
    {
        return chatPanel2 != null && chatPanel2.isVisible();
    }

    /**
     * Lazily builds the close button from the eraseLine images. Scaling.fit keeps the image's
     * aspect ratio inside whatever bounds layoutPanel gives the button.
     */
    private void ensureCloseButton()
    {
        if (closeButton2 != null) return;

        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineIdle));
        style.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.eraseLineActive));

        closeButton2 = new ImageButton(style);
        closeButton2.getImage().setScaling(Scaling.fit);
        closeButton2.addListener(new ClearTextClickListener(this));
        stage.addActor(closeButton2);
    }

    /**
     * Prefers the focused field style's background and falls back to the normal field style. If
     * both styles are null, the Image is created with no drawable and draws nothing.
     */
    private void ensureInputBackground()
    {
        if (inputBackground != null) return;

        Drawable bg = null;
        if (focusFieldStyle != null) bg = focusFieldStyle.background;
        else if (fieldStyle != null) bg = fieldStyle.background;

        inputBackground = new Image(bg);
        inputBackground.setTouchable(Touchable.disabled);
        stage.addActor(inputBackground);
    }
    /**
     * Picks the history list for the current chatMode. Any mode other than PRIVATE, GUILD or
     * GLOBAL falls through to localHistory.
     */
    private List currentMessages()
    {
        switch (chatMode)
        {
            case PRIVATE: return privateHistory;
            case GUILD: return guildHistory;
            case GLOBAL: return globalHistory;
            default: return localHistory;
        }
    }

    /**
     * Rebuilds the whole log from the current history, one wrapped label per line at a fixed
     * width. It then scrolls to the bottom when forced, or when the reader was already within 3%
     * of the bottom. Otherwise the pane keeps its current scroll offset.
     */
    final void refreshMessages(boolean forceBottom)
    {
        if (logTable == null || listPane == null) return;

        listPane.setTouchable(Touchable.enabled);
        listPane.setFlickScroll(true);
        listPane.setScrollingDisabled(true, false);
        listPane.setFadeScrollBars(false);

        final float scrollbarWidth = 16f;
        final float SAFE_MARGIN = 6f;
        // The wrap width leaves room for a 16-pixel scrollbar and a 6-pixel margin; for example, a
        // 300-wide pane gives 278. Math.max keeps it at 0 instead of -22 before the pane has a
        // width.
        float fixedWrapWidth = Math.max(0f, listPane.getWidth() - scrollbarWidth - SAFE_MARGIN);
        // The percentage is read before clear() because rebuilding changes the content height and
        // therefore the percentage.
        float maxScrollBeforeRebuild = listPane.getScrollPercentY();
        boolean wasAtBottom = maxScrollBeforeRebuild >= 0.97f;

        // All old labels are discarded and new ones created, so the cost grows with the history
        // length (at most 25 lines through the add*Message methods).
        logTable.clear();
        logTable.setTouchable(Touchable.disabled);
        logTable.top().left().pad(4f);
        logTable.defaults().expandX().fillX().left();

        List lines = currentMessages();
        for (int i = 0; i < lines.size(); i++) {
            // History entries are cast to String, and a null entry becomes an empty label instead
            // of failing.
            String text = (String) lines.get(i);
            if (text == null) text = "";

            Label label = UiHelper.createLabel(text, Color.WHITE, true, Align.left);
            // markupEnabled lives on the font's shared data, so it applies to every label drawn
            // with that font and makes color tags in a line render as colors.
            label.getStyle().font.getData().markupEnabled = true;
            // The text is set again after markup is enabled so that its glyph layout is recomputed
            // with the tags parsed.
            label.setText(text);
            label.setFontScale(1f);
            label.setWrap(true);
            label.setAlignment(Align.left);
            label.setTouchable(Touchable.disabled);
            label.setWidth(fixedWrapWidth);

            logTable.add(label).width(fixedWrapWidth).expandX().fillX().left().row();
        }

        // pack gives logTable its new height, and listPane.layout updates the maximum scroll.
        // Without both, getMaxY below would still reflect the old content.
        logTable.invalidateHierarchy();
        logTable.pack();
        listPane.layout();

        if (forceBottom || wasAtBottom) {
            // updateVisualScroll skips the pane's smoothing, so the jump to the bottom shows on
            // the same frame.
            listPane.setScrollY(listPane.getMaxY());
            listPane.updateVisualScroll();
        }
    }

    /**
     * Unlike refreshMessages, this keeps the existing labels and only reapplies the wrap width to
     * each label and its cell after the pane is resized. It does not pack, so the new sizes take
     * effect on the next layout pass.
     */
    private void relayoutMessages(float paneWidth)
    {
        if (logTable == null) return;

        final float scrollbarWidth = 16f;
        final float SAFE_MARGIN = 6f;
        float fixedWrapWidth = Math.max(0f, paneWidth - scrollbarWidth - SAFE_MARGIN);

        for (Actor child : logTable.getChildren())
        {

            if (child instanceof Label)
            {
                Label lbl = (Label) child;
                lbl.setFontScale(1f);
                lbl.setWrap(true);
                lbl.setAlignment(Align.left);
                lbl.setWidth(fixedWrapWidth);
                lbl.setTouchable(Touchable.disabled);

                Cell<?> cell = logTable.getCell(lbl);
                if (cell != null)
                {
                    cell.width(fixedWrapWidth).expandX().fillX().left();
                }
            }
        }

        logTable.invalidateHierarchy();
    }

    /**
     * Shared by every ChatPanel and created once. It has no background and no scrollbar drawables,
     * so the log pane shows no visible bar.
     */
    private static ScrollPane.ScrollPaneStyle sharedScrollStyle;

    /**
     * Returns early when there is no log pane. Otherwise it applies the bar-less style and keeps
     * vertical-only scrolling. setForceScroll(false, true) keeps vertical scrolling on even when
     * the messages fit.
     */
    private void styleScrollPane()
    {
        if (listPane == null) return;

        if (sharedScrollStyle == null) {
            ScrollPane.ScrollPaneStyle s = new ScrollPane.ScrollPaneStyle();
            s.background = null;
            s.vScroll = null;
            s.vScrollKnob = null;
            sharedScrollStyle = s;
        }

        listPane.setStyle(sharedScrollStyle);
        listPane.setFadeScrollBars(false);
        listPane.setScrollingDisabled(true, false);
        listPane.setFlickScroll(true);
        listPane.setTouchable(Touchable.enabled);
        listPane.setScrollBarPositions(false, true);
        listPane.setForceScroll(false, true);
    }

    /**
     * Adds a forever action to chatPanel2 that waits 0.033 seconds and calls updateAnchor, about
     * 30 times a second. The flag is set only once chatPanel2 exists, so an early call does not
     * prevent a later one from scheduling.
     */
    private void scheduleAnimation()
    {
        if (animationScheduled) return;
        if (chatPanel2 == null) return;

        animationScheduled = true;

        chatPanel2.addAction(Actions.forever(
            Actions.sequence(
                Actions.delay(0.033f),
                Actions.run(this::updateAnchor)
            )
        ));
    }

    /**
     * Each tick re-anchors the private-chat bubble. It stops when the panel is hidden, the chat is
     * collapsed, the widgets are missing or the input stack is hidden. It hides the bubble when
     * updatePrivatePanel has hidden privatePanel, and otherwise places a bubble of the stack's
     * height 2 pixels above it.
     */
    private void updateAnchor()
    {
        if (!isPanelVisible() ||
            !active) return;

        if (privatePanel == null || inputStack == null) return;

        if (!inputStack.isVisible())
        {
            return;
        }
        updatePrivatePanel();

        if (!privatePanel.isVisible())
        {
            hideBubble();
            return;
        }

        // Uses the stack's scaled height and skips stacks of 1 pixel or less, which have not been
        // laid out yet. Example: y 400, height 40, scale 1 gives a 40-high bubble at y 442.
        float stackScale = inputStack.getHeight() * inputStack.getScaleY();
        if (stackScale <= 1f) return;

        float x = inputStack.getX();
        float width = inputStack.getWidth() * inputStack.getScaleX();

        float bubbleHeight = stackScale;
        float bubbleY = inputStack.getY() + stackScale + 2f;

        solidDrawable(x, bubbleY, width, bubbleHeight);
    }

    /**
     * Creates the bubble background and label once, both untouchable so that the bubble never
     * takes input meant for the controls under it.
     */
    private void ensureBubble()
    {
        if (bubbleBackground == null)
        {
            bubbleBackground = new Image(new NinePatchDrawable(Assets.listItemIdle));
            bubbleBackground.setTouchable(Touchable.disabled);
            stage.addActor(bubbleBackground);
        }

        if (bubbleLabel == null)
        {
            Label.LabelStyle style = new Label.LabelStyle(Assets.fontFor(null), Color.WHITE);

            bubbleLabel = new Label("", style);
            bubbleLabel.setTouchable(Touchable.disabled);
            stage.addActor(bubbleLabel);
        }
    }

    /**
     * Draws the private-chat bubble at the given rectangle. The background covers the whole
     * rectangle, a "chat with" caption sits 10 pixels in from the left and is centred vertically,
     * and privatePanel fills the right side from 70% of the width to 10 pixels before the right
     * edge. Example: x 100, width 400, height 40 gives privatePanel x 380 and width 110.
     */
    private void solidDrawable(float x, float y, float width, float height)
    {
        if (privatePanel == null) return;

        ensureBubble();

        bubbleBackground.setVisible(true);
        bubbleBackground.setPosition(Math.round(x), Math.round(y));
        bubbleBackground.setSize(Math.round(width), Math.round(height));
        bubbleBackground.toFront();

        // The translation key is looked up for the configured language, or for null when there is
        // no config. A null result falls back to the literal caption below.
        String target = config != null ? config.language : null;

        float titleWidth = width * 0.7f;

        bubbleLabel.setVisible(true);
        String chatWith = Assets.translate(target, "id_chat_with");

        bubbleLabel.setText(( chatWith != null ? chatWith : "Chat com" ) + ":");
        bubbleLabel.setFontScale(1.15f);

        bubbleLabel.setAlignment(Align.left);

        bubbleLabel.pack();
        float labelHeight = bubbleLabel.getHeight();

        float labelX = x + 10f;
        float labelY = y + (height - labelHeight) / 2f;

        bubbleLabel.setPosition(Math.round(labelX), Math.round(labelY));
        bubbleLabel.toFront();

        // The inherited label value, when set, becomes privateTitle's text before privatePanel is
        // packed.
        if (label != null) {
            privateTitle.setText(label);
        }
        // resetBubbleLabel sets the child label's font scale to 1 and the check below then lowers
        // it to 0.85, so the order of these two steps decides the final size.
        resetBubbleLabel();

        if (privatePanel.getActor() instanceof Label) {
            ((Label) privatePanel.getActor()).setFontScale(0.85f);
        }
        privatePanel.pack();

        float hostX = x + titleWidth;
        float margin = 10f;
        float hostRight = x + width - margin;
        // The width is never smaller than the bubble height, so even a narrow bubble keeps
        // privatePanel at least square.
        float hostWidth = Math.max(height, hostRight - hostX);

        privatePanel.setVisible(true);
        privatePanel.setBounds(Math.round(hostX), Math.round(y), Math.round(hostWidth), Math.round(height));
        privatePanel.toFront();
    }

    /**
     * Hides all three bubble parts. Each part that does not exist yet is skipped.
     */
    private void hideBubble()
    {
        if (bubbleBackground != null) bubbleBackground.setVisible(false);
        if (bubbleLabel != null) bubbleLabel.setVisible(false);
        if (privatePanel != null) privatePanel.setVisible(false);
    }
    /**
     * Shows the bubble only when the chat is active, the input stack is visible, the mode is
     * PRIVATE, a label is set and no name is awaited; any other combination hides it. Only
     * visibility is changed here; solidDrawable sets positions.
     */
    @Override
    protected final void updatePrivatePanel()
    {
        boolean visibility = active &&
            inputStack != null &&
            inputStack.isVisible() &&
            chatMode == ChatMode.PRIVATE &&
            label != null &&
            !awaitingName;

        if (visibility)
        {
            if (privatePanel != null) privatePanel.setVisible(true);
            if (bubbleBackground != null) bubbleBackground.setVisible(true);
            if (bubbleLabel != null) bubbleLabel.setVisible(true);
        }
        else
        {
            hideBubble();
        }
    }
    /**
     * While collapsed, the prompt is always shown. Only the active chat lets the base class
     * decide, presumably from the field's contents. Both widgets must exist or nothing changes.
     */
    @Override
    protected final void updatePromptVisibility()
    {
        if (inputPrompt == null || inputField == null) return;

        if (!active)
        {
            inputPrompt.setVisible(true);
            return;
        }
        super.updatePromptVisibility();
    }

    /**
     * Turns off privatePanel's transform and scale, so the bounds set later in solidDrawable are
     * plain pixels. The child label, if it is a Label, is made single-line and left aligned, and
     * Align.center supplies the vertical centring.
     */
    private void resetBubbleLabel()
    {
        if (privatePanel == null) return;

        privatePanel.setTransform(false);
        privatePanel.setScale(1f);

        Actor child = privatePanel.getActor();
        if (child instanceof Label)
        {
            Label lbl = (Label) child;
            lbl.setFontScale(1f);
            lbl.setWrap(false);
            lbl.setAlignment(Align.left | Align.center);
        }

        privatePanel.invalidateHierarchy();
        privatePanel.pack();
    }

    /**
     * Shows the chat in its collapsed state. It forces active to false, shows and enables the
     * input widgets, clears keyboard focus, refreshes prompt and bubble, makes sure the anchor
     * action runs, relays out and scrolls the log to the bottom. Unlike openChat, it does not
     * restore pendingText.
     */
    @Override
    public final void showChat()
    {
        if (chatPanel2 == null) return;

        active = false;

        chatPanel2.setVisible(true);
        if (inputStack != null) inputStack.setVisible(true);
        if (inputField != null) {
            inputField.setVisible(true);
            inputField.setDisabled(false);
        }
        if (placeholderContainer != null) placeholderContainer.setVisible(true);

        if (stage != null)
        {
            stage.setKeyboardFocus(null);
        }

        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        scheduleAnimation();

        if (stage != null) {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
        refreshMessages(true);
    }
    /**
     * Returns early when both the panel and the input stack are already hidden. It clears any
     * pending name first, stashes the field text only if the chat was active, and then hides every
     * chat widget and the bubble and disables focusCatcher. It does not run layoutPanel.
     */
    @Override
    public final void hideChat()
    {
        if (chatPanel2 == null) return;

        boolean UI = inputStack != null && inputStack.isVisible();
        if (!chatPanel2.isVisible() && !UI) return;

        exitEditMode();

        boolean wasActive = active;
        active = false;

        chatPanel2.setVisible(false);

        if (wasActive && inputField != null)
        {
            pendingText = inputField.getText();
            if (!pendingText.isEmpty()) inputField.setText("");
        }
        if (inputStack != null) inputStack.setVisible(false);
        if (inputField != null) inputField.setVisible(false);
        if (placeholderContainer != null) placeholderContainer.setVisible(false);
        if (inputBackground != null) inputBackground.setVisible(false);
        if (closeButton2 != null) closeButton2.setVisible(false);

        hideBubble();

        if (focusCatcher != null)
        {
            focusCatcher.setVisible(false);
            focusCatcher.setTouchable(Touchable.disabled);
        }

        if (ChatHost.cache != null)
        {
            ChatHost cache = ChatHost.cache;
        }

        if (stage != null)
        {
            stage.setKeyboardFocus(null);
            // unfocus also removes inputField's touch focus, not just keyboard focus.
            stage.unfocus(inputField);
        }

        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    /**
     * Opens the chat for typing. scheduleAnimation here covers the case where chatPanel2 was
     * missing at construction; otherwise it does nothing.
     */
    @Override
    public final void activateInput()
    {
        openChat();
        if (ChatHost.cache != null && inputField != null) {
            ChatHost cache = ChatHost.cache;
            inputField.getText();
        }
        scheduleAnimation();
    }

    /**
     * Collapses the chat through closeChat, with the same text stashing.
     */
    @Override
    public final void deactivateInput()
    {
        if (ChatHost.cache != null)
        {
            ChatHost cache = ChatHost.cache;
        }
        closeChat();
    }

    /**
     * Collapses without clearing awaitingName and always moves the field text into pendingText,
     * even if the chat was not active. It relays out but, unlike closeChat, does not refresh the
     * prompt or the log.
     */
    @Override
    protected final void focusInput()
    {
        active = false;

        if (inputField != null) {
            pendingText = inputField.getText();
            if (!pendingText.isEmpty()) inputField.setText("");
        }

        if (stage != null)
        {
            stage.setKeyboardFocus(null);
        }

        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    /**
     * After the base class opens the private chat, this forces the collapsed state, drops focus
     * and relays out so that the collapsed branch of layoutPanel applies. It then scrolls the log
     * to the bottom.
     */
    @Override
    public final void openPrivateChat(String name)
    {
        super.openPrivateChat(name);
        scheduleAnimation();
        active = false;
        if (stage != null) stage.setKeyboardFocus(null);
        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
        refreshMessages(true);
    }

    /**
     * Appends the formatted line and drops the oldest line once there are more than 25, so a list
     * that starts at 25 or fewer never grows past 25. The log is rebuilt only when this mode is on
     * screen, and without forcing, so a reader scrolled up stays in place.
     */
    @Override
    public final void addLocalMessage(String msg)
    {
        String line = formatChatPrefix(msg, ChatMode.LOCAL);
        localHistory.add(line);
        if (localHistory.size() > 25)
        {
            localHistory.remove(0);
        }
        if (chatMode == ChatMode.LOCAL && isPanelVisible())
        {
            refreshMessages(false);
        }
    }

    /**
     * Same capped append for the private history. The visible log is rebuilt only when PRIVATE is
     * the current mode.
     */
    @Override
    public final void addPrivateMessage(String msg)
    {
        String line = formatChatPrefix(msg, ChatMode.PRIVATE);
        privateHistory.add(line);
        if (privateHistory.size() > 25)
        {
            privateHistory.remove(0);
        }
        if (chatMode == ChatMode.PRIVATE && isPanelVisible())
        {
            refreshMessages(false);
        }
    }

    /**
     * Guild lines follow the same 25-line cap and refresh only when guild mode is being shown.
     */
    @Override
    public final void addGuildMessage(String msg)
    {
        String line = formatChatPrefix(msg, ChatMode.GUILD);
        guildHistory.add(line);
        if (guildHistory.size() > 25)
        {
            guildHistory.remove(0);
        }
        if (chatMode == ChatMode.GUILD && isPanelVisible())
        {
            refreshMessages(false);
        }
    }

    /**
     * Global lines are capped at 25 and trigger a non-forced rebuild only in global mode on a
     * visible panel.
     */
    @Override
    public final void addGlobalMessage(String msg)
    {
        String line = formatChatPrefix(msg, ChatMode.GLOBAL);
        globalHistory.add(line);
        if (globalHistory.size() > 25)
        {
            globalHistory.remove(0);
        }
        if (chatMode == ChatMode.GLOBAL && isPanelVisible())
        {
            refreshMessages(false);
        }
    }

    /**
     * With a duration of zero or less, bottomGroup's queued actions are cleared and the group is
     * hidden right after the base class handles the tip.
     */
    @Override
    public final void showTip(int index, float durationSeconds)
    {
        super.showTip(index, durationSeconds);
        if (durationSeconds <= 0f && bottomGroup != null)
        {
            bottomGroup.clearActions();
            bottomGroup.setVisible(false);
        }
    }

    /**
     * After the base class stores the value, relayoutExtras refits infoTable to the stage width.
     * It returns early while infoTable is hidden, which layoutPanel sets on each pass.
     */
    @Override
    public final void setLeftValue(long value)
    {
        super.setLeftValue(value);
        if (stage != null) {
            float sw = stage.getWidth(), sh = stage.getHeight();
            relayoutExtras(sw);
        }
    }

    /**
     * Same refit as setLeftValue for the right-hand value.
     */
    @Override
    public final void setRightValue(long value)
    {
        super.setRightValue(value);
        if (stage != null) {
            float sw = stage.getWidth(), sh = stage.getHeight();
            relayoutExtras(sw);
        }
    }

    /**
     * Every floating chat message triggers a full layoutPanel pass after the base class adds it.
     */
    @Override
    public final void addChatMessage(String msg, float floatY, float floatX, Color color, TextureRegion region)
    {
        super.addChatMessage(msg, floatY, floatX, color, region);

        if (stage != null) layoutPanel(stage.getWidth(), stage.getHeight());
    }

    /**
     * Height of a two-row band: 4 pixels of padding, two rows of tileSize with a 20-pixel gap, and
     * 4 more pixels. Example: 50 gives 128, and a panelWidth of 220 gives 468, the portrait
     * bottom-edge height.
     */
    private static float calcSlotHeight(float tileSize) {
        return 4f + (tileSize + 20f + tileSize) + 4f;
    }

    /**
     * Updates the camera distance from the smaller stage side, then returns the two-row band
     * height for a row of panelWidth = 3 * tileSize * densityScale + 4. Example: tile 48, density
     * 1 gives 148 per row and a result of 324.
     */
    public final float preferredHeight(float StageWidth, float StageHeight)
    {
        if (config != null) config.setCameraDistance(Math.min(StageWidth, StageHeight));
        return calcSlotHeight(3f * (config.tileSize * config.densityScale) + 4f);
    }

    /**
     * Loads seven positions directly into slotX and slotY (both inputs need at least 7 entries),
     * clears every selection and sets layoutDirty, so the next layoutPanel uses them as they are.
     * It also marks wideLayoutSaved.
     */
    protected final void restoreSlots(float[] slotXn, float[] slotYn)
    {
        if (slotX == null || slotX.length < 7) slotX = new float[7];
        if (slotY == null || slotY.length < 7) slotY = new float[7];
        if (slotSelected == null || slotSelected.length < 7) slotSelected = new boolean[7];

        System.arraycopy(slotXn, 0, slotX, 0, 7);
        System.arraycopy(slotYn, 0, slotY, 0, 7);
        Arrays.fill(slotSelected, false);
        layoutDirty = true;
        wideLayoutSaved = true;
    }

    /**
     * Hides both edge strips. The next layoutPanel shows them again according to the orientation.
     */
    protected final void hideEdges()
    {
        if (leftEdgeImage != null) leftEdgeImage.setVisible(false);
        if (rightEdgeImage != null) rightEdgeImage.setVisible(false);
    }

    /**
     * Positions the entire HUD for the given stage size, in order: resolve the slot positions for
     * this orientation, draw the edges and set World insets, place the grids and button blocks
     * relative to the slots, show the overlay for tabIndex, place joystick, toggle and chat panel,
     * stack the status window under its anchor, fix z-order, and apply edit-mode and hidden-slot
     * visibility. Widgets are created only on the first call.
     */
    @Override
    protected void layoutPanel(float StageWidth, float StageHeight)
    {
        // Arrays are recreated only when missing or shorter than 7, so that indexes 0 to 6 are
        // valid for the loops below.
        if (slotX == null || slotX.length < 7) slotX = new float[7];
        if (slotY == null || slotY.length < 7) slotY = new float[7];
        if (slotGroups == null || slotGroups.length < 7) slotGroups = new Group[7];
        if (slotSelected == null || slotSelected.length < 7) slotSelected = new boolean[7];
        if (slotCheckmarks == null || slotCheckmarks.length < 7) slotCheckmarks = new Image[7];

        // A square stage counts as wide.
        boolean isWide = StageWidth >= StageHeight;
        lastWide = isWide;

        // On an orientation change, the positions and selections currently in slotX, slotY and
        // slotSelected are first copied into the snapshot of the orientation being left.
        // layoutDirty is then cleared so that the new orientation's positions are reloaded, and
        // edit mode ends. On the very first call there is nothing to save.
        if (layoutKey == null || layoutKey != isWide) {
            if (layoutKey != null) {
                float[] px = layoutKey ? wideSavedX        : narrowSavedX;
                float[] py = layoutKey ? wideSavedY        : narrowSavedY;
                boolean[] ps = layoutKey ? wideSavedSelected : narrowSavedSelected;
                System.arraycopy(slotX, 0, px, 0, 7);
                System.arraycopy(slotY, 0, py, 0, 7);
                System.arraycopy(slotSelected, 0, ps, 0, 7);
            }
            layoutKey   = isWide;
            layoutDirty = false;
            if (editMode) editMode = false;
        }

        if (config != null) config.setCameraDistance(Math.min(StageWidth, StageHeight));

        float tileSize = config.getTileSize();
        float density = config.densityScale;
        float buttonSize = tileSize * density;
        // Width of a three-button column with two 2-pixel gaps. Example: tile 48 and density 1.5
        // give buttonSize 72 and panelWidth 220.
        float panelWidth = 3f * buttonSize + 4f;

        // Positions are resolved in priority order: a snapshot from this session, then custom
        // config, then the built-in defaults. Whichever is used, the snapshot flag is set and
        // layoutDirty becomes true, so later calls reuse slotX and slotY until the next
        // orientation change or onHide.
        if (!layoutDirty) {
            if (isWide ? wideLayoutSaved : narrowLayoutSaved) {
                float[] srcX = isWide ? wideSavedX       : narrowSavedX;
                float[] srcY = isWide ? wideSavedY       : narrowSavedY;
                boolean[] srcS = isWide ? wideSavedSelected : narrowSavedSelected;
                System.arraycopy(srcX, 0, slotX, 0, 7);
                System.arraycopy(srcY, 0, slotY, 0, 7);
                System.arraycopy(srcS, 0, slotSelected, 0, 7);
                for (int _ri = 0; _ri < 7; _ri++) refreshSlotImage(_ri);
            } else if (isWide ? config.hasCustomUiLandscape() : config.hasCustomUi()) {
                // All seven config positions are copied. Hidden flags are taken only for indexes
                // below 5 and below the array's length, index 1 is forced to false, and entries
                // past a short array keep their old values.
                float[] srcX = isWide ? config.getCustomUiPosXLandscape() : config.getCustomUiPosX();
                float[] srcY = isWide ? config.getCustomUiPosYLandscape() : config.getCustomUiPosY();
                for (int _ci = 0; _ci < 7; _ci++) { slotX[_ci] = srcX[_ci]; slotY[_ci] = srcY[_ci]; }
                boolean[] srcS = isWide ? config.getCustomUiHiddenLandscape() : config.getCustomUiHidden();
                if (srcS != null) {
                    for (int _si = 0; _si < 5 && _si < srcS.length; _si++) {
                        slotSelected[_si] = (_si == 1) ? false : srcS[_si];
                        refreshSlotImage(_si);
                    }
                }
            } else if (isWide) {
                // Wide defaults use two columns. On the left are slot 0 (a 90% square near the
                // top), slot 1 below it, then slot 2; on the right are slot 4, the arrow pair 5
                // and 6 below it, then slot 3. Example 1280x720 with buttonSize 72: slot 0 at
                // (15,518), slot 1 at y 370, slot 2 at y 148, slot 4 at (1056,461), slots 5 and 6
                // at x 1089 and 1171 with y 369, slot 3 at y 129.
                float _rightInset = StageWidth - 4 - panelWidth;
                float _miniBtnW = panelWidth * 0.9f;
                float _splitH = 2 * buttonSize + 2;
                slotX[0] = 4 + (panelWidth - _miniBtnW) / 2f; slotY[0] = StageHeight - 4 - _miniBtnW;
                slotX[1] = 4;                slotY[1] = slotY[0] - 2 - _splitH;
                slotX[2] = 4;                slotY[2] = slotY[1] - 2 - panelWidth;
                float _squareInset = (panelWidth - (2 * buttonSize + 10)) / 2f;
                slotX[4] = _rightInset;            slotY[4] = StageHeight - 39 - panelWidth;
                slotX[5] = _rightInset + _squareInset; slotY[5] = slotY[4] - 20 - buttonSize;
                slotX[6] = _rightInset + _squareInset + buttonSize + 10; slotY[6] = slotY[5];
                slotX[3] = _rightInset;            slotY[3] = slotY[5] - 20 - panelWidth;
            } else {
                // Narrow defaults form a bottom band. Slots 2 and 4 sit on the bottom row at y 4,
                // slots 0, 1 and 3 on a row panelWidth + 20 higher, and the arrows above that at
                // the right. Example width 720 with buttonSize 72: slot 1 at (340,244), slot 3 at
                // (496,244), slot 4 at (496,4), arrows at (570,466) and (644,466).
                float _rightInset = StageWidth - 4 - panelWidth;
                float _splitWidth = 2 * buttonSize + 2;
                float _splitLeftX = _rightInset - 10 - _splitWidth;
                float _topRowY = 4 + panelWidth + 20;
                float _btnInset = (panelWidth - panelWidth * 0.9f) / 2f;
                float _mainBtnRowY = 4 + panelWidth + 20 + panelWidth + 2;
                float _arrowRowY = 4;
                float _rightPlusX = StageWidth - 4 - _splitWidth;
                float _rightUnderPlusX = _rightPlusX + buttonSize + 2;
                slotX[0] = 4; slotY[0] = _topRowY + _btnInset;
                slotX[1] = _splitLeftX;  slotY[1] = _topRowY;
                slotX[2] = 4 + buttonSize * 0.4f; slotY[2] = _arrowRowY;
                slotX[3] = _rightInset;  slotY[3] = _topRowY;
                slotX[4] = _rightInset;  slotY[4] = _arrowRowY;
                slotX[5] = _rightPlusX;      slotY[5] = _mainBtnRowY;
                slotX[6] = _rightUnderPlusX; slotY[6] = _mainBtnRowY;
            }
            if (isWide) wideLayoutSaved = true; else narrowLayoutSaved = true;
            layoutDirty = true;
        }

        // The resolved slots are unpacked into named insets. Slot 0 feeds the overlay, 1 the
        // button block, 2 the joystick, 3 the slotButtons grid and 4 the slotStacks grid.
        float overlayLeftInset = slotX[0];
        float overlayBottomInset = slotY[0];
        float sendButtonLeftInset = slotX[1];
        float sendButtonBottomInset = slotY[1];
        float anchorLeftInset = slotX[2];
        float anchorBottomInset = slotY[2];
        float emoteRightInset = slotX[3];
        float emoteBottomInset = slotY[3];
        float rightInset = slotX[4];
        float bottomInset = slotY[4];

        // New button drawables are built from the shared nine-patches on each pass. Either one may
        // be null if its asset is missing, and all the action buttons below use them.
        NinePatchDrawable actionIdleDrawable = Assets.defaultButtonIdle != null
            ? new NinePatchDrawable(Assets.defaultButtonIdle)
            : null;
        NinePatchDrawable actionActiveDrawable = Assets.defaultButtonActive != null
            ? new NinePatchDrawable(Assets.defaultButtonActive)
            : null;
        // infoTable is hidden on every layout, so relayoutExtras, which needs it visible, returns
        // early after a layout.
        if (infoTable != null) {
            infoTable.setVisible(false);
        }

        if (isWide) {
            // Landscape: edges on both sides, full height
            float sw = panelWidth + 8f;
            if (leftEdgeImage != null) {
                leftEdgeImage.setVisible(true);
                leftEdgeImage.setSize(sw, StageHeight);
                leftEdgeImage.setPosition(0, 0);
                leftEdgeImage.toBack();
            }
            if (rightEdgeImage != null) {
                rightEdgeImage.setVisible(true);
                rightEdgeImage.setSize(sw, StageHeight);
                rightEdgeImage.setPosition(StageWidth - sw, 0);
                rightEdgeImage.toBack();
            }
            World.leftInset  = sw;
            World.rightInset = StageWidth - sw;
        } else {
            // In portrait the World insets span the whole width, and a single strip covers the
            // bottom band. Its height comes from calcSlotHeight(panelWidth), for example 468 for a
            // panelWidth of 220.
            World.leftInset  = 0;
            World.rightInset = StageWidth;

            // Portrait: single bottom edge, full width
            float PH = calcSlotHeight(panelWidth);
            if (rightEdgeImage != null) {
                rightEdgeImage.setVisible(false);
            }
            if (leftEdgeImage != null) {
                leftEdgeImage.setVisible(true);
                leftEdgeImage.setSize(StageWidth, PH);
                leftEdgeImage.setPosition(0, 0);
                leftEdgeImage.toBack();
            }
        }

        // Gives the (col, row) of each stack in the 3x3 grid anchored at slot 4. Cells (1,1) and
        // (1,0) are left out because backgroundImage and centerButton take them.
        int[][] SLOT_CELLS = {{1,2},{0,2},{2,1},{0,0},{2,2},{0,1},{2,0}};
        // The loop stops at the shorter of 7 and the stacks array. Each stack is tileSize square
        // before scaling and is scaled by density from its bottom-left corner, so cells step
        // buttonSize + 2 on screen. Example: slot 4 at (1056,461) with buttonSize 72 puts stack 0,
        // in cell (1,2), at (1130,609).
        for (int j = 0; j < 7 && j < slotStacks.length; j++) {
            int col = SLOT_CELLS[j][0], row = SLOT_CELLS[j][1];
            Stack s = slotStacks[j];
            if (s != null) {
                s.setSize(tileSize, tileSize);
                // A Group applies setScale only when transform is on, so without this the stacks
                // would draw at unscaled tile size.
                s.setTransform(true);
                s.setScale(density);
                s.setOrigin(Align.bottomLeft);
                s.setPosition(rightInset + col * (buttonSize + 2), bottomInset + row * (buttonSize + 2));
                s.setVisible(true); s.toFront();
                s.setTouchable(Touchable.childrenOnly);
                // Make child widgets fill the stack
                for (Actor child : s.getChildren()) {
                    if (child instanceof ImageButton) {
                        ((ImageButton) child).setFillParent(true);
                        if (((ImageButton) child).getImage() != null)
                            ((ImageButton) child).getImage().setScaling(Scaling.fit);
                    } else if (child instanceof Image) {
                        ((Image) child).setFillParent(true);
                        ((Image) child).setScaling(Scaling.none);
                    }
                }
            }
        }
        // The background takes the centre cell (1,1), and centerButton takes cell (1,0) directly
        // below it.
        if (backgroundImage != null) {
            backgroundImage.setSize(tileSize, tileSize);
            backgroundImage.setOrigin(Align.bottomLeft); backgroundImage.setScale(density);
            backgroundImage.setPosition(rightInset + 1*(buttonSize + 2), bottomInset + 1*(buttonSize + 2));
            backgroundImage.setScaling(Scaling.none);
            backgroundImage.setTouchable(Touchable.disabled); backgroundImage.toFront();
        }
        if (centerButton != null) {
            placeButton(centerButton, tileSize, density, rightInset + 1*(buttonSize + 2), bottomInset);
        }

        // The buttons of the slot-1 block are created here once, each added to the stage and given
        // the shared drawables. sendButton gets CycleClickListener.
        if (sendButton == null) {
            ImageButton.ImageButtonStyle sendStyle = new ImageButton.ImageButtonStyle();
            sendStyle.up = actionIdleDrawable;
            sendStyle.down = actionActiveDrawable;
            sendStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.switchIdle));
            sendStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.switchActive));
            sendButton = new ImageButton(sendStyle);
            sendButton.addListener(new CycleClickListener(this));
            stage.addActor(sendButton);
        }

        if (secondaryButton == null) {
            ImageButton.ImageButtonStyle reloadStyle = new ImageButton.ImageButtonStyle();
            reloadStyle.up = actionIdleDrawable;
            reloadStyle.down = actionActiveDrawable;
            secondaryButton = new ImageButton(reloadStyle);
            stage.addActor(secondaryButton);
        }

        if (scrollModeButton == null) {
            ImageButton.ImageButtonStyle scrollStyle = new ImageButton.ImageButtonStyle();
            scrollStyle.up = actionIdleDrawable;
            scrollStyle.down = actionActiveDrawable;
            scrollStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.buypotIdle));
            scrollStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.buypotActive));
            scrollModeButton = new ImageButton(scrollStyle);
            scrollModeButton.addListener(new DeniedClickListener(this));
            stage.addActor(scrollModeButton);
        }

        if (settingsButton == null) {
            ImageButton.ImageButtonStyle settingsStyle = new ImageButton.ImageButtonStyle();
            settingsStyle.up = actionIdleDrawable;
            settingsStyle.down = actionActiveDrawable;
            settingsStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.logoutIdle));
            settingsStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.logoutActive));
            settingsButton = new ImageButton(settingsStyle);
            settingsButton.addListener(new ClickListenerB(this));
            stage.addActor(settingsButton);
        }

        float secondaryLeft;
        float secondaryBottom;
        // Wide layout: a 3x2 block at slot 1, with send, secondary and plus on the upper row and
        // scrollMode, minus and settings on the lower row. Narrow layout: a 2x3 block, with send
        // and secondary on top, scrollMode and minus in the middle, and plus and settings at the
        // bottom. This matches the slot-1 group size set in the edit-mode loop.
        if (isWide) {
            float sendLeft       = sendButtonLeftInset;
            float middleLeft     = sendButtonLeftInset + 1*(buttonSize + 2);
            float rightLeft      = sendButtonLeftInset + 2*(buttonSize + 2);
            float lowerBottom    = sendButtonBottomInset;
            float upperBottom    = sendButtonBottomInset + 1*(buttonSize + 2);
            placeButton(sendButton, tileSize, density, sendLeft, upperBottom);
            secondaryLeft = middleLeft;
            secondaryBottom = upperBottom;
            placeButton(secondaryButton, tileSize, density, secondaryLeft, secondaryBottom);
            if (plusButton != null) placeButton(plusButton, tileSize, density, rightLeft, upperBottom);
            placeButton(scrollModeButton, tileSize, density, sendLeft, lowerBottom);
            if (minusButton != null) placeButton(minusButton, tileSize, density, middleLeft, lowerBottom);
            placeButton(settingsButton, tileSize, density, rightLeft, lowerBottom);
        } else {
            // Example narrow layout with slot 1 at (340,244) and buttonSize 72: the top row is at
            // y 392, send at x 340 and secondary at x 414.
            placeButton(sendButton, tileSize, density, sendButtonLeftInset, sendButtonBottomInset + 2*(buttonSize + 2));
            secondaryLeft = sendButtonLeftInset + 1*(buttonSize + 2);
            secondaryBottom = sendButtonBottomInset + 2*(buttonSize + 2);
            placeButton(secondaryButton, tileSize, density, secondaryLeft, secondaryBottom);
            if (minusButton != null) placeButton(minusButton, tileSize, density, sendButtonLeftInset + 1*(buttonSize + 2), sendButtonBottomInset + 1*(buttonSize + 2));
            placeButton(scrollModeButton, tileSize, density, sendButtonLeftInset, sendButtonBottomInset + 1*(buttonSize + 2));
            if (plusButton != null) placeButton(plusButton, tileSize, density, sendButtonLeftInset, sendButtonBottomInset);
            placeButton(settingsButton, tileSize, density, sendButtonLeftInset + 1*(buttonSize + 2), sendButtonBottomInset);
        }

        // getStyle returns the button's own style object, so these assignments change it in place.
        // Any other button that shares that style object changes too.
        if (minusButton != null) {
            ImageButton.ImageButtonStyle minusStyle = minusButton.getStyle();
            minusStyle.up = actionIdleDrawable;
            minusStyle.down = actionActiveDrawable;
            minusButton.setStyle(minusStyle);
        }

        if (plusButton != null) {
            ImageButton.ImageButtonStyle style = plusButton.getStyle();
            style.up = actionIdleDrawable;
            style.down = actionActiveDrawable;
            plusButton.setStyle(style);
        }

        if (anchor != null) {
            ImageButton.ImageButtonStyle emoteStyle = anchor.getStyle();
            emoteStyle.up = actionIdleDrawable;
            emoteStyle.down = actionActiveDrawable;
            anchor.setStyle(emoteStyle);
            // anchor is drawn at exactly the secondary button's position and emoteBar is placed
            // over the same spot, so all three overlap.
            placeButton(anchor, tileSize, density, secondaryLeft, secondaryBottom);

            // frameImage is removed from the stage and dropped the first time anchor is laid out,
            // and later passes skip this.
            if (frameImage != null)
            {
                frameImage.remove();
                frameImage = null;
            }

            if (emoteBar != null)
            {
                emoteBar.setOrigin(Align.bottomLeft);
                emoteBar.setScale(density);
                emoteBar.setSize(tileSize, tileSize);
                emoteBar.setPosition(secondaryLeft, secondaryBottom);
            }
        }
        // Fills the 3x3 slotButtons grid at slot 3 with index row*3+col. Row 0 goes at the top, so
        // the y offset uses 2 - row. slotButtons needs at least nine entries because it is indexed
        // directly.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int i = row * 3 + col;
                if (i >= 9) break;
                if (slotButtons[i] != null)
                    placeButton(slotButtons[i], tileSize, density, emoteRightInset + col * (buttonSize + 2), emoteBottomInset + (2 - row) * (buttonSize + 2));
            }
        }
        // The overlay is 90% of the column width on screen. mapImageSize is that size before
        // scaling, so after setScale(density) it covers mapContentSize. Example: panelWidth 220
        // and density 1.5 give 198 on screen and 132 unscaled.
        float mapContentSize = panelWidth * 0.9f;
        float mapImageSize = mapContentSize / density;
        if (mapStack != null) {
            mapStack.setVisible(tabIndex == 0);
            if (tabIndex == 0) {
                mapStack.setSize(Math.round(mapImageSize), Math.round(mapImageSize));
                mapStack.setOrigin(Align.bottomLeft);
                mapStack.setTransform(true);
                mapStack.setScale(density);
                mapStack.setPosition(Math.round(overlayLeftInset), Math.round(overlayBottomInset));
                mapStack.setTouchable(Touchable.childrenOnly);
                mapStack.toFront();
                if (mapButton != null) {
                    mapButton.setFillParent(true);
                    if (mapButton.getImageCell() != null) mapButton.getImageCell().expand().fill();
                }
                if (infoContainer != null) infoContainer.setFillParent(true);
                // A font scale of 1/density cancels the stack's scale, so the title draws at its
                // base size.
                if (titleLabel  != null) titleLabel.setFontScale(1f / density);
            }
        }
        if (gridContainer != null) {
            gridContainer.setVisible(tabIndex == 1);
            if (tabIndex == 1) {
                gridContainer.setSize(Math.round(mapImageSize), Math.round(mapImageSize));
                gridContainer.setOrigin(Align.bottomLeft);
                gridContainer.setTransform(true);
                gridContainer.setScale(density);
                gridContainer.setPosition(Math.round(overlayLeftInset), Math.round(overlayBottomInset));
                gridContainer.toFront();
                if (borderImage != null) {
                    // borderImage fills the area inside gridContainer's padding, in the
                    // container's own unscaled coordinates.
                    float fl = gridContainer.getPadLeft(), fr = gridContainer.getPadRight(), ft = gridContainer.getPadTop(), fb = gridContainer.getPadBottom();
                    borderImage.setSize(mapImageSize - fl - fr, mapImageSize - ft - fb);
                    borderImage.setPosition(fl, fb);
                }
                // The cursor is placed in stage coordinates at the centre of the scaled grid's
                // padded area. It is 8 pixels in compact mode and 3 otherwise. Example: overlay at
                // (15,518), no padding, mapImageSize 132, density 1.5, size 3 gives (113,616)
                // after rounding.
                if (cursorImage != null) {
                    cursorImage.setVisible(true);
                    float cs = compact ? 8f : 3f;
                    cursorImage.setSize(cs, cs);
                    float fl = gridContainer.getPadLeft(), fb = gridContainer.getPadBottom();
                    float availW = mapImageSize - fl - gridContainer.getPadRight();
                    float availH = mapImageSize - gridContainer.getPadTop() - fb;
                    cursorImage.setPosition(Math.round(overlayLeftInset + fl * density + (availW * density - cs) * 0.5f), Math.round(overlayBottomInset + fb * density + (availH * density - cs) * 0.5f));
                    cursorImage.toFront();
                }
            } else if (cursorImage != null) {
                cursorImage.setVisible(false);
            }
        } else if (cursorImage != null) {
            cursorImage.setVisible(false);
        }
        // On the first pass the value icons and labels are removed from their previous parents so
        // that they can be re-added to extrasTable's rows. extrasButton gets
        // SendMessageClickListener.
        if (extrasTable == null) {
            extrasTable = new Table();
            stage.addActor(extrasTable);
            if (globalIcon != null) globalIcon.remove();
            if (leftValue  != null) leftValue.remove();
            if (guildIcon  != null) guildIcon.remove();
            if (rightValue != null) rightValue.remove();
            ImageButton.ImageButtonStyle extrasStyle = new ImageButton.ImageButtonStyle();
            extrasStyle.up = actionIdleDrawable;
            extrasStyle.down = actionActiveDrawable;
            extrasStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.moreIdle));
            extrasStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.moreActive));
            extrasButton = new ImageButton(extrasStyle);
            extrasButton.addListener(new SendMessageClickListener(this));
            stage.addActor(extrasButton);
        }
        if (extrasTable != null && extrasButton != null) {
            boolean extrasVisible = tabIndex == 2;
            extrasTable.setVisible(extrasVisible);
            extrasButton.setVisible(extrasVisible);
            // The extras are two rows with the goldPlatinumStatus background, each holding an icon
            // and a right-aligned value fitted to the remaining width. They are built in unscaled
            // units and then scaled by density. The table is rebuilt on every pass with clear().
            if (extrasVisible) {
                // Example: tile 48, density 1.5 and mapImageSize 132 give a group width of about
                // 82.7, a row height of 24, an icon of 19.2 and a value width of about 57.5.
                float extrasGroupWidth = mapImageSize - tileSize - 2f / density;
                float rowHeight = tileSize;
                float rowWidthAtScale1 = tileSize / 2f;
                extrasTable.clear();
                Table leftRow = new Table();
                leftRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumStatus));
                if (globalIcon != null) leftRow.add(globalIcon).size(rowWidthAtScale1 * 0.8f, rowWidthAtScale1 * 0.8f).padRight(2f);
                float _valW = extrasGroupWidth - rowWidthAtScale1 * 0.8f - 2f - 4f;
                if (leftValue != null) {
                    leftValue.setFontScale(1f / density);
                    UiHelper.fitLabelText(leftValue, _valW, 1f / density);
                    leftRow.add(leftValue).expandX().right().padRight(4f);
                }
                Table rightRow = new Table();
                rightRow.setBackground(new NinePatchDrawable(Assets.goldPlatinumStatus));
                if (guildIcon != null) rightRow.add(guildIcon).size(rowWidthAtScale1 * 0.8f, rowWidthAtScale1 * 0.8f).padRight(2f);
                if (rightValue != null) {
                    rightValue.setFontScale(1f / density);
                    UiHelper.fitLabelText(rightValue, _valW, 1f / density);
                    rightRow.add(rightValue).expandX().right().padRight(4f);
                }
                extrasTable.add(leftRow).width(extrasGroupWidth).height(rowWidthAtScale1).row();
                extrasTable.add(rightRow).width(extrasGroupWidth).height(rowWidthAtScale1);
                extrasTable.setSize(Math.round(extrasGroupWidth), Math.round(rowHeight));
                extrasTable.setOrigin(Align.bottomLeft);
                extrasTable.setTransform(true);
                extrasTable.setScale(density);
                // The y value puts the table's scaled top level with the top of the overlay area,
                // and extrasButton then sits 2 pixels to the right of the table.
                extrasTable.setPosition(Math.round(overlayLeftInset), Math.round(overlayBottomInset + mapContentSize - rowHeight * density));
                extrasTable.toFront();
                float extrasBtnSize = tileSize;
                placeButton(extrasButton, tileSize, density, overlayLeftInset + extrasGroupWidth * density + 2f, overlayBottomInset + mapContentSize - extrasBtnSize * density);
            }
        }
        if (quickPanel == null)
        {
            quickPanel = new JoystickActor(this);
            stage.addActor(quickPanel);
        }
        // The joystick is given a panelWidth square at slot 2 with no scaling applied.
        quickPanel.setBounds(anchorLeftInset, anchorBottomInset, panelWidth, panelWidth);

        float toggleLeftX, toggleBottomY;
        if (isWide) {
            // In the wide layout the toggle sits just inside the left strip at y 4, unless
            // customButtonsX overrides its x. In the narrow layout it is at x 4, one row above the
            // middle row; with panelWidth 220 that is y 466.
            toggleLeftX = customButtonsX != null ? customButtonsX : panelWidth + 8 + 4;
            toggleBottomY = 4f;
        } else {
            float _midRowY = 4 + panelWidth + 20;
            toggleLeftX = 4f;
            toggleBottomY = _midRowY + panelWidth + 2;
        }
        if (centerButton3 != null) {
            ImageButton.ImageButtonStyle xStyle = centerButton3.getStyle();
            xStyle.up = actionIdleDrawable;
            xStyle.down = actionActiveDrawable;
            centerButton3.setStyle(xStyle);
            placeButton(centerButton3, tileSize, density, toggleLeftX, toggleBottomY);
        }
        // placeButton makes the save button visible, so it appears only in edit mode. Otherwise it
        // is hidden explicitly.
        if (saveLayoutButton != null) {
            if (editMode) {
                // Next to centerButton3 on the same row
                placeButton(saveLayoutButton, tileSize, density, toggleLeftX + (buttonSize + 2), toggleBottomY);
            } else {
                saveLayoutButton.setVisible(false);
            }
        }

        // The tool buttons get the shared drawables, including the checked state, but are not
        // positioned here.
        if (eraserButton != null) {
            eraserButton.getStyle().up = actionIdleDrawable;
            eraserButton.getStyle().down = actionActiveDrawable;
            eraserButton.getStyle().checked = actionActiveDrawable;
        }
        if (brushButton  != null) {
            brushButton.getStyle().up = actionIdleDrawable;
            brushButton.getStyle().down = actionActiveDrawable;
            brushButton.getStyle().checked = actionActiveDrawable;
        }
        if (fillButton   != null) {
            fillButton.getStyle().up = actionIdleDrawable;
            fillButton.getStyle().down = actionActiveDrawable;
            fillButton.getStyle().checked = actionActiveDrawable;
        }
        if (emptyButton  != null) {
            emptyButton.getStyle().up = actionIdleDrawable;
            emptyButton.getStyle().down = actionActiveDrawable;
            emptyButton.getStyle().checked = actionActiveDrawable;
        }

        // arrowButtons must have at least two entries. They follow slots 5 and 6, which edit mode
        // can move independently.
        if (arrowButtons[0] != null) {
            placeButton(arrowButtons[0], tileSize, density, slotX[5], slotY[5]);
        }
        if (arrowButtons[1] != null) {
            placeButton(arrowButtons[1], tileSize, density, slotX[6], slotY[6]);
        }
        // Chat layout runs only while chatPanel2 is visible. scaledTile is one button on screen,
        // the input row is 95% of that, and the tab column is one tile plus 8 scaled pixels.
        if (chatPanel2 != null && chatPanel2.isVisible()) {
            scheduleAnimation();
            float chatTile = tileSize;
            float chatScale = density;
            float scaledTile = chatTile * chatScale;
            float inputHeight = scaledTile * 0.95f;
            float tabColumnWidth = scaledTile + 8f * chatScale;
            // While active, focusCatcher covers the whole stage and is raised. Every actor not
            // raised after it in this method sits below it and cannot be tapped.
            if (focusCatcher != null) {
                focusCatcher.setVisible(active);
                focusCatcher.setTouchable(active ? Touchable.enabled : Touchable.disabled);
                if (active) {
                    focusCatcher.setBounds(0f, 0f, StageWidth, StageHeight);
                    focusCatcher.toFront();
                }
            }
            if (active) {
                // Expanded chat: input row at the bottom, history above it
                float panelLeft = isWide ? (customTextX != null ? customTextX : panelWidth + 8 + 4) : 4f;
                float panelW = (isWide ? StageWidth - (panelWidth + 8) - 4 : StageWidth - 4) - panelLeft;
                // The panel starts at 68% of the stage height and reaches 35 pixels below the top,
                // but is never shorter than one input row plus one tile. Example: height 720 gives
                // bottom 489.6 and height 195.4.
                float panelBottom = StageHeight * 0.68f;
                float panelH = Math.max(inputHeight + 2f + scaledTile, StageHeight - 35f - panelBottom);
                chatPanel2.setPosition(Math.round(panelLeft), Math.round(panelBottom));
                chatPanel2.setSize(Math.round(panelW), Math.round(panelH));
                if (panelBackground != null) {
                    panelBackground.setVisible(true);
                    panelBackground.setPosition(0f, 0f);
                    panelBackground.setSize(Math.round(panelW), Math.round(panelH));
                }
                if (buttonScroll != null) {
                    buttonScroll.setVisible(false);
                }
                updateScrollArrows();
                // Only tool buttons whose parent is chatPanel2 are hidden; ones parented elsewhere
                // keep their visibility.
                if (eraserButton != null && eraserButton.getParent() == chatPanel2) eraserButton.setVisible(false);
                if (brushButton != null && brushButton.getParent() == chatPanel2) brushButton.setVisible(false);
                if (fillButton != null && fillButton.getParent() == chatPanel2) fillButton.setVisible(false);
                if (emptyButton != null && emptyButton.getParent() == chatPanel2) emptyButton.setVisible(false);
                ensureCloseButton();
                float closeSize = scaledTile;
                // The close button is scaledTile while the row is 0.95 of that, so the padding is
                // clamped to 0 and the close area equals one button.
                float closePad = Math.max(0f, (inputHeight - closeSize) / 2f);
                float closeArea = closeSize + closePad * 2f;
                if (inputStack != null) {
                    inputStack.setTransform(false);
                    inputStack.setScale(1f);
                    inputStack.setOrigin(Align.bottomLeft);
                    inputStack.setBounds(Math.round(panelLeft), Math.round(panelBottom), Math.round(panelW), Math.round(inputHeight));
                }
                // The field and placeholder stop where the close area begins, and inputBackground
                // fills that right-hand part of the row.
                float fieldWidth = panelW - closeArea;
                if (inputField != null) {
                    inputField.setBounds(Math.round(panelLeft), Math.round(panelBottom), Math.round(fieldWidth), Math.round(inputHeight));
                }
                if (placeholderContainer != null) {
                    placeholderContainer.setBounds(Math.round(panelLeft), Math.round(panelBottom), Math.round(fieldWidth), Math.round(inputHeight));
                }
                ensureInputBackground();
                inputBackground.setVisible(true);
                inputBackground.setBounds(Math.round(panelLeft + fieldWidth), Math.round(panelBottom), Math.round(panelW - fieldWidth), Math.round(inputHeight));
                closeButton2.setVisible(true);
                closeButton2.setBounds(Math.round(panelLeft + panelW - closeSize - closePad), Math.round(panelBottom + closePad), Math.round(closeSize),
                    Math.round(closeSize));
                // These toFront calls run in sequence, so the close button ends up above the
                // background, placeholder, field and stack.
                if (inputStack != null) inputStack.toFront();
                if (inputField != null) inputField.toFront();
                inputBackground.toFront();
                if (placeholderContainer != null) placeholderContainer.toFront();
                closeButton2.toFront();
                // Visibility is decided first so that the bubble is drawn only when privatePanel
                // is showing. updateAnchor then keeps repositioning it on every tick.
                updatePrivatePanel();
                boolean bubbleShown = privatePanel != null && privatePanel.isVisible();
                float bubbleHeight = bubbleShown ? inputHeight : 0f;
                if (bubbleShown) {
                    solidDrawable(panelLeft, panelBottom + inputHeight + 2f, panelW, inputHeight);
                } else {
                    hideBubble();
                }
                // In chatPanel2's local coordinates the log sits above the input row and, when
                // shown, the bubble, with 2-pixel gaps. Example: input 68.4 with the bubble gives
                // a log bottom of 142.8.
                float logBottom = inputHeight + 2f + (bubbleShown ? bubbleHeight + 2f : 0f) + 2f;
                float logWidth = panelW - 4f;
                float logHeight = panelH - logBottom - 2f;
                if (listPane != null) {
                    listPane.setBounds(Math.round(2f), Math.round(logBottom), Math.round(logWidth), Math.round(logHeight));
                    listPane.layout();
                    styleScrollPane();
                    if (logTable != null) {
                        logTable.setWidth(logWidth);
                        logTable.top().left();
                    }
                    relayoutMessages(logWidth);
                }
            } else {
                // Collapsed chat: tab column on the left, history beside it, input row at the bottom
                if (privatePanel != null) privatePanel.setVisible(false);
                // In the collapsed layout the chat sits right of the toggle button. It is one
                // input row plus three tiles and 4 pixels tall, with the tab column inside its
                // left edge.
                hideBubble();
                if (closeButton2 != null) closeButton2.setVisible(false);
                // Example in the narrow layout with buttonSize 72: the panel starts at x 78 and is
                // at least one button wide.
                float panelLeft = isWide ? toggleLeftX + buttonSize + 2f : 4f + buttonSize + 2f;
                float panelW = Math.max(buttonSize, (isWide ? StageWidth - (panelWidth + 8) - 4 : StageWidth - 4) - panelLeft);
                float logAreaHeight = 3f * scaledTile + 4f;
                float panelH = inputHeight + 2f + logAreaHeight;
                chatPanel2.setPosition(Math.round(panelLeft), Math.round(toggleBottomY));
                chatPanel2.setSize(Math.round(panelW), Math.round(panelH));
                if (panelBackground != null) {
                    panelBackground.setVisible(true);
                    panelBackground.setPosition(0f, 0f);
                    panelBackground.setSize(Math.round(panelW), Math.round(panelH));
                }
                if (buttonScroll != null) {
                    // The tab pane is scaled by chatScale, so its bounds are given unscaled. A
                    // width of chatTile + 8 scales to exactly tabColumnWidth, and the height
                    // (logAreaHeight - 4) / chatScale scales back to the log height. Example: 220
                    // high at scale 1.5 gives 144 unscaled.
                    buttonScroll.setTransform(true);
                    buttonScroll.setScale(chatScale);
                    buttonScroll.setOrigin(Align.bottomLeft);
                    buttonScroll.setVisible(true);
                    buttonScroll.setScrollBarPositions(false, true);
                    Actor widget = buttonScroll.getWidget();
                    if (widget instanceof Table) {
                        Table table = (Table) widget;
                        // Every tab cell is one unscaled tile, and the button images fit inside
                        // it.
                        for (Cell cell : table.getCells()) {
                            cell.size(chatTile, chatTile);
                            if (cell.getActor() instanceof ImageButton) {
                                ImageButton tabButton = (ImageButton) cell.getActor();
                                tabButton.getImageCell().expand().fill();
                                if (tabButton.getImage() != null) {
                                    tabButton.getImage().setScaling(Scaling.fit);
                                }
                            }
                        }
                        table.invalidate();
                        table.pack();
                    }
                    buttonScroll.setBounds(0f, Math.round(inputHeight + 2f + 2f), chatTile + 8f, (logAreaHeight - 4f) / chatScale);
                    buttonScroll.toFront();
                    buttonScroll.layout();
                    updateScrollArrows();
                }
                if (eraserButton != null && eraserButton.getParent() == chatPanel2) eraserButton.setVisible(false);
                if (brushButton != null && brushButton.getParent() == chatPanel2) brushButton.setVisible(false);
                if (fillButton != null && fillButton.getParent() == chatPanel2) fillButton.setVisible(false);
                if (emptyButton != null && emptyButton.getParent() == chatPanel2) emptyButton.setVisible(false);
                // The log begins 2 pixels right of the tab column and shares its bottom and
                // height.
                float logLeft = tabColumnWidth + 2f;
                float logWidth = panelW - logLeft - 2f;
                float logBottom = inputHeight + 2f + 2f;
                float logHeight = logAreaHeight - 4f;
                if (listPane != null) {
                    listPane.setBounds(Math.round(logLeft), Math.round(logBottom), Math.round(logWidth), Math.round(logHeight));
                    listPane.layout();
                    styleScrollPane();
                    if (logTable != null) {
                        logTable.setWidth(logWidth);
                        logTable.top().left();
                    }
                    relayoutMessages(logWidth);
                }
                // In collapsed mode the input row spans the full panel width and has no close
                // area, so inputBackground is hidden.
                if (inputBackground != null) inputBackground.setVisible(false);
                if (inputStack != null) {
                    inputStack.setTransform(false);
                    inputStack.setScale(1f);
                    inputStack.setOrigin(Align.bottomLeft);
                    inputStack.setBounds(Math.round(panelLeft), Math.round(toggleBottomY), Math.round(panelW), Math.round(inputHeight));
                }
                if (inputField != null) {
                    inputField.setBounds(Math.round(panelLeft), Math.round(toggleBottomY), Math.round(panelW), Math.round(inputHeight));
                }
                if (placeholderContainer != null) {
                    placeholderContainer.setBounds(Math.round(panelLeft), Math.round(toggleBottomY), Math.round(panelW), Math.round(inputHeight));
                }
            }
            // The panel and then the input widgets are raised so that they stay above the buttons
            // placed earlier in this method.
            chatPanel2.toFront();
            if (inputStack != null) inputStack.toFront();
            if (inputField != null) inputField.toFront();
            if (placeholderContainer != null) placeholderContainer.toFront();
        }

        // The log is rebuilt after the bounds change so that wrap widths use the new pane width. A
        // reader near the bottom stays at the bottom.
        if (isPanelVisible())
        {
            refreshMessages(false);
        }

        // The status window's scale is density plus a term that makes it 30% of a button taller.
        // The height falls back to 62 without a usable anchor height. Example: density 1.5,
        // buttonSize 72 and height 60 give 1.86.
        float actorScale = density + buttonSize * 0.3f / (anchorImage2 != null && anchorImage2.getHeight() > 0f ? anchorImage2.getHeight() : 62f);
        // In the narrow layout the window sits at x 4. In the wide layout it sits just inside the
        // left strip, unless customLeftInset is set.
        float anchorLetf = customLeftInset != null ? customLeftInset : isWide ? panelWidth + 8 + 4 : 4;

        float templateHeight = anchorImage2 != null ? anchorImage2.getHeight() : 0f;
        float withButton = isWide ? 8f : 35f;
        // The window's scaled top is 4 pixels plus withButton (8 wide, 35 narrow) below the stage
        // top. Example: narrow, height 720, anchor height 60 at scale 1.86 gives a bottom of
        // 569.4.
        float anchorBottom = StageHeight - 4 - withButton - templateHeight * actorScale;

        // Status window (inner actors placed via placeActor)
        if (anchorImage2 != null) {
            float ax = anchorLetf, ay = anchorBottom;
            anchorImage2.setOrigin(Align.bottomLeft);
            anchorImage2.setScale(actorScale);
            anchorImage2.setPosition(Math.round(ax), Math.round(ay));
            anchorImage2.toFront();

            // nameBar, leftBar, fillBar, counterIcon, countLabelA and countLabelB are used without
            // null checks on the setSize and setAlignment calls, so they must exist whenever
            // anchorImage2 does.
            nameBar.setSize(105f, 14f);

            // placeActor offsets are in the anchor's unscaled units: 6 from the left, and a height
            // of 40, 21 or 10 above the anchor's bottom.
            placeActor(nameBar, ax, ay, 40f, actorScale);
            placeActor(leftBar, ax, ay, 40f, actorScale);

            placeActor(fillBar, ax, ay, 21f, actorScale);

            placeActor(counterIcon, ax, ay, 10f, actorScale);

            // The labels get already scaled sizes because placeActor scales a Label's font rather
            // than the actor. The font scale is then reset to 1, so the text keeps its base size
            // inside the scaled box.
            countLabelA.setSize(105f * actorScale, 14f * actorScale);
            countLabelA.setAlignment(Align.center);

            placeActor(countLabelA, ax, ay, 40f, actorScale);

            countLabelA.setFontScale(1f);

            countLabelB.setSize(105f * actorScale, 14f * actorScale);
            countLabelB.setAlignment(Align.center);

            placeActor(countLabelB, ax, ay, 21f, actorScale);

            countLabelB.setFontScale(1f);

            // countLabelC is hidden on every layout.
            if (countLabelC != null) countLabelC.setVisible(false);

            // Level label to the right of the portrait frames
            if (levelLabel != null) {
                // The level label fills the anchor's scaled width beyond 111 unscaled units.
                // Example: width 200 at scale 1.86 gives 372 minus 206.46, an available width of
                // 165.54.
                float lbW       = anchorImage2.getWidth() * actorScale;
                float lbExtra   = 111f * actorScale;
                float lbAvail   = Math.max(0f, lbW - lbExtra);
                levelLabel.setSize(lbAvail, 14f * actorScale);
                levelLabel.setAlignment(Align.center);
                levelLabel.setFontScale(1f);
                levelLabel.setPosition(ax + lbExtra, ay + 40f * actorScale);
                levelLabel.toFront();
            }

            // currentBottom moves down from the anchor's bottom as each optional row
            // (overlayGroup, then the slot containers) is stacked below it.
            float currentBottom = anchorBottom;

            if (overlayGroup != null && overlayGroup.isVisible()) {
                overlayGroup.setTransform(true);
                overlayGroup.setScale(actorScale);
                overlayGroup.setOrigin(Align.bottomLeft);
                // overlayGroup goes below the anchor with a scaled 5-unit gap, but only when it has
                // height; otherwise currentBottom stays where it is.
                float _ogCorrH = overlayGroup.getHeight() * actorScale;
                if (_ogCorrH > 0f) {
                    float _ogGap = 5f * actorScale;
                    currentBottom -= _ogCorrH + _ogGap;
                    overlayGroup.setPosition(ax, currentBottom);
                    overlayGroup.toFront();
                }
            }

            // Every element is cast to Container, so the list must hold only Containers. The row
            // is placed only if at least one container is visible.
            if (slotContainers != null) {
                float slotScale = actorScale;
                float slotSize = 27f * slotScale;
                boolean hasVisible = false;
                for (Container c : (List<Container>) slotContainers) {
                    if (c.isVisible()) { hasVisible = true; break; }
                }
                // The row drops by one scaled slot plus a 5-unit gap, and each visible container
                // then advances by slotSize + 4 scaled units. Example: scale 1.86 gives
                // 50.22-pixel slots 57.66 apart.
                if (hasVisible) {
                    // Visible slots in a row, slot 1 first
                    currentBottom -= slotSize + 5f * actorScale;
                    float offsets = ax;
                    if (slotContainers.size() > 1) {
                        Container c0 = (Container) slotContainers.get(1);
                        if (c0.isVisible()) {
                            c0.setTransform(true);
                            c0.setScale(slotScale);
                            c0.setOrigin(Align.bottomLeft);
                            c0.setSize(27f, 27f);
                            c0.setPosition(offsets, currentBottom);
                            c0.toFront();
                            offsets += slotSize + 4f * actorScale;
                        }
                    }
                    for (int i = 0; i < slotContainers.size(); i++) {
                        if (i == 1) continue;
                        Container c = (Container) slotContainers.get(i);
                        if (c.isVisible()) {
                            c.setTransform(true);
                            c.setScale(slotScale);
                            c.setOrigin(Align.bottomLeft);
                            c.setSize(27f, 27f);
                            c.setPosition(offsets, currentBottom);
                            c.toFront();
                            offsets += slotSize + 4f * actorScale;
                        }
                    }
                }
            }
        }

        // The group is built in its own unscaled units from background's size and then scaled by
        // actorScale. It is anchored at the top-right, 4 pixels in from the right strip (wide) or
        // the stage edge, with the same top offset as the status window.
        if (bottomGroup != null) {
            if (background != null && bottomLabelImage != null && footerLabel != null) {
                float sz = background.getWidth();
                float qvf = background.getHeight();
                bottomGroup.setSize(sz, qvf);
                background.setPosition(0, 0);
                bottomLabelImage.setPosition(30f, 11f);
                bottomLabelImage.setHeight(14f);
                footerLabel.setSize(105f, 24f);
                footerLabel.setPosition(30f, 32f);
                footerLabel.setAlignment(Align.center);
                // A font scale of 1/actorScale cancels the group's scale, so the footer text keeps
                // its base size.
                footerLabel.setFontScale(1f / actorScale);
            }

            bottomGroup.setTransform(true);
            bottomGroup.setScale(actorScale);
            bottomGroup.setOrigin(Align.bottomLeft);

            float _scaledBottomW = bottomGroup.getWidth() * actorScale;
            float _scaledBottomH = bottomGroup.getHeight() * actorScale;

            float _bottomRight = 4f;
            float _bottomX = isWide
                ? StageWidth - (panelWidth + 8) - _bottomRight - _scaledBottomW
                : StageWidth - _bottomRight - _scaledBottomW;

            float _bottomTopInset = 4f;
            float _scaledBottomY = StageHeight - _bottomTopInset - withButton - _scaledBottomH;

            bottomGroup.setPosition(Math.round(_bottomX), Math.round(_scaledBottomY));
            bottomGroup.toFront();
        }

        // The base class lays out its own panels only after everything above is positioned. The
        // toFront calls that follow then reassert the stacking order over whatever those calls
        // raised.
        layoutPanels(StageWidth, StageHeight);
        layoutPanel3(StageWidth, StageHeight);

        // Edges always at the back
        if (leftEdgeImage  != null) leftEdgeImage.toBack();
        if (rightEdgeImage != null) rightEdgeImage.toBack();

        // Keep the side panel buttons above the edges
        if (compact) {
            // In compact mode the side-panel controls are raised above the edges and the chat
            // widgets placed earlier.
            for (ImageButton _be : slotButtons) { if (_be != null) _be.toFront(); }
            for (Stack _bs : slotStacks) { if (_bs != null) _bs.toFront(); }
            if (centerButton != null) centerButton.toFront();
            if (sendButton != null) sendButton.toFront();
            if (secondaryButton != null) secondaryButton.toFront();
            if (anchor != null) anchor.toFront();
            if (emoteBar != null) emoteBar.toFront();
            if (scrollModeButton != null) scrollModeButton.toFront();
            if (settingsButton != null) settingsButton.toFront();
            if (quickPanel != null) quickPanel.toFront();
        }

        if (centerButton3 != null) centerButton3.toFront();
        if (plusButton != null) plusButton.toFront();
        if (minusButton != null) minusButton.toFront();
        for (ImageButton _ab : arrowButtons) { if (_ab != null) _ab.toFront(); }

        // Each toFront puts an actor above all the actors raised before it, so this sequence fixes
        // the final order. The chat widgets and bubble go above focusCatcher, the active overlay
        // above them, then the minimap parts and menuGroup, and in edit mode the slot groups go
        // last, on top.
        if (focusCatcher != null && focusCatcher.isVisible()) focusCatcher.toFront();
        if (chatPanel2 != null && chatPanel2.isVisible()) chatPanel2.toFront();
        if (inputStack != null && inputStack.isVisible()) inputStack.toFront();
        if (inputField != null && inputField.isVisible()) inputField.toFront();
        if (inputBackground != null && inputBackground.isVisible()) inputBackground.toFront();
        if (placeholderContainer != null && placeholderContainer.isVisible()) placeholderContainer.toFront();
        if (bubbleBackground != null && bubbleBackground.isVisible()) bubbleBackground.toFront();
        if (bubbleLabel != null && bubbleLabel.isVisible()) bubbleLabel.toFront();
        if (privatePanel != null && privatePanel.isVisible()) privatePanel.toFront();
        if (closeButton2 != null && closeButton2.isVisible()) closeButton2.toFront();
        if (tabIndex == 0 && mapStack != null && mapStack.isVisible()) mapStack.toFront();
        if (tabIndex == 1 && gridContainer != null && gridContainer.isVisible()) {
            gridContainer.toFront();
            if (cursorImage != null) cursorImage.toFront();
        }
        if (tabIndex == 2 && extrasTable != null && extrasTable.isVisible()) {
            extrasTable.toFront();
            if (extrasButton != null) extrasButton.toFront();
        }

        // While the minimap is showing, a full-stage backdrop goes in front. The grids and
        // centerButton are raised above it and made touchable, while centerButton3, plus and minus
        // stop taking touches; the else branch enables them again.
        if (isMinimapVisible() && overlayGroup2 != null)
        {
            if (backdrop2 != null) { backdrop2.setVisible(true); backdrop2.setBounds(0, 0, StageWidth, StageHeight); backdrop2.toFront(); }
            overlayGroup2.toFront();
            for (ImageButton _eb : slotButtons) { if (_eb != null) { _eb.toFront(); _eb.setTouchable(Touchable.enabled); } }
            for (Stack _es : slotStacks) { if (_es != null) { _es.toFront(); _es.setTouchable(Touchable.childrenOnly); } }
            if (centerButton != null) { centerButton.toFront(); centerButton.setTouchable(Touchable.enabled); }
            if (centerButton3 != null) centerButton3.setTouchable(Touchable.disabled);
            if (plusButton != null) plusButton.setTouchable(Touchable.disabled);
            if (minusButton != null) minusButton.setTouchable(Touchable.disabled);
        }
        else
        {
            if (backdrop2 != null) backdrop2.setVisible(false);
            if (centerButton3 != null) centerButton3.setTouchable(Touchable.enabled);
            if (plusButton != null) plusButton.setTouchable(Touchable.enabled);
            if (minusButton != null) minusButton.setTouchable(Touchable.enabled);
            if (centerButton != null) centerButton.setTouchable(Touchable.enabled);
        }

        if (isMinimapVisible() && contentGroup != null) contentGroup.toFront();

        if (menuGroup != null) menuGroup.toFront();

        // Edit-mode group sizes: slot 0 is a 90% square, slot 1 is three columns by two rows wide
        // or two columns by panelWidth tall, slots 5 and 6 are one button, and the rest are
        // panelWidth squares. A checkmark is the smaller of half a button and half the group's
        // smaller side, set 4 pixels inside the top-right corner. Example: slot 0 at 198 pixels
        // with buttonSize 72 gives a 36-pixel mark at (158,158).
        for (int _i = 0; _i < 7; _i++) {
            if (slotGroups[_i] == null) continue;
            float sw = panelWidth, sh = panelWidth;
            if (_i == 0) { sw = panelWidth * 0.9f; sh = panelWidth * 0.9f; }
            else if (_i == 1) { if (isWide) { sw = panelWidth; sh = 2 * buttonSize + 2; } else { sw = 2 * buttonSize + 2; } }
            else if (_i == 5 || _i == 6) { sw = buttonSize; sh = buttonSize; }
            slotGroups[_i].setBounds(slotX[_i], slotY[_i], sw, sh);
            slotGroups[_i].setVisible(editMode);
            if (_i < 5 && slotCheckmarks[_i] != null) {
                float cs = Math.min(buttonSize * 0.5f, Math.min(sw, sh) * 0.5f);
                slotCheckmarks[_i].setSize(cs, cs);
                slotCheckmarks[_i].setPosition(sw - cs - 4, sh - cs - 4);
                slotCheckmarks[_i].setVisible(editMode);
                if (editMode) slotCheckmarks[_i].toFront();
            }
            if (editMode) slotGroups[_i].toFront();
        }

        // This runs last so that the hidden-slot choices override the visibility that the
        // placement code above has just set.
        updateSlotVisibility();
    }

    /**
     * Outside edit mode, marked slots hide their regions. In edit mode every region listed here is
     * shown so it can be arranged. Slot 0 only hides overlays and never shows them, because the
     * tab logic decides that; slots 1, 5 and 6 are not consulted.
     */
    private void updateSlotVisibility() {
        if (slotSelected == null) return;

        if (!editMode && slotSelected[0]) {
            if (mapStack   != null) mapStack.setVisible(false);
            if (gridContainer != null) gridContainer.setVisible(false);
            if (cursorImage != null) cursorImage.setVisible(false);
            if (extrasTable != null) extrasTable.setVisible(false);
            if (extrasButton != null) extrasButton.setVisible(false);
        }

        boolean joystickVisible = editMode || !slotSelected[2];
        if (quickPanel != null) quickPanel.setVisible(joystickVisible);

        boolean actionVisible = editMode || !slotSelected[3];
        for (ImageButton _undraw : slotButtons) { if (_undraw != null) _undraw.setVisible(actionVisible); }

        boolean centerVisible = editMode || !slotSelected[4];
        for (Stack _lift : slotStacks) { if (_lift != null) _lift.setVisible(centerVisible); }
        if (backgroundImage    != null) backgroundImage.setVisible(centerVisible);
        if (centerButton != null) centerButton.setVisible(centerVisible);
    }

    /**
     * Enters edit mode, shows the translated notice and relays out, which shows the slot groups,
     * the checkmarks and the save button.
     */
    @Override
    public final void onShow() {
        editMode = true;
        connection.showMessage(Assets.translate(config.language, "id_msg_edit_mode_active"));
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    /**
     * Discards the layout for the current orientation. It clears layoutDirty and that
     * orientation's snapshot flag, leaves edit mode, unmarks slots 0 to 4, clears the matching
     * custom-layout flag in config and saves it. The closing layoutPanel then resolves positions
     * again without the snapshot.
     */
    @Override
    public void onHide() {
        layoutDirty = false;
        if (lastWide) wideLayoutSaved = false;
        else          narrowLayoutSaved = false;
        editMode = false;
        for (int _i = 0; _i < 5; _i++) {
            slotSelected[_i] = false;
            refreshSlotImage(_i);
        }
        // Reset only the active orientation's flag
        if (lastWide) config.customUiLandscape = false;
        else          config.customUi = false;
        ConfigManager.saveSettings(config);
        connection.showMessage(Assets.translate(config.language, "id_msg_layout_restored"));
        layoutPanel(stage.getWidth(), stage.getHeight());
    }
    /**
     * Any slot relayout request triggers a full layoutPanel pass for the current stage size.
     */
    @Override
    protected final void layoutSlots()
    {
        if (stage != null) {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
    }
    /**
     * The base class arranges the log first; the full pass after it then overrides positions with
     * this class's absolute layout.
     */
    @Override
    protected final void layoutChatLog()
    {
        super.layoutChatLog();

        if (stage != null)
        {
            layoutPanel(stage.getWidth(), stage.getHeight());
        }
    }

    /**
     * Scales infoTable so that its packed width matches one column, never below scale 1, and
     * shrinks the value fonts by the same factor so that text keeps its size. Example: panelWidth
     * 220 and a packed width of 110 give scale 2 and font scale 0.5. A packed width of 0 falls
     * back to density before the minimum is applied.
     */
    private void relayoutExtras(float StageWidth)
    {
        if (infoTable == null || !infoTable.isVisible()) return;

        float tileSize = config.tileSize;
        float density = config.densityScale;
        float panelWidth = 3f * (tileSize * density) + 4f;
        float innerLeft = StageWidth - 4 - panelWidth;

        infoTable.pack();
        float bw = infoTable.getWidth();

        float scale = bw > 0 ? panelWidth / bw : density;
        scale = Math.max(scale, 1f);

        if (leftValue != null) {
            leftValue.setFontScale(1f / scale);
        }
        if (rightValue != null) {
            rightValue.setFontScale(1f / scale);
        }

        float rightTopInset = 4f + panelWidth + 2f;

        infoTable.setTransform(true);
        infoTable.setScale(scale);
        infoTable.setOrigin(Align.bottomLeft);
        infoTable.setPosition(Math.round(innerLeft), Math.round(rightTopInset));
        infoTable.toFront();

        // Guarantees that infoTable draws above the status anchor even if toFront did not already
        // put it higher.
        if (anchorImage2 != null && infoTable.getZIndex() <= anchorImage2.getZIndex()) {
            infoTable.setZIndex(anchorImage2.getZIndex() + 1);
        }

        // The minimap parts, contentGroup and menuGroup are raised again after infoTable so that
        // they keep the same order as in layoutPanel.
        if (isMinimapVisible() && overlayGroup2 != null) {
            if (backdrop2 != null) backdrop2.toFront();
            overlayGroup2.toFront();
            if (centerButton != null) centerButton.toFront();
        }

        if (isMinimapVisible() && contentGroup != null) {
            contentGroup.toFront();
        }

        if (menuGroup != null) {
            menuGroup.toFront();
        }
    }

    /**
     * Sets the button to an unscaled tileSize square at a rounded position and scales it from its
     * bottom-left, so it covers buttonSize on screen. Example: tile 48.4 becomes 48 and shows as
     * 72 at scale 1.5. It also forces the button visible and touchable, which is why
     * updateSlotVisibility must run afterwards.
     */
    private static void placeButton(ImageButton btn, float tileSize, float scale, float left, float bottom)
    {
        btn.setSize(Math.round(tileSize), Math.round(tileSize));
        btn.setPosition(Math.round(left), Math.round(bottom));
        btn.setTransform(true);
        btn.setScale(scale);
        btn.setOrigin(Align.bottomLeft);
        btn.setVisible(true);
        btn.toFront();
        btn.setTouchable(Touchable.enabled);

        if (btn.getImageCell() != null) {
            // The image cell is fixed at the unscaled tile size and centred, and the image is
            // drawn at its natural size inside it.
            btn.getImageCell().size(Math.round(tileSize), Math.round(tileSize)).align(Align.center);
        }

        if (btn.getImage() != null) {
            btn.getImage().setScaling(Scaling.none);
            btn.getImage().setTouchable(Touchable.disabled);
        }
    }

    /**
     * Places an actor relative to a scaled base. The x is 6 scaled units in, and localLeft,
     * despite its name, is added to the vertical position. Labels get the scale as a font scale
     * (with 1 used for scales at or below 0.01), and other actors get setScale. Images are also
     * set to stretch.
     */
    private static void placeActor(Actor actor, float baseLeft, float baseBottom, float localLeft, float scale)
    {
        if (actor == null) return;

        actor.setPosition(Math.round(baseLeft + 6f * scale), Math.round(baseBottom + localLeft * scale));

        actor.setOrigin(Align.bottomLeft);

        if (actor instanceof Image)
        {
            ((Image) actor).setScaling(Scaling.stretch);
        }

        if (actor instanceof Label)
        {
            float safeScale = (scale <= 0.01f) ? 1f : scale;
            ((Label) actor).setFontScale(safeScale);
        }
        else
        {
            actor.setScale(scale);
        }

        actor.toFront();
    }

    /**
     * After the base resize, infoTable is refitted to the new width; it returns early if infoTable
     * is hidden.
     */
    @Override
    public final void resize(int width, int height)
    {
        super.resize(width, height);
        relayoutExtras(width);
    }

    /**
     * Does nothing before layoutPanel has created the joystick.
     */
    public final void refreshQuickPanel()
    {
        if (quickPanel != null) quickPanel.reset();
    }

    /**
     * Touch input on the joystick takes precedence. A null key releases a key press only when no
     * touch is active, and a non-null key is ignored during a touch. Key values 100, 101, 102 and
     * 103 map to index 3, 4, 1 and 2, any other value maps to 0, and dubleA sets held.
     */
    public final void setQuickKey(Byte key, boolean dubleA)
    {
        if (quickPanel == null) return;
        if (key == null) {
            JoystickActor s = quickPanel;
            if (!s.touching && s.pressed) { s.pressed = false; s.index = 0; s.held = false; }
            return;
        }
        JoystickActor s = quickPanel;
        byte k = key.byteValue();
        if (!s.touching) {
            s.pressed = true; s.held = dubleA;
            switch (k) {
                case 100: s.index = 3; break;
                case 101: s.index = 4; break;
                case 102: s.index = 1; break;
                case 103: s.index = 2; break;
                default:  s.index = 0; break;
            }
        }
    }
}
