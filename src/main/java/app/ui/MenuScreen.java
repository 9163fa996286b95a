package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Character-select screen: a backdrop with a menu box that holds the character list
 * (left) and server news (right), stacked into one column on tall screens. Below the
 * list sit the play button (enabled once a character is selected), "Create Character"
 * and "Add Character". Settings and language buttons sit in the top-right corner.
 */
public final class MenuScreen extends com.badlogic.gdx.ScreenAdapter implements StageProvider {

  final ClientGame game;
  final Stage stage;
  final LoginClient connection;
  final ChatState store;
  private final SpriteBatch batch;
  private final Texture backdrop;
  // The menu box holding the current content.
  Table root;
  Actor dimmer;
  private Table content;
  // The one-time slide-in on open; rebuilds just re-layout in place.
  private boolean slideInDone = false;

  // Textures rendered for custom character sprites in the list rows; released on
  // rebuild / dispose.
  private final java.util.List ownedTextures = new java.util.ArrayList<>();

  private boolean compact = false;       // true in tall/portrait -> single column
  private ImageButton settingsButton;
  private ImageButton flagButton;
  private void disposeTextures() {
    for (Object t : ownedTextures) if (t != null) ((Texture) t).dispose();
    ownedTextures.clear();
  }

  /** Row height for the character list outside the compact layout. */
  final float rowHeight = Math.max(Assets.listItemIdle.getTotalHeight(), 44f) + 16f;
  private final float fixedHeight = 110f;

  final List worlds = new ArrayList<>();

  // Selected character; -1 = none. The row buttons are tracked so their tint can be reset.
  int selectedIndex = -1;
  final List worldButtons = new ArrayList<>();

  // Row currently being entered; -1 = none.
  int pressedIndex = -1;
  int lastIndex = -1;

  // Set while a row is being entered; blocks further selection.
  boolean busy = false;

  // Scratch vector for stage coordinates.
  final Vector2 tmpPos = new Vector2();
  TextButton playButton;
  private TextButton createButton;
  private TextButton addButton;
  Table leftColumn;
  ScrollPane worldScroll;
  private Table newsList;

  public MenuScreen(ClientGame game) {
    this.game = game;
    stage = new Stage(new ScreenViewport());
    batch = new SpriteBatch();
    // Route the connection's game callbacks to the shared store.
    connection = game.network.getLoginClient();
    store = game.network.getChatState();
    connection.gameHandler = store;
    Gdx.input.setInputProcessor(stage);
    // Saved characters.
    worlds.addAll(game.settings.savedCharacters);

    Texture raw = new Texture(Gdx.files.internal("pack1/backdrop_menuscreen_125.png"));
    raw.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    backdrop = raw;

    updateOrientation();
    ImageButton.ImageButtonStyle settingsStyle = new ImageButton.ImageButtonStyle();
    if(Assets.settingsIdle != null) settingsStyle.imageUp = new TextureRegionDrawable(Assets.settingsIdle);
    if(Assets.settingsActive != null) settingsStyle.imageDown = new TextureRegionDrawable(Assets.settingsActive);
    settingsButton = new ImageButton(settingsStyle);
    settingsButton.addListener(e -> {
      if (!OptionsMenus.isTouchDown(e)) return false;
      AudioManager.playSound(3);
      OptionsMenus.showOptions(game, stage);
      return true;
    });

    Texture init = Assets.getLanguageFlag(game.settings.language);
    flagButton = new ImageButton(new TextureRegionDrawable(new TextureRegion(init)));
    flagButton.addListener(e -> {
      if (!OptionsMenus.isTouchDown(e)) return false;
      String l = Assets.nextLanguage(game.settings.language);
      game.settings.setLanguage(l);
      Texture flag = Assets.getLanguageFlag(l);
      TextureRegionDrawable d = new TextureRegionDrawable(new TextureRegion(flag));
      ImageButton.ImageButtonStyle s = flagButton.getStyle();
      s.imageUp = d; s.imageDown = d;
      AudioManager.playSound(3);
      rebuildContent();
      return true;
    });
    stage.addActor(settingsButton);
    stage.addActor(flagButton);
    layoutButtons();
    content = buildContent();

    dimmer = new Image(Assets.getWhitePixel());
    dimmer.setColor(0f, 0f, 0f, 0.55f);
    var vp = stage.getViewport();
    dimmer.setBounds(0f, 0f, vp.getWorldWidth(), vp.getWorldHeight());
    dimmer.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
    dimmer.getColor().a = 0f;
    dimmer.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
    stage.addActor(dimmer);
    dimmer.toBack();

    root = new Table();
    com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable rootBg = new com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable(Assets.mainmenuBackdrop);
    root.setBackground(rootBg);
    root.pad(Assets.mainmenuBackdrop.getTopHeight(), Assets.mainmenuBackdrop.getLeftWidth(), Assets.mainmenuBackdrop.getBottomHeight(), Assets.mainmenuBackdrop.getRightWidth());
    root.add(content).grow();
    stage.addActor(root);
    settingsButton.toFront();
    flagButton.toFront();
    layout(true); // slide in once on open

    // Check for an update (Windows desktop only) and show the client version in the
    // bottom-left corner.
    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    if (game.settings.showChat && com.badlogic.gdx.Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Desktop && isWindows) {
      com.badlogic.gdx.Net.HttpRequest req = new com.badlogic.gdx.Net.HttpRequest(com.badlogic.gdx.Net.HttpMethods.GET);
      req.setUrl(game.settings.versionUrl);
      com.badlogic.gdx.Gdx.net.sendHttpRequest(req, new UpdateCheckListener(this));
    }
    int vc = game.settings.clientVersion;
    Label version = UiHelper.createLabel("Version " + (vc / 100) + "." + String.format("%02d", vc % 100), new Color(1f, 1f, 1f, 0.7f), false, Align.left);
    versionLabel = version;
    stage.addActor(version);

    AudioManager.playSound(1);

    stage.addListener(new KeyNavListener2(this));
  }

