/*
 * Declares the one hook through which TraceDataInfoProviderModel gets a mouse listener for each
 * TraceDataNode it builds; the model passes its factory into each node and throws
 * IllegalStateException from its getter when none was injected.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;

import javax.swing.event.MouseInputListener;

public interface TraceDataInfoProviderFactory {

    /**
     * Receives the node together with its sequence, indexer, trace data and quality scores; an
     * implementation may return null, as the non-interactive one does.
     */
    MouseInputListener createTraceDataNodeMouseInputListener(
            TraceDataNode node,
            SequenceTypeCanvasRendererContext canvasRendererContext,
            BasicSequence sequence,
            BasicIndexer indexer,
            TraceData traceData,
            QualityScores qualityScores);

}
