/*
 * Holds one outfit panel's state, which listeners and the shop screen read and change directly. It
 * stores two sets of nine slot ids: the base ids given to the constructor, and the equipped ids,
 * which start at zero and are what the Set button sends. It also keeps two lists of int arrays and
 * the scene2d widgets that make up the panel's dialog. The base ids, category and subcategory can
 * be bundled into an IconSource.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.List;

/**
* Outfit panel state: base outfit ids, equipped ids, item lists and its widgets.
*/
@SuppressWarnings({"rawtypes", "unchecked"})
public final class OutfitPanel {
    // Base ids are public and mutable; only these, not the equipped ids, go into toOutfitData.
    public int headId, bodyId, legsId, handsId, feetId;
    public int backId, faceId, hairId, tailId;
    // Guarda o outfit equipado
    public int equippedHead = 0, equippedBody = 0, equippedLegs = 0, equippedHands = 0, equippedFeet = 0;
    // All nine equipped ids stay 0 until something assigns them, so pressing Set before any choice
    // sends nine zeros.
    public int equippedBack = 0, equippedFace = 0, equippedHair = 0, equippedTail = 0;
final int category;

    // The raw lists are assigned straight to List<int[]> fields, so their element type is not
    // checked here; a list holding anything other than int arrays fails only when an element is
    // read.
    public OutfitPanel(LayoutConfig game, int category, int subcategory, int headId, int bodyId, int legsId, int handsId, int feetId, int backId, int faceId, int hairId, int tailId, List primaryItems, List secondaryItems) {
        this.game = game;
        this.category = category;
        this.subcategory = subcategory;
        this.headId = headId; this.bodyId = bodyId; this.legsId = legsId; this.handsId = handsId;
        this.feetId = feetId; this.backId = backId; this.faceId = faceId;
        this.hairId = hairId; this.tailId = tailId;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
    }

    public final List<int[]> primaryItems;
    public final List<int[]> secondaryItems;
        /**
         * Converte os campos do OutfitPanel para um IconSource.
         */
        final IconSource toOutfitData() {
            // Arguments follow the constructor's slot order: head, body, legs, hands, feet, back,
            // face, hair, tail.
            return new IconSource(
                category, subcategory,
                headId, bodyId, legsId, handsId, feetId,
                backId, faceId, hairId, tailId
            );
        }
    // The Back key listener checks this table's visibility to choose between closing the panel and
    // leaving the shop.
    Table dialogTable;
    Table contentTable;
    final LayoutConfig game;

    String title;
    int selectedIndex = 0;

    Image previewImage;
    float previewScale = 0.0f;

    Table listTable;
    final int subcategory;
    Label titleLabel;
    ImageButton closeButton;
}
