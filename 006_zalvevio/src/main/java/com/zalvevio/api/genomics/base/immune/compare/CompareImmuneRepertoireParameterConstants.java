/*
 * Supplies user-facing labels and descriptions for the comparison's parameters. Two are output
 * toggles, for the heat map and the similarity table, which declare only a label and a
 * description. Two are resolution options, for ambiguous segments and missing C-segments; each of
 * these also declares a hyphenated key and a boolean default of true.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public class CompareImmuneRepertoireParameterConstants {

	public static final String CREATE_HEAT_MAP_LABEL = "Create heat map";
	public static final String CREATE_HEAT_MAP_DESCRIPTION = "Create a heat map based on the Jaccard similarities between samples.";

	public static final String CREATE_SIMILARITY_TABLE_LABEL = "Create similarity table";
	public static final String CREATE_SIMILARITY_TABLE_DESCRIPTION = "Output the Jaccard similarities between samples in a separate table.";

	/**
	 * The keys are short hyphenated strings, separate from the human-readable labels shown to
	 * users; no key is declared here for either output toggle.
	 */
	public static final String RESOLVE_AMBIGUOUS_SEGMENTS_KEY = "resolve-amb-segments";
	public static final String RESOLVE_AMBIGUOUS_SEGMENTS_LABEL = "Resolve ambiguous segments";
	public static final String RESOLVE_AMBIGUOUS_SEGMENTS_DESCRIPTION = "If the segments of a clonotype in one sample are ambiguous and the clonotype otherwise matches a clonotype in another sample with unambiguous segments, use this to resolve the ambiguous segments.";
	public static final boolean RESOLVE_AMBIGUOUS_SEGMENTS_DEFAULT = true;

	public static final String RESOLVE_MISSING_C_KEY = "resolve-missing-c";
	public static final String RESOLVE_MISSING_C_LABEL = "Resolve missing C-segment";
	public static final String RESOLVE_MISSING_C_DESCRIPTION = "If the C-segment of a clonotype in one sample is missing and is present in another sample, use this to resolve the missing C-segment";
	public static final boolean RESOLVE_MISSING_C_DEFAULT = true;

}
