package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.genomics.base.algo.readmapping.FilteredReferences;
import com.zalvevio.api.genomics.base.algo.readmapping.References;

import java.util.List;

/**
 * Extends {@link References} for RNA-Seq specific implementations
 *
 */
public interface ReferencesRnaSeqInterface extends References {

	/**
	 * Get filtered references for RNA-Seq analysis.
	 * @return References
	 */
	List<? extends FilteredReferences> getFilteredReferencesForRnaSeq();

	boolean isIncludeGenes();

	boolean isIncludeTranscripts();
}
