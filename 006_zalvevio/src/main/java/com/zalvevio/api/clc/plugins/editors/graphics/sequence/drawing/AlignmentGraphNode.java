/*
 * Adapts the generic graph node to an alignment by routing every value, colour, aggregate and
 * limit query to the alignment plot provider, passing the MultiIndexer, so positions are alignment
 * columns. getValueNoNan makes the same provider call as getValue, so no NaN substitution happens
 * here. Mouse listeners built by the factory are attached at construction. The main indexer is
 * captured once, and only when the alignment has a main locator.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentPlotInfoProviderModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.Color;
import java.util.Map;

public class AlignmentGraphNode extends AbstractGraphNode
{
    private final MultiIndexer multiIndexer;
    /**
     * The same object the superclass holds, kept here with its alignment-specific type so the
     * indexer-taking methods can be called.
     */
    private final AlignmentPlotInfoProviderModel dataProvider;
    private final BasicIndexer mainIndexer;

    public AlignmentGraphNode( final PositionProvider letterPositionProvider,
                               final PositionProvider linePositionProvider,
                               final SequenceTypeCanvasRendererContext canvasRendererContext,
                               final AlignmentPlotInfoProviderModel dataProvider,
                               final MultiIndexer multiIndexer,
                               final SequentialCanvasRendererFactory canvasRendererFactory )
    {
        super( canvasRendererContext, letterPositionProvider, linePositionProvider, dataProvider );
        this.multiIndexer = multiIndexer;
        this.dataProvider = dataProvider;
        // Captured once; null whenever there is no main locator, so getMainIndexer callers must
        // check hasMainSequence first.
        this.mainIndexer = hasMainSequence() ? multiIndexer.getMainIndexer() : null;

        // Both listeners get this node, so they can reach the indexers and provider through the
        // public getters below.
        addMouseInputListener( canvasRendererFactory.createAlignmentGraphNodeMouseInputListener( this, canvasRendererContext ) );
        addMouseListener( canvasRendererFactory.createAlignmentGraphNodeMouseListener( this, canvasRendererContext ) );
    }

    @Override
    protected Color getGraphColor(final int alignPos, final int representedPositions)
    {
        return dataProvider.getGraphColor( multiIndexer, alignPos, representedPositions );
    }

    @Override
    protected float getValue(final int alignPos, final int representedPositions)
    {
        return dataProvider.getValue( multiIndexer, alignPos, representedPositions );
    }

    @Override
    protected float getValueNoNan(final int alignPos, final int representedPositions)
    {
        // Same provider call as getValue; any NaN the provider returns reaches the line plot
        // unchanged.
        return dataProvider.getValue( multiIndexer, alignPos, representedPositions );
    }

    @Override
    protected void getAggregateValuesNoNan(final int alignStart, final int alignEnd, final Map<Aggregate, Float> aggregates)
    {
        // The provider must put MINIMUM, AVERAGE and MAXIMUM into the map, because the line plot
        // reads all three without a null check.
        dataProvider.getAggregateValuesNoNan( multiIndexer, alignStart, alignEnd, aggregates );
    }

    @Override
    protected int getLength() {
        return multiIndexer.getLength();
    }

    @Override
    protected float getMinimumLimit() {
        return dataProvider.getMinimumLimit( multiIndexer );
    }

    @Override
    protected float getMaximumLimit() {
        return dataProvider.getMaximumLimit( multiIndexer );
    }

    public boolean hasMainSequence() {
        // A main sequence is present exactly when the indexer's main locator is non-null.
        return multiIndexer.getMainLocator() != null;
    }

    public BasicIndexer getMainIndexer() {
        return mainIndexer;
    }

    public MultiIndexer getMultiIndexer() {
        return multiIndexer;
    }

    public AlignmentPlotInfoProviderModel getAlignmentPlotInfoProviderModel() {
        return dataProvider;
    }
}
