/*
 * Collects a menu's title, captions, entries, extra buttons and callbacks through chained calls,
 * then turns them into a Dialog with build. Each add method creates a MenuOption, gives it any
 * pending label as its tooltip and appends it to items. build fills in defaults, derives the
 * caption flags and hasAnyAction from the entries, and hands its own lists to the Dialog.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MenuBuilder {
        private final LayoutConfig context;
        public String title = "Menu";
        public Captions captions;
        public boolean dismissable = false;
        public final List<MenuOption> items = new ArrayList<>();
        public final List<MenuButton> extras = new ArrayList<>();
        public String header;
        private Float padding;
        private Float minHeight;
        private boolean fitToScreen = true;
        public Runnable onClose;
        public final List buttons = new ArrayList<>();
        public ButtonConfig buttonConfig;
        // label applied to the next added entry, then cleared
        public String pendingLabel = null;
        public final List footers = new ArrayList<>();
        public String summary;
        public int selectedIndex = 0;
        public boolean autoClose = true;
        public Runnable onBack;

        MenuBuilder(LayoutConfig context) {
            this.context = context;
        }

        /**
         * Setting a summary also resets selectedIndex to 0, so any selection made before this call
         * is lost.
         */
        public final MenuBuilder setSummary(String summary) {
            this.summary = summary;
            this.selectedIndex = 0;
            return this;
        }

        /**
         * Moves the pending label into the option's tooltip and clears it, so each label goes to
         * exactly one entry. A non-null tooltip makes build report hasAnyAction.
         */
        public final void applyPendingLabel(MenuOption entry) {
            if (pendingLabel != null) {
                entry.tooltip = pendingLabel;
                pendingLabel = null;
            }
        }


        /**
         * The ButtonConfig gets an empty tag and icon, zero size and all flags false. Its
         * constructor supplies the label defaults.
         */
        public final MenuBuilder setButtons(String confirmLabel, String cancelLabel, Runnable onConfirm, Runnable onCancel) {
            buttonConfig = new ButtonConfig("", 0, 0, false, false, "",
                onConfirm, confirmLabel, cancelLabel, onCancel, false);
            return this;
        }

        public final MenuBuilder addChoice(int actionId, String label, String[] options, int selectedIndex, Consumer onSelect) {
            MenuOption item = new MenuOption(actionId, label, options, selectedIndex, onSelect);
            applyPendingLabel(item);
            items.add(item);
            return this;
        }

        /**
         * Uses the constructor that fixes type 0 and stores iconIndex as endValue. This entry is
         * enabled; addActionOption is the same except that it creates a disabled entry.
         */
        public final MenuBuilder addAction(int actionId, String label, int iconIndex, Runnable onClick) {
            MenuOption item = new MenuOption(actionId, label, onClick, iconIndex, true);
            applyPendingLabel(item);
            items.add(item);
            return this;
        }

        /**
         * Here iconIndex goes into the option's type field, and the entry is disabled.
         */
        public final MenuBuilder addIconAction(int actionId, int iconIndex, String label, Runnable onClick) {
            MenuOption item = new MenuOption(actionId, iconIndex, label, onClick, false);
            applyPendingLabel(item);
            items.add(item);
            return this;
        }

        public final MenuBuilder addActionOption(int actionId, String label, int iconIndex, Runnable onClick) {
            MenuOption item = new MenuOption(actionId, label, onClick, iconIndex, false);
            applyPendingLabel(item);
            items.add(item);
            return this;
        }

        /**
         * Toggle entries get type 3 and start disabled with no click handler.
         */
        public final MenuBuilder addToggle(int actionId, String label, boolean checked, Consumer onToggle) {
            MenuOption item = new MenuOption(actionId, label, checked, onToggle);
            applyPendingLabel(item);
            items.add(item);
            return this;
        }

        /**
         * Works the same way as the option version, but the label becomes the button's text, which
         * build also counts toward hasAnyAction.
         */
        public final void applyPendingLabel(MenuButton menuItem) {
            if (pendingLabel != null) {
                menuItem.text = pendingLabel;
                pendingLabel = null;
            }
        }


        public final Dialog build() {

            float tileSize = context.tileSize;
            // Unset padding becomes 0 and an unset minimum height becomes one tile. Example: with
            // tileSize 48 and neither value set, padding is 0 and minHeight is 48.
            float resolvedPadding = padding != null ? padding : 0f;
            float resolvedMinHeight = minHeight != null ? minHeight : tileSize;

            boolean anySub = false;
            boolean anyHint = false;
            // The add methods here always leave subLabel and hint null. These flags therefore come
            // only from options placed directly into the public items list. The loop stops once
            // both have been found.
            for (MenuOption item : items) {
                if (item.subLabel != null && !item.subLabel.isEmpty()) {
                    anySub = true;
                }
                if (item.hint != null && !item.hint.isEmpty()) {
                    anyHint = true;
                }
                if (anySub && anyHint) {
                    break;
                }
            }

            // A side flag is true when that side's caption has text, or when any option has a
            // subLabel (left side) or a hint (right side).
            boolean resolvedLeft = (captions != null && captions.leftCaption != null && !captions.leftCaption.isEmpty()) || anySub;
            boolean resolvedRight = (captions != null && captions.rightCaption != null && !captions.rightCaption.isEmpty()) || anyHint;

            boolean hasAnyAction = items.stream().anyMatch((item) -> {
                if (item.tooltip != null) {
                    return true;
                }
                return false;
            }) || extras.stream().anyMatch((extra) -> {
                if (extra.text != null) {
                    return true;
                }
                return false;
            });

            // Empty Captions are created when a side flag is set but no captions were given, so
            // the Dialog never gets null captions with a flag on.
            Captions resolvedCaptions = captions;
            if (resolvedCaptions == null && (resolvedLeft || resolvedRight)) {
                resolvedCaptions = new Captions("", "", "");
            }

            // The builder's title is passed as the Dialog's header parameter, and the builder's
            // header as its footer parameter, following the constructor's order.
            return new Dialog(this.context, this.title, resolvedCaptions, resolvedLeft, resolvedRight, this.header, this.extras, this.items, resolvedPadding, resolvedMinHeight, this.fitToScreen,
                this.onClose, this.dismissable, this.buttonConfig, this.footers, this.buttons, this.summary, this.selectedIndex, this.autoClose, this.onBack, hasAnyAction);
        }
    }
