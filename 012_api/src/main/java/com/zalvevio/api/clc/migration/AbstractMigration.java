package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;

import java.util.Collection;
import java.util.Collections;

/**
 * A base for most migrations.
 *
 * 
 * @param <T>
 */
public abstract class AbstractMigration<T> implements Migration<T> {

    private final double from;
    private final double to;
    /**
     * Replaced on every migrate call.
     */
    private Collection<DoubleString> history = CreateList.of();

    /**
     * Create a new migration which starts at the indicated version and ends at
     * the indicated version.
     *
     * @param from
     * @param to
     */
    public AbstractMigration(double from, double to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Migrate the object from the version given in the constructor to the
     * version given in the constructor.
     *
     * @param artifact
     * @param messages
     * @param errors
     * @param additionalMigrations ignored by this base class
     * @return
     */
    @Override
    public final boolean migrate(T artifact, Target<String> messages, Target<String> errors,
            MigrationAdditionApplicationHolder additionalMigrations) {
        // The history is reset before delegating. additionalMigrations is not passed on to
        // subclasses.
        history = CreateList.of();
        return doMigrate(artifact, messages, errors);
    }

    /**
     * Replacement from migrate in the absence of additional migrations
     * NB protected not public
     * @param artifact
     * @param messages
     * @param errors
     * @return 
     */
    protected  abstract boolean  doMigrate(T artifact, Target<String> messages, Target<String> errors);
    
    
    /**
     * Get the history of this migration, as set trough addHistory.
     *
     * @return A collection of related, but unformatted, strings
     */
    @Override
    public final Collection<DoubleString> getHistory() {
        // Read-only view of the current list. A later migrate replaces the list, so a view taken
        // earlier keeps showing the old entries.
        return Collections.unmodifiableCollection(history);
    }

    @Override
    public final void addHistory(String operation, Object target) {
        // A null target is stored as null, not as the text "null".
        history.add(DoubleString.with(operation, target == null ? null : String.valueOf(target)));
    }

    /**
     * This will return the version that the migration starts from.
     *
     * @return The version of the object when calling this migration.
     */
    @Override
    public final double from() {
        return from;
    }

    /**
     * This will return the version that the object should have after migrating.
     *
     * @return The version of the object at the end of the migration.
     */
    @Override
    public final double to() {
        return to;
    }
    
    @Override
    public String toString() {
        // Example: a migration from 1.0 to 2.0 prints as "1.0 -> 2.0".
        return from + " -> " + to;
    }

}
