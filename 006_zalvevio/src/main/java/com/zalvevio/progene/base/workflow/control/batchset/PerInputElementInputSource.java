/*
 * An input source identified by an ordered list of workflow elements. Equality and hashing go
 * position by position, so two sources with the same elements in the same order are equal, and the
 * same elements in a different order are not. The caption is always the constant "Input". toString
 * joins the element names, for example "A, B".
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a per input element input source
 */
public class PerInputElementInputSource implements InputSource {

  public static final String CAPTION = "Input";
  private final List<WorkflowElement> inputElements;

  public PerInputElementInputSource(List<WorkflowElement> inputElements) {
    this.inputElements = inputElements;
  }

  @Override
  public String getCaption() {
    return CAPTION;
  }

  @Override
  public int hashCode() {
    // The elements are appended in list order, which keeps the hash consistent with the
    // position-by-position comparison in equals.
    HashCodeBuilder builder = new HashCodeBuilder();
    for (WorkflowElement inputElement : inputElements) {
      builder.append(inputElement);
    }
    return builder.toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PerInputElementInputSource) {
      PerInputElementInputSource that = (PerInputElementInputSource) obj;
      List<WorkflowElement> thatInputElements = that.inputElements;
      // A length mismatch returns early, so the loop below can index both lists safely.
      if (inputElements.size() != thatInputElements.size()) {
        return false;
      }
      for (int i = 0; i < inputElements.size(); i++) {
        WorkflowElement lhs = inputElements.get(i);
        WorkflowElement rhs = thatInputElements.get(i);
        if (!lhs.equals(rhs)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    Collection<String> inputElementNames = new ArrayList<>(inputElements.size());
    for (WorkflowElement inputElement : inputElements) {
      inputElementNames.add(inputElement.getName());
    }
    return String.join(", ", inputElementNames);
  }

}
