/*
 * Builds and runs a character-creation form with name, password, repeat-password and world inputs
 * beside a class/gender preview, shown in a panel that slides in over a dimmed backdrop. The
 * constructor picks a desktop or mobile/portrait layout through buildContent, places it in a
 * scaled, centered container through layoutPanel, and resize rebuilds that content whenever the
 * orientation flips. Enter in any field, or the Start button, runs submit. submit checks the
 * inputs, writes them into game.settings, then either requests a game server for another world or
 * connects to the update host. dismiss slides the panel out before running a callback, and its
 * closing flag stops layoutPanel from cancelling that slide.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

/**
 * Character creation screen.
 *
 * <p>Desktop layout: backdrop image with a Banner header (split into three
 * sub-cells — back button | flexible title | invisible balancer), a
 * horizontal content area split into a vertical form column and a side
 * preview panel, followed by a right-aligned Start button row.
 *
 * <p>Mobile / portrait layout: a vertical scroll pane with the avatar
 * preview on top and the form below.
 *
 * <p>The content panel slides in from the right edge on first show and
 * slides back out before navigating away.
 */
public final class OptionsScreen extends ScreenAdapter implements StageProvider {
    /**
     * Source of the UI language and the recent name, and the place where submit stores the
     * accepted name, encoded password and world.
     */
    final ClientGame game;
    /** Backing Scene2D stage. */
    public final Stage stage;

    /**
     * Draws the full-screen menu backdrop under the stage in render. It is owned here and released
     * in dispose.
     */
    private final SpriteBatch batch;
    /**
     * Created once and kept across orientation changes; only its child actor is swapped when the
     * content is rebuilt.
     */
    private Container panel;        // outer container (anchored & scaled)
    /**
     * Sized to the whole viewport and added behind the panel. Touches that miss the panel land
     * here and reach KeyboardDismissListener. layoutPanel resizes it.
     */
    private Actor dimmer;           // semi-transparent backdrop behind dialog
    private Table content;          // inner layout (re-created on orientation change)
    /**
     * Set by the first animated layoutPanel call, so later layouts place the panel directly
     * instead of sliding it again.
     */
    private boolean slidIn = false; // initial slide-in animation done?
    /**
     * Set by dismiss. While it is true, layoutPanel keeps the panel's running actions instead of
     * clearing them.
     */
    private boolean closing = false; // slide-out animation started?
    /**
     * True when the world height exceeds the width; a square viewport counts as landscape.
     * Together with the platform check, it selects the layout.
     */
    private boolean portrait = false;
    /** Class shown in the preview (1=warrior, 2=wizard, 3=hunter). */
    private final int characterClass;
    /** Gender shown in the preview (1=male, otherwise female). */
    private final int gender;
    /**
     * Used by submit to connect when the chosen world matches settings.serverWorld; also handed to
     * KeyBackListener.
     */
    final ChatState loginListener;
    /**
     * Receives the game-server request in submit when the chosen world differs from
     * settings.serverWorld.
     */
    final LoginClient serverConnector;

    /** Character name input. */
    public TextField nameField;
    /** Account password input. */
    TextField passwordField;
    /** Password confirmation input. */
    TextField repeatField;
    /** Selected world id (default 200). */
    TextField worldField;

    // --- adaptive scaling / ellipsis helpers for the preview message
    private Label messageLabel;
    /**
     * Both stay null until the desktop layout builds the preview message; fitMessage returns early
     * while either is null.
     */
    private Table  messageTable;

    // --- text field cursor/selection textures (recreated with the form)
    private Texture cursorTexture;
    /**
     * Recreated on every buildFormFields call, which first disposes the previous pair; dispose
     * releases the last pair.
     */
    private Texture selectionTexture;

    // --- sizing constants / responsive flags
    private float   rowHeight = 40f;
    /**
     * rowHeight and padding are rewritten by each layout builder before buildFormFields reads them
     * for the row cells: 40/3 or 32/4 on desktop, 90/10 on mobile.
     */
    private float   padding   = 3f;
    /**
     * Set from isNarrow by the desktop builder and by resize in landscape; the mobile builder
     * leaves it unchanged.
     */
    private boolean compact   = false;

    /**
     * The order of steps matters. The stage must exist before updateOrientation reads its
     * viewport, portrait must be known before buildContent picks a layout, and the dimmer is added
     * before the panel so the panel draws above it.
     */
    public OptionsScreen(ClientGame game, int characterClass, int gender,
                         ChatState loginListener, LoginClient serverConnector) {
        this.game           = game;
        this.characterClass = characterClass;
        this.gender         = gender;
        this.loginListener  = loginListener;
        this.serverConnector = serverConnector;

        batch = new SpriteBatch();
        stage = new Stage(new ScreenViewport());
        // show sets the input processor again when the screen becomes active.
        Gdx.input.setInputProcessor(stage);

        updateOrientation();

        dimmer = new Image(Assets.getWhitePixel());
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0f, 0f, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.enabled);
        dimmer.addListener(new KeyboardDismissListener(this));
        // The color set above fixes the RGB to black. Zeroing alpha here lets the action fade the
        // dimmer from transparent to 0.55 over 0.15 seconds.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Keeps the dimmer beneath every other stage actor, including the panel added later.
        dimmer.toBack();


