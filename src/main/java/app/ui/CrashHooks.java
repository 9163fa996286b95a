/*
 * Callbacks for start, exit and play status; NO_OP ignores all three.
 */
package app.ui;

public interface CrashHooks {
    // no-op padrão
    CrashHooks NO_OP = new NoOpCrashHooks();

    void updatePlaying(String message, int level);

    void onStart();

    void onExit();
}
