/*
 * A migration step applied to a workflow, with a context that supplies the connection modifier; it
 * may fail with MigrationException.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.migration.MigrationException;

public interface WorkflowMigrateContributor
{
	void migrate(Workflow workflow, WorkflowMigrateContext context) throws MigrationException;
}
