/*
 * Holds the finished description of a menu dialog built by MenuBuilder.build. Before calling the
 * constructor, build works out the padding, minimum height, caption flags and hasAnyAction. The
 * constructor is package-private and only copies its arguments into final fields. The lists are
 * stored as given, so later changes to the builder's lists also show here.
 */
package app.ui;

import java.util.List;

public final class Dialog {
    final LayoutConfig context;
    final String header;
    final Captions captions;
    final boolean hasLeftCaption;
    final boolean hasRightCaption;
    final boolean dismissable;
    final String footer;
    final List<MenuButton> extras;
    final ButtonConfig buttonConfig;
    final boolean autoClose;
    final List<MenuOption> items;
    final float padding;
    final float minHeight;
    final boolean fitToScreen;
    final Runnable onClose;
    final boolean hasAnyAction;
    final List<TextLine> buttons;
    final List<TextLine> footers;
    final String summary;
    final int selectedIndex;
    final Runnable onBack;

    /**
     * The parameter order differs from the field order: footer, extras and items come before the
     * sizing values, and footers comes before buttons. Callers must follow this order, not the
     * field list.
     */
    Dialog(LayoutConfig context, String header, Captions captions, boolean hasLeftCaption, boolean hasRightCaption, String footer, List extras, List items, float padding, float minHeight, boolean fitToScreen, Runnable onClose, boolean dismissable, ButtonConfig buttonConfig, List footers, List buttons, String summary, int selectedIndex, boolean autoClose, Runnable onBack, boolean hasAnyAction) {
      this.context = context;
      this.header = header;
      this.captions = captions;
      this.hasLeftCaption = hasLeftCaption;
      this.hasRightCaption = hasRightCaption;
      this.footer = footer;
      this.extras = extras;
      this.items = items;
      this.padding = padding;
      this.minHeight = minHeight;
      this.fitToScreen = fitToScreen;
      this.onClose = onClose;
      this.dismissable = dismissable;
      this.buttonConfig = buttonConfig;
      this.buttons = buttons;
      this.footers = footers;
      this.summary = summary;
      this.selectedIndex = selectedIndex;
      this.autoClose = autoClose;
      this.onBack = onBack;
      this.hasAnyAction = hasAnyAction;
    }
  }
