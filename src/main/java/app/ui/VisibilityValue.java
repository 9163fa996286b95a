package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;

/**
 * {@link Value} that returns {@code value} when the corresponding
 * table is visible and {@code 0} otherwise, so the row only
 * pads itself out
 * while visible.
 */
final class VisibilityValue extends Value
{
	final Table table;
	final float value;

	VisibilityValue(Table table, float value)
	{
		this.table = table;
		this.value = value;
	}

	@Override
	public final float get(Actor context)
	{
		// Read during layout, so a visibility change affects the padding only after the next
		// layout pass.
		return table.isVisible() ? value : 0f;
	}
}
