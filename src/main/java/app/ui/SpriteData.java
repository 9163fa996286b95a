/*
 * Plain mutable holder pairing a PlainAnimation with Y and Z positions and a tint.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;

public final class SpriteData {

    public PlainAnimation entity;
    public float positionY;
    public float positionZ;
    public Color tint;

}
