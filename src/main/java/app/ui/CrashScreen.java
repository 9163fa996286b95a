/*
 * Shows a crash report. show builds a stage with its own minimal skin made from four 1x1 colored
 * textures. On that stage it lays out a title, a scrollable wrapped label holding the details, and
 * Copy and Close buttons wired to the listener classes, plus a stage-wide key listener. render
 * clears to black and draws the stage, and resize refits the viewport. dispose frees the stage,
 * skin and textures. details is package-visible so the listeners can read it.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

public final class CrashScreen extends ScreenAdapter {

    private final ClientGame game;
    /**
     * Never null, because the constructor substitutes a placeholder; the label and clipboard
     * always get text.
     */
    final String details;

    private Stage stage;
    private Skin skin;

    // Texturas simples apenas para montar o Skin
    private Texture blackTexture;
    /**
     * Kept as fields because the skin's TextureRegionDrawables are not disposable themselves, so
     * dispose frees each texture separately.
     */
    private Texture panelTexture;
    private Texture buttonUpTexture;
    private Texture buttonDownTexture;

    public CrashScreen(ClientGame game, String details) {
        this.game = game;
        this.details = details != null
            ? details
            : "(no crash details)";
    }

    @Override
    public void show() {
        // Usa o tamanho logico do jogo
        int vw = game.settings.windowWidth;
        int vh = game.settings.windowHeight;

        // Scaling.none with the saved window size keeps the stage at that logical size whatever
        // the real window is. The stage also becomes the input processor, replacing the previous
        // one.
        stage = new Stage(new ScalingViewport(Scaling.none, vw, vh));
        Gdx.input.setInputProcessor(stage);

        // ========= Skin minimo proprio de tela de crash =========
        skin = new Skin();

        // texturas 1x1 de cor solida
        blackTexture = createSolidTexture(Color.BLACK);
        panelTexture = createSolidTexture(new Color(0.95f, 0.95f, 0.95f, 1f));
        buttonUpTexture = createSolidTexture(new Color(0.20f, 0.20f, 0.20f, 1f));
        buttonDownTexture = createSolidTexture(new Color(0.12f, 0.12f, 0.12f, 1f));

        skin.add("bg", new TextureRegionDrawable(blackTexture), Drawable.class);
        skin.add("panel", new TextureRegionDrawable(panelTexture), Drawable.class);
        skin.add("btnUp", new TextureRegionDrawable(buttonUpTexture), Drawable.class);
        skin.add("btnDown", new TextureRegionDrawable(buttonDownTexture), Drawable.class);

        // Fonte "segura": se existir uma padrao no projeto, reutiliza
        BitmapFont font = (Assets.uiFont != null ? Assets.uiFont : new BitmapFont());

        // Uses the shared UI font when it is loaded. Otherwise it falls back to the libGDX
        // built-in font. Only the fallback goes into the skin, whose dispose frees it.
        if (font != Assets.uiFont) skin.add("font", font);

        // The three label styles share one font and differ only in color; labels below pick them
        // by name from the skin.
        Label.LabelStyle title = new Label.LabelStyle(font, Color.BLACK);
        skin.add("title", title);

        Label.LabelStyle hint = new Label.LabelStyle(font, new Color(0.15f, 0.15f, 0.15f, 1f));
        skin.add("hint", hint);

        Label.LabelStyle content = new Label.LabelStyle(font, Color.BLACK);
        skin.add("content", content);

        ScrollPane.ScrollPaneStyle sps = new ScrollPane.ScrollPaneStyle();
        sps.background = skin.getDrawable("panel");
        // Registered under "default" because the ScrollPane(actor, skin) constructor looks up that
        // name.
        skin.add("default", sps, ScrollPane.ScrollPaneStyle.class);

        TextButton.TextButtonStyle btn = new TextButton.TextButtonStyle();
        btn.up = skin.getDrawable("btnUp");
        btn.down = skin.getDrawable("btnDown");
        btn.font = font;
        btn.fontColor = Color.WHITE;
        skin.add("btn", btn);

        // ========= Layout =========
        Table root = new Table();
        root.setFillParent(true);
        root.setBackground(skin.getDrawable("bg"));
        root.pad(24f);
        stage.addActor(root);

        Table card = new Table();
        card.setBackground(skin.getDrawable("panel"));
        card.pad(16f);

        Label titleLbl = new Label("An unexpected error occurred", skin, "title");
        titleLbl.setAlignment(Align.left);

        Label sub = new Label("Copy the details below and send them to support/dev.", skin, "hint");
        sub.setAlignment(Align.left);

        Label body = new Label(details, skin, "content");
        body.setWrap(true);
        body.setAlignment(Align.topLeft);

        ScrollPane sp = new ScrollPane(body, skin);
        sp.setFadeScrollBars(false);
        // Horizontal scrolling is off, so the wrapped label is laid out to the pane width;
        // vertical scrolling stays on for long traces.
        sp.setScrollingDisabled(true, false);
        sp.setOverscroll(false, false);

        TextButton copyBtn = new TextButton("Copy", skin, "btn");
        TextButton exitBtn = new TextButton("Close", skin, "btn");

        copyBtn.addListener(new CopyClickListener(this));
        exitBtn.addListener(new ExitClickListener(this));

        Table buttons = new Table();
        buttons.add(copyBtn).height(42f).width(160f).padRight(12f);
        buttons.add(exitBtn).height(42f).width(160f);

        // dimensoes responsivas com margem
        float W = stage.getWidth();
        float H = stage.getHeight();

        // Example: at the default 640x360 stage size, panelW is min(920, 560) = 560 and panelH is
        // min(560, 140) = 140.
        float panelW = Math.min(920f, W - 80f);
        float panelH = Math.min(560f, H - 220f);

        card.add(titleLbl).growX().left().row();
        card.add(sub).growX().left().padTop(6f).row();
        card.add(sp).width(panelW).height(panelH).padTop(12f).growX().row();
        card.add(buttons).padTop(12f).left();

        root.add(card).center();

        // atalhos de teclado
        stage.addListener(new CrashKeyListener(this));
    }

    /**
     * The pixmap is disposed as soon as the texture has been built from it; the texture keeps its
     * own copy of the pixels.
     */
    private static Texture createSolidTexture(Color c) {
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(c);
        p.fill();
        Texture t = new Texture(p);
        p.dispose();
        return t;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true re-centers the camera, so the fixed-size stage stays centered when the
        // window changes size.
        stage.getViewport().update(width, height, true);
    }

    /**
     * Each resource is null-checked and released in its own try. A failure, or a screen that never
     * ran show, does not stop the rest from being freed.
     */
    @Override
    public void dispose() {
        try { if (stage != null) stage.dispose(); } catch (Throwable ignore) {}
        try { if (skin != null) skin.dispose(); } catch (Throwable ignore) {}
        try { if (blackTexture != null) blackTexture.dispose(); } catch (Throwable ignore) {}
        try { if (panelTexture != null) panelTexture.dispose(); } catch (Throwable ignore) {}
        try { if (buttonUpTexture != null) buttonUpTexture.dispose(); } catch (Throwable ignore) {}
        try { if (buttonDownTexture != null) buttonDownTexture.dispose(); } catch (Throwable ignore) {}
    }
}
