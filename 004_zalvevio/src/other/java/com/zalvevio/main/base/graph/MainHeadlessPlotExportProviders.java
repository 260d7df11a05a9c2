/*
 * Supplies the plot export providers used for headless export: each call returns a new list
 * holding a histogram provider and a box plot provider, in that order.
 */
package com.zalvevio.main.base.graph;

import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistrant;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.main.base.data.experiment.HistogramNodesProviderFactory;
import com.zalvevio.main.base.experiment.BoxPlotNodesProviderFactory;

import java.util.Arrays;
import java.util.Collection;

@ClcObfuscationExclude
public class MainHeadlessPlotExportProviders implements HeadlessPlotExportProviderRegistrant {

    @Override
    public Collection<HeadlessPlotExportProvider> getExportProviders() {
        // Arrays.asList returns a fixed-size list, so adding or removing providers from the result
        // throws; each call builds fresh factory instances.
        return Arrays.asList(
                new HistogramNodesProviderFactory(),
                new BoxPlotNodesProviderFactory()
        );
    }
}
