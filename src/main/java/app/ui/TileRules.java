package app.ui;

import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;

/**
 * Checks for the doodads on the tile next to a given tile:
 * - No cell there → not enterable
 * - Any doodad with flagH or flagV → enterable
 * - Otherwise any mirrored doodad → blocked
 * - Otherwise → enterable
 */
public final class TileRules {
    private final World world;

    /**
     * Shared by all instances. The static block below fills it once, and afterwards it is only
     * read.
     */
    private static final IntSet idsA = new IntSet();
    private static final IntSet idsB = new IntSet();
    static {
        idsA.addAll(
            2586, 2588, 2590, 2592, 2594,
            6965, 5583, 6312, 6058, 5570, 6148, 6966
        );
        idsB.addAll(
            2587, 2589, 2591, 2593, 6967
        );
    }

    // Reused for every tile query; the result of step() is overwritten by the next call.
    private final IntTriple scratch = new IntTriple(0, 0, 0);

    public TileRules(World world) { this.world = world; }

    /** Returns true if the tile next to `from` in direction `dir` can be entered. */
    public boolean canEnterFrom(IntTriple from, byte dir) {
        IntTriple to = step(from, dir);
        ChunkIndex cell = world.getCell(to.x, to.y, to.z);
        if (cell == null) return false;
        IntArray shorts = cell.shortIndices;
        // The separate passes make priority independent of list order: a flagH or flagV doodad
        // anywhere in the cell wins over a mirrored one that comes earlier.
        for (int i = 0; i < shorts.size; i++) {
            // Ids with no DoodadType are skipped, so they neither open nor block the tile.
            VariantRegions dt = Assets.tileLoaderInstance.getTile(shorts.get(i));
            if (dt != null && dt.flagH) return true;
        }
        for (int i = 0; i < shorts.size; i++) {
            VariantRegions dt = Assets.tileLoaderInstance.getTile(shorts.get(i));
            if (dt != null && dt.flagV) return true;
        }
        for (int i = 0; i < shorts.size; i++) {
            VariantRegions dt = Assets.tileLoaderInstance.getTile(shorts.get(i));
            if (dt != null && dt.mirrored) return false;
        }
        // An empty cell, or one holding only unflagged or unknown doodads, is enterable.
        return true;
    }

    /** Returns true if the tile next to `from` in direction `dir` holds a doodad with flagH. */
    public boolean hasTypeH(IntTriple from, byte dir) {
        IntTriple to = step(from, dir);
        ChunkIndex cell = world.getCell(to.x, to.y, to.z);
        if (cell == null) return false;
        IntArray shorts = cell.shortIndices;
        for (int i = 0; i < shorts.size; i++) {
            VariantRegions dt = Assets.tileLoaderInstance.getTile(shorts.get(i));
            if (dt != null && dt.flagH) return true;
        }
        return false;
    }

    /** Returns true if the tile next to `from` in direction `dir` holds a doodad with flagV. */
    public boolean hasTypeI(IntTriple from, byte dir) {
        IntTriple to = step(from, dir);
        ChunkIndex cell = world.getCell(to.x, to.y, to.z);
        if (cell == null) return false;
        IntArray shorts = cell.shortIndices;
        for (int i = 0; i < shorts.size; i++) {
            VariantRegions dt = Assets.tileLoaderInstance.getTile(shorts.get(i));
            if (dt != null && dt.flagV) return true;
        }
        return false;
    }

    /** Returns true if the tile next to `from` in direction `dir` holds one of the ids in idsA. */
    public boolean hasIdA(IntTriple from, byte dir) {
        IntTriple to = step(from, dir);
        ChunkIndex cell = world.getCell(to.x, to.y, to.z);
        if (cell == null) return false;
        IntArray shorts = cell.shortIndices;
        for (int i = 0; i < shorts.size; i++) {
            // Raw ids are tested directly, so a match does not depend on the loader knowing the
            // id.
            if (idsA.contains(shorts.get(i))) return true;
        }
        return false;
    }

    /** Returns true if the tile next to `from` in direction `dir` holds one of the ids in idsB. */
    public boolean hasIdB(IntTriple from, byte dir) {
        IntTriple to = step(from, dir);
        ChunkIndex cell = world.getCell(to.x, to.y, to.z);
        if (cell == null) return false;
        IntArray shorts = cell.shortIndices;
        for (int i = 0; i < shorts.size; i++) {
            if (idsB.contains(shorts.get(i))) return true;
        }
        return false;
    }

    /**
     * Direction codes: 100 is y-1, 101 is x+1, 102 is y+1, 103 is x-1. For example, (5,5,0) with
     * 101 gives (6,5,0).
     */
    private IntTriple step(IntTriple from, byte dir) {
        int x = from.x, y = from.y, z = from.z;
        switch (dir) {
            case 100: scratch.set(x, y - 1, z); return scratch;
            case 101: scratch.set(x + 1, y, z); return scratch;
            case 102: scratch.set(x, y + 1, z); return scratch;
            case 103: scratch.set(x - 1, y, z); return scratch;
            // Any other code returns from itself, so the callers test the origin tile instead of a
            // neighbour.
            default:  return from;
        }
    }
}
