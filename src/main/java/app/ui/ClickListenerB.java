/*
 * Click listener that asks its owning chat panel to show its menu; the event and click coordinates
 * are not used.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ClickListenerB extends ClickListener {
    ClickListenerB(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        owner.showMenu();
    }

    ChatPanel owner;
}
