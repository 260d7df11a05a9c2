/*
 * Holds fixed text for iterate-unit error messages. Most constants end in a space or in "for " so
 * that a caller can append the element or channel it reports on. NOT_AVAILABLE_IN starts and ends
 * with a space so it can sit between two names.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class IterateUnitMessages {
  public static final String DISTINCT_INPUT_COUNT_MESSAGE = "Got distinct number of inputs to iterations";
  public static final String NOT_AVAILABLE_IN = " is not available in ";
  public static final String DIFFERENT_NESTING_DEPTHS = "Different nesting depths for ";
  public static final String DIFFERENT_JOIN_GROUP_COUNT = "Different number of join groups for ";
  public static final String DIFFERENT_JOIN_CHANNELS = "Different channels for joins for ";
  public static final String EXPECTED_ONE_PRIMARY_CHANNEL = "Expected exactly one channel with joins (i.e., primary) for ";
  public static final String AMBIGUOUS_JOIN_GROUPS = "Ambiguous join groups for ";
  public static final String MISSING_JOIN_GROUP = "Missing join group for ";
  public static final String NON_INPUT_UPSTREAM = "Got non-input element upstream in per-input element iteration mode: ";
}
