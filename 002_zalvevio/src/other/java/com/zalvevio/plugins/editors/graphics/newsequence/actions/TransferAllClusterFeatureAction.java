/*
 * Copies every annotation of the clicked feature's type between a sequence cluster's main
 * (reference) sequence and its consensus sequence, in the direction away from the clicked
 * sequence. setContext reads the cluster from the editor and builds the menu label. It enables the
 * action only when a consensus exists and the clicked sequence is the main or consensus one.
 * execute maps each source feature through alignment coordinates into the target and copies those
 * overlapping the target's span, all inside one undo and event block on the target.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ClusterSpecialLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeSequenceClusterEditor;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class TransferAllClusterFeatureAction extends AbstractSequenceTypeFeatureAction {

    public final static String PLUGIN_GROUP = "free"; 
    
	private static final long serialVersionUID = 297786777900990314L;
	/**
	 * Set in setContext from the editor, which must be a FreeSequenceClusterEditor or the cast
	 * fails.
	 */
	private SequenceCluster cluster;
	/**
	 * True when the clicked sequence is the consensus, so copies go from consensus to main
	 * sequence; false means main to consensus.
	 */
	private boolean toReference;
	
	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceClusterFeatureTransferActionGroup").addAction(this);
	}
	
	public void setContext(SequenceTypeEditor editor, Sequence sequence,
			FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		cluster = ((FreeSequenceClusterEditor)editor).getCluster();
		boolean hasConsensus = cluster.getConsensus() != null;
		boolean _toReference = sequence == cluster.getMainSequence();
		boolean _toConsensus = hasConsensus && sequence == cluster.getConsensus().getSequence();
		setEnabled(hasConsensus && (_toReference || _toConsensus));
		// Here _toConsensus means the clicked sequence is the consensus. For example, a feature on
		// the consensus sets toReference and gives a label ending "to Reference Sequence".
		toReference = _toConsensus;
		String targetName = toReference ? "Reference" : "Consensus";
		String type = featureInfo.feature.getType();
		putValue(NAME, "Copy Annotations of Type '" + type + "' to " + targetName + " Sequence");
	}

	protected void execute(ActionEvent e) {
		String type = featureInfo.feature.getType();
		SequenceClusterIndexer mainAlignmentIndexer = new SequenceClusterIndexer(cluster, true);
		Sequence from = toReference ? cluster.getConsensus().getSequence() : cluster.getMainSequence();
		Sequence to = toReference ? cluster.getMainSequence() : cluster.getConsensus().getSequence();

		// ind1 indexes the source row and ind2 the target row of the same cluster indexer, so a
		// region can pass from source to alignment to target coordinates.
		BasicIndexer ind1 = new DefaultBasicIndexer(mainAlignmentIndexer, toReference ? ClusterSpecialLocator.CONSENSUS : ClusterSpecialLocator.MAIN, 0);
		BasicIndexer ind2 = new DefaultBasicIndexer(mainAlignmentIndexer, toReference ? ClusterSpecialLocator.MAIN : ClusterSpecialLocator.CONSENSUS, 0);

		String text = toReference ? "consensus" : "reference";
		// The target's span from ind2, against which each converted source region is tested.
		int start = ind2.getSequenceStart();		
		int end = ind2.getSequenceEnd();
		to.startUndoAndEventBlock("annotation copied from " + text + " sequence");
		int count = 0;
		Iterator<Feature> iterator = from.getFeatureIterator(type);
		while (iterator.hasNext()) {
			Feature feature = iterator.next();
			Region region1 = feature.getRegion();
			Region region = RegionTools.convertToAlignmentCoordinates(region1, ind1);
			int fstart = region.getFirstPos().getMin();
			// This is a strict overlap test. With start 10 and end 50, a region spanning 40 to 60
			// passes because 10 < 60 and 40 < 50. A region spanning 0 to 10 fails because 10 < 10
			// is false.
			if (start < region.getLastPos().getMax() && fstart < end) {
				Region newRegion = RegionTools.convertFromAlignmentCoordinates(region, ind2);
				// A region that converts to size 0 is dropped, unless the source region was
				// already size 0, in which case it is still copied.
				if ( 0 < newRegion.getSize() || region1.getSize() == 0) {
					Feature newFeature = (Feature) feature.createObject();
					newFeature.setRegion(newRegion);
					to.addFeature(newFeature);
					count++;
				}
			}
		}
		// The history entry is added only when at least one annotation was copied, but the undo
		// block is opened and closed either way.
		if (count > 0) {
			HistoryEntry h = new HistoryEntry("Annotation copied from " + text + " sequence", getManager());
			h.addParameterEntry("Annotation type", type);
			h.setComment("Number of annotations copied: " + count);
			to.addHistory(h);
		}
		to.endUndoAndEventBlock();
	}

	public double getVersion() {
		return 1.0;
	}
	public String getClassKey() {
		return "TransferAllClusterFeatureAction";
	}
	public String getName() {
		return (String) getValue(NAME);
	}
	
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public int getPreferredMenuLocation() {
		return 99;
	}
}
