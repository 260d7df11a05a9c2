/*
 * Shared placeholder migration provider that describes nothing: no keys, no handlers, empty old
 * and new parameter sets, and a version of NaN. Setting parameters is ignored.
 */
package com.zalvevio.api.clc.workflow.migration;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;

import java.util.Collection;
import java.util.Collections;

public final class AlgoMissingMigrationInformationProvider implements MigrationInformationProvider {

    /**
     * Single shared instance, and the private constructor prevents any other.
     */
    public static final AlgoMissingMigrationInformationProvider INSTANCE = new AlgoMissingMigrationInformationProvider();

    private AlgoMissingMigrationInformationProvider() {
    }

    @Override
    public double getNewVersion() {
        // NaN is unequal to every value, itself included, so every numeric comparison with this
        // version is false.
        return Double.NaN;
    }

    @Override
    public Collection<Key<?>> getParameterKeys() {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends WorkflowHandler> getOutputHandlers() {
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends WorkflowHandler> getInputHandlers() {
        return Collections.emptyList();
    }

    @Override
    public AlgoParameters getNewAlgoParameters() {
        // Each call returns a new empty set, so callers can change it without affecting other
        // callers.
        return new AlgoParameters();
    }

    @Override
    public AlgoParameters getOldAlgoParameters() {
        return new AlgoParameters();
    }

    @Override
    public void setParameters(AlgoParameters new_values) {
        // do nothing
    }
}
