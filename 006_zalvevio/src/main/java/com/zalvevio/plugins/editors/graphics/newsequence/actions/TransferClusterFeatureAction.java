/*
 * Copies the single clicked annotation from a sequence cluster's reference sequence to its
 * consensus sequence, or the other way round. setContext does the mapping up front: it maps the
 * feature's region through alignment coordinates onto the target sequence and stores the new
 * feature and its target. It enables the action only if a target feature was built. execute then
 * adds that stored feature and a history entry inside one undo and event block, and cleanup clears
 * the stored state.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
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

import javax.swing.Action;

public class TransferClusterFeatureAction extends AbstractSequenceTypeFeatureAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = -5695219774648990160L;

	private SequenceCluster cluster;
	/**
	 * Chosen in setContext when a consensus exists and the clicked sequence is the reference or
	 * the consensus; null otherwise.
	 */
	private Sequence targetSequence;
	/**
	 * Built in setContext only when the mapped feature overlaps the target span, and the action's
	 * enabled state follows whether this is non-null.
	 */
	private Feature targetFeature;

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceClusterFeatureTransferActionGroup")
				.addAction(this);
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence,
			FeatureInfo info) {
		super.setContext(editor, sequence, info);
		cluster = ((FreeSequenceClusterEditor)editor).getCluster();
		boolean hasConsensus = cluster.getConsensus() != null;
		boolean sourceIsReference = sequence == cluster.getMainSequence();
		boolean sourceIsConsensus = hasConsensus && sequence == cluster.getConsensus().getSequence();
		
		String target = sourceIsConsensus ? "Reference" : "Consensus";
		
		putValue(Action.NAME,"Copy Annotation to "+target+" Sequence");
		// Both are reset on every call, so a context that fails the checks below does not keep the
		// previous context's target.
		targetSequence = null;
		targetFeature = null;
		
		if(hasConsensus && (sourceIsReference || sourceIsConsensus)) {
			MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, true);
			// Set here even if the overlap test below fails; only targetFeature decides whether
			// the action is enabled.
			targetSequence = sourceIsConsensus ? cluster.getMainSequence() : cluster.getConsensus().getSequence();
			BasicIndexer sourceIndexer = new DefaultBasicIndexer(multiIndexer, sourceIsConsensus ? ClusterSpecialLocator.CONSENSUS : ClusterSpecialLocator.MAIN, 0);
	        BasicIndexer targetIndexer = new DefaultBasicIndexer(multiIndexer, sourceIsConsensus ? ClusterSpecialLocator.MAIN : ClusterSpecialLocator.CONSENSUS, 0);

	        Region sourceRegion = info.feature.getRegion();
	        Region alignmentRegion = RegionTools.convertToAlignmentCoordinates(sourceRegion, sourceIndexer);
	        
	        int alignStart = alignmentRegion.getFirstPos().getMin();
	        int alignEnd = alignmentRegion.getLastPos().getMax();
	        
	        // A feature whose alignment span ends at or before the target start, or begins at or
	        // after the target end, produces no target feature.
	        if(targetIndexer.getSequenceStart() < alignEnd && alignStart < targetIndexer.getSequenceEnd()) {
	        	Region targetRegion = RegionTools.convertFromAlignmentCoordinates(alignmentRegion, targetIndexer);
		        targetFeature = info.feature.createObject();
		        targetFeature.setRegion(targetRegion);
		        targetSequence = sourceIsConsensus ? cluster.getMainSequence() : cluster.getConsensus().getSequence();
	        }
		}
		setEnabled(targetFeature != null);
	}

	/**
	 * Drops the cluster, target sequence and prepared feature; execute needs setContext to run
	 * again after this.
	 */
	public void cleanup() {
		super.cleanup();
		cluster = null;
		targetSequence = null;
		targetFeature = null;
	}
	
	protected void execute(ActionEvent e) {
		// The direction is recovered from the stored target: a target equal to the main sequence
		// means the copy came from the consensus.
		String sourceName = targetSequence == cluster.getMainSequence() ? "consensus" : "reference";
		targetSequence.startUndoAndEventBlock("annotation copied from "+sourceName+" sequence");
        
	    // The object added is the one prepared in setContext, so running again without a new
	    // setContext passes the same object again.
	    targetSequence.addFeature(targetFeature);
	    
		HistoryEntry entry = new HistoryEntry("Annotation copied from "+sourceName+" sequence", getManager());
		entry.addParameterEntry("Annotation name", targetFeature.getName());
		entry.addParameterEntry("Annotation type", targetFeature.getType());
		// The region recorded is the target-side region after mapping, not the source region.
		entry.addParameterEntry("Annotation region", targetFeature.getRegion().toUserString());
		targetSequence.addHistory(entry);
		targetSequence.endUndoAndEventBlock();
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

	/**
	 * Returns the name set in setContext, which names the target as Reference or Consensus.
	 */
	public String getName() {
		return (String) getValue(Action.NAME);
	}
}
