/*
 * Sorts DrawItems first by where their key falls in the given draw order, then by layer, so back
 * (0), right (1) and left (2) pieces of equal rank stack in that order.
 */
package app.ui;

import java.util.Comparator;

final class DrawOrderComparator2 implements Comparator<Object> {
    final int[] drawOrder;
    final SpriteActor owner;

    DrawOrderComparator2(SpriteActor owner, int[] drawOrder) {
        this.owner = owner;
        this.drawOrder = drawOrder;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        DrawItem a = (DrawItem) o1;
        DrawItem b = (DrawItem) o2;
        int orderA = a.orderIndex(drawOrder);
        int orderB = b.orderIndex(drawOrder);
        if (orderA != orderB) {
            return Integer.compare(orderA, orderB);
        }
        return Integer.compare(a.layer, b.layer);
    }
}
