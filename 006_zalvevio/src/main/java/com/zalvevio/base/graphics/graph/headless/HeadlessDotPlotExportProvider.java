/*
 * Exports dot plots without a screen, using fixed default styling instead of anything stored on
 * the plot. createGraphics reads the plot's dot-plot accessor and builds one settings object that
 * serves both as the general plot settings and as the dot-plot setting. It wraps that object in an
 * environment and lets the shared dot-plot provider produce the root drawing nodes. Unlike the
 * other headless exporters, it does not use the plot-accessor base class; it draws from a
 * DotPlotAccessor instead.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotCommons;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotSetting;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.PlotCommons;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;

import java.awt.Color;

public class HeadlessDotPlotExportProvider implements HeadlessPlotExportProvider {
   @Override
   public boolean supports(final ClcObject object) {
      return object instanceof DotPlot;
   }

   @Override
   public HeadlessPlotExportOutput createGraphics(final HeadlessPlotExportInput input) {
      // The cast matches supports, which accepts only DotPlot.
      final DotPlot plot = (DotPlot) input.getObject();
      final DotPlotAccessor dpAccessor = plot.getDotPlotAccessor();

      // The settings are made anew for each export and never read from the plot, so every dot plot
      // is exported with the same frame, gradient and axis choices.
      final HeadlessDotPlotSettings dotPlotSettings = new HeadlessDotPlotSettings();

      final HeadlessDotPlotDrawingNodesProviderEnvironment environment = new HeadlessDotPlotDrawingNodesProviderEnvironment(input.getApplicationContext(), dotPlotSettings, input.getFontAdjustmentRatio());
      final DotPlotDrawingNodesProvider nodesProvider = new DotPlotDrawingNodesProvider(environment);

      final RootDrawingNode[] rootDrawingNodes = nodesProvider.getGraphics(dpAccessor);
      return new HeadlessPlotExportOutput(rootDrawingNodes);
   }

   private static class HeadlessDotPlotDrawingNodesProviderEnvironment extends HeadlessDrawingNodesProviderEnvironment implements DotPlotDrawingNodesProvider.DotPlotDrawingNodesProviderEnvironment {
      private final HeadlessDotPlotSettings dotPlotSettings;

      public HeadlessDotPlotDrawingNodesProviderEnvironment(final ApplicationContext applicationContext, final HeadlessDotPlotSettings dotPlotSettings, final float fontAdjustmentRatio) {
         // The same object goes to super as PlotSettings and is kept here as DotPlotSetting, so
         // the two views cannot disagree.
         super(dotPlotSettings, fontAdjustmentRatio);
         this.dotPlotSettings = dotPlotSettings;
      }

      @Override
      public DotPlotSetting getDotPlotSetting() {
         return dotPlotSettings;
      }

      @Override
      public boolean hasMultipleViewBounds() {
         return false;
      }
   }

   private static class HeadlessDotPlotSettings implements PlotSettings, DotPlotSetting {
      private final ColorGradientModel colorGradientModel;

      public HeadlessDotPlotSettings() {
         // The model starts from the shared dot-plot gradients, and its start and end are
         // exchanged just below.
         colorGradientModel = ColorGradientModel.begin().gradients(DotPlotCommons.GRADIENTS).finish();

         // Swap start and end of the gradient
         final float tmpEnd = colorGradientModel.getEnd();
         colorGradientModel.setEnd(colorGradientModel.getStart());
         colorGradientModel.setStart(tmpEnd);
      }

      @Override
      public void cleanup() {
         // Nothing to clean up
      }

      @Override
      public boolean hasFrame() {
         return true;
      }

      @Override
      public int getLegendPosition() {
         // The position -1 is paired with isShowLegend returning false, so no legend placement is
         // requested.
         return -1;
      }

      @Override
      public boolean isShowLegend() {
         return false;
      }

      @Override
      public TickType getTickType() {
         return PlotCommons.DEFAULT_TICK_TYPE;
      }

      @Override
      public TickLines getTickLines() {
         return PlotCommons.DEFAULT_TICK_LINES_PDF;
      }

      @Override
      public boolean isHorAxisAtZero() {
         return false;
      }

      @Override
      public boolean isVerAxisAtZero() {
         return false;
      }

      @Override
      public LineType getLineType() {
         return LineType.LINE;
      }

      @Override
      public Color getLineColor() {
         return Color.BLACK;
      }

      @Override
      public boolean isDrawXEqualsYLine() {
         return false;
      }

      @Override
      public boolean isDrawXEqualsZeroLine() {
         return false;
      }

      @Override
      public boolean isDrawYEqualsZeroLine() {
         return false;
      }

      @Override
      public LineWidth getLineWidth() {
         return LineWidth.MEDIUM;
      }

      @Override
      public ColorGradientModel getColorGradientModel() {
         return colorGradientModel;
      }

      @Override
      public AxisRange getHorRange() {
         // Axis ranges are not supplied for dot plots; any call fails with
         // UnsupportedOperationException instead of returning a range.
         throw new UnsupportedOperationException("Did not expect this to be called for dotplots");
      }

      @Override
      public AxisRange getVerRange() {
         throw new UnsupportedOperationException("Did not expect this to be called for dotplots");
      }

      @Override
      public void setColorGradientStart(final float start) {
         // No-op
      }

      @Override
      public void setColorGradientEnd(float end) {
         // No-op
      }
   }
}
