/*
 * Plots one value per alignment position for a single sequence. Every value, colour, aggregate and
 * limit query is passed to the SequencePlotInfoProviderModel along with this node's own
 * BasicIndexer. The length comes straight from that indexer. The constructor stores both
 * collaborators and then registers mouse listeners built by the renderer factory, which receive
 * this node and the rendering context.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequencePlotInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Color;
import java.util.Map;

public final class AlignmentSequenceGraphNode extends AbstractGraphNode {
    
    private final BasicIndexer indexer;
    
    private final SequencePlotInfoProviderModel dataProvider;
    
    /**
     * The annotation silences the warning about handing this to the factory before construction
     * ends. The fields are assigned first, so listeners that read them through the getters during
     * construction already see them set.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public AlignmentSequenceGraphNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, BasicIndexer basicIndexer, SequencePlotInfoProviderModel dataProvider, SequentialCanvasRendererFactory canvasRendererFactory) {
        // The same provider goes to the superclass and is also kept here, so both levels query one
        // data source.
        super(canvasRendererContext, letterPositionProvider, linePositionProvider, dataProvider);
        this.indexer = basicIndexer;
        this.dataProvider = dataProvider;
        
        addMouseInputListener(canvasRendererFactory.createAlignmentSequenceGraphNodeMouseInputListener(this, canvasRendererContext));
        addMouseListener(canvasRendererFactory.createAlignmentSequenceGraphNodeMouseListener(this, canvasRendererContext));
    }

    @Override
    protected Color getGraphColor(int alignPos, int representedPositions) {
        return dataProvider.getGraphColor(indexer, alignPos, representedPositions);
    }
    
    @Override
    protected float getValue(int alignPos, int representedPositions) {
        return dataProvider.getValue(indexer, alignPos, representedPositions);
    }
    
    @Override
    protected float getValueNoNan(int alignPos, int representedPositions) {
        return dataProvider.getValueNoNan(indexer, alignPos, representedPositions);
    }
    
    /**
     * The map is an output parameter that the provider fills for the alignment range from
     * alignStart to alignEnd.
     */
    @Override
    protected void getAggregateValuesNoNan(int alignStart, int alignEnd, Map<Aggregate, Float> aggregates) {
        dataProvider.getAggregateValuesNoNan(indexer, alignStart, alignEnd, aggregates);
    }

    @Override
    protected int getLength() {
        return indexer.getLength();
    }

    @Override
    protected float getMinimumLimit() {
        // The plot's lower and upper bounds are decided per indexer by the provider, so different
        // sequences can get different limits.
        return dataProvider.getMinimumLimit(indexer);
    }

    @Override
    protected float getMaximumLimit() {
        return dataProvider.getMaximumLimit(indexer);
    }

    public BasicIndexer getIndexer() {
        return indexer;
    }

    public SequencePlotInfoProviderModel getSequencePlotInfoProvider() {
        return dataProvider;
    }
    
}
