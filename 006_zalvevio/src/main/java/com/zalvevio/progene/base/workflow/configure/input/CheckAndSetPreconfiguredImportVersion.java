/*
 * Migrates stored workflow input parameters when an importer's version differs from the one
 * recorded alongside them. doMigrate reads the recorded imports from
 * PreconfiguredParametersRegistering and first works out orphan keys, meaning stored keys that
 * belong to no input element, importer default, configured restriction or registering entry. For
 * each importer whose version changed, it re-records the version, adds the importer's missing
 * non-hidden defaults and removes orphans that share an interpreter class with them. Orphans still
 * left are removed only when every importer could be looked up. Algo lookups go through a
 * per-instance cache that the static reset flag in PreconfiguredImportMigrations can clear.
 */
package com.zalvevio.progene.base.workflow.configure.input;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.base.workflow.control.input.WorkflowInputConfiguredRestrictions;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.migration.parameters.AddParameterMigration;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.migration.parameters.RemoveParameterMigration;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.progene.base.workflow.configure.input.PreconfiguredParametersRegistering.PreconfiguredImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Also implements MigrationWithAdditionalParameterKeys so callers can learn which non-hidden
 * importer keys were considered during migration.
 */
class CheckAndSetPreconfiguredImportVersion extends AlgoParameterMigration implements AlgoParameterMigration.MigrationWithAdditionalParameterKeys {
  private final AlgoLookup algoLookup;
  /**
   * Maps an import command id to its Algo. A failed or empty lookup is stored as null, so it is
   * not retried until the cache is reset.
   */
  private final Map<String, Algo> cache = new HashMap<String, Algo>();
  /**
   * Collects the non-hidden keys of every importer that needed migration, in insertion order. The
   * set grows across doMigrate calls on the same instance and is never cleared.
   */
  private final Set<Key<?>> additionalParameterKeys = new LinkedHashSet<Key<?>>();

  /**
   * Unique keys of the input element's own default parameters; getOrphanParameterKeys skips them
   * so the element's own settings are never removed.
   */
  private static final Collection<String> INPUT_ELEMENT_UNIQUE_KEYS;
  static {
    // Builds the key list once by setting an interpreter to defaults on an empty parameter object
    // and converting each local key to its unique key.
    AlgoParameters algoParameters = new AlgoParameters();
    InputWorkflowElementInterpreter p = new InputWorkflowElementInterpreter(algoParameters);
    p.setToDefault();
    Set<String>localKeys = p.getKeys();
    INPUT_ELEMENT_UNIQUE_KEYS = new ArrayList<String>(localKeys.size());
    for (String localKey: localKeys){
      String uniqueKey = p.getUniqueKey(localKey);
      INPUT_ELEMENT_UNIQUE_KEYS.add(uniqueKey);
    }
  }

  public CheckAndSetPreconfiguredImportVersion(AlgoLookup algoLookup){
    super(-1.0, -1.0);
    this.algoLookup = algoLookup;
  }

  protected boolean doMigrate(AlgoParameters algoParameters, Target<String> messages, Target<String> errors) {
    Collection<PreconfiguredImport> preconfiguredImports = PreconfiguredParametersRegistering.getPreconfiguredImports(algoParameters);
    // Returns false when nothing was recorded, which tells the caller that no change was made.
    if (preconfiguredImports.isEmpty()){
      return false;
    }
    // This snapshot is taken before any change. Later steps judge presence against it and describe
    // removed parameters from it, even after algoParameters has been modified.
    Map<String,Parameter<?>> oldParametersMap = algoParameters.asMap();
    Collection<String> orphanParameterKeys = getOrphanParameterKeys(preconfiguredImports, oldParametersMap.keySet());
    // A mutable copy: migrateRemoveParameters takes out the orphans it assigns to an importer, and
    // the final sweep sees only what is left.
    Set<String> unhandledOrphanParameterKeys = new LinkedHashSet<String>(orphanParameterKeys);
    boolean changedAny = false;

    // Loop over preconfigured imports
    for (PreconfiguredImport preconfiguredImport: preconfiguredImports){
      String importCommandId = preconfiguredImport.getImportCommandId();
      Algo importAlgo = getAlgo(importCommandId);
      if (importAlgo == null){
        continue;
      }

      // Check version of importer
      boolean needsMigrate = checkAndRecordMigrateImporterVersion(algoParameters, messages, preconfiguredImport, importAlgo);
      if (!needsMigrate){
        continue;
      }

      // Create default parameters
      AlgoParameters newDefaultParameters = importAlgo.createNewDefaultParameterObject();
      Collection<? extends AlgoParametersInterpreter> interpreters = importAlgo.getInterpreters(newDefaultParameters);
      // Sort out hidden parameter keys
      Set<Key<?>> hiddenKeys = new HashSet<Key<?>>();
      // Hidden keys are set aside to be dropped from the defaults. Every other key is remembered
      // for getAdditionalParameterKeys.
      for (AlgoParametersInterpreter interpreter: interpreters){
        Collection<Key<?>> keyObjects = interpreter.getKeyObjects();
        for (Key<?> key: keyObjects){
          if (ParameterGroup.HIDDEN == key.getGroup()){
            hiddenKeys.add(key);
          }
          else {
            additionalParameterKeys.add(key);
          }
        }
      }
      // Removing the hidden keys from this map means hidden importer parameters are neither added
      // nor used to claim orphans below.
      Map<String, Parameter<?>> newParametersMap = newDefaultParameters.asMap();
      for (Key<?> hiddenKey: hiddenKeys){
        // Skip hidden parameters
        PreconfiguredImportMigrations.assertSkipHiddenParameters();
        newParametersMap.remove(hiddenKey.getUniqueKey());
      }

      // Add missing parameters
      migrateAddParameters(algoParameters, oldParametersMap, newParametersMap);

      // Remove parameters
      Set<String> newParameterKeys = newParametersMap.keySet();
      migrateRemoveParameters(algoParameters, oldParametersMap, unhandledOrphanParameterKeys, newParameterKeys);

      // Set for each importer that reached this point. An unavailable importer or one with an
      // unchanged version leaves it untouched.
      changedAny = true;
    }

    // Did not classify all orphan parameters as belonging to a preconfigured import
    // Remove if all importers were available
    if (unhandledOrphanParameterKeys.size() > 0 && areAllImportersAvailable(preconfiguredImports)){
      for (String parameterKey: unhandledOrphanParameterKeys){
        removeParameter(algoParameters, parameterKey, oldParametersMap);
      }
    }

    return changedAny;
  }

