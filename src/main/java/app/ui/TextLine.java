package app.ui;

/**
 * One line of text in a dialog. kind picks the row background (see Dialogs.setTableBackground).
 */
public final class TextLine {
    final int kind;
    final String text;

    public TextLine(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
