/*
 * Action-menu click handler that walks the player next to a chosen tile and arms a look at it. It
 * clears current movement and asks findAdjacentTile for a destination. It queues the default path
 * only if replaying that path reaches the destination, leaving lookPending and lookTarget set for
 * after arrival. When the path check fails, the look is cancelled.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

final class TileMoveListener extends ClickListener {
    final IntTriple tile;
    final World screen;
    TileMoveListener(World screen, IntTriple tile) {
        this.screen = screen;
        this.tile = tile;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.clearTarget2();
        screen.moveQueue.clear();
        screen.pathSteps.clear();
        screen.attackMode    = false;
        screen.pendingTarget = null;
        screen.hoverTile = null;

        // The look is armed before pathing. It is dropped if the path check fails and stays set
        // when findAdjacentTile returns null.
        screen.lookPending = true;
        screen.lookTarget  = tile;

        IntTriple currentTile = screen.player.getPosition();
        IntTriple destinationTile = screen.findAdjacentTile(currentTile, tile);
        if (destinationTile != null) {
            if (!destinationTile.equals(currentTile)) {
                List<Byte> path = screen.pathFinder.findPathDefault(currentTile, destinationTile);
                if (path == null || !destinationTile.equals(World.applyPath(currentTile, path))) {// Cancela lookPending para não executar o Look ao parar
                    screen.lookPending = false;
                    screen.lookTarget  = null;
                    screen.hideActionMenu();
                    return;
                }
                screen.targetTile = destinationTile;
                screen.moveQueue.clear();
                screen.moveQueue.addAll(path);
            }else{
                screen.targetTile = null;
                screen.moveQueue.clear();
            }
            screen.lookPending = true;
            screen.lookTarget  = tile;
        }

        // The menu is hidden on every exit, including the failed-path return above.
        screen.hideActionMenu();
    }
}
