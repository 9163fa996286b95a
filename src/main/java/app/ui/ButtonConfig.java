/*
 * Holds one dialog's button setup: size, flags, icon, and the confirm and cancel labels with their
 * callbacks. The constructor sets every field once and normalizes the two labels.
 */
package app.ui;

public final class ButtonConfig {
    final String tag;
    final int width;
    final int height;
    final boolean modal;
    final boolean dismissOnTap;
    final String icon;
    final Runnable onConfirm;
    final String confirmLabel;
    final String cancelLabel;
    final Runnable onCancel;
    final boolean fullScreen;

    public ButtonConfig(String tag, int width, int height, boolean modal, boolean dismissOnTap, String icon, Runnable onConfirm, String confirmLabel, String cancelLabel, Runnable onCancel, boolean fullScreen) {
      this.tag = tag;
      this.width = width;
      this.height = height;
      this.modal = modal;
      this.dismissOnTap = dismissOnTap;
      this.icon = icon;
      this.onConfirm = onConfirm;
      // A null or empty confirm label becomes "Ok", so the confirm button always has text.
      this.confirmLabel = (confirmLabel != null && !confirmLabel.isEmpty()) ? confirmLabel : "Ok";
      // An empty cancel label becomes null, so null is the only value that means there is no
      // cancel label.
      this.cancelLabel = (cancelLabel != null && !cancelLabel.isEmpty()) ? cancelLabel : null;
      this.onCancel = onCancel;
      this.fullScreen = fullScreen;
    }
  }
