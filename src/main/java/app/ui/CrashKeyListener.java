/*
 * Handles keys on the crash screen: Ctrl+C copies the details to the clipboard and Escape exits
 * the app, with failures from either swallowed.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class CrashKeyListener extends ClickListener {
    final CrashScreen screen;

    CrashKeyListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Only the two Control keys count as the modifier, read from live key state when the event
        // arrives.
        boolean ctrlOrCmd =
            Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);

        // Ctrl+C copia os detalhes
        if (ctrlOrCmd && keycode == Input.Keys.C) {
            try {
                Gdx.app.getClipboard().setContents(screen.details);
            } catch (Throwable ignore) {}
            return true;
        }

        // Esc sair
        if (keycode == Input.Keys.ESCAPE) {
            try {
                Gdx.app.exit();
            } catch (Throwable ignore) {}
            return true;
        }

        // Returning true marks Ctrl+C and Escape as handled; any other key returns false and is
        // passed on.
        return false;
    }
}
