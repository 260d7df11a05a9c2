/*
 * Extracts the contig or consensus sequence of each selected cluster as a new object, wording
 * names and history by whether the list is a de novo result. execute sorts the selected rows and
 * hands a job to AlgoActionTools, passing the stored save-step settings in and taking the returned
 * ones back. The job outputs one sequence for a single row, or one sequence list for any other
 * count, and opening the result tries a bottom split of the current editor area. toSequence makes
 * each output sequence and adds a history entry pointing back at the cluster list.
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

final class ExtractConsensusSequencesAction extends AbstractSequenceClusterListAction implements ClusterSettingsStateable {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, ExtractConsensusSequencesAction.class.getSimpleName());

    private static final long serialVersionUID = 7701531554628335289L;
    private Serializable userState;

    ExtractConsensusSequencesAction(WorkbenchManager manager, SequenceClusterList cluster) {
        super(manager, cluster);
    }

    protected void execute(ActionEvent e) throws Exception {
        final List<ClcObject> objectList = clusterList.getAllClusters();
        // Sorting in place also reorders the caller's array; ascending model rows put the list
        // entries in table model order.
        Arrays.sort(selectedRows);
        // The returned settings replace userState so the next run and the calling action can read
        // them back.
        userState = AlgoActionTools.executeWithSaveStepWithUserState(manager, this, new AlgoActionTools.AlgoSpec() {

            @Override
            public void execute(Activity activity, OutputHandler oh, CallableExecutor exec) throws AlgoException, InterruptedException {
                oh.postStatus("Extracting " + StringTools.getCountString(selectedRows.length, getResultKind() + " sequence", NumberFormat.getIntegerInstance()), null);
                String kind = StringTools.capitalizeFirstLetter(getResultKind());
                ClcObject seq = null;
                // One row gives that sequence on its own with no progress updates; an empty
                // selection falls into the list branch and gives an empty list.
                if (selectedRows.length == 1) {
                    int selectedRow = selectedRows[0];
                    seq = toSequence(objectList.get(selectedRow));
                } else {
                    SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                    for (int i = 0; i < selectedRows.length; i++) {
                        int selectedRow = selectedRows[i];
                        try {
                            slb.addSequence(toSequence(objectList.get(selectedRow)));
                            // True only when i is a multiple of 256, so stop checks and progress
                            // run at i = 0, 256, 512 and so on; for example 600 rows report
                            // progress 0, about 0.43 and about 0.85.
                            if ((i & 255) == 0) {
                                activity.checkStop();
                                activity.setProgress((double) i / (double) selectedRows.length);
                            }
                        } catch (AlgoException ex) {
                            throw ex;
                        }
                    }
                    oh.postStatus("Finalizing sequence list", null);
                    SequenceList list = slb.finish();
                    list.startNoUndoBlock();
                    HistoryEntry he = new HistoryEntry(kind + " sequences extracted", getManager());
                    he.addReferredObject(clusterList);
                    list.setName(kind + " sequences from " + clusterList.getName());
                    list.addHistory(he);
                    list.endNoUndoBlock();
                    seq = list;
                }
                oh.postOutputObjects(Collections.singletonList(seq), null);
            }
        }, new AlgoActionTools.OpenObject() {
            @Override
            public Collection<ClcObject> openObjects(Collection<ClcObject> objs, AlgoSaveWizardStepModel model) {
                // Only the first object is taken; the job posts exactly one.
                ClcObject o = objs.iterator().next();
                try {
                    manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[ ]{o});
                    return Collections.emptyList();
                } catch (Exception ex) {
                    LOG.error("", ex);
                    return Collections.singletonList(o);
                }
            }
        }, userState);
    }

    private Sequence toSequence(ClcObject obj) {
        final Sequence seq;
        // A plain sequence is copied through createObject; any other object must be an
        // AssemblySequenceCluster or the cast throws ClassCastException.
        if (obj instanceof Sequence) {
            Sequence cluster = (Sequence) obj;
            seq = (Sequence) cluster.createObject();
        } else {
            AssemblySequenceCluster cluster = (AssemblySequenceCluster) obj;
            // The cluster's own de novo flag chooses between its main sequence and its consensus
            // sequence.
            if (cluster.isDeNovoResult()) {
                seq = (Sequence) cluster.getMainSequence().createObject();
            } else {
                seq = (Sequence) cluster.getConsensus().getSequence().createObject();
            }
            seq.startNoUndoBlock();
            if (obj instanceof AssemblySequenceCluster) {
                // The rename checks the list's de novo flag, while the sequence choice above uses
                // the cluster's own flag.
                if (!clusterList.isDeNovoResult()) {
                    seq.setName("Consensus from " + obj.getName());
                }
                // Coverage is shown with exactly two decimals, for example 7.5 becomes "7.50".
                DecimalFormat coverageFormat = new DecimalFormat("0.00");
                seq.setDescription("Average coverage: " + coverageFormat.format(cluster.getGlobalAlignment().getAverageCoverage()));
            }
            seq.endNoUndoBlock();
        }
        // Every returned sequence, including plain-sequence copies, gets a history entry that
        // refers to the cluster list.
        seq.startNoUndoBlock();
        String kind = StringTools.capitalizeFirstLetter(getResultKind());
        HistoryEntry he = new HistoryEntry(kind + " sequence extracted", getManager());
        he.addReferredObject(clusterList);
        seq.addHistory(he);
        seq.endNoUndoBlock();
        return seq;
    }

    @Override
    public String getName() {
        return "Extract " + StringTools.capitalizeFirstLetter(getResultKind());
    }

    @Override
    public String getToolTip() {
        return "Extracts the " + getResultKind() + " sequences of selected rows.";
    }

    private String getResultKind() {
        // The same list-level flag drives the status text, names, history wording and tooltip.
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
    public void setUserState(Serializable st) {
        userState = st;
    }
}
