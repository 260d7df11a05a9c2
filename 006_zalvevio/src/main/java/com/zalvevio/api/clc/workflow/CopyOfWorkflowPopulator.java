package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.referencedata.ReferenceDataSet;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;
import java.util.List;

/**
 * Populates a copy of a workflow.
 * This includes setting parameters of the sub-commands of the workflow
 * and setting the workflow's name.
 */
public interface CopyOfWorkflowPopulator {
    /**
     * Sets the workflow instance.
     * @param workflow the workflow whose sub-commands the populator will set parameters of.
     * @return  this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator workflow(Workflow workflow);

    /**
     * Sets the provided name on the populated workflow.
     * @param workflowName the new name the workflow will be given.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator name( String workflowName );

    /**
     * Applies the given reference data set to the populated workflow.
     * @param referenceDataSet the reference data set to apply.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator applyReferenceData( ReferenceDataSet referenceDataSet );

    /**
     * Sets the provided list of URL elements on the workflow element with the given workflow role.
     * @param roleName the requested role name.
     * @param elements the elements the workflow element with this role will be provided.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator setWhenWorkflowRole( String  roleName, List<? extends ClcUrlBean> elements );

    /**
     * Adds an element populator, used to modify the parameters of workflow elements.
     * @param elementPopulator the populator to be added to the call list.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator addElementPopulator( ElementPopulator elementPopulator );

    /**
     * Link the populator to a history entry.
     * @param historyEntry the history entry of the workflow. May be null.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator historyEntry( HistoryEntry historyEntry );

    /**
     * Sets the workbench manager. Required before opening.
     * @param workbenchManager the workbench manager used to resolve references etc.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator manager(WorkbenchManager workbenchManager);

    /**
     * Sets the owner of the populators dialogs. Optional.
     * @param dialogOwner the owner of the populators dialogs.
     * @return this workflow populator to allow chaining of the methods.
     */
    CopyOfWorkflowPopulator owner(Window dialogOwner);

    /**
     * Opens the populated copy of the workflow.
     */
    void open( );


    /**
     * Callback the populator applies to workflow elements, added through addElementPopulator. The
     * element is passed for context only and changes go to the given parameters. Returning false
     * says nothing was set, so the parameters need not be written back to the element. A populator
     * that changes values but returns false risks having its changes ignored.
     */
    interface ElementPopulator {
        /**
         * Populates an element in a provided workflow. Should return true whenever something is changed.
         * @param workflowElement The workflow element, passed for contextual information. Should not be modified.
         * @param parameters the parameter to the element that will be modified.
         * @return True if anything is set on the parameters that will be set on the element.
         */
        boolean modifyParameters(final WorkflowElement workflowElement, final AlgoParameters parameters );
    }


}
