/*
 * Eye-button listener for the password field. Each change plays a click sound, flips
 * passwordVisible, passes the new value to the field's password mode and swaps the button's up and
 * down images to the matching pair.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

final class TogglePasswordListener extends ChangeListener {
    /**
     * Starts true, so the first change makes it false, calls setPasswordMode(false) and applies
     * the hiddenUp and hiddenDown images.
     */
    boolean passwordVisible = true;
    final ImageButton toggleButton;
    final TextureRegionDrawable shownUp, hiddenUp, shownDown, hiddenDown;
    final PasswordScreen owner;
    TogglePasswordListener(PasswordScreen owner,
            ImageButton toggleButton,
            TextureRegionDrawable shownUp, TextureRegionDrawable hiddenUp,
            TextureRegionDrawable shownDown, TextureRegionDrawable hiddenDown) {
        this.owner = owner;
        this.toggleButton = toggleButton;
        this.shownUp = shownUp;
        this.hiddenUp = hiddenUp;
        this.shownDown = shownDown;
        this.hiddenDown = hiddenDown;
    }
    @Override
    public final void changed(ChangeEvent event, Actor actor) {
        AudioManager.playSound(3);
        passwordVisible = !passwordVisible;
        owner.passwordField.setPasswordMode(passwordVisible);
        // The button's style object is edited in place, not replaced with a new style.
        toggleButton.getStyle().imageUp   = passwordVisible ? shownUp   : hiddenUp;
        toggleButton.getStyle().imageDown = passwordVisible ? shownDown : hiddenDown;
    }
}
