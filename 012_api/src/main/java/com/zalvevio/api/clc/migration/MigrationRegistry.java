package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Registry for all state-full migrations of workflows (and related objects like
 * fragments).
 *
 */
public final class MigrationRegistry {

    /**
     * That an artifact can be migrated by a migration is determined on
     * migration registration.
     *
     * @see registerMigration
     */
    public interface MigrateableElementPredicate {

        /**
         * Determine if a certain migration is applicable to a certain element.
         *
         * @param elementClassKey A class key for the element
         * @param commandId The command id of the element
         * @return True if the migration this <code>Predicate</code> is meant
         * for applies for the given element, otherwise false.
         */
        boolean appliesTo(String elementClassKey, String commandId);
    }

    /**
     * Register a state-less migration simply by element class key. This is the
     * more lite way of registering migration.
     *
     * @param elementClassKey A class key for the element
     * @param migration The migration
     */
    public static void registerMigration(String elementClassKey, Migration<?> migration) {
        // The class key identifies the registrant in the registry
        registerMigration(elementClassKey, new StatelessMigrationRegistrant(migration,
                String.format("%s-%f-%f", elementClassKey, migration.from(), migration.to())));
    }

    /**
     * Register a migration by a registrant, with simply check if the element
     * class key equals the indicated element class key.
     *
     * @param elementClassKey A class key for the element
     * @param migrationRegistrant The migration registered
     * @see #registerMigration(MigrationRegistry.MigrateableElementPredicate, MigrationRegistrant)
     *
     */
    public static void registerMigration(String elementClassKey, MigrationRegistrant migrationRegistrant) {
        // Here we want to verify that this new migration is not registered with
        // a version higher than an end migration for the given element class
        // key
        MigrationRegistrant endMigrationRegistrant = END_REGISTRY.get(elementClassKey);
        // Checked only when an end migration is already registered. registerEndMigration checks
        // the opposite order.
        if (endMigrationRegistrant != null) {
            Migration<?> migration = migrationRegistrant.getMigration();
            Migration<?> endMigration = endMigrationRegistrant.getMigration();
            // The migration must end at or before the end version. Example: with an end migration
            // at 5, a 4 -> 5 migration is accepted and 5 -> 6 is rejected.
            if (!isLowerVersion(migration, endMigration)) {
                throw new IllegalArgumentException("Version is higher than registered end migration");
            }
        }

        // This predicate matches on class key only and ignores the command id.
        registerMigration(new ByClassKeyPredicate(elementClassKey), migrationRegistrant);
    }

    /**
     * Register a state-less migration with a predicate that determines whether
     * the migration actually applies for an artifact.
     *
     * @param predicate The predicate will be called with the class key
     * and command id of an object about to be migrated.
     * @param migration The migration
     * @param identifier A unique identifier for this migration
     * @see #registerMigration(MigrationRegistry.MigrateableElementPredicate, MigrationRegistrant)
     */
    public static void registerMigration(MigrateableElementPredicate predicate,
            Migration<?> migration, String identifier) {
        registerMigration(predicate, new StatelessMigrationRegistrant(migration, identifier));
    }

    /**
     * Register a migration with a predicate that determines if a certain
     * migration applies for some given artifact.
     *
     * @param predicate The predicate will be called with the class key
     * and command id of an object about to be migrated.
     * @param registrant Another level of abstraction for the actual migration.
     * This <code>MigrationRegistrant</code> should be thread-safe
     * (@see class)
     *
     */
    public static void registerMigration(MigrateableElementPredicate predicate,
            MigrationRegistrant registrant) {
        // getMigration is called here only for the version checks. The registrant is stored, and
        // its getMigration is called again on every lookup.
        Migration<?> migration = registrant.getMigration();
        double migrationFrom = migration.from();
        double migrationTo = migration.to();

        // Rejects an unversioned from paired with a specific to.
        if (migrationFrom == Migration.NO_SPECIFIC_VERSION && migrationFrom != migrationTo) {
            throw new IllegalArgumentException("Both or none of the version end-points must be set to non-specific");
        }

        // Keyed by the registrant class key. Registering the same key again replaces the earlier
        // entry but keeps its original position in the LinkedHashMap.
        REGISTRY.put(registrant.getClassKey(), Pair.of(predicate, registrant));
    }

    /**
     * Register a migration, which will represent the end of an element
     * migration path for the given element class key. An end migration must not
     * point beyond the current version of the element. In other words, no
     * migration must be registered with a higher version for this element than
     * what you specify here.
     *
     * @param elementClassKey The element for which the artifact should end
     * @param migration A <b>state-less</b> migration for the element, starting
     * at the highest version that the element ever had
     */
    public static void registerEndMigration(String elementClassKey, Migration<?> migration) {
        registerEndMigration(elementClassKey, new StatelessMigrationRegistrant(migration, "__end-migration-" + elementClassKey));
    }

