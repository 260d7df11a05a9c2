/*
 * Wraps one string as a metadata value, with equality, hash code and text form all taken from that
 * string; the constructor accepts null, while the stringValue factory rejects it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import java.util.Objects;

/**
 * A metadata value wrapping a string.
 */
public class MetadataValue {

    private final String value;

    public MetadataValue(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object obj) {

        // A null argument fails this pattern test and yields false; two wrappers holding null are
        // equal.
        if (obj instanceof MetadataValue that) {

            return Objects.equals(this.value, that.value);
        }

        return false;
    }

    @Override
    public String toString() {

        // Gives null if the wrapped string is null.
        return value;
    }

    public static MetadataValue stringValue(String s) {
        if (s==null) {
            throw new IllegalArgumentException("Metadata value cannot be null");
        }
        return new MetadataValue(s);
    }
}
