/*
 * Holds the transposed data of a section as one entry per element, read by position. An index
 * outside the list throws.
 */
package com.zalvevio.api.clc.report.combine.transpose;

import java.util.List;

public class TransposedSectionData {

  private final List<? extends TransposedElementData> perElement;

  public TransposedSectionData(List<? extends TransposedElementData> perElement) {
    this.perElement = perElement;
  }

  public List<? extends TransposedElementData> getPerElement() {
    return perElement;
  }

  public TransposedElementData getForElement(int i) {
    return perElement.get(i);
  }

}
