/*
 * Copies the crash screen's details to the system clipboard when its button is clicked. A
 * clipboard failure is swallowed, so the crash screen stays up.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

// ==== listeners como classes proprias (sem lambdas) ====

final class CopyClickListener extends ClickListener {
    final CrashScreen screen;

    CopyClickListener(CrashScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        try {
            Gdx.app.getClipboard().setContents(screen.details);
        } catch (Throwable ignore) {
            // sem clipboard, apenas ignora
        }
    }
}
