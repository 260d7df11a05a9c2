/*
 * Declares one factory method that builds a PairedEndAnnotation from a main span, orientation,
 * side, match count and reference details.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

public interface PairedEndAnnotationBuilder {

	public PairedEndAnnotation createPairedEndAnnotation(int mainStart, int mainEnd, int version, boolean reversed,
			boolean isLeft, int matchCount, String referenceName, int referenceLength) throws IllegalStateException;

}
