/*
 * Records one usage event for opening a copy of a workflow. The static factory reduces the
 * workflow to a named WorkflowInformation and hands it to the private constructor, which also
 * fixes the event type string for the base event. Equality and hash both combine the base event's
 * result with the workflow information.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user opened a copy of an installed workflow to edit it.
 */
public final class OpenCopyOfWorkflowEvent extends UsageInformationEvent {
    public final WorkflowInformation workflow;

    public static OpenCopyOfWorkflowEvent create(final Workflow workflow) {
        return new OpenCopyOfWorkflowEvent(WorkflowInformation.createNamedWorkflowInformation(workflow));
    }

    /**
     * The JSON name on the parameter ties it to the public field of the same name.
     */
    private OpenCopyOfWorkflowEvent(@JsonProperty("workflow") final WorkflowInformation workflow) {
        super("OPEN_COPY_OF_WORKFLOW");
        this.workflow = workflow;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Null.hashCode(workflow);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        final OpenCopyOfWorkflowEvent other = (OpenCopyOfWorkflowEvent)obj;
        if (! Null.equals(workflow, other.workflow))
            return false;

        return true;
    }
}
