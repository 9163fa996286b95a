/*
 * Pairs an active flag with an index, both fixed at construction.
 */
package app.ui;

final class DepotItemPayload {
   final boolean active;
   final int index;

   DepotItemPayload(boolean active, int index) {
      this.active = active;
      this.index = index;
   }
}
