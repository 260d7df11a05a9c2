/*
 * Holds the name constants and message texts used when splitting a workflow around Iterate and
 * Collect and Distribute elements. Messages that mention these elements are built from the two
 * name constants, so changing a name changes every such message.
 */
package com.zalvevio.progene.base.workflow.control.split;

/**
 * Common messages for errors in splitting.
 *
 */
public class SplitErrorMessages {

	public static final String COLLECT_AND_DISTRIBUTE_NAME = "Collect and Distribute";
	public static final String ITERATE_NAME = "Iterate";
	
	/**
	 * Resolves to "Collect and Distribute must be preceded by an upstream Iterate".
	 */
	public static final String COLLECT_WITHOUT_ITERATE_ERROR = 
		COLLECT_AND_DISTRIBUTE_NAME + " must be preceded by an upstream " + ITERATE_NAME;
	
	/**
	 * Only a prefix; the trailing space lets a location be appended directly.
	 */
	public static final String NESTING_DIFFERENT_PREFIX = "Different nestings at ";
	
	public static final String COLLECT_MATCH_ERROR = 
		COLLECT_AND_DISTRIBUTE_NAME + " must match exactly one " + ITERATE_NAME;
	
	/**
	 * A middle fragment with spaces on both ends. Concatenated as name + this + name +
	 * SEPARATE_PATH_SUFFIX, it reads "X must either be directly below Y, or in a separate path".
	 */
	public static final String MUST_BE_BELOW_MESSAGE = " must either be directly below ";
	public static final String SEPARATE_PATH_SUFFIX = ", or in a separate path";
	
	/**
	 * Unlike most messages here, this one and the next two end with a full stop.
	 */
	public static final String MULTIPLE_UPSTREAM_ITERATE_ERROR = 
		"Multiple upstream iterating paths cannot be connected to " + ITERATE_NAME + ".";
	public static final String ITERATE_DIRECT_COLLECT_ERROR = 
		ITERATE_NAME + " cannot be connected directly to " + COLLECT_AND_DISTRIBUTE_NAME + ".";
	public static final String INPUT_DIRECT_COLLECT_ERROR = 
		"An input cannot be connected directly to " + COLLECT_AND_DISTRIBUTE_NAME + ".";
	
	public static final String RESUMED_INNER_COLLECTED_ERROR = 
		"A resumed inner iteration cannot be connected to a path from a collected outer iteration.";
	public static final String RESUMED_BOTH_PATHS_ERROR = 
		"A resumed iteration cannot be connected to both the collected path and the iterating path.";
	
	/**
	 * Ends with a colon and a space so the mismatching elements can be appended.
	 */
	public static final String NESTING_LEVEL_MISMATCH_MESSAGE = "Mismatch detected in the nesting levels for control flow elements: ";
	
	public static final String OUTER_ITERATE_INNER_PATH_ERROR =
			"An outer " + ITERATE_NAME + " cannot be directly connected to an inner iterating path.";
}