  private Label versionLabel;

  private void updateOrientation() {
    float w = stage.getViewport().getWorldWidth();
    float h = stage.getViewport().getWorldHeight();
    compact = h > w;
  }

  /** Compact layout on mobile devices that aren't phone-like, or when taller than wide. */
  private boolean isCompact() {
    if (Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike()) return true;

    return compact;
  }

  /**
   * Opens the chosen character: logs in directly when auto-login is set and a password
   * is saved, otherwise asks for the password first.
   */
    final void enterWorld(SavedCharacter w) {
    // Auto-login: "always" + a saved password -- skip the password screen, go straight in.
    boolean auto = "always".equalsIgnoreCase(w.savePassword)
        && w.password != null && !w.password.isEmpty();
    if (auto) {
      String pass = UiHelper.applyXor(UiHelper.fromBits(w.password));
      // Remember the selected character in settings.
      game.settings.characterName = w.name;
      game.settings.encodedPassword = pass;
      game.settings.selectedServer = w.worldNr;
      LoginScreen loginScreen = new LoginScreen(game, connection, w.name, w.worldNr);
      game.loginScreen = loginScreen;
      connection.progressListener = loginScreen;
      game.setScreen(loginScreen);
      // Connect + login.
      new Thread(() -> {
        try {
          connection.connect(game.settings.loginHost, game.settings.loginPort);
          Gdx.app.postRunnable(() -> {
            try {
              game.settings.creatingCharacter = false;
              connection.sendLogin(game.settings.clientVersion, game.settings.language, game.settings.clientName, LayoutConfig.getPlatformScale());
              connection.sendCharacterSelect(game.settings.tileSize);
            } catch (java.io.IOException e) {
              connection.disconnect();
            }
          });
        } catch (java.io.IOException e) {
          Gdx.app.postRunnable(() -> {
            connection.disconnect();
          });
          loginScreen.onErrorReported(0, e.toString());
        }
      }).start();
      return;
    }
    // Otherwise ask for the password before connecting.
    game.setScreen(new PasswordScreen(game, w.name, w.worldNr, store, connection));
  }

  // ── helpers ──────────────────────────────────────────────────────────────

  static TextButton createTextButton(String text) {
    TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
    style.font = Assets.fontFor(text != null ? text : "");

    // Background
    if(Assets.defaultButtonIdle != null) {
      style.up = new NinePatchDrawable(Assets.defaultButtonIdle);
      style.over = style.up;
    }
    if(Assets.defaultButtonActive != null) style.down = new NinePatchDrawable(Assets.defaultButtonActive);
    else if(Assets.defaultButtonIdle != null) style.down = new NinePatchDrawable(Assets.defaultButtonIdle);

    TextButton button = new TextButton(text != null ? text : "", style);
    button.getLabel().setAlignment(Align.center);
    button.getLabel().setWrap(false); // Disable auto wrap
    return button;
  }

  /** ScrollPane style for the vertical scrollbars (character list + news). */
  private ScrollPane.ScrollPaneStyle createScrollStyle() {
    ScrollPane.ScrollPaneStyle s = new ScrollPane.ScrollPaneStyle();
    if (Assets.scrollbarBackdropPatch != null) s.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
    if (Assets.scrollbarPatch != null) s.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
    float sbw = isCompact() ? 25f : 20f;
    if (s.vScroll instanceof BaseDrawable) ((BaseDrawable) s.vScroll).setMinWidth(sbw);
    if (s.vScrollKnob instanceof BaseDrawable) {
      ((BaseDrawable) s.vScrollKnob).setMinWidth(sbw);
      ((BaseDrawable) s.vScrollKnob).setMinHeight(sbw + 10f);
    }
    return s;
  }

