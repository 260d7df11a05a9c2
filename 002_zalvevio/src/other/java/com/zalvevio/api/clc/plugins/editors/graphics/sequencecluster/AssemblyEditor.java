/*
 * Interface that narrows the sequence cluster editor contract for assembly views, returning the
 * assembly-specific cluster and indexer types.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;

/**
 * The extended part of the SequenceClusterEditor made available by assembly
 * editors
 * 
 */
public interface AssemblyEditor extends SequenceClusterEditor {
	/**
	 * Covariant override, so callers holding an AssemblyEditor get an AssemblySequenceCluster
	 * without casting.
	 */
	AssemblySequenceCluster getCluster();

	/**
	 * ConsensusIndexer must be a subtype of MultiIndexer for this to override the inherited
	 * getMultiIndexer.
	 */
	ConsensusIndexer getMultiIndexer();

	AssemblySidePanelModel getAssemblySidePanelModel();
}
