/*
 * Shows a modal panel for adding a saved character, with a letters-only name field and a
 * digits-only world field over a dimmed menu backdrop. The constructor builds the dimmer, then a
 * container that holds either a wide or a compact layout, chosen by platform and orientation.
 * resize rebuilds that content whenever the orientation flips. Enter keys, the text-field listener
 * and the mobile keyboard callback all lead to submitForm, which validates the input, stores the
 * character, saves settings and opens the password screen. The wide back button and Escape/Back
 * lead to closeWithAnimation, which slides the panel out before running its callback.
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
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class AddCharacterScreen extends ScreenAdapter implements StageProvider {
    /**
     * Package-private, like stage and the two fields, because the separate listener classes read
     * them directly.
     */
    final ClientGame game;
    final Stage stage;
    private final SpriteBatch batch;
    private final ChatState profiles;
    private final LoginClient settings;
    /**
     * The panel that is scaled, centred and slid in and out; updateLayout and closeWithAnimation
     * treat null as having no panel to place or animate.
     */
    private Container container;
    private Actor dimmer;
    private Table content;
    /**
     * Set after the first slide-in so later layout passes only reposition the panel.
     */
    private boolean animatedIn = false;
    /**
     * Set by closeWithAnimation so updateLayout stops clearing the container's actions and the
     * slide-out can finish.
     */
    private boolean closing = false;
    private boolean portrait = false;
    /**
     * Owned by this screen: replaceFieldTextures swaps them on each rebuild and dispose frees the
     * last pair.
     */
    private Texture cursorTexture, selectionTexture;
    /**
     * Reassigned on every layout build, so listeners that read screen.nameField always see the
     * fields currently on stage.
     */
    TextField nameField, worldField;

    public AddCharacterScreen(ClientGame game, ChatState profiles, LoginClient settings) {
        this.game = game;
        this.batch = new SpriteBatch();
        this.profiles = profiles;
        this.settings = settings;
        this.stage = new Stage(new ScreenViewport());
        // The stage must receive input before any listener below can react.
        Gdx.input.setInputProcessor(stage);
        // Must run before buildLayout, which reads portrait to choose between the two layouts.
        updateOrientation();
        dimmer = new Image(Assets.getWhitePixel());
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.enabled);
        dimmer.addListener(new DimmerTapListener(this));
        // Starts fully transparent and fades to 55% black over 0.15 s, so the backdrop darkens
        // gradually.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Keeps the dimmer behind the panel, where it catches taps that fall outside it.
        dimmer.toBack();
        content = buildLayout();
        container = new Container<>(content);
        container.setBackground(new NinePatchDrawable(Assets.mainmenuBackdrop));
        container.fill();
        // A tap on the panel's own background clears field focus.
        makeTapToFocus(container);
        stage.addActor(container);
        // true asks for the first slide-in from the right edge.
        updateLayout(true);
        AudioManager.playSound(1);
        stage.addListener(new ScreenKeyListener(this, game));
    }

    private void updateOrientation() {
        // A square viewport counts as landscape; for example 720×1280 gives portrait and 1280×720
        // does not.
        float w = stage.getViewport().getWorldWidth();
        float h = stage.getViewport().getWorldHeight();
        portrait = h > w;
    }

    /**
     * A null label becomes an empty string. The font is picked from the text's characters, the
     * hover state reuses the idle patch, and the pressed state falls back to the idle patch when
     * no active patch exists.
     */
    private static TextButton createTextButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.fontFor(text != null ? text : "");
        if (Assets.defaultButtonIdle != null) {
            style.up = new NinePatchDrawable(Assets.defaultButtonIdle);
            style.over = style.up;
        }
        if (Assets.defaultButtonActive != null) {
            style.down = new NinePatchDrawable(Assets.defaultButtonActive);
        } else if (Assets.defaultButtonIdle != null) {
            style.down = new NinePatchDrawable(Assets.defaultButtonIdle);
        }
        TextButton b = new TextButton(text != null ? text : "", style);
        b.getLabel().setAlignment(Align.center);
        b.getLabel().setWrap(false);
        return b;
    }

    private Table buildLayout() {
        // The compact layout is used on a mobile platform that is not phone-like, or in any
        // portrait viewport; otherwise the wide layout is used.
        boolean isMobile = Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike();

        if (isMobile || portrait) {
            return buildCompactLayout();
        }
        return buildWideLayout();
    }

    private Table buildWideLayout() {
        final String lang = game.settings.language;
        Table root = new Table();
        root.top().left();
        makeTapToFocus(root);
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        // The header is at least 32 units tall, and the back button is 2% taller than that. With a
        // 40-unit backdrop: header 40, backH 40.8, and at the default 23/32 aspect backW is about
        // 29.3.
        float headerMinH = (Assets.headerBackdrop != null) ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f) : 32f;
        float backH = headerMinH * 1.02f;
        float aspect = 23f / 32f;
        if (Assets.backButtonIdle != null) {
            // The aspect comes from the idle back texture, with the height clamped to at least 1
            // to avoid dividing by zero.
            aspect = Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight());
        }
        float backW = backH * aspect;
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        if (Assets.backButtonActive != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
        } else {
            backStyle.imageDown = backStyle.imageUp;
        }
        ImageButton backButton = new ImageButton(backStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new BackButtonListener(this));
        Label title = UiHelper.createLabel(Assets.translate(lang, "id_add_character_header"), Color.WHITE, false, Align.center);
        // An untouchable spacer the same size as the back button balances it, so the title stays
        // centred.
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        header.add(backButton).size(backW, backH).left().padLeft(-4f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(backW, backH).right().padRight(-4f);
        root.add(header).growX().height(headerMinH).row();
        Table content = new Table();
        content.top().left();
        content.defaults().pad(8f).space(0f).growX();
        final String ph1 = Assets.translate(lang, "id_name");
        final String ph2 = Assets.translate(lang, "id_world");
        BitmapFont bitmapFont = Assets.fontFor(ph1 + ph2);
        // Resets the shared font's scale before createCursorDrawable uses getScaleY to size the
        // cursor.
        bitmapFont.getData().setScale(1f);
        TextureRegionDrawable cursor = createCursorDrawable(bitmapFont);
        TextureRegionDrawable selection = createSelectionDrawable();
        // Builds fresh cursor and selection textures and frees the previous pair; this matters on
        // rebuilds after an orientation change.
        replaceFieldTextures(cursor, selection);
        // Both styles share one font, cursor and selection; only the field wrapper's background
        // differs when focused. Placeholder text is drawn at half opacity.
        TextField.TextFieldStyle defaultNote = new TextField.TextFieldStyle(
                bitmapFont, Color.WHITE, cursor, selection, null);
        defaultNote.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        final TextField.TextFieldStyle activeNote = new TextField.TextFieldStyle(
                bitmapFont, Color.WHITE, cursor, selection, null);
        activeNote.messageFontColor = defaultNote.messageFontColor;
        nameField = new TextField("", defaultNote);
        nameField.setMessageText(ph1);
        // A character is accepted only if it is a letter and the text is still under 10
        // characters, which caps names at 10.
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);
        nameField.setBlinkTime(0.5f);

        Table nicknameWrap = new Table();
        nicknameWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        nicknameWrap.add(nameField).expandX().fillX();
        wrapInputField(nicknameWrap, nameField);
        nameField.addListener(new FieldFocusListener(this, activeNote, defaultNote, nicknameWrap));
        worldField = new TextField("", defaultNote);
        worldField.setMessageText(ph2);
        // Digits only, at most 3, so a typed world lies between 0 and 999.
        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 3);
        worldField.setBlinkTime(0.5f);

        Table worldWrap = new Table();
        worldWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldWrap.add(worldField).expandX().fillX();
        wrapInputField(worldWrap, worldField);

        worldField.addListener(new TextFieldFocusStyleListener(this, activeNote, defaultNote, worldWrap));
        content.add(nicknameWrap).row();
        content.add(worldWrap).row();
        float contentBtnH = Assets.listItemIdle.getTotalHeight();
        // The button height is 85% of a list item's height, but never under 38; a 40-unit item
        // gives 34, which becomes 38.
        float btnH = Math.max(contentBtnH * 0.85f, 38f);
        String saveTxt = Assets.translate(lang, "id_save");
        TextButton save = createTextButton(saveTxt != null ? saveTxt : "Save");
        save.addListener(new ChangeRefreshListener(this));
        Table buttonRow = new Table();
        buttonRow.top().left();
        buttonRow.defaults().pad(0f).space(0f).growX();

        // An empty expanding cell pushes the 160-wide save button to the right edge.
        buttonRow.add().expandX().height(btnH);
        buttonRow.add(save).height(btnH).width(160f).right();
        root.add(content).grow().row();
        root.add(buttonRow).growX().row();
        // Runs last because it needs both fields to exist.
        bindSubmitListeners();
        return root;
    }

    private Table buildCompactLayout() {
        final String lang = game.settings.language;
        Table root = new Table();
        root.top().left();
        makeTapToFocus(root);
        // Both the header height and the back button size derive from LayoutConfig's base width;
        // the button takes 80% of it, with a fixed 15-unit inset on each side.
        float baseH = LayoutConfig.getBaseWidth();
        float headerMinH = baseH;
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        float backH = baseH * 0.80f;
        float aspect = 23f / 32f;
        if (Assets.backButtonIdle != null) {
            aspect = Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight());
        }
        float backW = backH * aspect;
        float headerPad = 15f;
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        if (Assets.backButtonActive != null) {
            backStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
        } else {
            backStyle.imageDown = backStyle.imageUp;
        }
        ImageButton backButton = new ImageButton(backStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        // Unlike the wide layout, the compact back button goes through OpenGameScreenListener
        // rather than closeWithAnimation here.
        backButton.addListener(new OpenGameScreenListener(this));
        Label title = UiHelper.createLabel(Assets.translate(lang, "id_add_character_header"), Color.WHITE, false, Align.center);
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        header.add(backButton).size(backW, backH).left().padLeft(headerPad);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(backW, backH).right().padRight(headerPad);
        root.add(header).growX().height(headerMinH).row();
        Table content = new Table();
        content.top().left();
        content.defaults().pad(10f).space(15f).growX();
        final String ph1 = Assets.translate(lang, "id_name");
        final String ph2 = Assets.translate(lang, "id_world");
        BitmapFont bitmapFont = Assets.fontFor(ph1 + ph2);
        TextureRegionDrawable cursor = createCursorDrawable(bitmapFont);
        TextureRegionDrawable selection = createSelectionDrawable();
        replaceFieldTextures(cursor, selection);
        TextField.TextFieldStyle defaultNote = new TextField.TextFieldStyle(bitmapFont, Color.WHITE, cursor, selection, null);
        defaultNote.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        final TextField.TextFieldStyle activeNote = new TextField.TextFieldStyle(bitmapFont, Color.WHITE, cursor, selection, null);
        activeNote.messageFontColor = defaultNote.messageFontColor;
        nameField = new TextField("", defaultNote);
        nameField.setMessageText(ph1);
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);
        nameField.setBlinkTime(0.5f);
        Table nicknameWrap = new Table();
        nicknameWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        nicknameWrap.add(nameField).expandX().fillX().pad(15f);
        wrapInputField(nicknameWrap, nameField);
        nameField.addListener(new TextFieldFocusStyleListenerB(this, activeNote, defaultNote, nicknameWrap));
        worldField = new TextField("", defaultNote);
        worldField.setMessageText(ph2);
        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 3);
        worldField.setBlinkTime(0.5f);
        Table worldWrap = new Table();
        worldWrap.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        worldWrap.add(worldField).expandX().fillX().pad(15f);
        wrapInputField(worldWrap, worldField);
        worldField.addListener(new TextFieldFocusStyleListenerC(this, activeNote, defaultNote, worldWrap));
        // Fixed heights of 90 for fields and 110 for the save button, instead of values from asset
        // sizes as in the wide layout.
        float fieldH = 90f;
        content.add(nicknameWrap).height(fieldH).row();
        content.add(worldWrap).height(fieldH).row();
        root.add(content).grow().row();
        float btnH = 110f;
        String saveTxt = Assets.translate(lang, "id_save");
        TextButton save = createTextButton(saveTxt != null ? saveTxt : "Save");
        save.addListener(new ChangeRefreshListenerB(this));
        Table buttonRow = new Table();
        buttonRow.defaults().growX().height(btnH);
        buttonRow.add(save).pad(10f);
        root.add(buttonRow).growX().padBottom(10f).row();
        bindSubmitListeners();
        return root;
    }

    private void wrapInputField(Table wrapper, TextField field) {
        wrapper.setTouchable(Touchable.enabled);
        // OutsideTapListener matches this name to tell taps inside a field area from taps
        // elsewhere.
        wrapper.setName("INPUT_WRAPPER");

        // On Android and iOS the field stops taking touches, so every tap reaches the wrapper's
        // MobileFieldListener. On desktop the wrapper's listener focuses the field directly.
        if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {
            field.setTouchable(Touchable.disabled);
            wrapper.addListener(new MobileFieldListener(this, field));
        } else {
            wrapper.addListener(new DesktopFieldListener(this, field));
        }
    }

    private void makeTapToFocus(Actor a) {
        // Forces the actor to receive touches so OutsideTapListener sees taps on empty areas and
        // can clear field focus.
        a.setTouchable(Touchable.enabled);
        a.addListener(new OutsideTapListener(this));
    }

    /**
     * Checks run in order, and each failure shows a dialog and returns: empty name, then an
     * unparsable world (an empty field fails here too), then a duplicate. For example, "alice" in
     * world 12 is rejected if "Alice" in world 12 is already saved, because names compare
     * case-insensitively.
     */
    final void submitForm() {
        String lang = game.settings.language;
        String nick = nameField.getText().trim();
        if (nick.isEmpty()) {
            Dialogs2.show(stage, Assets.translate(lang, "id_name_empty"));
            return;
        }
        int world;
        try {
            // parseInt ignores leading zeros, so "007" becomes 7 and matches a saved world 7.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (NumberFormatException e) {
            Dialogs2.show(stage, Assets.translate(lang, "id_invalid_world"));
            return;
        }
        for (SavedCharacter it : game.settings.savedCharacters) {
            if (it.name.equalsIgnoreCase(nick) && it.worldNr == world) {
                Dialogs2.show(stage, Assets.translate(lang, "id_character_already_exist"));
                return;
            }
        }
        // The stored and forwarded name is UiHelper.capitalize's form of the trimmed input; the
        // duplicate check used the uncapitalized form.
        String finalNick = UiHelper.capitalize(nick);
        // Apart from name and world, the constructor receives fixed literal values.
        SavedCharacter sc = new SavedCharacter(
                "1.6", finalNick, "", world, 1, "0", "none", "none", "never"
        );
        // The entry is added to game.settings.savedCharacters and saved before the screen switches.
        game.settings.addSavedCharacter(sc);
        ConfigManager.saveSettings(game.settings);
        AudioManager.playSound(3);
        game.setScreen(new PasswordScreen(game, finalNick, world, profiles, settings));
    }

    private void bindSubmitListeners() {
        EnterKeyListener enterListener = new EnterKeyListener(this);
        // Handles Enter delivered as a typed '\r' or '\n', for keyboards that send characters
        // rather than key codes.
        TextField.TextFieldListener textEnterListener = (field, c) -> {
            if (c == '\r' || c == '\n') {
                // Focus is cleared and the on-screen keyboard hidden before submitting, matching
                // the key-code path in EnterKeyListener.
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submitForm();
            }
        };
        if (nameField != null) {
            nameField.addListener(enterListener);
            nameField.setTextFieldListener(textEnterListener);
        }
        if (worldField != null) {
            worldField.addListener(enterListener);
            worldField.setTextFieldListener(textEnterListener);
        }
    }

    private static TextureRegionDrawable createCursorDrawable(BitmapFont font) {
        // The cursor is a 2-pixel-wide bar as tall as the font's scaled cap height. Anything under
        // 10 becomes 14, so a cap height of 8 at scale 1 gives a 14-pixel cursor.
        float fontH = font.getCapHeight() * font.getScaleY();
        if (fontH < 10f) fontH = 14f;
        Pixmap pixmap = new Pixmap(2, (int) fontH, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        // Each call makes a new texture, which the caller must hand to replaceFieldTextures for
        // disposal.
        Texture cursorTex = new Texture(pixmap);
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(cursorTex));
    }

    private static TextureRegionDrawable createSelectionDrawable() {
        // A 2×2 translucent blue fill, stretched over the selected text range.
        Pixmap pm = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        pm.setColor(0.25f, 0.55f, 1f, 0.45f);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /**
     * Disposes the textures of the previous build and keeps the new ones for later disposal.
     */
    private void replaceFieldTextures(TextureRegionDrawable cursor, TextureRegionDrawable selection) {
        if (cursorTexture != null) cursorTexture.dispose();
        if (selectionTexture != null) selectionTexture.dispose();
        cursorTexture = cursor.getRegion().getTexture();
        selectionTexture = selection.getRegion().getTexture();
    }

    private void updateLayout(boolean animateIn) {
        Viewport vp = stage.getViewport();
        float sw = vp.getWorldWidth(), sh = vp.getWorldHeight();
        float s = LayoutConfig.getUiScale();
        float width, height;
        boolean isMobile = Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike();
        if (isMobile || portrait) {
            // Compact panels fill 95%×90% of the world. Wide panels are capped at 680×510 before
            // scaling. At 1920×1080 with scale 1.5, width is min(680, 1824/1.5 = 1216) = 680 and
            // height is min(510, 1026/1.5 = 684) = 510.
            width = sw * 0.95f;
            height = sh * 0.90f;
        } else {
            width = Math.min(680f, (sw * 0.95f) / s);
            height = Math.min(510f, (sh * 0.95f) / s);
        }
        // Rounding to whole units keeps nine-patch edges on pixel boundaries.
        width = Math.round(width);
        height = Math.round(height);
        // The dimmer is resized to the full world before the null check, so it tracks resizes even
        // without a panel.
        if (dimmer != null) dimmer.setBounds(0, 0, sw, sh);
        if (container == null) return;
        // Cancels a running slide-in so a resize mid-animation leaves the panel centred. The
        // slide-out keeps running, so afterClose still runs.
        if (!closing) container.clearActions();
        container.setSize(width, height);
        // Scene2d applies a group's scale to its children only when transform is on.
        container.setTransform(true);
        container.setScale(s);
        UiHelper.applyFontScale(container, s);
        // Centres the scaled size. Continuing the example, the panel is 1020×765, so x =
        // (1920−1020)/2 = 450 and y = round(157.5) = 158.
        float x = Math.round((sw - width * s) * 0.5f);
        float y = Math.round((sh - height * s) * 0.5f);
        if (animateIn && !animatedIn) {
            // The panel starts just past the right edge at its final y and eases to the centre
            // over 0.30 s.
            container.setPosition(sw, y);
            container.addAction(Actions.moveTo(x, y, 0.30f, Interpolation.smooth));
            animatedIn = true;
        } else {
            container.setPosition(x, y);
        }
    }

    final void closeWithAnimation(Runnable afterClose) {
        // With no panel, the callback runs immediately.
        if (container == null) {
            if (afterClose != null) afterClose.run();
            return;
        }

        if (dimmer != null) {
            // Fades the dimmer out over 0.20 s while the panel slides 0.30 s to the right edge at
            // its current y. afterClose runs only after the slide ends.
            dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.20f));
        }
        float sw = stage.getViewport().getWorldWidth();
        float y = container.getY();
        AudioManager.playSound(2);
        closing = true;
        Action slide = Actions.moveTo(sw, y, 0.30f, Interpolation.smooth);
        container.addAction(Actions.sequence(slide, Actions.run(afterClose)));
    }

    @Override
    public final void show() {
        super.show();
        // Reclaims input whenever the screen is shown again, since other screens may have set
        // their own processor.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public final void render(float delta) {
        // The backdrop is drawn with the stage camera so it fills world units, then the stage acts
        // and draws on top.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawFilled(batch, Assets.menuScreenBackdrop, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public final void resize(int w, int h) {
        // true recentres the camera so world coordinates start at the bottom-left corner.
        stage.getViewport().update(w, h, true);
        boolean old = portrait;
        updateOrientation();
        // Only an orientation flip rebuilds the content. This makes new fields and textures, and
        // the old content is detached first.
        if (old != portrait) {
            if (container != null) {
                container.setActor(null);
                content = buildLayout();
                container.setActor(content);
                makeTapToFocus(container);
                updateLayout(false);
            }
        }
        // Every resize re-centres and rescales the panel without repeating the slide-in.
        updateLayout(false);
    }

    @Override
    public final void dispose() {
        stage.dispose();
        batch.dispose();
        // Frees only the last cursor and selection textures; earlier pairs were freed in
        // replaceFieldTextures.
        if (cursorTexture != null) cursorTexture.dispose();
        if (selectionTexture != null) selectionTexture.dispose();
    }

    @Override
    public final Stage getStage() {
        return stage;
    }
}
