/*
 * On click, plays sound 3 through AudioManager and then asks the owning DepotWindow to hide its
 * minimap.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Ação: toca som e fecha o minimapa. */
final class ActionClickListener3 extends ClickListener {
    final DepotWindow window;
    ActionClickListener3(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){ AudioManager.playSound(3); window.hideMinimap(); }
}
