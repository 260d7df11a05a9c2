/*
 * Stores a read's index and R1 flag as annotations on the sequence under fixed keys, and reads
 * them back. The getters cast whatever is stored under those keys. isR1 treats a null annotation
 * as R1, while getTemporaryReadIndex passes null through unchanged.
 */
package com.zalvevio.genomics.base.immune;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public class TemporaryReadAnnotator {
	private static final String TEMPORARY_READ_IDX_ANNOTATION = "TEMPORARY_READ_IDX";
	private static final String TEMPORARY_IS_R1_ANNOTATION = "TEMPORARY_IS_R1";

	private TemporaryReadAnnotator() {
	}

	public static void setAnnotations( BasicSequence read, long readIdx, boolean isR1 ) {
		read.addAnnotation( TEMPORARY_READ_IDX_ANNOTATION, readIdx );
		read.addAnnotation( TEMPORARY_IS_R1_ANNOTATION, isR1 );
	}

	public static Long getTemporaryReadIndex( BasicSequence read ) {
		final Object annotation = read.getAnnotation( TEMPORARY_READ_IDX_ANNOTATION );
		// setAnnotations passes a long, so the stored value is expected to come back as a Long.
		final Long readIdx = (Long) annotation;
		return readIdx;
	}

	public static boolean isR1( BasicSequence read ) {
		final Object annotation = read.getAnnotation( TEMPORARY_IS_R1_ANNOTATION );
		final Boolean isR1 = (Boolean) annotation;
		// A null annotation counts as R1.
		return isR1 == null ? true : isR1;
	}
}
