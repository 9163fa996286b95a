/*
 * A search node for PathFinder: a grid position, the parent link and move direction used to
 * rebuild the path, and its costs. compareTo orders nodes by totalCost and breaks ties by the
 * smaller heuristicCost, so the priority queue polls the cheapest estimate first and, among
 * equals, the node closer to the goal.
 */
package app.ui;

final class PathNode implements Comparable {
   int nodeX;
   int nodeY;
   int nodeZ;
   PathNode parent;
   byte direction;
   int startCost;
   int heuristicCost;
   int totalCost;

   PathNode() {
      super();
   }

   @Override
   public final int compareTo(Object other) {
      PathNode node = (PathNode)other;
      int result;
      return (result = Integer.compare(this.totalCost, node.totalCost)) == 0 ? Integer.compare(this.heuristicCost, node.heuristicCost) : result;
   }
}
