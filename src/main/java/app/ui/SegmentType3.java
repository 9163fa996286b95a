/*
 * Kinds of pieces a popup message is split into before layout.
 */
package app.ui;

enum SegmentType3 { TEXT, ICON, NEWLINE }
