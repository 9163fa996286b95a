package app.ui;

import com.badlogic.gdx.audio.Sound;

/**
 * Representa um som em loop ativo
 */
final class SoundLoop {

    final Sound sound;
    /**
     * Id returned by Sound.loop(), needed to stop this one instance.
     */
    final long loopId;

    SoundLoop(Sound sound, long loopId) {
        this.sound = sound;
        this.loopId = loopId;
    }

}
