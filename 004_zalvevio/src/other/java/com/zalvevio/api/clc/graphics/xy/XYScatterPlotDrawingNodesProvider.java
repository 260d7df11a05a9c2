/*
 * Builds the drawing nodes for an XY scatter plot. The frame node gets continuous horizontal and
 * vertical axes built from the ranges in the settings. The content node turns each data series
 * into a point node and merges those nodes into one overlay. Each point node draws its points, can
 * label them with the Pearson correlation of the series' x and y data, and supplies tooltips. The
 * environment provides the plot settings, the per-series settings and the tooltip callback to
 * every node.
 */
package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.MultiplePointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYScatterPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment> {

    /**
     * The environment must return scatter-specific settings so the content node can read the
     * correlation flag and the number format.
     */
    public interface XYScatterPlotDrawingNodesProviderEnvironment extends AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment, ToolTipCallback {
        @Override
        public XYScatterPlotSettings getPlotSettings();
    }

    public XYScatterPlotDrawingNodesProvider(XYScatterPlotDrawingNodesProviderEnvironment environment) {
        super(environment);
    }

    @Override
    public AbstractPlotFrameNode createFrameNode(Plot plot) {
        return new AbstractPlotFrameNode(this.environment, plot) {

            @Override
            protected AxisNode createHorizontalAxisNode() {
                // The range from the settings goes through createNonEmptyRange before the axis is
                // built, while the point nodes below use the settings' ranges directly.
                AxisRange r = XYScatterPlotDrawingNodesProvider.this.environment.getPlotSettings().getHorRange();
                AxisRange r2 = AxisRange.createNonEmptyRange(r.getMin(), r.getMax());
                return new ContinuousAxisNode(plot, true, XYScatterPlotDrawingNodesProvider.this.environment, r2);
            }

            @Override
            protected AxisNode createVerticalAxisNode() {
                AxisRange r = XYScatterPlotDrawingNodesProvider.this.environment.getPlotSettings().getVerRange();
                AxisRange r2 = AxisRange.createNonEmptyRange(r.getMin(), r.getMax());
                return new ContinuousAxisNode(plot, false, XYScatterPlotDrawingNodesProvider.this.environment, r2);
            }

        };
    }

    @Override
    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, Plot plot) {

        return new AbstractPlotContentNode(plot, this.environment, frameNode) {
            @Override
            protected ChildDrawingNode getOverlay(ChildDrawingNode[] nodes){
                List<PointNode> points = new ArrayList<PointNode>();
                for(ChildDrawingNode point : nodes)
                    points.add((PointNode)point);
                return new MultiplePointOverlayNode(points, XYScatterPlotDrawingNodesProvider.this.environment);
            }
            @Override
            protected ChildDrawingNode getPlot(int index) {
                // The plot must be an XYScatterPlot; when it has data point names, they are
                // indexed by point index and used in tooltips.
                final XYScatterPlot plot2 = (XYScatterPlot)plot;
                final DataSeries ds = plot2.getSeries(index);
                final String[] tooltips = plot2.getDataPointNames();
                final XYScatterPlotSettings plotSettings = XYScatterPlotDrawingNodesProvider.this.environment.getPlotSettings();
                final AxisRange horRange = plotSettings.getHorRange();
                final AxisRange verRange = plotSettings.getVerRange();
                final NumberFormat formatter = plotSettings.getNumberFormat();
                final SinglePlotSetting single = XYScatterPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(index);
                PointNode pn = new PointNode(ds, horRange, verRange, single, XYScatterPlotDrawingNodesProvider.this.environment) {

                    @Override
                    protected void draw(Graphics2D graphics, int width, int height, int xpos) {
                        super.draw(graphics, 1, height, xpos);
                        if(plotSettings.isDrawPearsonCorrelationLabel()){
                            // The correlation is recomputed from the whole series on every draw
                            // call.
                            double r = Distance.getPearsonCorrelation(ds.getXdata(), ds.getYdata());
                            graphics.setColor(Color.BLACK);
                            String text = "r = " + formatter.format(r);
                            // The label sits at 5% of the horizontal range past its minimum and at
                            // 95% of the vertical range; e.g. horizontal 0..100 and vertical 0..10
                            // put it at data point (5, 9.5), which is converted to pixels and
                            // floored.
                            long startX = Math.round(Math.floor(
                                    this.getDrawXForDataSeriesX(horRange.getMin() + (horRange.getMax()-horRange.getMin()) * 0.05d)));
                            long startY = Math.round(Math.floor(
                                    this.getDrawYForDataSeriesY(verRange.getMin() + 0.95d * (verRange.getMax()-verRange.getMin()))));
                            graphics.drawString(text, startX, startY);

                        }
                    }

                    @Override
                    protected int getXStep(int xpos, double xValue) {
                        return 1;
                    }
                    @Override
                    public String getToolTip(int pointIndex) {
                        // Without names the tooltip is only the formatted x and y; with names it
                        // is the point's name, then " : ", then the values.
                        return (tooltips == null ? "" : tooltips[pointIndex] + " : ") + super.getFormattedXandY(pointIndex);
                    }
                };
                return pn;
            }
        };
    }

}
