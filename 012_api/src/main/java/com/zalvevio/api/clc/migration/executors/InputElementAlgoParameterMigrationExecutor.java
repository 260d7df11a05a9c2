/*
 * Migrates the algorithm parameters of one input workflow element in two phases. doStart runs
 * every registered parameter migration on a working copy of the provider's old parameters, then
 * runs a hidden-parameter migration, and records which keys were added, changed or removed.
 * innerApply later writes the result back through the provider and moves role and name data onto
 * the new keys. All migrations change the same working AlgoParameters object in turn, so each one
 * sees the previous one's output. innerApply reads the messages per key and the extra parameter
 * keys gathered during doStart, so doStart must run first.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.NullTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.migration.MigrationParameterHandler;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.migration.parameters.HiddenParameterMigration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class InputElementAlgoParameterMigrationExecutor extends AbstractElementMigrationExecutor implements MigrationParameterHandler {

    private final MigrationInformationProvider provider;
    /**
     * Result of doStart. It stays null when the element was downgraded or no migration path
     * exists, and then innerApply does nothing.
     */
    private Map<String, Parameter<?>> newParameters;

    /**
     * Union of the messages that the migrations reported, per parameter key. migrateNames treats
     * any key present here as touched.
     */
    private final MapOfSets<String, String> messagePerKey = MapOfSets.createEmpty();

    /**
     * Filled by the diff at the end of doStart. When all three sets are empty, isEmpty reports
     * true.
     */
    private final Set<String> addedParameterKeys = new HashSet<String>();
    private final Set<String> modifiedParameterKeys = new HashSet<String>();
    private final Set<String> removedParameterKeys = new HashSet<String>();

    /**
     * Keys that some migrations declare beyond the provider's own keys, so that role migration
     * also covers them.
     */
    private final Collection<Key<?>> allAdditionalParameterKeys = new ArrayList<>();

    InputElementAlgoParameterMigrationExecutor(WorkflowElement source, double newVersion, MigrationInformationProvider provider) {
        super(source, newVersion);
        this.provider = provider;
    }

    protected void doStart() {
        Map<String, Parameter<?>> oldParameters = provider.getOldAlgoParameters().asMap();

        AlgoParameters algoParametersToModify = new AlgoParameters();
        // Copy of the old parameters that the migrations change in place, which leaves
        // oldParameters intact for the diff below.
        algoParametersToModify.restoreFromMap(oldParameters);

        if (element != null) {
            Collection<? extends Migration<?>> migrationPath;
            // Example: an element at 2.0 with to 3.0 takes the upgrade path, with to 2.0 takes the
            // path that keeps the version, and with to 1.0 returns with nothing recorded.
            if (to > element.getVersion()) {
                migrationPath = MigrationRegistry.getMigrationPath(element, to);
            }
            else if (to == element.getVersion()) {
                migrationPath = MigrationRegistry.getMigrationPathNoVersionUpdate(element);
            }
            else {
                // don't migrate if we have downgraded
                return;
            }
            // With no applicable migrations the method returns before newParameters is set, so the
            // executor stays empty and apply is a no-op.
            if (migrationPath.isEmpty()) {
                return;
            }

            for (Migration<?> migration : migrationPath) {
                if (migration instanceof AlgoParameterMigration) {
                    AlgoParameterMigration algoParameterMigration = ((AlgoParameterMigration) migration);
                    algoParameterMigration.setElement(element);
                    // This executor is passed in as the parameter handler, and messages and errors
                    // go straight into its holders.
                    algoParameterMigration.migrate(algoParametersToModify, messageHolder, errorHolder, this);
                    
                    addHistory(migration.getHistory());

                    Map<String, Set<String>> incomingMessagePerKey = algoParameterMigration.getMessagePerKey();
                    for (Map.Entry<String, Set<String>> each : incomingMessagePerKey.entrySet()) {
                        messagePerKey.addAll(each.getKey(), each.getValue());
                    }
                    if (algoParameterMigration instanceof AlgoParameterMigration.MigrationWithAdditionalParameterKeys) {
                        AlgoParameterMigration.MigrationWithAdditionalParameterKeys withAdditionalParameterKeys =
                                (AlgoParameterMigration.MigrationWithAdditionalParameterKeys) algoParameterMigration;
                        Collection<Key<?>> additionalParameterKeys = withAdditionalParameterKeys.getAdditionalParameterKeys();
                        allAdditionalParameterKeys.addAll(additionalParameterKeys);
                    }
                }
            }
        } // end if element
        // Taken before the hidden-parameter step and also handed into that step as the new
        // parameters.
        newParameters = algoParametersToModify.asMap();

        // do the hidden parameter migration
        migrateHiddenParameter(algoParametersToModify);

        // find the modified and added parameters
        for (Map.Entry<String, Parameter<?>> newEntry : newParameters.entrySet()) {
            String parameterKey = newEntry.getKey();
            Parameter<?> newParameter = newEntry.getValue();
            Parameter<?> oldParameter = oldParameters.get(parameterKey);
            // A key found only in the new map counts as added; otherwise the value lists are
            // compared with equals. Example: old {a:[1], b:[2]} and new {a:[1], b:[3], c:[4]} give
            // modified b, added c and nothing removed.
            if (oldParameter == null) {
                addedParameterKeys.add(parameterKey);
            }
            else {
                List<?> newValues = newParameter.getValues();
                List<?> oldValues = oldParameter.getValues();
                if (!newValues.equals(oldValues)) {
                    modifiedParameterKeys.add(parameterKey);
                }
            }
        }

        // find the removed parameters
        for (String oldParameterKey : oldParameters.keySet()) {
            // A key present before the migrations but absent afterwards is recorded as removed.
            Parameter<?> newParameter = newParameters.get(oldParameterKey);
            if (newParameter == null) {
                removedParameterKeys.add(oldParameterKey);
            }
        }
    }

    private void migrateHiddenParameter(AlgoParameters algoParametersToModify) {
        Collection<Key<?>> parameterKeys = provider.getParameterKeys();
        // Without the provider's key list, the hidden step is skipped and an error is recorded,
        // but the diff below still runs.
        if (parameterKeys == null) {
            errorHolder.put("Could not get parameter keys for " + element
                    + ". Check the log for further information");
            return;
        }

        HiddenParameterMigration hiddenParameterMigration = new HiddenParameterMigration(element.getVersion(), to,
                provider.getNewAlgoParameters(), newParameters, parameterKeys, element.getName());
        migrateParameters(algoParametersToModify, hiddenParameterMigration);
    }

    /**
     * Runs one migration on the given parameters and merges its per-key messages and its history
     * into this executor.
     */
    private void migrateParameters(AlgoParameters oldParameter, AlgoParameterMigration migration) {
        migration.migrate(oldParameter, messageHolder, errorHolder, this);
        addMessages(migration);
        addHistory(migration.getHistory());
    }


    private void addMessages(AlgoParameterMigration migration) {
        for (Map.Entry<String, Set<String>> each : migration.getMessagePerKey().entrySet()) {
            messagePerKey.addAll(each.getKey(), each.getValue());
        }
    }

    protected void innerApply() {
        if (newParameters == null) {
            return;
        }
        // update all parameters 
        element.setVersion(to);
        // The version is set first. Parameters are then rebuilt from newParameters and stored
        // through the provider, and roles and names follow because both read newParameters.
        AlgoParameters algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(newParameters);
        provider.setParameters(algoParameters);

        migrateLockingInformation();

        migrateNames();
    }

    private void migrateLockingInformation() {
        // Lookup errors raised during role migration are discarded.
        Target<String> objectLookupErrorHolder = NullTarget.nullInstance();
        // The LinkedHashSet drops keys listed both by the provider and by a migration, while
        // keeping the order in which they first appear.
        Collection<Key<?>> parameterKeysForRoles = new LinkedHashSet<Key<?>>();
        Collection<Key<?>> parameterKeysOnInput = provider.getParameterKeys();
        parameterKeysForRoles.addAll(parameterKeysOnInput);
        parameterKeysForRoles.addAll(allAdditionalParameterKeys);

        // Missing keys are tolerated, so the role migration does not fail.
        boolean failOnMissingKey = false;
        AlgoParameterMigrateHelper.migrateRoles(element, newParameters, parameterKeysForRoles,
                objectLookupErrorHolder, failOnMissingKey);
    }

    private void migrateNames() {
        // Only keys that received at least one migration message are treated as changed by the
        // name migration.
        AlgoParameterMigrateHelper.migrateNames(element, newParameters, key -> messagePerKey.asMap().containsKey(key));
    }

    protected boolean checkEmpty() {
        // True when the diff found no added, modified or removed key, which includes every case
        // where doStart returned early.
        return addedParameterKeys.isEmpty() && modifiedParameterKeys.isEmpty() && removedParameterKeys.isEmpty();
    }

    public boolean isEmpty() {
        return checkEmpty();
    }

    public Map<String, Set<String>> getMessagesPerKey() {
        return messagePerKey.asMap();
    }

}
