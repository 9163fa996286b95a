/*
 * Pairs a FrameAnimation with a weight; sum adds up every duration, giving 0 for an empty array.
 */
package app.ui;

final class FloatSumHolder {
    final FrameAnimation values;
    final float weight;

    FloatSumHolder(FrameAnimation v, float w) {
        values = v;
        weight = w;
    }

    /** Soma todas as durações. */
    final float sum() {
        float s = 0;
        for (float d : values.durations) {
            s += d;
        }
        return s;
    }
}
