/*
 * Holds a caption string and an integer priority.
 */
package app.ui;

 final class TitleTag
 {
  String caption;
   int priority;
 }