  private void layoutButtons() {
    var vp = stage.getViewport();
    float w = vp.getWorldWidth(), h = vp.getWorldHeight();
    float baseSize = game.settings.tileSize;
    float size = baseSize;
    if (isCompact()) {
      // Scale buttons with screen size on mobile.
      size = MathUtils.clamp(Math.min(w, h) * 0.065f, baseSize, baseSize * 2.5f);
    }
    settingsButton.setSize(size, size);
    flagButton.setSize(size, size);
    // Expand and fill image cells so scaling actually does something.
    settingsButton.getImageCell().expand().fill();
    ((Image) settingsButton.getImage()).setScaling(Scaling.fill);
    flagButton.getImageCell().expand().fill();
    ((Image) flagButton.getImage()).setScaling(Scaling.fill);

    settingsButton.setPosition(Math.round(w - size - 20f), Math.round(h - size - 20f));
    flagButton.setPosition(Math.round(settingsButton.getX() - 15f - size), Math.round(settingsButton.getY()));
  }

  private Table buildContent() {
    return compact ? buildNarrowLayout() : buildWideLayout();
  }

  // ── Wide layout: character list (left) + server news (right) ────────────

  private Table buildWideLayout() {
    String lang = game.settings.language;

    Table main = new Table();
    main.top().left();

    // Header row above the two columns.
    Table topRow = new Table();
    topRow.top().left();
    topRow.defaults().pad(0).space(8f);
    float headerH = isCompact() ? LayoutConfig.getBaseWidth() : (Assets.headerBackdrop != null ? Math.max(Assets.headerBackdrop.getTotalHeight(), 32f) : 32f);

    // Characters header (55%) | News header (45%).
    {
      Table h = new Table();
      if(Assets.headerBackdrop != null) h.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
      String text = Assets.translate(lang, "id_characters"); if(text == null) text = "Characters";
      h.add(UiHelper.createLabel(text, Color.WHITE, false, Align.center)).expandX().fillX().center();
      Table hNews = new Table();
      if(Assets.headerBackdrop != null) hNews.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
      text = Assets.translate(lang, "id_news"); if(text == null) text = "Server News";
      hNews.add(UiHelper.createLabel(text, Color.WHITE, false, Align.center)).expandX().fillX().center();
      topRow.add(h).width(Value.percentWidth(0.55f, topRow)).minWidth(0).height(headerH);
      topRow.add(hNews).width(Value.percentWidth(0.45f, topRow)).minWidth(0).height(headerH);
    }
    main.add(topRow).growX().row();

    Table bottomRow = new Table();
    bottomRow.top().left();
    bottomRow.defaults().pad(0).space(8f).growY().minWidth(0);

    leftColumn = new Table();
    leftColumn.top().left();
    leftColumn.defaults().pad(0).space(0f).growX();

    // Character list with the action buttons under it.
    worldButtons.clear();
    worldScroll = createWorldPane();
    leftColumn.add(worldScroll).grow().minWidth(0).row();
    Table buttons = buildActionButtons(isCompact());
    Math.max(Assets.listItemIdle.getTotalHeight() * 0.85f, 38f);
    leftColumn.add(buttons).growX().minWidth(0).row();

    // Right column grows the same height; the news pane inside scrolls.
    Table newsPane = buildNewsPane();

    bottomRow.add(leftColumn).width(Value.percentWidth(0.55f, bottomRow)).minWidth(0).growY();
    bottomRow.add(newsPane).width(Value.percentWidth(0.45f, bottomRow)).minWidth(0).growY();

    main.add(bottomRow).grow().row();

    updatePlayButton();
    return main;
  }

  // ── Narrow layout: character list on top, server news below ──────────────

  private Table buildNarrowLayout() {
    String lang = game.settings.language;
    Table main = new Table();
    main.top().left();

    // Tiny header for single-column layout
    Table header = new Table();
    if(Assets.headerBackdrop != null) header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
    float h = LayoutConfig.baseWidth;
    String text = Assets.translate(lang, "id_characters"); if(text == null) text = "Characters";
    header.add(UiHelper.createLabel(text, Color.WHITE, false, Align.center)).expandX().fillX().center();
    main.add(header).growX().height(h).padBottom(5f).row();

    leftColumn = new Table(); // placeholder; this layout has no separate left column

    // Scrollable list on top (gets priority)
    worldButtons.clear();
    worldScroll = createWorldPane();
    main.add(worldScroll).grow().padBottom(15f).row();

    // Action buttons below the list.
    Table actions = buildActionButtons(true);
    main.add(actions).fillX().padBottom(15f).row();

    // News area (25% of the layout's height)
    Table newsPane = buildNewsPane();
    main.add(newsPane).fillX().height(Value.percentHeight(0.25f, main)).row();

    updatePlayButton();
    return main;
  }

