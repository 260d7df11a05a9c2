/*
 * Supplies plot drawing providers with the settings, font and per-series styling they need when
 * rendering without a screen. The settings and font are fixed at construction. Interactive
 * callbacks such as mouse positions, tooltips and the interactive legend throw
 * UnsupportedOperationException, and subclasses for specific plot kinds override the settings or
 * the per-series lookups.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;

import java.awt.Font;
import java.awt.event.MouseEvent;

public class HeadlessDrawingNodesProviderEnvironment implements AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment, AxisNode.AxisNodeEnvironment, AbstractPlotContentNode.PlotContentNodeEnvironment, PointNode.PointNodeEnvironment, ToolTipCallback {
   private final PlotSettings plotSettings;
   private final Font font;

   public HeadlessDrawingNodesProviderEnvironment(final PlotSettings plotSettings, final float fontAdjustmentRatio) {
      this.plotSettings = plotSettings;
      // A ratio of exactly 1.0 reuses the default font, and any other value derives a scaled copy;
      // if the default size were 12, a ratio of 1.5 would give size 18.
      if (fontAdjustmentRatio == 1.0) {
         font = StringNode.DEFAULT_FONT;
      } else {
         font = StringNode.DEFAULT_FONT.deriveFont(StringNode.DEFAULT_FONT.getSize() * fontAdjustmentRatio);
      }
   }

   public HeadlessDrawingNodesProviderEnvironment(final Plot plot, final float fontAdjustmentRatio) {
      // The plot is wrapped in HeadlessPlotSettings, so plot-based exporters can use this
      // environment directly.
      this(new HeadlessPlotSettings(plot), fontAdjustmentRatio);
   }

   @Override
   public void setFontName(String fontName) {
      // Font is fixed at construction
   }

   @Override
   public PlotSettings getPlotSettings() {
      return plotSettings;
   }

   @Override
   public Font getFont() {
      return font;
   }

   @Override
   public RelativeMousePosition getMousePosition(final MouseEvent e) {
      // Headless rendering has no mouse events. The tooltip methods below likewise throw instead
      // of silently dropping the request.
      throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
   }

   @Override
   public void setToolTip(final Object source, final double x, final double y, final String text) {
      throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
   }

   @Override
   public void removeToolTip(final Object source) {
      throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
   }

   @Override
   public boolean isFunctionPlot() {
      return false;
   }

   @Override
   public SinglePlotSetting getSinglePlotSetting(final int plotIndex) {
      // Routes through the protected factory so that a subclass can change the per-series setting
      // in one place, as the MA scatter environment does with a narrower return type.
      return getSinglePlotSettingWithDot(plotIndex);
   }

   protected SinglePlotSettingWithDot getSinglePlotSettingWithDot(final int plotIndex) {
      // A new object is made for each index and on each call.
      return new HeadlessSinglePlotSettingWithDot(plotIndex);
   }

   @Override
   public InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
      throw new UnsupportedOperationException("Did not expect this to be called for non-interactive environments");
   }
}
