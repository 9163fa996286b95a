/*
 * Holds a sound, its volume range, loop flag and weight in final fields; a negative probability is
 * stored as 0 and adds no weight.
 */
package app.ui;

import com.badlogic.gdx.audio.Sound;

/**
 * Representa uma entrada individual de som
 */
final class SoundEntry {

    final Sound sound;
    final SfxVolumeRange volume;
    final boolean loop;
    final int probability;

    SoundEntry(Sound sound, SfxVolumeRange volume, boolean loop, int probability) {
        this.sound = sound;
        this.volume = volume;
        this.loop = loop;
        this.probability = Math.max(0, probability);
    }

}
