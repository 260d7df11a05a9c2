/*
 * Reports that no workflow updates exist: the check returns false, the list of workflows needing
 * an update is empty, and the clear and skip calls do nothing.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;

import java.util.Collection;

public class EmptyWorkflowUpdateChecker implements WorkflowUpdateChecker {


    @Override
    public boolean checkWorkflowUpdates() {
        return false;
    }

    @Override
    public Collection<InstallableWorkflow> getWorkflowsNeedingUpdate() {
        return CreateSet.of();
    }

    @Override
    public void clearSkippedWorkflowUpdates() {

    }

    @Override
    public void skipUpdates() {
    }
}
