/*
 * Timer task that, when the owning ChatState's pending flag is set, clears the flag and posts to
 * the render thread a call that locks the camera of the current World screen.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Timer;

final class ScreenResumeTask extends Timer.Task {
    final ChatState owner;

    ScreenResumeTask(final ChatState cs) {
        super();
        owner = cs;
    }

    @Override
    public final void run() {
        if (owner.pending) {
            owner.pending = false;
            Gdx.app.postRunnable(() -> {
                Screen current = owner.game.getScreen();
                if (current instanceof World) {
                    ((World) current).setCameraLocked(true);
                }
            });
        }
    }
}
