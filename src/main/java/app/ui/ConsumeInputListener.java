/*
 * Returns true for touch-down and scroll, so scene2d marks both events handled and the stage
 * reports them consumed; a handled touch-down also receives that pointer's later drag and
 * touch-up.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Consome eventos de toque e rolagem. */
final class ConsumeInputListener extends InputListener {
    final DepotWindow window;
    ConsumeInputListener(DepotWindow w){ this.window=w; }
    @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){ return true; }
    @Override public boolean scrolled(InputEvent event, float x, float y, float amountX, float amountY){ return true; }
}
