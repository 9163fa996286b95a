/*
 * Pairs a string with a float width; both fields are mutable.
 */
package app.ui;

final class TextMetrics {
    String text;
    float width;
}
