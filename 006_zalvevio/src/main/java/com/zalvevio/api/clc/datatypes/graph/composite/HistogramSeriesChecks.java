package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to check if histograms in a composite plot fulfills constraints for certain display modes.
 */
public class HistogramSeriesChecks {

    /**
     * Any stacked histogram makes the result STACKED at once. Otherwise only the first two
     * histograms are compared. Overlap uses strict inequalities, so the domains [0, 10] and [10,
     * 20] count as disjoint.
     */
    public static HistogramType determineHistogramType(final CompositePlotAccessor plot) {
        final List<DataSeries> histogramSeries = new ArrayList<>();
        final int seriesCount = plot.getSeriesCount();
        for (int i = 0; i < seriesCount; i++) {
            final CompositePlotSeriesSetting seriesSetting = plot.getSeriesSetting(i);
            final CompositePlotType plotType = seriesSetting.getPlotType();
            if (CompositePlotType.HISTOGRAM == plotType) {
                final DataSeries ds = plot.getSeries(i);
                histogramSeries.add(ds);
                final HistogramSeriesSetting histogramSetting = (HistogramSeriesSetting) seriesSetting;
                if (histogramSetting.isStacked()) {
                    return HistogramType.STACKED;
                }
            }
        }
        // Zero or one histogram, none of them stacked. Non-histogram series never affect the
        // result.
        if (histogramSeries.size() <= 1) {
            return HistogramType.SINGLETON;
        }
        final DataSeries ds1 = histogramSeries.get(0);
        final DataSeries ds2 = histogramSeries.get(1);
        if (ds1.getMinX() < ds2.getMaxX() && ds2.getMinX() < ds1.getMaxX()) {
            return HistogramType.SAME_DOMAIN;
        }
        return HistogramType.DISJOINT_DOMAINS;
    }

    public static enum HistogramType {

        /** No histograms or only a single histogram */
        SINGLETON,
        /** Multiple histograms sharing domain */
        SAME_DOMAIN,
        /** Multiple histograms with disjoint domains */
        DISJOINT_DOMAINS,
        /** At least one of the histograms set STACKED */
        STACKED;

    }

}
