package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Lightweight value object representing one menu row:
 * the {@link #index}, the {@link #label}, the
 * key text (if any), the {@link #action}, and two flags.
 */
public final class MenuButton implements MenuItemView
{
	final int index;
	final String label;
	final Runnable action;
	final boolean dismissOnClick, requiresMenu;
	final String keyText;
	/* Filled in after construction. */
	String text; Table table; Runnable callback;

	/* MenuItemView */
	@Override public final Table getView() { return table; }
	/**
	 * Rows of this kind always report type 0.
	 */
	@Override public final int getType() { return 0; }
	/**
	 * Returns callback, not the constructor's action. It is null until callback is assigned.
	 */
	@Override public final Runnable getAction() { return callback; }

	/**
	 * Creates a new menu entry descriptor.
	 */
	public MenuButton(int index, String label, boolean requiresMenu, Runnable action, boolean dismissOnClick, String keyText)
	{
		this.index = index;
		this.label = label;
		this.requiresMenu = requiresMenu;
		this.action = action;
		this.dismissOnClick = dismissOnClick;
		// KeyNavigationListener compares keyText with a single digit string such as "7".
		this.keyText = keyText;
	}
}