  public Collection<Key<?>> getAdditionalParameterKeys() {
    return additionalParameterKeys;
  }

  /**
   * Compares the recorded version with the importer's current one. If they differ, it overwrites
   * the recorded version, posts a migration note under the recorded version key, reports the
   * message and adds a CHANGED history entry.
   */
  private boolean checkAndRecordMigrateImporterVersion(AlgoParameters algoParameters,
                                                       Target<String> messages,
                                                       PreconfiguredImport preconfiguredImport,
                                                       Algo importAlgo) {
    double currentVersion = preconfiguredImport.getVersion();
    double newVersion = importAlgo.getVersion();
    // Exact double equality. For example, recorded 1.0 and current 1.0 skip migration, while 1.0
    // and 1.1 trigger it.
    if (currentVersion == newVersion){
      return false;
    }
    PreconfiguredParametersRegistering.recordPreconfigured(algoParameters, importAlgo);
    String versionKey = preconfiguredImport.getVersionKey();
    String importerName = importAlgo.getName();
    String message = PreconfiguredImportMigrations.createVersionChangeMessage(importerName, currentVersion, newVersion);
    postMigration(versionKey, message);
    messages.put(message);
    addHistory(ChangeType.CHANGED, "Recorded preconfigured version of " + importerName, newVersion);
    return true;
  }

  /**
   * Adds each default from newParametersMap whose key is absent from the snapshot, posting a
   * description and an ADDED history entry carrying the default value.
   */
  private void migrateAddParameters(AlgoParameters algoParameters,
                                    Map<String, Parameter<?>> oldParametersMap,
                                    Map<String, Parameter<?>> newParametersMap) {
    for (Map.Entry<String, Parameter<?>> entry: newParametersMap.entrySet()) {
      String parameterKey = entry.getKey();
      if (!oldParametersMap.containsKey(parameterKey)) {
        Parameter<?> newParameter = entry.getValue();
        String parameterText = AddParameterMigration.describeAddParameter(newParameter);
        postMigration(parameterKey, parameterText);
        // Reads the current map again for each addition, puts the entry and restores the whole
        // map, so earlier additions in this loop are kept.
        Map<String,Parameter<?>> map = algoParameters.asMap();
        map.put(parameterKey, newParameter);
        algoParameters.restoreFromMap(map);
        addHistory(ChangeType.ADDED, newParameter.getShortDescription(), newParameter.getValue());
      }
    }
  }