  /** Scrollable character list (extracted for reuse in both layouts). */
  private ScrollPane createWorldPane() {
    ScrollPane sp = new ScrollPane(buildWorldList(), createScrollStyle());
    sp.setFadeScrollBars(false); sp.setScrollingDisabled(true, false);
    sp.setForceScroll(false, true); sp.setOverscroll(false, true); sp.setFlickScroll(true); sp.setSmoothScrolling(true);
    sp.setTouchable(Touchable.enabled);
    return sp;
  }

  /** Play / Create / Add buttons (extracted for reuse). */
  private Table buildActionButtons(boolean compact) {
    String lang = game.settings.language;
    Table t = new Table();
    t.top();
    // Compact: tall buttons for touch. Otherwise scale from the list row height with a
    // minimum so they stay legible.
    float actionH = compact ? 110f : Math.max(Assets.listItemIdle.getTotalHeight() * 0.85f, 38f);
    t.defaults().pad(0).space(5f).growX();

    String text = Assets.translate(lang, "id_start_game"); if (text == null || text.isEmpty()) text = Assets.translate(lang, "id_play");
    playButton = createTextButton(text);
    playButton.setColor(0.65f, 1f, 0.65f, 1f);
    playButton.getLabel().setEllipsis(true); playButton.getLabel().setFontScale(1.0f);
    playButton.addListener(new OpenSelectedListener(this));

    text = Assets.translate(lang, "id_create_character"); if (text == null || text.isEmpty()) text = "Create Character";
    createButton = createTextButton(text);
    createButton.getLabel().setEllipsis(true); createButton.getLabel().setFontScale(1.0f);
    createButton.addListener(new OpenStartScreenListener(this));
    text = Assets.translate(lang, "id_add_character_name"); if (text == null || text.isEmpty()) text = "Add Character";
    addButton = createTextButton(text);
    addButton.getLabel().setEllipsis(true); addButton.getLabel().setFontScale(1.0f);
    addButton.addListener(new OpenMenuScreenListener(this));
    t.add(playButton).height(actionH).row();
    t.add(createButton).height(actionH).row();
    t.add(addButton).height(actionH).row();
    return t;
  }

  /** Server news pane -- pinned last news line followed by the live news list. */
  private Table buildNewsPane() {
    Table bg = new Table();
    if(Assets.defaultButtonIdle != null) {
      bg.setBackground(new NinePatchDrawable(Assets.defaultButtonIdle));
      bg.pad(Assets.defaultButtonIdle.getTopHeight(), Assets.defaultButtonIdle.getLeftWidth(), Assets.defaultButtonIdle.getBottomHeight(), Assets.defaultButtonIdle.getRightWidth());
    }
    bg.top().left();
    bg.defaults().pad(0).space(0).growX();

    Table content = new Table();
    content.top().left();
    content.defaults().pad(0).space(0).growX();

    String lastNews = ConfigManager.getLastNewsText();
    if (lastNews == null || lastNews.trim().isEmpty()) lastNews = "Welcome To JTME";
    String headerText = Assets.translate(game.settings.language, "id_server_news");
    if (headerText == null) headerText = "Avisos do Servidor";
    content.add(buildNewsCard(headerText, null, lastNews)).growX().padTop(8f).row();

    newsList = new Table();
    newsList.top().left();
    newsList.defaults().pad(0).space(0).growX();
    content.add(newsList).growX().row();
    refreshNews();

    ScrollPane scroll = new ScrollPane(content, createScrollStyle());
    scroll.setFadeScrollBars(false); scroll.setScrollingDisabled(true, false);
    scroll.setForceScroll(false, true); scroll.setOverscroll(false, true); scroll.setFlickScroll(true); scroll.setSmoothScrolling(true);
    scroll.setTouchable(Touchable.enabled);
    bg.add(scroll).expand().fill().minWidth(0).row();
    return bg;
  }

  private void refreshNews() {
    if (newsList == null) return;
    newsList.clearChildren();
    List cached = NewsService.getCachedNews();
    if (cached == null) {
      NewsService.fetchNews(items -> {
        refreshNews();
      });
      return;
    }
    for (NewsItem item : (List<NewsItem>) cached) {
      newsList.add(buildNewsItem(item)).growX().padTop(8f).row();
    }
    UiHelper.applyFontScale(newsList, LayoutConfig.getUiScale());
  }

  private static Table buildNewsItem(NewsItem item) {
    return buildNewsCard(item.title, item.date, item.summary);
  }

  private static Table buildNewsCard(String titleText, String dateText, String summaryText) {
    Table item = new Table();
    item.setBackground(new NinePatchDrawable(Assets.listItemIdle));
    item.pad(Assets.listItemIdle.getTopHeight(), Assets.listItemIdle.getLeftWidth(), Assets.listItemIdle.getBottomHeight(), Assets.listItemIdle.getRightWidth());
    item.top().left();
    item.defaults().left().top().growX();

    if (titleText != null && !titleText.isEmpty()) {
      item.add(UiHelper.createLabel(titleText, Color.WHITE, true, Align.topLeft)).row();
    }
    if (dateText != null && !dateText.isEmpty()) {
      item.add(UiHelper.createLabel(dateText, Color.LIGHT_GRAY, false, Align.topLeft)).padTop(2f).row();
    }
    item.add(UiHelper.createLabel(summaryText, Color.WHITE, true, Align.topLeft)).padTop(6f).row();
    return item;
  }

