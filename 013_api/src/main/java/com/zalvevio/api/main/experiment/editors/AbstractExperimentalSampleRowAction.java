/*
 * Base class for actions on selected rows of an experimental sample. `setContext` stores the
 * sample and rows, then lets subclasses set the enabled state in `contextSet`.
 */
package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;

public abstract class AbstractExperimentalSampleRowAction<S extends ExperimentalSample> extends DefaultClcAction {

    private static final long serialVersionUID = 0;

    protected S sample;
    protected int[] rows;

    public final void setContext(S sample, int[] rows) {
        this.sample = sample;
        this.rows = rows;
        // The hook runs after both fields are assigned, so overrides may read `sample` and `rows`.
        contextSet(sample, rows);
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(SHORT_DESCRIPTION, getToolTip());
    }

    protected void contextSet(S sample, int[] rows) {
        // An empty selection disables the action.
        setEnabled(0 < rows.length);
    }
}
