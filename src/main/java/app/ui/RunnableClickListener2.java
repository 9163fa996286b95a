/*
 * Runs a Runnable supplied at construction each time the attached actor is clicked; the stored
 * screen reference is not used in the click path.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class RunnableClickListener2 extends ClickListener {
    final OutfitShop screen;
    final Runnable onClick;

    RunnableClickListener2(OutfitShop screen, Runnable runnable) {
        this.screen = screen;
        this.onClick = runnable;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // A null Runnable turns every click into a no-op instead of throwing.
        if (this.onClick != null) {
            this.onClick.run();
        }
    }
}
