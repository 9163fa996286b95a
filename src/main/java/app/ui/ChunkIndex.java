/*
 * Keeps a grid position and two growable int lists for one cell. addUnique skips values already
 * present and addShort appends freely. setPosition moves the cell and reset empties both lists and
 * the other state, so one instance can be reused for another position.
 */
package app.ui;

import com.badlogic.gdx.utils.IntArray;

 public final class ChunkIndex
 {
   public int gridX;
   public int gridY;
   public int gridZ;
   public final IntArray shortIndices;
  public final IntArray uniqueIndices;
   public int cursor = 0;
   private int flags;
   private EmptyMarker marker;
   private String tag;
   private String source;

   public ChunkIndex(int gridX, int gridY, int gridZ)
   {
     this.gridX = gridX;
     this.gridY = gridY;
     this.gridZ = gridZ;
     // Unordered IntArray with room for 10 at first; removeValue can move the last element into
     // the gap, so order is not kept.
     this.shortIndices = new IntArray(false, 10);
     this.uniqueIndices = new IntArray(false, 10);
   }

  public final void addUnique(int index) {
     // contains scans linearly, so each addUnique costs O(n) in the list size.
     if (!this.uniqueIndices.contains(index)) {
       this.uniqueIndices.add(index);
     }
  }

  public final void removeUnique(int index) {
    this.uniqueIndices.removeValue(index);
  }

  public final void addShort(short value) {
    // The short is widened to an int.
    this.shortIndices.add(value);
  }

  public final IntArray getShortIndices() {
    // Returns the live array; changes made by the caller show up here.
    return this.shortIndices;
  }

  public final void setPosition(int gridX, int gridY, int gridZ) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.gridZ = gridZ;
  }

  public final void reset() {
    this.shortIndices.clear();
    this.flags = 0;
    this.marker = null;
    this.tag = null;
    this.source = null;
    this.cursor = 0;
    this.uniqueIndices.clear();
  }
 }
