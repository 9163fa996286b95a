/*
 * A chat panel that changes its layout with stage orientation. In portrait it resets camera and
 * density settings, clears the custom insets, hides the anchor image and uses the base layout. In
 * landscape it derives the camera distance from the height and runs the base layout. Unless custom
 * landscape positions exist, it then places seven slots in a right-hand column once per show, and
 * it sizes the anchor image as a backdrop behind that column. onHide clears the once-per-show
 * flag, so the default column is applied again next time.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.Map;

public final class ResizablePanel extends ChatPanel implements DesktopLayout {
    public ResizablePanel(World world, Stage stage, ClientGame game, ChatState assetStore, LayoutConfig layoutConfig, Map map, PlayerSprite chatLog) {
        super(world, stage, game, assetStore, layoutConfig, map, chatLog);
        laidOut = false;
        resizing = false;
        // The world is sized to the stage in whole units, truncating any fraction.
        world.resize((int) stage.getWidth(), (int) stage.getHeight());
    }

    @Override
    public final void onHide() {
        laidOut = false;
        super.onHide();
    }

    public final float getSpacing() {
        // Column width (three tiles plus 4) plus 8; tile size 32 at scale 1 gives 96 + 4 + 8 =
        // 108.
        return (3.0F * (config.tileSize * config.densityScale)) + 4.0F + 8.0F;
    }

    @Override
    protected final void layoutPanel(float f, float f1) {
        // ignore re-entrant calls while a layout pass is running
        if (resizing) return;
        resizing = true;
        // A width of at least the height counts as landscape, so a square stage takes the
        // landscape branch.
        boolean flag = f >= f1;
        try {
            // portrait: default layout without the side panel
            if (!flag) {
                config.cameraDistance = 8.0F;
                config.minDensity = 1.0F;
                customLeftInset = null;
                customButtonsX = null;
                customTextX = null;
                if (anchorImage != null)
                    anchorImage.setVisible(false);
                super.layoutPanel(f, f1);
                return;
            }
            // For height 720, (720 − 61.6) / 11.7 ≈ 56.27, giving a camera distance of 720 / 56.27
            // ≈ 12.8; the result never drops below 8.
            float f3 = ((f1 - 8.0F - 13.6F) - 40F) / 11.7F;
            float f2 = f1 / f3;
            config.cameraDistance = Math.max(8F, f2);
            config.minDensity = 0.5F;
            super.layoutPanel(f, f1);
            // The column measurements are read from config after the base layout has run with the
            // new camera settings.
            float f4 = config.tileSize * config.densityScale;
            // f5 is the column width (three tiles plus 4), and f6 is its left edge, 4 in from the
            // right side of the stage.
            float f5 = (3F * f4) + 4F;
            float f6 = (f - 4F) - f5;
            // default slot positions stacked in a column on the right edge
            if (!laidOut && !config.customUiLandscape) {
                float af[] = new float[7];
                float af1[] = new float[7];
                // Slot 2 sits at the left edge, centred vertically. Slots 4, then 5 and 6, then 3,
                // 1 and 0 stack upward from the bottom of the right column, with 10 between rows.
                af[2] = 4F;
                af1[2] = (f1 - f5) / 2.0F;
                af[4] = f6;
                af1[4] = 4F;
                float f7 = 4F + (f5 + 10F);
                // Centres the pair of slots 5 and 6, each a tile wide with a 5 gap between them,
                // within the column width.
                float f8 = (f5 - ((2F * f4) + 5F)) / 2.0F;
                af[5] = f6 + f8;
                af1[5] = f7;
                af[6] = (f6 + f8) + f4 + 5F;
                af1[6] = f7;
                float f9 = f7 + (f4 + 10F);
                af[3] = f6;
                af1[3] = f9;
                float f10 = f9 + (f5 + 10F);
                float f11 = (2F * f4) + 2.0F;
                af[1] = f6;
                af1[1] = f10;
                float f12 = f10 + (f11 + 10F);
                // Slot 0 is offset by half of 10% of the column width, centring a row 0.9 columns
                // wide.
                af[0] = f6 + (f5 - (0.9F * f5)) / 2.0F;
                af1[0] = f12;
                restoreSlots(af, af1);
                // Layout runs again after restoreSlots, so the new positions apply in this same
                // pass.
                super.layoutPanel(f, f1);
                laidOut = true;
            }
            customLeftInset = 4F;
            customButtonsX = 4F + (0.3F * f4);
            customTextX = 4F;
            hideEdges();
            if (anchorImage != null) {
                // f13 adds the heights of the column's rows and their 10-unit gaps up to a top row
                // of 0.9 column widths. The image is grown by 10 on each side, starts 10 left of
                // the column and sits at y −6.
                float f13 = f5 + 10F + f4 + 10F + f5 + 10F + ((2F * f4) + 2.0F) + 10F + f5 * 0.9F;
                anchorImage.setVisible(true);
                anchorImage.setPosition(f6 - 10F, -6F);
                anchorImage.setSize(f5 + (10F * 2.0F), f13 + (10F * 2.0F));
                // toBack keeps the image drawn behind its sibling actors.
                anchorImage.toBack();
                return;
            }
        } finally {
            // Clears the guard on every exit, including the early returns and any exception, so
            // later layout calls are not blocked.
            resizing = false;
        }
    }

    /**
     * True once the default landscape column has been applied since the last hide.
     */
    private boolean laidOut;
    private boolean resizing;
}
