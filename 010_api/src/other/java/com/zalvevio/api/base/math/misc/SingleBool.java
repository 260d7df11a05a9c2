package com.zalvevio.api.base.math.misc;

/**
 * A wrapper for a boolean to support object-oriented methods like equals, hashCode and toString.
 */
public final class SingleBool {
    public boolean b;

    public SingleBool(boolean b) {
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SingleBool)) {
            return false;
        }

        return b == ((SingleBool) o).b;
    }

    @Override
    public int hashCode() {
        return b ? 1 : 0;
    }

    @Override
    public String toString() {
        return Boolean.toString(b);
    }
}
