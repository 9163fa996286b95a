/*
 * Handles menu keys in two phases. A press on a digit shortcut, or an Enter or Space on the
 * selected entry, only arms that entry in Dialogs.focusedEntry and records the key. The entry's
 * action runs in keyUp when that same key is released. Up and down presses move the selection, and
 * they record the key in savedIndexB so StageResizeAction can repeat the move while the key is
 * held.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.List;

/**
 * Global key listener. Handles digit-row shortcuts on the menu,
 * up/down selection movement, ENTER/SPACE to
 * confirm
 * the selected entry, and starts the auto-repeat for held up/down keys.
 */
final class KeyNavigationListener extends InputListener
{
	final Dialog owner;
	final Stage stage;

	KeyNavigationListener(Dialog owner, Stage stage)
	{
		this.owner = owner;
		this.stage = stage;
	}

	@Override
	public final boolean keyDown(InputEvent event, int key)
	{
		// The compact layout turns off all keyboard navigation, both presses and releases.
		if (Dialogs.compactLayout)
		{
			return false;
		}

		// While the dialog's input field has focus, keys are left for the field.
		if (owner.buttonConfig != null && Dialogs.inputField != null
			&& stage.getKeyboardFocus() == Dialogs.inputField)
		{
			return false;
		}
		// Other presses are ignored while an entry is armed, until its key is released.
		if (Dialogs.focusedEntry != null)
		{
			return false;
		}

		String symbol = null;

		if (key >= Keys.NUM_0 && key <= Keys.NUM_9)
		{
			// The key code is turned into a digit string, so NUM_5 or NUMPAD_5 both match keyText
			// "5".
			symbol = String.valueOf(key - Keys.NUM_0);
		}
		else if (key >= Keys.NUMPAD_0 && key <= Keys.NUMPAD_9)
		{
			symbol = String.valueOf(key - Keys.NUMPAD_0);
		}
		if (symbol != null)
		{
			boolean altVisible = Dialogs.altTable != null && Dialogs.altTable.isVisible();

			for (MenuButton menuButton : (List<MenuButton>) owner.extras)
			{
				if (menuButton.keyText != null && menuButton.keyText.equals(symbol))
				{
					boolean allowed = false;

					// Entries that need the menu only match while the alternate table is shown,
					// and only if the dialog is dismissable or the entry's index is the active
					// group. All other entries only match while that table is hidden.
					if (menuButton.requiresMenu)
					{
						allowed = altVisible && (owner.dismissable || menuButton.index == Dialogs.activeGroup);
					}
					else
					{
						allowed = !altVisible;
					}

					if (allowed)
					{
						Dialogs.focusedEntry = menuButton;
						Dialogs.savedIndexA = key;
						Dialogs.refreshSelection();
						return true;
					}
				}
			}
		}

		// W and Up move up and start the repeat that StageResizeAction drives. Outside
		// the paused state, they are left alone.
		if (key == Keys.W || key == Keys.UP)
		{
			if (!Dialogs.isGameplayPaused())
			{
				return false;
			}
			Dialogs.moveSelection(-1);
			Dialogs.savedIndexB = key;
			// Resetting the timer and clearing dirty makes the first repeat wait the longer 0.35 s
			// threshold before the faster 0.08 s repeats.
			Dialogs.scrollOffset = 0f;
			Dialogs.dirty = false;
			return true;
		}

		if (key == Keys.S || key == Keys.DOWN)
		{
			if (!Dialogs.isGameplayPaused())
			{
				return false;
			}
			Dialogs.moveSelection(1);
			Dialogs.savedIndexB = key;
			Dialogs.scrollOffset = 0f;
			Dialogs.dirty = false;
			return true;
		}

		if (key == Keys.ENTER || key == Keys.NUMPAD_ENTER || key == Keys.SPACE)
		{
			// The selection is only armed if it is still among the visible entries. Otherwise
			// Enter, but not Space, falls through to the dialog's confirm callback.
			if (Dialogs.selectedEntry != null && Dialogs.visibleEntries().contains(Dialogs.selectedEntry))
			{
				Dialogs.focusedEntry = Dialogs.selectedEntry;
				Dialogs.savedIndexA = key;
				Dialogs.refreshSelection();
				return true;
			}
			else if (owner.buttonConfig != null && owner.buttonConfig.onConfirm != null
				&& (key == Keys.ENTER || key == Keys.NUMPAD_ENTER))
			{
				AudioManager.playSound(3);
				owner.buttonConfig.onConfirm.run();
				Dialogs.animateOutAndRun(null);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean keyUp(InputEvent event, int key)
	{
		if (Dialogs.compactLayout)
		{
			return false;
		}

		// Releasing the recorded up/down key stops the repeat.
		if (key == Dialogs.savedIndexB)
		{
			Dialogs.savedIndexB = -1;
		}
		if (Dialogs.focusedEntry != null && key == Dialogs.savedIndexA)
		{
			MenuItemView target = Dialogs.focusedEntry;

			// The armed state is cleared and the selection refreshed before the action runs, so
			// the action starts from a state where nothing is armed.
			Dialogs.focusedEntry = null;
			Dialogs.savedIndexA = -1;
			Dialogs.refreshSelection();
			if (target.getAction() != null)
			{
				target.getAction().run();
			}
			return true;
		}
		return false;
	}
}
