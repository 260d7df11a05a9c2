/*
 * Draws one data series as vertical columns above the y axis zero line, one per visible horizontal
 * index, with a dot marker at each value. redraw rebuilds RectangleNode children from the model's
 * colour, line width and line type. internalDraw paints the dots directly, with the dot type and
 * colour that redraw last read. Both read the axes and originY, so setAxes and setOrigin must be
 * called first. Several series share each index by sitting side by side, at offsets derived from
 * the series index.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class ColumnNode extends ChildDrawingNode implements GraphContentInterface
{
    private double columnWidth;
    private double offsetX;
    private FunctionPlotSidePanelModel plotModel;
    private LineWidth lineWidth = LineWidth.MEDIUM;
    private LineType lineType = LineType.LINE;
    private Color dotColor;
    private RectangleNode columnRect;
    private DataSeries dataSeries;
    private DotType dotType = DotType.NONE;
    private Color columnColor;
    private FunctionSingleSeriesSidePanelModel model;
    private double originY;
    private DiscreteAxisNode xAxis;
    private AxisNode yAxis;

    public ColumnNode(FunctionPlotSidePanelModel plotModel, DataSeries dataSeries, FunctionSingleSeriesSidePanelModel model, double xValueMaxSize,
            int noOfSeries, int seriesIndex)
    {
        this.plotModel = plotModel;
        this.dataSeries = dataSeries;
        this.model = model;
        this.columnWidth = xValueMaxSize;
        // This is the column start in units of columnWidth, relative to the index position. With 3
        // series, indices 0, 1 and 2 get -1.5, -0.5 and 0.5, so together they span -1.5 to 1.5
        // widths centred on the tick.
        this.offsetX = seriesIndex - noOfSeries / 2.0;
    }

    @Override
    public void redraw()
    {
        removeAllChildren();
        columnColor = model.getLineColor();
        dotType = model.getDotType();
        dotColor = model.getDotColor();
        lineWidth = model.getLineWidth();
        lineType = model.getLineType();

        Stroke stroke = lineType.createStroke(lineWidth);
        int lowerBound = (int) plotModel.getHorRange().getMin();
        int upperBound = (int) plotModel.getHorRange().getMax();
        // Converts half the line width from pixels to the node's unit coordinates; a width of 2 at
        // scaleY 200 gives 0.005.
        double offsetY = lineWidth.getWidth() / 2.0 / scaleY;
        // divide by 2 scaleX to make space on lefthand side of node and one on the right (when we have more series)
        double offsetX2 = lineWidth.getWidth() / 2.0 / scaleX;
        //add extra offset so the columns will not be completely on the zero line of the axis.
        double thisAxisZero = originY + yAxis.getZeroTickPosition() - offsetY;

        // Only indices inside both the horizontal range and the series are visited, and
        // xAxis.getPosition receives the index relative to the range start.
        for (int t = Math.max(lowerBound, 0), n = Math.min(upperBound + 1, dataSeries.getLength()); t < n; ++t)
        {
            double p0 = xAxis.getPosition(t - lowerBound);
            double valueY = dataSeries.getY(t);
            double drawY0 = originY - valueY * yAxis.getUnitStepSize();
            // Drawing y grows downwards, so only points whose drawn y lies above the shifted zero
            // line get a column; all others are skipped.
            if (drawY0 < thisAxisZero)
            {
                // The top edge is clamped to 0, so tall columns stop at the top of the node.
                columnRect = new RectangleNode(p0 + offsetX * columnWidth + offsetX2, p0 + (offsetX + 1) * columnWidth - offsetX2, thisAxisZero, Math.max(0, drawY0 + offsetY));
                columnRect.setFillColor(columnColor);
                columnRect.setFrameColor(columnColor);
                columnRect.setStroke(stroke);
                addChild(columnRect);
            }
        }
        repaint();
    }

    @Override
    public void setOrigin(double originX, double originY)
    {
        this.originY = originY;
    }

    @Override
    public void setAxes(AxisNode axis1, AxisNode axis2)
    {
        // The horizontal axis must be a DiscreteAxisNode, or this cast throws ClassCastException.
        xAxis = (DiscreteAxisNode) axis1;
        yAxis = axis2;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g0, boolean someFlag, DrawingLayer layer, double leftX, double rightX, double bottomY, double topY)
    {
        AffineTransform old = g0.getTransform();
        g0.setColor(dotColor);
        int lowerBound = (int) plotModel.getHorRange().getMin();
        int upperBound = (int) plotModel.getHorRange().getMax();

        for (int t = Math.max(lowerBound, 0), n = Math.min(upperBound + 1, dataSeries.getLength()); t < n; ++t)
        {
            // Dots sit at the column centre, offsetX + 0.5 widths from the index position. They
            // are converted to pixels with scaleX and scaleY, while the rectangles from redraw
            // stay in unit coordinates.
            double dataPointDrawX = (xAxis.getPosition(t - lowerBound) + (offsetX + 0.5) * columnWidth) * scaleX;
            double dataPointDrawY = (originY - dataSeries.getY(t) * yAxis.getUnitStepSize()) * scaleY;
            if (0 <= dataPointDrawY)
            {
                // The transform is restored after each dot so the translations do not add up.
                g0.translate(dataPointDrawX, dataPointDrawY);
                dotType.draw(g0);
                g0.setTransform(old);
            }
        }
        return DrawingResult.NORMAL;
    }
}
