/*
 * Provides inputs for dynamic token keys from the wizard's current step model, which is viewed as
 * an algorithm input selection once, in the constructor.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DynamicTokenKeyInputForAlgo extends WorkbenchDynamicTokenKeyInput {

  private final AlgoInputSelection algoInputSelection;

  public DynamicTokenKeyInputForAlgo(WizardState state, WorkbenchManager workbenchManager) {
    super(workbenchManager);
    this.algoInputSelection = WizardFacadeImpl.asAlgoInputSelection(state.getStepModel());
  }

  @Override
  public boolean isInputKnown() {
    return algoInputSelection.isInputKnown();
  }

  @Override
  public List<ClcObject> getInputs() {
    // A null input array becomes an empty list, so callers never receive null.
    final ClcObject[] allInput = algoInputSelection.getAllInput();
    if (allInput != null) {
      return Arrays.asList(allInput);
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public boolean isParameterInputKnown(ClcObjectKey key) {
    // Parameter inputs are always reported as known, because getParameterInputs reads them
    // straight from the key.
    return true;
  }

  @Override
  public List<ClcObject> getParameterInputs(ClcObjectKey key) {
    return key.getClcObjects(getApplicationContext());
  }

}
