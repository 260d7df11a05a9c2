/*
 * An action that opens the clusters at the selected rows of a cluster list. Selection changes
 * arrive through onIndicesChanged, which can disable the action. When the action runs, execute
 * collects each selected row's cluster through getCluster and hands the list to an
 * OpenObjectsTask, which runs under a busy message.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableIF;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

class OpenMappingsAction extends AbstractSequenceClusterListAction {
    private static final long serialVersionUID = 1L;

    OpenMappingsAction(WorkbenchManager mngr, SequenceClusterList list) {
        super(mngr, list);
    }

    @Override
    public void onIndicesChanged(int[] indices) {
        super.onIndicesChanged(indices);
        // The inherited handling runs first. After that, a selection larger than
        // EditorThresholds.TOO_MANY_EDITORS forces the action to be disabled. A selection exactly
        // equal to the threshold leaves whatever state the inherited handling set.
        if (EditorThresholds.TOO_MANY_EDITORS < indices.length)
            setEnabled(false);
    }

    protected void execute(ActionEvent event) throws Exception {
        openMappings();
    }

    @Override
    public String getClassKey() {
        return "openMapping";
    }

    @Override
    public String getName() {
        return "Open Mapping";
    }

    @Override
    public String getToolTip() {
        return "Opens the selected mapping(s) to inspect the alignment and statistics.";
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editors/assembly_editor");
    }

    private void openMappings() {
        // Clusters are collected in selectedRows order. That order decides which cluster
        // OpenObjectsTask opens in the bottom split, since it treats the first one differently.
        final List m = new ArrayList(selectedRows.length);
        for (int currentRow : selectedRows) {
            m.add(this.getCluster(currentRow));
        }
        BusyWindow.showBusyMessage("Loading...", manager.getCurrentMainFrame(), new OpenObjectsTask(this, m));
    }

    private ClcObject getCluster(int currentRow) {
        // A list that implements MultiContigTableIF is read through getObservedCluster. Any other
        // list has its getAllClusters() result indexed directly by row, and the element is cast to
        // ClcObject.
        return (clusterList instanceof MultiContigTableIF ? ((MultiContigTableIF) clusterList)
                .getObservedCluster(currentRow) : (ClcObject) clusterList.getAllClusters().get(currentRow));
    }

}
