/*
 * Holds a single back-reference to the click listener that created it.
 */
package app.ui;

final class ActionClickContext {
    ActionClickContext(ActionClickListener parent) {
        this.parent = parent;
    }

    ActionClickListener parent;
}
