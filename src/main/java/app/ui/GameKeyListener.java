/*
 * Keyboard handler. While the window is shown, A or Left and D or Right turn pages. Escape or the
 * back key is always consumed, either by the owner's back handling or by a logout confirmation.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class GameKeyListener extends InputListener {
    final DepotWindow owner;

    GameKeyListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        if (owner.isShown()) {
            if (keycode == Keys.A || keycode == Keys.LEFT) {
                owner.prevPage();
                return true;
            }
            if (keycode == Keys.D || keycode == Keys.RIGHT) {
                owner.nextPage();
                return true;
            }
        }
        if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
            // When handleBack returns true, the press ends there; otherwise the logout
            // confirmation opens.
            if (owner.handleBack()) return true;
            owner.confirmLogout();
            return true;
        }
        return false;
    }
}
