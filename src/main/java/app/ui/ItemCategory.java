/*
 * Eight category constants; this code defines only their names and order.
 */
package app.ui;

public enum ItemCategory {
    ICONS, EFFECTS, LIGHTS, TILES, ITEMS, MOBS, SUBOUTFITS, OUTFITS
}
