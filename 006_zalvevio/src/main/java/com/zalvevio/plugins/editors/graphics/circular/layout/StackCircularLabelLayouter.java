/*
 * Lays out labels around a circle in two columns, one for labels left of the centre and one for
 * labels right of it, each at x = ±(radius + offsetFromCircle). add routes each label to a side
 * and drops the cached layout. getDrawingInfo builds both columns for a radius and keeps the
 * result until the radius changes or labels are added or cleared. Each column starts with every
 * label at its source Y and is sorted by Y. It is then spaced by LabelTools.adjustPositions and
 * reordered so that leader lines from source points to labels do not cross.
 */
package com.zalvevio.plugins.editors.graphics.circular.layout;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A circular label layouter that places labels in a single stack for labels to the left and a single stack for labels to the right.
 */
public final class StackCircularLabelLayouter implements CircularLabelLayouter {
    private final double minimumLabelDistance;
    private final double offsetFromCircle;

    private final List<CircularLabelInfo> labelInfosLeft;
    private final List<CircularLabelInfo> labelInfosRight;

    /**
     * Only meaningful while cachedDrawingInfo is non-null; the null check in getDrawingInfo covers
     * its initial 0.0.
     */
    private double cachedRadius;
    private List<LabelDrawingInfo> cachedDrawingInfo;

    public StackCircularLabelLayouter(double minimumLabelDistance, double offsetFromCircle) {
        this.minimumLabelDistance = minimumLabelDistance;
        this.offsetFromCircle = offsetFromCircle;
        labelInfosLeft = new ArrayList<>();
        labelInfosRight = new ArrayList<>();
    }

    @Override
    public void add(CircularLabelInfo labelInfo) {
        if (labelInfo.isLeftOfOrigo())
            labelInfosLeft.add(labelInfo);
        else
            labelInfosRight.add(labelInfo);
        cachedDrawingInfo = null;
    }

    @Override
    public void clear() {
        labelInfosLeft.clear();
        labelInfosRight.clear();
        cachedDrawingInfo = null;
    }

    @Override
    public List<LabelDrawingInfo> getDrawingInfo(double radius) {
        // Exact double comparison, so any change of radius, however small, rebuilds the layout.
        if (cachedDrawingInfo == null || cachedRadius != radius) {
            List<StackLabelDrawingInfo> drawingInfo = new ArrayList<>(labelInfosLeft.size() + labelInfosRight.size());
            drawingInfo.addAll(getDrawingInfo(labelInfosLeft, radius));
            drawingInfo.addAll(getDrawingInfo(labelInfosRight, radius));
            // Left-column entries come first, then right-column entries, each column in slot order
            // of ascending Y.
            cachedDrawingInfo = Collections.unmodifiableList(drawingInfo);
            cachedRadius = radius;
        }
        return cachedDrawingInfo;
    }

    private List<StackLabelDrawingInfo> getDrawingInfo(List<CircularLabelInfo> labelInfos, double radius) {
        final List<StackLabelDrawingInfo> labelStackInfos = new ArrayList<>(labelInfos.size());

        for (int i = 0; i < labelInfos.size(); i++) {
            CircularLabelInfo labelInfo = labelInfos.get(i);

            // Left labels get negative x and right labels positive x; e.g. radius 100 and offset
            // 10 give x = -110 or 110. Y starts at the label's source point on the circle.
            labelStackInfos.add(new StackLabelDrawingInfo(labelInfo, (labelInfo.isLeftOfOrigo() ? -1 : 1) * (radius + offsetFromCircle), labelInfo.getSourceY(radius)));
        }

        // Sorting by the initial Y makes the array handed to adjustPositions ascending, and keeps
        // list index and array index pointing at the same label.
        Collections.sort(labelStackInfos);

        double[] preferredPositions = new double[labelInfos.size()];
        for (int i = 0; i < preferredPositions.length; i++)
            preferredPositions[i] = labelStackInfos.get(i).getDestinationY();
        // The array is adjusted in place, and its values are written back by index.
        LabelTools.adjustPositions(preferredPositions, minimumLabelDistance);
        for (int i = 0; i < preferredPositions.length; i++)
            labelStackInfos.get(i).setDestinationY(preferredPositions[i]);

        ensureNoCrossingLines(radius, labelStackInfos);

        return labelStackInfos;
    }

    /**
     * Insertion-style pass: each label moves toward the front while its leader line crosses its
     * predecessor's, exchanging destination Y with it. Because Y values are exchanged along with
     * list slots, the slots keep their ascending Y values and only the label in each slot changes.
     * The inner loop stops at the first pair that does not cross.
     */
    private void ensureNoCrossingLines(double radius, List<StackLabelDrawingInfo> labelStackInfos) {
        for (int i = 0; i < labelStackInfos.size(); i++) {
            StackLabelDrawingInfo info1 = labelStackInfos.get(i);
            for (int j = i; j > 0; j--) {
                StackLabelDrawingInfo info2 = labelStackInfos.get(j - 1);
                if (isCrossing(radius, info1, info2)) {
                    // swap info1 and info2
                    double tmp = info1.getDestinationY();
                    info1.setDestinationY(info2.getDestinationY());
                    info2.setDestinationY(tmp);
                    labelStackInfos.set(j - 1, info1);
                    labelStackInfos.set(j, info2);
                } else {
                    break;
                }
            }
        }
    }

    private boolean isCrossing(double radius, StackLabelDrawingInfo info1, StackLabelDrawingInfo info2) {
        Line2D line1 = info1.asLine(radius);
        Line2D line2 = info2.asLine(radius);

        // Lines from the same source point touch there, which intersectsLine counts as an
        // intersection, so such pairs are not treated as crossing.
        return !line1.getP1().equals(line2.getP1()) && line1.intersectsLine(line2);
    }

    private class StackLabelDrawingInfo implements LabelDrawingInfo, Comparable<StackLabelDrawingInfo> {
        private final CircularLabelInfo labelInfo;
        private final double destinationX;
        private double destinationY;

        private StackLabelDrawingInfo(CircularLabelInfo labelInfo, double destinationX, double destinationY) {
            this.labelInfo = labelInfo;
            this.destinationX = destinationX;
            this.destinationY = destinationY;
        }

        @Override
        public double getDestinationX() {
            return destinationX;
        }

        @Override
        public double getDestinationY() {
            return destinationY;
        }

        private void setDestinationY(double destinationY) {
            this.destinationY = destinationY;
        }

        @Override
        public CircularLabelInfo getLabelInfo() {
            return labelInfo;
        }

        @Override
        public int compareTo(StackLabelDrawingInfo o) {
            // Orders by current destination Y, as used by the initial sort.
            return Double.compare(destinationY, o.destinationY);
        }

        private Line2D asLine(double radius) {
            return new Line2D.Double(labelInfo.getSourceX(radius), labelInfo.getSourceY(radius), getDestinationX(), getDestinationY());
        }

        @Override
        public String toString() {
            return "LabelStackInfo[" + labelInfo + ", " + destinationY + "]";
        }

        @Override
        public boolean isRightJustified() {
            // Left-side labels report right justification, and right-side labels left
            // justification.
            return labelInfo.isLeftOfOrigo();
        }

        @Override
        public double getLabelAttachmentY() {
            return destinationY;
        }
    }
}
