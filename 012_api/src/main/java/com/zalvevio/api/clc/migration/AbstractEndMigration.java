package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Collections;

/**
 * A base for all migrations who ends the migration path.
 * 
 * This is an exception to the rule that all migrations runs from version A to version B,
 * where A != B.
 * 
 *
 */
public abstract class AbstractEndMigration implements Migration<WorkflowElement> {

    /**
     * The only version of this migration. from() and to() both return it, which matches the
     * registry rule that an end migration has no version span.
     */
    private final double from;
    /**
     * Replaced at the start of each migrate call, so the history only covers the latest run.
     */
    private Collection<DoubleString> history = CreateList.of();

    public AbstractEndMigration(double from) {
        this.from = from;
    }

    /**
     * Defines the pre-condition for @doMigrate. All inheriting classes may override this
     * to perform preparatory steps before @doMigrate is called.
     */
    protected void startMigration() {
    }

    /**
     * Migrates the object given from the version passed in the constructor to 
     * the end.
     * 
     * 
     * @param artifact to migrate
     * @param messages of success
     * @param errors to report
     * @param additionalMigrations for nested child artifacts
     * @return false if the migration could not be completed.
     */
    protected abstract boolean doMigrate(WorkflowElement artifact, Target<String> messages, Target<String> errors, MigrationAdditionApplicationHolder additionalMigrations);

    /**
     * Defines the post-condition for @doMigrate. All inheriting classes may override this
     * to perform clean-up after @doMigrate is called.
     */
    protected void endMigration() {
    }

    @Override
    public boolean migrate(WorkflowElement artifact, Target<String> messages, Target<String> errors, MigrationAdditionApplicationHolder additionalMigrations) {
        // Drops the history of any earlier run before this one starts.
        history = CreateList.of();
        boolean result = false;
        try {
            // startMigration runs inside the try, so endMigration runs even when startMigration or
            // doMigrate throws. In that case the exception propagates after clean-up and no result
            // is returned.
            startMigration();
            result = doMigrate(artifact, messages, errors, additionalMigrations);

        } finally {
            endMigration();
        }
        return result;
    }

    /**
     * This will return the version that the migration starts from.
     *
     * @return The version of the object when calling this migration.
     */
    @Override
    public double from() {
        return from;
    }

    /**
     * This will return the version that the object should have after migrating.
     *
     * @return The version of the object at the end of the migration.
     */
    @Override
    public double to() {
        // Returns from on purpose, because registerEndMigration requires from() == to().
        return from;
    }

    /**
     * Get the history of this migration, as set trough addHistory.
     *
     * @return A collection of related, but unformatted, strings
     */
    @Override
    public Collection<DoubleString> getHistory() {
        return Collections.unmodifiableCollection(history);
    }

    @Override
    public void addHistory(String operation, Object target) {
        // A null target is stored as null, not as the text "null".
        history.add(DoubleString.with(operation, target == null ? null : String.valueOf(target)));
    }
    
    @Override
    public String toString() {
        // Example: a migration from 5.0 prints as "5.0 -> End".
        return from() + " -> End";
    }

}
