package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** 
 * Generic click helper. This version checks whether the user
 * actually moved the finger (drag) before triggering the callback. If a real
 * drag occurred, the click is ignored to avoid accidental selections after
 * dragging the panel.
 */
final class TapClickListener extends ClickListener {
    final OutfitShop screen;
    final Runnable onTap;

    private float startX, startY;
    private boolean dragged = false;

    TapClickListener(OutfitShop screen, Runnable runnable) {
        this.screen = screen;
        this.onTap = runnable;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Reset per press, so a drag on one touch never blocks the next tap.
        dragged = false;
        // Stage coordinates stay fixed while the panel moves, unlike local x and y.
        startX = event.getStageX();
        startY = event.getStageY();
        // super must run so ClickListener tracks the press and still calls clicked.
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public final void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (dragged) return;
        float dx = Math.abs(event.getStageX() - startX);
        float dy = Math.abs(event.getStageY() - startY);
        // If moved more than 10 px in stage coordinates, treat as dragged
        if (dx > 10 || dy > 10) dragged = true;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (dragged) return;
        if (onTap != null) onTap.run();
    }
}
