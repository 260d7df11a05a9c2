/*
 * Draws a data series as a polyline on top of what PointNode draws, taking the line color, width
 * and type from a FunctionSingleSeriesSidePanelModel. redraw copies those settings into fields,
 * and draw reads them. draw lets the superclass draw first, then builds a stroke and joins every
 * s-th point from startIndex to endIndex. When a vertical range is set, drawing is clipped to the
 * axis ranges and segments lying wholly outside the vertical range are skipped.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.DrawingContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class CurveNode extends PointNode implements GraphContentInterface
{
    /**
     * Line settings copied from the side panel model on each redraw; width and type start as
     * MEDIUM and LINE until then.
     */
    private Color curveColor;
    private LineWidth curveWidth = LineWidth.MEDIUM;
    private LineType curveType = LineType.LINE;

    public CurveNode(final DataSeries dataSeries,final FunctionSingleSeriesSidePanelModel model)
    {
        super(dataSeries, null, null, model);
    }

    public CurveNode(final DataSeries dataSeries,final AxisRange hor,final AxisRange ver,final FunctionSingleSeriesSidePanelModel model)
    {
        super(dataSeries, hor, ver, model);
    }

    public CurveNode(final DataSeries dataSeries, final AxisRange hor, final AxisRange ver, final FunctionSingleSeriesSidePanelModel model, final DrawingContext dc)
    {
        super(dataSeries, hor, ver, model, dc);
    }

    @Override
    public void redraw()
    {
        // The cast requires the model given to the constructor to be a
        // FunctionSingleSeriesSidePanelModel; the fields are refreshed before super.redraw is
        // called.
        FunctionSingleSeriesSidePanelModel fm = (FunctionSingleSeriesSidePanelModel)model;
        curveColor = fm.getLineColor();
        curveWidth = fm.getLineWidth();
        curveType = fm.getLineType();
        super.redraw();
    }

    @Override
    protected void draw(Graphics2D g, int s, int startIndex, int endIndex)
    {
        // The superclass output is drawn first, so the curve lies over it.
        super.draw(g, s, startIndex, endIndex);
        final Stroke stroke = curveType.createStroke(curveWidth);
        // When createStroke gives null, no lines are drawn and only the superclass output remains.
        if (stroke != null)
        {
            g.setColor(curveColor);
            g.setStroke(stroke);
            if (verRange!=null)
            {
                // The clip rectangle spans both axis ranges in drawing coordinates: its top is the
                // Y for verRange max and its height is Y(min) minus Y(max), which is positive when
                // larger values map to smaller screen y.
                Rectangle2D r = new Rectangle2D.Double(getDrawXForDataSeriesX(horRange.getMin()), getDrawYForDataSeriesY(verRange.getMax()), getDrawXForDataSeriesX(horRange.getMax())-getDrawXForDataSeriesX(horRange.getMin()), getDrawYForDataSeriesY(verRange.getMin())-getDrawYForDataSeriesY(verRange.getMax()));
                g.clip(r);
                double startX = dataSeries.getX(startIndex);
                double startY = dataSeries.getY(startIndex);
                Line2D line = new Line2D.Double(getDrawXForDataSeriesX(startX), getDrawYForDataSeriesY(startY), 0, 0);
                // alternate which end of the line is replaced, so each segment reuses the previous point
                boolean set1 = true;
                // Visits every s-th index after startIndex through endIndex inclusive, and draws
                // nothing if startIndex+s exceeds endIndex. With startIndex 0 and s 2 the segments
                // are P0-P2, then P4-P2, then P4-P6, each sharing a point with the one before.
                for (int i=startIndex+s; i<=endIndex; i+=s)
                {
                    double x = dataSeries.getX(i);
                    double y = dataSeries.getY(i);
                    if (set1) {
                        line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y));
                    } else {
                        line.setLine(getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y), line.getX2(), line.getY2());
                    }
                    final double maxY = verRange.getMax();
                    final double minY = verRange.getMin();
                    // Screen y grows downward, so a segment is skipped only when both ends lie
                    // above the Y of verRange max or both lie below the Y of verRange min; a
                    // segment crossing the range is kept and trimmed by the clip.
                    final boolean aboveRange = line.getY1() < getDrawYForDataSeriesY(maxY) && line.getY2() < getDrawYForDataSeriesY(maxY);
                    final boolean belowRange = line.getY1() > getDrawYForDataSeriesY(minY) && line.getY2() > getDrawYForDataSeriesY(minY);
                    // A NaN coordinate at either end skips that segment, leaving a gap in the
                    // curve.
                    if (!aboveRange && !belowRange && !hasNaNs(line))
                    {
                        g.draw(line);
                    }
                    set1 =  !set1;
                }
            }
            else
            {
                // Without a vertical range there is no clip and no range test; only segments with
                // NaN ends are skipped.
                double startX = dataSeries.getX(startIndex);
                double startY = dataSeries.getY(startIndex);
                Line2D line = new Line2D.Double(getDrawXForDataSeriesX(startX), getDrawYForDataSeriesY(startY), 0, 0);
                boolean set1 = true;
                for (int i=startIndex+s; i<=endIndex; i+=s)
                {
                    double x = dataSeries.getX(i);
                    double y = dataSeries.getY(i);
                    if (set1) {
                        line.setLine(line.getX1(), line.getY1(), getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y));
                    } else {
                        line.setLine(getDrawXForDataSeriesX(x), getDrawYForDataSeriesY(y), line.getX2(), line.getY2());
                    }
                    if (!hasNaNs(line))
                    {
                        g.draw(line);
                    }
                    set1 =  !set1;
                }
            }
        }
    }

    /**
     * True when any of the four end coordinates is NaN.
     */
    private boolean hasNaNs(Line2D line)
    {
        return Double.isNaN(line.getX1()) || Double.isNaN(line.getY1()) || Double.isNaN(line.getX2()) || Double.isNaN(line.getY2());
    }

}
