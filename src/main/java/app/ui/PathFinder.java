/*
 * Finds a route on the tile grid with an A* search over the four horizontal neighbours, and
 * returns the steps as direction bytes. search resets the open queue, the cost map and the node
 * pool kept in fields, then expands nodes through tryExpand. tryExpand asks World and TileRules
 * whether each move is allowed and records cheaper costs. Because this state lives in the
 * instance, calls on one PathFinder must not overlap. A search stops at the goal, when the queue
 * is empty, or after 5000 polls; if the goal was not reached, it falls back to the polled node
 * with the lowest heuristic.
 */
package app.ui;

import com.badlogic.gdx.utils.LongMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public final class PathFinder {
   private final World map;
   private final TileRules rules;
   private final PriorityQueue openSet = new PriorityQueue(256);
   /**
    * Holds the cheapest known start cost for each cell, keyed by packKey.
    */
   private final LongMap visitedCost = new LongMap(512);
   /**
    * Nodes are preallocated and handed out in order through poolUsed. When a search needs more
    * than 5512 nodes, createNode allocates new ones.
    */
   private final PathNode[] nodePool = new PathNode[5512];
   private int poolUsed;
   private final ArrayDeque pathBuffer = new ArrayDeque(64);
   /**
    * tmpA holds the cell being expanded, and tryExpand reads it as the origin of each move. tmpB
    * holds the cell being tested.
    */
   private final IntTriple tmpA = new IntTriple(0, 0, 0);
   private final IntTriple tmpB = new IntTriple(0, 0, 0);

   public PathFinder(World map, TileRules rules) {
      super();
      this.map = map;
      this.rules = rules;

      for(int i = 0; i < 5512; ++i) {
         this.nodePool[i] = new PathNode();
      }

   }

   /**
    * Keeps the low 16 bits of each coordinate: x in bits 32–47, y in bits 16–31, z in bits 0–15.
    * For example, (1, 2, 3) packs to 0x000100020003.
    */
   private static long packKey(int x, int y, int z) {
      return ((long)x & 65535L) << 32 | ((long)y & 65535L) << 16 | (long)z & 65535L;
   }

   /**
    * Pool nodes are overwritten once poolUsed is reset. Lists returned earlier are unaffected,
    * since they hold only direction values.
    */
   private PathNode createNode(int x, int y, int z, PathNode parent, byte direction, int startCost, int heuristicCost) {
      PathNode node = this.poolUsed < 5512 ? this.nodePool[this.poolUsed++] : new PathNode();
      node.nodeX = x;
      node.nodeY = y;
      node.nodeZ = z;
      node.parent = parent;
      node.direction = direction;
      node.startCost = startCost;
      node.heuristicCost = heuristicCost;
      node.totalCost = startCost + heuristicCost;
      return node;
   }

   /**
    * All three wrappers pass true for avoidUnits and allowPartial. findPathDefault and
    * findPathLoose pass identical arguments.
    */
   public final List findPath(IntTriple start, IntTriple goal, boolean avoidObjects) {
      return this.search(start, goal, avoidObjects, true, true);
   }

   public final List findPathDefault(IntTriple start, IntTriple goal) {
      return this.search(start, goal, true, true, true);
   }

   public final List findPathLoose(IntTriple start, IntTriple goal) {
      return this.search(start, goal, true, true, true);
   }

   /**
    * Returns null if start or goal is null, if they are equal, or if no polled cell was closer to
    * the goal than the start. Otherwise it returns a new list of direction bytes leading from
    * start to the goal or to the closest cell reached. Example: from (5,5,0) to (7,5,0) on free
    * tiles, the result is [101, 101].
    */
   public final List search(IntTriple start, IntTriple goal, boolean avoidObjects, boolean avoidUnits, boolean allowPartial) {
      if (start != null && goal != null && !start.equals(goal)) {
         int startX = start.x;
         int startY = start.y;
         int startZ = start.z;
         int goalX = goal.x;
         int goalY = goal.y;
         int goalZ = goal.z;
         this.openSet.clear();
         this.visitedCost.clear();
         this.poolUsed = 0;
         // The heuristic is multiplied by 10 to match the step cost, so totalCost = g + 10 × the
         // Manhattan distance, with z ignored.
         PathNode startNode = this.createNode(startX, startY, startZ, (PathNode)null, (byte)0, 0, heuristic(startX, startY, goalX, goalY) * 10);
         this.openSet.add(startNode);
         this.visitedCost.put(packKey(startX, startY, startZ), 0);
         int iterations = 0;
         PathNode best = startNode;
         int bestHeuristic = startNode.heuristicCost;

         while(!this.openSet.isEmpty()) {
            if (++iterations > 5000) {
               break;
            }

            PathNode node = (PathNode)this.openSet.poll();
            int x = node.nodeX;
            int y = node.nodeY;
            int z = node.nodeZ;
            if (x == goalX && y == goalY && z == goalZ) {
               best = node;
               break;
            }

            // Remembers the polled node with the smallest heuristic as the fallback target if the
            // goal is never reached.
            if (node.heuristicCost < bestHeuristic) {
               bestHeuristic = node.heuristicCost;
               best = node;
            }

            // tmpA must be set before the four tryExpand calls, because they read it as the move
            // origin.
            this.tmpA.set(x, y, z);
            // direction codes 100..103: y - 1, x + 1, y + 1, x - 1
            this.tryExpand(node, (byte)100, x, y - 1, z, goalX, goalY, goalZ, avoidObjects, avoidUnits);
            this.tryExpand(node, (byte)101, x + 1, y, z, goalX, goalY, goalZ, avoidObjects, avoidUnits);
            this.tryExpand(node, (byte)102, x, y + 1, z, goalX, goalY, goalZ, avoidObjects, avoidUnits);
            this.tryExpand(node, (byte)103, x - 1, y, z, goalX, goalY, goalZ, avoidObjects, avoidUnits);
         }

         if (best == startNode) {
            return null;
         } else if (!allowPartial) {
            int dx = Math.abs(best.nodeX - goalX);
            int dy = Math.abs(best.nodeY - goalY);
            int dz = Math.abs(best.nodeZ - goalZ);
            if (dz != 0 || dx > 1 || dy > 1) {
               return null;
            }
         }

         this.pathBuffer.clear();

         // Follows parent links back from best. The start node's direction is left out because the
         // loop stops at the node with no parent, and addFirst puts the steps in order from the
         // start.
         for(PathNode step = best; step.parent != null; step = step.parent) {
            this.pathBuffer.addFirst(step.direction);
         }

         return new ArrayList(this.pathBuffer);
      } else {
         return null;
      }
   }

   /**
    * Checks run in this order: the cell exists; TileRules accepts the move from tmpA in this
    * direction; no blocking object (the goal is exempt); no unit (the goal is not exempt); then
    * checkPassable. A true result from checkPassable rejects the move unless the target is the
    * goal.
    */
   private void tryExpand(PathNode from, byte direction, int x, int y, int z, int goalX, int goalY, int goalZ, boolean avoidObjects, boolean avoidUnits) {
      if (this.map.getCell(x, y, z) == null) {
         return;
      }

      if (!this.rules.canEnterFrom(this.tmpA, direction)) {
         return;
      }

      this.tmpB.set(x, y, z);
      boolean isGoal = x == goalX && y == goalY && z == goalZ;
      if (avoidObjects && !isGoal && this.map.hasBlockingObject(this.tmpB)) {
         return;
      }

      if (avoidUnits && this.map.hasUnitAt(this.tmpB)) {
         return;
      }

      if (!isGoal && this.map.checkPassable(this.tmpA, direction)) {
         return;
      }

      // small penalty for changing direction
      int turnCost = from.parent != null && from.direction != direction ? 2 : 0;
      int cost = from.startCost + 10 + turnCost;
      long key = packKey(x, y, z);
      Integer known;
      // A cell is queued again only when reached more cheaply. Its older queue entries remain and
      // are polled later as well.
      if ((known = (Integer)this.visitedCost.get(key)) == null || cost < known) {
         this.visitedCost.put(key, cost);
         PathNode node = this.createNode(x, y, z, from, direction, cost, heuristic(x, y, goalX, goalY) * 10);
         this.openSet.add(node);
      }
   }

   /**
    * Ignores z. A null argument returns Integer.MAX_VALUE, so that pair compares as farthest.
    */
   public static int manhattanDistance(IntTriple a, IntTriple b) {
      if (a != null && b != null) {
         return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
      } else {
         return Integer.MAX_VALUE;
      }
   }

   private static int heuristic(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) + Math.abs(y1 - y2);
   }
}
