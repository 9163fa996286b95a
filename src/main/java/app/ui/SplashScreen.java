/*
 * Shows the start backdrop while game assets load, then fades into MenuScreen. render counts
 * frames. On frame 5 it starts loading textures and, if a packs file exists, the option packs;
 * from then on it advances the asset manager each frame until loading completes. The switch needs
 * both a finished load and 2500 ms since construction, and the transitioning flag makes it happen
 * once: Assets.init runs, the backdrop fades for one second, and a posted runnable sets the new
 * screen and disposes this one.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public final class SplashScreen extends ScreenAdapter {
   private final ClientGame game;
   private final Stage stage;
   private final Texture backdropTexture;
   private final Image backdropImage;
   private int frameCount = 0;
   private long startTime;
   private final long splashDurationMs = 2500L;
   private boolean loadStarted = false;
   private boolean loadDone = false;
   private boolean transitioning = false;

   public SplashScreen(ClientGame game) {
      super();
      this.game = game;
      this.stage = new Stage(new ScreenViewport());
      this.backdropTexture = new Texture(Gdx.files.internal("pack1/backdrop_menu_start.png"));
      this.backdropTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      this.backdropImage = new Image(this.backdropTexture);
      this.backdropImage.setFillParent(true);
      this.backdropImage.setScaling(Scaling.fill);
      this.stage.addActor(this.backdropImage);
      this.startTime = TimeUtils.millis();
   }

   @Override
   public final void render(float delta) {
      Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      // Only the colour buffer is cleared.
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      this.stage.act(delta);
      this.stage.draw();
      ++this.frameCount;
      // loading starts a few frames in so the backdrop is already shown
      if (this.frameCount == 5 && !this.loadStarted) {
         LayoutConfig settings = this.game.settings;
         Assets.loadTextures();
         if (Assets.hasPacksFile()) {
            Assets.reload(OptionsTab.values(), this.game.settings);
         }

         this.loadStarted = true;
      }

      // AssetManager.update does part of the loading on the render thread each call and returns
      // true once every queued asset is loaded.
      if (this.loadStarted && !this.loadDone && Assets.getAssetManager().update()) {
         this.loadDone = true;
      }

      if (this.loadDone && !this.transitioning && TimeUtils.millis() - this.startTime >= this.splashDurationMs) {
         this.transitioning = true;
         Assets.init(this.game.settings);
         // setScreen and dispose are deferred with postRunnable, so the stage is not disposed
         // while its own act() is still running this action.
         this.backdropImage.addAction(Actions.sequence(Actions.fadeOut(1.0F), Actions.run(() -> Gdx.app.postRunnable(() -> {
            this.game.setScreen(new MenuScreen(this.game));
            this.dispose();
         }))));
      }

   }

   @Override
   public final void resize(int width, int height) {
      // Passing true centres the camera, so the fill-parent backdrop stays aligned after a resize.
      this.stage.getViewport().update(width, height, true);
   }

   @Override
   public final void dispose() {
      this.stage.dispose();
      this.backdropTexture.dispose();
   }
}
