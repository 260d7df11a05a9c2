/*
 * Implements the chromosome selection key as a string-valued key: the builder supplies the
 * reference track key the choices derive from, and values are read and written as string
 * parameters stored under the key's unique name in the shared parameter set.
 */
package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;

import java.util.List;

final class ChromosomeSelectionKeyImpl extends AbstractKey<String> implements ChromosomeSelectionKey {

  private ClcObjectKey chromosomeDerivationKey;

  protected ChromosomeSelectionKeyImpl(ChromosomeSelectionKeyBuilder b) {
    super(String.class, b);
    this.chromosomeDerivationKey = b.chromosomeDerivationKey;
  }

  @Override
  public String get() {
    return parameters.getStringParameter(uniqueKey).getValue();
  }

  @Override
  public List<String> getAll() {
    return parameters.getStringParameter(uniqueKey).getValues();
  }
  
  @Override
  public ClcObjectKey getChromosomeDerivationKey() {
    return chromosomeDerivationKey;
  }

  /**
   * write stores one value and writeAll a list; both build a new string parameter from the option
   * name, descriptions and mandatory flag before putting it under uniqueKey.
   */
  @Override
  public void write(String v) {
    parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription, pf.createStringParameterValueDefinition(), isMandatory, v));
  }

  public void writeAll(List<String> values) {
    parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription, pf.createStringParameterValueDefinition(), isMandatory, values));
  }
}
