/*
 * Base for table actions tied to one cluster list: the constructor stores the list and runs init,
 * and each selection update keeps the given model rows and enables the action only when at least
 * one row is selected.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

abstract class AbstractSequenceClusterListAction extends DefaultClcAction implements IntArrayListener {

    private static final long serialVersionUID = 1L;
    protected final SequenceClusterList clusterList;
    protected int[] selectedRows;

    AbstractSequenceClusterListAction(WorkbenchManager manager, SequenceClusterList cluster) {
        clusterList = cluster;
        init(manager);
    }

    @Override
    public final void init(WorkbenchManager manager) {
        super.init(manager);
    }

    @Override
    public void onIndicesChanged(int[] rows) {
        selectedRows = rows;
        // An empty array disables the action; the array is kept as passed, so a caller that
        // changes it later changes this action's selection.
        setEnabled(0 < selectedRows.length);
    }
}
