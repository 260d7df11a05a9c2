/*
 * Builds the drawing nodes for function plots: a frame node that supplies the two axes, and a
 * content node that supplies one node per data series, an optional point overlay and legend
 * markers. Both are anonymous subclasses that read plot-wide settings from the environment when
 * they are created, and per-series settings by series index. The content node expects axes[0] to
 * be the horizontal axis made by the frame node. Its column branch casts that axis to
 * DiscreteAxisNode.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ColumnNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.CurveNode;
import com.zalvevio.api.clc.graphics.graph.DiscreteAxisNode;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.PointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

public class FunctionPlotDrawingNodesProvider extends AbstractPlotDrawingNodesProvider<FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment>{
    public FunctionPlotDrawingNodesProvider(final FunctionPlotDrawingNodesProviderEnvironment environment) {
        super(environment);
    }

    /**
     * The vertical axis is always continuous. Both axes take their ranges from the settings object
     * read once here, when the frame node is created.
     */
    public AbstractPlotFrameNode createFrameNode(Plot plot) {
        final FunctionPlotSettings plotSettings = environment.getPlotSettings();
        return new AbstractPlotFrameNode(environment, plot) {
            @Override
            protected AxisNode createHorizontalAxisNode() {
                AxisNode node;
                // Histogram and discrete-drawing plots both get a DiscreteAxisNode horizontally;
                // any other plot gets a continuous one.
                if(((FunctionPlot) plot).isHistogram())
                    node = new DiscreteAxisNode(plot, true, environment, plotSettings.getHorRange());
                else if (((FunctionPlot) plot).isDrawDiscrete() )
                    node = new DiscreteAxisNode(plot, true, environment, plotSettings.getHorRange());
                else
                    node = new ContinuousAxisNode(plot, true, environment, plotSettings.getHorRange());
                return node;
            }

            @Override
            protected AxisNode createVerticalAxisNode() {
                return new ContinuousAxisNode(plot, false, environment, plotSettings.getVerRange());
            }
        };
    }

    public AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode, Plot plot) {
        final FunctionPlotSettings plotSettings = environment.getPlotSettings();
        return new AbstractPlotContentNode(plot, environment, frameNode) {
            @Override
            protected ChildDrawingNode getLegendChildDrawingNode(int i) {
                // Legend marker: a horizontal segment from x=5 to x=35 at y=0. It fits in the
                // 40-unit gap that LegendContainer.layout leaves before each legend text.
                PathNode dn = new PathNode();
                dn.setCanScale(false);
                dn.moveTo(5, 0);
                dn.lineTo(35, 0);

                return dn;
            }

            @Override
            protected void redrawLegendChildDrawingNode(int i, ChildDrawingNode k) {
                PathNode dn = (PathNode) k;
                // The cast assumes the environment implements
                // FunctionPlotDrawingNodesProviderEnvironment. The stroke always uses the WIDE
                // width, whatever line width the series setting holds.
                SingleFunctionPlotSetting setting = ((FunctionPlotDrawingNodesProviderEnvironment)environment).getSinglePlotSetting(i);
                dn.setColor(setting.getLineColor());
                Stroke stroke = setting.getLineType().createStroke(LineWidth.WIDE);
                dn.setStroke(stroke);
            }

            // Columns or curves are chosen by the settings flag isShowAsHistogram, not by the
            // plot's own isHistogram used for the axis type.
            protected ChildDrawingNode getPlot(int i) {
                if (plotSettings.isShowAsHistogram())
                    return getColumn(i);
                else
                    return getCurve(i);
            }

            @Override
            protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
                // In curve mode every series node is cast to PointNode, so whatever getCurve
                // returns must be a PointNode.
                if (plotSettings.isShowAsHistogram())
                    return null;
                else{
                    List<PointNode> pointNodes = new ArrayList<PointNode>();
                    for(ChildDrawingNode plot : plots)
                        pointNodes.add((PointNode) plot);
                    return new PointOverlayNode(pointNodes, environment);
                }
            }

            // Requires the horizontal axis to be a DiscreteAxisNode. Width is the smallest gap
            // between adjacent ticks, split among the series: ticks at 0.1, 0.3 and 0.6 give gaps
            // 0.2 and 0.3, so 0.2, and with 3 series 0.2/4 = 0.05.
            private ChildDrawingNode getColumn(int i) {
                DataSeries<Double> dataSeries = (DataSeries<Double>) plot.getSeries(0);
                DiscreteAxisNode axis = (DiscreteAxisNode) axes[0];
                double columnwidth = Double.MAX_VALUE;
                for(int t=0; t<axis.getTickCount()-1; t++)
                    columnwidth = Math.min(columnwidth, axis.getPosition(t+1)-axis.getPosition(t));
                // With fewer than two ticks the loop never runs, so the width falls back to 1
                // before being divided.
                if(columnwidth == Double.MAX_VALUE)
                    columnwidth = 1;
                int seriescount = plot.getSeriesCount();
                // Dividing by count+1 rather than count leaves one column-width of space beside
                // each group.
                columnwidth = columnwidth/( seriescount + 1);

                DataSeries<Double> series = (DataSeries<Double>) plot.getSeries(i);
                SingleFunctionPlotSetting setting = ((FunctionPlotDrawingNodesProviderEnvironment)environment).getSinglePlotSetting(i);
                return new ColumnNode(series, plotSettings, setting, columnwidth, seriescount, i);
            }

            private ChildDrawingNode getCurve(int i) {
                String tooltips;
                DataSeries<Double> series = (DataSeries<Double>) plot.getSeries(i);
                SingleFunctionPlotSetting setting = ((FunctionPlotDrawingNodesProviderEnvironment) environment).getSinglePlotSetting(i);
                AxisRange horRange = plotSettings.getHorRange();
                AxisRange verRange = plotSettings.getVerRange();
                // The series name is captured when the node is built, so a rename shows in
                // tooltips only after redraw rebuilds the node.
                tooltips = series.getName();
                return new CurveNode(series, horRange, verRange, environment, setting) {
                    // Here i is the point index passed by the curve, not the series index of
                    // getCurve. The tooltip reads as "name : formatted y value".
                    public String getToolTip(int i) {
                        return tooltips + " : " + super.getFormattedY(i);
                    }
                };
            }
        };
    }

    /**
     * Environment that adds function-specific plot-wide and per-series settings to the general
     * plot environment and tooltip callback.
     */
    public interface FunctionPlotDrawingNodesProviderEnvironment extends PlotDrawingNodesProviderEnvironment, ToolTipCallback {
        FunctionPlotSettings getPlotSettings();

        SingleFunctionPlotSetting getSinglePlotSetting(int i);
    }
}
