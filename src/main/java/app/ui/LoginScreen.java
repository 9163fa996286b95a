/*
 * Shows a login progress dialog over a dimmed backdrop, with a wide or narrow layout chosen by
 * platform and by whether the viewport is taller than wide. The login client reports through
 * onMessage, onProgress, onStatusChanged and onErrorReported, each posted to the render thread;
 * they update stored text, progress and the showingInput and showingError flags, and
 * updateVisibility shows the matching widgets. A status needing confirmation waits for submit();
 * close() disconnects and slides the dialog out before switching to MenuScreen.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class LoginScreen extends ScreenAdapter implements SpriteListener, StageProvider {
   private final ClientGame game;
   private final Stage stage;
   private final SpriteBatch batch;
   /**
    * Wraps the content and carries the nine-patch background; layoutDialog and close() size, scale
    * and move it as one unit.
    */
   private Container dialog;
   /**
    * Full-viewport black overlay behind the dialog; it does not take touches.
    */
   private Actor dimmer;
   private Table content;
   /**
    * Set after the first animated layout so the slide-in from the right edge runs once; later
    * layouts place the dialog directly.
    */
   private boolean slideInDone = false;
   /**
    * True when the viewport is taller than wide; a change in this value makes resize() rebuild the
    * content.
    */
   private boolean narrow = false;
   private final LoginClient listener;
   private final String account;
   private final int serverId;
   private ProgressBar progressBar;
   private Label progressLabel;
   private Label statusLabel;
   private Label inputLabel;
   private TextButton cancelButton;
   private TextButton okButton;
   /**
    * Code of the status waiting for confirmation; submit() saves it together with the shown text.
    */
   private int errorCode = 0;
   /**
    * Text and progress are kept outside the widgets so a layout rebuilt in resize() starts from
    * the current values.
    */
   private String statusText = "";
   private String errorText = "";
   private float progress = 0.0F;
   /**
    * showingInput is checked before showingError in updateVisibility, and each handler clears the
    * other flag, so at most one is true.
    */
   private boolean showingInput = false;
   private boolean showingError = false;
   /**
    * Set by close(); stops layoutDialog from cancelling the slide-out and stops onErrorReported
    * from suspending the character.
    */
   private boolean closing = false;

   public LoginScreen(ClientGame game, LoginClient listener, String account, int serverId) {
      this.game = game;
      this.listener = listener;
      this.account = account;
      this.serverId = serverId;
      this.stage = new Stage(new ScreenViewport());
      this.batch = new SpriteBatch();
      // Routes input to the stage at once; show() sets it again whenever the screen becomes
      // current.
      Gdx.input.setInputProcessor(this.stage);
      this.updateNarrowMode();
      this.dimmer = new Image(Assets.getWhitePixel());
      this.dimmer.setColor(0.0F, 0.0F, 0.0F, 0.55F);
      Viewport viewport = this.stage.getViewport();
      this.dimmer.setBounds(0.0F, 0.0F, viewport.getWorldWidth(), viewport.getWorldHeight());
      this.dimmer.setTouchable(Touchable.disabled);
      // Starts transparent and fades to 55% black over 0.15 seconds.
      this.dimmer.getColor().a = 0.0F;
      this.dimmer.addAction(Actions.color(new Color(0.0F, 0.0F, 0.0F, 0.55F), 0.15F));
      this.stage.addActor(this.dimmer);
      // Keeps the overlay beneath every other actor, including the dialog added next.
      this.dimmer.toBack();
      this.content = this.buildLayout();
      this.dialog = new Container(this.content);
      this.dialog.setBackground(new NinePatchDrawable(Assets.mainmenuBackdrop));
      // Stretches the content to whatever size layoutDialog gives the container.
      this.dialog.fill();
      this.stage.addActor(this.dialog);
      // true requests the one-time slide-in from the right edge.
      this.layoutDialog(true);
      AudioManager.playSound(1);
      this.stage.addListener(new BackKeyListener2(this));
   }

   /**
    * Disconnects the client, then fades the overlay out over 0.2 s and slides the dialog off the
    * right edge over 0.3 s, switching to a new MenuScreen only when the slide ends; without a
    * dialog it switches at once.
    */
   final void close() {
      this.closing = true;
      if(this.listener != null) {
         this.listener.disconnect();
      }

      Runnable onEnd = () -> {
         this.game.setScreen(new MenuScreen(this.game));
      };

      if(this.dialog == null) {
         if(onEnd != null) {
            onEnd.run();
         }
         return;
      }
      if(this.dimmer != null) {
         this.dimmer.addAction(Actions.color(new Color(0.0F, 0.0F, 0.0F, 0.0F), 0.2F));
      }
      // Moving to x = world width puts the dialog's left edge on the right border, fully off
      // screen.
      float targetX = this.stage.getViewport().getWorldWidth();
      float currentY = this.dialog.getY();
      AudioManager.playSound(2);
      this.dialog.addAction(Actions.sequence(Actions.moveTo(targetX, currentY, 0.3F, Interpolation.smooth), Actions.run(onEnd)));
   }

   private void updateNarrowMode() {
      float worldWidth = this.stage.getViewport().getWorldWidth();
      float worldHeight = this.stage.getViewport().getWorldHeight();
      // Strictly taller counts as narrow; a square viewport gets the wide layout.
      this.narrow = worldHeight > worldWidth;
   }

   private Table buildLayout() {
      // Uses the same condition as layoutDialog, so the narrow content is paired with the
      // near-full-screen dialog size.
      return (Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike() || this.narrow)?this.buildNarrowLayout():this.buildWideLayout();
   }

   /**
    * Builds the desktop-sized content: a compact header, a 40-tall progress bar and a button row
    * with Cancel on the left and a 160-wide OK on the right, wired to CancelListener and
    * SubmitListener.
    */
   private Table buildWideLayout() {
      String language = this.game.settings.language;
      Table root = new Table();
      root.top().left();
      Table header = new Table();
      if(Assets.headerBackdrop != null) {
         header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
      }

      header.pad(0.0F);
      // The header is at least 32 units tall, or exactly 32 when there is no header backdrop.
      float headerHeight = Assets.headerBackdrop != null?Math.max(Assets.headerBackdrop.getTotalHeight(), 32.0F):32.0F;
      float iconHeight = headerHeight * 1.02F;
      // Spacers on both sides take the back button's aspect ratio so the title stays centred;
      // Math.max(1, h) avoids dividing by zero, and without the texture a fixed 0.71875 ratio is
      // used. Example: headerHeight 32 gives iconHeight 32.64 and a fallback width of about 23.5.
      float iconWidth = Assets.backButtonIdle != null?iconHeight * ((float)Assets.backButtonIdle.getWidth() / Math.max(1.0F, (float)Assets.backButtonIdle.getHeight())):iconHeight * 0.71875F;
      Label title = UiHelper.createLabel(Assets.translate(language, "id_login"), Color.WHITE, false, 1);
      Actor leftSpacer = new Actor();
      leftSpacer.setTouchable(Touchable.disabled);
      Actor rightSpacer = new Actor();
      rightSpacer.setTouchable(Touchable.disabled);
      header.add((Actor)leftSpacer).size(iconWidth, iconHeight).left().padLeft(-4.0F);
      header.add(title).expand().fill().center().minWidth(0.0F);
      header.add((Actor)rightSpacer).size(iconWidth, iconHeight).right().padRight(-4.0F);
      root.add(header).growX().height(headerHeight).row();
      Table body = new Table();
      body.top().left();
      body.defaults().pad(8.0F).space(0.0F).growX();
      this.statusLabel = UiHelper.createLabel(this.statusText, Color.WHITE, true, 1);
      this.inputLabel = UiHelper.createLabel(this.errorText, Color.WHITE, true, 1);
      this.inputLabel.setVisible(false);
      // Status and confirmation text share one cell, and updateVisibility never shows both.
      Stack textStack = new Stack();
      textStack.add(this.statusLabel);
      textStack.add(this.inputLabel);
      body.add(textStack).expandX().fillX().row();
      NinePatchDrawable barBackground = new NinePatchDrawable(Assets.statusLoadingBackdropPatch);
      barBackground.setMinHeight(40.0F);
      NinePatchDrawable barFill = new NinePatchDrawable(Assets.statusLoadingPatch);
      barFill.setMinHeight(34.0F);
      ProgressBar.ProgressBarStyle barStyle = new ProgressBar.ProgressBarStyle();
      barStyle.background = barBackground;
      barStyle.knobBefore = barFill;
      // Range 0 to 1 in steps of 0.01; knobBefore draws the fill from the left up to the current
      // value.
      this.progressBar = new ProgressBar(0.0F, 1.0F, 0.01F, false, barStyle);
      this.progressBar.setValue(this.progress);
      this.progressBar.setAnimateDuration(0.2F);
      // Example: progress 0.456 truncates to 45%, and any value above 1 clamps to 100%.
      this.progressLabel = UiHelper.createLabel(MathUtils.clamp((int)(this.progress * 100.0F), 0, 100) + "%", Color.WHITE, false, 1);
      Stack barStack = new Stack();
      barStack.add(this.progressBar);
      barStack.add(this.progressLabel);
      body.add(barStack).expandX().fillX().height(40.0F).row();
      ScrollPane scroll = new ScrollPane(body);
      configureScroll(scroll);
      root.add(scroll).grow().row();
      // At least 38 units tall, otherwise 85% of the default button's nine-patch height.
      float buttonHeight = Math.max(Assets.defaultButtonIdle.getTotalHeight() * 0.85F, 38.0F);
      String cancelText = Assets.translate(language, "id_cancel");
      this.cancelButton = UiHelper.createButton(cancelText);
      UiHelper.setButtonText(this.cancelButton, cancelText);
      this.cancelButton.addListener(new CancelListener(this));
      String okText = Assets.translate(language, "id_ok");
      this.okButton = UiHelper.createButton(okText);
      UiHelper.setButtonText(this.okButton, okText);
      this.okButton.addListener(new SubmitListener(this));
      this.okButton.setVisible(false);
      Table buttons = new Table();
      buttons.top().left();
      buttons.defaults().pad(0.0F).space(0.0F).growX();
      buttons.add(this.cancelButton).height(buttonHeight).left();
      // An empty expanding cell pushes OK to the right edge.
      buttons.add().expandX().height(buttonHeight);
      buttons.add(this.okButton).height(buttonHeight).width(160.0F).right();
      root.add(buttons).growX().row();
      // Applies the current flags, so a rebuilt layout opens in the same state as the one it
      // replaces.
      this.updateVisibility();
      return root;
   }

   /**
    * Builds the larger, touch-sized content used on mobile platforms that are not phone-like and
    * in portrait: a header as tall as LayoutConfig.getBaseWidth(), a 70-tall bar, and Cancel and
    * OK stacked in a single 110-tall cell.
    */
   private Table buildNarrowLayout() {
      String language = this.game.settings.language;
      Table root = new Table();
      root.top().left();
      Table header = new Table();
      if(Assets.headerBackdrop != null) {
         header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
      }

      header.pad(0.0F);
      float headerHeight = LayoutConfig.getBaseWidth();
      float iconHeight = headerHeight * 0.8F;
      float iconWidth = Assets.backButtonIdle != null?iconHeight * ((float)Assets.backButtonIdle.getWidth() / Math.max(1.0F, (float)Assets.backButtonIdle.getHeight())):iconHeight * 0.71875F;
      Label title = UiHelper.createLabel(Assets.translate(language, "id_login"), Color.WHITE, false, 1);
      Actor leftSpacer = new Actor();
      leftSpacer.setTouchable(Touchable.disabled);
      Actor rightSpacer = new Actor();
      rightSpacer.setTouchable(Touchable.disabled);
      header.add((Actor)leftSpacer).size(iconWidth, iconHeight).left().padLeft(15.0F);
      header.add(title).expand().fill().center().minWidth(0.0F);
      header.add((Actor)rightSpacer).size(iconWidth, iconHeight).right().padRight(15.0F);
      root.add(header).growX().height(headerHeight).row();
      Table body = new Table();
      body.top().left();
      body.defaults().pad(15.0F).space(0.0F).growX();
      this.statusLabel = UiHelper.createLabel(this.statusText, Color.WHITE, true, 1);
      this.inputLabel = UiHelper.createLabel(this.errorText, Color.WHITE, true, 1);
      this.inputLabel.setVisible(false);
      Stack textStack = new Stack();
      textStack.add(this.statusLabel);
      textStack.add(this.inputLabel);
      body.add(textStack).expandX().fillX().padBottom(30.0F).row();
      NinePatchDrawable barBackground = new NinePatchDrawable(Assets.statusLoadingBackdropPatch);
      barBackground.setMinHeight(70.0F);
      NinePatchDrawable barFill = new NinePatchDrawable(Assets.statusLoadingPatch);
      barFill.setMinHeight(64.0F);
      ProgressBar.ProgressBarStyle barStyle = new ProgressBar.ProgressBarStyle();
      barStyle.background = barBackground;
      barStyle.knobBefore = barFill;
      this.progressBar = new ProgressBar(0.0F, 1.0F, 0.01F, false, barStyle);
      this.progressBar.setValue(this.progress);
      this.progressBar.setAnimateDuration(0.2F);
      this.progressLabel = UiHelper.createLabel(MathUtils.clamp((int)(this.progress * 100.0F), 0, 100) + "%", Color.WHITE, false, 1);
      Stack barStack = new Stack();
      barStack.add(this.progressBar);
      barStack.add(this.progressLabel);
      body.add(barStack).expandX().fillX().height(70.0F).row();
      ScrollPane scroll = new ScrollPane(body);
      configureScroll(scroll);
      root.add(scroll).grow().row();
      String cancelText = Assets.translate(language, "id_cancel");
      this.cancelButton = UiHelper.createButton(cancelText);
      UiHelper.setButtonText(this.cancelButton, cancelText);
      // This layout wires CloseListener and OwnerRefreshListener in place of the wide layout's
      // CancelListener and SubmitListener.
      this.cancelButton.addListener(new CloseListener(this));
      String okText = Assets.translate(language, "id_ok");
      this.okButton = UiHelper.createButton(okText);
      UiHelper.setButtonText(this.okButton, okText);
      this.okButton.addListener(new OwnerRefreshListener(this));
      this.okButton.setVisible(false);
      Table buttons = new Table();
      buttons.defaults().growX().height(110.0F).pad(10.0F);
      // Both buttons share one cell; updateVisibility never makes them visible together, so only
      // one is seen.
      Stack buttonStack = new Stack();
      buttonStack.add(this.cancelButton);
      buttonStack.add(this.okButton);
      buttons.add(buttonStack).growX();
      root.add(buttons).growX().padBottom(10.0F).row();
      this.updateVisibility();
      return root;
   }

   /**
    * Saves the pending code with the confirmed text, returns to the progress view and notifies the
    * client. It reads inputLabel, so a layout must already be built.
    */
   final void submit() {
      ConfigManager.saveLastNews(this.errorCode, this.inputLabel.getText().toString());
      this.showingInput = false;
      this.updateVisibility();
      if(this.listener != null) {
         this.listener.onStatusChanged();
      }

   }

   /**
    * Three states: confirmation shows the text and OK; error shows the status and Cancel;
    * otherwise progress shows the status, bar, percentage and Cancel.
    */
   private void updateVisibility() {
      if(this.showingInput) {
         this.inputLabel.setVisible(true);
         this.okButton.setVisible(true);
         this.progressBar.setVisible(false);
         if(this.progressLabel != null) {
            this.progressLabel.setVisible(false);
         }

         this.cancelButton.setVisible(false);
         this.statusLabel.setVisible(false);
      } else if(this.showingError) {
         this.statusLabel.setVisible(true);
         this.cancelButton.setVisible(true);
         this.progressBar.setVisible(false);
         if(this.progressLabel != null) {
            this.progressLabel.setVisible(false);
         }

         this.inputLabel.setVisible(false);
         this.okButton.setVisible(false);
      } else {
         this.inputLabel.setVisible(false);
         this.okButton.setVisible(false);
         this.progressBar.setVisible(true);
         if(this.progressLabel != null) {
            this.progressLabel.setVisible(true);
         }

         this.cancelButton.setVisible(true);
         this.statusLabel.setVisible(true);
      }

   }

   /**
    * Scrolls vertically only, keeps the vertical bar visible, has no overscroll bounce and follows
    * touch flicks.
    */
   private static void configureScroll(ScrollPane pane) {
      pane.setFadeScrollBars(false);
      pane.setScrollingDisabled(true, false);
      pane.setForceScroll(false, true);
      pane.setOverscroll(false, false);
      pane.setFlickScroll(true);
      pane.setSmoothScrolling(true);
      pane.setTouchable(Touchable.enabled);
   }

   /**
    * Like the other report handlers, the update is posted to the render thread, where the scene2d
    * widgets are changed; the text is stored so a rebuilt layout keeps it.
    */
   public final void onMessage(String message) {
      Gdx.app.postRunnable(() -> {
         this.statusText = message;
         Assets.setLabelText(this.statusLabel, this.statusText);
         // In the confirmation or error state the status label keeps the visibility
         // updateVisibility gave it.
         if(!this.showingInput && !this.showingError) {
            this.statusLabel.setVisible(true);
         }

      });
   }

   public final void onProgress(float value) {
      Gdx.app.postRunnable(() -> {
         this.progress = value;
         if(this.progressBar != null) {
            this.progressBar.setValue(value);
         }

         if(this.progressLabel != null) {
            int percent = MathUtils.clamp((int)(value * 100.0F), 0, 100);
            this.progressLabel.setText(percent + "%");
         }

         // Refreshes visibility only in the progress state, so a late progress report cannot hide
         // a confirmation or an error.
         if(!this.showingInput && !this.showingError) {
            this.updateVisibility();
         }

      });
   }

   /**
    * Decides whether a status needs confirmation: code 2 always does, other positive codes only
    * when above the saved last_news_id, and zero or negative codes never. Example: with 7 saved,
    * code 9 shows the text with OK, while code 5 is saved at once and the client is notified.
    */
   public final void onStatusChanged(int code, String text) {
      Gdx.app.postRunnable(() -> {
         this.errorCode = code;
         boolean mustConfirm = false;
         if(code > 0) {
            switch(code) {
            case 2:
               mustConfirm = true;
               break;
            default:
               mustConfirm = code > ConfigManager.getCachePreferences().getInteger("last_news_id", 0);
            }
         }

         if(mustConfirm) {
            // Null text becomes an empty string, so the label and submit() always get a string.
            this.errorText = text != null?text:"";
            Assets.setLabelText(this.inputLabel, this.errorText);
            this.showingInput = true;
            this.showingError = false;
            this.updateVisibility();
         } else {
            LayoutConfig settings = this.game.settings;
            ConfigManager.saveLastNews(code, text);
            if(this.listener != null) {
               this.listener.onStatusChanged();
            }
         }

      });
   }

   /**
    * Shows the error in the status label with Cancel, and records its code in the cache
    * preferences, a negative code as 0; a null text leaves the stored error text unchanged.
    */
   public final void onErrorReported(int code, String text) {
      Gdx.app.postRunnable(() -> {
         this.statusText = text != null?text:"";
         Assets.setLabelText(this.statusLabel, this.statusText);
         this.showingError = true;
         this.showingInput = false;
         this.updateVisibility();
         String errorMessage = text;
         Preferences preferences = ConfigManager.getCachePreferences();
         preferences.putInteger("last_error_id", Math.max(0, code));
         if(errorMessage != null) {
            preferences.putString("last_error_text", errorMessage);
         }

         preferences.flush();
         // Skipped while the screen is closing or when another screen is already current.
         if(!this.closing && this.game.getScreen() == this) {
            ConfigManager.suspendCharacter(this.game.settings, this.account, this.serverId);
         }

      });
   }

   /**
    * Sizes and centres the dialog. The wide layout is capped at 680×510 unscaled and at 95% of the
    * viewport divided by uiScale; otherwise it takes 95% × 90% of the viewport. Example: a
    * 1280×720 viewport at uiScale 2 gives 608×342, drawn as 1216×684 at (32, 18).
    */
   private void layoutDialog(boolean animate) {
      Viewport viewport;
      float worldWidth = (viewport = this.stage.getViewport()).getWorldWidth();
      float worldHeight = viewport.getWorldHeight();
      float uiScale = LayoutConfig.getUiScale();
      float width;
      float height;
      if(Assets.isMobilePlatform() && !LayoutConfig.isPhoneLike() || this.narrow) {
         width = worldWidth * 0.95F;
         height = worldHeight * 0.9F;
      } else {
         float maxWidth = 680.0F;
         float maxHeight = 510.0F;
         width = Math.min(maxWidth, worldWidth * 0.95F / uiScale);
         height = Math.min(maxHeight, worldHeight * 0.95F / uiScale);
      }

      float roundedWidth = (float)Math.round(width);
      float roundedHeight = (float)Math.round(height);
      if(this.dimmer != null) {
         this.dimmer.setBounds(0.0F, 0.0F, worldWidth, worldHeight);
      }

      if(this.dialog != null) {
         // Cancels an unfinished slide-in so a resize places the dialog directly. The slide-out
         // keeps running, so the menu still opens after close().
         if(!this.closing) {
            this.dialog.clearActions();
         }
         this.dialog.setSize(roundedWidth, roundedHeight);
         // The container needs transform enabled for setScale to affect how it and its children
         // are drawn.
         this.dialog.setTransform(true);
         this.dialog.setScale(uiScale);
         UiHelper.applyFontScale(this.dialog, uiScale);
         // Centring uses the scaled size, width × uiScale, because that is the size drawn on
         // screen.
         float targetX = (float)Math.round((worldWidth - roundedWidth * uiScale) * 0.5F);
         float targetY = (float)Math.round((worldHeight - roundedHeight * uiScale) * 0.5F);
         if(animate && !this.slideInDone) {
            // Starts at the right edge and moves to the centre over 0.3 s.
            this.dialog.setPosition(worldWidth, targetY);
            this.dialog.addAction(Actions.moveTo(targetX, targetY, 0.3F, Interpolation.smooth));
            this.slideInDone = true;
         } else {
            this.dialog.setPosition(targetX, targetY);
         }
      }

   }

   public final void show() {
      super.show();
      Gdx.input.setInputProcessor(this.stage);
   }

   /**
    * Fills the viewport with the menu backdrop using a separate batch on the stage camera, then
    * acts and draws the stage on top.
    */
   public final void render(float dt) {
      // Only colour is cleared.
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      this.batch.setProjectionMatrix(this.stage.getCamera().combined);
      this.batch.begin();
      UiHelper.drawFilled(this.batch, Assets.menuScreenBackdrop, this.stage.getViewport().getWorldWidth(), this.stage.getViewport().getWorldHeight());
      this.batch.end();
      this.stage.act(dt);
      this.stage.draw();
   }

   public final void resize(int width, int height) {
      // true recentres the camera so world (0, 0) is the bottom-left corner.
      this.stage.getViewport().update(width, height, true);
      boolean wasNarrow = this.narrow;
      this.updateNarrowMode();
      // Only an orientation flip rebuilds the content; the builders replace the widget fields and
      // restore the stored text, progress and flags.
      if(wasNarrow != this.narrow && this.dialog != null) {
         this.dialog.setActor((Actor)null);
         this.content = this.buildLayout();
         this.dialog.setActor(this.content);
         this.layoutDialog(false);
      }

      this.layoutDialog(false);
   }

   /**
    * Releases the stage and the backdrop batch.
    */
   public final void dispose() {
      this.stage.dispose();
      this.batch.dispose();
   }

   /**
    * Exposes the stage through StageProvider.
    */
   public final Stage getStage() {
      return this.stage;
   }
}
