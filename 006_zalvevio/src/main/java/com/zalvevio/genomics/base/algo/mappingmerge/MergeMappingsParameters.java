/*
 * Declares the merge algorithm's single output-mode parameter, which defaults to track output. The
 * key container supplies key listing, default reset, the key set and history enrichment, and
 * validation reports the mode as missing when it has no value.
 */
package com.zalvevio.genomics.base.algo.mappingmerge;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class MergeMappingsParameters extends AlgoParametersInterpreter
{
  /**
   * MergeMappingsAlgo overwrites this value in alignParametersToChannelUse based on which output
   * channel is used.
   */
  public final EnumKey<ReadMappingParameters.OutputMode> outputMode = Keys.newEnumKey(this, "outputMode", ReadMappingParameters.OutputMode.class).
                                  withOptionKey("output-mode").labelled("Output mode").describedAs("Output may be given as a single reads track, or as a set of stand-alone read mapping objects with reference and consensus sequences").
                                  defaultsTo(ReadMappingParameters.OutputMode.TRACK).inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

  /**
   * Field initializers run in the order they are written, so outputMode must be declared above
   * this line or a null key would be registered.
   */
  private final KeyContainer keys = new KeyContainer(outputMode);

  public MergeMappingsParameters(AlgoParameters parameters) {
    super(parameters);
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  @Override
  public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
    // A null mode is reported as a missing parameter.
    if (outputMode.get() == null) {
      validatorHandler.postMissingParameter(outputMode);
    }
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  public void enrichHistoryEntry(HistoryEntry entry) {
    keys.enrichHistoryEntry(entry);
  }

  public String getClassKey() {
    return "MergeMappingsParameters";
  }
}
