package com.zalvevio.referencedata;

/**
 * An enum for in which locations the existence of a reference model is defined.
 */
public enum ReferenceModelLocation {
    LOCAL("local"), SERVER("server"), BOTH("local & server"), NOWHERE("nowhere");

    private String description;

    ReferenceModelLocation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
