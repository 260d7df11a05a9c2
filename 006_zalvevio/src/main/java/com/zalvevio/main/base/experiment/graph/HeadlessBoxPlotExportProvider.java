/*
 * Exports box plots without a user interface. Only BoxPlot objects are supported, and each one is
 * drawn by a BoxPlotDrawingNodesProvider through a private environment. The environment creates
 * HeadlessBoxPlotSettings once per plot and takes default colours from the plot's accessor, so
 * each sub-plot index maps to one colour. The settings fix most drawing choices: median line on,
 * mean line and legend off, box width percentile 25 and whisker factor 1.5. Outlier display
 * follows the plot.
 */
package com.zalvevio.main.base.experiment.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.graphics.graph.headless.HeadlessDrawingNodesProviderEnvironment;
import com.zalvevio.base.graphics.graph.headless.HeadlessPlotExportProviderBase;
import com.zalvevio.base.graphics.graph.headless.HeadlessPlotSettings;

import java.awt.Color;

public class HeadlessBoxPlotExportProvider extends HeadlessPlotExportProviderBase {

    public HeadlessBoxPlotExportProvider() {}
    
    @Override
    public boolean supports(ClcObject object) {
        return object instanceof BoxPlot;
    }

    @Override
    protected AbstractPlotDrawingNodesProvider<?> createPlotDrawingNodesProvider(Plot plot, float fontAdjustmentRatio) {
        
    	// The cast relies on supports having admitted only BoxPlot objects; any other Plot throws
    	// a ClassCastException here.
    	HeadlessBoxPlotDrawingNodesProviderEnvironment env = new HeadlessBoxPlotDrawingNodesProviderEnvironment((BoxPlot)plot, fontAdjustmentRatio);
        
        BoxPlotDrawingNodesProvider plotDrawingNodesProvider = new BoxPlotDrawingNodesProvider(env);
        return plotDrawingNodesProvider;
        
    }

        

    private static class HeadlessBoxPlotDrawingNodesProviderEnvironment  extends HeadlessDrawingNodesProviderEnvironment implements BoxPlotDrawingNodesProvider.BoxPlotDrawingNodesProviderEnvironment {

    	private final BoxPlotSettings boxPlotSettings;
		private final Color[] colors;
		public HeadlessBoxPlotDrawingNodesProviderEnvironment(BoxPlot plot,
				float fontAdjustmentRatio) {
			super(plot, fontAdjustmentRatio);
			
			boxPlotSettings = new HeadlessBoxPlotSettings( (BoxPlot) plot );			        
			
			// The colour array is indexed by sub-plot, so it must have an entry for every index
			// that getSinglePlotSetting is asked for.
			colors = BoxPlotCommons.getDefaultColors( plot.getPlotAccessor());
		}

        public BoxPlotSettings getPlotSettings() {
            return boxPlotSettings;
        }		
        
        
        /**
         * Each call returns a new setting. The dot type is always the shared default, and only the
         * colour depends on the index.
         */
        public SinglePlotSettingWithDot getSinglePlotSetting( final int plotIndex) {

            return new SinglePlotSettingWithDot() {

                public DotType getDotType() {
                    return BoxPlotCommons.DEFAULT_DOT_TYPE;
                }

                public Color getColor() {
                    // The array is read only when getColor is called, so an index beyond the
                    // colour array fails at that point and not when the setting is created.
                    return colors[plotIndex];
                }
            };
        }
		
	}
    
    
    private static class HeadlessBoxPlotSettings extends HeadlessPlotSettings implements BoxPlotSettings {

		private final AxisRange horRange;
		private final AxisRange verRange;
		private final boolean showOutliers;

		public HeadlessBoxPlotSettings(BoxPlot plot) {
			super(plot);
	        BoxPlotAccessor plotAccessor = plot.getPlotAccessor();
	        // Both axis ranges are computed once here and kept for the life of these settings.
	        horRange = BoxPlotCommons.calculateHorizontalAxis(plotAccessor);
			
	        // With outliers shown, the vertical range is sized to include them. Without outliers,
	        // it is sized from whiskers using the same 25 and 1.5 that getBoxWidthPercentile and
	        // getWhiskersRangeFactor return. Those constants must stay in step so the axis fits
	        // the whiskers that are drawn.
	        if (plot.showOutliers()) {
	            verRange = BoxPlotCommons.calculateVerticalAxisRangeByOutliers(plotAccessor);
	        } else {
	            verRange = BoxPlotCommons.calculateVerticalAxisRangeByWhiskers(plotAccessor, 25, 1.5);
	        }
	        showOutliers = plot.showOutliers();
		}

		public AxisRange getHorRange() {
            return horRange;
		}

		public AxisRange getVerRange() {
            return verRange;			
		}

		public int getBoxWidthPercentile() {
			return 25;
		}

	    public boolean getShowMedianLine() {
	    	return true;
	    }

	    public boolean getShowMeanLine() {
	    	return false;
	    }
	    
        public double getWhiskersRangeFactor() {
            return 1.5;
        }

		public boolean getShowOutliers() {
			return showOutliers;
		}

		public boolean isShowLegend() {
	    	return false;
		}	
    }
}
