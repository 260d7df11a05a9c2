/*
 * Default callback: it builds an element's parameters directly through WorkflowBaseTool and
 * ignores all three events. When asked to choose among URL beans, it keeps the first bean for
 * single selection and all of them otherwise.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;
import java.util.Collections;

public class DefaultWorkflowReferenceDataApplyCallback implements WorkflowReferenceDataApplyCallback {
  @Override
  public AlgoParameters getAlgoParametersForElement(WorkflowElement element) {
    return WorkflowBaseTool.toAlgoParameters(element);
  }

  @Override
  public void onMultipleOptions(MultipleOptionsEvent event) {
  }

  @Override
  public void onSingleOption(SingleOptionEvent event) {
  }

  @Override
  public void onSetViaReferenceDataSelection(SetViaReferenceDataSelectionEvent event) {
  }

  @Override
  public Collection<ClcUrlBean> selectAmongMultipleOptions(SelectAmongMultipleOptionsInput input) {
    Collection<ClcUrlBean> urlBeans = input.getUrlBeans();
    if (input.isSingleSelect()) {
      // With beans [a, b] and single select, the result is {a}, the first in iteration order; an
      // empty collection makes next() throw NoSuchElementException.
      ClcUrlBean urlBean = urlBeans.iterator().next();
      return Collections.singleton(urlBean);
    } else {
      // Returns the input collection itself, not a copy.
      return urlBeans;
    }
  }
}
