/*
 * Extracts the contig or consensus sequence of each selected row of a cluster list, run through
 * AlgoActionTools with a save wizard step. One selected row yields a single sequence; several rows
 * yield a sequence list built in row order, with progress and stop checks. Every extracted
 * sequence gets a history entry that refers to the cluster list. The result is opened in a bottom
 * split of the current editor area when possible. userState carries the wizard state between runs.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.algorithm.AlgoActionTools;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

final class ExtractConsensusSequencesAction extends AbstractSequenceClusterListAction implements SequenceClusterListStateAction {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExtractConsensusSequencesAction");
	private static final long serialVersionUID = 7701531554628335289L;
	
	private Serializable userState;

	ExtractConsensusSequencesAction(final WorkbenchManager manager, final SequenceClusterList clusterList) {
		super(manager, clusterList);
	}

	protected void execute(final ActionEvent e) throws Exception {
		final List<ClcObject> allClusters = clusterList.getAllClusters();
		// Sorts the shared selectedRows array in place, so the output order follows the list order
		// rather than the selection order.
		Arrays.sort(selectedRows);
		
		userState = AlgoActionTools.executeWithSaveStepWithUserState(manager, this,
				new AlgoActionTools.AlgoSpec() {			   
					@Override
					public void execute(final Activity activity, final OutputHandler handler, final CallableExecutor objectModificationExecutor)
							throws AlgoException, InterruptedException {
						
						handler.postStatus("Extracting " + StringTools.getCountString(selectedRows.length, sequenceName() + " sequence", NumberFormat.getIntegerInstance()), null);
						final String capSequenceName = StringTools.capitalizeFirstLetter(sequenceName());
						
						final ClcObject result;
						// A single row produces a bare sequence instead of a one-element sequence
						// list.
						if (selectedRows.length == 1) {
							final int row = selectedRows[0];
							result = createConsensusSequence(allClusters.get(row));
						} else {
							final SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
							
							for (int i = 0; i < selectedRows.length; ++i) {
								final int row = selectedRows[i];
								builder.addSequence(createConsensusSequence(allClusters.get(row)));
								// True when i is a multiple of 256, that is at i = 0, 256, 512 and
								// so on. For 1024 rows, the progress reported at i = 256 is 0.25.
								if ((i & 0xff) == 0) {
									activity.checkStop();
									activity.setProgress((double)i/selectedRows.length);
								}
							}
							
							handler.postStatus("Finalizing sequence list", null);
							final SequenceList sl = builder.finish();
							// Naming and history are set inside a no-undo block, so these edits do
							// not become undo steps.
							sl.startNoUndoBlock();
							final HistoryEntry entry = new HistoryEntry(
									capSequenceName + " sequences extracted",
									getManager());
							entry.addReferredObject(clusterList);
							sl.setName(capSequenceName + " sequences from " + clusterList.getName());
							sl.addHistory(entry);
							sl.endNoUndoBlock();
							result = sl;
						}
						handler.postOutputObjects(Collections.singletonList(result), null);
					}
				},
				new AlgoActionTools.OpenObject() {
					@Override
					public Collection<ClcObject> openObjects(final Collection<ClcObject> out, final AlgoSaveWizardStepModel algoSaveWizardStepModel) {
						// Only the first output object is used, because the algo spec posts
						// exactly one.
						final ClcObject o = out.iterator().next();
						try {
							// On success, an empty collection is returned. If the split fails, the
							// error is logged and the object is returned instead.
							manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[] {o});
							return Collections.emptyList();
						} catch (Exception e) {
							LOGGER.error("", e);
							return Collections.singletonList(o);
						}
					}
				}, userState);
	}
	
	private Sequence createConsensusSequence(final ClcObject o) {
		final Sequence consensusSeq;
		// A row that is already a Sequence is copied as is and only receives the history entry
		// below.
		if (o instanceof Sequence) {
			consensusSeq = (Sequence) o.createObject();
		} else {
			final AssemblySequenceCluster cluster = (AssemblySequenceCluster) o;
			// De novo clusters give a copy of their main sequence; other clusters give a copy of
			// their consensus sequence.
			if (cluster.isDeNovoResult()) {
				consensusSeq = (Sequence) cluster.getMainSequence().createObject();
			} else {
				consensusSeq = (Sequence) cluster.getConsensus().getSequence().createObject();
			}
			consensusSeq.startNoUndoBlock();
			if (o instanceof AssemblySequenceCluster) {
				// Names are changed only for non-de novo lists. The description always gets the
				// average coverage with two decimals, for example 12.3456 becomes "Average
				// coverage: 12.35".
				if (!clusterList.isDeNovoResult()) {
					consensusSeq.setName("Consensus from " + o.getName());
				}
				final NumberFormat df = new DecimalFormat("0.00");
				consensusSeq.setDescription("Average coverage: " + df.format(cluster.getGlobalAlignment().getAverageCoverage()));
			}
			consensusSeq.endNoUndoBlock();
		}
		// Every extracted sequence, whatever its source, gets a history entry that refers to the
		// cluster list.
		consensusSeq.startNoUndoBlock();
		final String capSequenceName = StringTools.capitalizeFirstLetter(sequenceName());
		final HistoryEntry entry = new HistoryEntry(
				capSequenceName + " sequence extracted",
				getManager());
		entry.addReferredObject(clusterList);
		consensusSeq.addHistory(entry);
		
		consensusSeq.endNoUndoBlock();
		
		return consensusSeq;
	}

	
	@Override
	public String getName() {
		return "Extract " + StringTools.capitalizeFirstLetter(sequenceName());
	}
	
	@Override
	public String getToolTip() {
		return "Extracts the " + sequenceName() + " sequences of selected rows.";
	}
	
	private String sequenceName() {
		// Drives the wording of the name, tooltip, status messages and history entries.
		return clusterList.isDeNovoResult() ? "contig" : "consensus";
	}
	
	@Override
	public String getClassKey() {
		return "openConsensus";
	}
	
	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("editors/sequencelistgraphicalviewer");
	}
	
	@Override
	public Serializable getUserState() {
		return userState;
	}
	
	@Override
	public void setUserState(Serializable state) {
		userState = state;
	}
}
