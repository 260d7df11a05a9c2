package com.zalvevio.plugins.editors.graphics.circular.layout;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a {@link CircularLabelLayouter} implementation that will draw annotation label radially on the circle.
 * Labels that belong in the same quadrant $(0,\pi/2)$ cannot overlap horizontally on the same row,
 * labels with overlap will be moved to the nearest row until all labels have been placed on a row and will not overlap
 * horizontally.
 */
public class RadialCircularLabelLayouter implements CircularLabelLayouter {

    private final FontRenderContext frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;

    private final List<CircularLabelInfo> labelInfos = new ArrayList<CircularLabelInfo>();

    private double cachedRadius;

    private List<LabelDrawingInfo> cachedDrawingInfo;

    private final double verticalLabelSpacing;

    private final double horizontalLabelSpacing;

    private final double offsetFromCircle;

    /**
     * Declaration order is the placement order, so in shared rows earlier quadrants claim space
     * first.
     */
    private static enum Quadrant {
        TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public RadialCircularLabelLayouter(final double verticalLabelSpacing, final double horizontalLabelSpacing, final double offsetFromCircle) {
        this.verticalLabelSpacing = verticalLabelSpacing;
        this.horizontalLabelSpacing = horizontalLabelSpacing;
        this.offsetFromCircle = offsetFromCircle;
    }

    @Override
    public void add(final CircularLabelInfo labelinfo) {
        this.labelInfos.add(labelinfo);
        cachedDrawingInfo = null;
    }

    @Override
    public void clear() {
        this.labelInfos.clear();
        this.cachedDrawingInfo = null;
    }

