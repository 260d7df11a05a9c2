package com.zalvevio.api.clc.migration;

/**
 * A general interface for applicable object that results in no return value.
 */
public interface MigrationSimpleApplicable {
  /**
   * Applies this change.
   */
  void apply();
}
