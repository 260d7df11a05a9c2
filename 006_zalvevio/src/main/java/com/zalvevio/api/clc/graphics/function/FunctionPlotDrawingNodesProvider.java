/*
 * Builds the frame node and content node for a function plot from the environment's plot settings.
 * The frame chooses a discrete or continuous horizontal axis from the accessor's flags. The
 * content draws each series as columns when the settings request a histogram, and otherwise as
 * curves covered by a point overlay. Per-series styling comes from getSinglePlotSetting, looked up
 * by series index.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.ColumnNode;
import com.zalvevio.api.clc.graphics.graph.ContinuousAxisNode;
import com.zalvevio.api.clc.graphics.graph.CurveNode;
import com.zalvevio.api.clc.graphics.graph.DiscreteAxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.PointOverlayNode;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

public class FunctionPlotDrawingNodesProvider
    extends AbstractPlotDrawingNodesProvider<FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment> {
  /**
   * The legend line runs from x = 5 to 5 + 30 = 35.
   */
  private static final double FUNCTION_PLOT_LEGEND_LENGTH = 30;
  public static final double FUNCTION_PLOT_LEGEND_START_X = 5;
  public static final double FUNCTION_PLOT_LEGEND_END_X = FUNCTION_PLOT_LEGEND_START_X + FUNCTION_PLOT_LEGEND_LENGTH;

  public FunctionPlotDrawingNodesProvider(FunctionPlotDrawingNodesProviderEnvironment environment) {
    super(environment);
  }

  /**
   * The accessor passed in must be a FunctionPlotAccessor, or the cast throws ClassCastException.
   */
  public AbstractPlotFrameNode createFrameNode(final PlotAccessor plotAccessor) {
    final FunctionPlotSettings plotSettings = environment.getPlotSettings();
    final FunctionPlotAccessor functionPlotAccessor = (FunctionPlotAccessor) plotAccessor;
    return new AbstractPlotFrameNode(environment, plotAccessor) {
      @Override
      protected AxisNode createHorizontalAxisNode() {
        AxisNode horizontalAxisNode;
        // A histogram flag and a discrete flag both give a discrete horizontal axis. Only a plain
        // accessor gets a continuous axis.
        if (functionPlotAccessor.isHistogram()) {
          horizontalAxisNode = new DiscreteAxisNode(plotAccessor, true, FunctionPlotDrawingNodesProvider.this.environment, plotSettings.getHorRange());
        } else if (functionPlotAccessor.isDrawDiscrete()) {
          horizontalAxisNode = new DiscreteAxisNode(plotAccessor, true, FunctionPlotDrawingNodesProvider.this.environment, plotSettings.getHorRange());
        } else {
          horizontalAxisNode = new ContinuousAxisNode(plotAccessor, true, FunctionPlotDrawingNodesProvider.this.environment, plotSettings.getHorRange());
        }
        return horizontalAxisNode;
      }

      @Override
      protected AxisNode createVerticalAxisNode() {
        // The vertical axis is always continuous and uses the vertical range from the settings.
        AxisNode verticalAxisNode = new ContinuousAxisNode(plotAccessor, false, FunctionPlotDrawingNodesProvider.this.environment, plotSettings.getVerRange());
        return verticalAxisNode;
      }
    };
  }

  /**
   * Histogram mode here is read from the settings, not from the accessor flags that shape the
   * axis.
   */
  public AbstractPlotContentNode createContentNode(final AbstractPlotFrameNode frameNode, final PlotAccessor plotAccessor) {
    final FunctionPlotSettings plotSettings = environment.getPlotSettings();
    return new AbstractPlotContentNode(plotAccessor, environment, frameNode) {
      // Draws a 30-unit line centred on the origin in the series colour and stroke, unless that
      // series forces its legend hidden.
      @Override
      protected void internalDrawLegendForSeries(Graphics2D g2d, int seriesIndex) {
        SingleFunctionPlotSetting plotSetting = FunctionPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(seriesIndex);
        if (plotSetting.isForceHideLegend()) {
          return;
        }

        Line2D line = new Line2D.Double(-15, 0, 15, 0);
        g2d.setColor(plotSetting.getLineColor());
        // The previous stroke is restored afterwards, so later drawing on g2d keeps its own line
        // style.
        Stroke oldStroke = g2d.getStroke();
        Stroke stroke = plotSetting.getLineType().createStroke(plotSetting.getLineWidth());
        g2d.setStroke(stroke);
        g2d.draw(line);
        g2d.setStroke(oldStroke);
      }

      @Override
      protected ChildDrawingNode getPlot(int index) {
        if (plotSettings.isShowAsHistogram()) {
          return getColumn(index);
        }
        return getCurve(index);
      }

      // Returns no overlay for histograms. Otherwise it wraps every plot in a single
      // PointOverlayNode, so each plot must be a PointNode or the cast throws.
      @Override
      protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
        if (plotSettings.isShowAsHistogram()) {
          return null;
        }
        List<PointNode> nodes = new ArrayList<PointNode>();

        for (ChildDrawingNode node : plots) {
          nodes.add((PointNode) node);
        }
        return new PointOverlayNode(nodes, FunctionPlotDrawingNodesProvider.this.environment);
      }

      // Casts the first axis to DiscreteAxisNode, so this path only works when the horizontal axis
      // is discrete.
      private ChildDrawingNode getColumn(int index) {
        DataSeries ds;
        ds = plotAccessor.getSeries(0);
        // The column width follows the smallest distance between neighbouring ticks
        DiscreteAxisNode dan = (DiscreteAxisNode) axes[0];
        double minXDataDistance = Double.MAX_VALUE;
        for (int i = 0; i < dan.getTickCount() - 1; i++) {
          minXDataDistance = Math.min(minXDataDistance, dan.getPosition(i + 1) - dan.getPosition(i));
        }
        // With fewer than two ticks the loop never runs, so the spacing falls back to 1.
        if (minXDataDistance == Double.MAX_VALUE) {
          minXDataDistance = 1;
        }

        int seriesCount = plotAccessor.getSeriesCount();
        // One spare slot is kept beside the series. For example, ticks at 0, 10 and 25 give a
        // spacing of 10, and with 3 series each column is 10 / 4 = 2.5 wide.
        double columnWidth = minXDataDistance / (seriesCount + 1);
        ds = plotAccessor.getSeries(index);
        SingleFunctionPlotSetting plotSetting = FunctionPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(index);
        return new ColumnNode(ds, plotSettings, plotSetting, columnWidth, seriesCount, index);
      }

      // Plots one series against the shared horizontal and vertical ranges, using that series' own
      // style.
      private ChildDrawingNode getCurve(int index) {
        DataSeries ds = plotAccessor.getSeries(index);
        SingleFunctionPlotSetting plotSetting = FunctionPlotDrawingNodesProvider.this.environment.getSinglePlotSetting(index);
        AxisRange horRange = plotSettings.getHorRange();
        AxisRange verRange = plotSettings.getVerRange();

        // The name is captured once. Each point's tooltip then reads "name : formatted y".
        final String tooltips = ds.getName();

        CurveNode cn = new CurveNode(ds, horRange, verRange, plotSetting) {
          @Override
          public String getToolTip(int pointIndex) {
            return tooltips + " : " + super.getFormattedY(pointIndex);
          }
        };
        return cn;
      }
    };
  }

  /**
   * Supplies the plot-wide settings and the per-series settings that both created nodes read, and
   * also acts as the tooltip callback.
   */
  public interface FunctionPlotDrawingNodesProviderEnvironment extends AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment, ToolTipCallback {
    FunctionPlotSettings getPlotSettings();

    SingleFunctionPlotSetting getSinglePlotSetting(int seriesIndex);
  }
}
