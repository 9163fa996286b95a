/*
 * Single-method callback used to signal a disconnection to its implementer.
 */
package app.ui;

// ===== Disconnect listener =====
public interface DisconnectListener {

    void onDisconnected();

}
