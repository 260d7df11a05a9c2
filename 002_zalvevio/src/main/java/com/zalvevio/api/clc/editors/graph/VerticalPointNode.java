/*
 * Draws one data series as dots, converts between data values and drawing coordinates, and finds
 * the dots nearest a pointer position. setOrigin and setAxes store the origin and unit step sizes
 * multiplied by the inherited scale factors, and the four conversion methods read those products,
 * so both setters must run before the coordinates mean anything. internalDraw chooses a row step
 * from the spread of y values, binary-searches the visible index window, and stores step,
 * firstVisible and lastVisible in fields. The tooltip listener, getIndex and getMultipleIndices
 * then scan only that stored window. redraw refreshes the common dot type and color that draw and
 * drawDot read.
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

public class VerticalPointNode extends ChildDrawingNode implements GraphContentInterface {
    protected final DataSeries dataSeries;
    protected final DefaultSingleSeriesSidePanelModel model;
    protected final AxisRange horRange;
    protected final AxisRange verRange;
    protected final DrawingContext drawingContext;

    /**
     * Set by redraw from the model; when non-null they take the place of the per-row getDotType
     * and getDotColor lookups in drawDot.
     */
    protected DotType commonDotType;
    protected Color commonDotColor;

    private double originX;
    private double originY;
    private double stepSizeX;
    private double stepSizeY;

    /**
     * Products of origin or step size with scaleX or scaleY, recomputed in setOrigin and setAxes
     * so that each conversion is a single multiply and add.
     */
    private double originXscaleX = originX * scaleX;
    private double originYscaleY = originY * scaleY;
    private double stepSizeXscaleX = stepSizeX * scaleX;
    private double stepSizeYscaleY = stepSizeY * scaleY;

    /**
     * Row stride and visible index window written by internalDraw; the hit tests read them, so
     * they describe the last paint.
     */
    protected int step = 1;
    protected final NumberFormat nf = NumberFormat.getNumberInstance();
    protected int firstVisible, lastVisible;
    /**
     * Truncated pixel position of the last dot drawn, kept across drawDot calls so that a dot
     * landing on the same pixel as the one before it is skipped.
     */
    private int lastDrawnX = Integer.MIN_VALUE;
    private int lastDrawnY = Integer.MIN_VALUE;

    public VerticalPointNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, DefaultSingleSeriesSidePanelModel model) {
        this(dataSeries, horRange, verRange, model, null);
    }

    public VerticalPointNode(DataSeries dataSeries, AxisRange horRange, AxisRange verRange, DefaultSingleSeriesSidePanelModel model, DrawingContext drawingContext) {
        // With a DecimalFormat the tooltip shows y with exactly three decimals, e.g. 2.5 as 2.500;
        // any other NumberFormat keeps its locale default.
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).applyPattern("0.000");
        }
        this.dataSeries = dataSeries;
        this.horRange = horRange;
        this.verRange = verRange;
        this.model = model;
        this.drawingContext = drawingContext;
        // The four-argument constructor passes null here, so nodes built that way get no tooltip
        // listener.
        if (drawingContext != null) {
            addMouseListener(dataSeries, drawingContext);
        }

    }

    protected void addMouseListener(final DataSeries dataSeries, final DrawingContext drawingContext) {
        this.addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt0) {
                ClcMouseEvent evt = (ClcMouseEvent) evt0;
                double x = evt.getDoubleX();
                double y = evt.getDoubleY();
                // Same nearest-point search as getIndex: only points closer than 8 drawing units
                // qualify, e.g. with the pointer at (10, 10) a dot drawn at (13, 14) is 5 away and
                // wins unless another dot is nearer.
                int minDistI = -1;
                double minDist = 8; // threshold 
                double minDist2 = 0;
                for (int i = firstVisible; i <= lastVisible; i += step) {
                    double dist2 = Math.hypot(x - getDrawXForDataSeriesX(dataSeries.getX(i)), y - getDrawYForDataSeriesY(dataSeries.getY(i)));
                    if (dist2 < minDist) {
                        minDist = dist2;
                        minDistI = i;
                    }

                }

                if (minDistI != -1) {
                    // The tooltip sits 25 pixels above the pointer; the adapter itself is the key
                    // given to setToolTip and removeToolTip, so this call and the one in
                    // mouseExited address the same tooltip.
                    drawingContext.setToolTip(this, evt0.getX(), evt0.getY() - 25, getToolTipText(minDistI));
                } else {
                    drawingContext.removeToolTip(this);
                }
            }

            private String getToolTipText(int index) {
                // Returns null when getToolTip gives null, as the default here does; otherwise
                // appends the y value in the three-decimal format.
                String origToolTipText = getToolTip(index);
                return origToolTipText == null ? null : origToolTipText + " : " + nf.format(VerticalPointNode.this.dataSeries.getY(index));
            }

            @Override
            public void mouseExited(MouseEvent event) {
                drawingContext.removeToolTip(this);
            }
        });
    }

    /**
     * @param x horizontal drawing coordinate
     * @param y vertical drawing coordinate
     * @return index of the nearest visible point within the threshold, or -1 if there is none
     */
    public int getIndex(double x, double y) {
        // The test is strictly less than 8, so a point exactly 8 units away is not found, and on a
        // tie the earlier index is kept.
        int minDistI = -1;
        double minDist = 8; // threshold 
        double minDist2 = 0;
        for (int i = this.firstVisible; i <= this.lastVisible; i += this.step) {
            double dist2 = Math.hypot(x - getDrawXForDataSeriesX(this.dataSeries.getX(i)), y - getDrawYForDataSeriesY(this.dataSeries.getY(i)));
            if (dist2 < minDist) {
                minDist = dist2;
                minDistI = i;
            }
        }
        return minDistI;
    }

    /**
     * Returns every visible point closer than 8 drawing units to (x, y), in index order, or an
     * empty list; unlike getIndex it does not rank them.
     */
    public List<Integer> getMultipleIndices(double x, double y) {
        double threshold = 8; // threshold
        double minDist2 = 0;
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = this.firstVisible; i <= this.lastVisible; i += this.step) {
            double distance = Math.hypot(x - getDrawXForDataSeriesX(this.dataSeries.getX(i)), y - getDrawYForDataSeriesY(this.dataSeries.getY(i)));
            if (distance < threshold) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Override
    public void redraw() {
        // Caches the dot type and color before repainting, so the paint pass reads them without
        // asking the model for each dot.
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
     * Per-row lookups that drawDot uses only when no common type or color is set; here they return
     * the model's single values.
     */
    protected DotType getDotType(int i) {
        return model.getDotType();
    }

    protected Color getDotColor(int i) {
        return model.getDotColor();
    }

    /**
     * A non-null name makes drawDot use the labelled draw form; this node returns null for every
     * row.
     */
    protected String getName(int x) {
        return null;
    }

    public String getToolTip(int x) {
        return null;
    }

    /**
     * Rows per drawn dot: the y spread divided by the vertical scale, rounded up and at least 1,
     * e.g. a spread of 1000 over 300 gives ceil(3.33) = 4, and a zero spread gives 1.
     */
    protected int getYStep(double imageScaleY) {
        return Math.max(1, (int) Math.ceil((dataSeries.getMaxY() - dataSeries.getMinY()) / imageScaleY));
    }

    @Override
    public void setOrigin(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
        originXscaleX = originX * scaleX;
        originYscaleY = originY * scaleY;
    }

    @Override
    public void setAxes(AxisNode horizontalAxis, AxisNode verticalAxis) {
        this.stepSizeX = horizontalAxis.getUnitStepSize();
        this.stepSizeY = verticalAxis.getUnitStepSize();
        stepSizeXscaleX = stepSizeX * scaleX;
        stepSizeYscaleY = stepSizeY * scaleY;
    }

    @Override
    final protected DrawingResult internalDraw(Graphics2D g2d, boolean force, DrawingLayer layer, double left, double right, double bottom, double top) {
        // Skips drawing when the window lies entirely outside 0..scaleX by 0..scaleY, comparing
        // the rounded edges.
        if (scaleX <= Math.ceil(left) || scaleY <= Math.ceil(bottom)
                || Math.floor(top) <= 0 || Math.floor(right) <= 0) {
            return DrawingResult.NORMAL;
        }
        // getDataSeriesYForDrawY is the expensive part and it is
        // only used to find the range which will be drawn.
        int y_step = getYStep(scaleY); // update step
        this.step = y_step;
        // Widens the searched window by one step on each side and clamps it to 0..length-1.
        this.firstVisible = Math.max(0, getDataSeriesYForDrawY(top) - y_step);
        this.lastVisible = Math.min(dataSeries.getLength() - 1, getDataSeriesYForDrawY(bottom) + y_step);
        // Narrows the window further to rows whose y lies in the vertical range, using the
        // sorted-by-y search.
        if (verRange != null) {
            firstVisible = Math.max(firstVisible, getIndexForDataSeriesY(verRange.getMin()));
            lastVisible = Math.min(lastVisible, getIndexForDataSeriesY(verRange.getMax()));
        }
        // An empty series, or a window that starts past the end, draws nothing.
        if (dataSeries.getLength() <= firstVisible) {
            return DrawingResult.NORMAL;
        }
        draw(g2d, y_step, firstVisible, lastVisible);
        return DrawingResult.NORMAL;
    }

    protected void draw(Graphics2D g2d, int y_step, int firstVisible, int lastVisible) {
        // NONE hides the whole series before any transform or color is touched.
        if (commonDotType == DotType.NONE) {
            return;
        }
        AffineTransform original = g2d.getTransform();
        if (commonDotColor != null) {
            g2d.setColor(commonDotColor);
        }
        // Each row's x is tested only when the series extends beyond the horizontal range;
        // otherwise every row in the window is drawn without the comparison.
        if (horRange != null && (dataSeries.getMinX() < horRange.getMin() || horRange.getMax() < dataSeries.getMaxX())) {
            for (int row = firstVisible; row <= lastVisible; row += y_step) {
                double x = dataSeries.getX(row);
                if (horRange != null && (x < horRange.getMin() || horRange.getMax() < x)) {
                    continue;
                }

                drawDot(g2d, original, row);
            }
        } else {
            for (int row = firstVisible; row <= lastVisible; row += y_step) {

                drawDot(g2d, original, row);
            }
        }
    }

    protected void drawDot(Graphics2D g2d, AffineTransform original, int row) {
        double dx = getDrawXForDataSeriesX(dataSeries.getX(row));
        double dy = getDrawYForDataSeriesY(dataSeries.getY(row));
        // Collapses consecutive dots on the same integer pixel, e.g. draw positions (10.2, 5.9)
        // and (10.8, 5.1) both give (10, 5), so the second is skipped.
        if((int)dx==lastDrawnX && (int)dy==lastDrawnY) return;
        lastDrawnX=(int)dx; lastDrawnY=(int)dy;
        // DotType.draw takes no position, so the dot is placed by translating to it; restoring
        // original afterwards keeps the translations from accumulating.
        g2d.translate(dx, dy);
        DotType dotType = commonDotType != null ? commonDotType : getDotType(row);
        if (commonDotColor == null) {
            g2d.setColor(getDotColor(row));
        }
        String name = getName(row);
        if (name != null) {
            dotType.draw(g2d, name);
        } else {
            dotType.draw(g2d);
        }
        g2d.setTransform(original);
    }

    /**
     * Binary search for the first row whose drawing y is not greater than y. It relies on drawing
     * y falling as the index rises, which holds when y values ascend and the vertical step is
     * positive, and it returns the length when no row qualifies.
     */
    protected int getDataSeriesYForDrawY(double y) {
        int i0 = 0, i1 = dataSeries.getLength();
        while (i0 < i1) {
            int i = (i0 + i1) / 2;
            if (y < getDrawYForDataSeriesY(dataSeries.getY(i))) {
                i0 = i + 1;
            } else {
                i1 = i;
            }
        }
        return i0;
    }

    /**
     * Finds the first index i in the data for which dataSeries.getY(i) >= y,
     * assuming the data is sorted by y.
     *
     * @param y value on vertical axis
     * @return index as described above
     */
    protected int getIndexForDataSeriesY(double y) {
        // E.g. with y values [1, 3, 3, 7], y = 3 returns 1 and y = 8 returns 4, the length.
        int i0 = 0, i1 = dataSeries.getLength();
        while (i0 < i1) {
            int i = (i0 + i1) / 2;
            if (dataSeries.getY(i) < y) {
                i0 = i + 1;
            } else {
                i1 = i;
            }
        }
        return i0;
    }

    protected double getDrawXForDataSeriesX(double x) {
        // Horizontal drawing position grows with x; reverseDataSeriesXForDrawX undoes this and
        // divides by the cached step, so that step must be non-zero.
        return originXscaleX + x * stepSizeXscaleX;
    }

    protected double getDrawYForDataSeriesY(double y) {
        // The vertical axis is inverted: with originYscaleY 200 and stepSizeYscaleY 10, y = 5 maps
        // to 150, and reverseDataSeriesYForDrawY(150) gives back 5.
        return originYscaleY - y * stepSizeYscaleY;
    }

    protected double reverseDataSeriesXForDrawX(double x) {
        return (x - originXscaleX) / stepSizeXscaleX;
    }

    protected double reverseDataSeriesYForDrawY(double y) {
        return (originYscaleY - y) / stepSizeYscaleY;
    }
}