  /**
   * Assigns orphans to this importer by interpreter class. An orphan key is removed when its class
   * key matches the class key of any of the importer's non-hidden defaults.
   */
  private void migrateRemoveParameters(AlgoParameters algoParameters,
                                       Map<String, Parameter<?>> oldParametersMap,
                                       Set<String> unhandledOrphanParameterKeys,
                                       Set<String> newParameterKeys) {
    // For example, defaults under two interpreter classes give two class keys here. An orphan
    // under either class is treated as a leftover parameter of this importer.
    Set<String> interpreterClassKeys = new HashSet<String>();
    for (String newParameterKey: newParameterKeys){
      String interpreterClassKey = AlgoParametersInterpreter.getClassKey(newParameterKey);
      interpreterClassKeys.add(interpreterClassKey);
    }
    // Matched keys are gathered in this separate set and removed after the loop, because removing
    // from unhandledOrphanParameterKeys while iterating it would throw
    // ConcurrentModificationException.
    Set<String> deathrow = new HashSet<String>();
    for (String orphanParameterKey: unhandledOrphanParameterKeys){
      String interpreterClassKey = AlgoParametersInterpreter.getClassKey(orphanParameterKey);
      if (interpreterClassKeys.contains(interpreterClassKey)){
        removeParameter(algoParameters, orphanParameterKey, oldParametersMap);
        deathrow.add(orphanParameterKey);
      }
    }
    if (deathrow.size() > 0){
      // Claimed orphans leave the shared set, so later importers and the final sweep do not try to
      // remove them again.
      unhandledOrphanParameterKeys.removeAll(deathrow);
    }
  }

  /**
   * Describes the parameter from the pre-migration snapshot, because it is no longer in
   * algoParameters once it has been removed. It then posts the note, removes the key and records a
   * REMOVED history entry.
   */
  private void removeParameter(AlgoParameters algoParameters, String uniqueKey, Map<String, Parameter<?>> oldParametersMap){
    Parameter<?> removedParameter = oldParametersMap.get(uniqueKey);
    String description = RemoveParameterMigration.describeRemoveParameter(removedParameter);
    postMigration(uniqueKey, description);
    algoParameters.removeParameter(uniqueKey);
    String shortDescription = removedParameter.getShortDescription();
    addHistory(ChangeType.REMOVED, null, shortDescription);
  }

  /**
   * Returns false on the first importer whose lookup gives null. It returns true for an empty
   * collection.
   */
  private boolean areAllImportersAvailable(Collection<PreconfiguredImport> preconfiguredImports){
    for (PreconfiguredImport preconfiguredImport: preconfiguredImports) {
      String importCommandId = preconfiguredImport.getImportCommandId();
      Algo importAlgo = getAlgo(importCommandId);
      if (importAlgo == null){
        return false;
      }
    }
    return true;
  }

  /**
   * Gathers the default keys of every importer that resolves, then returns the stored keys that
   * pass none of the four exclusion checks. Result order follows oldParameterKeys.
   */
  private Collection<String> getOrphanParameterKeys(Collection<PreconfiguredImport> preconfiguredImports, Set<String> oldParameterKeys){
    // Look for keys related to importers
    Set<String> allPreconfiguredParameterKeys = new HashSet<String>();
    for (PreconfiguredImport preconfiguredImport: preconfiguredImports){
      String importCommandId = preconfiguredImport.getImportCommandId();
      Algo importAlgo = getAlgo(importCommandId);
      // An unresolved importer adds no keys, so its stored parameters count as orphans.
      // doMigrate's final sweep accounts for that.
      if (importAlgo == null){
        continue;
      }
      AlgoParameters newDefaultParameters = importAlgo.createNewDefaultParameterObject();
      Map<String, Parameter<?>> newParametersMap = newDefaultParameters.asMap();
      allPreconfiguredParameterKeys.addAll(newParametersMap.keySet());
    }

    // Look for keys not related to importers
    Collection<String> orphanParameterKeys = new ArrayList<String>();
    for (String uniqueKey: oldParameterKeys){
      if (INPUT_ELEMENT_UNIQUE_KEYS.contains(uniqueKey)){
        continue;
      }
      if (allPreconfiguredParameterKeys.contains(uniqueKey)){
        continue;
      }
      if (WorkflowInputConfiguredRestrictions.isRelatedToConfiguredRestrictions(uniqueKey)){
        continue;
      }
      if (PreconfiguredParametersRegistering.isRelatedToPreconfiguredRegistering(uniqueKey)){
        continue;
      }
      orphanParameterKeys.add(uniqueKey);
    }

    return orphanParameterKeys;
  }

  /**
   * Each command id is looked up through algoLookup at most once per cache lifetime.
   */
  private Algo getAlgo(String importCommandId){
    // The static flag is consumed by the next call to getAlgo: it clears this instance's cache and
    // sets the flag back to false.
    if (PreconfiguredImportMigrations.resetCache){
      cache.clear();
      PreconfiguredImportMigrations.resetCache = false;
    }
    if (cache.containsKey(importCommandId)){
      return cache.get(importCommandId);
    }
    Algo algo;
    try {
      algo = algoLookup.getAlgo(importCommandId);
    }
    catch (Exception e){
      PreconfiguredImportMigrations.LOGGER.warn("Failed to look up algo for " + importCommandId, e);
      algo = null;
    }
    // The null result is cached as well, so containsKey above returns it without another lookup.
    cache.put(importCommandId,algo);
    return algo;
  }
}