    /**
     * Register a migration, which will represent the end of an element
     * migration path for the given element class key.
     *
     * @see #registerEndMigration(java.lang.String, Migration)
     */
    public static void registerEndMigration(String elementClassKey, MigrationRegistrant registrant) {
        // A null registrant fails here, before getMigration is called.
        Objects.requireNonNull(registrant);
        Migration<?> migration = registrant.getMigration();
        if (migration.from() == Migration.NO_SPECIFIC_VERSION) {
            throw new IllegalArgumentException("End migration cannot be without specific version");
        }

        // Together with the check above, an end migration must run from X to X with a specific X.
        if (migration.from() != migration.to()) {
            throw new IllegalArgumentException("End migration can not have a version span");
        }
        // Verify that this end-migration makes sense with respect to other migrations
        for (Pair<MigrateableElementPredicate, MigrationRegistrant> pair : REGISTRY.values()) {
            MigrateableElementPredicate predicate = pair.left();
            // The class key is also passed as the command id, so predicates that test the command
            // id see the class key here.
            if (predicate.appliesTo(elementClassKey, elementClassKey)) {
                MigrationRegistrant otherMigration = pair.right();
                Migration<?> otherMignationMigration = otherMigration.getMigration();

                // Every applicable migration already registered must end at or before the end
                // version.
                if (!isLowerVersion(otherMignationMigration, migration)) {
                    throw new IllegalArgumentException("End migration must be last migration");
                }
            }
        }
        // One end migration per class key. A later registration replaces the earlier one.
        END_REGISTRY.put(elementClassKey, registrant);
    }

    private static boolean hasSameVersions(Migration<?> first, Migration<?> second) {
        // Unversioned migrations never count as duplicates, so deduplication never drops them.
        if (isNoSpecificVersion(first) || isNoSpecificVersion(second)) {
            return false;
        }
        return first.from() == second.from() && first.to() == second.to();
    }

    /**
     * Returns true if a migration is lower than a version; otherwise false.
     *
     * @param migration The migration
     * @param version The version
     * @return True if the newest migration version is lower or equal to the
     * version; otherwise false
     */
    private static boolean isLowerVersion(Migration<?> migration, Migration<?> version) {
        // The comparison is inclusive, so a migration ending exactly at the end version counts as
        // lower.
        return migration.to() <= version.from();
    }

    /**
     * Ensure that two <code>Migration</code>s are not overlapping versions.
     * Migrations without a specific version are not checked.
     *
     * This method will throw a run-time exception, if overlapping migrations
     * are detected.
     *
     * @param first A <code>Migration</code>
     * @param second A <code>Migration</code>
     */
    static void ensureNonOverlapping(Migration<?> first, Migration<?> second) {
        // Unversioned migrations have no range and are never in conflict.
        if (isNoSpecificVersion(first) || isNoSpecificVersion(second)) {
            return;
        }
        double firstFrom = first.from();
        double firstTo = first.to();
        double secondFrom = second.from();
        double secondTo = second.to();

        // Ranges are half-open. 1 -> 2 and 2 -> 3 touch but do not overlap, while 1 -> 3 and 2 ->
        // 4 overlap and throw.
        if (firstTo > secondFrom && firstFrom < secondTo) {
            throw new IllegalArgumentException("Overlapping versions: " + firstFrom + "-" + firstTo + " vs " + secondFrom + "-" + secondTo);
        }
    }

    /**
     * Get the optional end migration for the given element class key.
     *
     * @param elementClassKey A class key of an element
     * @return Optional of a <code>Migration</code>; empty if no end migration
     * is registered
     */
    public static Optional<Migration<?>> getEndMigration(String elementClassKey) {
        MigrationRegistrant registrant = END_REGISTRY.get(elementClassKey);
        if (registrant == null) {
            return Optional.empty();
        }
        // The registrant is asked each time, so no migration instance is cached here.
        Migration<?> migration = registrant.getMigration();
        return Optional.of(migration);
    }

    /**
     * Get a migration path for an element, starting at the element's version.
     *
     * @see #getMigrationPath(java.lang.String, java.lang.String, double,
     * double)
     * @param element The element to migrate
     * @param to A version to which the element should migrate
     * @return A chain of state-full migrations in order of ascending version
     * number
     */
    public static List<? extends Migration<?>> getMigrationPath(WorkflowElement element, double to) {
        // The path starts at the element's current version.
        return getMigrationPath(element.getClassKey(), element.getCommandId(), element.getVersion(), to);
    }

