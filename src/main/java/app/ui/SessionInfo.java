/*
 * Holds a start and end tick, a level, an owner and a summary.
 */
package app.ui;

 final class SessionInfo
 {
  int startTick;
   int endTick;
   int level;
   String owner;
   String summary;
 }
