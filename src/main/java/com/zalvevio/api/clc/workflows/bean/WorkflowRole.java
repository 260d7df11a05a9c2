package com.zalvevio.api.clc.workflows.bean;

/**
 * Who may set a parameter of a workflow element: only the workflow's creator, also its end user,
 * or nobody. Callers compare roles by ordinal: the smaller ordinal is the stricter role.
 */
public enum WorkflowRole {
    CREATOR,
    ENDUSER,
    NONE;

    /**
     * @return true when this role may set a parameter assigned to the given role: the same role
     *         or a later (less strict) one
     */
    public boolean overrule(WorkflowRole other) {
        return ordinal() <= other.ordinal();
    }
}
