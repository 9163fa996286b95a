package app.ui;

/**
 * Listener for progress, status, error and message events.
 */
public interface SpriteListener {
    /**
     * Progress, status, error and plain-message callbacks. Integer arguments are values or codes.
     */
    void onProgress(float p);
    void onStatusChanged(int v, String s);
    void onErrorReported(int c, String m);
    void onMessage(String m);
}
