/*
 * Declares the settings an RNA-Seq run reads: four lookups that resolve references, gene and mRNA
 * tracks and spike-in controls through an ApplicationContext, and a larger set of tuning values
 * that come with constant defaults. An implementer must supply the four context-based lookups and
 * may override any default it needs to change. Each default takes no arguments, ignores any state
 * and returns the same value on every call.
 */
package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqReferenceParameterHelper;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.List;

public interface RnaSeqParameters {
	/**
	 * Returns a list, so a run can be given more than one reference object, each resolved through
	 * the passed context.
	 */
	List<ClcObject> getReferences(ApplicationContext appContext);
	FeatureTrack getGeneTrack(ApplicationContext appContext);
	FeatureTrack getMrnaTrack(ApplicationContext appContext);
	SpikeInControl getSpikeIn(ApplicationContext appContext);
	
	default RnaSeqInterpreter.ExpressionValue getExpressionValue(){ return RnaSeqInterpreter.DEFAULT_EXPRESSION_VALUE; }
	default int getMaxAlignments(){ return 10; }
	default RnaSeqInterpreter.ReferenceType getReferenceType(){
		return RnaSeqReferenceParameterHelper.DEFAULT_REFERENCE_TYPE;
	}
	default RnaSeqInterpreter.CoverageBias getCoverageBias(){
		return RnaSeqInterpreter.CoverageBias.UNBIASED;
	}
	default RnaSeqInterpreter.SpikeInEvaluationMethod getSpikeInEvaluationMethod(){
		return RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT;
	}
	default boolean isGroupReadsByBarcode() { return false; }

	default boolean isAutoDetectPairedDistances() { return true; }
	/**
	 * With these defaults a deletion or an insertion costs 3 and a mismatch costs 2, so a gap is
	 * penalised more than a substitution.
	 */
	default int getMismatchCost() { return 2; }
	default int getDeletionCost() { return 3; }
	default int getInsertionCost() { return 3; }
	default boolean isGlobalAlignment() { return false; }
	/**
	 * Both fractions default to 0.8 and are written as fractions of one, not as percentages such
	 * as 80.
	 */
	default double getLengthFraction() { return 0.8; }
	default double getSimilarityFraction() { return 0.8; }

	default boolean isRpkmWithoutTranscripts() { return false; }

	default RnaSeqInterpreter.StrandSpecific getStrandSpecific(){
		return RnaSeqInterpreter.DEFAULT_STRAND_SPECIFIC;
	}
	default RnaSeqInterpreter.PairedReadsCountingScheme getPairedReadsCountingScheme(){
		return RnaSeqInterpreter.DEFAULT_PAIRED_READS_COUNTING_SCHEME;
	}

	/**
	 * The EM settings default to a minimum difference of 0.001 and a cap of 1000 iterations;
	 * override them as a pair when changing precision.
	 */
	default double getMinEmDifference() { return 0.001; }
	default int getMaxEmIterations() { return 1000; }

	// This defaults to the REPORT value.
	default ReportIdentifier getReportIdentifier() { return RnaSeqReportIdentifiers.REPORT; }
}
