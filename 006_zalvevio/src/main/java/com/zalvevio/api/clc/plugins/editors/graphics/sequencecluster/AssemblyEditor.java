package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;

/**
 * An editor for displaying assemblies.
 *
 */
public interface AssemblyEditor extends SequenceClusterEditor, AssemblyCanvasRendererContext {
	/**
	 * @return Model for an assembly sequence cluster.
	 */
	@Override
	public AssemblySequenceCluster getCluster();

	/**
	 * @return Indexer for the assembly.
	 */
	@Override
	public ConsensusIndexer getMultiIndexer();

	/**
	 * @return Assembly side panel model.
	 */
	public AssemblySidePanelModel getAssemblySidePanelModel();

	/**
	 * @return the editor model.
	 */
	@Override
	public AssemblyEditorModel getEditorModel();

}
