/*
 * Modal password prompt for one character on one world: it draws a dimmed backdrop and a sliding
 * dialog with a masked field, a remember setting button and an OK button, then hands off to the
 * login screen. The constructor builds the stage and the dimmer, picks one of two layouts
 * (desktop, or phone and portrait), slides the dialog in and focuses the field on a later frame.
 * submit stores the remember choice and the encoded password in settings, then connects on a
 * background thread and posts the login messages back to the render thread. dismiss slides the
 * dialog out before running a follow-up, and resize rebuilds the layout when the orientation
 * flips.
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
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PasswordScreen extends ScreenAdapter implements StageProvider {
    final ClientGame game;
    /**
     * Input processor for the whole screen; the helper listeners reach it through this
     * package-private field to change keyboard focus.
     */
    final Stage stage;
    private final SpriteBatch batch;
    private final ChatState store;
    /**
     * Connection handed in by the caller; submit connects it and registers the new LoginScreen as
     * its progress listener.
     */
    final LoginClient callback;
    private Container dialogContainer;
    private Actor dimmer;
    private Table content;
    /**
     * Set once the slide-in has started, so later layoutDialog calls only reposition the dialog.
     */
    private boolean slidIn = false;
    /**
     * Set by dismiss; layoutDialog then leaves the running slide-out action in place.
     */
    private boolean closing = false;
    /**
     * Set after a non-empty password is accepted, so a second Enter or OK tap does nothing.
     */
    private boolean submitted = false;
    /**
     * True when the viewport is taller than it is wide; it selects the phone layout, and a change
     * triggers a rebuild.
     */
    private boolean narrow = false;
    private final String characterName;
    private final int worldIndex;
    TextField passwordField;
    private TextButton settingButton;
    /**
     * Seeded from the saved character entry by loadSavedPassword and flipped by toggleAutoSave.
     */
    private boolean alwaysRemember = false;
    /**
     * Cursor and selection textures created at runtime; every layout build adds two, and all of
     * them are freed in dispose.
     */
    private final List<Texture> ownedTextures = new ArrayList<>();

    public PasswordScreen(ClientGame game, String name, int worldIndex, ChatState store, LoginClient callback) {
        this.game = game;
        this.characterName = name;
        this.worldIndex = worldIndex;
        this.store = store;
        this.callback = callback;
        stage = new Stage(new ScreenViewport());
        batch = new SpriteBatch();
        // The stage takes all input, so the listeners on it and on its actors receive keys and
        // taps.
        Gdx.input.setInputProcessor(stage);
        // narrow must be known before createLayout and layoutDialog choose a layout.
        updateOrientation();
        dimmer = new Image(Assets.getWhitePixel());
        dimmer.setColor(0, 0, 0, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.enabled);
        dimmer.addListener(new HideKeyboardListener(this));
        // Alpha is reset to 0 after the colour was set above, so the action fades the dimmer from
        // transparent up to 0.55 over 0.15 s.
        dimmer.getColor().a = 0;
        dimmer.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Kept behind the dialog, so a tap reaches the dimmer only outside the dialog.
        dimmer.toBack();
        content = createLayout();
        dialogContainer = new Container<>(content);
        dialogContainer.setBackground(new NinePatchDrawable(Assets.mainmenuBackdrop));
        dialogContainer.fill();
        enableOutsideTapDismiss(dialogContainer);
        stage.addActor(dialogContainer);
        // true starts the slide-in from the right edge of the screen.
        layoutDialog(true);
        AudioManager.playSound(1);
        stage.addListener(new BackKeyListener(this, callback, game));
        // Runs on a later frame, not in the constructor; on Android and iOS the keyboard goes
        // through Dialogs.bindKeyboard with submit as its callback, while elsewhere the field
        // takes focus directly.
        Gdx.app.postRunnable(() -> {
            if (passwordField != null) {
                passwordField.setCursorPosition(passwordField.getText().length());
                if (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS) {
                    Dialogs.bindKeyboard(game, stage, passwordField, this::submit);
                } else {
                    stage.setKeyboardFocus(passwordField);
                    Gdx.input.setOnscreenKeyboardVisible(true);
                }
            }
        });
    }

    private void updateOrientation() {
        float w = stage.getViewport().getWorldWidth();
        float h = stage.getViewport().getWorldHeight();
        narrow = h > w;
    }

    /**
     * Builds a nine-patch style from the shared assets: over reuses up, and down falls back to the
     * idle patch when there is no active one. A null text becomes empty, so fontFor and the label
     * always get a string.
     */
    private static TextButton createTextButton(String text) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        String label = text != null ? text : "";
        style.font = Assets.fontFor(label);
        if (Assets.defaultButtonIdle != null) {
            style.up = new NinePatchDrawable(Assets.defaultButtonIdle);
            style.over = style.up;
        }
        if (Assets.defaultButtonActive != null) {
            style.down = new NinePatchDrawable(Assets.defaultButtonActive);
        } else if (Assets.defaultButtonIdle != null) {
            style.down = new NinePatchDrawable(Assets.defaultButtonIdle);
        }
        TextButton button = new TextButton(text != null ? text : "", style);
        button.getLabel().setAlignment(Align.center);
        button.getLabel().setWrap(false);
        return button;
    }

    private Table createLayout() {
        // The phone layout is used on a mobile platform that is not phone-like, or whenever the
        // viewport is portrait; for example, 720x1280 sets narrow and picks it.
        boolean mobile = (Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || narrow;
        return mobile ? createPhoneLayout() : createDesktopLayout();
    }

    private Table createDesktopLayout() {
        String lang = game.settings.language;
        Table root = new Table();
        root.top().left();
        enableOutsideTapDismiss(root);
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        // Header height is the backdrop patch's total height but at least 32, and the back icon is
        // 2% taller; for example, a 40 px header gives a 40.8 px icon.
        float headerH = Assets.headerBackdrop != null
                ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f)
                : 32f;
        float iconH = headerH * 1.02f;
        // Icon width follows the idle image's aspect ratio, with 23:32 as the fallback;
        // Math.max(1, h) avoids dividing by zero.
        float backAspect = Assets.backButtonIdle != null
                ? Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight())
                : 23f / 32f;
        float iconW = iconH * backAspect;
        ImageButton back;
        ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
        s.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
        if (Assets.backButtonActive != null) {
            s.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
        } else {
            s.imageDown = s.imageUp;
        }
        back = new ImageButton(s);
        back.getImage().setScaling(Scaling.fit);
        back.getImageCell().pad(0f).expand().fill();
        back.addListener(new ReturnToMenuListener(this));
        Label title = UiHelper.createLabel(Assets.translate(lang, "id_password"), Color.WHITE, false, Align.center);
        // An invisible spacer the size of the back icon balances the header, so the title stays
        // centred.
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        // Negative padding pulls the icon 4 px past the header's edge.
        header.add(back).size(iconW, iconH).left().padLeft(-4f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(iconW, iconH).right().padRight(-4f);
        root.add(header).growX().height(headerH).row();
        Table inner = new Table();
        inner.top().left();
        inner.defaults().pad(8f).space(0f).growX();
        Label info = UiHelper.createLabel(characterName + " — " + Assets.translate(lang, "id_world") + " " + worldIndex, Color.WHITE, false, Align.center);
        inner.add(info).expandX().center().padBottom(6f).row();
        buildPasswordField(inner, lang, false);
        // Button height is 85% of the list item patch height, with a minimum of 38.
        float btnH = Math.max(Assets.listItemIdle.getTotalHeight() * 0.85f, 38f);
        // This must run after buildPasswordField, which creates the field it fills, and before the
        // setting button is made, so the button label shows the loaded choice.
        loadSavedPassword();
        settingButton = createTextButton(alwaysRemember ? Assets.translate(lang, "id_setting_always") : Assets.translate(lang, "id_setting_never"));
        settingButton.addListener(new ApplyStringListener(this, lang));
        inner.add(settingButton).height(btnH).row();
        // This needs passwordField, so it comes after buildPasswordField.
        bindSubmitKeys();
        ScrollPane scroll = new ScrollPane(inner);
        configureScrollPane(scroll);
        root.add(scroll).grow().row();
        Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0f).space(0f).growX();
        String okLabel = Assets.translate(lang, "id_ok");
        final float btnWidth = 160f;
        TextButton ok = createTextButton(okLabel != null ? okLabel : "OK");
        ok.addListener(new RefreshViewListener(this));
        // An empty expanding cell pushes the fixed 160-wide OK button to the right.
        footer.add().expandX().height(btnH);
        footer.add(ok).height(btnH).width(btnWidth).right();
        root.add(footer).growX().row();
        return root;
    }

    private Table createPhoneLayout() {
        String lang = game.settings.language;
        Table root = new Table();
        root.top().left();
        enableOutsideTapDismiss(root);
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        // Header height comes from the layout base width, and the back icon fills 80% of it.
        float headerH = LayoutConfig.getBaseWidth();
        float iconH = headerH * 0.8f;
        float backAspect = Assets.backButtonIdle != null
                ? Assets.backButtonIdle.getWidth() / Math.max(1f, Assets.backButtonIdle.getHeight())
                : 23f / 32f;
        float iconW = iconH * backAspect;
        ImageButton back;
        {
            ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
            s.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.backButtonIdle));
            if (Assets.backButtonActive != null) {
                s.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.backButtonActive));
            } else {
                s.imageDown = s.imageUp;
            }
            back = new ImageButton(s);
            back.getImage().setScaling(Scaling.fit);
        }
        back.getImageCell().pad(0f).expand().fill();
        back.addListener(new ReturnToMainListener(this));
        Label title = UiHelper.createLabel(Assets.translate(lang, "id_password"), Color.WHITE, false, Align.center);
        Actor spacer = new Actor();
        spacer.setTouchable(Touchable.disabled);
        header.add(back).size(iconW, iconH).left().padLeft(15f);
        header.add(title).expand().fill().center().minWidth(0f);
        header.add(spacer).size(iconW, iconH).right().padRight(15f);
        root.add(header).growX().height(headerH).row();
        Table inner = new Table();
        inner.top().left();
        inner.defaults().pad(10f).space(15f).growX();
        Label info = UiHelper.createLabel(characterName + " — " + Assets.translate(lang, "id_world") + " " + worldIndex, Color.WHITE, false, Align.center);
        inner.add(info).expandX().center().padBottom(15f).row();
        buildPasswordField(inner, lang, true);
        loadSavedPassword();
        settingButton = createTextButton(alwaysRemember ? Assets.translate(lang, "id_setting_always") : Assets.translate(lang, "id_setting_never"));
        settingButton.addListener(new SetLabelListener(this, lang));
        // Fixed 110 px touch height, matching the OK button in the footer below.
        inner.add(settingButton).height(110f).row();
        bindSubmitKeys();
        ScrollPane scroll = new ScrollPane(inner);
        configureScrollPane(scroll);
        root.add(scroll).grow().row();
        Table footer = new Table();
        footer.defaults().growX().height(110f).padBottom(10f);
        String okLabel = Assets.translate(lang, "id_ok");
        TextButton ok = createTextButton(okLabel != null ? okLabel : "OK");
        ok.addListener(new RefreshPanelListener(this));
        footer.add(ok).row();
        root.add(footer).growX().padBottom(10f).row();
        return root;
    }

    private void buildPasswordField(Table parent, String lang, boolean largeTouchTarget) {
        String placeholder = Assets.translate(lang, "id_enter_password");
        BitmapFont fieldFont = Assets.fontFor(placeholder);
        // Scale is reset to 1 so the cap height used for the cursor is unscaled.
        fieldFont.getData().setScale(1.0f);
        // The cursor is 2 px wide and as tall as the cap height, with a minimum of 14; for
        // example, a cap height of 11 gives 14.
        float cursorH = Math.max(14f, fieldFont.getCapHeight() * 1.0f);
        Pixmap cursorPixmap = new Pixmap(2, (int) cursorH, Pixmap.Format.RGBA8888);
        cursorPixmap.setColor(Color.WHITE);
        cursorPixmap.fill();
        Texture cursorTex = new Texture(cursorPixmap);
        ownedTextures.add(cursorTex);
        // The pixmap is only needed to upload the texture, so it is freed at once; the texture
        // lives on until dispose.
        cursorPixmap.dispose();
        TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTex));
        Pixmap selPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        selPixmap.setColor(1, 1, 1, 0.35f);
        selPixmap.fill();
        Texture selTex = new Texture(selPixmap);
        ownedTextures.add(selTex);
        selPixmap.dispose();
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selTex));
        // Two styles with identical settings are handed, together with the wrapper, to
        // FocusStyleListener.
        TextField.TextFieldStyle focusedStyle = new TextField.TextFieldStyle(fieldFont, Color.WHITE, cursor, selection, null);
        focusedStyle.messageFontColor = new Color(1, 1, 1, 0.5f);
        TextField.TextFieldStyle unfocusedStyle = new TextField.TextFieldStyle(fieldFont, Color.WHITE, cursor, selection, null);
        unfocusedStyle.messageFontColor = focusedStyle.messageFontColor;
        passwordField = new TextField("", focusedStyle);
        passwordField.setMessageText(placeholder);
        // Passwords are limited to 10 characters
        final int limit = 10;
        // Any typed character is refused once the field already holds 10 characters.
        passwordField.setTextFieldFilter((field, charTyped) -> {
            if (field.getText().length() >= limit) return false;
            return true;
        });
        passwordField.setBlinkTime(0.5f);
        // The field starts masked with '*'; TogglePasswordListener gets both icon pairs so it can
        // switch the button's look.
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);
        TextureRegionDrawable hideUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideIdle));
        TextureRegionDrawable hideDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordHideActive));
        TextureRegionDrawable showUp = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowIdle));
        TextureRegionDrawable showDown = new TextureRegionDrawable(new TextureRegion(Assets.passwordShowActive));
        ImageButton toggle = new ImageButton(hideUp, hideDown);
        // The toggle is 60 in the large-target layout. Otherwise it is 45% of the payment header
        // patch height (32 without the patch), but at least 28; for example, a 50 px patch gives
        // 22.5, which is raised to 28.
        float baseTarget = Assets.paymentHeader != null
                ? Assets.paymentHeader.getTotalHeight() * 0.45f
                : 32f;
        float target = largeTouchTarget ? 60f : Math.max(28f, baseTarget);
        if (largeTouchTarget) {
            toggle.getImageCell().expand().fill();
        }
        toggle.setSize(target, target);
        toggle.addListener(new TogglePasswordListener(this, toggle, hideUp, showUp, hideDown, showDown));
        Table wrapper = new Table();
        wrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
        wrapper.defaults().pad(8f).center();
        // The phone layout pads the field by 15 on all sides and pads the toggle on its right.
        float fieldPad = largeTouchTarget ? 15f : 0f;
        wrapper.add(passwordField).expandX().fillX().left().pad(fieldPad);
        wrapper.add(toggle).size(target, target).right().padRight(fieldPad);
        // This names the wrapper INPUT_WRAPPER, which OutsideTapDismissListener checks, so taps
        // inside the box keep the keyboard open.
        bindKeyboardToggle(wrapper, passwordField, this::submit);
        final TextField.TextFieldStyle focused = focusedStyle;
        final TextField.TextFieldStyle unfocused = unfocusedStyle;
        passwordField.addListener(new FocusStyleListener(this, unfocused, focused, wrapper));
        passwordField.addListener(new SelectAllKeyListener(this));
        // Only the phone layout fixes the row height at 90; the desktop row takes the wrapper's
        // preferred height.
        float rowH = largeTouchTarget ? 90f : 0f;
        if (largeTouchTarget) {
            parent.add(wrapper).height(rowH).row();
        } else {
            parent.add(wrapper).row();
        }
    }

    private void bindKeyboardToggle(Table wrapper, final TextField field, final Runnable onShow) {
        wrapper.setTouchable(Touchable.enabled);
        wrapper.setName("INPUT_WRAPPER");
        boolean mobile = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
        // On Android and iOS the field ignores touches, so every tap goes to the wrapper listener,
        // which opens the keyboard through Dialogs.bindKeyboard; on desktop the wrapper just
        // focuses the field.
        if (mobile) {
            field.setTouchable(Touchable.disabled);
            wrapper.addListener(new ShowKeyboardClickListener(this, field, onShow));
        } else {
            wrapper.addListener(new FocusFieldClickListener2(this, field));
        }
    }

    private void enableOutsideTapDismiss(Actor actor) {
        // Tables and containers ignore touches on themselves by default, so they are made
        // touchable to receive taps on empty space.
        actor.setTouchable(Touchable.enabled);
        actor.addListener(new OutsideTapDismissListener(this));
    }

    private void loadSavedPassword() {
        List<SavedCharacter> characters = game.settings.savedCharacters;
        // Uses the first saved entry with the same name and world number; both "always" and
        // "suspended", in any letter case, count as remembering.
        for (SavedCharacter character : characters) {
            if (character.name.equals(characterName) && character.worldNr == worldIndex) {
                alwaysRemember = "always".equalsIgnoreCase(character.savePassword) || "suspended".equalsIgnoreCase(character.savePassword);
                if (alwaysRemember && character.password != null && !character.password.isEmpty()) {
                    // The saved password is kept in the form made by UiHelper.toBits and is
                    // converted back before it fills the field.
                    passwordField.setText(UiHelper.fromBits(character.password));
                }
                break;
            }
        }
    }

    final void toggleAutoSave(String lang) {
        AudioManager.playSound(3);
        // Only the in-memory choice and the label change here; the choice is written to the saved
        // entry when submit accepts a password.
        alwaysRemember = !alwaysRemember;
        String text = alwaysRemember ? Assets.translate(lang, "id_setting_always") : Assets.translate(lang, "id_setting_never");
        UiHelper.setButtonText(settingButton, text);
    }

    private void bindSubmitKeys() {
        // Enter is caught two ways: as a key event by EnterKeyListener3, and as a typed carriage
        // return or newline by the text field listener. The submitted flag stops a second accepted
        // call from sending again.
        passwordField.addListener(new EnterKeyListener3(this));
        passwordField.setTextFieldListener((field, charTyped) -> {
            if (charTyped == '\r' || charTyped == '\n') {
                stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                submit();
            }
        });
    }

    private static void configureScrollPane(ScrollPane scrollPane) {
        scrollPane.setFadeScrollBars(false);
        // Scrolling is vertical only, the bar stays visible and vertical scrolling stays enabled
        // even when the content fits, and there is no bounce at either end.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setForceScroll(false, true);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setTouchable(Touchable.enabled);
    }

    final void submit() {
        // An empty password shows a message and leaves the flag clear, so the user can retry.
        if (submitted) return;
        AudioManager.playSound(3);
        String lang = game.settings.language;
        String pw = passwordField.getText().trim();
        if (pw.isEmpty()) {
            Dialogs2.show(stage, Assets.translate(lang, "id_password_empty"));
            return;
        }
        submitted = true;
        // The XOR-encoded form goes to settings for this login. The bit form is stored with the
        // character only when remembering; otherwise an empty string replaces any saved password.
        String encoded = UiHelper.applyXor(pw);
        String bits = alwaysRemember ? UiHelper.toBits(pw) : "";
        for (int i = 0; i < game.settings.savedCharacters.size(); i++) {
            SavedCharacter entry = game.settings.savedCharacters.get(i);
            if (entry.name.equals(characterName) && entry.worldNr == worldIndex) {
                // The entry is rebuilt with the new password and choice, the other fields are
                // copied, and it is put back at the same index.
                game.settings.savedCharacters.set(i, new SavedCharacter(entry.version, entry.name, bits, entry.worldNr,
                        entry.levelNr, entry.lastLogin, entry.vocation, entry.gender,
                        alwaysRemember ? "always" : "never"));
                break;
            }
        }
        ConfigManager.saveSettings(game.settings);
        LayoutConfig settings = game.settings;
        settings.characterName = characterName;
        settings.encodedPassword = encoded;
        settings.selectedServer = worldIndex;
        // The login screen becomes current and is registered as the progress listener before the
        // connection starts, so it can receive reports from it.
        LoginScreen loginScreen = new LoginScreen(game, callback, characterName, worldIndex);
        game.loginScreen = loginScreen;
        callback.progressListener = loginScreen;
        game.setScreen(loginScreen);
        // Connect off the render thread, then send the login on it
        new Thread(() -> {
            try {
                callback.connect(settings.loginHost, settings.loginPort);
                Gdx.app.postRunnable(() -> {
                    try {
                        settings.creatingCharacter = false;
                        callback.sendLogin(settings.clientVersion, settings.language, settings.clientName, LayoutConfig.getPlatformScale());
                        callback.sendCharacterSelect(settings.tileSize);
                    } catch (IOException e) {
                        callback.disconnect();
                    }
                });
            } catch (IOException ex) {
                // When connect fails, the disconnect is posted to the render thread, while the
                // error is reported to the login screen directly from this background thread.
                Gdx.app.postRunnable(() -> callback.disconnect());
                loginScreen.onErrorReported(0, ex.toString());
            }
        }).start();
    }

    private void layoutDialog(boolean forceAnimation) {
        Viewport vp = stage.getViewport();
        float screenW = vp.getWorldWidth();
        float screenH = vp.getWorldHeight();
        float scale = LayoutConfig.getUiScale();
        // This is the same test as in createLayout. Mobile fills 95% x 90% of the viewport;
        // desktop caps the unscaled size at 680 x 510 after dividing by the UI scale. For example,
        // 1920x1080 at scale 1.5 gives 680 x 510, which is 1020 x 765 on screen.
        boolean mobile = (Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) || narrow;
        float baseW = mobile ? (screenW * 0.95f) : Math.min(680f, (screenW * 0.95f) / scale);
        float baseH = mobile ? (screenH * 0.90f) : Math.min(510f, (screenH * 0.95f) / scale);
        float dialogW = Math.round(baseW);
        float dialogH = Math.round(baseH);
        if (dimmer != null) {
            dimmer.setBounds(0, 0, screenW, screenH);
        }
        if (dialogContainer != null) {
            // The slide-out keeps running, so dismiss still completes.
            if (!closing) dialogContainer.clearActions();
            dialogContainer.setSize(dialogW, dialogH);
            // Transform must be on for the container's scale to apply to the dialog and its
            // children.
            dialogContainer.setTransform(true);
            dialogContainer.setScale(scale);
            UiHelper.applyFontScale(dialogContainer, scale);
            float visualW = dialogW * scale;
            float visualH = dialogH * scale;
            // The centre uses the scaled size; for example, (1920 - 1020) / 2 = 450 and (1080 -
            // 765) / 2 = 157.5, which rounds to 158.
            float targetX = Math.round((screenW - visualW) * 0.5f);
            float targetY = Math.round((screenH - visualH) * 0.5f);
            // Only the first call with forceAnimation starts at the right screen edge and slides
            // in over 0.3 s; later calls jump straight to the centre.
            if (forceAnimation && !slidIn) {
                dialogContainer.setPosition(screenW, targetY);
                dialogContainer.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
                slidIn = true;
            } else {
                dialogContainer.setPosition(targetX, targetY);
            }
        }
    }

    final void dismiss(Runnable then) {
        // With no dialog, the follow-up runs immediately.
        if (dialogContainer == null) {
            if (then != null) then.run();
            return;
        }
        if (dimmer != null) {
            dimmer.addAction(Actions.color(new Color(0, 0, 0, 0), 0.2f));
        }
        float screenW = stage.getViewport().getWorldWidth();
        float currentY = dialogContainer.getY();
        AudioManager.playSound(2);
        // Marks closing, so a resize during the slide keeps the sequence and its follow-up
        // running.
        closing = true;
        dialogContainer.addAction(Actions.sequence(Actions.moveTo(screenW, currentY, 0.3f, Interpolation.smooth), Actions.run(then)));
    }

    @Override
    public final void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The menu backdrop is drawn with the stage camera's projection over the viewport's world
        // size, and the stage then draws on top of it.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        UiHelper.drawFilled(batch, Assets.menuScreenBackdrop, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public final void resize(int width, int height) {
        // true recentres the camera, so world coordinates start at the bottom-left corner.
        stage.getViewport().update(width, height, true);
        boolean wasNarrow = narrow;
        updateOrientation();
        // Only a portrait/landscape flip rebuilds the content, after detaching the old content
        // first. The rebuild creates a new password field, so typed text is lost unless
        // loadSavedPassword refills it.
        if (wasNarrow != narrow && dialogContainer != null) {
            dialogContainer.setActor(null);
            content = createLayout();
            dialogContainer.setActor(content);
            layoutDialog(false);
        }
        // This runs on every resize to resize and re-centre the dimmer and dialog without
        // animation.
        layoutDialog(false);
    }

    @Override
    public final Stage getStage() {
        return stage;
    }

    @Override
    public final void dispose() {
        stage.dispose();
        batch.dispose();
        // This frees the textures from every layout built, including the ones rebuilt on resize.
        for (Texture t : ownedTextures) {
            t.dispose();
        }
        ownedTextures.clear();
    }
}
