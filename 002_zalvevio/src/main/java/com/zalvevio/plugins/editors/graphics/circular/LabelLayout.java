/*
 * Contract for label layouts: callers clear, add labels, then call layout with a radius to get
 * placements per label.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.util.List;

public interface LabelLayout {

  public static interface LabelPlacement {
    LabelInfo getLabel();
    double getStart();
    double getEnd();
    double getRadius();
    boolean isLeftSide();
  }

  void clear();
  void addLabel(LabelInfo labelInfo);
  List<LabelPlacement> layout(double r);
}
