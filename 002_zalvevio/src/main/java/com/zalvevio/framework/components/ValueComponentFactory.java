package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import javax.swing.JComboBox;

/**
 * A base class for classes which are able to create value components
 * based on criteria and operators.
 */

public abstract class ValueComponentFactory {

  /**
   * The operator box is passed so a component can replace the operator choices, as
   * ColumnComboComponent does per column type.
   */
  public abstract ValueComponent createComponent(final FilterCriteria criteria, final JComboBox<FilterCriteriaOperator> operatorBox);

}
