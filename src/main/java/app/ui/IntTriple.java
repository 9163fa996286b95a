/*
 * Mutable holder of three ints with public fields, getters and a setter that replaces all three at
 * once; equals and hashCode both use all three values.
 */
package app.ui;

import java.util.Objects;

/**
 * Simple mutable triple of integers.
 */
public final class IntTriple {

    public int x;
    public int y;
    public int z;

    public IntTriple(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getZ() {
        return z;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Requires the exact same class; because the fields are public and mutable, changing an
     * instance after it is stored as a hash key breaks lookup.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntTriple intTriple = (IntTriple) o;
        return (x == intTriple.x) && (y == intTriple.y) && (z == intTriple.z);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(x, y, z);
    }

}
