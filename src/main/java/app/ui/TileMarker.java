package app.ui;

/** Armazena os tiles do path destinado do player */
final class TileMarker {
    /**
     * The time comes from stateTime when the marker was added.
     */
    final Coord tile;
    final float time;
    TileMarker(Coord tile, float time) {
        this.tile = tile;
        this.time = time;
    }
}
