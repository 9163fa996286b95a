/*
 * Change listener whose only action is PasswordScreen.submit, run on every change event from its
 * widget.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class RefreshViewListener extends ChangeListener {
    final PasswordScreen screen;
    RefreshViewListener(PasswordScreen screen) {
        this.screen = screen;
    }
    @Override
    public final void changed(ChangeEvent event, Actor actor) {
        screen.submit();
    }
}
