/*
 * Holds one token from PopupHelper.tokenize: text is set only for TEXT and iconIndex only for
 * ICON, otherwise null and -1.
 */
package app.ui;

final class TextToken {
    final TokenType type;
    final String text;
    final int iconIndex;

    TextToken(TokenType type, String text, int iconIndex) {
        this.type = type;
        this.text = text;
        this.iconIndex = iconIndex;
    }

    static TextToken plainText(String s) {
        return new TextToken(TokenType.TEXT, s, -1);
    }

}
