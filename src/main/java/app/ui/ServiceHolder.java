/*
 * Lazily builds one LoginClient and one ChatState from the shared settings and game, caching each
 * on first request. Both getters lock the holder, and getChatState gets the login client first,
 * creating it if needed.
 */
package app.ui;

/** Lazy container for shared services. */
public final class ServiceHolder {

    private final LayoutConfig settings;
    private final ClientGame game;

    private LoginClient loginClient;
    private ChatState chatState;

    public ServiceHolder(LayoutConfig settings, ClientGame game) {
        this.settings = settings;
        this.game = game;
    }

    public synchronized LoginClient getLoginClient() {
        if (loginClient == null) {
            loginClient = new LoginClient(settings, game);
        }
        return loginClient;
    }

    public synchronized ChatState getChatState() {
        if (chatState == null) {
            chatState = new ChatState(settings, game, getLoginClient());
        }
        return chatState;
    }

}
