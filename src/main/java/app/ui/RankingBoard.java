/*
 * Holds a header and two raw lists, top and bottom, created empty.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

 final class RankingBoard
 {
   String header;
  final List topEntries = new ArrayList<>();
   final List bottomEntries = new ArrayList<>();
 }
