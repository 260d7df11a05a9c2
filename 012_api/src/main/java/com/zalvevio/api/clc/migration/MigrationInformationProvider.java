package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Collection;

/**
 * Interface implemented by classes providing information used for automatically creating
 * migrations.
 * <p>
 * The two states: old and new
 * </p>
 * <p>
 * An call to one of the get[new|old] will produce information based on the
 * state. When a new call to {@link #setParameters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)} is made
 * </p>
 */
public interface MigrationInformationProvider {
  /**
   * @return The version the migrational provider will provide information for.
   */
  double getNewVersion();

  /**
   * Gets the set of output handlers from the NEW version.
   *
   * @return The collection of output handlers.
   */
  Collection<? extends WorkflowHandler> getOutputHandlers();

  /**
   * @return the set of input handlers from the NEW version.
   */
  Collection<? extends WorkflowHandler> getInputHandlers();

  /**
   * Gets the parameters from the NEW version.
   *
   * @return the parameters of the new version. This is not as state
   */
  AlgoParameters getNewAlgoParameters();

  /**
   * Gets the parameters from the OLD version.
   *
   * @return the parameters of the old version. This is current state
   */
  AlgoParameters getOldAlgoParameters();

  /**
   * Sets the parameters of the OLD version.
   *
   * @param parameters The parameters of the old version.
   */
  void setParameters(AlgoParameters parameters);

  /**
   * @return All parameter keys from the new version.
   */
  Collection<Key<?>> getParameterKeys();
}
