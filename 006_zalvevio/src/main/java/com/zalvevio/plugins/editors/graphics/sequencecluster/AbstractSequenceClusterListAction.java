package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Abstract base class for actions which may operate on multiple clusters of a {@link SequenceClusterList}.
 */
abstract class AbstractSequenceClusterListAction extends DefaultClcAction implements SequenceClusterListAction {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * The clusters on which this action may operate.
     */
    protected final SequenceClusterList clusterList;
    
    /**
     * The indices of the clusters on which this action should currently act.
     */
    protected int[] selectedRows;
    
    /**
     * init is final, so this call from the constructor cannot reach a subclass override before the
     * subclass fields are set.
     */
    AbstractSequenceClusterListAction(final WorkbenchManager manager, final SequenceClusterList clusterList) {
        this.clusterList = clusterList;
        init(manager);
    }
    
    @Override
    public final void init(final WorkbenchManager manager) {
        super.init(manager);
    }
    
    @Override
    public void setContext(final int[] selectedRows) {
        // The array is stored without copying, and the editor passes each action its own clone.
        // The action is enabled only when at least one row is selected. A null array throws
        // NullPointerException.
        this.selectedRows = selectedRows;
        setEnabled(0 < selectedRows.length);
    }
}
