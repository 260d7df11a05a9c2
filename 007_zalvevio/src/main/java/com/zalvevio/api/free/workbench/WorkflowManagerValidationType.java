/*
 * Lists the categories that a workflow validation finding can belong to.
 */
package com.zalvevio.api.free.workbench;

public enum WorkflowManagerValidationType {
    ACTION_MISSING, API_VERSION_CLASH, ACTION_WRONG_VERSION, PARAMETERS, EXCEPTION, ENVIRONMENT
}
