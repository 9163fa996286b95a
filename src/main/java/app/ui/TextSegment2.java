/*
 * One parsed piece of a popup message: text is set only for TEXT and iconIndex only for ICON,
 * otherwise -1.
 */
package app.ui;

final class TextSegment2 {
    final SegmentType2 type;
    final String text;
    final int iconIndex;
    TextSegment2(SegmentType2 type, String text, int iconIndex) {
        this.type = type; this.text = text; this.iconIndex = iconIndex;
    }
    static TextSegment2 ofText(String s) { return new TextSegment2(SegmentType2.TEXT, s, -1); }
}
