package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * This listener clears keyboard focus whenever the user touches outside any
 * text field, dropping the on-screen keyboard. The walk up the parent chain
 * inspects each ancestor of the click target; if the click landed inside a
 * {@link TextField} or a node named {@code INPUT_WRAPPER} nothing is done,
 * otherwise focus is released so the soft keyboard hides.
 */
final class OutsideClickListener extends ClickListener
{
	@Override
	public final void clicked(InputEvent event, float x, float y)
	{
		Actor hit = event.getTarget();

		// Walks from the target up to the root. Any TextField or INPUT_WRAPPER ancestor keeps
		// focus. The constant is on the left of equals, so a null name is fine.
		while (hit != null)
		{
			if (hit instanceof TextField || "INPUT_WRAPPER".equals(hit.getName()))
			{
				return;
			}
			hit = hit.getParent();
		}

		// Without a stage, nothing happens.
		if (Dialogs.stage != null)
		{
			Dialogs.stage.setKeyboardFocus(null);
			Gdx.input.setOnscreenKeyboardVisible(false);
		}
	}
}
