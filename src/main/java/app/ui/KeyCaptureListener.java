package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Input-capture listener armed by clicking a row in the Controls dialog.
 *
 * <p>Runs in the stage's <em>capture</em> phase, so it intercepts every
 * {@code keyDown} before it reaches the dialogs and buttons listening with the
 * default (target/bubble) phase. On the next key press it binds that key to
 * {@link #action}, persists the change, and rebuilds the controls menu via
 * {@link OptionsMenus#showControls}; Escape cancels without rebinding.
 */
final class KeyCaptureListener extends InputListener {

    /** The stage the listener is registered on. */
    final Stage      stage;
    /** The running game (used for settings persistence). */
    final ClientGame   game;
    /** Close callback handed on to the rebuilt Controls dialog. */
    final Runnable   onDone;
    /** The action whose key is being rebound. */
    final KeyAction  action;

    /**
     * Creates the capture listener for one action.
     *
     * @param stage  the stage the listener is registered on
     * @param game   the running game
     * @param onDone close callback handed on to the rebuilt Controls dialog
     * @param action the action whose key is being rebound
     */
    KeyCaptureListener(Stage stage, ClientGame game, Runnable onDone, KeyAction action) {
        // The stage, game and onDone are kept so the rebuild can reuse the same dialog parameters
        // and close callback.
        this.stage  = stage;
        this.game   = game;
        this.onDone = onDone;
        this.action = action;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Stopped here, so the key reaches neither the dialog nor the screen under it.
        event.stop();
        // Escape is never bound. It always cancels and leaves the existing binding as it was.
        if (keycode == Input.Keys.ESCAPE) {
            // Cancel
            OptionsMenus.clearRebind(stage);
            OptionsMenus.showControls(game, stage, onDone);
            return true;
        }
        // Any other keycode is accepted as is, including one already bound to another action.
        KeyBindings.setKey(action, keycode);
        ConfigManager.saveSettings(game.settings);
        // Removes this listener from the stage before the rebuild, so the next key press goes to
        // the menu again.
        OptionsMenus.clearRebind(stage);
        OptionsMenus.showControls(game, stage, onDone);
        // Returning true marks the key event as handled.
        return true;
    }

}
