/*
 * Exits the application when the crash screen's Close button is clicked, swallowing any failure
 * from the exit call.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ExitClickListener extends ClickListener {
    final CrashScreen screen;

    ExitClickListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        try {
            Gdx.app.exit();
        } catch (Throwable ignore) {
        }
    }
}
