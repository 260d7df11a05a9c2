/*
 * Wraps an adjacent flow definition so that its two element indices are rewritten through a
 * DelegateIndicesTranslator, while both stack indices pass through unchanged. The element getters
 * translate on every call, each using the stack index on its own side. The equality key comes from
 * a DefaultAdjacentFlowDefinition built from the four translated values, so it reflects the
 * delegate's indices rather than the wrapped definition's.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.DefaultAdjacentFlowDefinition;

/**
 * An {@link AdjacentFlowDefinition} instance that is backed by the adjacent flow definition of a delegate, with the
 * element indices translated by a {@link DelegateIndicesTranslator}.
 *
 */
public class DelegateAdjacentFlowDefinition implements AdjacentFlowDefinition
{
    private final DelegateIndicesTranslator translator;

    private final AdjacentFlowDefinition definition;

    /**
     * Translated copy used for the equality key; null until getEqualityKey first runs, then reused
     * on every later call.
     */
    private AdjacentFlowDefinition translated;

    public DelegateAdjacentFlowDefinition(final DelegateIndicesTranslator translator,
            final AdjacentFlowDefinition definition)
    {
        // Only the translator is checked; a null definition is accepted here and fails with a
        // NullPointerException at the first getter call.
        if (translator == null)
        {
            throw new IllegalArgumentException("The mapping from element index to original element index cannot be null");
        }
        this.translator = translator;
        this.definition = definition;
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

    @Override
    public AdjacentFlowDefinition.EqualityKey getEqualityKey()
    {
        return getTranslated().getEqualityKey();
    }

    private AdjacentFlowDefinition getTranslated()
    {
        if (translated == null)
        {
            final int leftStackIndex = getLeftStackIndex();
            final int leftElementIndex = getLeftElementIndex();
            final int rightStackIndex = getRightStackIndex();
            final int rightElementIndex = getRightElementIndex();
            translated = new DefaultAdjacentFlowDefinition(leftStackIndex,leftElementIndex,rightStackIndex,rightElementIndex);
        }
        return translated;
    }
}
