/*
 * Records in an AlgoParameters object which importers preconfigured its values, as numbered pairs
 * of parameters under one fixed class key. Slot n holds a string parameter with the importer's
 * class key as command id and a double parameter with that importer's version. recordPreconfigured
 * fills or overwrites a slot, clearPreconfigured empties a slot and moves later slots down, and
 * getPreconfiguredImports reads back every slot that has both parameters. Slot searches start at 1
 * and stop at the first missing command id, so slots are kept contiguous from 1.
 */
package com.zalvevio.progene.base.workflow.configure.input;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PreconfiguredParametersRegistering {
  private static final String CLASS_KEY = "PreconfiguredParametersRegistering";
  private static final String UNIQUE_KEY_PREFIX = "auto-import-preconfigure-";
  private static final String COMMAND_ID_SUFFIX = "-command-id";
  private static final String VERSION_SUFFIX = "-version";

  /**
   * Reuses the slot already holding this importer's command id, or otherwise takes the first empty
   * slot. For example, with slots 1=A and 2=B, recording B writes to slot 2 and recording C writes
   * to slot 3.
   */
  public static void recordPreconfigured(AlgoParameters algoParameters, Algo importAlgo){
    // Find current index from algo parameters or define next
    String importCommandId = importAlgo.getClassKey();
    int tryIndex = 1;
    Map<String, Parameter<?>> map = algoParameters.asMap();
    while (true){
      String tryCommandIdKey = getCommandIdUniqueKey(tryIndex);
      Parameter<?> curCommandIdParameter = map.get(tryCommandIdKey);
      if (curCommandIdParameter == null){
        break;
      }
      // Equality is tested against the importer's class key, which is the value stored as the
      // command id.
      if (importCommandId.equals(curCommandIdParameter.getValue())){
        break;
      }
      ++tryIndex;
    }
    String commandIdKey = getCommandIdUniqueKey(tryIndex);
    String versionKey = getVersionUniqueKey(tryIndex);

    // Replace (if exists) or add parameter to record its commandId
    ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
    String importerName = importAlgo.getName();
    ParameterValueDefinition<? super String> commandIdParameterValueDefinition = pf.createStringParameterValueDefinition();
    String commandIdLocalKey = getCommandIdLocalKey(tryIndex);
    Parameter<String> commandIdParameter = pf.createStringParameter(commandIdLocalKey, "Command of " + importerName, "The command for preconfigured " + importerName, commandIdParameterValueDefinition, true, importCommandId);
    // Any existing parameter is removed first, so the put below replaces it instead of keeping old
    // definition data.
    if (map.containsKey(commandIdKey)){
      algoParameters.removeParameter(commandIdKey);
    }
    algoParameters.putStringParameter(commandIdKey, commandIdParameter);

    // Replace (if exists) or add parameter to record its version
    double version = importAlgo.getVersion();
    // Created with null bounds, so no range restriction is placed on the version value.
    ParameterValueDefinition<? super Double> versionParameterValueDefinition = pf.createDoubleParameterValueDefinition(null, false, null, false);
    String versionLocalKey = getVersionLocalKey(tryIndex);
    Parameter<Double> versionParameter = pf.createDoubleParameter(versionLocalKey, "Version of " + importerName, "The version of " + importerName + " when parameters were last preconfigured", versionParameterValueDefinition, true, version);
    if (map.containsKey(versionKey)){
      algoParameters.removeParameter(versionKey);
    }
    algoParameters.putDoubleParameter(versionKey,versionParameter);
  }

  /**
   * Does nothing if the importer has no slot. Otherwise it deletes the slot's pair and shifts each
   * following complete pair down by one, so the slots stay contiguous.
   */
  public static void clearPreconfigured(AlgoParameters algoParameters, Algo importAlgo){
    String importCommandId = importAlgo.getClassKey();
    Map<String, Parameter<?>> map = algoParameters.asMap();
    Integer index = findIndexForPreconfiguring(map, importCommandId);
    if (index == null){
      // not found
      return;
    }

    String commandIdKey = getCommandIdUniqueKey(index);
    String versionKey = getVersionUniqueKey(index);
    algoParameters.removeParameter(commandIdKey);
    algoParameters.removeParameter(versionKey);

    // Shift following keys
    int shiftToIndex = index;
    while (true){
      int trySubsequentIndex = shiftToIndex + 1;
      String tryCommandIdKey = getCommandIdUniqueKey(trySubsequentIndex);
      String tryVersionKey = getVersionUniqueKey(trySubsequentIndex);
      // Checked against the snapshot taken before any removal. Later slots are unchanged at this
      // point, so the check still gives the right result. Shifting stops at the first slot missing
      // either parameter.
      if (!map.containsKey(tryCommandIdKey) || !map.containsKey(tryVersionKey)){
        // no more
        break;
      }

      // Copy commandId parameter
      Parameter<String> curCommandIdParameter = algoParameters.getStringParameter(tryCommandIdKey);
      // For example, with slots 1=A, 2=B and 3=C, clearing A moves B to 1 and C to 2, and the loop
      // stops at slot 4.
      String shiftToCommandIdKey = getCommandIdUniqueKey(shiftToIndex);
      algoParameters.putStringParameter(shiftToCommandIdKey, curCommandIdParameter);
      algoParameters.removeParameter(tryCommandIdKey);

      // Copy version parameter
      Parameter<Double> curVersionParameter = algoParameters.getDoubleParameter(tryVersionKey);
      String shiftToVersionKey = getVersionUniqueKey(shiftToIndex);
      algoParameters.putDoubleParameter(shiftToVersionKey, curVersionParameter);
      algoParameters.removeParameter(tryVersionKey);

      // Prepare next loop
      ++shiftToIndex;
    }
  }

  public static Collection<PreconfiguredImport> getPreconfiguredImports(AlgoParameters algoParameters){
    Map<String, Parameter<?>> map = algoParameters.asMap();
    Map<Integer,String> indexToCommandId = new HashMap<Integer, String>();
    Map<Integer,Double> indexToVersion = new HashMap<Integer, Double>();
    // Loop twice and only create import if both "command-id" and "version" parameters exist for an index
    for (Map.Entry<String, Parameter<?>> entry: map.entrySet()) {
      String key = entry.getKey();
      String classKey = AlgoParametersInterpreter.getClassKey(key);
      if (!CLASS_KEY.equals(classKey)) {
        continue;
      }
      String localKey = AlgoParametersInterpreter.getLocalKey(key);
      // Keys under the class key without the prefix are not slot parameters and are ignored.
      if (!localKey.startsWith(UNIQUE_KEY_PREFIX)) {
        continue;
      }
      if (key.endsWith(COMMAND_ID_SUFFIX)) {
        Parameter<String> parameter = algoParameters.getStringParameter(key);
        String commandId = parameter.getValue();
        // A local key that has the prefix and suffix but no integer between them makes
        // Integer.parseInt throw NumberFormatException here.
        int index = getIndex(localKey, COMMAND_ID_SUFFIX);
        indexToCommandId.put(index, commandId);
      }
      else if (key.endsWith(VERSION_SUFFIX)) {
        Parameter<Double> parameter = algoParameters.getDoubleParameter(key);
        double version = parameter.getValue();
        int index = getIndex(localKey, VERSION_SUFFIX);
        indexToVersion.put(index, version);
      }
    }
    // A command id with no version at the same index is dropped, and so is a version with no
    // command id. Result order follows the iteration order of a HashMap.
    Collection<PreconfiguredImport> result = new ArrayList<PreconfiguredImport>(indexToCommandId.size());
    for (Map.Entry<Integer,String> indexAndCommandId: indexToCommandId.entrySet()){
      int index = indexAndCommandId.getKey();
      String commandId = indexAndCommandId.getValue();
      Double version = indexToVersion.get(index);
      if (version != null) {
        // Holds the local key, not the unique key. CheckAndSetPreconfiguredImportVersion posts its
        // version-change note under this key.
        String versionKey = getVersionLocalKey(index);
        result.add(new PreconfiguredImport(commandId, version, versionKey));
      }
    }
    return result;
  }

  /**
   * True only for slot keys: the unique key must begin with the class key and the local key must
   * have the prefix and end with either suffix.
   */
  public static boolean isRelatedToPreconfiguredRegistering(String uniqueKey){
    if (!uniqueKey.startsWith(CLASS_KEY)){
      return false;
    }
    String localKey = AlgoParametersInterpreter.getLocalKey(uniqueKey);
    if (!localKey.startsWith(UNIQUE_KEY_PREFIX)){
      return false;
    }
    if (localKey.endsWith(COMMAND_ID_SUFFIX) || localKey.endsWith(VERSION_SUFFIX)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Same scan as in recordPreconfigured, but returns null when no slot holds the command id.
   */
  private static Integer findIndexForPreconfiguring(Map<String, Parameter<?>> map, String importCommandId){
    int tryIndex = 1;
    while (true){
      String tryCommandIdKey = getCommandIdUniqueKey(tryIndex);
      Parameter<?> curCommandIdParameter = map.get(tryCommandIdKey);
      if (curCommandIdParameter == null){
        break;
      }
      if (importCommandId.equals(curCommandIdParameter.getValue())){
        return tryIndex;
      }
      ++tryIndex;
    }
    return null;
  }

  private static String getCommandIdLocalKey(int index){
    return UNIQUE_KEY_PREFIX + index + COMMAND_ID_SUFFIX;
  }

  private static String getCommandIdUniqueKey(int index){
    String localKey = getCommandIdLocalKey(index);
    return localKeyToKey(localKey);
  }

  private static String getVersionLocalKey(int index){
    return UNIQUE_KEY_PREFIX + index + VERSION_SUFFIX;
  }

  private static String getVersionUniqueKey(int index){
    String localKey = getVersionLocalKey(index);
    return localKeyToKey(localKey);
  }

  private static String localKeyToKey(String localKey){
    return AlgoParametersInterpreter.getUniqueKey(CLASS_KEY, localKey);
  }

  /**
   * Takes the text between the prefix and the suffix. For example, for
   * "auto-import-preconfigure-3-version" the substring runs from index 25 to 26 and gives 3.
   */
  private static int getIndex(String localKey, String suffix){
    int begin = UNIQUE_KEY_PREFIX.length();
    int endIndex = localKey.length() - suffix.length();
    String indexString = localKey.substring(begin, endIndex);
    return Integer.parseInt(indexString);
  }

  /**
   * Holds one slot as read back: the importer's command id, its recorded version and the local
   * version key. The fields are final and set only in the constructor.
   */
  public static class PreconfiguredImport {
    private final String importCommandId;
    private final double version;
    private final String versionKey;

    public PreconfiguredImport(String importCommandId, double version, String versionKey) {
      this.importCommandId = importCommandId;
      this.version = version;
      this.versionKey = versionKey;
    }

    public String getImportCommandId() {
      return importCommandId;
    }

    public double getVersion() {
      return version;
    }

    public String getVersionKey() {
      return versionKey;
    }

    @Override
    public String toString() {
      return importCommandId + " (" + version + ")";
    }
  }
}
