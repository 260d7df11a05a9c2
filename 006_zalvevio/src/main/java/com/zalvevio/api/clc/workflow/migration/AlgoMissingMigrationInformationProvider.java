/*
 * A stateless singleton MigrationInformationProvider that describes no migration at all. Its
 * version is NaN, and its key and handler collections are empty. Both parameter getters return
 * fresh, empty AlgoParameters, and setParameters ignores what it is given.
 */
package com.zalvevio.api.clc.workflow.migration;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;

import java.util.Collection;
import java.util.Collections;

/**
 * Migration information for an algorithm that is missing: no version, no keys, no handlers and empty parameters.
 */
public final class AlgoMissingMigrationInformationProvider implements MigrationInformationProvider {
  public static final AlgoMissingMigrationInformationProvider INSTANCE = new AlgoMissingMigrationInformationProvider();

  private AlgoMissingMigrationInformationProvider() {
  }

  @Override
  public double getNewVersion() {
    // NaN is unequal to every double, including itself, so any equality or ordering comparison
    // against this version is false.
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
    // Each call builds a separate instance, so a caller that changes the result does not affect
    // later calls or getOldAlgoParameters.
    return new AlgoParameters();
  }

  @Override
  public AlgoParameters getOldAlgoParameters() {
    return new AlgoParameters();
  }

  @Override
  public void setParameters(AlgoParameters migratedParameters) {
  }
}
