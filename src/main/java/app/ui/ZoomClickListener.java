/*
 * Each click cycles the map radius through 60, 40 and 25: a radius of 25 or less jumps to 60, one
 * up to 40 drops to 25, and anything larger drops to 40.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Alterna nível de zoom do mapa. */
final class ZoomClickListener extends ClickListener {
    final DepotWindow window;
    ZoomClickListener(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){
        // Clamping into 5..60 and the ordering checks below leave 25, 40 and 60 unchanged.
        int near = MathUtils.clamp(25, 5, 60);
        int mid  = MathUtils.clamp(40, 5, 60);
        int far  = MathUtils.clamp(60, 5, 60);
        if (mid < near) mid = near;
        if (far < mid)  far = mid;
        int next;
        if (window.radius <= near) next = far; else if (window.radius <= mid) next = near; else next = mid;
        window.setRadius(next);
    }
}
