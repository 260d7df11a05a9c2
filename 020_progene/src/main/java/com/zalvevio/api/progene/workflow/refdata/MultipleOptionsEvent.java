/*
 * Option event that also carries the URL beans offered for the parameter.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

import java.util.Collection;

public interface MultipleOptionsEvent extends ReferenceDataOptionEvent {
  Collection<ClcUrlBean> getUrlBeans();
}
