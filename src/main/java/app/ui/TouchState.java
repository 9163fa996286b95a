/*
 * Mutable record of an animated item's bounds, scale and alpha.
 */
package app.ui;

final class TouchState {
    AnimatedItem target;
    float x, y, width, height, scale, alpha;
}
