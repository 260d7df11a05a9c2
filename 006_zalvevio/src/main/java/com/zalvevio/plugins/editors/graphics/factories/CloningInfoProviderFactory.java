package com.zalvevio.plugins.editors.graphics.factories;

import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.gene.editors.sequence.info.TraceDataNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderCanvasRendererFactory;

import javax.swing.event.MouseInputListener;

/**
 * Creates information providers for the graphics sequence editor.
 */
public interface CloningInfoProviderFactory  extends InfoProviderCanvasRendererFactory, GraphicsPrinterCanvasRendererFactory  {
    
    /**
     * The TraceDataNode is the node to which the returned MouseListener
     * should listen to mouse events in the scroll pane.
     * The BasicSequence, BasicIndexer, TraceData, QualityScores are used to extract
     * the information to display in the tooltip.
     */
    MouseInputListener createTraceDataNodeMouseInputListener(TraceDataNode traceDataNode,
            SequenceTypeCanvasRendererContext context, BasicSequence sequence, BasicIndexer indexer,
            TraceData trace, QualityScores qual);
    
}
