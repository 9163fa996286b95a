/*
 * libGDX pool that creates unordered IntArray instances with initial capacity 4 when no freed
 * instance is available.
 */
package app.ui;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.Pool;

final class IntArrayPool extends Pool {
    final World owner;
    IntArrayPool(World owner) {
        this.owner = owner;
    }
    @Override protected final Object newObject() { return new IntArray(false, 4); }
}
