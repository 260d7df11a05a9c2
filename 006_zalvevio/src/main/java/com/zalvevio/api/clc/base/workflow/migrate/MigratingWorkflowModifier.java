/*
 * Starts a change on a connection, either modifying or removing it, and returns a handle for
 * describing that change.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import com.zalvevio.api.base.workflow.WorkflowConnection;

public interface MigratingWorkflowModifier
{
	MigratingWorkflowConnectionModifier modifyConnection(WorkflowConnection connection);
	MigratingWorkflowConnectionRemover removeConnection(WorkflowConnection connection);
}