  /** Character rows: drag handle, the sprite, name + world, then a delete button. The
   *  empty placeholder uses the same row height + frame. */
  private Table buildWorldList() {
    Table t = new Table();
    t.top();
    t.defaults().growX().pad(0).space(0);
    worldButtons.clear();

    // Compact: tall rows for touch. Otherwise the list row height.
    float h = isCompact() ? 110f : rowHeight;

    if (worlds.isEmpty()) {
      Table empty = new Table();
      empty.setBackground(new NinePatchDrawable(Assets.listItemIdle));
      empty.pad(10f);
      empty.add(UiHelper.createLabel(Assets.translate(game.settings.language, "id_new_game"), Color.WHITE, true, Align.center)).growX().center();
      t.add(empty).growX().height(h).row();
      return t;
    }
    for (int i = 0; i < worlds.size(); i++) {
      SavedCharacter w = (SavedCharacter) worlds.get(i);
      boolean selected = i == selectedIndex;
      Button.ButtonStyle rowStyle = new Button.ButtonStyle();
      rowStyle.up = new NinePatchDrawable(Assets.listItemIdle);
      rowStyle.down = rowStyle.up;
      // Checked rows use the highlighted background.
      rowStyle.checked = new NinePatchDrawable(Assets.listItemHighlightedIdle);
      Button row = new Button(rowStyle);
      row.pad(8f);
      row.setChecked(selected);
      float inner = Math.max(32f, h - row.getPadTop() - row.getPadBottom());
      int rowIdx = i;
      long[] lastClick = {0};

      // Drag handle: a fit Image so it shows fully; wider on compact layouts so it's
      // easier to hit.
      float handleW = Math.max(isCompact() ? 38f : 16f, inner * 0.4f);
      Image handle = Assets.dragHandle != null
          ? new Image(new TextureRegionDrawable(new TextureRegion(Assets.dragHandle))) : new Image();
      handle.setScaling(Scaling.fit); handle.setColor(1f, 1f, 1f, 0.55f);
      handle.setTouchable(Touchable.enabled);

      // Characters with a custom look are rendered to a texture; others use the vocation art.
      TextureRegion region; boolean isCustom = false;
      if (w.lookType > 0 || w.body > 0 || w.hair > 0) {
        SpriteActor sa = new SpriteActor(game.settings);
        sa.setKeys(w.subOutfit, w.lookType, w.hair, w.skin, w.body, w.misc, w.hairColor, w.skinColor, w.bodyColorOne, w.bodyColorTwo, w.miscColor);
        com.badlogic.gdx.graphics.Texture customTex = sa.renderToTexture();
        customTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Restore viewport matrices that the off-screen SpriteActor rendering
        // may have changed; otherwise the next stage.draw() renders with a
        // stale projection matrix and the row disappears.
        stage.getViewport().apply();
        ownedTextures.add(customTex);
        region = new TextureRegion(customTex);
        isCustom = true;
      } else region = characterRegion(w.vocation, w.gender);
      Image sprite = new Image(new TextureRegionDrawable(region));
      sprite.setScaling(Scaling.none);
      // Force exact size from texture so Scaling.none can't stretch it.
      float tw = region.getRegionWidth(), th = region.getRegionHeight();
      sprite.setSize(tw, th);

      // The sprite sits in a transformed Group scaled to fit the cell; custom-rendered
      // sprites are scaled up 1.3x.
      Group charGroup = new Group();
      charGroup.setTransform(true);
      charGroup.setSize(inner, inner);
      charGroup.setTouchable(Touchable.disabled);
      sprite.setPosition((inner - tw) / 2f, (inner - th) / 2f);
      charGroup.addActor(sprite);
      float fitScale = Math.min(inner / tw, inner / th);
      if (isCustom) fitScale *= 1.3f;
      charGroup.setOrigin(com.badlogic.gdx.utils.Align.center);
      charGroup.setScale(fitScale);
      Table region0 = new Table(); region0.setTouchable(Touchable.disabled);
      region0.add(charGroup).size(inner, inner).center();

      // Row layout: drag handle (far left) | framed sprite | full-width text block.
      row.add(handle).size(handleW, inner).padLeft(2f).padRight(4f).left();
      row.add(region0).size(inner, inner).padRight(10f).left();

      // Name with the world number under it.
      String worldText = Assets.translate(game.settings.language, "id_world_worldnr");
      worldText = (worldText != null) ? worldText.replace("%u", Integer.toString(w.worldNr)) : ("World " + w.worldNr);
      Label name = UiHelper.createLabel(w.name, Color.WHITE, false, Align.left);
      Label worldLabel = UiHelper.createLabel(worldText, new Color(1f, 1f, 1f, 0.85f), false, Align.left);
      name.setEllipsis(true); worldLabel.setEllipsis(true);
      Table textBlock = new Table();
      // Name on one line, world on the next.
      textBlock.add(name).left().growX().minWidth(0).row();
      textBlock.add(worldLabel).left().growX().minWidth(0);
      row.add(textBlock).expandX().fillX().minWidth(0).left();

      // Delete button must be scaled for mobile
      ImageButton.ImageButtonStyle delStyle = new ImageButton.ImageButtonStyle();
      delStyle.up = new TextureRegionDrawable(new TextureRegion(Assets.deleteButtonIdle));
      delStyle.down = new TextureRegionDrawable(new TextureRegion(Assets.deleteButtonActive));
      ImageButton del = new ImageButton(delStyle);
      del.addListener(new DeleteItemListener(this, i));
      float delSize = Math.min(inner, isCompact() ? 90f : 40f);
      row.add(del).size(delSize, delSize).right().padLeft(4f);

      // Drag the handle to reorder.
      handle.addListener(new DragReorderListener(this, handle, rowIdx, row));

      // Double-tap to enter.
      row.addListener(new DoubleTapListener(this, rowIdx, lastClick));

      worldButtons.add(row);
      t.add(row).growX().minWidth(0).height(h).row();
    }
    return t;
  }

