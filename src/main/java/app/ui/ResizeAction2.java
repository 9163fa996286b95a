package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Action registered on the Stage via {@code addAction} that detects resize by
 * comparing the stage size against the values from the previous frame and,
 * when they have changed, lays the outfit shop out again for the new size.
 */
public final class ResizeAction2 extends Action {
    private float lastWidth;
    private float lastHeight;
    final Stage stage;
    final OutfitShop screen;

    /**
     * Starts from the current stage size, so no layout runs until the size changes.
     */
    public ResizeAction2(OutfitShop screen, Stage stage) {
        this.screen = screen;
        this.stage = stage;
        this.lastWidth  = stage.getWidth();
        this.lastHeight = stage.getHeight();
    }

@Override
    public final boolean act(float delta) {
        if (screen.host == null) {
            return true; // returning true removes the action from the stage
        }
        float width  = stage.getWidth();
        float height = stage.getHeight();
        if (lastWidth != width || lastHeight != height) {
            lastWidth  = width;
            lastHeight = height;
            OutfitShop shop = screen;
            if (shop.host != null && shop.sheet != null && shop.focusActor != null) {
                float stageWidth = stage.getWidth();
                float stageHeight = stage.getHeight();
                shop.forcedWidth = stageWidth;
                shop.forcedHeight = stageHeight;
                shop.focusActor.setSize(stageWidth, stageHeight);
                float panelScale = LayoutConfig.getUiScale();
                float targetW;
                float targetH;
                if (shop.compact) {
                    targetW = stageWidth * 0.95f / panelScale;
                    targetH = stageHeight * 0.9f / panelScale;
                } else {
                    // Panel is at most 560x510 before scaling
                    targetW = Math.min(560.0f, stageWidth * 0.95f / panelScale);
                    targetH = Math.min(510.0f, stageHeight * 0.95f / panelScale);
                }
                float panelW = Math.round(targetW);
                float panelH = Math.round(targetH);
                shop.sheet.setSize(panelW, panelH);
                shop.sheet.clearActions();
                // Scaling a scene2d group has no visual effect unless transform is enabled.
                shop.sheet.setTransform(true);
                shop.sheet.setScale(panelScale);
                UiHelper.applyFontScale(shop.sheet, panelScale);
                // Centers the scaled panel; for that example x = round((800 - 760.5) / 2) = 20, y
                // = 15.
                shop.sheet.setPosition(
                    Math.round((stageWidth - panelW * panelScale) * 0.5f),
                    Math.round((stageHeight - panelH * panelScale) * 0.5f)
                );
                shop.sheet.invalidateHierarchy();
            }
        }
        // False keeps the action running, so the size is rechecked every frame.
        return false;
    }
}
