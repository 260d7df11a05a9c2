/*
 * Holds the three settings for the paired-end distance step: whether paired-end distances are used
 * at all, the p-value for deriving distance cutoffs, and which PairedEndDeviation method measures
 * spread around the mode. The keys are built through the Keys builder with option names, defaults
 * and labels, but with no parameter group. They are then gathered into a KeyContainer that serves
 * setToDefault, getKeys and getKeyObjects, while getClassKey returns the ID constant.
 */
package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algo.structuralvariation.pairedend.PairedEndDistribution;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

@SuppressWarnings("unused")
public class PairedEndDistanceEstimatorInterpreter  extends AlgoParametersInterpreter {

  public static final String ID = "StructuralVariantDetectionInterpreter";
  private static final String ESITMATE_DISTANCE = "ESTIMATE_DISTNACE";
  private static final String PVALUE = "P_VALUE";
  private static final String DEVIATION = "DEVIATION";

  /**
   * Both bound flags are true here, whereas the p-value keys of the coverage and signature
   * interpreters pass false for the lower bound.
   */
  public DoubleKey pValue = Keys.newDoubleKey(this, PVALUE)
          .withOptionKey("pvalue-paired")
          .defaultsTo(0.0001)
          .minMax(0.0, true, 1.0, true)
          .labelled("P-Value threshold, (paired distance)")
          .describedAs("P-Value for estimating paired distance cutoffs")
          .done();

  /**
   * Defaults to false, so paired-end distances stay off unless the "use-paired" option turns them
   * on.
   */
  public BooleanKey estimateDistance = Keys.newBooleanKey(this, ESITMATE_DISTANCE)
          .withOptionKey("use-paired")
          .defaultsTo(false)
          .labelled("Use paired-distances")
          .describedAs("Use paired-end distance to detect variants")
          .done();

  /**
   * The generic type ties this key to PairedEndDeviation values; the default is
   * MEDIAN_ABSOLUTE_DEVIATION.
   */
  public EnumKey<PairedEndDistribution.PairedEndDeviation> deviation =
          Keys.newEnumKey(this,
                  DEVIATION, PairedEndDistribution.PairedEndDeviation.class)
          .withOptionKey("deviation")
          .defaultsTo(PairedEndDistribution.PairedEndDeviation.MEDIAN_ABSOLUTE_DEVIATION)
          .labelled("Deviation calculation method")
          .describedAs("Method to calculate deviation of the mode for the Paired-end distances")
          .done();

  /**
   * Declared after the three keys because field initializers run top to bottom; placed earlier, it
   * would hold nulls.
   */
  private final KeyContainer container = new KeyContainer(
          pValue,
          deviation,
          estimateDistance
  );

  public PairedEndDistanceEstimatorInterpreter(AlgoParameters parameters) {
    super(parameters);
  }

  @Override
  public void setToDefault() {
    container.setToDefault();
  }

  public Set<String> getKeys() {
    return container.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return container.getKeys();
  }

  public String getClassKey() {
    return ID;
  }

}
