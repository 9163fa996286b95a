package app.ui;

/** Implementação padrão que ignora tudo. */
final class NoOpCrashHooks implements CrashHooks {
    /**
     * Stateless, so one shared instance serves every caller.
     */
    @Override public void updatePlaying(String message, int level) {}
    @Override public void onStart() {}
    @Override public void onExit() {}
}
