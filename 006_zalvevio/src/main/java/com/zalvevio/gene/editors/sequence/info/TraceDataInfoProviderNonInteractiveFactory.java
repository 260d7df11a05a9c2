/*
 * Supplies a TraceDataInfoProviderFactory for settings where trace graphs need no mouse handling:
 * its single factory method ignores every argument and creates no listener.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;

import javax.swing.event.MouseInputListener;

public class TraceDataInfoProviderNonInteractiveFactory implements TraceDataInfoProviderFactory {

    @Override
    public MouseInputListener createTraceDataNodeMouseInputListener(
            TraceDataNode node,
            SequenceTypeCanvasRendererContext canvasRendererContext,
            BasicSequence sequence,
            BasicIndexer indexer,
            TraceData traceData,
            QualityScores qualityScores) {
        // The result is null rather than an empty listener, so any code receiving it must cope
        // with a null value.
        return null;
    }

}
