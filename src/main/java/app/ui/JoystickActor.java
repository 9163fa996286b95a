/*
 * An on-screen direction pad for the chat panel. Its touch listener feeds touch positions into
 * updateKnob, which clamps the knob to the pad, maps the angle to one of four directions,
 * publishes that direction as the panel's pendingKey and picks the matching frame index. act
 * counts how long a direction stays pending and latches it after two seconds. reset clears the
 * direction and the latch, and draw renders the current frame, plus an overlay while latched.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public final class JoystickActor extends Actor {
    public JoystickActor(ChatPanel layoutEditable) {
        super();
        pressed = false;
        knobX = 0.0F;
        knobY = 0.0F;
        touching = false;
        index = 0;
        holdTime = 0.0F;
        held = false;
        lastDirection = null;
        owner = layoutEditable;
        setTouchable(Touchable.enabled);
        addListener(new JoystickTouchListener(this, layoutEditable));
    }

    @Override
    public final void act(float f) {
        super.act(f);
        // holding a direction for two seconds latches it
        if (touching && !held && owner.pendingKey != null) {
            holdTime = holdTime + f;
            if (holdTime >= 2.0F) {
                held = true;
            }
        }
    }

    public final void reset() {
        held = false;
        index = 0;
        owner.pendingKey = null;
        holdTime = 0.0F;
        lastDirection = null;
        pressed = false;
        // The knob offset is zeroed only when no touch is active; during a touch updateKnob keeps
        // setting it.
        if (!touching) {
            knobX = 0.0F;
            knobY = 0.0F;
        }
    }

    @Override
    public final void draw(Batch batch, float f) {
        // Frames 0 to 4 are required for the direction indices; frame 5 is an optional overlay for
        // the latched state.
        if (Assets.analogFrames == null || Assets.analogFrames.length < 5) {
            return;
        }
        TextureRegion textureregion = Assets.analogFrames[index];
        Color color = getColor();
        // The actor alpha is multiplied by the parent alpha, and the batch colour is reset to
        // white afterwards so later draws are not tinted.
        batch.setColor(color.r, color.g, color.b, color.a * f);
        batch.draw(textureregion, getX(), getY(), getWidth(), getHeight());
        if (held && Assets.analogFrames.length >= 6) {
            batch.draw(Assets.analogFrames[5], getX(), getY(), getWidth(), getHeight());
        }
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }

    final void updateKnob(float f, float f1) {
        float f2 = getWidth() / 2.0F;
        float f3 = getHeight() / 2.0F;
        float f4 = f - f2;
        float f5 = f1 - f3;
        // f7 is the distance of the touch from the pad centre; the knob radius f6 is half the
        // width.
        float f7 = (float) Math.sqrt(f4 * f4 + f5 * f5);
        float f6 = getWidth() / 2.0F;
        // keep the knob inside the pad's radius
        if (f7 > f6) {
            // Scales the offset onto the edge of the circle: width 100 and offset (60, 80) give
            // distance 100 and knob (30, 40).
            knobX = (f4 / f7) * f6;
            knobY = (f5 / f7) * f6;
        } else {
            knobX = f4;
            knobY = f5;
        }
        // dead zone around the centre
        if (f7 < getWidth() * 0.2F) {
            // Within 20% of the width (20 for width 100), the pending direction, frame, timer and
            // latch are all cleared.
            owner.pendingKey = null;
            index = 0;
            holdTime = 0.0F;
            lastDirection = null;
            held = false;
            return;
        }
        // The angle in degrees from the positive x axis is folded into 0 to 360; 57.295776
        // converts radians to degrees.
        f6 = MathUtils.atan2(f5, f4) * 57.295776F;
        if (f6 < 0.0F) f6 += 360.0F;
        int j;
        Byte byte0;
        // The four sectors are centred on the axes. From 45 to 135 (positive y) gives frame 3 and
        // key 100, 135 to 225 gives frame 2 and key 103, and 225 to 315 gives frame 1 and key 102.
        // The rest, which wraps through 0, gives frame 4 and key 101.
        if (f6 >= 45.0F && f6 < 135.0F) {
            j = 3;
            byte0 = 100;
        } else if (f6 >= 135.0F && f6 < 225.0F) {
            j = 2;
            byte0 = 103;
        } else if (f6 >= 225.0F && f6 < 315.0F) {
            j = 1;
            byte0 = 102;
        } else {
            j = 4;
            byte0 = 101;
        }
        // Autoboxed Byte values all come from the Byte cache, so this reference comparison matches
        // equal directions; a new direction restarts the hold timer unless it is already latched.
        if (byte0 != lastDirection) {
            if (!held) holdTime = 0.0F;
            lastDirection = byte0;
        }
        index = j;
        owner.pendingKey = byte0;
    }

    public float knobX;
    public float knobY;
    /**
     * Set by the touch listener between touchDown and touchUp.
     */
    public boolean touching;
    boolean held, pressed;
    float holdTime;
    int index;
    /**
     * Previous direction key, used to detect a change of direction.
     */
    private Byte lastDirection;
    ChatPanel owner;
}
