package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * Public interface for a graphics editor that shows a sequence cluster.
 * 
 */
public interface SequenceClusterEditor extends SequenceTypeEditor {
	/**
	 * Get the SequenceCluster displayed by this editor.
	 * 
	 * @return the SequenceCluster
	 */
	SequenceCluster getCluster();

	/**
	 * @return the global alignment (of the cluster, not the consensus)
	 */
	GlobalAlignment getGlobalAlignment();
	
	/**
	 * The matchTracklet is nonnull if the global alignment only contains end gaps (fixed assembly results).
	 * If this tracklet is non null, it means that clusters can only be moved as units horizontally, and not vertically.
	 * 
	 * @return a status tracklet which contains information about each match in the sequence cluster
	 */
	MatchTracklet getMatchTracklet();

	/**
	 * Alignments are numbered horizontally two different ways: simply by
	 * position (means that some positions are unused if a no changes have been
	 * done to the assembly.) or according to the consensus from without end
	 * gaps.
	 * 
	 * This marks that position and will give the new set of numbers
	 */
	MultiIndexer getMultiIndexer();

	/**
	 * Something that may request a new sequence to the all-gaps consensus.
	 * 
	 */
	void refreshGlobalAlignment();
	
	/**
	 * The assembly side panel model is a part of this class that has been designed to work
	 * around the assumption that only one graphics view will be shown at the time of a specific
	 * assembly. It contains information about what coverage mode is chosen and what column markers
	 * are chosen from what positions, so these are shared among all views. An editor may also return
	 * null here, which means that no assembly side panel will be shown for this GraphicsEditor.
	 */
	AssemblySidePanelModel getAssemblyModel();
}
