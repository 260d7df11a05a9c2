/*
 * Exposes one optional boolean parameter that decides whether by-products are output. It defaults
 * to false and is placed in the output-options group. Reads and writes go straight to the key, and
 * setToDefault resets it through the container.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.lrreaction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class OutputOptionsParametersInterpreter extends AlgoParametersInterpreter {

  /**
   * Optional with a default of false, so the parameter has a value even when the user never sets
   * it.
   */
  private final BooleanKey keyByproducts = Keys //
      .newBooleanKey(this, "output-byproducts") //
      .defaultsTo(false)   //
      .optional()          //
      .labelled("Output by-products")        //
      .describedAs("Output by-products")     //
      .inGroup(ParameterGroup.OUTPUT_OPTIONS)         //
      .done();

  private final KeyContainer keyContainer = new KeyContainer(new Key[] {
      keyByproducts });

  public OutputOptionsParametersInterpreter(final AlgoParameters algoParameters) {
    super(algoParameters);
  }

  @Override
  public void setToDefault() {
    keyContainer.setToDefault();
  }

  public boolean getOutputByproducts() {
    // The cast unboxes the stored value, so a null value from the key would throw a
    // NullPointerException here.
    return (Boolean) keyByproducts.get();
  }

  public void setOutputByProducts(final boolean value) {
    // The boolean is autoboxed before it is stored.
    keyByproducts.put(value);
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keyContainer.getKeys();
  }

  public Set<String> getKeys() {
    return keyContainer.getKeySet();
  }

  public String getClassKey() {
    // Fixed identifier returned for this interpreter's parameter group.
    return "LrReactionOutputOptions1";
  }

}
