package com.zalvevio.api.clc.migration;

/**
 * When a new version of the underlying class is stored, new information is
 * often available. This interface is present is such that default information
 * can be added when migration the element.
 */
public interface MigrationAdditionApplicationHolder {
  /**
   * Adds an addition to be applied.
   *
   * @param addition The addition to add
   */
  void add(MigrationSimpleApplicable addition);
}
