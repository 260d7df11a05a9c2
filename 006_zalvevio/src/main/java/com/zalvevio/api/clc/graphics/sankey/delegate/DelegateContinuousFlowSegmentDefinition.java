/*
 * Wraps a continuous flow segment definition so that its start, left and right element indices are
 * rewritten through a DelegateIndicesTranslator, while all three stack indices pass through
 * unchanged. Each element getter pairs the wrapped definition's element index with the stack index
 * of the same role. Nothing is cached, so the translation is redone on every call.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;

/**
 * An {@link ContinuousFlowSegmentDefinition} instance that is backed by the continuous flow segment definition of a
 * delegate, with the element indices translated by a {@link DelegateIndicesTranslator}.
 *
 */
public class DelegateContinuousFlowSegmentDefinition implements ContinuousFlowSegmentDefinition
{

    /**
     * Handed in by the accessor that creates this wrapper; it maps indices from this side's order
     * into the delegate's order.
     */
    private final DelegateIndicesTranslator translator;

    private final ContinuousFlowSegmentDefinition definition;


    public DelegateContinuousFlowSegmentDefinition(final DelegateIndicesTranslator translator,
            final ContinuousFlowSegmentDefinition definition)
    {
        // A null definition is not rejected here; it only fails once a getter is called.
        if (translator == null)
        {
            throw new IllegalArgumentException("The mapping from element index to original element index cannot be null");
        }
        this.translator = translator;
        this.definition = definition;
    }

    @Override
    public int getStartStackIndex()
    {
        return definition.getStartStackIndex();
    }

    @Override
    public int getStartElementIndex()
    {
        return translator.getDelegateElementIndex(definition.getStartStackIndex(), definition.getStartElementIndex());
    }

    @Override
    public int getLeftStackIndex()
    {
        return definition.getLeftStackIndex();
    }

    @Override
    public int getLeftElementIndex()
    {
        return translator.getDelegateElementIndex(definition.getLeftStackIndex(), definition.getLeftElementIndex());
    }

    @Override
    public int getRightStackIndex()
    {
        return definition.getRightStackIndex();
    }

    @Override
    public int getRightElementIndex()
    {
        return translator.getDelegateElementIndex(definition.getRightStackIndex(), definition.getRightElementIndex());
    }

}
