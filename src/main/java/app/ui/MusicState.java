/*
 * Int codes for MusicManager's state field, numbered 1 to 6; STOPPED is the initial state.
 */
package app.ui;

/** Estados de reprodução da música */
final class MusicState {

    public static final int STOPPED = 1;
    public static final int FADING_IN = 2;
    public static final int NEXT_FAILED = 3;
    public static final int CROSSFADING = 4;
    public static final int FADING_OUT = 5;
    public static final int PLAYING = 6;

}
