/*
 * Leaves edit mode and copies the panel's slot positions and selection flags into the layout
 * config. They go into the landscape set if owner.lastWide is true and into the portrait set
 * otherwise. It then saves the settings, shows a translated confirmation and lays the panel out
 * again.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class SaveLayoutClickListener extends ClickListener {
    SaveLayoutClickListener(ChatPanel layoutEditable, LayoutConfig layoutConfig, ChatState assetStore, Stage stage) {
        super();
        owner = layoutEditable;
        layout = layoutConfig;
        notifier = assetStore;
        this.stage = stage;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        owner.editMode = false;
        if (owner.lastWide) {
            // Clones give the config its own arrays, so later edits in the panel do not change the
            // stored layout until the next save.
            layout.customUiPosXLandscape = owner.slotX.clone();
            layout.customUiPosYLandscape = owner.slotY.clone();
            layout.customUiHiddenLandscape = owner.slotSelected.clone();
            // customUiLandscape is the flag ResizablePanel checks before applying its default slot
            // column.
            layout.customUiLandscape = true;
        } else {
            layout.customUiPosX = owner.slotX.clone();
            layout.customUiPosY = owner.slotY.clone();
            layout.customUiHidden = owner.slotSelected.clone();
            layout.customUi = true;
        }
        // The config is saved before the message and the relayout, so both run with the new layout
        // stored.
        ConfigManager.saveSettings(layout);
        notifier.showMessage(Assets.translate(layout.language, "id_msg_layout_saved"));
        owner.layoutPanel(stage.getWidth(), stage.getHeight());
    }

    LayoutConfig layout;
    ChatState notifier;
    ChatPanel owner;
    Stage stage;
}
