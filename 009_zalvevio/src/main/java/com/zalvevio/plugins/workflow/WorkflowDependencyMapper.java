/*
 * Turns a workflow into a map pairing jobs with collections of jobs.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;
import java.util.Map;

public interface WorkflowDependencyMapper {

	Map<Job, Collection<Job>> buildDependencyMap(Workflow workflow);

}
