/*
 * Extracts the clusters in the selected rows of a sequence cluster list into a new object and
 * opens it in an editor. execute sorts the selected row indices and passes AlgoActionTools two
 * things: a spec that builds the result from those rows, and a callback that opens the output in
 * the current workspace. The user state returned by that call replaces the stored one, and the
 * stored value is passed back in on the next run. getUserState and setUserState let callers read
 * and replace the stored state.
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

final class ExtractSubsetAction
extends AbstractSequenceClusterListAction
implements SequenceClusterListStateAction {

    private static final Logger LOGGER
            = ClcLogger.getLogger(ClcLogger.Core, "ExtractSubsetAction");

    private static final long serialVersionUID = 5146532651854431136L;

    /**
     * Holds the state returned by the save-step run. It is null until the first run or a
     * setUserState call, and execute passes it into the next run.
     */
    private Serializable userState;

    ExtractSubsetAction(WorkbenchManager manager, SequenceClusterList clusterList) {
        super(manager, clusterList);
    }

    protected void execute(ActionEvent e) throws Exception {

        // The label used in the status text and in the history entry depends only on whether the
        // list is a de novo result.
        final String clusterType = clusterList.isDeNovoResult() ? "Contig" : "Read mapping";

        final List<ClcObject> allClusters = clusterList.getAllClusters();

        final ListBuilderSequenceClusterTarget builder
                = new ListBuilderSequenceClusterTarget(clusterList.isDeNovoResult());

        // Sorting in place makes clusters enter the builder in ascending row order, whatever order
        // the rows were selected in. The field also stays sorted after this call.
        Arrays.sort(selectedRows);

        userState = AlgoActionTools.executeWithSaveStepWithUserState(manager, this, new AlgoActionTools.AlgoSpec() {
            public void execute(Activity activity, OutputHandler handler, CallableExecutor objectModificationExecutor)
                    throws AlgoException, InterruptedException {

                // The count is formatted with %,d, so large counts get grouping separators.
                handler.postStatus("Extracting " + StringTools.getCountString(selectedRows.length, clusterType, "%,d"), null);

                for(int i=0;i<selectedRows.length;i++) {
                    int row = selectedRows[i];
                    ClcObject o = allClusters.get(row).createObject();
                    builder.put(o);
                    activity.checkStop();
                    // Progress is i/n after the row at position i is added. With 4 rows it reads
                    // 0, 0.25, 0.5 and 0.75, and it never reaches 1 inside the loop.
                    activity.setProgress((double)i / selectedRows.length);
                }

                ClcObject result = builder.createClcObject();

                // The history and name changes on the new object are made inside a no-undo block.
                result.startNoUndoBlock();

                HistoryEntry entry = new HistoryEntry(clusterType + "s extracted", getManager());
                // The history entry refers back to the source list the subset was taken from.
                entry.addReferredObject(clusterList);

                // Only list results are renamed to the source name plus " subset". Other result
                // types keep the name the builder gave them.
                if (result instanceof SequenceClusterList || result instanceof SequenceList)
                    result.setName(clusterList.getName() + " subset");

                result.addHistory(entry);
                result.endNoUndoBlock();

                handler.postOutputObjects(Collections.singletonList(result), null);
            }
        }, new AlgoActionTools.OpenObject() {
            public Collection<ClcObject> openObjects(Collection<ClcObject> out, AlgoSaveWizardStepModel algoSaveWizardStepModel) {
                // Only the first output is used; the spec above posts a single object.
                ClcObject o = out.iterator().next();
                try {
                    manager.getWorkspaceManager().getCurrentWorkspace()
                            .edit(new ClcObject[] {o});
                    return Collections.emptyList();
                } catch (Exception e) {
                    LOGGER.error("", e);
                    return Collections.singletonList(o);
                }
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

    public Serializable getUserState() {
        return userState;
    }

    public void setUserState(Serializable state) {
        this.userState = state;
    }
}
