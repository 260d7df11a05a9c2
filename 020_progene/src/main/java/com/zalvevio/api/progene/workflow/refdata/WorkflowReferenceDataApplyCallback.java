/*
 * Hooks for applying reference data: one supplies an element's parameters, three receive event
 * notices, and one chooses among offered URL beans.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public interface WorkflowReferenceDataApplyCallback {
  AlgoParameters getAlgoParametersForElement(WorkflowElement element);
  void onMultipleOptions(MultipleOptionsEvent event);
  void onSingleOption(SingleOptionEvent event);
  /**
   * The default implementation returns a single bean for single select and the whole input
   * otherwise.
   */
  Collection<ClcUrlBean> selectAmongMultipleOptions(SelectAmongMultipleOptionsInput input);
  void onSetViaReferenceDataSelection(SetViaReferenceDataSelectionEvent event);
}
