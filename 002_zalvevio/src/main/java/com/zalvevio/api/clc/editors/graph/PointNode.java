/*
 * Draws the points of one data series as dots and finds the point under the mouse. setOrigin and
 * setAxes cache the products of origin, unit step size and the node's scale. The getDraw and
 * reverse methods use those products to map data values to draw coordinates and back. Each
 * internalDraw computes a thinning step and an index window firstVisible..lastVisible by binary
 * search over the series X values, then draws that window. The mouse handler, getIndex and
 * getMultipleIndices scan the same window with the same step, so hit-testing reflects the last
 * draw, while redraw copies the dot type and color from the side panel model before repainting.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Base class for drawing nodes drawing some points (i.e. scatter, line and bar plots)
 */
public class PointNode extends ChildDrawingNode implements GraphContentInterface {


    /**
     * Series X values must be ascending, since both binary searches below rely on that order.
     */
    protected final DataSeries dataSeries;
    protected final DefaultSingleSeriesSidePanelModel model;
    protected final AxisRange horRange, verRange;
    protected final DrawingContext drawingContext;
    /**
     * Cached by redraw; a null value makes drawDot ask getDotType or getDotColor for each index
     * instead.
     */
    protected DotType commonDotType;
    protected Color commonDotColor;

    /** step constants */
    private double stepSizeX, stepSizeY, originXscaleX, originYscaleY, stepSizeXscaleX, stepSizeYscaleY;
    
    /**
     * Window and thinning step from the last internalDraw; they stay 0, 0 and 1 until the first
     * draw, so hit-testing before then only checks index 0.
     */
    protected int
            firstVisible,
            lastVisible,
            step = 1;

