/*
 * Kinds of piece a popup message is split into.
 */
package app.ui;

enum SegmentType2 { TEXT, ICON, NEWLINE }
