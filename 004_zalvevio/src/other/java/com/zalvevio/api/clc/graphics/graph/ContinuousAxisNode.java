/*
 * Draws a numeric plot axis: the axis line, major and minor ticks, labels on major ticks, and
 * optional light grey grid lines at major ticks. Tick positions come from a `ContinuousAxisLayout`
 * that `doLayout` recomputes from the axis length in pixels. `redraw` must run before drawing,
 * because it refreshes the layout and the axis zero position, and `findBounds` sets the width or
 * height reserved for the labels and title. Layout positions are fractions from 0 to 1 multiplied
 * by `scaleX` or `scaleY`. The vertical axis uses 1 minus the position so values grow upward. Each
 * label is painted by moving and re-texting one of two reusable string stamps.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * Node for drawing an axis in a plot.
 */
public class ContinuousAxisNode extends AxisNode {

    /**
     * Tick lengths are in pixels; minor ticks are half the length of major ticks.
     */
    private static final int MAJOR_TICK_LENGTH = 10;
    private static final int MINOR_TICK_LENGTH = 5;
    /**
     * Above this many ticks, drawing is limited to ticks near the clip area, found by binary
     * search.
     */
    private static final int BIN_SEARCH_THRESHOLD = 30;
    /**
     * One shared dashed stroke is used for every major grid line.
     */
    private static final Stroke TICK_LINE_STROKE = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
    private final PlotSettings plotSettings;
    private final ContinuousAxisLayout axisLayout;
    private final StringNode labelRubberStampX;
    private final StringNode labelRubberStampY;

