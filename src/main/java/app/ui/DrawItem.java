/*
 * Holds one outfit sprite piece for SpriteActor.draw: its region, draw offset, sort key, tint slot
 * and source layer. orderIndex gives the piece's position in a draw-order array, which is what the
 * sorting uses.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

final class DrawItem {
    final TextureRegion region;
    final Vector2 offset;
    final int keyValue;
    final int colorIndex;
    final int layer;
    final SpriteActor owner;

    DrawItem(SpriteActor owner, TextureRegion region,
             Vector2 offset, int keyValue,
             int colorIndex, int layer) {
        this.owner = owner;
        this.region = region;
        this.offset = offset;
        this.keyValue = keyValue;
        this.colorIndex = colorIndex;
        this.layer = layer;
    }

    public final int orderIndex(int[] orderArray) {
        for (int idx = 0; idx < orderArray.length; idx++) {
            if (orderArray[idx] == keyValue) {
                return idx;
            }
        }
        // Keys missing from the array rank after every listed key; for an 8-entry array this
        // returns 9.
        return orderArray.length + 1;
    }
}
