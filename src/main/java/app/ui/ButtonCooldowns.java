package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Cooldown and progress bar manager for ImageButtons (slots 101-102).
 * 
 * Supports 3 modes:
 * - Mode 1: bar fills over time, button disabled until done
 * - Mode 4: bar drains over time, button disabled until done
 * - Mode 5: bar shows a fixed percentage, button stays enabled
 * 
 * Each button can have one cooldown bar at a time.
 */
public final class ButtonCooldowns {
    public final ImageButton[] buttons;
    public final Drawable[] upDrawables;
    public final Drawable[] downDrawables;
    private final Actor[] overlays = new Actor[2]; // Array for 2 buttons
    
    public final int[] timers = new int[2];

    public ButtonCooldowns(ImageButton[] buttons, Drawable[] upDrawables, Drawable[] downDrawables) {
        this.buttons = buttons;
        this.upDrawables = upDrawables;
        this.downDrawables = downDrawables;
    }

    /**
     * slotId 101 maps to index 0 and 102 to index 1, and out-of-range ids are ignored. Removes the
     * bar and re-enables the button.
     */
    public void clearSlot(int slotId) {
        int idx = slotId - 101; // Convert to 0-index (101->0, 102->1)
        if (idx < 0 || idx >= buttons.length) return;
        if (overlays[idx] != null) {
            overlays[idx].remove();
            overlays[idx] = null;
        }
        buttons[idx].setDisabled(false);
    }

    /**
     * Replaces any bar on the slot. param is a duration in seconds for modes 1 and 4, and a
     * percent for mode 5.
     */
    public void showCooldown(int slotId, int mode, int param) {
        // Cleared first, so even an unknown mode leaves the slot without a bar and enabled.
        clearSlot(slotId);
        int idx = slotId - 101; // Convert to 0-index (101->0, 102->1)
        if (idx < 0 || idx >= buttons.length) return;
        
        com.badlogic.gdx.graphics.Color color = Color.GREEN;
        float duration = 0f;
        float fraction = 0f;
        
        switch (mode) {
            case 1: // red bar filling over time
                duration = param;
                color = Color.RED;
                buttons[idx].setDisabled(true);
                break;
            case 4: // green bar draining over time
                duration = param;
                color = Color.GREEN;
                buttons[idx].setDisabled(true);
                break;
            case 5: // fixed percentage
                // 150 becomes 1.0 and 40 becomes 0.4.
                fraction = MathUtils.clamp(param / 100f, 0f, 1f);
                color = Color.GREEN;
                buttons[idx].setDisabled(false);
                break;
            default:
                return;
        }
        
        ImageButton btn = buttons[idx];
        // The height is 8% of the button, capped at 6. A 50-high button gives 4.
        float h = Math.min(6f, btn.getHeight() * 0.08f);
        CooldownBar bar = new CooldownBar(mode, color, duration, fraction, () -> {
            // On finish: clear overlay and re-enable for all time-based modes
            buttons[idx].setDisabled(false);
            overlays[idx] = null;
        });
        bar.setTouchable(Touchable.disabled);
        // Inset by 2 on each side, in the button's local coordinates.
        bar.setSize(btn.getWidth() - 4f, h);
        bar.setPosition(2f, 2f);
        btn.addActor(bar);
        bar.toFront();
        overlays[idx] = bar;
    }
}
