/*
 * Mutable draw record with a texture region, position and layer, plus the two keys
 * DrawOrderComparator sorts by. set ranks orderLayer by its index in validLayerOrder, and
 * orderLayer may differ from the stored layer.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class RenderItem {

    public TextureRegion textureRegion;
    public Vector2 position;
    public int layer;
    public int sortIndex;       // Índice calculado com base na ordem válida
    public int insertionOrder;  // Para desempate

    void set(TextureRegion textureRegion, Vector2 position, int orderLayer, int layer, int insertionOrder, int[] validLayerOrder) {
        this.textureRegion = textureRegion;
        this.position = position;
        this.layer = layer;
        this.insertionOrder = insertionOrder;
        this.sortIndex = getLayerIndex(orderLayer, validLayerOrder);
    }

    private static int getLayerIndex(int layer, int[] validLayerOrder) {
        for (int i = 0; i < validLayerOrder.length; i++) {
            if (validLayerOrder[i] == layer) {
                return i;
            }
        }
        // An unknown layer gets length+1, for example 4 with a three-entry order, so it sorts
        // after every listed layer.
        return validLayerOrder.length + 1; // fallback para layers desconhecidas
    }

}
