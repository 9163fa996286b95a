/*
 * Public mutable score row; killCount and deathCount are boxed, so they can be null.
 */
package app.ui;

 public final class ScoreRecord
 {
   public String playerName;
   public int score;
   public String mapName;
   public String dateText;
   public int rank;
   public Integer killCount;
   public Integer deathCount;
   public IconSource details;

   public ScoreRecord() {}
 }
