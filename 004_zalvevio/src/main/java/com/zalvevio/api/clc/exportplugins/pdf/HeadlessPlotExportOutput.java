/*
 * Holds the array of root drawing nodes that a HeadlessPlotExportProvider returns from
 * createGraphics; the array is stored and handed back as passed, without a copy.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public class HeadlessPlotExportOutput {
    private final RootDrawingNode[] rootDrawingNodes;

    public HeadlessPlotExportOutput(RootDrawingNode[] rootDrawingNodes){
        this.rootDrawingNodes = rootDrawingNodes;
    }

    public RootDrawingNode[] getRootDrawingNodes() {
        return rootDrawingNodes;
    }
}
