/*
 * Connects the import-version migration to the migration registry and holds state that migrations
 * share: a logger and a cache-reset flag. registerMigrations registers a registrant for elements
 * whose class key WorkflowBaseTool identifies as an input action. The registrant hands out a new
 * CheckAndSetPreconfiguredImportVersion bound to the given AlgoLookup each time a migration is
 * requested. resetCache only raises the flag, and the next algo lookup in a migration clears its
 * cache.
 */
package com.zalvevio.progene.base.workflow.configure.input;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.migration.Migration;
import com.zalvevio.api.clc.migration.MigrationRegistrant;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import org.slf4j.Logger;

public class PreconfiguredImportMigrations {
  static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, PreconfiguredImportMigrations.class);
  /**
   * Read and reset by CheckAndSetPreconfiguredImportVersion.getAlgo. It is not synchronized.
   */
  static boolean resetCache = false;

  public static void registerMigrations(AlgoLookup algoLookup, String classKey){
    MigrationRegistry.registerMigration(InputElementPredicate.INPUT, new PreconfiguredImportMigrationRegistrant(algoLookup, classKey));
  }

  public static void resetCache() {
    resetCache = true;
  }

  /**
   * No-op hook called for each hidden parameter that is skipped during migration.
   */
  public static void assertSkipHiddenParameters() {}

  private static class InputElementPredicate implements MigrationRegistry.MigrateableElementPredicate {
    public static final MigrationRegistry.MigrateableElementPredicate INPUT = new InputElementPredicate();

    /**
     * Only the element class key decides whether the migration applies. The command id is ignored.
     */
    public boolean appliesTo(String elementClassKey, String commandId) {
      return WorkflowBaseTool.isInputAction(elementClassKey);
    }
  }

  /**
   * For example, importer "X" moving from 1.0 to 2.0 gives "The version of X has changed from 1.0
   * to 2.0".
   */
  public static String createVersionChangeMessage(String importerName, double currentVersion, double newVersion) {
    return "The version of " + importerName + " has changed from " + currentVersion + " to " + newVersion;
  }

  private static class PreconfiguredImportMigrationRegistrant implements MigrationRegistrant {
    private final AlgoLookup algoLookup;
    private final String classKey;

    public PreconfiguredImportMigrationRegistrant(AlgoLookup algoLookup, String classKey){
      this.algoLookup = algoLookup;
      this.classKey = classKey;
    }

    /**
     * A new instance is returned on each call, so its algo cache and collected keys are not shared
     * between migration runs.
     */
    public Migration<?> getMigration() {
      return new CheckAndSetPreconfiguredImportVersion(algoLookup);
    }

    public String getClassKey() {
      return classKey;
    }
  }

}
