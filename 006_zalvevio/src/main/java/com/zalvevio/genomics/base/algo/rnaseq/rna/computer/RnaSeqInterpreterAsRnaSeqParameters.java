/*
 * Exposes the user-set RNA-seq parameters held by an RnaSeqInterpreter through typed getters. Most
 * getters read the parameter's current value and cast it to the expected type, so a stored value
 * of another type fails with a ClassCastException and a null numeric or boolean value fails on
 * unboxing. Coverage bias, spike-in evaluation method and barcode grouping all follow from the
 * single library-type parameter.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqReferenceParameterHelper;
import com.zalvevio.api.genomics.base.rnaseq.support.RnaSeqParametersFromReferenceParameterHelper;

public class RnaSeqInterpreterAsRnaSeqParameters implements
		RnaSeqParametersFromReferenceParameterHelper {

	private final RnaSeqInterpreter params;

	public RnaSeqInterpreterAsRnaSeqParameters(RnaSeqInterpreter params){
		this.params = params;
	}

	@Override
	public RnaSeqReferenceParameterHelper getReferenceParameterHelper() {
		// Returned as is, not read through get() like the other parameters.
		return params.referenceParameterHelper;
	}

	@Override
	public int getMaxAlignments() {
		return (Integer)params.maxAlignments.get();
	}

	@Override
	public RnaSeqInterpreter.ExpressionValue getExpressionValue() {
		return (RnaSeqInterpreter.ExpressionValue) params.expressionColumn.get();
	}

	@Override
	public RnaSeqInterpreter.CoverageBias getCoverageBias() {
		// Coverage bias has no parameter of its own and is taken from the chosen library type.
		return ((RnaSeqInterpreter.RnaLibraryType) params.libraryType.get()).getCoverageBias();
	}

	@Override
	public RnaSeqInterpreter.SpikeInEvaluationMethod getSpikeInEvaluationMethod() {
		return ((RnaSeqInterpreter.RnaLibraryType)params.libraryType.get()).getSpikeInEvaluationMethod();
	}

	@Override
	public boolean isGroupReadsByBarcode() {
		// Compared by identity with the enum constant, so reads are grouped by barcode only for
		// three-prime sequencing and for no other library type.
		return RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING == params.libraryType.get();
	}

	@Override
	public boolean isAutoDetectPairedDistances() {
		return ((Boolean)params.autoDetectPairedDistances.get()).booleanValue();
	}

	@Override
	public int getMismatchCost() {
		return (Integer)params.mismatchCost.get();
	}

	@Override
	public int getDeletionCost() {
		return (Integer)params.deletionCost.get();
	}

	@Override
	public int getInsertionCost() {
		return (Integer)params.insertionCost.get();
	}

	@Override
	public boolean isGlobalAlignment() {
		return ((Boolean)params.globalAlignment.get()).booleanValue();
	}

	@Override
	public double getLengthFraction() {
		return (Double)params.lengthFraction.get();
	}

	@Override
	public double getSimilarityFraction() {
		return (Double)params.similarityFraction.get();
	}

	@Override
	public boolean isRpkmWithoutTranscripts() {
		return ((Boolean)params.rpkmWithoutTranscripts.get()).booleanValue();
	}

	@Override
	public RnaSeqInterpreter.StrandSpecific getStrandSpecific() {
		return (RnaSeqInterpreter.StrandSpecific) params.strandSpecific.get();
	}

	@Override
	public RnaSeqInterpreter.PairedReadsCountingScheme getPairedReadsCountingScheme() {
		// Derived by the enum's static helper from the whole interpreter rather than from a single
		// parameter value.
		return RnaSeqInterpreter.PairedReadsCountingScheme.get(params);
	}

	@Override
	public double getMinEmDifference() {
		return (Double)params.minEmDifference.get();
	}

	@Override
	public int getMaxEmIterations() {
		return (Integer)params.maxEmIterations.get();
	}
}
