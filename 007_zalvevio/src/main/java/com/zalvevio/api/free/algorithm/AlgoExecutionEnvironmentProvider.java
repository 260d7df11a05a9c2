package com.zalvevio.api.free.algorithm;

/**
 * Denotes that the provider can provide an AlgoExecutionEnvironment with the full implementation initiated for the algorithm in the state when the AlgoAction step is reached that determines where the action should execute
 */
public interface AlgoExecutionEnvironmentProvider {
  /**
   * Returns the environment chosen at the action step that decides where the action runs.
   */
  AlgoExecutionEnvironment getAlgoExecutionEnvironment();
}
