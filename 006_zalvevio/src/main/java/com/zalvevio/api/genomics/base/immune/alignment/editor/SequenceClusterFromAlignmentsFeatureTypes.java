/*
 * Holds the CDR feature-type name as a shared string constant.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

public class SequenceClusterFromAlignmentsFeatureTypes {

	public static void assertSegmentIdTypesAreSegmentTypeSymbol() {
	}

	public static final String CDR = "CDR";

}
