/*
 * One parsed piece of a popup message: text is set only for TEXT, iconIndex only for ICON, and the
 * unused fields hold null and -1.
 */
package app.ui;

final class TextSegment3 {
    final SegmentType3 type;
    final String text;
    final int iconIndex;

    TextSegment3(SegmentType3 type, String text, int iconIndex) {
        this.type = type;
        this.text = text;
        this.iconIndex = iconIndex;
    }

    static TextSegment3 createText(String text) {
        return new TextSegment3(SegmentType3.TEXT, text, -1);
    }
}
