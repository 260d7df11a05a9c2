/*
 * Carries a workflow's identity into usage events, either fully named or with every field null for
 * anonymous reporting. Callers get instances only from the two factory methods, because the
 * constructor is private. The constructor's parameters carry Jackson property names that match the
 * public final fields, and those fields are read directly since there are no getters.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Summary of a workflow for usage reports: its name, version and ids, or nothing for a workflow
 * that is reported anonymously.
 */
public final class WorkflowInformation {
    public final String name;

    public final String version;

    public final String id;

    public final String buildId;

    /**
     * Names the workflow: name, version, unique id and build id.
     */
    public static WorkflowInformation createNamedWorkflowInformation(final Workflow workflow) {
        // The version is turned into a string by the shared version formatter rather than stored
        // in the form the workflow returns it.
        return new WorkflowInformation(workflow.getName(), UsageInformationFormatters.VERSION_FORMATTER.get().format(workflow.getVersion()), workflow.getUniqueId(), workflow.getBuildId());
    }

    /**
     * Tells only that a workflow ran; all fields are null.
     */
    public static WorkflowInformation createAnynomousWorkflowInformation() {
        return new WorkflowInformation(null, null, null, null);
    }

    private WorkflowInformation(@JsonProperty("name") final String name,
                                @JsonProperty("version") final String version,
                                @JsonProperty("id") final String id,
                                @JsonProperty("buildId") final String buildId) {
        this.name = name;
        this.version = version;
        this.id = id;
        this.buildId = buildId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines all four fields in a fixed order, and these are the same fields that equals
        // compares, so equal objects hash alike.
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(version);
        result = prime * result + Null.hashCode(id);
        result = prime * result + Null.hashCode(buildId);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final WorkflowInformation other = (WorkflowInformation)obj;
        // Two instances are equal only when name, version, id and build id all match through
        // Null.equals.
        if (! Null.equals(name, other.name))
            return false;
        if (! Null.equals(version, other.version))
            return false;
        if (! Null.equals(id, other.id))
            return false;
        if (! Null.equals(buildId, other.buildId))
            return false;

        return true;
    }
}
