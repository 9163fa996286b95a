/*
 * Holds one label to float: its text, colour kind, spawn time, anchor and width. outlined is
 * always false here.
 */
package app.ui;

 public final class FloatingText
 {
	 final String text;
   final float posX;
   final float posY;
   final float width;
   
   final int kind;
   
   /**
    * Time the label was created; the renderer subtracts it from the current time.
    */
   final float age;
   final boolean outlined;

   public FloatingText(String text, int kind, float age, float posX, float posY, float width)
   {
     this.text = text;
     this.kind = kind;
     this.age = age;
     this.posX = posX;
     this.posY = posY;
     this.width = width;
     this.outlined = false;
   }
 }
