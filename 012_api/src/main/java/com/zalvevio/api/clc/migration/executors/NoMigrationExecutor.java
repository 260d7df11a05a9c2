/*
 * Records, as errors, the information text of each NoMigration on the element's migration path,
 * and changes nothing on apply. The executor counts as non-empty exactly when such an error was
 * recorded, so the caller sees that the upgrade is blocked.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.NoMigration;

final class NoMigrationExecutor extends AbstractElementMigrationExecutor {

    private final WorkflowElement element;

    NoMigrationExecutor(WorkflowElement element, double to) {
        super(element, to);
        this.element = element;
    }

    @Override
    protected void doStart() {
        for (Migration<?> migration : MigrationRegistry.getMigrationPath(element, to)) {
            if (migration instanceof NoMigration) {
                errorHolder.put(((NoMigration) migration).informationText());
            }
        }
    }

    @Override
    public void innerApply() {
    }

    @Override
    protected boolean checkEmpty() {
        return errorHolder.isEmpty();
    }

}
