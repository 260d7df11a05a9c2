/*
 * Records one usage event for a started workflow, holding the workflow information as given, the
 * batch mode flag and the execution environment string. The static factory passes these straight
 * to the private constructor, which sets the base event's type string. Equality and hash both
 * build on the base event's and then cover the same three fields, which keeps them consistent.
 */
package com.zalvevio.framework.usage.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A workflow was started, alone or in batch mode, in the given execution environment.
 */
public final class WorkflowScheduledEvent extends UsageInformationEvent {
    public final WorkflowInformation workflow;

    public final boolean batchmode;

    public final String executionEnv;

    public static WorkflowScheduledEvent create(final WorkflowInformation workflow, final boolean batchMode, final String executionEnv) {
        return new WorkflowScheduledEvent(workflow, batchMode, executionEnv);
    }

    /**
     * The JSON names match the public field names, batchmode included.
     */
    private WorkflowScheduledEvent(
            @JsonProperty("workflow") final WorkflowInformation workflow,
            @JsonProperty("batchmode") final boolean batchmode,
            @JsonProperty("executionEnv") final String executionEnv) {
        super("WORKFLOW_EXECUTION");
        this.workflow = workflow;
        this.batchmode = batchmode;
        this.executionEnv = executionEnv;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Objects.hash(workflow, batchmode, executionEnv);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The class is final, so this instanceof test admits the same objects as an exact class
        // check would.
        if (!(obj instanceof WorkflowScheduledEvent))
            return false;
        WorkflowScheduledEvent other = (WorkflowScheduledEvent) obj;
        return Objects.equals(workflow, other.workflow) && batchmode == other.batchmode && Objects.equals(executionEnv, other.executionEnv);
    }
}
