/*
 * Runs every frame on a popup panel, alongside its fade sequence. It keeps the shared overlay as
 * the stage's top child and the panel as the overlay's top child, and moves the panel when the
 * viewport's world size changes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

// Keeps the overlay and popup on top and re-centers the popup when the world size changes
final class PopupFollowAction2 extends Action {
    /**
     * centered receives the mobile flag from Dialogs2 and picks between the two placements. The
     * last size starts as the size at creation, so nothing moves until the size actually changes.
     */
    final Stage stage; final Table table; final boolean centered; private float lastWorldWidth; private float lastWorldHeight;
    PopupFollowAction2(Stage stage, Table table, boolean centered) {
        this.stage = stage; this.table = table; this.centered = centered;
        this.lastWorldWidth = stage.getViewport().getWorldWidth();
        this.lastWorldHeight = stage.getViewport().getWorldHeight();
    }
    @Override public boolean act(float delta) {
        // Keep overlay above everything
        if (Dialogs2.overlay != null && Dialogs2.overlay.getStage() != null) {
            Dialogs2.overlay.toFront();
            Dialogs2.overlay.setZIndex(Dialogs2.overlay.getStage().getRoot().getChildren().size - 1);
        }
        // Bring popup actor above others within the same layer (sanity)
        if (table.getParent() != null) {
            table.toFront();
            table.setZIndex(table.getParent().getChildren().size - 1);
            float width = stage.getViewport().getWorldWidth();
            float height = stage.getViewport().getWorldHeight();
            // If world bounds changed, recenter the popup once
            if (lastWorldWidth != width || lastWorldHeight != height) {
                lastWorldWidth = width; lastWorldHeight = height;
                float centerX = (World.stageMouseX > 0f) ? World.stageMouseX : width / 2f;
                float popupWidth = table.getWidth();
                float popupHeight = table.getHeight();
                if (centered) {
                    float px = Math.max(World.leftInset + 10f, Math.min(centerX - popupWidth / 2f, World.rightInset - popupWidth - 10f));
                    float py = (height - popupHeight) / 2f;
                    table.setPosition(Math.round(px), Math.round(py));
                } else {
                    float px = centerX - popupWidth / 2f;
                    float py = (height - popupHeight) * 0.4f;
                    table.setPosition(Math.round(px), Math.round(py));
                }
            }
        }
        // Returning false means the action never reports completion; it stops only when the
        // panel's actions are cleared or the panel no longer acts.
        return false;
    }
}
