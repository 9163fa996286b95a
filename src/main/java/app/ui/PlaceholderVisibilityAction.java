package app.ui;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * This action checks every frame whether the text field is empty and
 * toggles the placeholder label visibility accordingly, so that helper
 * text disappears as soon as the user starts typing.
 */
final class PlaceholderVisibilityAction extends Action
{
	final Label label;
	final TextField textField;

	PlaceholderVisibilityAction(Label label, TextField textField)
	{
		this.label = label;
		this.textField = textField;
	}

	@Override
	public final boolean act(float delta)
	{
		label.setVisible(textField.getText().isEmpty());
		// Returning false keeps the action attached, so the check repeats every frame for as long
		// as the actor has it.
		return false;
	}
}
