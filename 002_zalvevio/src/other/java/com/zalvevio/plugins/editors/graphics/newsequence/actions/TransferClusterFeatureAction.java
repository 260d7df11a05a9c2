/*
 * Copies a single annotation between a sequence cluster's main sequence and its consensus, in the
 * direction away from the clicked sequence. setContext does the work up front: it converts the
 * feature's region through alignment coordinates into the target and keeps the prepared copy and
 * target in fields. It enables the action only when that copy exists. execute then adds the
 * prepared copy and a history entry inside one undo and event block, and cleanup drops all three
 * references.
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

public class TransferClusterFeatureAction extends AbstractSequenceTypeFeatureAction {
	
    public final static String PLUGIN_GROUP = "free"; 
    
	private static final long serialVersionUID = -5695219774648990160L;
	
	private SequenceCluster cluster;
	/**
	 * Target sequence, chosen opposite the clicked one; null when the action does not apply.
	 */
	private Sequence toDNA;
	/**
	 * Feature prepared in setContext with its region already converted into the target; null
	 * disables the action.
	 */
	private Feature copy;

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
		// The label names the opposite row: clicking the consensus offers "Reference", and
		// anything else offers "Consensus".
		String targetName = _toConsensus ? "Reference" : "Consensus";
		putValue(NAME, "Copy Annotation to " + targetName + " Sequence");
		// Both are reset first, so a context where no copy can be made does not keep the copy from
		// a previous context.
		toDNA = null;
		copy = null;
		if (hasConsensus && (_toReference || _toConsensus)) {
			SequenceClusterIndexer mainAlignmentIndexer = new SequenceClusterIndexer(cluster, true);
			toDNA = _toConsensus ? cluster.getMainSequence() : cluster.getConsensus().getSequence();

			BasicIndexer ind1 = new DefaultBasicIndexer(mainAlignmentIndexer, _toConsensus ? ClusterSpecialLocator.CONSENSUS : ClusterSpecialLocator.MAIN, 0);
			BasicIndexer ind2 = new DefaultBasicIndexer(mainAlignmentIndexer, _toConsensus ? ClusterSpecialLocator.MAIN : ClusterSpecialLocator.CONSENSUS, 0);

			Region region1 = featureInfo.feature.getRegion();
			Region region = RegionTools.convertToAlignmentCoordinates(region1, ind1);
			int fstart = region.getFirstPos().getMin();
			int fend = region.getLastPos().getMax();
			// The feature is copied only when its alignment span strictly overlaps the target's
			// span. For example, a target from 10 to 50 accepts a feature spanning 40 to 60 but
			// not one spanning 0 to 10.
			if (ind2.getSequenceStart() < fend && fstart < ind2.getSequenceEnd()) {
				Region newRegion = RegionTools.convertFromAlignmentCoordinates(region, ind2);
				copy = (Feature) featureInfo.feature.createObject();
				copy.setRegion(newRegion);
				toDNA = _toConsensus ? cluster.getMainSequence() : cluster.getConsensus().getSequence();
			}
		}
		setEnabled(copy != null);
	}
	
	public void cleanup() {
		super.cleanup();
		cluster = null;
		toDNA = null;
		copy = null;
	}

	/**
	 * Relies on setContext having prepared toDNA and copy, which the enabled flag guards; after
	 * cleanup both are null.
	 */
	protected void execute(ActionEvent e) {
		// If the target is the main sequence, the source must have been the consensus.
		String fromText = toDNA == cluster.getMainSequence() ? "consensus" : "reference";
		toDNA.startUndoAndEventBlock("annotation copied from " + fromText + " sequence");
		toDNA.addFeature(copy);
		HistoryEntry h = new HistoryEntry("Annotation copied from " + fromText + " sequence", getManager());
		h.addParameterEntry("Annotation name", copy.getName());
		h.addParameterEntry("Annotation type", copy.getType());
		h.addParameterEntry("Annotation region", copy.getRegion().toUserString());
		toDNA.addHistory(h);
		toDNA.endUndoAndEventBlock();
	}

	public double getVersion() {
		return 1.0;
	}
	public String getClassKey() {
		return "TransferClusterFeatureAction";
	}
	
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
	
	public int getPreferredMenuLocation() {
		return 98;
	}
	
	public String getName() {
		return (String) getValue(NAME);
	}

}
