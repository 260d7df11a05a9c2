/*
 * Collects contributed migrations for one workflow. Every contributor from
 * WorkflowMigrateContributorRegistry is called with that workflow and one shared context wrapping
 * the caller's result collection.
 */
package com.zalvevio.progene.base.workflow.migrate;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContributor;
import com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContributorRegistry;
import com.zalvevio.api.clc.migration.executors.MigrationApplicable;

import java.util.Collection;

public class ContributedWorkflowMigrator {

	public static void addContributedMigrations(Workflow workflow, Collection<MigrationApplicable> res) {
		// The context is built once, so every contributor is handed the same wrapper around res.
		// The contributors run in the order in which the registry's collection iterates.
		WorkflowMigrateContextImpl ctx = new WorkflowMigrateContextImpl(workflow, res);
		Collection<WorkflowMigrateContributor> contributors = WorkflowMigrateContributorRegistry.getContributors();
		for(WorkflowMigrateContributor contributor : contributors) {
			contributor.migrate(workflow, ctx);
		}
	}

}
