/*
 * Handles a press of the overlay's Cancel button: hides the overlay, closes the login client and
 * logs out of chat when each exists, then returns to the menu screen.
 */
package app.ui;

// ──────────────────────────────────────────────────────────────────────
// Cancel button click listener
// ──────────────────────────────────────────────────────────────────────
final class CancelClickListener extends com.badlogic.gdx.scenes.scene2d.utils.ClickListener {

    final ClientGame game;

    CancelClickListener(final ClientGame g) {
        game = g;
    }

    @Override
    public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
        CancelOverlay.hideOverlay();
        // Any Throwable from closing or logout is swallowed, so the switch to MenuScreen always
        // happens.
        try {
            if (game.network != null) {
                if (game.network.getLoginClient() != null) {
                    game.network.getLoginClient().close();
                }
                if (game.network.getChatState() != null) {
                    game.network.getChatState().logout();
                }
            }
        } catch (Throwable ignore) {}
        game.setScreen(new MenuScreen(game));
    }

}   // end of class CancelClickListener
