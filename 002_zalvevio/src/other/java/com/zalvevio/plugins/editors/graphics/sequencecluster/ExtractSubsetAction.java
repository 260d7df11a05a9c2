/*
 * Extracts the clusters in the selected rows of a sequence cluster list into a new list, running
 * as an algorithm with a save step. execute sorts the selected rows and hands AlgoActionTools two
 * callbacks. The first copies each selected cluster into a builder, names the result, adds history
 * to it and posts it. The second opens the result in the current workspace. The user state
 * returned by that call is kept in userState and passed back into the next run, and getUserState
 * and setUserState expose it through ClusterSettingsStateable.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.free.algorithm.AlgoActionTools;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

final class ExtractSubsetAction extends AbstractSequenceClusterListAction implements ClusterSettingsStateable {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ExtractSubsetAction");
	private static final long serialVersionUID = 5146532651854431136L;
	
	
	private Serializable userState;

	ExtractSubsetAction(final WorkbenchManager manager, final SequenceClusterList clusterList) {
		super(manager, clusterList);
	}

	@SuppressWarnings("rawtypes")
	protected void execute(final ActionEvent actionEvent) throws Exception {
		String clusterType;
		try {
			// This label appears in both the status text and the history entry, so a de novo
			// result gives "Contigs extracted".
			clusterType = clusterList.isDeNovoResult() ? "Contig" : "Read mapping";
		} catch (Exception e) {
			throw e;
		}
		final List allClusters = clusterList.getAllClusters();
		final ListBuilderSequenceClusterTarget builder = new ListBuilderSequenceClusterTarget(clusterList.isDeNovoResult());

		// selectedRows is sorted in place, so clusters enter the builder in row order rather than
		// in the order they were selected.
		Arrays.sort(selectedRows);

		userState = AlgoActionTools.executeWithSaveStepWithUserState(manager, this, new AlgoActionTools.AlgoSpec() {
			public void execute(Activity activity, OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
				output.postStatus("Extracting " + StringTools.getCountString(selectedRows.length, clusterType, "%,d"), null);
				for (int i = 0; i < selectedRows.length; i++) {
					final int row = selectedRows[i];
					final ClcObject cluster = ((ClcObject) allClusters.get(row)).createObject();
					builder.put(cluster);
					// checkStop lets a cancel end the loop between clusters. Progress is the
					// fraction done before the current row, so the second row of four reports
					// 0.25.
					activity.checkStop();
					activity.setProgress(i / (double) selectedRows.length);
				}
				final ClcObject extractedList = builder.createClcObject();
				// Name and history are set between startNoUndoBlock and endNoUndoBlock, and these
				// two calls must stay paired.
				extractedList.startNoUndoBlock();
				final HistoryEntry historyEntry = new HistoryEntry(clusterType + "s extracted", getManager());
				historyEntry.addReferredObject(ExtractSubsetAction.this.clusterList);
				// Only a cluster list or a sequence list gets the source name plus " subset", and
				// any other object keeps the name the builder gave it.
				if (extractedList instanceof SequenceClusterList || extractedList instanceof SequenceList) {
					extractedList.setName(ExtractSubsetAction.this.clusterList.getName() + " subset");
				}
				extractedList.addHistory(historyEntry);
				extractedList.endNoUndoBlock();
				output.postOutputObjects(Collections.singletonList(extractedList), null);
			}
		}, new AlgoActionTools.OpenObject() {
			public Collection<ClcObject> openObjects(Collection<ClcObject> ret, AlgoSaveWizardStepModel saveModel) {
				// Only the first returned object is used. If opening it succeeds, an empty
				// collection is returned. If opening it throws, the error is logged and the object
				// is returned in a one-element list instead.
				final ClcObject extractedList = ret.iterator().next();
				try {
					manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{extractedList});
				} catch (Exception e) {
					logger.error("", e);
					return Collections.singletonList(extractedList);
				}
				return Collections.emptyList();
			}
		}, userState);
	}

	public String getName() {
		return "Extract Subset";
	}

	public String getToolTip() {
		return "Extracts a subset of this list containing the data in the selected rows";
	}

	public String getClassKey() {
		return "extractSubset";
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/multicontig");
	}
	
	@Override
	public Serializable getUserState(){
		return userState;
	}

	@Override
	public void setUserState(Serializable userState){
		this.userState = userState;
	}
}
