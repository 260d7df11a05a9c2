/*
 * Migrates one workflow element's algorithm parameters to a target version in two phases. doStart
 * first runs any registry migrations of the algorithm-parameter kind on the old parameters. It
 * then copies those parameters into a working map and passes the map through removal,
 * label-change, hidden and addition migrations in that order, merging each one's per-key messages
 * and history. innerApply later stores the working map on the provider and updates the element's
 * roles and names, using the collected per-key messages to decide which existing names to
 * overwrite. Removed parameters also lose their names straight away through a callback.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.migration.MigrationParameterHandler;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AddParameterMigration;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.migration.parameters.HiddenParameterMigration;
import com.zalvevio.api.clc.migration.parameters.LabelChangeParameterMigration;
import com.zalvevio.api.clc.migration.parameters.RemoveParameterMigration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class AlgoParameterMigrationExecutor extends AbstractElementMigrationExecutor implements MigrationParameterHandler {
    /**
     * The working parameter map is null until doStart runs, and it is handed to each parameter
     * migration there.
     */
    private Map<String, Parameter<?>> migrateParameters;
    private final MigrationInformationProvider provider;

    /**
     * Collects messages by parameter key from every migration run; innerApply uses these keys to
     * pick which names to overwrite.
     */
    private final MapOfSets<String, String> messagePerKey;
    private final RemoveNameCallback removeNameCallback = new RemoveNameCallback();

    AlgoParameterMigrationExecutor (WorkflowElement source, double newVersion, MigrationInformationProvider provider) {
        super(source, newVersion);

        this.provider = provider;
        this.messagePerKey = MapOfSets.createEmpty();
    }

    @Override
    protected boolean checkEmpty() {
        // The step counts as empty only when the working map holds nothing and the provider's old
        // parameters are empty too.
        return Null.isEmpty(migrateParameters) && provider.getOldAlgoParameters().asMap().isEmpty();
    }

    @Override
    public Map<String, Set<String>> getMessagesPerKey() {
        return messagePerKey.asMap();
    }

    @Override
    protected void innerApply() {
        AlgoParameters algoParameters = new AlgoParameters();
        // A fresh AlgoParameters built from the working map replaces the provider's parameters
        // before roles and names are adjusted.
        algoParameters.restoreFromMap(migrateParameters);
        provider.setParameters(algoParameters);

        migrateLockingInformation();
        migrateNames();
    }

    private void removeName(String key) {
        Map<String, String> parameterNames = this.element.getParameterNames();
        // There is nothing to remove when the element has no names.
        if (Null.isEmpty(parameterNames)) return;

            parameterNames.remove(key);
    }

    private void migrateNames() {
        //existing names are only overwritten for keys that received migration messages
        Predicate<String> includeKeyTest = key -> messagePerKey.asMap().containsKey(key);
        AlgoParameterMigrateHelper.migrateNames(this.element, this.migrateParameters, includeKeyTest);
    }

    private void migrateLockingInformation() {
        AlgoParameterMigrateHelper.migrateRoles(this.element, this.migrateParameters, provider, errorHolder);
    }

    @Override
    public void doStart() {
        final AlgoParameters oldParameters = provider.getOldAlgoParameters();

        /* Any element-based parameter migrations MUST have happened before any
         * of this class' specific migrations.
         */
        if (this.element != null) {
            //test if there are custom migrations:
            Collection<? extends Migration<?>> migrationPath = MigrationRegistry.getMigrationPath(this.element, this.to);
            for (Migration<?> migration : migrationPath) {
                // Only registry migrations of the algorithm-parameter type run here. They receive
                // the element and this executor as holder, so any applicable they add runs after
                // innerApply.
                if (migration instanceof AlgoParameterMigration algoParameterMigration) {
                    algoParameterMigration.setElement(this.element);
                    algoParameterMigration.migrate(oldParameters, messageHolder, errorHolder, this);
                    addHistory(migration.getHistory());
                    addMessages(algoParameterMigration);
                }
            }
        }

        // The copy is taken after the registry migrations have run, so their effects are included,
        // and the later steps work on this copy rather than on the map of oldParameters.
        migrateParameters = new HashMap<>(oldParameters.asMap());

        migrateDeletedParameter(oldParameters);

        migrateRenamedParameter(oldParameters);

        migrateHiddenParameter(oldParameters);

        migrateAddedParameter(oldParameters);
    }

    private void migrateHiddenParameter(AlgoParameters oldParameters) {
        Collection<Key<?>> parameterKeys = provider.getParameterKeys();
        // Without parameter keys, the hidden step is skipped and an error is recorded, while the
        // added-parameter step still runs.
        if (parameterKeys == null) {
            errorHolder.put("Could not get parameter keys for "+this.element+". Check the log for further information");
            return;
        }
        HiddenParameterMigration hiddenParameterMigration = new HiddenParameterMigration(this.element.getVersion(), to,
                provider.getNewAlgoParameters(), migrateParameters, parameterKeys, this.element.getName());
        migrateParameters(oldParameters, hiddenParameterMigration);
    }

    private void migrateParameters(AlgoParameters oldParameter, AlgoParameterMigration migration) {
        // This executor is passed as the addition holder, so actions a migration registers run
        // after innerApply during apply.
        migration.migrate(oldParameter, messageHolder, errorHolder, this);
        addMessages(migration);
        addHistory(migration.getHistory());
    }

    private void migrateAddedParameter(AlgoParameters oldParameters) {
        AddParameterMigration addParameterMigration = new AddParameterMigration(this.element.getVersion(), to,
                provider.getNewAlgoParameters(), migrateParameters);
        migrateParameters(oldParameters, addParameterMigration);
    }

    private void migrateRenamedParameter(AlgoParameters oldParameters) {
        LabelChangeParameterMigration labelChangeMigration = new LabelChangeParameterMigration(this.element.getVersion(), to,
                provider.getNewAlgoParameters(), migrateParameters, this.element.getParameterNames());
        migrateParameters(oldParameters, labelChangeMigration);
    }

    private void addMessages(AlgoParameterMigration migration) {
        for (Map.Entry<String, Set<String>> each : migration.getMessagePerKey().entrySet()) {
            // Messages for the same key from different migrations merge into one set.
            messagePerKey.addAll(each.getKey(), each.getValue());
        }
    }

    private void migrateDeletedParameter(AlgoParameters oldParameters) {
        // The callback lets the removal migration strip a removed parameter's display name from
        // the element at once.
        RemoveParameterMigration removeParameterMigration = new RemoveParameterMigration(this.element.getVersion(), to,
                provider.getNewAlgoParameters(), migrateParameters, removeNameCallback);
        migrateParameters(oldParameters, removeParameterMigration);
    }

    private class RemoveNameCallback implements RemoveParameterMigration.ParameterRemovedCallback {

        @Override
        public void parameterRemoved(String key) {
            removeName(key);
        }
    }

    public Map<String, Parameter<?>> getMigrateParameters() {
        // Returns a copy, so callers cannot alter the working map; this must be called after
        // start, because copying the still-null map throws a NullPointerException.
        return new HashMap<>(migrateParameters);
    }
}
