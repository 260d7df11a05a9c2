/*
 * Wraps a single metadata string. Equality and hash are taken from that string, and toString
 * returns it unchanged.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import java.util.Objects;

public class MetadataValue {

    private final String value;

    /**
     * The public constructor accepts null while stringValue rejects it; equals and hashCode handle
     * null through Objects.
     */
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
        if (obj instanceof MetadataValue) {
            MetadataValue other = (MetadataValue) obj;
            return Objects.equals(this.value, other.value);
        }
        return false;
    }

    @Override
    public String toString() {
        return value;
    }

    public static MetadataValue stringValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Metadata value cannot be null");
        }
        return new MetadataValue(value);
    }
}
