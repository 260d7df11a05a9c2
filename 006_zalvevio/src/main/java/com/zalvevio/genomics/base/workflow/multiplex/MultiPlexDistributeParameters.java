/*
 * Reads the two settings of the multiplex distribute step from the shared algorithm parameters:
 * the class keys of the output channels to create, and the indices choosing which annotation
 * values form each sequence list's target key. Both keys are lists that must hold at least one
 * value. A KeyContainer holds both keys, so setting defaults and listing keys or key names always
 * covers the pair together.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collection;
import java.util.Set;

public class MultiPlexDistributeParameters extends AlgoParametersInterpreter {

  public static final String CLASS_KEY = "workflow_multiplex_distribute_parameters";
  /**
   * Index value that selects the "Demultiplexed Name" annotation instead of a barcode position.
   */
  public static final int BARCODE_INDEX_WHEN_NAME = -1;

  /**
   * Each value becomes one output channel whose name and class key are that value.
   */
  public final StringKey channelClassKeys = Keys.newStringKey(this, "channel-class-keys")
      .labelled("Collection of the outgoing channels")
      .withMultiplicity(1, Integer.MAX_VALUE)
      .done();

  /**
   * Values are -1 for the demultiplexed name or a zero-based barcode position; several values
   * build a key joined by "_".
   */
  public final IntegerKey distributeBarcodeIndices = Keys.newIntegerKey(this, "distribute-barcode-indices")
      .labelled("What to distribute by")
      .withMultiplicity(1, Integer.MAX_VALUE)
      .done();

  /**
   * Declared after both keys so the fields are already set when the container is built.
   */
  private final KeyContainer keys = new KeyContainer(channelClassKeys,
                                                     distributeBarcodeIndices);

  public MultiPlexDistributeParameters(final AlgoParameters algoParameters) {
    super(algoParameters);
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  public Set<String> getKeys() {
    return keys.getKeySet();
  }

}
