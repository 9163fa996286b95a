package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * On click, backtrack up the stack: alt-options > menu > outgoing route.
 * Plays sound 3 for every step.
 */
final class BackClickListener extends ClickListener
{
	final Dialog owner;

	BackClickListener(Dialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y)
	{
		// The sound plays even when there is nothing left to go back to.
		AudioManager.playSound(3);

		// The alt view is checked before the group view, so one click steps back only one level.
		if (Dialogs.altTable != null && Dialogs.altTable.isVisible())
		{
			Dialogs.showMain();
			return;
		}
		if (Dialogs.groupTable != null && Dialogs.groupTable.isVisible())
		{
			Dialogs.closeGroupPanel();
			return;
		}
		// With no onClose, the click only plays the sound.
		if (owner.onClose != null)
		{
			Dialogs.slideOutLeft(owner.onClose);
		}
	}
}
