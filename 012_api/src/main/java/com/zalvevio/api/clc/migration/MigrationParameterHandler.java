package com.zalvevio.api.clc.migration;

import java.util.Map;
import java.util.Set;

/**
 * Class that has the ability to migrate parameters.
 */
public interface MigrationParameterHandler {
  /**
   * Creates warnings for parameters that have not been set
   * @return a map from keys to the warnings for these that indicates how the attribute will be modified
   */
  Map<String, Set<String>> getMessagesPerKey();
}
