/*
 * Runs every frame alongside a popup to keep it on top and to move it when the viewport's world
 * size changes. Each call raises the popup overlay to the top of the stage root and the popup to
 * the top of its parent. The position is recomputed only when the world width or height differs
 * from the last seen values, using the same placement rules as PopupMessage2.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

final class PopupRepositionAction extends Action {
    final Stage stage;
    final Table table;
    final boolean centered;
    private float lastWidth;
    private float lastHeight;

    PopupRepositionAction(Stage stage, Table table, boolean centered) {
        this.stage = stage;
        this.table = table;
        this.centered = centered;
        // Starting from the current size means the first act call does not move the popup.
        this.lastWidth = stage.getViewport().getWorldWidth();
        this.lastHeight = stage.getViewport().getWorldHeight();
    }

    @Override
    public boolean act(float delta) {
        if (PopupMessage2.overlay != null && PopupMessage2.overlay.getStage() != null) {
            PopupMessage2.overlay.toFront();
            PopupMessage2.overlay.setZIndex(PopupMessage2.overlay.getStage().getRoot().getChildren().size - 1);
        }
        // A popup that has already been removed is left alone, though the overlay is still raised.
        if (table.getParent() != null) {
            table.toFront();
            table.setZIndex(table.getParent().getChildren().size - 1);
            float sw = stage.getViewport().getWorldWidth();
            float sh = stage.getViewport().getWorldHeight();
            if (lastWidth != sw || lastHeight != sh) {
                lastWidth = sw;
                lastHeight = sh;
                float cx = World.stageMouseX > 0 ? World.stageMouseX : sw / 2f;
                float w = table.getWidth();
                float h = table.getHeight();
                // The centered flag carries the mobile choice from PopupMessage2, which selects
                // the inset-clamped placement.
                if (centered) {
                    float y = sh * 0.85f - h;
                    float x = cx - w / 2f;
                    x = Math.max(World.leftInset + 10, Math.min(x, World.rightInset - w - 10));
                    table.setPosition(Math.round(x), Math.round(y));
                } else {
                    float x = cx - w / 2f;
                    float y = (sh - h) * 0.8f;
                    table.setPosition(Math.round(x), Math.round(y));
                }
            }
        }
        // Returning false keeps the action running for the popup's whole lifetime.
        return false;
    }
}
