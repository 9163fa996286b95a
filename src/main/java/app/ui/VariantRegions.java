package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Chooses one of several regions over time. Variants play in array order each cycle, each lasting
 * between its min and max seconds.
 */
public final class VariantRegions {
    private final TextureRegion[] regions;
    // duração mínima de cada variante (em segundos)
    private final float[] thresholds;
    // duração máxima de cada variante; quando difere da mínima, a duração é sorteada a cada ciclo
    private final float[] maxThresholds;
    private final float cycleLength;
    /** Alguma variante tem duração mínima diferente da máxima. */
    private final boolean varying;
    public final int mirrorCount;
    private final int[] offsetsX;
    private final int[] offsetsY;

    final boolean mirrored;

    public VariantRegions(int seed, TextureRegion[] regions, float[] min, float[] max, int[] offX, int[] offY,
                          boolean mirrored, int mirrorCount, boolean flagH, boolean flagV, boolean flagJ,
                          int zIndex, Color tint, boolean fixedSeed) {
        this.seed = seed;
        this.regions = regions;
        this.thresholds = min;
        this.maxThresholds = max;
        this.offsetsX = offX;
        this.offsetsY = offY;
        this.mirrored = mirrored;
        this.mirrorCount = mirrorCount;
        this.flagH = flagH;
        this.flagV = flagV;
        this.flagJ = flagJ;
        this.zIndex = zIndex;
        this.tint = tint;
        this.fixedSeed = fixedSeed;
        boolean varying = false;
        float sumMid = 0;
        // With one region, cycleLength stays 0.001 and varying stays false; pickIndex never reads
        // them then.
        if (regions.length > 1) {
            // min and max are read per index up to min.length, so both must be at least that long.
            for (int i = 0; i < min.length; i++) {
                if (min[i] != max[i]) varying = true;
                sumMid += (min[i] + max[i]) / 2f; // duração média por variante
            }
        }
        this.varying = varying;
        // For example, min {1,2} and max {1,4} give means 1 and 3, so a 4 s cycle. The floor keeps
        // the modulo below from dividing by zero.
        this.cycleLength = Math.max(0.001f, sumMid); // tempo do ciclo = soma das médias
    }

    // semente usada no sorteio das durações quando fixedSeed está ativo
    private final int seed;
    public final boolean flagH;
    final boolean flagV;
    public final boolean flagJ;
    public final int zIndex;
    // com seed fixo, a escolha não depende da posição e é guardada para o mesmo tempo
    private final boolean fixedSeed;
    public final com.badlogic.gdx.graphics.Color tint;

    /** Há seleção de variante (2+ regiões). */
    public final boolean hasVariants() {
        return regions.length > 1;
    }
    private final com.badlogic.gdx.math.Vector2 scratchOffset = new com.badlogic.gdx.math.Vector2();

    private float lastTime = Float.NaN;
    private int lastIndex = 0;

    // Escolhe a variante pelo tempo. Sem seed fixo, a posição (ofsX/ofsY) desloca o tempo e
    // entra no sorteio das durações; com seed fixo, o mesmo tempo devolve a última escolha.
    private int pickIndex(float time, float ofsX, float ofsY) {
        if (!hasVariants()) return 0;
        // The cache keys on time only, so calls at the same time return one choice whatever the
        // position.
        if (fixedSeed && time == lastTime) return lastIndex;
        // Each position gets its own phase, so neighbouring instances do not switch in step.
        if (!fixedSeed) time += Math.abs(Float.floatToIntBits(ofsX) * 73 ^ Float.floatToIntBits(ofsY) * 271) % 10000 / 1000f; // 0..10s de defasagem
        int idx;
        if (!varying) {
            // For example, with thresholds {1,2} and t=1.5: t passes variant 0, then 0.5 < 2
            // selects variant 1.
            float t = time % cycleLength; // recomeça igual a cada ciclo
            idx = thresholds.length - 1;
            for (int i = 0; i < thresholds.length; i++) {
                if (t < thresholds[i]) { idx = i; break; }
                t -= thresholds[i];
                idx = i;
            }
        } else {
            // cada variante dura min + (max-min) * fator sorteado por hash do ciclo e do índice
            final int tick = (int) (time / cycleLength); // qual ciclo é
            float ctrl = time % cycleLength; // posição dentro do ciclo
            float acc = 0f;
            int sel = thresholds.length - 1;
            // With fixedSeed, every instance sharing the seed draws the same durations.
            final int base = fixedSeed ? seed : (Float.floatToIntBits(ofsX) * 73 ^ Float.floatToIntBits(ofsY) * 271);
            for (int i = 0; i < thresholds.length; i++) {
                int h = (base * 31 ^ tick) * 31 ^ i;
                // Mixing spreads small changes of tick or index over all bits, so neighbouring
                // cycles draw unrelated factors.
                h ^= h >> 16; h *= 0x85ebca6b; h ^= h >> 13; h *= 0xc2b2ae35; h ^= h >> 16;
                float variance = (Math.abs(h) % 1000) / 1000f;
                acc += thresholds[i] + (maxThresholds[i] - thresholds[i]) * variance;
                if (ctrl < acc) { sel = i; break; }
            }
            idx = sel;
        }
        if (fixedSeed) { lastTime = time; lastIndex = idx; }
        return idx;
    }

    public final TextureRegion getRegion(float time, float ofsX, float ofsY) {
        // Region and offset match only when getRegion and getOffset get the same time and
        // position.
        return regions[pickIndex(time, ofsX, ofsY)];
    }

    public final com.badlogic.gdx.math.Vector2 getOffset(float time, float ofsX, float ofsY) {
        int i = pickIndex(time, ofsX, ofsY);
        // Returns a shared vector that the next call overwrites; copy it to keep it.
        return scratchOffset.set(offsetsX[i], offsetsY[i]);
    }

    /** Região no tempo 0, sem deslocamento de posição. */
    public final TextureRegion getDefaultRegion() {
        // In fixed-seed mode this also replaces the cached choice with the one for time 0.
        return getRegion(0f, 0, 0);
    }
}
