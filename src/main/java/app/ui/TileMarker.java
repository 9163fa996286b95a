package app.ui;

/** Armazena os tiles do path destinado do player */
final class TileMarker {
    /**
     * The time comes from stateTime when the marker was added.
     */
    final IntTriple tile;
    final float time;
    TileMarker(IntTriple tile, float time) {
        this.tile = tile;
        this.time = time;
    }
}
