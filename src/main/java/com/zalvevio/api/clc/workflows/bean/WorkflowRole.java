package com.zalvevio.api.clc.workflows.bean;

/**
 * Who may set a parameter of a workflow element: only the workflow's creator, also its end user,
 * or nobody. Callers compare roles by ordinal: the smaller ordinal is the stricter role.
 */
public enum WorkflowRole {
    CREATOR,
    ENDUSER,
    NONE
}
