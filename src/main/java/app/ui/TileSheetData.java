/*
 * Holds sheet dimensions plus four offsets and five byte arrays. The constructor packs them into
 * arrays in argument order, so offsets[0] is offset0 and pixelRows[4] is pixels4. It stores the
 * given byte arrays themselves.
 */
package app.ui;

 final class TileSheetData
 {
  public final int width;
   public final int height;
   public final int[] offsets;
   public final byte[][] pixelRows;

   public TileSheetData(int width, int height, int offset0, int offset1, int offset2, int offset3, byte[] pixels0, byte[] pixels1, byte[] pixels2, byte[] pixels3, byte[] pixels4)
   {
     this.width = width;
     this.height = height;
     offsets = new int[] { offset0, offset1, offset2, offset3 };
     pixelRows = new byte[][] { pixels0, pixels1, pixels2, pixels3, pixels4 };
   }
 }
