/*
 * One piece of content of a given SegmentType; ofText builds a text piece with icon index -1.
 */
package app.ui;

final class TextSegment {
  final SegmentType type;
  final String text;
  final int iconIndex;

  TextSegment(SegmentType type, String text, int iconIndex) {
    this.type = type;
    this.text = text;
    this.iconIndex = iconIndex;
  }

  static TextSegment ofText(String s) {
    return new TextSegment(SegmentType.TEXT, s, -1);
  }
}
