package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import java.util.Arrays;

/**
 * Lets a byte array serve as a map key: equal and hashed by its contents. The array is kept as
 * given and must not change while used as a key.
 */
public final class ByteArrayWrapper {
    final byte[] data;

    public ByteArrayWrapper(byte[] data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ByteArrayWrapper)) {
            return false;
        }
        return Arrays.equals(data, ((ByteArrayWrapper) obj).data);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
