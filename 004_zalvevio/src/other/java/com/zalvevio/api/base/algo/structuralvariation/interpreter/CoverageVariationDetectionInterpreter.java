/*
 * Declares the parameter keys for a coverage-based detection run and hands them to one
 * KeyContainer, which then answers every reset and key query the interpreter receives. Each
 * builder-made key gets a command-line option name, a default, a label and a group, and is
 * finished with done(). The two output switches sit in the shared output-options group, while the
 * p-value and minimum length sit in a group local to this class. The thread-count key comes from
 * AvailableThreadsParameters instead of the builder.
 */
package com.zalvevio.api.base.algo.structuralvariation.interpreter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;

import java.util.Collection;
import java.util.Set;

@SuppressWarnings("unused")
public class CoverageVariationDetectionInterpreter extends AlgoParametersInterpreter {

  public static final String ID = "CoverageVariationDetectionInterpreter";
  private final ParameterGroup significance = ParameterGroup.singleChildOf(
     "coveragesettings", "settings", "Coverage"
  );
  public BooleanKey report = Keys.newBooleanKey(this, "report")
          .withOptionKey("report")
          .defaultsTo(true)
          .labelled("Create report")
          .describedAs("Create report")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  public BooleanKey coverageRegion = Keys.newBooleanKey(this, "coverage")
          .withOptionKey("create-coverage")
          .defaultsTo(true)
          .labelled("Create regions")
          .describedAs("Create regions")
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();


  /**
   * Default 0.0001 lies inside 0.0..1.0; the flag after 0.0 is false here, unlike the paired-end
   * p-value key, which passes true.
   */
  public DoubleKey pValue = Keys.newDoubleKey(this, "pValue")
          .withOptionKey("pvalue")
          .defaultsTo(0.0001)
          .minMax(0.0, false, 1.0, true)
          .labelled("P-Value threshold")
          .describedAs("Threshold for calling significance in the Poisson distribution of coverage of reads")
          .inGroup(significance)
          .done();

  /**
   * Only a lower bound of 0 is given, since the upper argument is null; the default is 50.
   */
  public IntegerKey minLength = Keys.newIntegerKey(this, "minSize")
          .withOptionKey("min-length")
          .defaultsTo(50)
          .minMax(0, null)
          .labelled("Minimum length")
          .describedAs("Minimum length of detected region")
          .inGroup(significance)
          .done();

  public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(
     this
  );

  /**
   * Java runs field initializers in textual order, so this container must stay below every key it
   * lists; moved above them, it would receive null references. All five keys declared above are
   * listed, so reset and lookup cover each of them.
   */
  private final KeyContainer container = new KeyContainer(
     pValue,
     minLength,
     coverageRegion,
     report,
     keyThreads
  );

  public CoverageVariationDetectionInterpreter(AlgoParameters parameters) {
    super(parameters);
  }

  @Override
  public void setToDefault() {
    // Reset delegates entirely to the container, so a key left out of it would keep its current
    // value.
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
