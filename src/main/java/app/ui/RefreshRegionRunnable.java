/*
 * Deferred task that holds eleven integers captured at construction. On run it passes them
 * unchanged to the HUD's applyConfig, then calls setCardButton with fromY.
 */
package app.ui;

final class RefreshRegionRunnable implements Runnable {
    final int fromX, fromY, toX, toY;
    final int startX, startY, endX, endY;
    final int spanX, spanY, steps;
    final World screen;
    RefreshRegionRunnable(World screen,
            int fromX, int fromY, int toX, int toY,
            int startX, int startY, int endX, int endY,
            int spanX, int spanY, int steps) {
        this.screen = screen;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.spanX = spanX;
        this.spanY = spanY;
        this.steps = steps;
    }
    /**
     * applyConfig runs before setCardButton, and both use screen.hud as it is at run time, not
     * when the task was built.
     */
    @Override public final void run() {
        screen.hud.applyConfig(fromX, fromY, toX, toY,
                               startX, startY, endX, endY,
                               spanX, spanY, steps);
        screen.hud.setCardButton(fromY);
    }
}
