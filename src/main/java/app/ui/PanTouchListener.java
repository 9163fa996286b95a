/*
 * Pans the map while the left button drags, recentres on the configured position on a middle
 * press, and treats a left press released without moving as a cell selection. The window holds the
 * shared state: hovering marks an active press, dirty marks a press still eligible as a click, and
 * logOffsetX/Y hold the drag anchor.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Listener de pan/seleção no mapa. */
final class PanTouchListener extends InputListener {
    final DepotWindow window;
    PanTouchListener(DepotWindow w){ this.window = w; }
    @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
        if (button==Input.Buttons.LEFT){
            // Returning true routes this pointer's later drag and touch-up events here.
            window.hovering=true; window.dirty=true; window.logOffsetX=x; window.logOffsetY=y; return true;
        } else if (button==Input.Buttons.MIDDLE){
            window.floor=window.config.posZ;
            window.centerX=window.config.posX;
            window.centerY=window.config.posY;
            window.redrawMap(); return true;
        }
        return false;
    }
    @Override public void touchDragged(InputEvent event, float x, float y, int pointer){
        if (!window.hovering) return;
        float side = window.contentGroup2.getWidth(); if (side <= 1f) return;
        // One cell spans side / (2*radius+1), so side 330 with radius 5 gives 30 px. A drag of dx
        // = -65 moves centerX by round(65/30) = 2 and shifts the anchor 60 px, carrying the 5 px
        // remainder into the next move.
        float cell = side / (window.radius*2 + 1);
        float dx = x - window.logOffsetX; float dy = y - window.logOffsetY;
        // Moving more than 8 px along either axis ends the press's click eligibility.
        if (window.dirty && (Math.abs(dx)>8f || Math.abs(dy)>8f)) window.dirty=false;
        int cellsX = MathUtils.round(-dx / cell);
        int cellsY = MathUtils.round(dy / cell);
        if (cellsX==0 && cellsY==0) return;
        window.centerX += cellsX; window.centerY += cellsY;
        window.logOffsetX += (-cellsX) * cell; window.logOffsetY += (cellsY) * cell;
        window.redrawMap();
    }
    @Override public void touchUp(InputEvent event, float x, float y, int pointer, int button){
        if (button!=Input.Buttons.LEFT) return;
        // Only a press that stayed within 8 px selects a cell; a cell beyond the window's
        // threshold shows a ping instead of moving the cursor.
        boolean wasDirty=window.dirty; window.dirty=false; window.hovering=false; if (!wasDirty) return;
        IntTriple coord = window.toCell(x, y);
        if (window.hasMovedBeyondThreshold(coord)) { window.showPing(); return; }
        window.setCursor(coord); if (window.listener!=null) window.listener.accept(coord);
    }
}
