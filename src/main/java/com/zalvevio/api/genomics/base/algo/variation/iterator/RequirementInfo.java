package com.zalvevio.api.genomics.base.algo.variation.iterator;

/**
 * How often the start of an alignment of one kind must be marked while positions are collected.
 */
public enum RequirementInfo {
    /** The start is never marked. */
    NOT_REQUIRED(0),
    /** The start is marked once; further starts with nothing written in between are not. */
    REQUIRED_FIRST_TIME(1),
    /** Every start is marked. */
    REQUIRED_EVERY_TIME(2);

    private final int value;

    RequirementInfo(int value) {
        this.value = value;
    }

    /**
     * Returns how strong the requirement is: the larger value asks for more marks, so of two
     * requirements the one with the larger value covers the other.
     */
    public int getValue() {
        return value;
    }
}
