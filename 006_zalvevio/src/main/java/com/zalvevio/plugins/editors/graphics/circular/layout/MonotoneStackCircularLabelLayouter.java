/*
 * Places labels in two vertical stacks, one on each side of the circle. add files each label by
 * isLeftOfOrigo. getDrawingInfo lays out each side separately: it pins x just beyond the circle
 * and starts y at the label's anchor height. It then sorts each side and lets LabelTools push
 * overlapping labels apart. Results are cached per radius, and add or clear drop the cache.
 */
package com.zalvevio.plugins.editors.graphics.circular.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MonotoneStackCircularLabelLayouter implements CircularLabelLayouter {

    /**
     * Passed to LabelTools as each label's extent, so it is the smallest vertical gap between
     * neighbouring labels on one side.
     */
    private final double minimumLabelDistance;

    /**
     * Horizontal gap added to the radius when fixing the x of both stacks.
     */
    private final double offsetFromCircle;

    private final List<CircularLabelInfo> labelInfosLeft;

    private final List<CircularLabelInfo> labelInfosRight;

    /**
     * Compared with exact double equality, so any radius change, however small, forces a new
     * layout.
     */
    private double cachedRadius;

    /**
     * Null means the layout must be rebuilt; add and clear set it so.
     */
    private List<LabelDrawingInfo> cachedDrawingInfo;

    public MonotoneStackCircularLabelLayouter(final double minimumLabelDistance, final double offsetFromCircle) {
        this.minimumLabelDistance = minimumLabelDistance;
        this.offsetFromCircle = offsetFromCircle;
        this.labelInfosLeft = new ArrayList<CircularLabelInfo>();
        this.labelInfosRight = new ArrayList<CircularLabelInfo>();
    }

    @Override
    public void add(final CircularLabelInfo labelInfo) {
        if (labelInfo.isLeftOfOrigo()) {
            this.labelInfosLeft.add(labelInfo);
        } else {
            this.labelInfosRight.add(labelInfo);
        }
        this.cachedDrawingInfo = null;
    }

    @Override
    public void clear() {
        this.labelInfosLeft.clear();
        this.labelInfosRight.clear();
        this.cachedDrawingInfo = null;
    }

    @Override
    public List<LabelDrawingInfo> getDrawingInfo(final double radius) {
        // The null check also covers the first call, when cachedRadius is still 0.0.
        if (this.cachedDrawingInfo == null || this.cachedRadius != radius) {
            final List<StackLabelDrawingInfo> drawingInfo = new ArrayList<MonotoneStackCircularLabelLayouter.StackLabelDrawingInfo>(this.labelInfosLeft.size() + this.labelInfosRight.size());
            drawingInfo.addAll(getDrawingInfo(this.labelInfosLeft, radius));
            drawingInfo.addAll(getDrawingInfo(this.labelInfosRight, radius));
            // Left entries come first, then right entries; the list cannot be modified by callers.
            this.cachedDrawingInfo = Collections.<LabelDrawingInfo> unmodifiableList(drawingInfo);
            this.cachedRadius = radius;
        }
        return cachedDrawingInfo;
    }

    /**
     * The returned entries are sorted by the anchor direction's y component, not by input order.
     */
    private List<StackLabelDrawingInfo> getDrawingInfo(final List<CircularLabelInfo> labelInfos, final double radius) {
        final List<StackLabelDrawingInfo> labelStackInfos = new ArrayList<MonotoneStackCircularLabelLayouter.StackLabelDrawingInfo>(labelInfos.size());
        for (int i = 0; i < labelInfos.size(); i++) {
            final CircularLabelInfo labelInfo = labelInfos.get(i);
            // Radius 100 and offset 20 put left labels at x -120 and right labels at x 120. The
            // starting y includes the label's distance but not offsetFromCircle.
            labelStackInfos.add(new StackLabelDrawingInfo(labelInfo, (labelInfo.isLeftOfOrigo() ? -1 : 1) * (radius + this.offsetFromCircle), labelInfo.getSourceY(radius)));
        }

        // LabelTools only compares each entry with the one before it, so the entries must be in
        // stacking order before their y values are copied out. Index i of the array and of this
        // list then refer to the same label.
        Collections.sort(labelStackInfos);

        final double[] preferredPositions = new double[labelInfos.size()];
        for (int i = 0; i < preferredPositions.length; i++) {
            preferredPositions[i] = labelStackInfos.get(i).getDestinationY();
        }
        // Overlapping neighbours are merged and moved around their average. Example: y values 0
        // and 5 with distance 17 overlap by 12, so the pair shifts by -6 and ends at -6 and 11.
        LabelTools.adjustPositions(preferredPositions, this.minimumLabelDistance);
        for (int i = 0; i < preferredPositions.length; i++) {
            // Written back by index, which is valid because the list was not reordered after the
            // copy.
            labelStackInfos.get(i).setDestinationY(preferredPositions[i]);
        }
        return labelStackInfos;
    }

    /**
     * One label's result on one side. Its y is mutable only so the outer layouter can store the
     * adjusted position.
     */
    private class StackLabelDrawingInfo implements LabelDrawingInfo, Comparable<StackLabelDrawingInfo> {

        private final CircularLabelInfo labelInfo;

        private final double destinationX;

        private double destinationY;

        private StackLabelDrawingInfo(final CircularLabelInfo labelInfo, final double destinationX, final double destinationY) {
            this.labelInfo = labelInfo;
            this.destinationX = destinationX;
            this.destinationY = destinationY;
        }

        @Override
        public double getDestinationX() {
            return this.destinationX;
        }

        @Override
        public double getDestinationY() {
            return this.destinationY;
        }

        private void setDestinationY(final double destinationY) {
            this.destinationY = destinationY;
        }

        @Override
        public CircularLabelInfo getLabelInfo() {
            return this.labelInfo;
        }

        @Override
        public int compareTo(final StackLabelDrawingInfo o) {
            // Uses the label's direction order first; equal directions fall back to the starting
            // y.
            int c = this.labelInfo.compareTo(o.getLabelInfo());
            if (c == 0) {
                c = Double.compare(this.destinationY, o.destinationY);
            }
            return c;
        }

        @Override
        public String toString() {
            return "LabelStackInfo[" + this.labelInfo + ", " + this.destinationY + "]";
        }

        @Override
        public boolean isRightJustified() {
            // Left-side labels are right-justified, so their text ends at the stack's x nearest
            // the circle.
            return this.labelInfo.isLeftOfOrigo();
        }

        @Override
        public double getLabelAttachmentY() {
            // The attachment height is the adjusted y itself, so each label attaches level with
            // its own stack position.
            return this.destinationY;
        }
    }
}
