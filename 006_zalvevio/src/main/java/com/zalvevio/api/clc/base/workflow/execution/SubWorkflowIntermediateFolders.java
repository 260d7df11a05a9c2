package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;

/**
 * Logic for intermediate and cross folders for sub-workflows.
 *
 */
public class SubWorkflowIntermediateFolders {

    /**
     * @return folder name of sub-workflow cross outputs, relative to top-workflow intermediates
     */
    public static String getCrossOutputsRelativeToTop() {
        // Both folder names are fixed and relative to the top workflow's intermediate folder.
        // Sub-intermediates end up at <top>/sub-internal/<executionId>.
        return "sub-cross";
    }

    /**
     * @return folder name of sub-workflow intermediate outputs, relative to top-workflow intermediates
     */
    public static String getIntermediateOutputsNameRelativeToTop() {
        return "sub-internal";
    }

    /**
     * Creates intermediate location parent folder (a top-level folder that contains newly create
     * sub intermediates folders).
     */
    public static PersistenceContainer createSubIntermediateLocationParent(PersistenceContainer topIntermediateLocation, WorkflowPersistenceInvoker persistenceInvoker) throws PersistenceException {
        final String name = getIntermediateOutputsNameRelativeToTop();
        // Creation runs through persistenceInvoker.withPersistenceDo; a PersistenceException
        // propagates to the caller.
        return persistenceInvoker.withPersistenceDo(() -> topIntermediateLocation.createContainerBefore(name, null, null));
    }

    /**
     * Creates sub intermediates location for the sub intermediates to be saved into.
     *
     * @param subIntermediateLocationParent output from {@link #createSubIntermediateLocationParent(PersistenceContainer, WorkflowPersistenceInvoker)}
     * @param executionId runtime-sub-id, must be unique amongst all folders in the intermediate structures
     */
    public static PersistenceContainer createSubIntermediateLocation(PersistenceContainer subIntermediateLocationParent, String executionId, WorkflowPersistenceInvoker persistenceInvoker) throws PersistenceException {
        // The executionId becomes the folder name verbatim, so two sub-executions sharing an id
        // would target the same name in the parent.
        final String name = executionId;

        return persistenceInvoker.withPersistenceDo(() -> subIntermediateLocationParent.createContainerBefore(name, null, null));
    }

}
