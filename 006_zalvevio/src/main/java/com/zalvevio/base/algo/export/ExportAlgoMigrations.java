package com.zalvevio.base.algo.export;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;

import org.apache.commons.lang3.StringUtils;

/* This class issues all migrations for export algos, registers them, and offers
 * helper methods to use in reading old workflows.
 */
public class ExportAlgoMigrations
{

  public static void registerMigrations()
  {
    MigrationRegistry.registerMigration(
            ExportElementPredicate.EXPORT, new RedefineOutputNamePattern(), RedefineOutputNamePattern.class.getName());
  }

  /**
   * Matches every command id starting with "export_algo_". StringUtils.startsWith is false for a
   * null id.
   */
  private static class ExportElementPredicate implements MigrationRegistry.MigrateableElementPredicate
  {

    public static final ExportElementPredicate EXPORT = new ExportElementPredicate();

    public boolean appliesTo(String elementClassKey, String commandId)
    {
      return StringUtils.startsWith(commandId, "export_algo_");
    }
  }

  /**
   * Helper method that upgrades the naming pattern on an algorithm parameter
   * set.
   *
   * If needed (old style naming parameter found) naming parameter is changed.
   *
   * @param object algorithm parameter set that holds a naming parameter, must
   * be non-null
   * @return true if the parameter existed, and has been changed, false if not
   */
  public static boolean updateOutputNaming(AlgoParameters object)
  {
    String parameterKey = AlgoParametersInterpreter.getUniqueKey("com.zalvevio.api.base.io.ExportAlgoParameters", "filenamepattern");
    // If the key is absent, the method returns false and the parameter set is left unchanged.
    if (!object.asMap().containsKey(parameterKey))
    {
      return false;
    }

    Parameter<String> oldParameterValue = object.getStringParameter(parameterKey);
    if (oldParameterValue == null)
    {
      return false;
    }
    String longDescription = oldParameterValue.getLongDescription();
    // Only a long description mentioning "{input} or {1}" marks the old style. A null description
    // gives false.
    if (!StringUtils.contains(longDescription, "{input} or {1}"))
    {
      return false;
    }
    String oldPattern = oldParameterValue.getValue();

    //We'll use a dummy algo parameter set just to create our new string parameter.
    AlgoParameters newParameters = new AlgoParameters();
    ExportAlgoParameters p = new ExportAlgoParameters(newParameters);
    // Defaults are set so that the new parameter carries the current definition even when the old
    // value is null.
    p.setToDefault();

    String newPattern = oldPattern;
    if (oldPattern != null)
    {
      // For example, "{input}_{3}.{2}" becomes "{name}_{counter}.{extension}". Other placeholders
      // are left as they are.
      newPattern = newPattern.replace("{input}", "{name}");
      newPattern = newPattern.replace("{2}", "{extension}");
      newPattern = newPattern.replace("{3}", "{counter}");
      p.fileNamePattern.put(newPattern);
    }

    //Then extract it and insert into the proper algo parameters.
    Parameter<String> newParameterValue = newParameters.getStringParameter(parameterKey);
    // The whole parameter is replaced, not just its value.
    object.putStringParameter(parameterKey, newParameterValue);

    return true;
  }

  /*
   * New parameter values for "fileNamePattern" in export algorithm parameters.
   */
  private static class RedefineOutputNamePattern extends AlgoParameterMigration
  {

    public RedefineOutputNamePattern()
    {
      super(-1, -1);
    }

    protected boolean doMigrate(AlgoParameters object, Target<String> sb)
    {
      // No history entry is added when nothing was changed.
      if (!updateOutputNaming(object))
      {
        return false;
      }

      // The value is re-read after the replacement, so the history records the rewritten pattern.
      ExportAlgoParameters p = new ExportAlgoParameters(object);
      addHistory(ChangeType.CHANGED, p.fileNamePattern.getShortDescription(), p.fileNamePattern.get());
      return true;
    }
  }
}
