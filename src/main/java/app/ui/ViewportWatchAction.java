/*
 * Never-ending action that compares the viewport's world size each frame with the last size seen,
 * and calls layoutPanel3 when either dimension changes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;

final class ViewportWatchAction extends Action {
    final DepotWindow owner;

    ViewportWatchAction(DepotWindow owner) {
        this.owner = owner;
        // Seeding from the current size means no layout runs until the size changes; the stage and
        // viewport must exist at construction and on every act.
        lastWidth = owner.stage.getViewport().getWorldWidth();
        lastHeight = owner.stage.getViewport().getWorldHeight();
    }

    private float lastWidth;
    private float lastHeight;

    @Override
    public final boolean act(float delta) {
        float w = owner.stage.getViewport().getWorldWidth();
        float h = owner.stage.getViewport().getWorldHeight();
        if (lastWidth != w || lastHeight != h) {
            lastWidth = w;
            lastHeight = h;
            owner.layoutPanel3(w, h);
        }
        return false;
    }
}
