/*
 * Holds one parsed music entry in final fields: the id, the base file name without extension, the
 * volume range, the fade-in seconds and the loop flag.
 */
package app.ui;

/** Configuração de uma música */
final class MusicSetting {

    final int id;
    final String fileName;
    final MusicVolumeRange volume;
    final float fadeInDuration;
    final boolean loop;

    MusicSetting(int id, String fileName, MusicVolumeRange volume, float fadeInDuration, boolean loop) {
        this.id = id;
        this.fileName = fileName;
        this.volume = volume;
        this.fadeInDuration = fadeInDuration;
        this.loop = loop;
    }

}
