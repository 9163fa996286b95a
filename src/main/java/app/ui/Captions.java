/*
 * Holds a title and left and right captions; MenuBuilder.build sets a side's flag when that side's
 * caption is non-empty.
 */
package app.ui;

public final class Captions {
    final String title;
    final String leftCaption;
    final String rightCaption;

    public Captions(String title, String leftCaption, String rightCaption) {
      this.title = title;
      this.leftCaption = leftCaption;
      this.rightCaption = rightCaption;
    }
  }
