package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * This action runs every frame and watches the stage dimensions.
 * Whenever the stage is resized it forces a
 * {@link Dialogs#relayout()} pass. It also drives the auto-repeat
 * for held up/down keys.
 */
final class StageResizeAction extends Action
{
	private float lastWidth;
	private float lastHeight;
	final Stage stage;

	StageResizeAction(Stage stage)
	{
		this.stage = stage;
		lastWidth = stage.getWidth();
		lastHeight = stage.getHeight();
	}

	@Override
	public final boolean act(float delta)
	{
		if (Dialogs.stage == null)
		{
			// Returning true removes this action once the stage is gone.
			return true;
		}

		// savedIndexB holds the held up/down key code, or -1 when none is held.
		if (Dialogs.savedIndexB == -1 || Dialogs.compactLayout)
		{
			// no repeat keys held or compact layout
		}
		else if (!Dialogs.isGameplayPaused())
		{
			// Leaving the paused state cancels the repeat.
			Dialogs.savedIndexB = -1;
		}
		else
		{
			Dialogs.scrollOffset += delta;
			// The first repeat fires after 0.35 s; after that, once dirty is set, it fires every
			// 0.08 s.
			float threshold = Dialogs.dirty ? 0.08f : 0.35f;

			if (Dialogs.scrollOffset >= threshold)
			{
				// Extra time beyond the threshold is dropped, not carried over.
				Dialogs.scrollOffset = 0f;
				Dialogs.dirty = true;
				if (Dialogs.savedIndexB == 0x33 || Dialogs.savedIndexB == 0x13)
				{
					Dialogs.moveSelection(-1);
				}
				else if (Dialogs.savedIndexB == 0x2F || Dialogs.savedIndexB == 0x14)
				{
					Dialogs.moveSelection(1);
				}
			}
		}

		float newWidth = Dialogs.stage.getWidth();
		float newHeight = Dialogs.stage.getHeight();

		// This compares the size of Dialogs.stage, not the stage given to the constructor.
		if (lastWidth != newWidth || lastHeight != newHeight)
		{
			lastWidth = newWidth;
			lastHeight = newHeight;
			Dialogs.relayout();
		}
		return false;
	}
}
