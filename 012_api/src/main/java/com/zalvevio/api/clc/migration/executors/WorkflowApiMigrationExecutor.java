/*
 * Migrates an object that carries a workflow API version. doStart runs each workflow API migration
 * on the path between from and to, and keeps the migrations whose migrate call returns true
 * together with their history. innerApply then applies the structure change of each kept migration
 * and sets the object's API version to the program's current workflow version, not to the
 * requested target.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowApiVersioned;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.WorkflowApiMigration;

import java.util.Collection;
import java.util.Collections;

class WorkflowApiMigrationExecutor<T extends WorkflowApiVersioned> extends AbstractWorkflowMigrationExecutor {
    private final T workflow;
    private final Collection<WorkflowApiMigration<?, T>> cache = CreateList.of();

    WorkflowApiMigrationExecutor(double from, double to, T source) {
        super(from, to, source);
        this.workflow = source;
    }

    @Override
    protected void doStart() {
        for (Migration<?> migration : MigrationRegistry.getMigrationPath("workflow-api-migration",
                "workflow-api-migration", from, to)) {
            if (migration instanceof WorkflowApiMigration) {
                WorkflowApiMigration<?, T> workflowApiMigration = (WorkflowApiMigration<?, T>) migration;

                boolean migrate = workflowApiMigration.migrate(workflow, messageHolder, errorHolder, this);
                if (migrate) {
                    cache.add(workflowApiMigration);
                    addHistory(migration.getHistory());
                }
            }
        }

        // A summary history line is added only when at least one migration reported a change.
        if (!cache.isEmpty()) {
            String history = "The workflow has been updated.";
            addHistory(Collections.singletonList(DoubleString.with(history, null)));
        }
    }

    @Override
    protected void innerApply() {
        for (WorkflowApiMigration<?, T> each : cache) {
            each.applyStructure(workflow);
        }
        workflow.setWorkflowApiVersion(ProgramInfo.getWorkflowVersion());
    }

    @Override
    protected boolean checkEmpty() {
        // Empty when no migration returned true. Migrations then returns null instead of this
        // executor.
        return cache.isEmpty();
    }
}
