package app.ui;

/**
 * Holder of the chat input host (ClientGame.cache). Callers only check it for null.
 */
public final class ChatHost {

    public static ChatHost cache;
}
