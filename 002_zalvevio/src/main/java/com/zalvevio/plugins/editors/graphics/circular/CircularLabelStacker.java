/*
 * Lays out labels around a circle in two independent columns, left and right, and caches the
 * placements for the last scale asked for. Labels are split by isLeftSide when added, and any add
 * or clear drops the cache. For each side, layoutSide seeds one placement per label at the label's
 * own y, sorts them by that y, and passes the sorted positions to PositionSpreader with the
 * radius. Then untangle swaps neighbours whose leader lines cross.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CircularLabelStacker implements LabelLayout {
    private final double radius;
    private final double gap;
    @SuppressWarnings({"FieldCanBeLocal"})
    private final List<LabelInfo> leftLabels, rightLabels;
    private double cachedScale;
    private List<LabelPlacement> cachedResult;

    public CircularLabelStacker(double radius, double gap) {
        this.radius = radius;
        this.gap = gap;
        leftLabels = new ArrayList<LabelInfo>();
        rightLabels = new ArrayList<LabelInfo>();
    }

    public void addLabel(LabelInfo label) {
        if (label.isLeftSide())
            leftLabels.add(label);
        else rightLabels.add(label);

        // Drops the cache so the next layout call recomputes, even at the same scale.
        cachedResult = null;
    }

    public void clear() {
        leftLabels.clear();
        rightLabels.clear();
        cachedResult = null;
    }

    public List<LabelPlacement> layout(double scale) {
        // Recomputes when labels changed or the scale differs; cachedScale starts at 0 but is not
        // consulted while cachedResult is null. The returned list is unmodifiable, but its entries
        // are the placement objects built here.
        if (cachedResult == null || cachedScale != scale) {
            List<LabelPlacement> result = new ArrayList<LabelPlacement>(leftLabels.size() + rightLabels.size());
            result.addAll(layoutSide(leftLabels, scale));
            result.addAll(layoutSide(rightLabels, scale));
            cachedResult = Collections.unmodifiableList(result);
            cachedScale = scale;
        }

        return cachedResult;
    }

    private List<LabelStackInfo> layoutSide(List<LabelInfo> labels, double scale) {
        List<LabelStackInfo> result = new ArrayList<CircularLabelStacker.LabelStackInfo>(labels.size());

        for (int i = 0; i < labels.size(); i++) {
            LabelInfo label = labels.get(i);
            // The anchor x is scale plus gap, negated for the left side; for example scale 100 and
            // gap 10 give -110 on the left and 110 on the right.
            result.add(new LabelStackInfo(label,
                    (label.isLeftSide() ? -1 : 1) * (scale + gap),
                    label.yAt(scale)));
        }

        // Sorting first means the positions array reaches the spreader in ascending y order, and
        // index i of positions matches index i of result.
        Collections.sort(result);
        double[] positions = new double[labels.size()];
        for (int i = 0; i < positions.length; i++)
            positions[i] = result.get(i).getStart();
        PositionSpreader.spread(positions, radius);
        for (int i = 0; i < positions.length; i++)
            result.get(i).setPosition(positions[i]);

        untangle(scale, result);

        return result;
    }

    // Swaps the positions of neighbouring labels whose leader lines cross.
    private void untangle(double scale, List<LabelStackInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            LabelStackInfo current = list.get(i);
            // Moves the current label backwards like an insertion sort, exchanging both position
            // and list slot with each predecessor it crosses, so the list stays ordered by
            // position; it stops at the first neighbour it does not cross.
            for (int j = i; j > 0; j--) {
                LabelStackInfo previous = list.get(j-1);
                if (!overlaps(scale, current, previous))
                    break;

                final double position = current.getStart();
                current.setPosition(previous.getStart());
                previous.setPosition(position);

                list.set(j - 1, current);
                list.set(j, previous);
            }
        }
    }

    private boolean overlaps(double scale, LabelStackInfo first, LabelStackInfo second) {
        Line2D firstSegment = first.toSegment(scale);
        Line2D secondSegment = second.toSegment(scale);
        // Each segment runs from the label's own (xAt, yAt) point to its anchor; two leaders that
        // start at the same point are never counted as crossing, so such labels are not swapped.
        return !firstSegment.getP1().equals(secondSegment.getP1()) && firstSegment.intersectsLine(secondSegment);
    }

    private class LabelStackInfo implements LabelPlacement, Comparable<LabelStackInfo> {
        private final LabelInfo label;
        private final double anchorX;
        private double position;

        private LabelStackInfo(LabelInfo label, double anchorX, double pos) {
            this.label = label;
            this.anchorX = anchorX;
            position = pos;
        }

        /**
         * Returns the anchor x. getStart and getEnd both return the single position, so each
         * placement spans zero height.
         */
        public double getRadius() {
            return anchorX;
        }

        public double getStart() {
            return position;
        }

        private void setPosition(double y) {
            this.position = y;
        }

        public LabelInfo getLabel() {
            return label;
        }

        public int compareTo(LabelStackInfo other) {
            return Double.compare(position, other.position);
        }

        private Line2D toSegment(double scale) {
            return new Line2D.Double(label.xAt(scale), label.yAt(scale), getRadius(), getStart());
        }

        public String toString() {
            return "LabelStackInfo[" + label + ", " + position + "]";
        }

        public boolean isLeftSide() {
            return label.isLeftSide();
        }

        public double getEnd() {
            return position;
        }
    }
}
