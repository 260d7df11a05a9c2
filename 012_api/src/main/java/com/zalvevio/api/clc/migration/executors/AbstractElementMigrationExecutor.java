/*
 * Adds a workflow element as the migration source. The shorter constructor takes the element's
 * current version as the starting version, so an element already at the target version gives an
 * empty migration.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.workflow.WorkflowElement;

abstract class AbstractElementMigrationExecutor extends AbstractWorkflowMigrationExecutor {

    protected final WorkflowElement element;

    AbstractElementMigrationExecutor (WorkflowElement source, double to) {
        this(source, source.getVersion(), to);
    }

    AbstractElementMigrationExecutor (WorkflowElement source, double from, double to) {
        super(from, to, source);

        element = source;
    }

}
