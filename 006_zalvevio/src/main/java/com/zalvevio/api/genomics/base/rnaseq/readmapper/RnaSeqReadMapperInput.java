/*
 * Supplies a read mapper with everything it works on: the RNA-Seq context, the input reads,
 * reference objects and references, a parameter mutator, a callback for results, an activity, the
 * requirements and a flag for producing unmapped reads.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.ReferencesRnaSeqInterface;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;

import java.util.List;

/**
 * Access to everything required for mapping the reads
 */
public interface RnaSeqReadMapperInput {

	RnaSeqContext getRnaSeqContext();

	RnaSeqInputSequenceSource getInputSequenceSource();

	/**
	 * Declared to throw IllegalStateException, which callers of this getter should expect.
	 */
	Iterable<? extends NucleotideSequenceSource> getInputSequences() throws IllegalStateException;

	List<? extends ClcObject> getReferenceObjects();

	AlgoParametersMutator getAlgoParametersMutator();

	/**
	 * Mapped and unmapped reads are handed to this callback through onReadsMapped and
	 * onReadsUnmapped.
	 */
	RnaSeqReadMapperCallback getCallback();

	Activity getActivity();

	ReferencesRnaSeqInterface getReferences();

	RnaSeqReadMapperInput withAlgoParametersMutator(AlgoParametersMutator algoParametersMutator);

	RnaSeqRequirements getRequirements();
	
	// Should the read mapper produce unmapped reads - those that are not aligned to the reference
	boolean isProduceUnmappedReads();
}
