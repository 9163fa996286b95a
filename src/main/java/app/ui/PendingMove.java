/*
 * Mutable holder for an animation, a position and the current frame index.
 */
package app.ui;

final class PendingMove {
    VariantRegions animation;
    float x, y;
    int frameIndex;
}
