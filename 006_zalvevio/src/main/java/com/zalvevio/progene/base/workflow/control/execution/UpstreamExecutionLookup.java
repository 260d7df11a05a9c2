/*
 * Finds the sub-workflow executions that serve a given upstream dependency, and may fail with an
 * unexpected-execution exception.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import java.util.List;

interface UpstreamExecutionLookup {

    List<? extends SubWorkflowExecution> getExecutionsForUpstreamDependency(UpstreamDependency upstreamDependency) throws ControlWorkflowUnexpectedExecutionException;

}
