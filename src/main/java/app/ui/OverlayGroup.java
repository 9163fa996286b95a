package app.ui;

// ──────────────────────────────────────────────────────────────────────
// Root group of the cancel overlay; re-lays out the overlay when resized
// ──────────────────────────────────────────────────────────────────────
final class OverlayGroup extends com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup {

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        CancelOverlay.layoutOverlay(getWidth(), getHeight());
    }

}   // end of class OverlayGroup
