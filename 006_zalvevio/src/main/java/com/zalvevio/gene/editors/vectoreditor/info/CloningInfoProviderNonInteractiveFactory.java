/*
 * Supplies a CloningInfoProviderFactory for non-interactive use. Every factory method returns null
 * whatever arguments it receives, so no mouse listener, restriction-site listener or SVG print
 * decorator is ever built. It can be passed wherever such a factory is required, for example to
 * the SequenceDetailInfoProviderModel constructor, which hands its factory to each
 * SequenceDetailNode it creates.
 */
package com.zalvevio.gene.editors.vectoreditor.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.print.fo.GraphicsPrinterSvgDecorator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.gene.editors.sequence.info.TraceDataNode;
import com.zalvevio.plugins.editors.graphics.factories.CloningInfoProviderFactory;
import com.zalvevio.plugins.editors.graphics.sequence.info.CircularRestrictionSiteNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.RestrictionSiteListener;
import com.zalvevio.plugins.editors.graphics.sequence.info.RestrictionSiteMouseInputListener;
import com.zalvevio.plugins.editors.graphics.sequence.info.RestrictionSiteNode;

import javax.swing.event.MouseInputListener;

public class CloningInfoProviderNonInteractiveFactory implements CloningInfoProviderFactory
{
    /**
     * The node, context, sequence and listener are ignored, and the enableSelection flag has no
     * effect here.
     */
    @Override
    public RestrictionSiteMouseInputListener createSequenceRestrictionSiteNodeMouseInputListener(final RestrictionSiteNode node,
            final SequenceTypeCanvasRendererContext canvasRendererContext, final Sequence sequence, final RestrictionSiteListener siteListener,
            final boolean enableSelection)
    {
        return null;
    }

    /**
     * Same as the linear case: circular restriction-site nodes get no mouse listener.
     */
    @Override
    public MouseInputListener createCircularRestrictionSiteNodeMouseInputListener(final CircularRestrictionSiteNode node,
            final SequenceTypeCanvasRendererContext canvasRendererContext, final Sequence sequence, final RestrictionSiteListener siteListener,
            final boolean enableSelection)
    {
        return null;
    }

    /**
     * No site listener is created, so nothing is connected to the restriction-site info model.
     */
    @Override
    public RestrictionSiteListener createRestrictionSiteNodeSiteListener(final SequenceTypeCanvasRendererContext canvasRendererContext,
            final RestrictionSiteInfoProviderModel infoProviderModel)
    {
        return null;
    }

    /**
     * Returns null instead of a decorator for SVG printing.
     */
    @Override
    public GraphicsPrinterSvgDecorator createGraphicsPrinterSvgDecorator()
    {
        return null;
    }

    /**
     * The trace data, quality scores and indexer are not read, and no listener is created for the
     * trace node.
     */
    @Override
    public MouseInputListener createTraceDataNodeMouseInputListener(final TraceDataNode node,
            final SequenceTypeCanvasRendererContext canvasRendererContext, final BasicSequence sequence, final BasicIndexer indexer, final TraceData traceData,
            final QualityScores qualityScores)
    {
        return null;
    }
}