  /** Marks a row as being entered: locks selection and scrolling, dims the row and floats
   *  a highlighted copy of it over the list. */
  final void selectWorld(int index, Button row) {
    if (busy) return;
    if (index < 0 || index >= worlds.size()) return;
    busy = true;
    pressedIndex = index;
    lastIndex = index;
    // Freeze the scroll so the list can't drag under the overlay row.
    if (worldScroll != null) { worldScroll.cancel(); worldScroll.setScrollingDisabled(true, true); }
    try { if (Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Android) Gdx.input.vibrate(30); } catch (Exception ignored) {}
    AudioManager.playSound(3);
    // Dim the tapped row; the highlighted copy floats over it.
    row.setColor(0.45f, 0.45f, 0.45f, 0.35f);

    if (selectedOverlay != null) {
      selectedOverlay.remove();
      selectedOverlay = null;
    }
    for (Object t : overlayTextures) if (t != null) ((Texture) t).dispose();
    overlayTextures.clear();

    SavedCharacter w = (SavedCharacter) worlds.get(index);
    float h = isCompact() ? 110f : rowHeight;
    tmpPos.set(0f, 0f);
    row.localToStageCoordinates(tmpPos);
    float x = tmpPos.x, y = tmpPos.y;
    float width = row.getWidth();

    Table overlay = new Table();
    overlay.setBackground(new NinePatchDrawable(Assets.listItemHighlightedIdle));
    overlay.pad(8f);
    float inner = Math.max(32f, h - overlay.getPadTop() - overlay.getPadBottom());
    TextureRegion region = characterRegion(w.vocation, w.gender);
    Image sprite = new Image(new TextureRegionDrawable(region));
    sprite.setScaling(Scaling.none);
    float tw = region.getRegionWidth(), th = region.getRegionHeight();
    sprite.setSize(tw, th);
    Group charGroup = new Group();
    charGroup.setTransform(true);
    charGroup.setSize(inner, inner);
    sprite.setPosition((inner - tw) * 0.5f, (inner - th) * 0.5f);
    charGroup.addActor(sprite);
    float fitScale = Math.min(inner / tw, inner / th);
    charGroup.setOrigin(Align.center);
    charGroup.setScale(fitScale);
    Table spriteCell = new Table();
    spriteCell.add(charGroup).size(inner, inner).center();
    overlay.add(spriteCell).size(inner, inner).padRight(10f).left();

    String worldText = Assets.translate(game.settings.language, "id_world_worldnr");
    worldText = (worldText != null) ? worldText.replace("%u", Integer.toString(w.worldNr)) : ("World " + w.worldNr);
    Label name = UiHelper.createLabel(w.name, Color.WHITE, false, Align.left);
    Label worldLabel = UiHelper.createLabel(worldText, new Color(1f, 1f, 1f, 0.85f), false, Align.left);
    name.setEllipsis(true); worldLabel.setEllipsis(true);
    Table textBlock = new Table();
    textBlock.add(name).left().growX().minWidth(0).row();
    textBlock.add(worldLabel).left().growX().minWidth(0);
    overlay.add(textBlock).expandX().fillX().minWidth(0).left();

    overlay.setSize(width, h);
    overlay.setPosition(x, y);
    overlay.setOrigin(width * 0.5f, h * 0.5f);
    overlay.setScale(0.88f);
    overlay.setColor(1f, 1f, 1f, 0.75f);
    overlay.addAction(Actions.parallel(Actions.scaleTo(1.05f, 1.05f, 0.16f, Interpolation.swingOut), Actions.fadeIn(0.1f)));
    stage.addActor(overlay);
    selectedOverlay = overlay;
  }

