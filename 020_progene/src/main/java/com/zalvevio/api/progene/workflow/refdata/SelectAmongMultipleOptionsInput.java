/*
 * Request to choose among URL beans for one parameter of a workflow element, stating whether only
 * one may be chosen.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public interface SelectAmongMultipleOptionsInput {
  WorkflowElement getElement();
  String getParameterName();
  Collection<ClcUrlBean> getUrlBeans();
  boolean isSingleSelect();
}
