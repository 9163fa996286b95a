/*
 * Animation paired with a draw position and a tint color.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

final class TintedSprite {
    PlainAnimation sprite;
    float x, y;
    Color tint;
}
