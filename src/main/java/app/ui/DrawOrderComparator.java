/*
 * Sorts RenderItem objects by ascending sortIndex, then by ascending insertionOrder, so items in
 * the same layer keep the order they were added.
 */
package app.ui;

import java.util.Comparator;

final class DrawOrderComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        RenderItem o1;
        RenderItem o2;
        o1 = (RenderItem) a;
        o2 = (RenderItem) b;
        if (o1.sortIndex != o2.sortIndex) {
            return Integer.compare(o1.sortIndex, o2.sortIndex);
        }
        return Integer.compare(o1.insertionOrder, o2.insertionOrder);
    }

}
