/*
 * Keeps a shown popup on top and re-places it when the viewport size changes. On each frame, act
 * moves PopupHelper's overlay and the popup to the end of their parents' child lists so they draw
 * last. Only when the world width or height differs from the last seen values does it recompute
 * the popup position, using the same rules showPopup uses when it creates the popup.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

final class PopupFollowAction extends Action {

    final Stage stage;
    final Table popupTable;
    final boolean compactLayout;
    /**
     * Seeded from the viewport in the constructor, so the first act does not move the popup away
     * from the spot showPopup chose.
     */
    private float lastWorldWidth;
    private float lastWorldHeight;

    PopupFollowAction(Stage stage, Table popupTable, boolean compactLayout) {
        this.stage = stage;
        this.popupTable = popupTable;
        this.compactLayout = compactLayout;
        this.lastWorldWidth = stage.getViewport().getWorldWidth();
        this.lastWorldHeight = stage.getViewport().getWorldHeight();
    }

    @Override
    public final boolean act(float delta) {
        if (PopupHelper.overlay != null && PopupHelper.overlay.getStage() != null) {
            PopupHelper.overlay.toFront();
            PopupHelper.overlay.setZIndex(PopupHelper.overlay.getStage().getRoot().getChildren().size - 1);
        }
        if (popupTable.getParent() != null) {
            popupTable.toFront();
            popupTable.setZIndex(popupTable.getParent().getChildren().size - 1);
            float sw = stage.getViewport().getWorldWidth();
            float sh = stage.getViewport().getWorldHeight();
            if (lastWorldWidth != sw || lastWorldHeight != sh) {
                lastWorldWidth = sw;
                lastWorldHeight = sh;
                // A mouse x of 0 or below counts as unknown and falls back to the screen centre.
                float cx = World.stageMouseX > 0 ? World.stageMouseX : sw / 2f;
                float pw = popupTable.getWidth();
                float ph = popupTable.getHeight();
                if (compactLayout) {
                    float px = cx - pw / 2f;
                    float minX = World.leftInset + 10f;
                    float maxX = World.rightInset - pw - 10f;
                    px = Math.max(minX, Math.min(px, maxX));
                    // Landscape sits low and portrait sits mid-screen; e.g. sh 480 and ph 100 in
                    // landscape give 480*0.16-50 = 26.8, rounded to 27.
                    float anchorY = sw >= sh ? 0.16f : 0.5f;
                    float py = sh * anchorY - ph / 2f;
                    // Keep above bottom edge
                    if (py < 10f) py = 10f;
                    popupTable.setPosition(Math.round(px), Math.round(py));
                } else {
                    float px = cx - pw / 2f;
                    float py = (sh - ph) / 2f - 90f;
                    popupTable.setPosition(Math.round(px), Math.round(py));
                }
            }
        }
        // Never reports completion; PopupHelper wraps this in a forever action, and the popup's
        // fade sequence is what removes the popup.
        return false;
    }
}
