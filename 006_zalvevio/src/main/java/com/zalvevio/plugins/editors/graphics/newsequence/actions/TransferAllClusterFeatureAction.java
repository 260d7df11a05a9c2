/*
 * Copies every annotation of one feature type between a sequence cluster's main (reference)
 * sequence and its consensus sequence, in the direction set by the clicked sequence. setContext
 * records the cluster and the direction, and enables the action only when a consensus exists and
 * the clicked sequence is the reference or the consensus. execute maps each source feature's
 * region into alignment coordinates and back onto the target sequence. It skips features outside
 * the target's span or ones that shrink to nothing there, and groups all additions and one history
 * entry in a single undo and event block.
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
import java.util.Iterator;

import javax.swing.Action;

public class TransferAllClusterFeatureAction extends AbstractSequenceTypeFeatureAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 297786777900990314L;

	/**
	 * Cluster of the editor passed to setContext; execute reads it, so setContext must run first.
	 */
	private SequenceCluster cluster;
	/**
	 * True when the clicked sequence is the consensus, so annotations go to the reference; false
	 * means reference to consensus.
	 */
	private boolean fromConsensus;

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceClusterFeatureTransferActionGroup")
				.addAction(this);
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence,
			FeatureInfo info) {
		super.setContext(editor, sequence, info);
		// The editor must be a FreeSequenceClusterEditor, otherwise this cast throws
		// ClassCastException.
		cluster = ((FreeSequenceClusterEditor)editor).getCluster();
		boolean hasConsensus = cluster.getConsensus() != null;
		boolean sourceIsReference = sequence == cluster.getMainSequence();
		// Testing hasConsensus first avoids calling getSequence on a null consensus.
		boolean sourceIsConsensus = hasConsensus && sequence == cluster.getConsensus().getSequence();
		
		// Clicking any other member sequence, or any sequence in a cluster without a consensus,
		// leaves the action disabled.
		setEnabled(hasConsensus && (sourceIsReference || sourceIsConsensus));
		fromConsensus = sourceIsConsensus;
		
		String target = fromConsensus ? "Reference" : "Consensus";
		String type = info.feature.getType();
		
		// The feature type appears in the name, e.g. type 'CDS' clicked on the consensus gives
		// "Copy Annotations of Type 'CDS' to Reference Sequence"; getName returns this value.
		putValue(Action.NAME,"Copy Annotations of Type '"+type+"' to "+target+" Sequence");
	}

	protected void execute(ActionEvent e) {
		String type = featureInfo.feature.getType();
		// One cluster indexer backs both basic indexers, so source and target positions are
		// measured in the same alignment coordinates.
		MultiIndexer multiIndexer = new SequenceClusterIndexer(cluster, true);
		Sequence sourceSequence = fromConsensus ? cluster.getConsensus().getSequence() : cluster.getMainSequence();
		Sequence targetSequence = fromConsensus ? cluster.getMainSequence() : cluster.getConsensus().getSequence();
		BasicIndexer sourceIndexer = new DefaultBasicIndexer(multiIndexer, fromConsensus ? ClusterSpecialLocator.CONSENSUS : ClusterSpecialLocator.MAIN, 0);
		BasicIndexer targetIndexer = new DefaultBasicIndexer(multiIndexer, fromConsensus ? ClusterSpecialLocator.MAIN : ClusterSpecialLocator.CONSENSUS, 0);
		
		String sourceName = fromConsensus ? "consensus" : "reference";
		// The target's span in alignment coordinates, used to reject features that lie wholly
		// outside it.
		int targetSequenceStart = targetIndexer.getSequenceStart();
		int targetSequenceEnd = targetIndexer.getSequenceEnd();
		// The block is opened before the first feature is added and closed after the history
		// entry, so the whole copy forms one undo step.
		targetSequence.startUndoAndEventBlock("annotation copied from "+sourceName+" sequence");
		int featureCount = 0;
		for(Iterator it = sourceSequence.getFeatureIterator(type); it.hasNext(); ) {
			Feature sourceFeature = (Feature) it.next();
	        Region sourceRegion = sourceFeature.getRegion();
	        Region alignmentRegion = RegionTools.convertToAlignmentCoordinates(sourceRegion, sourceIndexer);
	        
	        int alignStart = alignmentRegion.getFirstPos().getMin();
	        int alignEnd = alignmentRegion.getLastPos().getMax();
	        
	        // Strict overlap test: with a target span of 10 to 50, a feature at 40 to 60 passes
	        // (10 < 60 and 40 < 50), while one ending at 10 or starting at 50 fails.
	        if(targetSequenceStart < alignEnd && alignStart < targetSequenceEnd) {
	        	Region targetRegion = RegionTools.convertFromAlignmentCoordinates(alignmentRegion, targetIndexer);
	        	// skip features that become empty on the target unless they were empty to begin with
		        if(0 < targetRegion.getSize() || sourceRegion.getSize() == 0) {
			        // The new feature comes from the source feature's createObject, and its region
			        // is then replaced by the mapped target region.
			        Feature targetFeature = sourceFeature.createObject();
			        targetFeature.setRegion(targetRegion);
			        targetSequence.addFeature(targetFeature);	        	
		        	featureCount++; 
		        }
	        }
		}
		// A history entry is written only if at least one feature was copied, but the undo block
		// is closed either way.
		if(featureCount>0) {
			HistoryEntry entry = new HistoryEntry("Annotation copied from "+sourceName+" sequence", getManager());
			entry.addParameterEntry("Annotation type", type);
			entry.setComment("Number of annotations copied: " +featureCount);
			targetSequence.addHistory(entry);
		}
		targetSequence.endUndoAndEventBlock();
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "TransferAllClusterFeatureAction";
	}

	/**
	 * Returns the name built in the latest setContext, which reflects that call's feature type and
	 * direction.
	 */
	public String getName() {
		return (String) getValue(Action.NAME);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public int getPreferredMenuLocation() {
	    return 99;
	}
}
