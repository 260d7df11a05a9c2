/*
 * Source of a collection of headless plot export providers.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import java.util.Collection;

public interface HeadlessPlotExportProviderRegistrant {
    Collection<HeadlessPlotExportProvider> getExportProviders();
}
