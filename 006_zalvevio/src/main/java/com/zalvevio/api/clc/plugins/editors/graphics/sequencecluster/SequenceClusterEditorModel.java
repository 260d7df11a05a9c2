package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.concurrent.ExecutorService;

/**
 * The data structure shown by a SequenceClusterEditor.
 *
 */
public interface SequenceClusterEditorModel extends LinearSequenceTypeEditorModel {
	/**
	 * Call when the sequence cluster has changed externally. Recalculates the global alignment, updates the tracks, etc.
	 *
	 */
	public void refreshGlobalAlignment();

	/**
	 * @return Tracklet for this model.
	 */
	public MatchTracklet getMatchTracklet();

	/**
	 * @return The side panel representing the assembly model.
	 */
	public AssemblySidePanelModel getAssemblyModel();

	/**
	 * @return The global alignment.
	 */
	public GlobalAlignment getGlobalAlignment();

	/**
	 * @return Background task executor.
	 */
	public ExecutorService getExecutor();

	/**
	 * @return The model displays this cluster.
	 */
	public SequenceCluster getCluster();

	/**
	 * @return True if a non-empty selection is currently present.
	 */
	public boolean hasSelection();
}
