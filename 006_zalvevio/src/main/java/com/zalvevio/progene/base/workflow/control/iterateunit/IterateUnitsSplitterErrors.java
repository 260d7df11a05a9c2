/*
 * Holds fixed error-message fragments as public string constants; the class has no state and no
 * methods.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateUnitsSplitterErrors {
    public static final String DISTINCT_ITERATE_INPUT_COUNT_PREFIX
            = "Got distinct number of inputs to iterations";

    /**
     * The fragment starts and ends with a space, so it can stand between two names inside a
     * sentence.
     */
    public static final String METADATA_COLUMN_NOT_AVAILABLE_SUBSTRING
            = " is not available in ";

    public static final String MIXTURE_NESTING_DEPTH_PREFIX
            = "Different nesting depths for ";

    public static final String DIFFERENT_JOIN_COUNT_PREFIX
            = "Different number of join groups for ";

    public static final String DIFFERENT_JOIN_CHANNEL_PREFIX
            = "Different channels for joins for ";

    public static final String MULTIPLE_WITH_JOINS_PREFIX
            = "Expected exactly one channel with joins (i.e., primary) for ";

    public static final String AMBIGUOUS_JOIN_GROUPING_PREFIX
            = "Ambiguous join groups for ";

    public static final String MISSING_JOIN_FOR_CHANNEL_PREFIX
            = "Missing join group for ";

    /**
     * The fragment ends with a colon and a space, so the offending element's text can follow it
     * directly.
     */
    public static final String PER_INPUT_ELEMENT_ITERATE_UNIT_NOT_INPUT
            = "Got non-input element upstream in per-input element iteration mode: ";
}
