/*
 * Hands the plot export framework two providers, one for histograms and one for box plots.
 */
package com.zalvevio.main.base.graph;

import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistrant;
import com.zalvevio.main.base.data.experiment.graph.HeadlessHistogramPlotExportProvider;
import com.zalvevio.main.base.experiment.graph.HeadlessBoxPlotExportProvider;

import java.util.Arrays;
import java.util.Collection;

public class MainHeadlessPlotExportProviders implements HeadlessPlotExportProviderRegistrant {

    public MainHeadlessPlotExportProviders() {
    }
    
    @Override
    public Collection<HeadlessPlotExportProvider> getExportProviders() {
        // Each call builds new provider instances; Arrays.asList returns a fixed-size list, so
        // callers cannot add or remove entries.
        return Arrays.asList(
                new HeadlessHistogramPlotExportProvider(),
                new HeadlessBoxPlotExportProvider());
    }
    
}
