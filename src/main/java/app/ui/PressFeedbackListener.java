/*
 * Press feedback for the owner's anchor. While pressed, frameImage shows at 0.85 alpha just
 * beneath the anchor; it stays visible only while the pointer is inside, and it hides on release.
 * A completed click plays a sound and sends an action request.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PressFeedbackListener extends ClickListener {
    final DepotWindow owner;

    PressFeedbackListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (owner.frameImage != null) {
            // Clearing actions first stops any running action from changing the alpha or
            // visibility set here.
            owner.frameImage.clearActions();
            owner.frameImage.getColor().a = 0.85f;
            owner.frameImage.setVisible(true);
            // The image is placed one below the anchor (but not below 0), then the anchor and
            // emote bar are raised so they draw above it.
            owner.frameImage.setZIndex(Math.max(0, owner.anchor.getZIndex() - 1));
            owner.anchor.toFront();
            if (owner.emoteBar != null) owner.emoteBar.toFront();
        }
        // Calling super keeps ClickListener's press tracking, which clicked depends on.
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (owner.frameImage != null) {
            owner.frameImage.clearActions();
            owner.frameImage.setVisible(false);
            owner.frameImage.getColor().a = 1f;
        }
        super.touchUp(event, x, y, pointer, button);
    }

    @Override
    public final void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (owner.frameImage == null) return;
        // x and y are local to the listener's actor and are compared against the anchor's size.
        boolean inside = x >= 0f && x <= owner.anchor.getWidth()
                && y >= 0f && y <= owner.anchor.getHeight();
        owner.frameImage.setVisible(inside);
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        AudioManager.playSound(3);
        owner.connection.sendAction(0, 14);
    }
}
