/*
 * Token kinds that buildWrappedText lays out as labels, images or row breaks.
 */
package app.ui;

enum TokenType {
    TEXT,
    ICON,
    NEWLINE
}
