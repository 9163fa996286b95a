/*
 * Handles the reply of the version check. The body is trimmed and parsed as an integer. When it is
 * greater than settings.clientVersion, a highlighted download button wired to
 * UpdateDownloadListener is added as a new row of the left column. A body that is not a number and
 * a failed connection are only logged; cancellation does nothing.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

final class UpdateCheckListener implements Net.HttpResponseListener {
   final MenuScreen list;

   UpdateCheckListener(MenuScreen list) {
      this.list = list;
   }

   @Override
   public final void handleHttpResponse(Net.HttpResponse response) {
      String body = response.getResultAsString().trim();

      try {
         int serverVersion = Integer.parseInt(body);
         if (serverVersion > this.list.game.settings.clientVersion) {
            // libGDX may call HTTP listeners off the render thread, so the actors are added in a
            // posted runnable on the render thread.
            Gdx.app.postRunnable(() -> {
               String language = this.list.game.settings.language;
               String label;
               // If there is no translation for the language, the English text is used.
               if ((label = Assets.translate(language, "id_update_available")) == null) {
                  label = "New Update Available! Click to Download";
               }

               TextButton button = MenuScreen.createTextButton(label);
               button.setColor(1.0F, 0.8F, 0.2F, 1.0F);
               button.addListener(new UpdateDownloadListener(this.list, button, language));
               this.list.leftColumn.row();
               // row() starts a new table row, so the button sits below the existing column
               // content and stretches to its width.
               this.list.leftColumn.add(button).growX().height(this.list.rowHeight).padTop(10.0F);
            });
         }
      } catch (NumberFormatException e) {
         Gdx.app.error("Update", "Error reading server version.", e);
      }

   }

   @Override
   public final void failed(Throwable t) {
      Gdx.app.error("Update", "Failed to connect to update server.", t);
   }

   @Override
   public final void cancelled() {
   }
}
