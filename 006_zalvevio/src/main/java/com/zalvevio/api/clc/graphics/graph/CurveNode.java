/*
 * Draws a data series as line segments between its points, on top of the points that PointNode
 * draws. redraw copies the line colour, width and type from the plot setting before the parent
 * redraws, and draw lets the parent draw the points first, then joins every step-th point. A step
 * above one is kept only while no NaN y value has been found in the index ranges checked so far.
 * That checked range only grows, and once a NaN is seen every later draw uses step 1. Segments
 * with a non-finite end, or lying wholly above or below the adjusted vertical range, are skipped.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * Draws a data series as a curve connecting its points, in addition to the points themselves.
 */
public class CurveNode extends PointNode implements GraphContentInterface {

    /**
     * Cached from functionPlotSetting on each redraw; until the first redraw the width is MEDIUM
     * and the type is LINE.
     */
    private Color curveColor;
    private LineWidth curveWidth = LineWidth.MEDIUM;
    private LineType curveType = LineType.LINE;

    private final SinglePlotSettingWithDotAndLine functionPlotSetting;

    /**
     * Set to NULL until first draw, then updated only inside subrange which is checked once
     */
    private Integer nanCheckedFirst = null;
    /**
     * Set to NULL until first draw, then updated only inside subrange which is checked once
     */
    private Integer nanCheckedLast = null;
    /**
     * For updating if rendering step is allowed above one
     */
    private boolean foundNanValue = false;


    public CurveNode(DataSeries dataSeries, AxisRange orgHorRange, AxisRange orgVerRange, SinglePlotSettingWithDotAndLine functionPlotSetting) {
        super(dataSeries, orgHorRange, orgVerRange, functionPlotSetting);

        this.functionPlotSetting = functionPlotSetting;
    }

    @Override
    public void redraw() {

        curveColor = functionPlotSetting.getLineColor();
        curveWidth = functionPlotSetting.getLineWidth();
        curveType = functionPlotSetting.getLineType();
        super.redraw();
    }

    /**
     * Decides whether draw may skip points. Step 1 is always allowed. Otherwise only indices
     * outside [nanCheckedFirst, nanCheckedLast] are scanned, so with 100..200 already checked, a
     * request for 80..220 scans 80..99 and 201..220. Skipping points could join across a NaN gap,
     * so one NaN found forces step 1 from then on, since foundNanValue is never cleared.
     */
    private boolean allowStepAboveOne(int step, int firstIndex, int lastIndex) {
        if (step == 1) {
            return true;
        }

        if (foundNanValue) {
            return false;
        }

        // On the first call both bounds are null and the whole range is scanned; the two checks
        // below then find it already covered.
        if (nanCheckedFirst == null && nanCheckedLast == null) {
            lookForNanInRange(firstIndex, lastIndex);
        }

        if (firstIndex < nanCheckedFirst) {
            lookForNanInRange(firstIndex, nanCheckedFirst - 1);
        }
        if (lastIndex > nanCheckedLast) {
            lookForNanInRange(nanCheckedLast + 1, lastIndex);
        }

        return !foundNanValue;
    }

    /**
     * Stops at the first NaN but still widens the checked bounds to the whole given range;
     * allowStepAboveOne then returns false on foundNanValue before it reads those bounds.
     */
    private void lookForNanInRange(int firstIndex, int lastIndex) {

        // Only NaN is looked for here. Infinite values are instead checked for each line when drawing below.
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (Double.isNaN(dataSeries.getY(i))) {
                foundNanValue = true;
                break;
            }
        }
        if (nanCheckedFirst == null || firstIndex < nanCheckedFirst) {
            nanCheckedFirst = firstIndex;
        }
        if (nanCheckedLast == null || lastIndex > nanCheckedLast) {
            nanCheckedLast = lastIndex;
        }
    }

    @Override
    protected void draw(Graphics2D graphics, final int step, final int firstIndex, final int lastIndex) {

        // The points go first so the curve lies over them.
        super.draw(graphics, step, firstIndex, lastIndex);

        final Stroke stroke = this.curveType.createStroke(this.curveWidth);

        // With a null stroke only the points are drawn.
        if (stroke != null) {

            final int step2 = allowStepAboveOne(step, firstIndex, lastIndex) ? step : 1;

            graphics.setColor(this.curveColor);
            graphics.setStroke(stroke);

            if (this.axisAdjustedVerRange != null) {

                // Clip so outside of plot area is not drawn.
                clipToRange(graphics, axisAdjustedHorRange, axisAdjustedVerRange);

                double x1 = dataSeries.getX(firstIndex);
                double y1 = dataSeries.getY(firstIndex);

                Line2D line = new Line2D.Double(getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1), 0, 0);

                // setPoint2 alternates which end takes the new point, so the other end keeps the
                // previous one. For indices 0, 1, 2 the segments are p0-p1 and then p2-p1, each
                // joining consecutive sampled points while reusing one Line2D.
                boolean setPoint2 = true;

                for (int index = firstIndex + step2; index <= lastIndex; index += step2) {

                    x1 = dataSeries.getX(index);
                    y1 = dataSeries.getY(index);

                    if (setPoint2) {
                        line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1));
                    } else {
                        line.setLine(getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1), line.getX2(), line.getY2());
                    }

                    // Screen y grows downward, so a segment is above the range when both ends have
                    // a draw y smaller than that of adjustedMax, and below it when both exceed
                    // that of adjustedMin.
                    final double adjustedMax = axisAdjustedVerRange.getMax();
                    final double adjustedMin = axisAdjustedVerRange.getMin();

                    // Lines with both ends above or both ends below the adjusted vertical range are skipped.
                    boolean aboveAdjustedRange = line.getY1() < getDrawYForDataSeriesY(adjustedMax) && line.getY2() < getDrawYForDataSeriesY(adjustedMax);
                    boolean belowAdjustedRange = line.getY1() > getDrawYForDataSeriesY(adjustedMin) && line.getY2() > getDrawYForDataSeriesY(adjustedMin);

                    if (!aboveAdjustedRange && !belowAdjustedRange) {
                        // Any NaN or infinite coordinate makes isFinite false, so no segment is
                        // drawn to such a point.
                        if (isFinite(line)) {
                            graphics.draw(line);
                        }
                    }
                    setPoint2 = !setPoint2;
                }

            } else {

                double x1 = dataSeries.getX(firstIndex);
                double y1 = dataSeries.getY(firstIndex);

                Line2D line = new Line2D.Double(getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1), 0, 0);

                boolean setPoint2 = true;

                for (int index = firstIndex + step2; index <= lastIndex; index += step2) {

                    x1 = dataSeries.getX(index);
                    y1 = dataSeries.getY(index);

                    if (setPoint2) {
                        line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1));
                    } else {
                        line.setLine(getDrawXForDataSeriesX(x1), getDrawYForDataSeriesY(y1), line.getX2(), line.getY2());
                    }

                    if (isFinite(line)) {
                        graphics.draw(line);
                    }
                    setPoint2 = !setPoint2;
                }
            }
        }
    }

    private static boolean isFinite(Line2D line) {
        return Double.isFinite(line.getX1()) && Double.isFinite(line.getY1()) && Double.isFinite(line.getX2()) && Double.isFinite(line.getY2());
    }
}