    /**
     * Get a migration path for an element. The applicable migrations are
     * ordered by their from-version; gaps between them are filled by dummy
     * migrations.
     *
     * @see #registerMigration(java.lang.String, MigrationRegistrant)
     * @see #registerMigration(java.lang.String, Migration)
     *
     *
     * @param artifactClassKey The class key of the object requesting the
     * migration
     * @param commandId The unique ID of the command requesting the migration
     * @param from The version of the object
     * @param to The version to which the object should migrate
     * @return A chain of state-full migrations in order of ascending version
     * number
     */
    public static List<? extends Migration<?>> getMigrationPath(String artifactClassKey,
            String commandId, double from, double to) {

        // No path is built when the target is not above the start version, including when they are
        // equal.
        if (to <= from) {
            return Collections.emptyList();
        }
        // If no applicable migrations exist, then return a new
        // dummy migration from the supplied from to to-versions
        Collection<Migration<?>> stateFullFiltered = new ArrayList<>();
        for (Pair<MigrateableElementPredicate, MigrationRegistrant> value : REGISTRY.values()) {
            MigrateableElementPredicate predicate = value.left();
            // Unversioned migrations pass this filter as well. They are sorted last and kept in
            // the path.
            if (predicate.appliesTo(artifactClassKey, commandId)) {
                MigrationRegistrant registrant = value.right();
                Migration<?> migration = registrant.getMigration();
                stateFullFiltered.add(migration);
            }
        }

        if (stateFullFiltered.isEmpty()) {
            // With no applicable migration, one dummy step covers the whole span so the version
            // still advances.
            return Collections.<Migration<?>>singletonList(new DummyMigration(from, to));
        }

        // Now order the result in an ascending order based on the from
        // version, with non-specific versions last

        List<Migration<?>> ascendingFromVersion = new ArrayList<>(stateFullFiltered);
        // Collections.sort is stable, so migrations with the same from version keep registration
        // order. That order decides which duplicate survives.
        Collections.sort(ascendingFromVersion, ASCENDING_FROM_VERSION);

        // Drop migrations with duplicate versions and ensure that no
        // versions overlap
        Set<Migration<?>> dupes = new HashSet<>();
        // Compares every pair, so each versioned migration is checked against all later ones.
        for (int i = 0; i < ascendingFromVersion.size(); i++) {
            Migration<?> current = ascendingFromVersion.get(i);

            // Of migrations with equal versions only the last one is kept
            for (int j = i + 1; j < ascendingFromVersion.size(); j++) {
                Migration<?> other = ascendingFromVersion.get(j);

                if (hasSameVersions(current, other)) {
                    // The earlier entry is dropped, so of migrations with equal versions the last
                    // registered one stays.
                    dupes.add(current);
                } else {
                    // Ensures as side effect that no overlapping migrations
                    // exist. Throws run-time exception if so.
                    ensureNonOverlapping(current, other);
                }
            }
        }

        ascendingFromVersion.removeAll(dupes);

        // Build the path from the actual from-version, and add a dummy step
        // to the target version if the path ends before it.
        List<Migration<?>> ret = doFindPath(ascendingFromVersion, from);
        // An empty result needs no trailing dummy step.
        if (!ret.isEmpty()) {
            Migration<?> lastMigration = ret.get(ret.size() - 1);

            // Only the final step is checked. Unversioned migrations sort last, so when any are
            // present no closing dummy is added.
            if (!isNoSpecificVersion(lastMigration)) {
                double lastVersion = lastMigration.to();
                if (lastVersion != to && lastVersion != Migration.NO_SPECIFIC_VERSION) {
                    // Example: the path reaches 3 and the target is 5, so a dummy 3 -> 5 is
                    // appended.
                    ret.add(new DummyMigration(lastVersion, to));
                }
            }
        }

        return ret;
    }

    /**
     * Executive non-version-updated migrations for the given element.
     * 
     * The order of the returned migrations path is guaranteed to be stable.
     *
     * @param element The element to migrate
     * @return List<Migration>
     */
    public static List<? extends Migration<?>> getMigrationPathNoVersionUpdate(WorkflowElement element) {
        String classKey = element.getClassKey();
        String commandId = element.getCommandId();

        List<Migration<?>> migrations = new ArrayList<Migration<?>>();
        for (Pair<MigrateableElementPredicate, MigrationRegistrant> pair : REGISTRY.values()) {
            MigrationRegistrant registrant = pair.right();
            Migration<?> migration = registrant.getMigration();
            // Only non-versioning migrations
            if (!isNoSpecificVersion(migration)) {
                continue;
            }
            MigrateableElementPredicate predicate = pair.left();
            if (predicate.appliesTo(classKey, commandId)) {
                migrations.add(migration);
            }
        }
        return migrations;
    }

