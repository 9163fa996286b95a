/*
 * Routes touches on the joystick into its knob logic: a press starts a touch and restarts the hold
 * timer, a drag keeps updating the direction, and a release re-centres the knob and clears the
 * direction unless it has been latched.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class JoystickTouchListener extends InputListener {
    JoystickTouchListener(JoystickActor joystickactor, ChatPanel layoutEditable) {
        super();
        knob = joystickactor;
        owner = layoutEditable;
    }

    @Override
    public final boolean touchDown(InputEvent inputEvent, float f, float f1, int i, int j) {
        knob.touching = true;
        knob.holdTime = 0.0F;
        knob.updateKnob(f, f1);
        // Returning true claims the touch, so the drag and release events for it reach this
        // listener.
        return true;
    }

    @Override
    public final void touchDragged(InputEvent inputEvent, float f, float f1, int i) {
        knob.updateKnob(f, f1);
    }

    @Override
    public final void touchUp(InputEvent inputEvent, float f, float f1, int i, int j) {
        knob.touching = false;
        knob.knobX = 0.0F;
        knob.knobY = 0.0F;
        // A latched direction stays pending after release; only an unlatched one is reset.
        if (!knob.held) knob.reset();
    }

    JoystickActor knob;
    ChatPanel owner;
}
