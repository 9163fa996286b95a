package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * This listener binds a slider value to a percentage {@link Label} and dispatches the
 * value to the entry's slider callback. The raw {@link Slider} value is
 * converted to a rounded percentage string (e.g. {@code "73%"}), pushed into the value label,
 * and finally forwarded to {@link MenuOption#onValue} for the consumer to apply.
 */
final class SliderPercentListener extends ChangeListener
{
	final Slider slider;
	final Label valueLabel;
	final MenuOption owner;

	SliderPercentListener(Slider slider, Label valueLabel, MenuOption owner)
	{
		this.slider = slider;
		this.valueLabel = valueLabel;
		this.owner = owner;
	}

	@Override
	public final void changed(ChangeEvent event, Actor actor)
	{
		float value = slider.getValue();
		// Assumes a 0..1 range: 0.734 becomes "73%", and 0.005 rounds to "1%".
		String percent = Math.round(value * 100f) + "%";
		Assets.setLabelText(valueLabel, percent);
		valueLabel.setText(percent);
		if (owner.onValue != null)
		{
			// The raw value is forwarded, not the rounded percentage.
			owner.onValue.accept(value);
		}
	}
}
