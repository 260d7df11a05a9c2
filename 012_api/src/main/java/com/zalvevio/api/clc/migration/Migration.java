package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.Target;

import java.util.Collection;

/**
 * This is a migration suitable for a certain object. If the object requires any
 * predicate to apply to this migration, this should be established on
 * registering this migration.
 *
 * 
 * @param <T>
 */
public interface Migration<T> {

    /**
     * Used as the from version of a migration that does not change the version. The registry sorts
     * such migrations after versioned ones, keeps them in a path without moving the current
     * version, and returns them alone from getMigrationPathNoVersionUpdate. registerMigration
     * requires the to version to be the same value when from uses it.
     */
    public final static double NO_SPECIFIC_VERSION = -1;

    /**
     * Migrate the artifact.
     *
     * @param artifact The artifact to migrate.
     * @param messages General messages to display related to the migration. For
     * example a message about something was changed, or that something was not
     * needed
     * @param errors Messages to display when migration fails
     * @param addmigrations If migrating an artifact with child objects, like an
     * altered workflow input of a workflow, the child object should be migrated
     * and added to this target. If this is desired by the artifact this target
     * must be last thing modified. In other words the artifact may not continue
     * to migrate after this has been modified.
     * @return
     */
    boolean migrate(T artifact, Target<String> messages, Target<String> errors,
            MigrationAdditionApplicationHolder addmigrations);

    /**
     * This will return the version that the migration starts from.
     *
     * @return The version of the object when calling this migration.
     */
    double from();

    /**
     * This will return the version that the object should have after migrating.
     *
     * @return The version of the object at the end of the migration.
     */
    double to();

    /**
     * Get the history of this migration, as set trough addHistory.
     *
     * @return A collection of related, but unformatted, strings
     */
    Collection<DoubleString> getHistory();

    /**
     * Add an historical entry to this migration.
     *
     * @param operation
     * @param target
     */
    void addHistory(String operation, Object target);

}
