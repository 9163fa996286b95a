package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Consumes every touch on the actor it is attached to. */
public final class TouchBlocker extends InputListener {
final OutfitShop screen;

    public TouchBlocker(OutfitShop screen) {
        this.screen = screen;
}

@Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Returning true handles the touch and routes its later drag and up events here.
        return true;
    }
}
