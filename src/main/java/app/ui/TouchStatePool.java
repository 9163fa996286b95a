/*
 * libGDX pool that creates a new TouchState whenever no freed one is available.
 */
package app.ui;

import com.badlogic.gdx.utils.Pool;

final class TouchStatePool extends Pool {
    final World owner;
    TouchStatePool(World owner) {
        this.owner = owner;
    }
    @Override protected final Object newObject() { return new TouchState(); }
}
