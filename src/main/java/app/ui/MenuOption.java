/*
 * Represents every kind of menu entry in a single class. Each constructor fills the fields its
 * kind needs and sets the rest to null, false or zero. Some constructors fix the type number to 0,
 * 3 or 5, while others take it from the caller. MenuBuilder creates entries, passes its action id
 * as kind and may set the mutable tooltip, which build treats as a sign of an action.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class MenuOption implements MenuItemView {
        /**
         * The caller's id for the entry; MenuBuilder passes its actionId here.
         */
        final int kind;
        final int type;
        final String label;
        final String subLabel;
        final String hint;
        final Runnable onClick;
        final boolean enabled;
        final TextureRegion icon;
        /**
         * These are boxed so entries without a range keep null. The constructor used by addAction
         * sets startValue to 4 and endValue to the passed value.
         */
        final Integer startValue;
        final Integer endValue;
        final IconSource iconStyle;
        /**
         * Not final, so MenuBuilder.applyPendingLabel can set it after construction.
         */
        String tooltip;
        final boolean checked;
        final Consumer onToggle;
        final float offsetX;
        final float offsetY;
        final float scale;

        /**
         * getView and getAction return the view and action fields. No constructor sets those
         * fields, so they stay null until assigned elsewhere.
         */
        @Override
        public Table getView() {
            return view;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public Runnable getAction() {
            return action;
        }
        final Supplier valueSupplier;
        final Consumer onValue;
        final Runnable onLongPress;
        /**
         * Only the choice constructor sets these three fields; every other entry keeps null
         * options, index 0 and a null onSelect.
         */
        String[] options;
        int selectedOption;
        Consumer onSelect;
        // view table for this entry
        Table view;
        // action callback returned by getAction()
        Runnable action;

        /**
         * Takes the type from the caller; MenuBuilder.addIconAction passes an icon index here.
         */
        public MenuOption(int kind, int type, String label, Runnable onClick, boolean enabled) {
            this.kind = kind;
            this.type = type;
            this.label = label;
            this.subLabel = null;
            this.hint = null;
            this.onClick = onClick;
            this.enabled = enabled;
            this.icon = null;
            this.startValue = null;
            this.endValue = null;
            this.iconStyle = null;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        /**
         * The type is always 0. MenuBuilder.addAction uses this constructor with enabled true, and
         * addActionOption with enabled false.
         */
        MenuOption(int kind, String label, Runnable onClick, int initialValue, boolean enabled) {
            this.kind = kind;
            this.type = 0;
            this.label = label;
            this.subLabel = null;
            this.hint = null;
            this.onClick = onClick;
            this.enabled = enabled;
            this.icon = null;
            this.startValue = 4;
            this.endValue = initialValue;
            this.iconStyle = null;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        /**
         * One of three constructors that set subLabel and hint, which MenuBuilder.build reads to
         * set the left and right caption flags.
         */
        public MenuOption(int kind, int type, String label, String subLabel, String hint, Runnable onClick, boolean enabled) {
            this.kind = kind;
            this.type = type;
            this.label = label;
            this.subLabel = subLabel;
            this.hint = hint;
            this.onClick = onClick;
            this.enabled = enabled;
            this.icon = null;
            this.startValue = null;
            this.endValue = null;
            this.iconStyle = null;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        /**
         * Always enabled; stores the given start and end values.
         */
        public MenuOption(int kind, int type, String label, String subLabel, String hint, Runnable onClick, int startValue, int endValue) {
            this.kind = kind;
            this.type = type;
            this.label = label;
            this.subLabel = subLabel;
            this.hint = hint;
            this.onClick = onClick;
            this.enabled = true;
            this.icon = null;
            this.startValue = startValue;
            this.endValue = endValue;
            this.iconStyle = null;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        /**
         * Always enabled; holds an IconSource instead of a range.
         */
        public MenuOption(int kind, int type, String label, String subLabel, String hint, Runnable onClick, IconSource iconStyle) {
            this.kind = kind;
            this.type = type;
            this.label = label;
            this.subLabel = subLabel;
            this.hint = hint;
            this.onClick = onClick;
            this.enabled = true;
            this.icon = null;
            this.startValue = null;
            this.endValue = null;
            this.iconStyle = iconStyle;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        // Constructor for toggle items
        MenuOption(int kind, String label, boolean checked, Consumer onToggle) {
            this.kind = kind;
            this.type = 3;
            this.label = label;
            this.subLabel = null;
            this.hint = null;
            this.onClick = null;
            this.enabled = false;
            this.icon = null;
            this.startValue = null;
            this.endValue = null;
            this.iconStyle = null;
            this.checked = checked;
            this.onToggle = onToggle;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
        }

        // Constructor for choice items; the selected index is clamped to the options
        MenuOption(int kind, String label, String[] options, int selectedIndex, Consumer onSelect) {
            this.kind = kind;
            this.type = 5;
            this.label = label;
            this.subLabel = null;
            this.hint = null;
            this.onClick = null;
            this.enabled = false;
            this.icon = null;
            this.startValue = null;
            this.endValue = null;
            this.iconStyle = null;
            this.checked = false;
            this.onToggle = null;
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
            this.scale = 0.0F;
            this.valueSupplier = null;
            this.onValue = null;
            this.onLongPress = null;
            // The array reference is kept as is, so later changes the caller makes to the array
            // show here.
            this.options = options;
            // Example: with 3 options, index 7 gives 2 and index -1 gives 0. An empty array also
            // gives 0, and a null array throws a NullPointerException.
            this.selectedOption = Math.max(0, Math.min(selectedIndex, options.length - 1));
            this.onSelect = onSelect;
        }
    }