        content = buildContent();

        panel = new Container(content);
        panel.setBackground(new NinePatchDrawable(Assets.mainmenuBackdrop));
        panel.fill();
        enableTouch(panel);

        stage.addActor(panel);
        // Passing true while slidIn is still false starts the slide-in from the right edge.
        layoutPanel(true);

        AudioManager.playSound(1);

        // Stage-level listener, so it receives key events no matter which actor has focus.
        stage.addListener(new KeyBackListener(this, game, loginListener, serverConnector));
    }

    // ------------------------------------------------------------------ //
    //  Layout helpers
    // ------------------------------------------------------------------ //

    private boolean isNarrow() {
        Viewport vp = stage.getViewport();
        // With a ScreenViewport at its default unit scale, world units equal pixels. Any window
        // narrower than 620 pixels therefore gets the compact desktop sizing.
        return vp.getWorldWidth() < 620f;
    }

    private void updateOrientation() {
        Viewport vp = stage.getViewport();
        float w = vp.getWorldWidth();
        float h = vp.getWorldHeight();
        portrait = h > w;
    }

    // ------------------------------------------------------------------ //
    //  Content construction
    // ------------------------------------------------------------------ //

    private static TextButton createTextButton(String text) {
        // A null text becomes the empty string, both for the font lookup and for the label.
        TextButton.TextButtonStyle bs = new TextButton.TextButtonStyle();
        // Choose a font that supports the text
        bs.font = Assets.fontFor(text != null ? text : "");
        // Hover reuses the idle patch. Pressed uses the active patch when present, otherwise the
        // idle one. With neither asset loaded, the button has no background.
        if (Assets.defaultButtonIdle != null) {
            bs.up       = new NinePatchDrawable(Assets.defaultButtonIdle);
            bs.over     = bs.up;
        }
        if (Assets.defaultButtonActive != null) bs.down = new NinePatchDrawable(Assets.defaultButtonActive);
        else if (Assets.defaultButtonIdle != null) bs.down = new NinePatchDrawable(Assets.defaultButtonIdle);
        TextButton btn = new TextButton(text != null ? text : "", bs);
        btn.getLabel().setAlignment(Align.center);
        // Wrapping is off so the label stays on one line inside the fixed-width button.
        btn.getLabel().setWrap(false);
        return btn;
    }

    private Table buildContent() {
        // The mobile layout applies on a mobile platform that LayoutConfig does not class as
        // phone-like, or on any portrait viewport. A phone-like device in landscape gets the
        // desktop layout.
        if ((Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || portrait) return buildMobileLayout();
        return buildDesktopLayout();
    }

    private Table buildDesktopLayout() {
        String lang = game.settings.language;
        // These sizing fields must be set before buildFormFields runs below, because it reads
        // rowHeight and padding.
        compact   = isNarrow();
        rowHeight = compact ? 32f : 40f;
        padding   = compact ? 4f : 3f;

        Table root = new Table();
        root.top().left();
        enableTouch(root);

        // --- Header with back button + title, using a 3-column row so the title stays centered.
        Table banner = new Table();
        if (Assets.headerBackdrop != null) {
            banner.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        banner.pad(0f);

        // Header height is the backdrop's total height with a floor of 32, or 32 without a
        // backdrop. Compact mode scales it by 0.92, so a 40-unit backdrop gives 36.8.
        float headerH = Assets.headerBackdrop != null
            ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f)
            : 32f;
        if (compact) headerH *= 0.92f;

        float btnH = headerH * 1.02f;
        // Width follows the idle back-button texture's aspect ratio; Math.max(1, height) avoids
        // dividing by zero. Example: headerH 32 gives btnH 32.64, and the fallback ratio gives a
        // width of about 23.46.
        float btnW = btnH * (Assets.backButtonIdle != null
            ? (Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight()))
            : 0.71875f); // fallback aspect ratio of the back button

        ImageButton.ImageButtonStyle ibs = new ImageButton.ImageButtonStyle();
        ibs.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        if (Assets.backButtonActive != null) ibs.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
        else ibs.imageDown = ibs.imageUp;

        ImageButton backBtn = new ImageButton(ibs);
        Image backImg = backBtn.getImage();
        backImg.setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0f).expand().fill();
        backBtn.addListener(new NewGameListener(this));

        Label headerTitle = UiHelper.createLabel(Assets.translate(lang, "id_new_game"),
            Color.WHITE, /*wrap*/ false, Align.center);
        if (compact) headerTitle.setFontScale(0.92f);

        // An untouchable spacer the same size as the back button. The expanding title cell sits
        // between two equal cells and so stays centered.
        Actor balancer = new Actor();
        balancer.setTouchable(Touchable.disabled);

        // The negative side padding pulls the button and the spacer 4 units toward the banner
        // edges.
        banner.add(backBtn).size(btnW, btnH).left().padLeft(-4f);
        // minWidth 0 lets a long title shrink inside its cell instead of widening the row.
        banner.add(headerTitle).expand().fill().center().minWidth(0f);
        banner.add(balancer).size(btnW, btnH).right().padRight(-4f);

        root.add(banner).growX().height(headerH).row();

        // --- Main horizontal section: form (left) + message panel (right)
        Table sectionContent = new Table();
        sectionContent.top().left();
        sectionContent.defaults().pad(compact ? 6f : 8f).space(0f).growX();

        Table horizontalSection = new Table();
        horizontalSection.top().left();
        horizontalSection.defaults().pad(compact ? 4f : 6f).space(0f);

        Table formFields = buildFormFields(lang,false);

        // measure the form block so the message block can match its height
        formFields.pack();
        float formHeight = formFields.getPrefHeight();

        horizontalSection.add(formFields).expand().fill().left();

        // right area: separate avatar and message boxes
        float avatarHeight = Math.max(26f, rowHeight + padding * 2.0f);

        // spacing helpers for equal separation between blocks
        float spacingLeft = compact ? 4f : 6f;
        float spacingTop  = compact ? 4f : 6f;
        float spacingBetweenBlocks = compact ? 4f : 6f;

        // Compact gives max(44, 32 * 1.2 = 38.4) = 44. Otherwise the form height minus the
        // portrait and three gaps applies, with a floor of 60. A 184-tall form with 6-unit gaps
        // gives 184 - 46 - 18 = 120.
        float msgBlockHeight = compact
            ? Math.max(44f, rowHeight * 1.2f)              // ~2 lines tall on small screens
            : Math.max(60f, formHeight - avatarHeight - (spacingLeft + spacingTop + spacingBetweenBlocks));

        Table messageBlock = buildMessagePanel(lang, avatarHeight, msgBlockHeight);

        // Right side of row: percentage width so it won’t outgrow the row
        float rightPct = compact ? 0.34f : 0.38f;
        // The preview column takes 38% of the row width, or 34% when compact; the form cell
        // expands into the remainder.
        horizontalSection.add(messageBlock)
            .width(Value.percentWidth(rightPct, horizontalSection))
            .top().right();

        sectionContent.add(horizontalSection).expand().fill().row();

        // Only vertical scrolling is enabled (see configureScroll), so a short panel scrolls the
        // form and preview instead of clipping them.
        ScrollPane desktopScroll = new ScrollPane(sectionContent);
        configureScroll(desktopScroll);
        root.add(desktopScroll).grow().row();

        // Start button, right-aligned with a fixed width
        float startHeight = Math.max(Assets.listItemIdle.getTotalHeight() * (compact ? 0.75f : 0.85f),
            compact ? 34f : 38f);
        String startText = Assets.translate(lang, "id_start_game");
        // translate can yield null here, in which case the literal label is used.
        TextButton start = createTextButton(startText != null
            ? startText
            : "Start");
        if (compact) start.getLabel().setFontScale(0.95f);
        start.addListener(new StartGameListener(this));
        Table startSection = new Table();
        startSection.top().left();
        startSection.defaults().pad(0f).space(0f).growX();
        // An empty expanding cell takes the spare width and pushes the fixed-width button to the
        // right edge.
        startSection.add().expandX().height(startHeight);   // left pad
        startSection.add(start).height(startHeight).width(compact ? 176f : 200f).right();

        root.add(startSection).growX().row();

        // Runs after buildFormFields so the listeners attach to the field instances just created.
        bindEnterKey();

        return root;
    }

    // Mobile layout: scrollable column with avatar, class label and form, plus a big "start game" button below
    private Table buildMobileLayout() {
        String lang = game.settings.language;

        // Larger rows and padding suit touch input; buildFormFields reads these values for every
        // input row.
        rowHeight = 90f;
        padding   = 10f;

        Table root = new Table();
        root.top().left();
        enableTouch(root);

        // Header with back button + title
        Table banner = new Table();
        if (Assets.headerBackdrop != null) {
            banner.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        banner.pad(0f);
        float baseWidth = LayoutConfig.getBaseWidth();
        // The header is as tall as LayoutConfig's base width, and the back button uses 80% of that
        // height.
        float headerH = baseWidth;
        float btnH = headerH * 0.80f;
        float btnW = btnH * (Assets.backButtonIdle != null
            ? (Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight()))
            : 0.71875f);

        ImageButton.ImageButtonStyle ibs = new ImageButton.ImageButtonStyle();
        ibs.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        if (Assets.backButtonActive != null) ibs.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
        else ibs.imageDown = ibs.imageUp;
        ImageButton backBtn = new ImageButton(ibs);
        Image backImg = backBtn.getImage();
        backImg.setScaling(Scaling.fit);
        backBtn.getImageCell().pad(0f).expand().fill();
        backBtn.addListener(new MobileNewGameListener(this));        

        Label headerTitle = UiHelper.createLabel(Assets.translate(lang, "id_new_game"),
            Color.WHITE, /*wrap*/ false, Align.center);
        Actor balancer = new Actor();
        balancer.setTouchable(Touchable.disabled);

        // Unlike the desktop banner, both side cells are inset by 15 units from the edges.
        banner.add(backBtn).size(btnW, btnH).left().padLeft(15f);
        banner.add(headerTitle).expand().fill().center().minWidth(0f);
        banner.add(balancer).size(btnW, btnH).right().padRight(15f);

        root.add(banner).growX().height(headerH).row();

        Table scrollContent = new Table();
        scrollContent.top().left();
        scrollContent.defaults().pad(10f).space(0f).growX();

        // --- Top card: portrait + selected vocation indicator
        Table portraitBox = buildAvatarBox();
        scrollContent.add(portraitBox).center().padBottom(5f).row();

        // Uses the same resource key as the desktop description, via characterKey.
        Label vocationLabel = UiHelper.createLabel(Assets.translate(lang, characterKey(characterClass, gender)), Color.WHITE, true, Align.center);
        Table vocationBar = new Table();
        vocationBar.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        vocationBar.add(vocationLabel).growX().pad(15f);

        scrollContent.add(vocationBar).growX().padBottom(20f).row();
        
        // true selects the 15-unit inner padding around each text field.
        Table rightSide = buildFormFields(lang,true);
        scrollContent.add(rightSide).growX().row();

        ScrollPane mobileScroll = new ScrollPane(scrollContent);
        configureScroll(mobileScroll);
        root.add(mobileScroll).grow().row();

        String startText = Assets.translate(lang, "id_start_game");
        TextButton start = createTextButton(startText != null
            ? startText
            : "Start");
        start.addListener(new MobileStartGameListener(this));

        Table bottomBar = new Table();
        // Every cell in this bar is 110 tall and fills the width, so the Start button spans the
        // panel.
        bottomBar.defaults().growX().height(110f);
        bottomBar.add(start).pad(10f);
        root.add(bottomBar).growX().padBottom(10f).row();

        bindEnterKey();


        return root;
    }

    // Builds the portrait box: NinePatch border + padded, centered image
    private Table buildAvatarBox() {
        // 1) choose the portrait region based on class/gender (fallback to characterAddSheet)
        TextureRegion sprRegion = selectAvatarRegion();

        // 2) draw with aspect fit to avoid distortion
        Image icon = new Image(new TextureRegionDrawable(sprRegion));
        // fit keeps the sprite's aspect ratio inside the square, leaving empty bands rather than
        // stretching.
        icon.setScaling(Scaling.fit);

        // 3) outer box with its background
        Table iconBox = new Table();
        iconBox.setBackground(new NinePatchDrawable(Assets.vocationIdle));

        // Fixed 120-unit square for the mobile portrait. The desktop preview sizes its portrait
        // from avatarHeight instead.
        final float SZ = 120f;

        // 4) keep the image at a fixed square so it fills and centers nicely
        Container<Image> iconCont = new Container<>(icon);
        iconCont.fill();
        iconCont.prefSize(SZ, SZ);
        iconBox.add(iconCont).size(SZ, SZ).center();

        return iconBox;
    }

    // Shared region picker so desktop + mobile preview use the same art
    private TextureRegion selectAvatarRegion() {
        // Gender 1 picks the first frame of each pair and any other gender picks the second. A
        // class outside 1–3 shows a region spanning the whole characterAddSheet texture.
        if (characterClass == 1) { // warrior
            return (gender == 1) ? Assets.spriteFrame1 : Assets.spriteFrame2; // M : F order
        } else if (characterClass == 2) { // wizard
            return (gender == 1) ? Assets.spriteFrame3 : Assets.spriteFrame4; // M : F order
        } else if (characterClass == 3) { // hunter
            return (gender == 1) ? Assets.spriteFrame3 : Assets.spriteFrame4; // M : F order
        } else {
            return new TextureRegion(Assets.characterAddSheet); // fallback art
        }
    }

    /** Builds the framed character preview + the class description message. */
    private Table buildMessagePanel(String lang, float portraitSize, float messageBlockHeight) {
        // --- 1) Pick the portrait frame for the selected class/gender
        TextureRegion sprRegion = selectAvatarRegion();
        Image iconImage = new Image(new TextureRegionDrawable(sprRegion));
        iconImage.setScaling(Scaling.fit);

        // --- 2) Outer frame;
        Table iconBox = new Table();
        iconBox.setBackground(new NinePatchDrawable(Assets.vocationIdle));
        iconBox.defaults().pad(0f).space(0f);

        // Portrait container
        float iconSize = portraitSize;
        Container<Image> iconContainer = new Container<>(iconImage);
        iconContainer.fill();
        iconContainer.minSize(iconSize, iconSize).prefSize(iconSize, iconSize).maxSize(iconSize, iconSize);
        iconBox.add(iconContainer).size(iconSize, iconSize).center().row();

        // --- 3) Description box (multiline, word-wrapped)
        messageLabel = UiHelper.createLabel(Assets.translate(lang, characterKey(characterClass, gender)),
            Color.WHITE, /*wrap*/ true, Align.center);
        // Wrapping starts on and ellipsis off; fitMessage may later switch to a single ellipsized
        // line.
        messageLabel.setEllipsis(false);
        if (compact) messageLabel.setFontScale(0.95f);

        messageTable = new Table();
        messageTable.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        messageTable.defaults().pad(compact ? 8f : 10f).space(0f).growX();
        messageTable.add(messageLabel).growX().row();

        // Let layout settle, then fit the text to the allotted height
        messageTable.addAction(Actions.run(() -> fitMessage(messageBlockHeight)));

        // --- 4) Hug content: icon box and message box “live together”
        Table section = new Table();
        section.top().left();
        section.defaults().pad(compact ? 4f : 6f).space(0f).growX();

        // Top block = portrait; bottom block = description
        section.add(iconBox).left().row();
        section.add(messageTable).growX().row();

        return section;
    }

    /**
     * Fits the description text into the given height: shrinks the wrapped text down to
     * a 0.85 scale, then falls back to a single line with ellipsis.
     */
    private void fitMessage(float maxHeight) {
        // No-op when the current content came from the mobile layout and no desktop preview has
        // been built yet.
        if (messageLabel == null || messageTable == null) return;

        // Usable text width is the table width minus its left and right cell padding (8 or 10 each
        // side), never below 10.
        float inner = Math.max(10f, messageTable.getWidth() - (compact ? 16f : 20f));

        // Compact mode skips measuring. It shows one ellipsized line at scale 0.92 and forces the
        // table to the budget height.
        if (compact) {
            messageLabel.setWrap(false);
            messageLabel.setEllipsis(true);
            messageLabel.setFontScale(0.92f);
            messageLabel.setWidth(inner);
            messageLabel.invalidateHierarchy();
            messageLabel.layout();
            messageTable.setHeight(maxHeight);
            return;
        }

        messageLabel.setWrap(true);
        messageLabel.setEllipsis(false);
        // Each measurement sets the width and re-lays out the label first, because getPrefHeight
        // of wrapped text depends on that width.
        float scale = 1.0f;
        messageLabel.setFontScale(scale);
        messageLabel.setWidth(inner);
        messageLabel.invalidateHierarchy();
        messageLabel.layout();

        float needed = messageLabel.getPrefHeight();
        // The scale drops in 0.05 steps while the text is taller than the budget and the scale is
        // above 0.85. Example: a budget of 120 with 150 needed at 1.0 shrinks to 0.95, 0.90 and so
        // on.
        while (needed > maxHeight && scale > 0.85f) {
            scale -= 0.05f;
            messageLabel.setFontScale(scale);
            messageLabel.setWidth(inner);
            messageLabel.invalidateHierarchy();
            messageLabel.layout();
            needed = messageLabel.getPrefHeight();
        }
        // Still too tall at the floor: show a single ellipsized line at no less than 0.85 scale,
        // and pin the table to the budget height.
        if (needed > maxHeight) {
            messageLabel.setWrap(false);
            messageLabel.setEllipsis(true);
            messageLabel.setFontScale(Math.max(0.85f, scale));
            messageLabel.setWidth(inner);
            messageLabel.invalidateHierarchy();
            messageLabel.layout();
            messageTable.setHeight(maxHeight);
        } else {
            // The text fits, so parent tables are invalidated to re-layout around the label's new
            // size.
            messageTable.invalidateHierarchy();
        }
    }

    /** Maps {@link #characterClass}/{@link #gender} to the message-resource key. */
    private static String characterKey(int characterClass, int gender) {
        // Any gender other than 1 maps to the female key. An unknown class falls back to the
        // warrior-male key, although selectAvatarRegion shows the fallback sheet for such a class.
        switch (characterClass) {
            case 1:  return (gender == 1) ? "id_warrior_male" : "id_warrior_female";
            case 2:  return (gender == 1) ? "id_wizard_male"  : "id_wizard_female";
            case 3:  return (gender == 1) ? "id_hunter_male"  : "id_hunter_female";
            default: return "id_warrior_male";
        }
    }

    private Table buildFormFields(String lang,boolean mobileLayout) {
        String name     = Assets.translate(lang, "id_name");
        String password = Assets.translate(lang, "id_password");
        String repeat   = Assets.translate(lang, "id_repeat_password");
        String world    = Assets.translate(lang, "id_world");

        // The font is picked for the concatenation of all four labels, so a single font covers
        // every hint string.
        BitmapFont inputFont = Assets.fontFor(name + password + repeat + world);
        // Resets the font data's scale so the cap height below is measured at base size.
        inputFont.getData().setScale(1f);
        // The cursor is as tall as the font's cap height, at least 2 units; the int cast below
        // truncates the fraction.
        float lineHeight = Math.max(2f, inputFont.getCapHeight() * 1f);

        // Every rebuild, such as after an orientation change, creates new textures, so the
        // previous ones are released first.
        if (cursorTexture != null) cursorTexture.dispose();
        if (selectionTexture != null) selectionTexture.dispose();
        Pixmap cursorPixmap = new Pixmap(2, (int) lineHeight, Pixmap.Format.RGBA8888);
        cursorPixmap.setColor(Color.WHITE);
        cursorPixmap.fill();
        cursorTexture = new Texture(cursorPixmap);
        // The Pixmap is only staging data; the Texture created from it keeps the pixels, so the
        // Pixmap can be freed at once.
        cursorPixmap.dispose();
        TextureRegionDrawable cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTexture));

        Pixmap selectionPixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        // The selection highlight is white at 28% alpha, stretched from a 2x2 texture.
        selectionPixmap.setColor(1f, 1f, 1f, 0.28f);
        selectionPixmap.fill();
        selectionTexture = new Texture(selectionPixmap);
        selectionPixmap.dispose();
        TextureRegionDrawable selectionDrawable = new TextureRegionDrawable(new TextureRegion(selectionTexture));

        // No background is set on the field style because the wrapper tables draw the input box.
        // Hint text is drawn at 50% white.
        TextField.TextFieldStyle normalStyle = new TextField.TextFieldStyle(
            inputFont, Color.WHITE, cursorDrawable, selectionDrawable, null);
        normalStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        // Same look as normalStyle. The field listeners receive both styles and the wrapper to
        // switch between them.
        TextField.TextFieldStyle focusStyle = new TextField.TextFieldStyle(
            inputFont, Color.WHITE, cursorDrawable, selectionDrawable, null);
        focusStyle.messageFontColor = normalStyle.messageFontColor;

        float docPadding = mobileLayout ? 15f : 5f;

        // --- NAME
        nameField = new TextField("", normalStyle);
        nameField.setMessageText(name);
        nameField.setBlinkTime(0.5f);
        // Prefills the name only when a non-empty recent value exists; otherwise the hint text
        // shows.
        String initialName = game.settings.getFirstRecentServer();
        if (initialName != null && !initialName.isEmpty()) nameField.setText(initialName);
        // Accepts letters only, and only while the text is shorter than 10, so typing stops at 10
        // characters. The filter is set after setText, so a longer prefilled name is kept as is.
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);

        Table nameWrap = new Table();
        nameWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        nameWrap.add(nameField).growX().pad(docPadding);
        wrapInput(nameWrap, nameField);
        nameField.addListener(new NameFieldListener(this, focusStyle, normalStyle, nameWrap));

        // --- PASSWORD
        passwordField = new TextField("", normalStyle);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        passwordField.setMessageText(password);
        passwordField.setBlinkTime(0.5f);
        // Any character is accepted, up to 10 typed characters.
        passwordField.setTextFieldFilter((tf, c) -> tf.getText().length() < 10);

        Table pwWrap = new Table();
        pwWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        pwWrap.add(passwordField).growX().pad(docPadding);
        wrapInput(pwWrap, passwordField);
        passwordField.addListener(new PasswordFieldListener(this, focusStyle, normalStyle, pwWrap));

        // --- REPEAT
        repeatField = new TextField("", normalStyle);
        repeatField.setPasswordMode(true);
        repeatField.setPasswordCharacter('*');
        repeatField.setMessageText(repeat);
        repeatField.setBlinkTime(0.5f);
        repeatField.setTextFieldFilter((tf, c) -> tf.getText().length() < 10);

        Table repWrap = new Table();
        repWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        repWrap.add(repeatField).growX().pad(docPadding);
        wrapInput(repWrap, repeatField);
        repeatField.addListener(new RepeatFieldListener(this, focusStyle, normalStyle, repWrap));

        // --- WORLD (digits only, max 3)
        worldField = new TextField("", normalStyle);
        worldField.setMessageText(world);
        worldField.setBlinkTime(0.5f);
        // Defaults to world 200. Typed input is limited to digits, at most 3, so a typed world is
        // in 0–999.
        worldField.setText("200");
        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 3);

        Table worldWrap = new Table();
        worldWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldWrap.add(worldField).growX().pad(docPadding);
        wrapInput(worldWrap, worldField);
        worldField.addListener(new WorldFieldListener(this, focusStyle, normalStyle, worldWrap));

        // --- Stack the four wraps in a single left column
        Table leftColumn = new Table();
        leftColumn.top().left();
        // Every row uses the rowHeight and padding current at build time; later changes to those
        // fields do not resize existing rows.
        leftColumn.defaults().growX().height(rowHeight).pad(padding);

        // Order: Name -> Password -> Repeat -> World
        leftColumn.add(nameWrap).row();
        leftColumn.add(pwWrap).row();
        leftColumn.add(repWrap).row();
        leftColumn.add(worldWrap).row();

        return leftColumn;
    }

    // Make sure touching anywhere on the wrapper focuses its inner TextField.
    private void wrapInput(Table wrapper, TextField target) {
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");
        
        // On Android and iOS the field itself ignores touches, and a tap on the wrapper opens an
        // input dialog for it. On other platforms a click anywhere on the wrapper focuses the
        // field.
        if ((Gdx.app.getType() == Application.ApplicationType.Android) || (Gdx.app.getType() == Application.ApplicationType.iOS)) {
            target.setTouchable(Touchable.disabled);
            wrapper.addListener(new OpenInputDialogListener(this, target));
        } else {    
            wrapper.addListener(new FocusFieldClickListener(this, target));
        }
    }

    private void enableTouch(Actor actor) {
        // Makes the actor hit-testable so ClickOutsideListener sees taps on its empty areas.
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new ClickOutsideListener(this));
    }

    private static void configureScroll(ScrollPane sp) {
        sp.setFadeScrollBars(false);
        // Horizontal scrolling is off and the vertical bar is forced, with no overscroll bounce,
        // no fading bars, and flick plus smooth scrolling for touch.
        sp.setScrollingDisabled(true, false);
        sp.setForceScroll(false, true);
        sp.setOverscroll(false, false);
        sp.setFlickScroll(true);
        sp.setSmoothScrolling(true);
        sp.setTouchable(Touchable.enabled);
    }


    // ------------------------------------------------------------------ //
    //  Submission / navigation
    // ------------------------------------------------------------------ //

    final void submit() {
    	// Checks run in order: empty name, name under 3 letters, password of 5 or fewer
    	// characters, mismatched repeat, then a non-numeric world. The first failure shows a popup
    	// and returns before any setting is written.
    	AudioManager.playSound(3);
        String lang       = game.settings.language;
        String name       = nameField.getText().trim();
        String password   = passwordField.getText().trim();
        String passRepeat = repeatField.getText().trim();
        int world;
        if (name.isEmpty()) {
            PopupMessage2.show(stage, Assets.translate(lang, "id_name_empty"));
            return;
        }
        if (name.length() < 3) {
            PopupMessage2.show(stage, Assets.translate(lang, "id_name_not_available"));
            return;
		}
        // Input is trimmed first, so surrounding spaces do not count; with the 10-character
        // filter, accepted typed passwords are 6 to 10 characters.
        if (password.length() <= 5) {
        	PopupMessage2.show(stage,"Password must be at least 6 characters long.");
            return;
        }
        if (!password.equals(passRepeat)) {
            PopupMessage2.show(stage, Assets.translate(lang, "id_password_not_equal"));
            return;
        }
        try {
            // An empty world field makes parseInt throw, which is reported as an invalid world.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (Exception e) {
            PopupMessage2.show(stage, Assets.translate(lang, "id_invalid_world"));
            return;
        }

        // passRepeat equals password at this point. It is stored only after passing through
        // UiHelper.applyXor.
        String passwordString = UiHelper.applyXor(passRepeat);
        String nameString     = UiHelper.capitalize(name);

        game.settings.characterName    = nameString;
        game.settings.encodedPassword      = passwordString;
        game.settings.selectedServer = world;

        // Choosing a world other than settings.serverWorld sends a game-server request and stops,
        // showing a popup if sending fails. The same world connects loginListener to the update
        // host and port.
        if (world != game.settings.serverWorld) {
            try {
                serverConnector.sendGameServerRequest(world);
            } catch (IOException e) {
                e.printStackTrace();
                PopupMessage2.show(stage, "Could not connect to the game server.");
            }
            return;
        }
        loginListener.connect(game.settings.updateHost, game.settings.updatePort);
    }

    private void bindEnterKey() {
		EnterKeyListener2 enterKeyListener = new EnterKeyListener2(this);
        // A carriage return or newline clears focus, hides the on-screen keyboard and submits. The
        // check covers both characters because the Enter key sends different ones on different
        // platforms.
        TextField.TextFieldListener listenerEnter = (tf, c) -> {
            if (c == '\r' || c == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submit();
            }
        };
        // Null checks let this run safely before the fields exist. Each field gets both the key
        // listener and the text-field listener.
        if (nameField != null) {nameField.addListener(enterKeyListener); nameField.setTextFieldListener(listenerEnter);}
        if (passwordField != null) {passwordField.addListener(enterKeyListener); passwordField.setTextFieldListener(listenerEnter);}
        if (repeatField != null) {repeatField.addListener(enterKeyListener); repeatField.setTextFieldListener(listenerEnter);}
        if (worldField != null) {worldField.addListener(enterKeyListener); worldField.setTextFieldListener(listenerEnter);}
    }

    private void layoutPanel(boolean animate) {
        Viewport vp = stage.getViewport();
        float vpW   = vp.getWorldWidth();
        float vpH   = vp.getWorldHeight();
        float scl   = LayoutConfig.getUiScale();

        float w, h;
        // Mobile and portrait layouts use 95% x 90% of the viewport. Desktop caps the panel at
        // 680x510 and divides by the UI scale so the scaled panel fits 95% of the viewport.
        // Example: 1280x720 at scale 1.5 gives min(680, 810.7) = 680 by min(510, 456) = 456.
        if ((Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || portrait) {
            w = vpW * 0.95f;
            h = vpH * 0.90f;
        } else {
            w = Math.min(680f, (vpW * 0.95f) / scl);
            h = Math.min(510f, (vpH * 0.95f) / scl);
        }
        // Whole-unit sizes and positions keep nine-patch edges and text from landing on fractional
        // pixels.
        w = Math.round(w);
        h = Math.round(h);

        if (dimmer != null) dimmer.setBounds(0f, 0f, vpW, vpH);

        if (panel != null) {
            // The slide-out keeps running, so dismiss still completes.
            if (!closing) panel.clearActions();
            panel.setSize(w, h);
            // Transform must be on for setScale to affect how the container and its children are
            // drawn.
            panel.setTransform(true);
            panel.setScale(scl);
            UiHelper.applyFontScale(panel, scl);

            // The scale pivots at the panel's bottom-left origin, so centering uses the scaled
            // size. In the 1280x720 example, 680x456 at 1.5 is 1020x684, giving x 130 and y 18.
            float centeredX = Math.round((vpW - (w * scl)) * 0.5f);
            float centeredY = Math.round((vpH - (h * scl)) * 0.5f);

            // The first animated call starts the panel just past the right edge and moves it to
            // center over 0.3 seconds.
            if (animate && !slidIn) {
                panel.setPosition(vpW, centeredY);
                panel.addAction(Actions.moveTo(centeredX, centeredY, 0.3f, Interpolation.smooth));
                slidIn = true;
            } else {
                panel.setPosition(centeredX, centeredY);
            }
        }
    }

    /** Slide out to the right and fade out the dimmer, then run the given action. */
    final void dismiss(Runnable onComplete) {
        // With no panel there is nothing to animate, so the callback runs immediately.
        if (panel == null) {
            if (onComplete != null) onComplete.run();
            return;
        }
        // Fades the dimmer to fully transparent over 0.2 seconds, alongside the panel slide.
        if (dimmer != null) dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));
        float targetX = stage.getViewport().getWorldWidth();
        float y = panel.getY();
        AudioManager.playSound(2);
        // Set before the slide is queued, so a resize during the slide-out leaves the slide
        // running.
        closing = true;
        // The panel slides to the right edge at its current height, and onComplete runs only after
        // the move finishes.
        panel.addAction(Actions.sequence(
            Actions.moveTo(targetX, y, 0.3f, Interpolation.smooth),
            Actions.run(onComplete)
        ));
    }

    @Override
    public final void show() {
        super.show();
        // Reclaims input in case another screen replaced the processor since construction.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public final void render(float delta) {
        // The backdrop is drawn with a separate batch under the stage camera before the stage, so
        // it stays behind the dimmer and panel.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawFilled(batch, Assets.menuScreenBackdrop,
            stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        // act runs pending actions such as slides, fades and the fitMessage runs before the stage
        // draws.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public final void resize(int width, int height) {
        // The viewport is updated first because updateOrientation and layoutPanel read the new
        // world size.
        stage.getViewport().update(width, height, true);
        boolean wasPortrait = portrait;
        updateOrientation();

        // A flip builds fresh content with new TextField instances, so only the prefilled name and
        // world reappear, and it replaces the panel's child before re-laying it out.
        if (wasPortrait != portrait) {
            if (panel != null) {
                panel.setActor(null);
                content = buildContent();
                panel.setActor(content);
                layoutPanel(false);
            }
        }
        // Runs on every resize to re-center and rescale the panel for the new viewport.
        layoutPanel(false);

        // In landscape, compact is recomputed and the message is refit on the next act. Compact
        // uses the fixed two-line budget, otherwise the table's current height.
        if (!portrait) {
            compact = isNarrow();
            if (messageTable != null) {
                messageTable.addAction(Actions.run(() -> {
                    // compact uses a fixed two-line height, otherwise the current block height
                    float target = compact ? Math.max(44f, rowHeight * 1.2f) : messageTable.getHeight();
                    fitMessage(target);
                }));
            }
        }
    }

    @Override
    public final void dispose() {
        // Releases the stage, batch and both generated textures created by this screen.
        stage.dispose();
        batch.dispose();
        if (cursorTexture != null) cursorTexture.dispose();
        if (selectionTexture != null) selectionTexture.dispose();
    }

    @Override
    public final Stage getStage() { return stage; }
}
