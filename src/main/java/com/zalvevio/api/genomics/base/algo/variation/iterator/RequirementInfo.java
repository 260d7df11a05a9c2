package com.zalvevio.api.genomics.base.algo.variation.iterator;

/**
 * How often the start of an alignment of one kind must be marked while positions are collected.
 */
public enum RequirementInfo {
    /** The start is never marked. */
    NOT_REQUIRED,
    /** The start is marked once; further starts with nothing written in between are not. */
    REQUIRED_FIRST_TIME,
    /** Every start is marked. */
    REQUIRED_EVERY_TIME
}
