/*
 * Runnable that detaches the given group from its parent when run; a null group makes it a no-op.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Group;

final class RemoveActorRunnable implements Runnable {
    final DepotWindow owner;
    final Group group;

    RemoveActorRunnable(DepotWindow owner, Group group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public final void run() {
        if (group != null) group.remove();
    }
}
