/*
 * Lays labels out in two vertical stacks, one left and one right of the circle. Each label starts
 * at its own height on the circle and overlapping heights are pushed apart with PositionSpreader.
 * Labels are split by side as they are added. layout computes each side separately and returns the
 * left placements followed by the right ones, cached until the labels or the radius change.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StackedLabelLayout implements LabelLayout {
  private final double spacing;
  private final double labelOffset;

  private final List<LabelInfo> leftLabels;
  private final List<LabelInfo> rightLabels;

  private List<LabelPlacement> cachedLabels;
  private double cachedRadius;

  public StackedLabelLayout(double spacing, double labelOffset) {
    this.spacing = spacing;
    this.labelOffset = labelOffset;

    leftLabels = new ArrayList<LabelInfo>();
    rightLabels = new ArrayList<LabelInfo>();
  }

  public void addLabel(LabelInfo labelInfo) {
    if (labelInfo.isLeftSide()) {
      leftLabels.add(labelInfo);
    }
    else {
      rightLabels.add(labelInfo);
    }
    cachedLabels = null;
  }

  public void clear() {
    leftLabels.clear();
    rightLabels.clear();
    cachedLabels = null;
  }

  public List<LabelPlacement> layout(double r) {
    if (cachedLabels == null || cachedRadius != r) {
      List<LabelPlacement> stackLabels =
        new ArrayList<LabelPlacement>(leftLabels.size() + rightLabels.size());
      stackLabels.addAll(stackLabels(leftLabels, r));
      stackLabels.addAll(stackLabels(rightLabels, r));
      cachedLabels = Collections.unmodifiableList(stackLabels);
      cachedRadius = r;
    }
    
    return cachedLabels;
  }

  private List<StackedLabel> stackLabels(List<LabelInfo> labels, double r) {
    List<StackedLabel> stackLabels = new ArrayList<StackedLabel>(labels.size());

    for (int i = 0; i < labels.size(); i++) {
      LabelInfo labelInfo = labels.get(i);
      // The sign carries the side: left labels get a negative radius of magnitude r plus
      // labelOffset, and the label's own offset is not added here.
      double labelR = (labelInfo.isLeftSide() ? -1 : 1) * (r + labelOffset);
      // The start height is the label's y on the circle, negative above the centre.
      stackLabels.add(new StackedLabel(labelInfo, labelR, labelInfo.yAt(r)));
    }

    // Sorting by the label's negated sine, then by height, puts the array in top-to-bottom order
    // before spreading, since each height is only pushed apart from the one before it.
    Collections.sort(stackLabels);

    double[] ys = new double[labels.size()];
    for (int i = 0; i < ys.length; i++) {
      ys[i] = stackLabels.get(i).getStart();
    }
    // Example: heights 0 and 0 with spacing 12 become -6 and 6.
    PositionSpreader.spread(ys, spacing);
    for (int i = 0; i < ys.length; i++) {
      // Index i still matches its label, since spreading keeps the array's order.
      stackLabels.get(i).setPosition(ys[i]);
    }

    return stackLabels;
  }

  private class StackedLabel implements LabelPlacement, Comparable<StackedLabel> {
    private final LabelInfo label;
    private final double radius;
    private double position;

    private StackedLabel(LabelInfo label, double radius,
                         double position) {
      this.label = label;
      this.radius = radius;
      this.position = position;
    }

    public LabelInfo getLabel() {
      return label;
    }

    public double getRadius() {
      return radius;
    }

    public double getStart() {
      return position;
    }

    /**
     * Start and end both return the spread height, so a stacked placement has no vertical extent.
     */
    public double getEnd() {
      return position;
    }

    private void setPosition(double p) {
      position = p;
    }

    public boolean isLeftSide() {
      return label.isLeftSide();
    }

    public int compareTo(StackedLabel a) {
      int cmp = label.compareTo(a.getLabel());
      if (cmp == 0) {
        cmp = Double.compare(position, a.position);
      }
      return cmp;
    }

    public String toString() {
      return "LabelStackInfo[" + label + ", " + position + "]";
    }
  }
}
