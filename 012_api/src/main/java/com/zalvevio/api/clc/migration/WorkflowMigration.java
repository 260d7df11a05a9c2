/*
 * Wraps the executors produced for one workflow migration and answers questions across all of
 * them: their histories, their combined error messages, which executors would change anything, and
 * applying them. Errors are gathered on the first request and cached, so errors an executor gains
 * after that are not seen. applyMigrations runs each executor's apply in collection order but
 * skips any executor that reports errors, and still applies the rest.
 */
package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.migration.executors.MigrationApplicable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class WorkflowMigration {
    /**
     * Shared instance with no executors, so hasMigrations is false and the error list is empty.
     */
    public static final WorkflowMigration EMPTY_MIGRATION = new WorkflowMigration(CreateList.<MigrationApplicable>of());

    private final Collection<MigrationApplicable> result;
    private List<String> errors;

    public WorkflowMigration(Collection<? extends MigrationApplicable> res){
        // This is a read-only view over the caller's collection, so later changes to that
        // collection show through it.
        result = Collections.unmodifiableCollection(res);
    }

    public Collection<MigrationHistory> historyEntries() {
        Collection<MigrationHistory> collection = new ArrayList<MigrationHistory>();
        for (MigrationApplicable entry : result) {
            collection.add(entry.getHistory());
        }
        return collection;
    }

    public boolean hasErrors(){
        return !getMigrationErrors().isEmpty();
    }

    public Collection<String> getMigrationErrors() {
        if (errors == null)
            errors = getErrors();
        return errors;
    }

    private List<String> getErrors() {
        // Maps each executor to its error list and flattens the lists in order; for example,
        // executors with errors [a] and [b, c] give [a, b, c].
        return IteratorTools.<String>getList(IterableTools.flatten(IterableTools.getMappedIterable(result, TO_ERRORS)).iterator());
    }

    public Collection<MigrationApplicable> getMigrations() {
        return Collections.unmodifiableCollection(result);
    }

    public Collection<MigrationApplicable> getNonEmptyMigrations() {
        Collection<MigrationApplicable> nonEmpties = new ArrayList<MigrationApplicable>();
        for (MigrationApplicable each : result) {
            if (!each.isEmpty()) nonEmpties.add(each);
        }
        return nonEmpties;
    }

    public void applyMigrations() {
        for (MigrationApplicable each : result) {
            // An executor with any error is skipped, while the remaining ones are still applied.
            if (each.getErrors().size() > 0) continue;
            each.apply();
        }
    }

    public boolean hasMigrations() {
        // True only if at least one executor is non-empty; the emptiness check ends the test
        // before any scan.
        return !Null.isEmpty(result) && IterableTools.satisfyAny(result, HAS_MIGRATIONS);
    }

    private static final Predicate<MigrationApplicable> HAS_MIGRATIONS = new Predicate<MigrationApplicable>() {

        @Override
        public boolean isSatisfiedBy(MigrationApplicable object) {
             return !object.isEmpty();
        }
    };

    private static final Mapper<MigrationApplicable, Collection<String>> TO_ERRORS = new Mapper<MigrationApplicable, Collection<String>>() {

        @Override
        public Collection<String> getMappingOf(MigrationApplicable source) {
            return source.getErrors();
        }
    };
}
