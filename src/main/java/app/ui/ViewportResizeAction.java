/*
 * Never-ending action that checks the stage viewport's world size each frame and calls
 * layoutPanel2 when the size changes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;

final class ViewportResizeAction extends Action {
    final DepotWindow owner;

    ViewportResizeAction(DepotWindow owner) {
        this.owner = owner;
    }

    /**
     * Starting at -1 forces a layout on the first act that finds a valid viewport.
     */
    private float lastWidth = -1f;
    private float lastHeight = -1f;

    @Override
    public final boolean act(float delta) {
        if (owner.stage != null && owner.stage.getViewport() != null) {
            float w = owner.stage.getViewport().getWorldWidth();
            float h = owner.stage.getViewport().getWorldHeight();
            if (lastWidth != w || lastHeight != h) {
                lastWidth = w;
                lastHeight = h;
                owner.layoutPanel2(w, h);
            }
        }
        // Returning false keeps the action attached, so it runs every frame.
        return false;
    }
}