  /** Un-light every row and unlock selection. */
  final void clearSelection() {
    busy = false;
    pressedIndex = -1;
    lastIndex = -1;
    if (selectedOverlay != null) {
      selectedOverlay.remove();
      selectedOverlay = null;
    }
    for (Object t : overlayTextures) if (t != null) ((Texture) t).dispose();
    overlayTextures.clear();
    for (Button b : (java.util.List<Button>) worldButtons) b.setColor(1f, 1f, 1f, 1f);
    if (worldScroll != null) worldScroll.setScrollingDisabled(true, false);
  }

  /** Takes the row under the dragged touch (stage y) as the drop target and marks it. */
  final void updateDragOverlap(float stageY) {
    for (int i = 0; i < worldButtons.size(); i++) {
      Button b = (Button) worldButtons.get(i);
      tmpPos.set(0f, 0f);
      b.localToStageCoordinates(tmpPos);
      if (stageY >= tmpPos.y && stageY < tmpPos.y + b.getHeight()) lastIndex = i;
    }
    for (int i = 0; i < worldButtons.size(); i++) {
      if (i != pressedIndex) ((Button) worldButtons.get(i)).setColor(1f, 1f, 1f, i == lastIndex ? 0.6f : 1f);
    }
  }

  /** Moves the dragged character to the drop row, saves the new order and rebuilds the list. */
  final void finishReorder() {
    int from = pressedIndex, to = lastIndex;
    if (from >= 0 && to >= 0 && from != to && from < worlds.size() && to < worlds.size()) {
      Object selected = selectedIndex >= 0 && selectedIndex < worlds.size() ? worlds.get(selectedIndex) : null;
      worlds.add(to, worlds.remove(from));
      game.settings.savedCharacters.add(to, game.settings.savedCharacters.remove(from));
      ConfigManager.saveSettings(game.settings);
      selectedIndex = worlds.indexOf(selected);
      reloadWorlds();
      return;
    }
    clearSelection();
  }

  // Floating highlighted copy of the row being entered.
  Actor selectedOverlay = null;
  private final java.util.List overlayTextures = new java.util.ArrayList<>();

  private static TextureRegion characterRegion(String vocationName, String genderName) {
    String vocation = vocationName == null ? "none" : vocationName.toLowerCase();
    String gender = genderName == null ? "none" : genderName.toLowerCase();
    if (vocation.equals("warrior")) return gender.equals("female") ? Assets.spriteFrame2 : Assets.spriteFrame1;
    if (vocation.equals("wizard")) return gender.equals("female") ? Assets.spriteFrame4 : Assets.spriteFrame3;
    if (vocation.equals("archer")) return new TextureRegion(Assets.characterAddSheet);
    return new TextureRegion(Assets.characterAddSheet);
  }

  // ── layout ───────────────────────────────────────────────────────────────

