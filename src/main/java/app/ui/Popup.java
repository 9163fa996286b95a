/*
 * Shows a centered window over the whole stage with three parts: a header holding a back button
 * and a title, a scrolling text area, and a scrolling list of choice rows. show must run first
 * because it creates root, panel and listTable. setOptions then fills the list and reports a click
 * to onChoose as the option's index plus 1, or as 0 for the farewell row it appends. close slides
 * the panel out, removes everything and calls onDismissed, while goBack runs onBack.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Popup {
    /**
     * show sets this field. close clears it only if it still points to the closing popup, so
     * closing an older popup leaves a newer one in place.
     */
    public static Popup current;
    private final Runnable onDismissed;
    private final Runnable onBack;
    private final Consumer onChoose;
    public Group root;
    public Table panel;
    public Actor content;
    /**
     * In compact mode, option rows lose their side padding and use a density-scaled height, and
     * ResizeAction sizes the panel without its usual caps.
     */
    public boolean compact = false;
    public final LayoutConfig context;
    public Label titleLabel;
    public Table footerTable;
    public Table listTable;
    public float iconScale = 1.0F;
    public static Texture backgroundTexture;

    public Popup(LayoutConfig context, Runnable onBack, Consumer onChoose, Runnable onDismissed) {
      this.context = context;
      this.onBack = onBack;
      this.onChoose = onChoose;
      this.onDismissed = onDismissed;
    }

  public final void close() {
    if (this.root == null) {
      return;
    }

    if (current == this) {
      current = null;
    }

    // The stage is read now because the root loses its stage once removed, and cleanup still needs
    // the stage to move keyboard focus.
    Stage stage = this.root.getStage();
    Stage localStage = stage;

    try {
      if (this.panel != null) {
        float moveDuration = 0.2F;
        float originalY = this.panel.getY();
        // The panel slides left until its right edge reaches x 0, taking 0.2 seconds and keeping
        // its y position. Cleanup runs only after the move ends.
        float targetX = -this.panel.getWidth();

        this.panel.addAction(Actions.sequence(
            Actions.moveTo(targetX, originalY, moveDuration, Interpolation.smooth),
            Actions.run(() -> {
              if (this.root != null) {
                this.root.remove();
              }
              if (localStage != null) {
                // Focus returns to the stage root so keys stop reaching the removed popup's
                // listener.
                localStage.setKeyboardFocus(localStage.getRoot());
              }
              this.root = null;
              this.panel = null;
              this.content = null;
              if (this.onDismissed != null) {
                // Any exception from onDismissed is dropped here and does not reach the caller.
                try {
                  this.onDismissed.run();
                } catch (Throwable ignored) {
                }
              }
            })));
      } else {
        this.root.remove();
        if (localStage != null) {
          localStage.setKeyboardFocus(localStage.getRoot());
        }
        this.root = null;
        this.panel = null;
        this.content = null;
        if (this.onDismissed != null) {
          try {
            this.onDismissed.run();
          } catch (Throwable ignored) {
          }
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Builds the window on the stage: the back button, the title, the text and the option list that
   * setOptions fills. Escape and Back run the back callback, as the back button does.
   */
  public final void show(Stage stage, String title, String text) {
    current = this;
    float width = stage.getWidth();
    float height = stage.getHeight();
    float rowHeight = this.context.tileSizeBase;
    root = new Group();
    root.setSize(width, height);
    root.addListener(new PopupBackKeyListener(this));
    stage.addActor(root);
    panel = new Table();
    panel.top();
    panel.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
    panel.pad(10.0F);
    Table header = new Table();
    header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
    ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
    backStyle.imageUp = new TextureRegionDrawable(Dialogs.asRegion(Assets.backButtonIdle));
    backStyle.imageDown = new TextureRegionDrawable(Dialogs.asRegion(Assets.backButtonActive));
    ImageButton backButton = new ImageButton(backStyle);
    backButton.getImage().setScaling(Scaling.fit);
    backButton.addListener(new ActionClickListener4(this));
    // The back button cell is 0.72 row heights wide; for example, rowHeight 60 gives a 43.2 by 60
    // cell.
    header.add(backButton).size(rowHeight * 0.72F, rowHeight).left();
    titleLabel = createLabel(title);
    header.add(titleLabel).expand().fill().center().minWidth(0.0F);
    // An empty cell of the same size on the right balances the back button, so the title stays in
    // the middle.
    header.add().size(rowHeight * 0.72F, rowHeight).right();
    ScrollPane textPane = new ScrollPane(createLabel(text));
    textPane.setScrollingDisabled(true, false);
    content = textPane;
    listTable = new Table();
    listTable.top();
    panel.add(header).growX().minHeight(rowHeight).row();
    // The text pane's height comes from DialogHeightValue with rowHeight as the offset; the list
    // pane below grows into the remaining space.
    panel.add(content).growX().height(new DialogHeightValue(this, rowHeight)).pad(6.0F).row();
    ScrollPane listPane = new ScrollPane(listTable);
    listPane.setScrollingDisabled(true, false);
    panel.add(listPane).grow().row();
    // The panel is 95 percent of the stage, capped at 560 by 510. Example: a 400 by 800 stage
    // gives a 380 by 510 panel placed at x 10, y 145.
    float w = Math.round(Math.min(560.0F, width * 0.95F));
    float h = Math.round(Math.min(510.0F, height * 0.95F));
    panel.setSize(w, h);
    root.addActor(panel);
    panel.setPosition(Math.round((width - w) * 0.5F), Math.round((height - h) * 0.5F));
    // Keyboard focus on root lets PopupBackKeyListener receive Escape and Back.
    stage.setKeyboardFocus(root);
  }

  /**
   * Any exception from onBack is dropped so it does not reach the caller.
   */
  final void goBack() {
    if (this.onBack != null) {
      try {
        this.onBack.run();
      } catch (Throwable ignored) {
      }
    }
  }

    public final void setOptions(List options) {
      // Clearing first makes each call replace the rows instead of adding to them.
      this.listTable.clearChildren();
      this.listTable.defaults().growX().padBottom(this.compact ? 2.0F : 0.0F);
      // A null list is treated as empty, which leaves only the farewell row.
      if (options == null) {
        options = new ArrayList<>();
      }

      int i = 0;

      for (int n = options.size(); i < n; ++i) {
        // Declared inside the loop so each row's callback keeps its own id: the first option
        // reports 1, the third reports 3, and 0 stays free for the farewell row.
        int actionId = i + 1;
        // Each element is cast to String, so a non-string element throws a ClassCastException.
        Table optionRow = this.createOptionRow((String) options.get(i), () -> {
          if (this.onChoose != null) {
            try {
              this.onChoose.accept(actionId);
            } catch (Throwable ignored) {
            }
          }
        });
        this.listTable.add(optionRow).row();
      }

      // The farewell row is always added last; its text is looked up by the context language and
      // the key id_npc_farewell.
      Table farewellRow = this.createOptionRow(Assets.translate(this.context.language, "id_npc_farewell"), () -> {
        if (this.onChoose != null) {
          try {
            this.onChoose.accept(0);
          } catch (Throwable ignored) {
          }
        }
      });
      this.listTable.add(farewellRow).row();
      this.listTable.invalidateHierarchy();
    }

  public static Label createLabel(String text) {
    Label label = UiHelper.createLabel(text != null ? text : "", Color.WHITE, true, 1);
    label.setFontScale(1.0F);
    return label;
  }

    private Table createOptionRow(String text, Runnable onClick) {
      float horizontalPad = this.compact ? 0.0F : 8.0F;
      // Compact rows use tileSize scaled by densityScale as their minimum height; other rows use
      // tileSizeBase. Example: tileSize 48 and densityScale 0.75 give 36.
      float baseSize = this.context.tileSize * (this.compact ? this.context.densityScale : 1.0F);
      float minHeight = this.compact ? baseSize : this.context.tileSizeBase;
      Table row = new Table();
      row.setBackground(new NinePatchDrawable(Assets.listItemIdle));
      row.setTouchable(Touchable.enabled);
      row.pad(0.0F, horizontalPad, 0.0F, horizontalPad);
      
      Label textLabel = UiHelper.createLabel(text != null ? text : "", Color.WHITE, true, 1);
      textLabel.setFontScale(1.0F);
      row.add(textLabel).expandX().fillX().center().minHeight(minHeight);
      
      if (Assets.listItemArrow != null) {
        Image arrowImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrow)));
        arrowImage.setScaling(Scaling.fit);
        // Compact arrows scale by iconScale times 1.5; with iconScale 1 that gives 13.5 by 34.5
        // with 16 right padding. Otherwise the arrow is 9 by 23 with 4 right padding.
        float arrowScaleMultiplier = this.compact ? this.iconScale * 1.5F : 1.0F;
        float arrowW = 9.0F * arrowScaleMultiplier;
        float arrowH = 23.0F * arrowScaleMultiplier;
        float arrowRightPad = this.compact ? 16.0F : 4.0F;
        row.add(arrowImage).size(arrowW, arrowH).padRight(arrowRightPad).padLeft(8.0F).right();
      }
      
      row.addListener(new TableTouchListener(this, row, onClick));
      row.pack();
      return row;
    }
  }
