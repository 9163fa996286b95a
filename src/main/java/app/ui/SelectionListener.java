/*
 * Handles a tap on one vocation card. Every button in the screen's vocationButtons gets the off
 * drawable, then the tapped one gets the on drawable, so exactly one card stays highlighted. The
 * screen then records this listener's fixed index, a sound plays, and the description label
 * receives translated text for this card.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * Listener for vocation card selection: deselects all, selects tapped
 * card, updates description and index.
 */
final class SelectionListener extends ChangeListener {
    final VocationSelectScreen screen;
    final NinePatchDrawable offDrawable;
    final NinePatchDrawable onDrawable;
    final int selectedIndex;
    final CardData card;
    final String key;

    SelectionListener(VocationSelectScreen screen,
                      NinePatchDrawable offDrawable,
                      NinePatchDrawable onDrawable,
                      int selectedIndex, CardData card, String key) {
        this.screen = screen;
        this.offDrawable = offDrawable;
        this.onDrawable = onDrawable;
        this.selectedIndex = selectedIndex;
        this.card = card;
        this.key = key;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        for (ImageButton b : screen.vocationButtons) {
            // Both up and down are reset, so an earlier selection keeps no highlight in either
            // state.
            b.getStyle().up = offDrawable;
            b.getStyle().down = offDrawable;
        }
        // The cast requires this listener to be attached only to an ImageButton.
        ImageButton tapped = (ImageButton) actor;
        tapped.getStyle().up = onDrawable;
        tapped.getStyle().down = onDrawable;
        screen.selectedIndex = selectedIndex;
        AudioManager.playSound(3);

        // Update description panel
        String descId = card.descriptionKey != null
                ? card.descriptionKey
                : "id_warrior_description";
        String descText = Assets.translate(key, descId);
        Assets.setLabelText(screen.descriptionLabel,
                descText);
    }
}
