package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

// ── Helper: vocation card data ──────────────────────────────────

/**
 * Data holder for a vocation card: index, rank, icon, names.
 */
final class CardData {
    /**
     * All fields are final, so a card never changes once built.
     */
    final int index;
    final int rank;
    final TextureRegion iconRegion;
    final String nameKey;
    /**
     * May be null; SelectionListener then shows the warrior description.
     */
    final String descriptionKey;

    CardData(int index, int rank, TextureRegion iconRegion,
             String nameKey, String descriptionKey) {
        this.index = index;
        this.rank = rank;
        this.iconRegion = iconRegion;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }
}
