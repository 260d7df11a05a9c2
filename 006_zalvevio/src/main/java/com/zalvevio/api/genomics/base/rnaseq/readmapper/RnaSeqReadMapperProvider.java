/*
 * Creates read mappers from an input and parameters and reports what they can do, which
 * RnaSeqReadMapperRequirementsChecker compares against requirements.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

public interface RnaSeqReadMapperProvider {

	RnaSeqReadMapper instantiateReadMapper(RnaSeqReadMapperInput input, RnaSeqParameters params) throws RnaSeqReadMapperInstantiateException;

	default void cleanupReadMapper(RnaSeqReadMapper readMapper, RnaSeqReadMapperInput input, RnaSeqParameters params) {
	}

	default boolean hasReadMapperVariant() {
		return false;
	}

	/**
	 * Throws by default, so callers must check hasReadMapperVariant, which defaults to false,
	 * before calling this.
	 */
	default ReadMappingAlgoExecutableVariant createReadMapperVariant(RnaSeqContext rnaSeqContext, RnaSeqParameters params) {
		throw new UnsupportedOperationException("Did not expect this to be called when hasReadMapperVariant returns false");
	}

	boolean canPreserveInputReadsOrder();

	boolean canPreserveInputReadAnnotations();

	boolean canOutputUnmappedReads();

	/**
	 * Unlike the other capability flags, paired-read support defaults to true.
	 */
	default boolean canHandlePairedReads() {
		return true;
	}

}
