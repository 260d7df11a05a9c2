/*
 * Rewrites workflow element parameters that point at referenced objects. For each reference-data
 * entry whose type matches the mode, it finds the element with that unique id and asks the handler
 * for the parameter to change. The updater then adjusts the references, and the handler rebuilds
 * the values from the reference objects and stores them. The updater sees the parameter only
 * during one update: it is set before and cleared after. A missing element or parameter is logged
 * as a warning and the entry is skipped.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;

import java.util.List;

public final class ReferencedParameterBending<PARAMETER, VALUE> {

    private final WorkflowReferencedParameterHandler<PARAMETER, VALUE> parameterHandler;

    public ReferencedParameterBending(WorkflowReferencedParameterHandler<PARAMETER, VALUE> parameterHandler) {
        this.parameterHandler = parameterHandler;
    }
    
    /**
     * Returns true when at least one matching entry reported a change, and false when none did or
     * no entry matched.
     */
    public boolean updateReferencedDataForWorkflow (InstallableWorkflow workflow, WorkflowReferenceUpdater<PARAMETER> updater, WorkflowReferenceDataMode mode) {
        boolean upgraded = false;
        for (WorkflowReferenceData workflowReferenceData : workflow.getReferenceData()) {
            if (!mode.isSameReferenceType(workflowReferenceData)) {
                // Ignore
            } else {
                final WorkflowElement workflowElement = getElement (workflow, workflowReferenceData);
                if (workflowElement != null) {
                    // Compound assignment always evaluates doUpdate, so every later entry is still
                    // processed after the flag turns true.
                    upgraded |= doUpdate (updater, workflowReferenceData, workflowElement);
                } else {
                    ClcLogger.Workflow.warn ("No element found for " + workflowReferenceData);
                }
            }
        }
        return upgraded;
    }

    private boolean doUpdate (WorkflowReferenceUpdater<PARAMETER> updater, WorkflowReferenceData workflowReferenceData, WorkflowElement workflowElement) {
        final PARAMETER workflowElementParameter = parameterHandler.getParameterToChange (workflowReferenceData, workflowElement);
        if (workflowElementParameter != null) {
            return updateParameter (updater, workflowReferenceData, workflowElementParameter);
        } else {
            ClcLogger.Workflow.warn("No parameter found for " + workflowReferenceData);
            return false;
        }
    }

    private boolean updateParameter (WorkflowReferenceUpdater<PARAMETER> updater, 
            WorkflowReferenceData workflowReferenceData, 
            PARAMETER workflowElementParameter) {
        updater.setCurrentParameter (workflowElementParameter);
        // The bulk updateReferences call comes first, and the per-object hook runs only when the
        // bulk call reports no change.
        boolean updated = updater.updateReferences (workflowReferenceData);
        final List<WorkflowReferenceObject> objectReferences = workflowReferenceData.getReferenceObjects();
        if (!updated) {
            // The loop does not stop at the first success, so every reference object gets its own
            // updateReference call.
            for (WorkflowReferenceObject workflowReferenceObject : objectReferences) {
                if (updater.updateReference (workflowReferenceObject)) {
                    updated = true;
                }
            }
        }
        // Values are rebuilt and written back even when nothing reported a change, so the
        // parameter always reflects the current reference objects.
        final List<VALUE> newParameterValues = parameterHandler.createNewParameterValues (objectReferences);
        parameterHandler.setParameters (workflowElementParameter, newParameterValues);
        // Clearing the current parameter keeps the updater from holding on to the previous entry's
        // parameter.
        updater.setCurrentParameter (null);
        return updated;
    }

    /**
     * Matches by unique id across the workflow's inputs and elements, and the caller treats a null
     * result as no element found.
     */
    private WorkflowElement getElement(Workflow workflow, final WorkflowReferenceData workflowReferenceData) {
        return IterableTools.filter (WorkflowBaseTool.getInputsAndElements (workflow), new Filter<WorkflowElement>() {
            public boolean doesInclude(WorkflowElement t) {
                return t.getUniqueId().equals(workflowReferenceData.getElementId());
            }
        });
    }

    /**
     * Strategy for one kind of parameter: it finds the parameter on an element, turns each
     * reference object into a value, and writes the list of values back.
     */
    public abstract static class WorkflowReferencedParameterHandler<PARAMETER, VALUE> {
        public abstract VALUE createNewParameterValue(WorkflowReferenceObject reference);

        /**
         * Private, but the enclosing class can call it because the handler is nested; it maps each
         * reference through createNewParameterValue.
         */
        private List<VALUE> createNewParameterValues(List<WorkflowReferenceObject> references) {
            return IterableTools.getMappedList (references, new Mapper<WorkflowReferenceObject, VALUE>() {
                public VALUE getMappingOf(WorkflowReferenceObject t) {
                    return createNewParameterValue (t);
                }
            });
        }

        public abstract PARAMETER getParameterToChange(WorkflowReferenceData workflowReferenceData, WorkflowElement workflowElement);

        public abstract void setParameters (PARAMETER parameter, List<VALUE> newParameterValues);
    }

    /**
     * Base for reference-rewriting logic; both hooks report no change by default, so a subclass
     * overrides one or both.
     */
    public static abstract class WorkflowReferenceUpdater<VALUE> {

        /**
         * Set by the enclosing class around each single update and null between updates.
         */
        protected VALUE currentParameter;

        public final void setCurrentParameter(VALUE workflowElementParameter) {
            this.currentParameter = workflowElementParameter;
        }

        public boolean updateReferences(WorkflowReferenceData workflowReferenceData) {
            return false;
        }

        public boolean updateReference(WorkflowReferenceObject workflowReferenceObject) {
            return false;
        }
    }
}
