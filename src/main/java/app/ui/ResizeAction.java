/*
 * Runs each frame as a scene2d action and lays out a popup's panel again whenever the stage size
 * changes. It keeps the last seen size. On a change it sizes the content to the stage, sizes and
 * scales the panel by LayoutConfig.getUiScale, and centers the scaled panel. act returns true,
 * ending the action, once the popup has no root; otherwise it returns false and keeps running.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;

public final class ResizeAction extends Action {
    final Stage stage;
    final Popup popup;
    private float lastWidth;
    private float lastHeight;

    public ResizeAction(Popup popup, Stage stage) {
      this.popup = popup;
      this.stage = stage;
      // Starting from the current size means the first frame does no relayout.
      this.lastWidth = stage.getWidth();
      this.lastHeight = stage.getHeight();
    }

    @Override
    public final boolean act(float delta) {
      if (this.popup.root == null) {
        return true;
      }

      float currentWidth = this.stage.getWidth();
      float currentHeight = this.stage.getHeight();
      if (this.lastWidth != currentWidth || this.lastHeight != currentHeight) {
        this.lastWidth = currentWidth;
        this.lastHeight = currentHeight;
        Popup target = this.popup;
        Stage stage = this.stage;
        if (target.root != null && target.panel != null && target.content != null) {
          float stageWidth = stage.getWidth();
          float stageHeight = stage.getHeight();
          target.content.setSize(stageWidth, stageHeight);
          float uiScale = LayoutConfig.getUiScale();
          float desiredWidth;
          float desiredHeight;
          if (target.compact) {
            // Compact panels have no size cap; other panels keep the same 560 by 510 cap that show
            // uses.
            desiredWidth = stageWidth * 0.95F / uiScale;
            desiredHeight = stageHeight * 0.9F / uiScale;
          } else {
            desiredWidth = Math.min(560.0F, stageWidth * 0.95F / uiScale);
            desiredHeight = Math.min(510.0F, stageHeight * 0.95F / uiScale);
          }

          int panelWidth = Math.round(desiredWidth);
          int panelHeight = Math.round(desiredHeight);
          target.panel.setSize(panelWidth, panelHeight);
          target.panel.clearActions();
          // Transform must be on for a Table's scale to affect drawing.
          target.panel.setTransform(true);
          target.panel.setScale(uiScale);
          UiHelper.applyFontScale(target.panel, uiScale);
          // Centering uses the scaled size. Example: a 1000 by 800 stage with uiScale 2, not
          // compact, gives a 475 by 380 panel drawn at 950 by 760 and placed at 25, 20.
          int centeredX = Math.round((stageWidth - panelWidth * uiScale) * 0.5F);
          int centeredY = Math.round((stageHeight - panelHeight * uiScale) * 0.5F);
          target.panel.setPosition((float) centeredX, (float) centeredY);
          target.panel.invalidateHierarchy();
        }

        return false;
      } else {
        return false;
      }
    }
  }
