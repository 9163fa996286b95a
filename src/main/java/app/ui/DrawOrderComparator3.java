package app.ui;

import java.util.Comparator;

/**
 * Custom order comparator for render items:
 * 1. Layer order (lower first)
 * 2. Insertion order (whichever was added first to the batch draws first)
 */
final class DrawOrderComparator3 implements Comparator {
    @Override
    public final int compare(final Object a, final Object b) {
        // Raw Comparator. Anything that is not a RenderItem throws ClassCastException.
        RenderItem ia = (RenderItem) a, ib = (RenderItem) b;
        // Equal sort indices fall back to insertion order, so layers with the same order keep a
        // fixed sequence.
        if (ia.sortIndex != ib.sortIndex) {
            return Integer.compare(ia.sortIndex, ib.sortIndex);
        }
        return Integer.compare(ia.insertionOrder, ib.insertionOrder);
    }
}
