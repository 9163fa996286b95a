/*
 * Volume range; pick returns min when the bounds are equal, otherwise a uniform value from min up
 * to max.
 */
package app.ui;

import java.util.Random;

/**
 * Representa um range de volume (min-max)
 */
final class SfxVolumeRange {

    final float min;
    final float max;

    SfxVolumeRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    final float pick(Random rnd) {
        return min == max ? min : (min + rnd.nextFloat() * (max - min));
    }
}
