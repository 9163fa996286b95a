package app.ui;

import java.util.Random;

/** Faixa de volume (mínimo-máximo) de uma música */
final class MusicVolumeRange {

    final float min;
    final float max;

    MusicVolumeRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Uniform in [min, max). For 0.8 to 1.0 it returns 0.8 up to just under 1.0.
     */
    final float pick(Random rnd) {
        return min == max ? min : (min + rnd.nextFloat() * (max - min));
    }

}