    private static class ByVersionComparator implements Comparator<Migration<?>> {

        @Override
        public int compare(Migration<?> o1, Migration<?> o2) {
            // Boolean.compare puts false before true, so unversioned migrations sort after
            // versioned ones. Two unversioned migrations compare as equal and keep their relative
            // order.
            boolean nv1 = MigrationRegistry.isNoSpecificVersion(o1);
            boolean nv2 = MigrationRegistry.isNoSpecificVersion(o2);
            // Migrations without a specific version are sorted after the others
            if (nv1 || nv2) {
                return Boolean.compare(nv1, nv2);
            }

            // Only from is compared. Equal from versions keep their input order.
            return Double.compare(o1.from(), o2.from());
        }
    }

    private static boolean isNoSpecificVersion(Migration<?> migration) {
        // Only from is tested, against the exact value -1. The to version is not looked at.
        return migration.from() == Migration.NO_SPECIFIC_VERSION;
    }

    /**
     * Walks the sorted migrations once, keeping the current version in start and inserting dummy
     * steps where the chain has gaps.
     */
    private static List<Migration<?>> doFindPath(List<Migration<?>> migrations, double from) {
        List<Migration<?>> ret = new ArrayList<>();
        double start = from;
        LinkedList<Migration<?>> migrationQueue = new LinkedList<>(migrations);
        while (!migrationQueue.isEmpty()) {
            Migration<?> current = migrationQueue.peek();
            // Unversioned steps are taken without changing the current version.
            if (isNoSpecificVersion(current)) {
                ret.add(migrationQueue.poll());
                continue;
            }
             
            double fromVersion = current.from();
            double toVersion = current.to();
            
            // migration slides nicely into the from version,
            // so are ready to eat
            if (start == fromVersion) {
                // Example: with start at 1, a 1 -> 2 migration is taken and start becomes 2.
                ret.add(migrationQueue.poll());
                start = toVersion;
            // migration starts above the current version,
            // so bridge the gap to its from-version with a dummy migration
            } else if (start < fromVersion) {
                // Example: with start at 2 and next step 4 -> 5, a dummy 2 -> 4 is inserted. The 4
                // -> 5 step stays at the head and is taken on the next pass.
                ret.add(new DummyMigration(start, fromVersion));
                start = fromVersion;
            } else {
                // A migration starting below the current version is skipped, for example 1 -> 2
                // when start is 3, or 2 -> 4 when start is 3.
                migrationQueue.poll(); // migration out of target span (consider report or throwing exception)
            }
        }
        return ret;
    }

    /**
     * Removes all migrations and end migrations. Later registrations are no longer checked against
     * the removed end migrations.
     */
    public static void clear() {
        REGISTRY.clear();
        END_REGISTRY.clear();
    }

    /**
     * LinkedHashMap keeps registration order. Sorting and getMigrationPathNoVersionUpdate rely on
     * this order.
     */
    private static final Map<String, Pair<MigrateableElementPredicate, MigrationRegistrant>> REGISTRY = new LinkedHashMap<>();
    private static final Map<String, MigrationRegistrant> END_REGISTRY = new HashMap<>();
    private static final Comparator<Migration<?>> ASCENDING_FROM_VERSION = new ByVersionComparator();

    /**
     * Typed on Object, so it fits a path for any artifact.
     */
    private static final class DummyMigration extends AbstractMigration<Object> {

        DummyMigration(double from, double to) {
            super(from, to);
        }

        /**
         * Always successful, no info to append.
         * @param artifact
         * @param messages ignored
         * @param errors ignored
         * @return true
         */
        @Override
        public boolean doMigrate(Object artifact, Target<String> messages, Target<String> errors) {
            // Always succeeds and changes nothing. It only covers the version span between real
            // migrations.
            return true;
        }
        
    }

    private static class ByClassKeyPredicate implements MigrateableElementPredicate {

        private final String classKey;

        public ByClassKeyPredicate(String classKey) {
            this.classKey = classKey;
        }

        @Override
        public boolean appliesTo(String artifactClassKey, String commandId) {
            // The registered class key must be non-null because equals is called on it. The
            // command id is ignored.
            return classKey.equals(artifactClassKey);
        }

    }
}
