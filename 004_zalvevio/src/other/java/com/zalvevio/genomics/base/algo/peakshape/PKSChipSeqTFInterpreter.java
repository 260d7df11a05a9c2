/*
 * Declares the settings for peak-shape calling on ChIP-seq data. These are an optional control
 * selection, one p-value threshold and three output switches. All five keys are registered in one
 * KeyContainer, and the default, key-set and key-object methods all read that container. The three
 * output switches are the keys returned for exclusion from history. The groups and keys are field
 * initialisers, so their textual order decides what each one can see while it is built.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;

import java.util.Collection;
import java.util.Set;

public final class PKSChipSeqTFInterpreter extends AlgoParametersInterpreter {

  /**
   * The three groups are initialised before the keys below, so each inGroup call receives a group
   * that already exists; both child groups hang under the top-level group.
   */
  ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
  ParameterGroup inputGroup = ParameterGroup.childOf(topLevelGroup, "Controls");
  ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");

  /**
   * Field initialisers, including every key and keyContainer, run only after super(protocol)
   * returns, so none of them is set while the superclass constructor executes.
   */
  public PKSChipSeqTFInterpreter(AlgoParameters protocol) {
    super(protocol);
  }

  @Override
  public void setToDefault() {
    // Resetting goes through the container, so it reaches only the keys passed to it at
    // construction.
    keyContainer.setToDefault();
  }

  public String getClassKey() {
    return "peak-shape-interpreter";
  }

  public Set<String> getKeys() {
    return keyContainer.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keyContainer.getKeys();
  }

  /**
   * Only the three output switches are listed here, so control and pval are not excluded from
   * history.
   */
  public Set<String> getKeysToIgnoreInHistory() {
    return CreateSet.of(createReport.getUniqueKey(), saveFilter.getUniqueKey(), saveScore.getUniqueKey());
  }


  /****************************************************************************
   * User input.
   ***************************************************************************/




  public final ClcObjectKey control = Keys.newClcObjectKey(this, "control")
      .labelled("Control data")
      .describedAs("Select control data")
      .allowedTypes(PKSTools.ACCEPTED_INPUTS)
      .allowedTypesDescription("Select one or more read mapping.")
      .inGroup(inputGroup)
      .optional()
      .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
      .done();

  /**
   * Exactly one value is taken, with a default of 0.1, and minMax keeps it between 0 and 0.5.
   */
  public final DoubleKey pval = Keys.newDoubleKey(this, "p-value")
      .labelled("Maximum P-value for peak calling")
      .inGroup(parametersGroup)
      .withMultiplicity(1, 1)
      .minMax(0, false, 0.5, true)
      .defaultsTo(0.1)
      .done();


  public final BooleanKey createReport = Keys.newBooleanKey(this, "create-qc-report")
      .labelled("Create QC report")
      .describedAs("Creates a report with quality control metrics of the input ChIP-seq data")
      .inGroup(ParameterGroup.OUTPUT_OPTIONS)
      .defaultsTo(true)
      .mandatory()
      .done();

  public final BooleanKey saveFilter = Keys.newBooleanKey(this, "save-filter")
      .labelled("Save peak shape filter")
      .describedAs("Saves the peak shape filter used to call peaks")
      .inGroup(ParameterGroup.OUTPUT_OPTIONS)
      .defaultsTo(true)
      .mandatory()
      .done();
  public final BooleanKey saveScore = Keys.newBooleanKey(this, "save-score")
      .labelled("Save peak shape score graph track")
      .describedAs("Saves a GraphTrack with the peak shape score at each genomic position.")
      .inGroup(ParameterGroup.OUTPUT_OPTIONS)
      .defaultsTo(false)
      .mandatory()
      .done();


  /*
   * The internal container responsible for keeping and reseting the keys
   */
  private final KeyContainer keyContainer = new KeyContainer(control, pval, createReport, saveFilter, saveScore);

}
