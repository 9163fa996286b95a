/*
 * Steps the panel's tab index through 0, 1, 2 and back to 0 on each click, then lays the panel out
 * again at the stage size.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class CycleClickListener extends ClickListener {
    CycleClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        owner.tabIndex = (owner.tabIndex + 1) % 3;
        // Layout is skipped while the panel has no stage, because both dimensions are read from
        // it.
        if (owner.stage != null) owner.layoutPanel(owner.stage.getWidth(), owner.stage.getHeight());
    }

    ChatPanel owner;
}
