/*
 * Shares the export path for plot types that draw from a PlotAccessor. createGraphics casts the
 * input to Plot and asks the subclass for a drawing provider. It then feeds that provider the
 * plot's accessor and wraps the resulting root nodes as the export output.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotDrawingNodesProvider;

public abstract class HeadlessPlotExportProviderBase implements HeadlessPlotExportProvider {
   protected abstract PlotDrawingNodesProvider createPlotDrawingNodesProvider(final Plot plot, final float fontAdjustmentRatio);

   @Override
   public HeadlessPlotExportOutput createGraphics(final HeadlessPlotExportInput input) {
      // An input object that is not a Plot fails here with ClassCastException; the supports checks
      // in the subclasses limit which objects are expected.
      final Plot plot = (Plot) input.getObject();
      final PlotDrawingNodesProvider nodesProvider = createPlotDrawingNodesProvider(plot, input.getFontAdjustmentRatio());
      final PlotAccessor plotAccessor = plot.getPlotAccessor();
      final RootDrawingNode[] graphics = nodesProvider.getGraphics(plotAccessor);
      return new HeadlessPlotExportOutput(graphics);
   }
}