    @Override
    public List<LabelDrawingInfo> getDrawingInfo(final double circleRadius) {
        if (this.cachedDrawingInfo == null || this.cachedRadius != circleRadius) {
            // Split the labels on the four quadrants and sort ascending angle and descending angle
            Map<Quadrant, List<CircularLabelInfo>> quadrantSortedLabels = getLabelQuadrants(this.labelInfos);

            final int rowHeight = getRowHeight();

            // Keeps track of how much horizontal space is used on which row
            Map<Long, DoubleDouble> vacancyLimits = new HashMap<Long, DoubleDouble>();
            // All label coordinates
            List<RadialLabelDrawingInfo> drawingInfos = new ArrayList<RadialLabelDrawingInfo>();

            // For each quadrant sorted by angle place labels
            for (Quadrant quadrant : Quadrant.values()) {
                for (CircularLabelInfo labelInfo : quadrantSortedLabels.get(quadrant)) {
                    double tanAngle = Math.tan(labelInfo.getRadian());
                    // The row counts row heights above the centre: sin π/6 × 150 / 15 = 5.
                    // Bottom-half labels get negative rows.
                    Long row = Math.round(Math.sin(labelInfo.getRadian()) * (circleRadius + offsetFromCircle) / rowHeight);
                    // This is outer attempt, if it is available it comes down to x_m = (y_m/row)*(circleRadius
                    // +offsetFromCircle), where y_m is the radius times a 'margin' to handle the rounding of row
                    double xInnerRowIntersection, xOuterRowIntersection;
                    // The inner bound is the x where the label's ray reaches the label circle.
                    xInnerRowIntersection = Math.cos(labelInfo.getRadian()) * (circleRadius + offsetFromCircle);
                    // Near 0 or π the tangent is too small to divide by, so the outer bound
                    // becomes 100 row heights with the tangent's sign.
                    if (Math.abs(tanAngle) > .01) {
                        if(labelInfo.getRadian()<=Math.PI){
                            // Take the next row as outer candidate on the upper half of the circle, i.e. (0,pi], precisely row+0.5
                            xOuterRowIntersection = (row+0.5)*rowHeight/tanAngle;
                        } else { 
                            // The bottom half counts rows downward, so the far edge is row - 0.5.
                            xOuterRowIntersection = (row-0.5)*rowHeight/tanAngle;
                        }
                    } else {
                        xOuterRowIntersection = rowHeight * 100 * Math.signum(tanAngle);
                    }
                    // Try rows until the label fits
                    while (true) {
                        // Rows are created on first use with both limits at 0.
                        if (!vacancyLimits.containsKey(row)) {
                            vacancyLimits.put(row, new DoubleDouble(0, 0));
                        }
                        double x;
                        if (isHorizontalProjectionNumericalNegative(labelInfo)) {
                            // On the left half labels grow leftward, so the row fits while its
                            // left limit has not passed the outer crossing. x never goes right of
                            // that limit.
                            if (vacancyLimits.get(row).d1 >= xOuterRowIntersection) {
                                // If label is placed in (pi/2, 3pi/2), we can place it in the the outer row intersection or
                                // split distance to nearest inner intersection or label limit
                                x = Math.min(xInnerRowIntersection, vacancyLimits.get(row).d1);
                                // Mark down the new limit
                                vacancyLimits.get(row).d1 = x - getTextWidth(labelInfo.getLabel(), labelInfo.getFont()) - horizontalLabelSpacing;
                            } else {
                                // Cannot place at current row, go to the next row if possible and calculate new coordinates,
                                // then try again
                                if (labelInfo.getRadian() <= Math.PI) {
                                    // Moves away from the centre: up in the top half, down in the
                                    // bottom half.
                                    row++;
                                } else {
                                    row--;
                                }
                                // The failed row's outer crossing becomes the next row's inner
                                // bound, so the label keeps moving outward along its ray.
                                xInnerRowIntersection = Math.min(xInnerRowIntersection, xOuterRowIntersection);
                                xOuterRowIntersection = row * rowHeight / tanAngle;
                                continue;
                            }
                        } else {
                            // If label is placed in (-pi/2, pi/2), we can place it in the the outer row intersection or split
                            // distance to nearest inner intersection or label limit
                            if (vacancyLimits.get(row).d2 <= xOuterRowIntersection) {
                                // The right half mirrors this: x never goes left of the row's
                                // right limit, which then moves past the label's width plus
                                // spacing.
                                x = Math.max(xInnerRowIntersection, vacancyLimits.get(row).d2);
                                vacancyLimits.get(row).d2 = x + getTextWidth(labelInfo.getLabel(), labelInfo.getFont()) + horizontalLabelSpacing;
                            } else {
                                // Cannot place at current row, go to the next row if possible and calculate coordinates
                                if (labelInfo.getRadian() <= Math.PI) {
                                    row++;
                                } else {
                                    row--;
                                }
                                // Update all limits because row number and tanAngle has changed
                                xInnerRowIntersection = Math.max(xInnerRowIntersection, xOuterRowIntersection);
                                xOuterRowIntersection = row * rowHeight / tanAngle;
                                continue;
                            }
                        }
                        // The attachment point lies on the ray at the chosen x, in y-down screen
                        // coordinates.
                        double y = -x * tanAngle;
                        // The label is drawn at its row's height; the attachment y links it back
                        // to the ray.
                        drawingInfos.add(new RadialLabelDrawingInfo(labelInfo, x, -row * rowHeight, y));
                        break;
                    }
                }
            }
            this.cachedDrawingInfo = CollectionTools.<LabelDrawingInfo> upcastUnmodifiableList(drawingInfos);
            this.cachedRadius = circleRadius;
        }
        return this.cachedDrawingInfo;

    }

    /**
     * Row height comes from the first label's font only, truncated to an int, so 11.7 + 5 gives
     * 16. With no labels it is 1, which keeps the divisions by row height finite.
     */
    private int getRowHeight() {
        if (labelInfos == null || labelInfos.size() == 0) {
            return 1;
        } else {
            return (int) (getTextHeight(labelInfos.get(0).getFont())+verticalLabelSpacing);
        }

    }

    private double getTextWidth(final String str, final Font font) {
        GlyphVector gv = font.createGlyphVector(frc, str);
        // Adds 5 units of padding to every label width.
        return gv.getLogicalBounds().getWidth() + 5;
    }

    private double getTextHeight(Font font) {
        // Logical bounds follow the font's line metrics rather than the glyph's ink.
        GlyphVector gv = font.createGlyphVector(frc, "X");
        return gv.getLogicalBounds().getHeight();
    }

