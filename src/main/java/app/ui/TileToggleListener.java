/*
 * Action-menu handler that walks toward a tile without attack mode, and keeps the tile as
 * pendingTarget only when hasBlockingObject reports a blocking object there.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

final class TileToggleListener extends ClickListener {
    final IntTriple tile;
    final World screen;
    TileToggleListener(World screen, IntTriple tile) {
        this.screen = screen;
        this.tile = tile;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.moveQueue.clear();
        screen.pathSteps.clear();
        screen.attackMode = false;
        screen.targetTile = tile;

        boolean hasBlock = screen.hasBlockingObject(tile);
        screen.pendingTarget = hasBlock ? tile : null;

        // This uses findPath with true as the third argument instead of findPathDefault; any steps
        // it returns go into the queue cleared above.
        List<IntTriple> path = screen.pathFinder.findPath(screen.player.getPosition(), tile, true);
        if (path != null) screen.moveQueue.addAll(path);
        screen.hideActionMenu();
    }
}
