/*
 * Defines migrations as MigrationApplicable types that add a start step and share a workflow name
 * constant.
 */
package com.zalvevio.api.clc.migration.executors;

/**
 * General interface for migrations.
 *
 */
public interface MigrationExecutable
      extends MigrationApplicable
{

   static final String WORKFLOW_API_MIGRATION = "workflow-api-migration";

   MigrationApplicable start();
}
