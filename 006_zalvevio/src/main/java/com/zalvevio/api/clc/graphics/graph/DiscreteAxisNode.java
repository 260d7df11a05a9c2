/*
 * Draws a vertical or horizontal discrete axis from a DiscreteAxisInput, using a
 * DiscreteAxisLayout built with the axis scale type to place ticks, labels and optional dashed
 * grid lines. The first constructor adapts a PlotAccessor into that input. Each redraw reruns the
 * layout, stores the zero position and rebuilds the children of the volatile container. It then
 * sets its own width or height so the title sits beyond the labels. The position queries forward
 * to the layout.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.LinkedList;

public class DiscreteAxisNode extends AxisNode {

    protected DiscreteAxisLayout axisLayout;
    protected final PlotSettings plotSettings;

    public DiscreteAxisNode(final PlotAccessor plotAccessor, final boolean isHorizontal, final AxisNodeEnvironment environment, final AxisRange range) {
        this(new PlotAccessorAsDiscreteAxisInput(plotAccessor, isHorizontal), isHorizontal, environment, range);
    }
    
    public DiscreteAxisNode(final DiscreteAxisInput input, final boolean isHorizontal, final AxisNodeEnvironment environment, final AxisRange range) {
        super(input, isHorizontal, environment);
        AxisScaleType scaleType = plotAxisProperties.getScaleType();
        axisLayout = new DiscreteAxisLayout(input, range, scaleType);

        plotSettings = environment.getPlotSettings();
    }

    @Override
    public void doLayout() {
        axisLayout.calc();
    }

    @Override
    public void redraw(final double axisZeroPos) {
        doLayout();

        this.axisZeroPos = axisZeroPos;
        drawAxis();
    }

    protected void drawAxis() {
        volatileChildrenContainer.removeAllChildren();
        LinkedList<StringNode> tickerStrings = new LinkedList<>();

        // Holds the dashed tick lines across the plot area
        ChildDrawingNode tickLines = new ChildDrawingNode();
        PathNode p = new PathNode();
        
        double tickLength = 10;
        // Inside ticks get a negative length so they point into the plot, and Math.max(tickLength,
        // 0) below then reserves no label space for them.
        if(plotSettings.getTickType() == PlotSettings.TickType.TICKS_INSIDE) {
            tickLength *= -1;
        }

        if (!isHorizontal) {
            // VERTICAL AXIS

            double yAxisPos = 0;
            // The vertical axis sits at the left edge, 0, unless it is configured to sit at the
            // zero position.
            if (plotSettings.isVerAxisAtZero()) {
                yAxisPos += axisZeroPos;
            }
            titleNode.setScalableOffset(yAxisPos, 0.5);

            p.moveTo(yAxisPos, 0);  // axis line
            p.lineTo(yAxisPos, 1);

            double maxLabelLength = 0.0;

            // Tick coordinates below are multiplied by scaleX and scaleY by hand, so scaling is
            // switched off for them and the tick length is not scaled. Scaling is switched back on
            // after the loop.
            p.setCanScale(false);
            for (int j = 0; j < axisLayout.getTickCount(); j++) {
                // This is flipped so that index 0 lands nearest 1, the opposite end of the
                // vertical range from 0.
                double pos = 1 - axisLayout.getPosition(j);

                // tick
                p.moveTo(yAxisPos * scaleX, pos * scaleY);
                p.lineTo(yAxisPos * scaleX - tickLength, pos * scaleY);

                StringNode sn = new StringNode(axisLayout.getString(j), 1, .5, environment);

                maxLabelLength = Math.max(maxLabelLength, sn.getWidth());

                sn.setScalableOffset(yAxisPos, pos);
                sn.setOffset(-Math.max(tickLength, 0) - 5, 0);
                tickerStrings.add(sn);

                if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                    PathNode tickLine = addTickLine(tickLines);
                    
                    tickLine.moveTo(0, pos);
                    tickLine.lineTo(1, pos);                    
                }
            }
            p.setCanScale(true);

            // The value is negative because labels extend left of the axis: labels 40 wide with
            // outside ticks give -10 - 40 - 10 = -60.
            width = -10 - maxLabelLength - Math.max(tickLength, 0);
            titleNode.setOffset(width, 0);

        } else {
            // HORIZONTAL AXIS

            double xAxisPos = 1;
            // The horizontal axis sits at the bottom, 1, unless it is moved up by the zero
            // position.
            if (plotSettings.isHorAxisAtZero()) {
                xAxisPos -= axisZeroPos;
            }
            titleNode.setScalableOffset(0.5, xAxisPos);

            p.moveTo(0, xAxisPos); // axis line
            p.lineTo(1, xAxisPos);

            p.setCanScale(false);

            double maxLabelHeight = 0.0;
            // Label only every 5th or 10th item when the ticks are too close together
            int tickSpacing = 1;
            // The loop skips ticks and grid lines as well as labels. For example, 30 items on 300
            // units have a gap of 10, which is below 15, so spacing becomes 5. Five items then
            // span 50, so spacing stays 5.
            if (10 < axisLayout.getTickCount() && (axisLayout.getPosition(1) - axisLayout.getPosition(0)) * scaleX < 15) {
                tickSpacing = 5;
                if (20 < axisLayout.getTickCount() && (axisLayout.getPosition(5) - axisLayout.getPosition(0)) * scaleX < 15) {
                    tickSpacing = 10;
                }
            }

            for (int j = 0; j < axisLayout.getTickCount(); j += tickSpacing) {
                double pos = axisLayout.getPosition(j);

                // tick
                p.moveTo(pos * scaleX, xAxisPos * scaleY);
                p.lineTo(pos * scaleX, xAxisPos * scaleY + tickLength);

                StringNode sn = new StringNode(axisLayout.getString(j), 0, 0, environment);

                sn.setScalableOffset(pos, xAxisPos);
                sn.setOffset(0, Math.max(tickLength, 0) + 2);
                sn.setRotationAngle(45);

                final double radians = Math.toRadians(45);

                // This is the vertical extent of the label box rotated by 45 degrees: width 40 and
                // height 12 give about 28.3 + 8.5 = 36.8.
                final double height = Math.sin(radians) * sn.getWidth() + Math.cos(radians) * sn.getHeight();

                maxLabelHeight = Math.max(maxLabelHeight, height);

                tickerStrings.add(sn);

                if (plotSettings.getTickLines() == PlotSettings.TickLines.MAJOR_TICKS) {
                    PathNode tickLine =  addTickLine(tickLines);
                    
                    tickLine.moveTo(pos, 1);
                    tickLine.lineTo(pos, 0);
                }
            }

            height = 5 + maxLabelHeight + Math.max(tickLength, 0);
            titleNode.setOffset(0, height);
        }
        
        // Children are added in this order: grid lines first, then the axis path, then the labels.
        volatileChildrenContainer.addChild(tickLines);        
        volatileChildrenContainer.addChild(p);
        for (Iterator<StringNode> iter = tickerStrings.iterator(); iter.hasNext();) {
            volatileChildrenContainer.addChild(iter.next());
        }
    
    }

    /**
     * Creates one light grey short-dashed path, attaches it to the given container and returns it
     * for the caller to fill with line segments.
     */
    protected PathNode addTickLine(ChildDrawingNode container) {
        Stroke tickLinesStroke = LineType.SHORT_DASH.createStroke(LineWidth.MEDIUM);
        PathNode tickLine = new PathNode();
        tickLine.setColor(Color.LIGHT_GRAY);
        tickLine.setStroke(tickLinesStroke);
        container.addChild(tickLine);
        
        return tickLine;
    }

    /**
     * This query and the following ones read values set by the last calc() run through doLayout()
     * or redraw().
     */
    @Override
    public double getZeroTickPosition() {
        return axisLayout.getZeroTickPosition();
    }

    @Override
    public double getUnitStepSize() {
        return axisLayout.getUnitStepSize();
    }

    @Override
    public double getPosition(final int idx) {
        return axisLayout.getPosition(idx);
    }

    @Override
    public int getTickCount() {
        return axisLayout.getTickCount();
    }
}
