/*
 * Receives integer draw requests: a rectangle, or a span of width w at x, y.
 */
package app.ui;

 public interface DrawCallback
 {
   void onRect(int x, int y, int w, int h);

   void onSpan(int x, int y, int w);
 }
