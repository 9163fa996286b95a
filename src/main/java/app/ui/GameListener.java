/*
 * Callback contract for playback, music control (stop, pause, resume, seek, volume, pan, speed),
 * sound triggers, file load and save, messages, mode and level. All methods are abstract except
 * onUpdateTriple, onUpdatePair and onUpdateQuad, which have empty default bodies, so implementers
 * may ignore those three.
 */
package app.ui;

public interface GameListener {

    void onPlayback(int autowalkId, int autowalkType,
            int optionId, int message1Id,
            int optionId2, long message2Id,
            long optionId3, long message3Id,
            int loginDelay, int relogDelay);

    void onStopMusic(int music);

    void onPauseMusic(int music);

    void onResumeMusic(int music);

    void onSeek(long seekMs, long lengthMs);

    void onSetVolume(int volume);

    void onSetPan(int pan);

    void onSetSpeed(int speed);

    void onTriggerSound(int fx, int sx, int sy);

    void onPlaySound(int soundId, int times);

    void onLoadFile(String filename, String path);

    void onSaveFile(String filename, String data);

    void onMessage(String message);

    void onSetMode(int mode);

    void onSetLevel(int level);

    // Opcionais: implementação vazia por padrão
    default void onUpdateTriple(int a, int b, int c) {
    }

    default void onUpdatePair(int a, int b) {
    }

    default void onUpdateQuad(int a, int b, int c, int d) {
    }

}
