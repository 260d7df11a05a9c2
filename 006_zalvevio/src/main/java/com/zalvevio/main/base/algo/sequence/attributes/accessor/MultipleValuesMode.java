package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * Supported modes of internal handling of multiple values that may be possible to add to
 * a column, e.g. when setting annotations where only a single occurrence thereof is allowed
 * or when multiple differing values are supplied in input.
 */
public enum MultipleValuesMode {
    /**
     * Values are collected into one separator-joined value.
     */
    SUPPORTED,
    /**
     * An existing value is kept and the new one dropped.
     */
    NOT_SUPPORTED_SKIP_IF_SET,
    NOT_SUPPORTED_OVERWRITE_IF_SET;
}
