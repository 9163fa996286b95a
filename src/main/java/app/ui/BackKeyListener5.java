package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Escape/Back key: closes the open panel, or leaves the shop. */
public final class BackKeyListener5 extends InputListener {
    final OutfitShop screen;
    final OutfitPanel panel;

    public BackKeyListener5(OutfitShop screen, OutfitPanel panel) {
        this.screen = screen;
        this.panel = panel;
    }

@Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Any key other than Escape and Back is left for other listeners.
        if (keycode != Keys.ESCAPE && keycode != Keys.BACK) {
            return false;
        }
        if (panel.dialogTable.isVisible()) {
            OutfitShop.resetToMain(panel);
        } else {
            screen.requestLeave();
        }
        return true;
    }
}