    private Map<Quadrant, List<CircularLabelInfo>> getLabelQuadrants(final List<CircularLabelInfo> labelInfos) {
        Map<Quadrant, List<CircularLabelInfo>> result = new HashMap<RadialCircularLabelLayouter.Quadrant, List<CircularLabelInfo>>();
        final List<CircularLabelInfo> topRight = new ArrayList<CircularLabelInfo>();
        final List<CircularLabelInfo> topLeft = new ArrayList<CircularLabelInfo>();
        final List<CircularLabelInfo> bottomLeft = new ArrayList<CircularLabelInfo>();
        final List<CircularLabelInfo> bottomRight = new ArrayList<CircularLabelInfo>();
        result.put(Quadrant.TOP_RIGHT, topRight);
        result.put(Quadrant.TOP_LEFT, topLeft);
        result.put(Quadrant.BOTTOM_LEFT, bottomLeft);
        result.put(Quadrant.BOTTOM_RIGHT, bottomRight);
        for (CircularLabelInfo labelInfo : labelInfos) {
            double angle = labelInfo.getRadian();
            // Any angle up to π/2, negative ones included, goes to TOP_RIGHT.
            if (angle <= 0.5 * Math.PI) {
                topRight.add(labelInfo);
            } else if (0.5 * Math.PI < angle && angle <= Math.PI) {
                topLeft.add(labelInfo);
            } else if (Math.PI < angle && angle <= 1.5 * Math.PI) {
                bottomLeft.add(labelInfo);
            } else {
                bottomRight.add(labelInfo);
            }
        }
        // Each quadrant starts next to the horizontal axis and moves toward the vertical, the same
        // direction labels are pushed when rows fill.
        Collections.sort(topRight, getCircularLabelComparator(true));
        Collections.sort(topLeft, getCircularLabelComparator(false));
        Collections.sort(bottomLeft, getCircularLabelComparator(true));
        Collections.sort(bottomRight, getCircularLabelComparator(false));

        return result;
    }

    Comparator<CircularLabelInfo> getCircularLabelComparator(final boolean increasingAngle) {
        Comparator<CircularLabelInfo> comparator = Comparator.comparing(CircularLabelInfo::getRadian);
        return increasingAngle ? comparator : comparator.reversed();
    }

    /**
     * @return true if label should be placed on a negative position after subtracting mirror x-values i.e. have label-right of
     *         origo
     */
    private boolean isHorizontalProjectionNumericalNegative(final CircularLabelInfo labelInfo) {
        // Unlike isLeftOfOrigo, exactly 3π/2 counts as left here.
        return 0.5 * Math.PI < labelInfo.getRadian() && labelInfo.getRadian() <= 1.5 * Math.PI;
    }

    private class RadialLabelDrawingInfo implements LabelDrawingInfo, Comparable<RadialLabelDrawingInfo> {

        private final CircularLabelInfo labelInfo;

        private final double destinationX;

        private final double destinationY;

        private final double labelAttachmentY;

        private RadialLabelDrawingInfo(final CircularLabelInfo labelInfo, final double destinationX, final double destinationY, final double labelAttachmentY) {
            this.labelInfo = labelInfo;
            this.destinationX = destinationX;
            this.destinationY = destinationY;
            this.labelAttachmentY = labelAttachmentY;
        }

        @Override
        public CircularLabelInfo getLabelInfo() {
            return this.labelInfo;
        }

        @Override
        public double getDestinationX() {
            return this.destinationX;
        }

        @Override
        public double getDestinationY() {
            return this.destinationY;
        }

        @Override
        public double getLabelAttachmentY() {
            return labelAttachmentY;
        }

        @Override
        public boolean isRightJustified() {
            return isHorizontalProjectionNumericalNegative(this.labelInfo);
        }

        @Override
        public int compareTo(RadialLabelDrawingInfo o) {
            return (this.labelInfo.getRadian() < o.labelInfo.getRadian()) ? -1 : 1;
        }
    }

}