  private void layout(boolean slideIn) {
    var vp = stage.getViewport();
    float w = vp.getWorldWidth(), h = vp.getWorldHeight();
    float scale = LayoutConfig.getUiScale();
    float mw, mh;
    if (isCompact()) {
      mw = w * 0.95f;
      mh = h * 0.90f;
    } else {
      // Fixed size, capped to the screen at the current UI scale.
      mw = Math.min(680f, w * 0.95f / scale);
      mh = Math.min(510f, h * 0.95f / scale);
    }
    // Snap to nearest integer to avoid sub-pixel blurriness when scale-squeezing.
    mw = Math.round(mw);
    mh = Math.round(mh);
    if (dimmer != null) dimmer.setBounds(0f, 0f, w, h);
    if (root != null) {
      root.clearActions();
      root.setSize(mw, mh);
      // Scale the menu box and its label fonts by the UI scale.
      root.setTransform(true);
      root.setScale(scale);
      UiHelper.applyFontScale(root, scale);
      float sx = Math.round((w - mw * scale) * 0.5f);
      float sy = Math.round((h - mh * scale) * 0.5f);
      if (slideIn && !slideInDone) {
        // One-time slide in from the right; `slideInDone` keeps later rebuilds in place.
        root.setPosition(w, sy);
        root.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo(sx, sy, 0.30f));
        slideInDone = true;
      } else {
        root.setPosition(sx, sy);
      }
      root.invalidateHierarchy();
      root.validate();
    }
    layoutButtons();
    if (versionLabel != null) versionLabel.setPosition(10f, 10f);
  }

  /** Clears the character list and rebuilds the whole menu content. */
  final void reloadWorlds() {
    if (leftColumn == null) {
      rebuildContent();
      return;
    }
    worldButtons.clear();
    leftColumn.clearChildren();
    rebuildContent();
  }

  private void rebuildContent() {
    clearSelection();
    if (root == null) return;
    disposeTextures();
    content.remove();
    content = buildContent();
    root.clearChildren();
    root.add(content).grow();
    updatePlayButton();
    layout(false); // keep the menu in place on rebuild
  }

  /** Downloads the update zip, extracts it, and restarts through a batch script. */
  final void downloadUpdate(TextButton btn) {
    String lang = game.settings.language;
    new Thread(() -> {
      try {
        java.net.URL url = new java.net.URL(game.settings.downloadUrl);
        java.net.URLConnection conn = url.openConnection();
        int total = conn.getContentLength();
        com.badlogic.gdx.files.FileHandle tempZip = Gdx.files.local("update_temp.zip");
        try (java.io.InputStream in = conn.getInputStream();
             java.io.FileOutputStream out = new java.io.FileOutputStream(tempZip.file())) {

        byte[] buf = new byte[4096];
        long downloaded = 0;
        int len, lastPercent = -1;
        String dlText = Assets.translate(lang, "id_update_downloading");
        if (dlText == null) dlText = "Downloading...";
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
          downloaded += len;
          if (total > 0) {
            int pct = (int)(downloaded * 100L / total);
            if (pct != lastPercent) {
              lastPercent = pct;
              final String label = dlText + " " + pct + "%";
              Gdx.app.postRunnable(() -> btn.setText(label));
            }
          }
        }
        }

        Gdx.app.postRunnable(() -> {
          String t = Assets.translate(lang, "id_update_extracting");
          btn.setText(t != null ? t : "Extracting files...");
        });

        com.badlogic.gdx.files.FileHandle extractDir = Gdx.files.local("update_extracted");
        extractDir.mkdirs();
        java.io.File extractBase = extractDir.file().getCanonicalFile();
        try (java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(tempZip.read())) {
          java.util.zip.ZipEntry entry;
          while ((entry = zipIn.getNextEntry()) != null) {
            com.badlogic.gdx.files.FileHandle outFile = Gdx.files.local("update_extracted/" + entry.getName());
            if (!isWithin(extractBase, outFile.file())) continue;
            if (entry.isDirectory()) {
              outFile.mkdirs();
            } else {
              outFile.parent().mkdirs();
              try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile.file())) {
                byte[] b = new byte[4096];
                int count;
                while ((count = zipIn.read(b)) > 0) fos.write(b, 0, count);
              }
            }
          }
          zipIn.closeEntry();
        }

        Gdx.app.postRunnable(() -> {
          String t = Assets.translate(lang, "id_update_restarting");
          btn.setText(t != null ? t : "Restarting...");
        });
        String batch = "@echo off\ntimeout /t 3 /nobreak >nul\nxcopy /s /y \"update_extracted\\*\" \".\\\"\nrmdir /s /q \"update_extracted\"\ndel update_temp.zip\ndel run_update.vbs\nstart JTME.exe\ndel \"%~f0\"";
        Gdx.files.local("update.bat").writeString(batch, false);

        String vbs = "CreateObject(\"Wscript.Shell\").Run \"\"\"update.bat\"\"\", 0, False";
        Gdx.files.local("run_update.vbs").writeString(vbs, false);

        Runtime.getRuntime().exec("wscript run_update.vbs");
        Gdx.app.exit();

      } catch (Exception e) {
        Gdx.app.postRunnable(() -> {
          if (btn != null) {
            String t = Assets.translate(lang, "id_update_failed");
            btn.setText(t != null ? t : "Download Failed!");
            btn.setDisabled(false);
          }
        });
      }
    }).start();
  }

  private static boolean isWithin(java.io.File base, java.io.File file) throws java.io.IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.equals(basePath) || path.startsWith(basePath + java.io.File.separator);
  }

  /** Enables play once a character is picked, and dims it otherwise. */
  final void updatePlayButton() {
    boolean ready = selectedIndex >= 0 && selectedIndex < worlds.size();
    if (playButton != null) {
      playButton.setDisabled(!ready);
      playButton.getColor().a = ready ? 1f : 0.55f;
    }
  }

  // ── Screen / StageProvider ─────────────────────────────────────────────────

  @Override public void render(float delta) {
    Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    batch.setProjectionMatrix(stage.getCamera().combined);
    batch.begin();
    UiHelper.drawFilled(batch, backdrop, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
    batch.end();
    stage.act(delta);
    stage.draw();
  }

  @Override public void resize(int width, int height) {
    stage.getViewport().update(width, height, true);
    boolean wasCompact = compact;
    updateOrientation();
    if (wasCompact != compact) rebuildContent();
    layout(false);
  }

  @Override public void dispose() {
    clearSelection();
    disposeTextures();
    stage.dispose();
    batch.dispose();
    backdrop.dispose();
  }

  @Override public Stage getStage() { return stage; }
}
