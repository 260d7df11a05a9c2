/*
 * Contract for a provider that reports whether it handles a given object and builds headless plot
 * graphics for it from an input.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface HeadlessPlotExportProvider {
    boolean supports(ClcObject clcObject);
    HeadlessPlotExportOutput createGraphics(HeadlessPlotExportInput input);
}
