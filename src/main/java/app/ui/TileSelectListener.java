/*
 * Action-menu handler that targets a tile in attack mode and queues the default path from the
 * player's position to it; a null path leaves the queue empty.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

final class TileSelectListener extends ClickListener {
    final IntTriple tile;
    final World screen;
    TileSelectListener(World screen, IntTriple tile) {
        this.screen = screen;
        this.tile = tile;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Unlike the other tile handlers, this one leaves pendingTarget and hoverTile untouched.
        screen.moveQueue.clear();
        screen.pathSteps.clear();
        screen.targetTile = tile;
        screen.attackMode = true;

        List<IntTriple> path = screen.pathFinder.findPathDefault(screen.player.getPosition(), tile);
        if (path != null) screen.moveQueue.addAll(path);
        screen.hideActionMenu();
    }
}
