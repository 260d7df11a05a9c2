/*
 * Callback told when a simple workflow job has finished executing.
 */
package com.zalvevio.api.clc.base.workflow.control;

public interface SimpleWorkflowJobListener {

    public void finishedExecution();

}
