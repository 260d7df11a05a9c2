/*
 * Draws a data series as dots and finds the dot nearest a pointer position, for tooltips and index
 * lookups. The y values must be in ascending order by index, because both binary searches depend
 * on it. setOrigin and setAxes cache pixel offsets and scales, and redraw caches the common dot
 * type and colour. internalDraw then picks a thinning step and a visible index window before
 * painting each dot. The mouse handler and getIndex reuse firstVisible, lastVisible and step from
 * the last draw, so they only search what was last painted.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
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

    /**
     * Offset in pixels of a point's name from its dot, applied after the graphics have been
     * translated to the dot's position.
     */
    private static final int X_LABEL_POS = 7;
    private static final int Y_LABEL_POS = 7;

    protected final DataSeries dataSeries;
    protected final AxisRange horRange, verRange;
    private final SinglePlotSettingWithDot plotSetting;
    protected DotType commonDotType;
    protected Color commonDotColor;
    private double originX, originY, stepSizeX, stepSizeY;
    /**
     * Origin and unit step multiplied by the node's scale, cached so each point maps with one
     * multiply and one add. setOrigin and setAxes refresh them; until then they are built from
     * fields still at zero.
     */
    private double originXscaleX = originX * scaleX;
    private double originYscaleY = originY * scaleY;
    private double stepSizeXscaleX = stepSizeX * scaleX;
    private double stepSizeYscaleY = stepSizeY * scaleY;
    /**
     * Visible index window and thinning stride, written by internalDraw and read by the mouse
     * handler, getIndex and getMultipleIndices.
     */
    protected int firstVisible, lastVisible;
    protected int step = 1;
    /**
     * Formats the y value shown in tooltips. When the platform returns a DecimalFormat, the
     * constructor fixes it to three decimals, so 2.5 shows as 2.500.
     */
    protected final NumberFormat nf = NumberFormat.getNumberInstance();

    public VerticalPointNode(
            DataSeries ds,
            AxisRange horRange, AxisRange verRange,
            SinglePlotSettingWithDot plotSetting) {
        this(ds, horRange, verRange, plotSetting, null);
    }

    public VerticalPointNode(
            final DataSeries ds,
            AxisRange horRange, AxisRange verRange,
            SinglePlotSettingWithDot plotSetting,
            final ToolTipCallback toolTipCallback) {
        if (nf instanceof DecimalFormat) {
            ((DecimalFormat) nf).applyPattern("0.000");
        }

        this.dataSeries = ds;
        this.horRange = horRange;
        this.verRange = verRange;
        this.plotSetting = plotSetting;

        // Without a callback no mouse listener is installed, so no tooltips ever appear.
        if (toolTipCallback != null) {
            addMouseListener(ds, toolTipCallback);
        }
    }

    protected void addMouseListener(final DataSeries ds, final ToolTipCallback toolTipCallback) {

        addMouseInputListener(new MouseInputAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // Converts the event to graph-relative coordinates, then scans only the visible
                // indices at the current stride. It keeps the closest dot strictly under 8 units
                // away; if no dot is that close, any tooltip shown is removed.
                RelativeMousePosition position = toolTipCallback.getMousePosition(e);
                double x = position.getX();
                double y = position.getY();
                int closest = -1;
                double shortest = 8, distance = 0;
                for (int i = firstVisible; i <= lastVisible; i += step) {
                    distance = Math.hypot(x - getDrawXForDataSeriesX(ds.getX(i)), y - getDrawYForDataSeriesY(ds.getY(i)));
                    if (distance < shortest) {
                        shortest = distance;
                        closest = i;
                    }
                }
                if (closest != -1) {
                    // The tooltip is placed 25 pixels above the pointer and keyed by this
                    // listener, the same key that mouseExited removes.
                    toolTipCallback.setToolTip(this, e.getX(), e.getY() - 25, getToolTipText(closest));
                } else {
                    toolTipCallback.removeToolTip(this);
                }
            }

            // Returns null whenever getToolTip does, which the default always does. Otherwise it
            // appends the y value, so a name A with y 1.5 gives "A : 1.500".
            private String getToolTipText(int closest) {
                String tooltip = getToolTip(closest);
                if (tooltip == null) {
                    return null;
                }
                return tooltip + " : " + nf.format(dataSeries.getY(closest));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                toolTipCallback.removeToolTip(this);
            }
        });
    }

    /**
     * Same nearest-dot search as the tooltip handler, in drawn coordinates. Returns -1 when no
     * visited dot is under 8 units away or when the window is empty.
     */
    public int getIndex(double x, double y) {
        int closest = -1;
        double shortest = 8, distance = 0;
        for (int i = firstVisible; i <= lastVisible; i += step) {
            distance = Math.hypot(x - getDrawXForDataSeriesX(dataSeries.getX(i)), y - getDrawYForDataSeriesY(dataSeries.getY(i)));
            if (distance < shortest) {
                shortest = distance;
                closest = i;
            }
        }
        return closest;
    }

    // Similar to getIndex, but returns all points within the distance threshold.
    public List<Integer> getMultipleIndices(double x, double y) {
        // The threshold is never lowered, so every visited index under 8 units away is collected
        // in ascending order; the list may be empty.
        double shortest = 8, distance = 0;
        List<Integer> indices = new ArrayList<>();
        for (int i = firstVisible; i <= lastVisible; i += step) {
            distance = Math.hypot(x - getDrawXForDataSeriesX(dataSeries.getX(i)), y - getDrawYForDataSeriesY(dataSeries.getY(i)));
            if (distance < shortest) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Override
    public void redraw() {
        // Caches the common type and colour before repainting, because draw and drawDot read these
        // fields instead of calling the getters for each dot.
        commonDotType = getCommonDotType();
        commonDotColor = getCommonDotColor();
        repaint();
    }

    ////////////// OPTIONS //////////////
    /**
     * This method can (but needs not) be overridden if all dot types are equal.
     *
     * @return If not null, all dots are drawn with this type.
     */
    protected DotType getCommonDotType() {
        return plotSetting.getDotType();
    }

    /**
     * This method can (but needs not) be overridden if all dots have equal
     * colors.
     *
     * @return If not null, all dots are drawn with this color.
     */
    protected Color getCommonDotColor() {
        return plotSetting.getColor();
    }

    /**
     * Per-index type and colour are consulted by drawDot only when the matching common getter
     * returned null; a non-null name is drawn beside the dot.
     */
    protected DotType getDotType(int pointIndex) {
        return plotSetting.getDotType();
    }

    protected Color getDotColor(int pointIndex) {
        return plotSetting.getColor();
    }

    protected String getName(int pointIndex) {
        return null;
    }

    public String getToolTip(int closest) {
        return null;
    }
    ///////////// END OPTIONS //////////////

    protected int getYStep(double scaleY) {
        // Stride that thins dense series. A y span of 1000 with scaleY 400 gives ceil(2.5) = 3, so
        // every third point is drawn; the result is never below 1.
        return Math.max(1, (int) Math.ceil((dataSeries.getMaxY() - dataSeries.getMinY()) / scaleY));
    }

    ////////// GraphContentInterface implementation
    // Should be called before calling redraw/repaint.
    @Override
    public void setOrigin(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
        originXscaleX = originX * scaleX;
        originYscaleY = originY * scaleY;
    }

    @Override
    public void setAxes(AxisNode xAxis, AxisNode yAxis) {
        // Unit step sizes come from the axes and are cached already multiplied by scale for the
        // mapping methods.
        stepSizeX = xAxis.getUnitStepSize();
        stepSizeY = yAxis.getUnitStepSize();
        stepSizeXscaleX = stepSizeX * scaleX;
        stepSizeYscaleY = stepSizeY * scaleY;
    }
    ////////// End GraphContentInterface implementation

    @Override
    protected final DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
            double minX, double maxX, double minY, double maxY) {

        // Nothing is drawn when the requested area starts at or beyond scaleX or scaleY, or ends
        // at or before zero on either axis.
        if (scaleX <= Math.ceil(minX) || scaleY <= Math.ceil(minY) || Math.floor(maxX) <= 0 || Math.floor(maxY) <= 0) {
            return DrawingResult.NORMAL;
        }

        // The step must be known before the window bounds, because each end is widened by one
        // step.
        step = getYStep(scaleY);

        // Drawn y shrinks as data y grows, so maxY, the lowest screen row, gives the first visible
        // index and minY gives the last. Each end is widened by one step so dots straddling the
        // edges are still drawn.
        firstVisible = Math.max(0, getDataSeriesYForDrawY(maxY) - step);
        lastVisible = Math.min(dataSeries.getLength() - 1, getDataSeriesYForDrawY(minY) + step);
        // An explicit vertical range narrows the window further: it starts at the first y at or
        // above the range minimum and ends at the first index whose y is at or above the range
        // maximum.
        if (verRange != null) {
            firstVisible = Math.max(firstVisible, getIndexForDataSeriesY(verRange.getMin()));
            lastVisible = Math.min(lastVisible, getIndexForDataSeriesY(verRange.getMax()));
        }
        // A window starting past the end draws nothing. A window whose first index is after its
        // last simply makes the loops run zero times.
        if (dataSeries.getLength() <= firstVisible) {
            return DrawingResult.NORMAL;
        }

        draw(g2d, step, firstVisible, lastVisible);
        return DrawingResult.NORMAL;
    }

    protected void draw(Graphics2D g2d, int step, int firstVisible, int lastVisible) {

        // Exit early if there are no dots to be drawn.
        if (commonDotType == DotType.NONE) {
            return;
        }

        // Default and changing draw settings
        AffineTransform origo = g2d.getTransform();
        // With a common colour the colour is set once here; otherwise drawDot sets each dot's
        // colour.
        if (commonDotColor != null) {
            g2d.setColor(commonDotColor);
        }

        // Either all checked points or those given and within horizontal range:
        if (
                horRange == null || horRange
                        != null && dataSeries.getMinX() < horRange.getMin() || horRange.getMax() < dataSeries.getMaxX()) {
            // By operator precedence this checked branch runs when horRange is null, when the data
            // starts below its minimum, or when it ends above its maximum. The null short-circuit
            // keeps horRange.getMax() from being reached, and inside, a null horRange skips
            // nothing.
            for (int i = firstVisible; i <= lastVisible; i += step) {
                double x = dataSeries.getX(i);
                if (horRange != null && (
                                x < horRange.getMin() || horRange.getMax() < x)) {
                    continue;
                }
                drawDot(g2d, origo, i);
            }
        } else {
            // All points are drawn without further checks:
            for (int i = firstVisible; i <= lastVisible; i += step) {
                drawDot(g2d, origo, i);
            }
        }
    }

    protected void drawDot(Graphics2D g2d, AffineTransform origo, int index) {
        // Moves the origin to the dot so DotType.draw and the name offset work in dot-local
        // coordinates. Restoring origo at the end undoes the translate; without it, offsets would
        // pile up across dots.
        double tx = getDrawXForDataSeriesX(dataSeries.getX(index));
        double ty = getDrawYForDataSeriesY(dataSeries.getY(index));
        g2d.translate(tx, ty);

        DotType dotType = commonDotType;
        // A null common type or colour falls back to the per-index getters. A per-dot colour also
        // stays set on g2d for the dots that follow.
        if (dotType == null) {
            dotType = getDotType(index);
        }
        Color dotColor = commonDotColor;
        if (dotColor == null) {
            dotColor = getDotColor(index);
            g2d.setColor(dotColor);
        }
        String name = getName(index);
        if (name != null) {
            dotType.draw(g2d);
            g2d.drawString(name, X_LABEL_POS, Y_LABEL_POS);
        } else {
            dotType.draw(g2d);
        }
        g2d.setTransform(origo);
    }

    // Binary search for the first index whose drawn y is not below drawY
    protected int getDataSeriesYForDrawY(double drawY) {
        // Half-open search over [0, length). It returns length when every dot is drawn below
        // drawY, and 0 on an empty series.
        int low = 0, high = dataSeries.getLength();
        while (low < high) {
            int mid = (low + high) / 2;
            if (drawY < getDrawYForDataSeriesY(dataSeries.getY(mid))) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    // Binary search for the first index whose y value is not less than dataSeriesY
    protected int getIndexForDataSeriesY(double dataSeriesY) {
        // Half-open search that returns length when every y is below dataSeriesY. For example, y
        // values 1, 3, 5 with target 4 give index 2.
        int low = 0, high = dataSeries.getLength();
        while (low < high) {
            int mid = (low + high) / 2;
            if (dataSeries.getY(mid) < dataSeriesY) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    protected double getDrawXForDataSeriesX(double x) {
        // Example: originXscaleX 10 and stepSizeXscaleX 2 map x = 3 to 16.
        return originXscaleX + x * stepSizeXscaleX;
    }

    protected double getDrawYForDataSeriesY(double y) {
        // Screen y grows downward, so data y is subtracted: originYscaleY 100 and stepSizeYscaleY
        // 2 map y = 5 to 90.
        return originYscaleY - y * stepSizeYscaleY;
    }

    protected double reverseDataSeriesXForDrawX(double x) {
        // Inverse of the forward mapping: with the numbers above, x 16 maps back to 3 and y 90
        // maps back to 5.
        return (x - originXscaleX) / stepSizeXscaleX;
    }

    protected double reverseDataSeriesYForDrawY(double y) {
        return (originYscaleY - y) / stepSizeYscaleY;
    }

}
