package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** This listener plays sound 3 and animates the dialog out, then runs the owner's back callback. */
final class ClearFocusClickListener extends ClickListener
{
	final Dialog owner;

	ClearFocusClickListener(Dialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y)
	{
		AudioManager.playSound(3);
		// onBack is handed over, not run here. A null value is passed the same way other callers
		// pass null.
		Dialogs.animateOutAndRun(owner.onBack);
	}
}