    /**
     * Shared formatter for tooltip numbers; with the pattern applied, 1.23456 prints as 1.235,
     * with the decimal sign of the default locale.
     */
    protected static final NumberFormat nf = NumberFormat.getNumberInstance();
    static {
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).applyPattern("0.000");
        }
    }

    /**
     * Without a drawing context no mouse listener is added, so the node shows no tooltips of its
     * own.
     */
    public PointNode(DataSeries dataSeries,
                     AxisRange horRange,
                     AxisRange verRange,
                     DefaultSingleSeriesSidePanelModel model) {
        this(dataSeries, horRange, verRange, model, null);
    }

    public PointNode(DataSeries dataSeries,
                     AxisRange horRange,
                     AxisRange verRange,
                     DefaultSingleSeriesSidePanelModel model,
                     DrawingContext drawingContext) {
        this.dataSeries = dataSeries;
        this.horRange = horRange;
        this.verRange = verRange;
        this.model = model;
        this.drawingContext = drawingContext;
        if (drawingContext != null) {
            addMouseListener(dataSeries, drawingContext);
        }
    }

    /**
     * Shows a tooltip for the nearest drawn point within 8 draw units of the cursor, and removes
     * it when no point is that close or the mouse leaves.
     */
    protected void addMouseListener(final DataSeries dataSeries, final DrawingContext drawingContext) {
        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent mouseEvent) {
                ClcMouseEvent cme = (ClcMouseEvent) mouseEvent;
                double mousex = cme.getDoubleX(), mousey = cme.getDoubleY();
                // Starting at 8 means only points closer than 8 units can win; the strict
                // comparison keeps the lowest index on ties.
                double mindistance = 8, xThreshold = 0;
                int minIndex = -1;
                for (int i = firstVisible; i <= lastVisible; i+= step) {
                    double x = getDrawXForDataSeriesX(dataSeries.getX(i)), y = getDrawYForDataSeriesY(dataSeries.getY(i));
                    double distance = Math.hypot(mousex - x, mousey - y);
                    if (distance < mindistance) {
                        minIndex = i;
                        mindistance = distance;
                    }
                }
                if (minIndex != -1) {
                    // The search uses draw coordinates, but the tooltip is placed in component
                    // pixels, 25 above the cursor.
                    drawingContext.setToolTip(this, mouseEvent.getX(), mouseEvent.getY() - 25, getToolTipText(minIndex));
                } else {
                    drawingContext.removeToolTip(this);
                }

            }

            // Joins the subclass tooltip with the formatted value: a function plot gets only Y, as
            // in "name : 1.500", other contexts get "name : (2.000, 1.500)"; a null tooltip gives
            // null text.
            private String getToolTipText(int minIndex) {
                String toolTip = PointNode.this.getToolTip(minIndex);
                if (toolTip == null) {
                    return null;
                }
                //Note that we currently only check if it is a function plot
                if (drawingContext instanceof FunctionPlotEditor) {
                    return toolTip + " : " + getFormattedY(minIndex);
                } else {
                    return toolTip + " : " + getFormattedXandY(minIndex);
                }
            }


            @Override
            public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
                drawingContext.removeToolTip(this);
            }
        });
    }

    /**
     * Get index of the closest point to the specified x and y. If no point exists within threshold,
     * -1 is return instead.
     * Note that if several points are placed in the exact same spot, the minimum index of this spot
     * is returned.
     */
    public int getIndex(double x, double y) {
        double lower = 8, xThreshold = 0;
        int index = -1;
        for (int i = firstVisible; i <= lastVisible; i += step) {
            double pointX = getDrawXForDataSeriesX(dataSeries.getX(i)),
                    pointY = getDrawYForDataSeriesY(dataSeries.getY(i));
            double distance = Math.hypot(x - pointX, y - pointY);
            // Strict < keeps the first index when distances tie, which yields the documented
            // minimum index for stacked points; points skipped by the step are never tested.
            if (distance < lower) {
                lower = distance;
                index = i;
            }
        }
        return index;
    }

    /**
     * Return a list of all the indices that are within reasonable distance of the given point.
     * Returns an empty list if no points are within specified range. This functionality can be used
     * to give all the points the cursor hang over in a tool tip. This is particularly useful if several
     * points overlap exactly such as when the dot size is very small and many data points are condensed.
     */
    public List<Integer> getMultipleIndices(double x, double y) {
        // Unlike getIndex, every point of the last drawn window closer than 8 units is kept, in
        // ascending index order.
        final double THRESHOLD = 8;
        List<Integer> tmpList = new ArrayList<Integer>();
        for (int i = firstVisible; i <= lastVisible; i += step) {
            double pointX = getDrawXForDataSeriesX(dataSeries.getX(i)),
                    pointY = getDrawYForDataSeriesY(dataSeries.getY(i));
            double distance = Math.hypot(x - pointX, y - pointY);
            if (distance < THRESHOLD) {
                tmpList.add(i);
            }
        }
        return tmpList;
    }

    protected final String getFormattedY(int index) {
        return nf.format(dataSeries.getY(index));
    }

    protected final String getFormattedXandY(int index) {
        return "(" + nf.format(dataSeries.getX(index)) + ", " + nf.format(dataSeries.getY(index)) + ")";
    }

    @Override
    public void redraw() {
        // draw and drawDot read these cached values, so model changes show only after redraw.
        commonDotType = getCommonDotType();
        commonDotColor = getCommonDotColor();
        repaint();
    }

    protected DotType getCommonDotType() {
        return model.getDotType();
    }

    protected Color getCommonDotColor() {
        return model.getDotColor();
    }

    /**
     * Per-index hooks: the base versions ignore the index and return the model's common values,
     * and drawDot calls them only when the cached common value is null.
     */
    protected DotType getDotType(int index) {
        return model.getDotType();
    }

    protected Color getDotColor(int index) {
        return model.getDotColor();
    }

    /**
     * Returns null here, so drawDot uses the unlabelled dotType.draw and tooltips are null unless
     * a subclass overrides these.
     */
    protected String getName(int index) {
        return null;
    }
    
    public String getToolTip(int index) {
        return null;
    }

    /// <summary>
    /// Calculates the minimum step size for points to be distinguishable.
    /// </summary>
    /// <param name="length">The length of the data set.</param>
    /// <param name="scaleX">This classes current scale factor</param>
    /// <returns>The step size.</returns>
    protected int getXStep(int length, double scaleX) {
        // Example: 1000 points over a scale of 400 give ceil(2.5) = 3, so every third point is
        // drawn; 100 points give ceil(0.25) = 1, also the floor set by max.
        return Math.max(1, (int) Math.ceil(length / scaleX));
    }
    
    @Override
    public void setOrigin(double x, double y) {
        // The products are fixed at call time, so the mapping uses the scale in effect when
        // setOrigin and setAxes last ran; origin x 2 at scaleX 100 gives originXscaleX 200.
        originXscaleX = x * scaleX;
        originYscaleY = y * scaleY;
    }
    
    @Override
    public void setAxes(AxisNode hor, AxisNode ver) {
        stepSizeX = hor.getUnitStepSize();
        stepSizeY = ver.getUnitStepSize();
        // With stepSizeX 0.5 and scaleX 100 the product is 50, so with the origin above data x 3
        // draws at 200 + 3 * 50 = 350.
        stepSizeXscaleX = stepSizeX * scaleX;
        stepSizeYscaleY = stepSizeY * scaleY;
    }
    
    @Override
    protected final DrawingResult internalDraw(Graphics2D graphics, boolean dirty,
                                               DrawingLayer drawingLayer, double x0,
                                               double x1, double y0, double y1) {
        // Skips drawing when the visible range lies wholly outside the node's 0..scale extent,
        // such as x0 past scaleX or x1 at or left of 0.
        if (scaleX <= Math.ceil(x0) || scaleY <= Math.ceil(y0)
                || Math.floor(x1) <= 0 || Math.floor(y1) <= 0) {
            return DrawingResult.NORMAL;
        }
        step = getXStep(dataSeries.getLength(), scaleX);
        // The window is padded by one step on each side and clamped to 0..length-1; each search
        // returns the first index whose draw X is at or past the bound.
        firstVisible = Math.max(0, getDataSeriesXForDrawX(x0) - step);
        lastVisible = Math.min(dataSeries.getLength() - 1, getDataSeriesXForDrawX(x1) + step);
        // With a horizontal range the window is narrowed further to the indices whose X values lie
        // inside it.
        if (horRange != null) {
            firstVisible = Math.max(firstVisible, getIndexForDataSeriesX(horRange.getMin()));
            lastVisible = Math.min(lastVisible, getIndexForDataSeriesX(horRange.getMax()));
        }
        // This happens when the range minimum lies past the last X value, since the search then
        // returns the length.
        if (firstVisible >= dataSeries.getLength()) {
            return DrawingResult.NORMAL;
        }
        draw(graphics, step, firstVisible, lastVisible);
        return DrawingResult.NORMAL;
    }

    protected void draw(Graphics2D graphics, int step, int first, int last) {
        // NONE hides all dots; a null common type does not return here.
        if (commonDotType == DotType.NONE) {
            return;
        }
        AffineTransform savedTransform = graphics.getTransform();
        // A null common color leaves the color to drawDot for each point.
        if (commonDotColor != null) {
            graphics.setColor(commonDotColor);
        }
        // Per-point checks are needed only when the series' Y extent leaves verRange. Y in [0, 5]
        // with verRange [-1, 10] draws all points; with verRange [1, 10] each Y is tested and
        // those below 1 are skipped.
        if (verRange == null || !(dataSeries.getMinY() < verRange.getMin() || verRange.getMax() < dataSeries.getMaxY())) {
            for (int i = first; i <= last; i += step) {
                drawDot(graphics, savedTransform, i);
            }
        } else {
            for (int i = first; i <= last; i += step) {
                double y = dataSeries.getY(i);
                if (verRange == null || (!(y < verRange.getMin()) && !(verRange.getMax() < y))) {
                    drawDot(graphics, savedTransform, i);
                }
            }
        }
    }

    /**
     * Each dot is drawn at the origin of a frame moved to its point, then the saved transform is
     * restored so the translations do not add up across dots.
     */
    protected void drawDot(Graphics2D graphics, AffineTransform savedTransform, int i) {
        graphics.translate(getDrawXForDataSeriesX(dataSeries.getX(i)), getDrawYForDataSeriesY(dataSeries.getY(i)));
        DotType dotType = commonDotType == null ? getDotType(i) : commonDotType;
        if (commonDotColor == null) {
            graphics.setColor(getDotColor(i));
        }
        String name = getName(i);
        if (name != null) {
            dotType.draw(graphics, name);
        } else {
            dotType.draw(graphics);
        }
        graphics.setTransform(savedTransform);
    }

    protected int getDataSeriesXForDrawX(double x) {
        // Lower-bound binary search on draw X: returns the first index whose draw X is at least x,
        // or the length if none is; draw X values 10, 20, 30 and x 25 give 2.
        int lower = 0;
        int upper = dataSeries.getLength();
        while (lower < upper) {
            int mid = (lower + upper) / 2;
            if (getDrawXForDataSeriesX(dataSeries.getX(mid)) < x) {
                lower = mid + 1;
            } else {
                upper = mid;
            }
        }
        return lower;
    }

    protected int getIndexForDataSeriesX(double xValue) {
        // Same lower-bound search on the raw X values; values 1, 2, 3 and xValue 2 give 1.
        int lower = 0;
        int upper = dataSeries.getLength();
        while (lower < upper) {
            int mid = (lower + upper) / 2;
            if (dataSeries.getX(mid) < xValue) {
                lower = mid + 1;
            } else {
                upper = mid;
            }
        }
        return lower;
    }

    protected double getDrawXForDataSeriesX(double x) {
        return originXscaleX + x * stepSizeXscaleX;
    }

    /**
     * Draw Y grows downward, so larger data Y values are placed higher.
     */
    protected double getDrawYForDataSeriesY(double y) {
        return originYscaleY - y * stepSizeYscaleY;
    }

    protected double reverseDataSeriesXForDrawX(double xDrawed) {
        // Inverse of getDrawXForDataSeriesX: (350 - 200) / 50 returns data x 3.
        return (xDrawed - originXscaleX) / stepSizeXscaleX;
    }

    protected double reverseDataSeriesYForDrawY(double yDrawed) {
        return (originYscaleY - yDrawed) / stepSizeYscaleY;
    }
}
