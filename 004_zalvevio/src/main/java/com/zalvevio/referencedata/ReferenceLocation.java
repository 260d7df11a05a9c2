package com.zalvevio.referencedata;

/**
 *         Enum describing where to get reference data from ({@code LOCAL}, {@code SERVER}, {@code BOTH}, {@code NOWHERE})
 */
public enum ReferenceLocation {
    /**
     * Labels are display text; BOTH shows as "local & server".
     */
    LOCAL("local"),
    SERVER("server"),
    BOTH("local & server"),
    NOWHERE("nowhere");

    private String label;

    ReferenceLocation(String label) {
        this.label = label;
    }
    public String getLabel() {
        return label;
    }
}
