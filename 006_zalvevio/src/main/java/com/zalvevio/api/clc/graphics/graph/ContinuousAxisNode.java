package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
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
 * Responsible for drawing its axis : line, ticks, value strings, and title.
 *
 * The axis is linear or logarithmic.
 */
public class ContinuousAxisNode extends AxisNode {

    /**
     * Length of main ticks and ticks for which a value string is shown.
     */
    public final static int MAJOR_TICK_LENGTH = 10;

    /**
     * Length of small ticks in between major ones.
     */
    public final static int MINOR_TICK_LENGTH = 5;

    /**
     * When there are more than this many ticks, then binary search is used to determine which ticks are in the view and
     * only those are drawn. Otherwise they are all drawn.
     */
    private static final int BIN_SEARCH_THRESHOLD = 30;

    /**
     * Thin line for drawing the ticks lines for the major tick positions, connecting the tick across the plot
     */
    private static final Stroke TICK_LINE_STROKE = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);

    private final PlotSettings plotSettings;

    private final ContinuousAxisLayout axisLayout;

    /**
     * Avoids creating a new StringNode for every tick when drawing all the ticks.
     */
    private final StringNode labelRubberStampX, labelRubberStampY;

    /**
     * Construct node for continuous axis.
     *
     * @param plotAccessor Access to all data belonging to the plot for which this axis is created.
     * @param isHorizontal True if the axis is horizontal, i.e. parallel with x axis.
     * @param axisNodeEnvironment Access to environment (frame etc.).
     * @param range Range for axis.
     */
    public ContinuousAxisNode(PlotAccessor plotAccessor, final boolean isHorizontal, final AxisNodeEnvironment axisNodeEnvironment, final AxisRange range) {
        // Wraps the plot accessor as the axis input, so both constructors build the layout from a
        // ContinuousAxisInput.
        this(new PlotAccessorAsContinuousAxisInput(plotAccessor, isHorizontal), isHorizontal, axisNodeEnvironment, range);
    }

    /**
     * Construct node for continuous axis, calculating size and characteristics of all ticks
     *
     * @param input Input providing the data for the axis.
     */
    public ContinuousAxisNode(final ContinuousAxisInput input, final boolean isHorizontal, final AxisNodeEnvironment axisNodeEnvironment, final AxisRange range) {
        super(input, isHorizontal, axisNodeEnvironment);

        // Read when sizing and drawing: tick direction, whether the axes sit at zero, and whether
        // grid lines are drawn.
        this.plotSettings = axisNodeEnvironment.getPlotSettings();

        // The scale type decides whether the layout places ticks linearly or logarithmically.
        final AxisScaleType scaleType = plotAxisProperties.getScaleType();
        this.axisLayout = new ContinuousAxisLayout(input, isHorizontal, range, scaleType);

        // The two stamps differ only in their anchor values. Horizontal labels use the X stamp and
        // vertical labels the Y stamp. Each stamp is reused by setting its string and offset
        // before every draw.
        labelRubberStampX = new StringNode("", 0.5, 0, axisNodeEnvironment);
        labelRubberStampY = new StringNode("", 1, 0.5, axisNodeEnvironment);
    }

    @Override
    public void doLayout() {
        // Ticks are laid out against the scale along the axis direction only: width for a
        // horizontal axis, height for a vertical one.
        if (isHorizontal) {
            axisLayout.calc(scaleX);
        } else {
            axisLayout.calc(scaleY);
        }
    }

    @Override
    public void redraw(final double axisZeroPos) {
        // The layout must be recalculated before findBounds, because findBounds measures the tick
        // strings the layout produces.
        this.doLayout();

        // Must be set before findBounds, which reads it to place the title.
        this.axisZeroPos = axisZeroPos;
        findBounds();

    }

    protected void findBounds() {

        double majorTickLength = MAJOR_TICK_LENGTH;
        // Inside ticks get a negative length. Math.max(majorTickLength, 0) then adds nothing to
        // the size, so inside ticks take no room outside the axis.
        if (this.plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            majorTickLength *= -1;
        }

        if (!this.isHorizontal) {
            double yAxisPos = 0;
            // The vertical axis sits at the zero fraction of the width instead of at the left
            // edge.
            if (this.plotSettings.isVerAxisAtZero()) {
                yAxisPos += axisZeroPos;
            }
            titleNode.setScalableOffset(yAxisPos, 0.5);

            // Only major ticks carry labels, so only their strings are measured. The widest one
            // sets the room needed.
            double maxLabelLength = 0;
            for (int j = 0; j < this.axisLayout.getTickCount(); j++) {
                if (this.axisLayout.isMajor(j)) {
                    labelRubberStampY.setStringNoRepaint(this.axisLayout.getString(j));
                    maxLabelLength = Math.max(maxLabelLength, labelRubberStampY.getWidth());
                }
            }
            // Negative because labels and title lie left of the axis. Example: title height 14,
            // widest label 30, outside ticks: -5 - 14 - 30 - 10 = -59.
            width = -MINOR_TICK_LENGTH - titleNode.getHeight() - maxLabelLength - Math.max(majorTickLength, 0);
            titleNode.setOffset(width, 0);

        } else {
            // Fraction 1 is the bottom edge. The zero fraction is subtracted because screen y
            // grows downward.
            double xAxisPos = 1;
            if (this.plotSettings.isHorAxisAtZero()) {
                xAxisPos -= axisZeroPos;
            }
            titleNode.setScalableOffset(0.5, xAxisPos);

            labelRubberStampX.setString("Xg"); // Proxy for character height. 'g' gets 'one pixel' below baseline there
            double maxLabelHeight = labelRubberStampX.getHeight();
            // Positive because labels and title lie below the axis. Example: label height 16,
            // outside ticks: 5 + 16 + 10 = 31.
            height = MINOR_TICK_LENGTH + maxLabelHeight + Math.max(majorTickLength, 0);
            titleNode.setOffset(0, height);
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {

        double majorTickLength = MAJOR_TICK_LENGTH;
        double minorTickLength = MINOR_TICK_LENGTH;
        if (this.plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            majorTickLength *= -1;
            minorTickLength *= -1;
        }

        final int tickCount = this.axisLayout.getTickCount();
        // Unless the layout forces the last tick, the loops stop one index early and leave out the
        // last tick.
        final int lastTickCountOffset = this.axisLayout.isForceLastTick() ? 0 : 1;

        int tickIndex;
        int drawTickIndex;
        int maxIndexNumber;

        if (!this.isHorizontal) {

            double yAxisPos = 0;
            if (this.plotSettings.isVerAxisAtZero()) {
                yAxisPos += axisZeroPos;
            }
            double yAxisDrawX = yAxisPos * scaleX;
            // The axis line is clipped to the visible part of the view, within 0 to scaleY.
            g.draw(new Line2D.Double(yAxisDrawX, Math.max(0, minY), yAxisDrawX, Math.min(scaleY, maxY)));

            // Positions grow with index, but draw y falls with index. So maxY, the bottom of the
            // view, gives the lowest index and minY gives the highest. The -1 and +2 margins keep
            // one tick just outside each edge, so partly visible ticks and labels are still drawn.
            if (tickCount - lastTickCountOffset > BIN_SEARCH_THRESHOLD) {
                // log (n) search for the first tick before min
                tickIndex = Math.max(0, getTickIndexY(maxY) - 1);
                // last index is the first tick after maxY
                maxIndexNumber = Math.min(tickCount - lastTickCountOffset, getTickIndexY(minY) + 2);
            } else {
                tickIndex = 0;
                maxIndexNumber = tickCount - lastTickCountOffset;
            }

            drawTickIndex = tickIndex;
            while (drawTickIndex < maxIndexNumber) {

                // Flipped because screen y grows downward. Example: position 0.25 with scaleY 400
                // gives drawY 300.
                final double pos = (1.0 - (this.axisLayout.getPosition(drawTickIndex)));
                final double drawY = pos * scaleY;

                if (this.axisLayout.isMajor(drawTickIndex)) {

                    if (this.plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {

                        // Colour and stroke are restored after the grid line, so ticks and labels
                        // keep the caller's colour and stroke.
                        Color oldColor = g.getColor();
                        Stroke oldStroke = g.getStroke();
                        g.setColor(Color.LIGHT_GRAY);
                        g.setStroke(TICK_LINE_STROKE);
                        g.draw(new Line2D.Double(Math.max(0, minX), drawY, Math.min(scaleX, maxX), drawY));
                        g.setColor(oldColor);
                        g.setStroke(oldStroke);
                    }

                    // Positive (outside) lengths draw the tick to the left of the axis; negative
                    // (inside) lengths draw it to the right.
                    g.draw(new Line2D.Double(yAxisDrawX, drawY, yAxisDrawX - majorTickLength, drawY));

                    // The label goes past the outer tick end plus a gap of MINOR_TICK_LENGTH,
                    // matching the room reserved in findBounds.
                    labelRubberStampY.setOffset(yAxisDrawX - (Math.max(majorTickLength, 0)) - MINOR_TICK_LENGTH, drawY);
                    labelRubberStampY.setStringNoRepaint(this.axisLayout.getString(drawTickIndex));
                    labelRubberStampY.draw(g, drawOutline, drawingLayer, (AffineTransform) g.getTransform().clone());

                } else {
                    // Minor ticks are drawn only where the layout marks them as shown.
                    if (this.axisLayout.isShowMinor(drawTickIndex)) {
                        g.draw(new Line2D.Double(yAxisDrawX, drawY, yAxisDrawX - minorTickLength, drawY));
                    }
                }
                drawTickIndex++;
            }

        } else {

            double xAxisPos = 1;
            if (this.plotSettings.isHorAxisAtZero()) {
                xAxisPos -= axisZeroPos;
            }
            // Fraction 0 maps to draw y 0 (top). With the axis at zero, a zero fraction of 0.25
            // and scaleY 400 give 300.
            double xAxisDrawY = xAxisPos * scaleY;
            g.draw(new Line2D.Double(Math.max(0, minX), xAxisDrawY, Math.min(scaleX, maxX), xAxisDrawY));

            // Zoomed in axis with more than this number of full or minor ticks
            if (tickCount > BIN_SEARCH_THRESHOLD) {
                // log (n) search for the first tick before min
                tickIndex = Math.max(0, getTickIndexX(minX) - 1);
                // last index is the first tick after maxX
                maxIndexNumber = Math.min(tickCount - lastTickCountOffset, getTickIndexX(maxX) + 2);
            } else {
                tickIndex = 0;
                maxIndexNumber = tickCount;
            }

            drawTickIndex = tickIndex;
            while (drawTickIndex < maxIndexNumber) {

                final double pos = this.axisLayout.getPosition(drawTickIndex);
                final double drawX = pos * scaleX;

                if (this.axisLayout.isMajor(drawTickIndex)) {

                    // grid lines
                    if (this.plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {

                        Color oldColor = g.getColor();
                        Stroke oldStroke = g.getStroke();
                        g.setColor(Color.LIGHT_GRAY);
                        g.setStroke(TICK_LINE_STROKE);
                        g.draw(new Line2D.Double(drawX, Math.max(0, minY), drawX, Math.min(scaleY, maxY)));
                        g.setColor(oldColor);
                        g.setStroke(oldStroke);
                    }

                    //ticks
                    g.draw(new Line2D.Double(drawX, xAxisDrawY, drawX, xAxisDrawY + majorTickLength));

                    // The label goes just past the outer tick end, or on the axis for inside
                    // ticks. This matches the height reserved in findBounds.
                    labelRubberStampX.setOffset(drawX, xAxisDrawY + (Math.max(majorTickLength, 0)));
                    labelRubberStampX.setString(this.axisLayout.getString(drawTickIndex));
                    labelRubberStampX.draw(g, drawOutline, drawingLayer, (AffineTransform) g.getTransform().clone());

                } else {
                    if (this.axisLayout.isShowMinor(drawTickIndex)) {
                        g.draw(new Line2D.Double(drawX, xAxisDrawY, drawX, xAxisDrawY + minorTickLength));
                    }
                }
                drawTickIndex++;
            }
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Find index for first x tick after the given position. This is the first tick that should be drawn.
     */
    private int getTickIndexX(final double x) {
        // A lower-bound search. It requires tick positions to be ascending by index. It returns
        // the first index whose draw x is at least x, or the tick count if every tick lies before
        // x.
        int start = 0;
        int end = this.axisLayout.getTickCount();

        while (start < end) {
            int mid = (start + end) / 2;
            if (this.axisLayout.getPosition(mid) * scaleX < x) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        return start;
    }

    /**
     * Find index for first y tick after the given position. This is the next that should be drawn.
     */
    private int getTickIndexY(final double y) {
        // Same search with the flipped y mapping. It returns the first index whose draw y is at
        // most y, or the tick count if none is.
        int start = 0;
        int end = this.axisLayout.getTickCount();

        while (start < end) {
            int mid = (start + end) / 2;
            if ((1 - this.axisLayout.getPosition(mid)) * scaleY > y) {
                start = mid + 1;
            } else {
                end = mid;
            }
        }
        return start;
    }


    @Override
    public int getTickCount() {
        return axisLayout.getTickCount();
    }

    @Override
    public double getZeroTickPosition() {
        return this.axisLayout.getZeroTickPosition();
    }

    @Override
    public double getUnitStepSize() {
        return this.axisLayout.getUnitStepSize();
    }

    @Override
    public double getPosition(final int tickIndex) {
        return this.axisLayout.getPosition(tickIndex);
    }

    public AxisRange getActualRange() {
        return this.axisLayout.getActualRange();
    }

    @Override
    public void setScale(final double scaleX, final double scaleY) {
        super.setScale(scaleX, scaleY);
    }

    public ContinuousAxisLayout getAxisLayout() {
        return axisLayout;
    }
}
