/*
 * Builds the drawing nodes for an XY scatter plot: a continuous-axis frame node, and a content
 * node that makes one point node for each series index it asks for and combines them into a point
 * overlay. Each point node draws every point of its series and gives each point a tooltip of its
 * name and formatted coordinates. It can also draw a Pearson correlation label near the top-left
 * of the plot. Ranges, number format and the label switch come from the environment's plot
 * settings, and dot styling comes from getSinglePlotSetting.
 */
package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.MultiplePointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Create drawing nodes for XY scatter plots
 */
public class XYScatterPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment> {

    /**
     * Narrows the environment so it yields scatter-specific settings with dot styling, and makes
     * it a tooltip callback, which the overlay node receives.
     */
    public static interface XYScatterPlotDrawingNodesProviderEnvironment extends PlotDrawingNodesProviderEnvironment, ToolTipCallback {

        /**
         * Get properties for a series
         *
         * @param index index for series
         * @return properties
         */
        @Override
        public abstract SinglePlotSettingWithDot getSinglePlotSetting(int index);

        @Override
        public abstract XYScatterPlotSettings getPlotSettings();
    }


    public XYScatterPlotDrawingNodesProvider(XYScatterPlotDrawingNodesProviderEnvironment environment) {
        super(environment);
    }

    @Override
    public AbstractPlotFrameNode createFrameNode(PlotAccessor plot) {
        return new ContinuousAxisPlotFrameNode(environment, plot);
    }

    @Override
    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, final PlotAccessor plot) {
        return new AbstractPlotContentNode(plot, environment, frameNode) {
            @Override
            protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
                List<PointNode> nodes = new ArrayList<PointNode>();
                for (ChildDrawingNode node : plots) {
                    // Each child must be a PointNode; getPlot below builds only PointNodes, so
                    // changing what it returns would make this cast fail.
                    nodes.add((PointNode) node);
                }
                return new MultiplePointOverlayNode(nodes, XYScatterPlotDrawingNodesProvider.this.environment);
            }

            @Override
            protected ChildDrawingNode getPlot(final int index) {
                // Throws ClassCastException unless the plot given to createContentNode is an XY
                // scatter plot accessor.
                final XYScatterPlotAccessor xysp = (XYScatterPlotAccessor) plot;
                final DataSeries ds = xysp.getSeries(index);
                // May be null; getToolTip then leaves out the name prefix.
                final String[] tooltips = xysp.getDataPointNames();
                final XYScatterPlotSettings plotSettings = XYScatterPlotDrawingNodesProvider.this.environment.getPlotSettings();
                AxisRange horRange = plotSettings.getHorRange();
                final AxisRange verRange = plotSettings.getVerRange();
                final NumberFormat formatter = plotSettings.getNumberFormat();
                final SinglePlotSettingWithDot plotSetting = XYScatterPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(index);
                final PointNode pn = new PointNode(ds, horRange, verRange, plotSetting) {
                    @Override
                    protected void draw(final Graphics2D g2d, final int step, final int firstVisible, final int lastVisible) {
                        // Uses a step of 1 whatever step the caller passes, so no point is
                        // skipped.
                        super.draw(g2d, 1, firstVisible, lastVisible);
                        if (plotSettings.isDrawPearsonCorrelationLabel()) {
                            // Recomputed on every repaint; values on a log-scale axis are
                            // log-transformed first, so each of them must be valid for a log plot.
                            final double pearsonCorr = XYScatterPlotCommons.computePearsonCorrelation(plot, ds);
                            g2d.setColor(Color.BLACK);
                            // The label sits at 5% of the horizontal range and 95% of the vertical
                            // range, e.g. ranges of 0 to 10 on both axes give the data point (0.5,
                            // 9.5), which is then mapped to pixels and floored.
                            g2d.drawString(
                                    "r = " + formatter.format(pearsonCorr),
                                    Math.round(Math.floor(getDrawXForDataSeriesX(this.horRange.getMin() + 0.05 * (this.horRange.getMax() - this.horRange.getMin())))),
                                    Math.round(Math.floor(getDrawYForDataSeriesY(this.verRange.getMin() + 0.95 * (this.verRange.getMax() - this.verRange.getMin()))))
                            );
                        }
                    }

                    @Override
                    protected int getXStep(final int dataSeriesLength, final double scaleX) {
                        return 1; // draw every point
                    }

                    @Override
                    public String getToolTip(final int pointIndex) {
                        // With names, the tooltip is the name, a colon, then the coordinates;
                        // pointIndex must be within the names array.
                        return (null == tooltips ? "" : tooltips[pointIndex] + " : ") + super.getFormattedXandY(pointIndex);
                    }
                };
                return pn;
            }
        };
    }
}
