/*
 * Timer task that schedules, on the render thread, display of the cancel overlay over the stage of
 * the current World screen. Other screens, and a World with a null stage, are left untouched, and
 * every firing posts the call.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;

final class StageRefreshTask extends Timer.Task {
    final ChatState owner;

    StageRefreshTask(final ChatState cs) {
        super();
        owner = cs;
    }

    @Override
    public final void run() {
        Gdx.app.postRunnable(() -> {
            Screen current = owner.game.getScreen();
            Stage stage = current instanceof World ? ((World) current).stage : null;
            if (stage != null) {
                CancelOverlay.showCancelOverlay(owner.game, stage, false);
            }
        });
    }
}
