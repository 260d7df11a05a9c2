/*
 * Exports histogram plots without a user interface. supports admits only Histogram objects.
 * createPlotDrawingNodesProvider wraps each plot and its font ratio in a private environment and
 * gives that environment to a HistogramPlotDrawingNodesProvider. The environment keeps the
 * headless base behaviour and adds the single-plot setting that the histogram provider needs for
 * its bars.
 */
package com.zalvevio.main.base.data.experiment.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.graphics.graph.headless.HeadlessDrawingNodesProviderEnvironment;
import com.zalvevio.base.graphics.graph.headless.HeadlessPlotExportProviderBase;

public class HeadlessHistogramPlotExportProvider extends HeadlessPlotExportProviderBase {

	public HeadlessHistogramPlotExportProvider() {
        super();
    }
    
    @Override
    public boolean supports(ClcObject object) {
        return object instanceof Histogram;
    }

    @Override
    protected AbstractPlotDrawingNodesProvider<?> createPlotDrawingNodesProvider(Plot plot, float fontAdjustmentRatio) {
        
    	// The environment is built for each call, so every exported plot gets its own settings
    	// derived from that plot and ratio.
    	HeadlessHistogramDrawingNodesProviderEnvironment env = new HeadlessHistogramDrawingNodesProviderEnvironment(plot, fontAdjustmentRatio);
        
        HistogramPlotDrawingNodesProvider plotDrawingNodesProvider = new HistogramPlotDrawingNodesProvider(env);
        return plotDrawingNodesProvider;
        
    }

        

    private static class HeadlessHistogramDrawingNodesProviderEnvironment  extends HeadlessDrawingNodesProviderEnvironment implements HistogramPlotDrawingNodesProvider.HistogramPlotDrawingNodesProviderEnvironment {

		public HeadlessHistogramDrawingNodesProviderEnvironment(Plot plot,
				float fontAdjustmentRatio) {
			super(plot, fontAdjustmentRatio);
		}

		/**
		 * Meets the histogram environment interface by delegating to the inherited
		 * getSinglePlotSettingWithDot with the same index. The histogram provider always asks for
		 * index 0, so all bars get that setting.
		 */
		public SinglePlotSettingWithDot getSinglePlotSetting(int imageIndex) {
			return getSinglePlotSettingWithDot(imageIndex);
		}
		
	}
}
