/*
 * Action-menu click handler that hides the menu, then opens a private chat addressed to the
 * clicked unit's name.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ShowUnitListener extends ClickListener {
    final BattleUnitView unit;
    final World screen;
    ShowUnitListener(World screen, BattleUnitView unit) {
        this.screen = screen;
        this.unit = unit;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.hideActionMenu();
        // postRunnable defers opening the chat to the render thread's next frame instead of doing
        // it inside click handling.
        Gdx.app.postRunnable(() -> screen.hud.openPrivateChat(unit.name));
    }
}
