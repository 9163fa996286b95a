/*
 * Kinds of TextSegment: text, an icon, or a line break.
 */
package app.ui;

enum SegmentType {
  TEXT,
  ICON,
  NEWLINE
}
