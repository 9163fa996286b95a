package app.ui;

/** Maps each MusicState code (1-based) to the case that AudioManager.updateMusic runs for it. */
final class MusicStateSwitch {

    /** 0 none (stopped), 1 fade in, 2 steady, 3 crossfade, 4 fade out. */
    static final int[] cases = new int[MusicState.PLAYING];

    static {
        cases[MusicState.FADING_IN - 1] = 1;
        cases[MusicState.NEXT_FAILED - 1] = 2;
        cases[MusicState.PLAYING - 1] = 2;
        cases[MusicState.CROSSFADING - 1] = 3;
        cases[MusicState.FADING_OUT - 1] = 4;
    }
}