    /**
     * Constructor.
     *
     * @param plot the plot to draw the axis for
     * @param horizontal true if the axis is horizontal
     * @param environment the environment
     * @param axisRange the range of the axis
     */
    public ContinuousAxisNode(
            Plot plot, boolean horizontal, AxisNodeEnvironment environment,
            AxisRange axisRange) {
        super(plot, horizontal, environment);
        plotSettings = environment.getPlotSettings();
        axisLayout = new ContinuousAxisLayout(plot, horizontal, axisRange);
        labelRubberStampX = new StringNode("", 0.5, 0, environment);
        labelRubberStampY = new StringNode("", 1, 0.5, environment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doLayout() {
        if (isHorizontal) {
            // The pixel length sets the relative tick spacing. For example, a minimum spacing of 5
            // over 500 pixels gives 0.01 of the axis length.
            axisLayout.calc(scaleX);
        } else {
            axisLayout.calc(scaleY);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void redraw(double axisZeroPos) {
        // The layout must be computed first, because `findBounds` measures label strings whose
        // format is set by the layout.
        doLayout();

        this.axisZeroPos = axisZeroPos;
        findBounds();
    }

    protected void findBounds() {
        double tickLen = MAJOR_TICK_LENGTH;

        // Ticks drawn inside the plot take no room outside it, which is why the `Math.max` with 0
        // follows below.
        if (plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            tickLen *= -1;
        }

        if (!isHorizontal) {
            double pos = 0;

            // When the axis sits at zero, it is placed `axisZeroPos` of the way across instead of
            // at the left edge.
            if (plotSettings.isVerAxisAtZero()) {
                pos += axisZeroPos;
            }

            titleNode.setScalableOffset(pos, 0.5d);

            double maxw = 0d;

            // Only major ticks carry labels, so only their widths count.
            for (int i = 0; i < axisLayout.getTickCount(); i++) {
                if (axisLayout.isMajor(i)) {
                    labelRubberStampY.setStringNoRepaint(axisLayout.getString(i));
                    maxw = Math.max(maxw, labelRubberStampY.getWidth());
                }
            }

            // The width is negative because the space lies left of the axis. For example, with
            // outside ticks, a title height of 12 and labels up to 30 wide, it is -(5 + 12 + 30 +
            // 10) = -57.
            width = -MINOR_TICK_LENGTH - titleNode.getHeight() - maxw - Math.max(tickLen, 0);
            titleNode.setOffset(width, 0);
        } else {
            double pos = 1d;

            // Pixel y grows downward, so the zero position is subtracted from the bottom edge at
            // 1.
            if (plotSettings.isHorAxisAtZero()) {
                pos -= axisZeroPos;
            }

            titleNode.setScalableOffset(.5d, pos);
            labelRubberStampX.setString("Xg"); // We can use any string with ascent and descent for correct height

            // For example, with outside ticks and a label height of 14, this is 5 + 14 + 10 = 29
            // pixels below the axis.
            height = MINOR_TICK_LENGTH + labelRubberStampX.getHeight() + Math.max(tickLen, 0);
            titleNode.setOffset(0, height);
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean buffered, DrawingLayer layer,
            double clipX1, double clipX2, double clipY1, double clipY2) {
        double majTickLen = MAJOR_TICK_LENGTH;
        double minTickLen = MINOR_TICK_LENGTH;

        // Negative lengths make the ticks point into the plot instead of away from it.
        if (plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            majTickLen *= -1;
            minTickLen *= -1;
        }

        if (!isHorizontal) {
            double pos = 0;

            if (plotSettings.isVerAxisAtZero()) {
                pos += axisZeroPos;
            }

            // Draw axis
            g.draw(new Line2D.Double(pos * scaleX, Math.max(0, clipY1), pos * scaleX, Math.min(scaleY, clipY2)));

            int start = 0;
            int end = axisLayout.getTickCount();

            // Tick pixel y falls as the index rises, so the bottom clip edge gives the first index
            // and the top edge the last. One tick before and two after are added so that partly
            // visible ticks and labels are still drawn.
            if (end - start > BIN_SEARCH_THRESHOLD) {
                start = Math.max(0, getTickIndexY(clipY2) - 1);
                end = Math.min(axisLayout.getTickCount() - 1, getTickIndexY(clipY1) + 2);
            }

            for (int i = start; i < end; i++) {
                // The position is inverted because screen y runs downward while values rise.
                double tpos = 1d - axisLayout.getPosition(i);

                if (axisLayout.isMajor(i)) {
                    if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                        // Colour and stroke are restored after the grid line so that the tick and
                        // label keep the axis style.
                        Color oldc = g.getColor();
                        Stroke oldStroke = g.getStroke();

                        // Draw major tick lines
                        g.setColor(Color.LIGHT_GRAY);
                        g.setStroke(TICK_LINE_STROKE);
                        g.draw(new Line2D.Double(Math.max(0, clipX1), tpos * scaleY, Math.min(scaleX, clipX2), tpos * scaleY));
                        g.setColor(oldc);
                        g.setStroke(oldStroke);
                    }

                    // An outside tick extends left of the axis; an inside one extends to the
                    // right.
                    g.draw(new Line2D.Double(pos * scaleX, tpos * scaleY, pos * scaleX - majTickLen, tpos * scaleY));

                    // The label is placed left of the tick, beyond any outward tick, with a gap
                    // equal to the minor tick length.
                    labelRubberStampY.setOffset(pos * scaleX - Math.max(majTickLen, 0) - MINOR_TICK_LENGTH, tpos * scaleY);
                    labelRubberStampY.setStringNoRepaint(axisLayout.getString(i));
                    // The stamp gets its own copy of the current transform.
                    labelRubberStampY.draw(g, buffered, layer, (AffineTransform) g.getTransform().clone());
                } else {
                    g.draw(new Line2D.Double(pos * scaleX, tpos * scaleY, pos * scaleX - minTickLen, tpos * scaleY));
                }
            }
        } else {
            double pos = 1d;

            if (plotSettings.isHorAxisAtZero()) {
                pos -= axisZeroPos;
            }

            // Draw axis
            g.draw(new Line2D.Double(Math.max(0, clipX1), pos * scaleY, Math.min(scaleX, clipX2), pos * scaleY));

            int start = 0;
            int end = axisLayout.getTickCount();

            if (end - start > BIN_SEARCH_THRESHOLD) {
                // Horizontal tick positions rise with the index, so the left clip edge gives the
                // start.
                start = Math.max(0, getTickIndexX(clipX1) - 1);
                end = Math.min(axisLayout.getTickCount() - 1, getTickIndexX(clipX2) + 2);
            }

            for (int i = start; i < end; i++) {
                double tpos = axisLayout.getPosition(i);

                if (axisLayout.isMajor(i)) {
                    if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                        Color oldc = g.getColor();
                        Stroke oldStroke = g.getStroke();

                        // Draw major tick lines
                        g.setColor(Color.LIGHT_GRAY);
                        g.setStroke(TICK_LINE_STROKE);
                        g.draw(new Line2D.Double(tpos * scaleX, Math.max(0, clipY1), tpos * scaleX, Math.min(scaleY, clipY2)));
                        g.setColor(oldc);
                        g.setStroke(oldStroke);
                    }

                    // An outside tick points down, below the axis.
                    g.draw(new Line2D.Double(tpos * scaleX, pos * scaleY, tpos * scaleX, pos * scaleY + majTickLen));

                    labelRubberStampX.setOffset(tpos * scaleX, pos * scaleY + Math.max(majTickLen, 0));
                    labelRubberStampX.setString(axisLayout.getString(i));
                    labelRubberStampX.draw(g, buffered, layer, (AffineTransform) g.getTransform().clone());
                } else {
                    g.draw(new Line2D.Double(tpos * scaleX, pos * scaleY, tpos * scaleX, pos * scaleY + minTickLen));
                }
            }
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Binary search for the first tick whose pixel x is at least `x`; it relies on positions
     * rising with the index. For example, with ticks at 0, 10, 20 and 30 pixels and `x` = 15, it
     * returns 2.
     */
    private int getTickIndexX(double x) {
        int start = 0;
        int end = axisLayout.getTickCount();

        while (start < end) {
            int idx = (start + end) / 2;
            double px = axisLayout.getPosition(idx) * scaleX;

            if (px < x) {
                start = idx + 1;
            } else {
                end = idx;
            }
        }

        return start;
    }

    /**
     * Binary search for the first tick whose pixel y is at most `y`, since pixel y falls as the
     * index rises. For example, with ticks at 300, 290, 280 and so on, `y` = 285 returns 2.
     */
    private int getTickIndexY(double y) {
        int start = 0;
        int end = axisLayout.getTickCount();

        while (start < end) {
            int idx = (start + end) / 2;
            double py = (1d - axisLayout.getPosition(idx)) * scaleY;

            if (py > y) {
                start = idx + 1;
            } else {
                end = idx;
            }
        }

        return start;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTickCount() {
        // These getters answer from the layout, so they reflect the last `doLayout` call.
        return axisLayout.getTickCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getZeroTickPosition() {
        return axisLayout.getZeroTickPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getUnitStepSize() {
        return axisLayout.getUnitStepSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getPosition(int index) {
        return axisLayout.getPosition(index);
    }
}
