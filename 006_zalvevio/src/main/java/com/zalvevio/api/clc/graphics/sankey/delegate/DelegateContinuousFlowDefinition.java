/*
 * Wraps a continuous flow definition so that each stack's element index is passed through a
 * DelegateIndicesTranslator, while the start and end stack indices stay as given. getElementIndex
 * asks the wrapped definition for the stack's index first and then translates it. The equality key
 * comes from a DefaultContinuousFlowDefinition holding the translated indices, built once on first
 * use and kept in the translated field.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.DefaultContinuousFlowDefinition;

import java.util.Arrays;

/**
 * An {@link ContinuousFlowDefinition} instance that is backed by the continuous flow definition of a delegate, with
 * the element indices translated by a {@link DelegateIndicesTranslator}.
 *
 */
public class DelegateContinuousFlowDefinition implements ContinuousFlowDefinition
{

    private final DelegateIndicesTranslator translator;

    private final ContinuousFlowDefinition definition;

    private ContinuousFlowDefinition translated;

    public DelegateContinuousFlowDefinition(final DelegateIndicesTranslator translator,
            final ContinuousFlowDefinition definition)
    {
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
    public int getEndStackIndex()
    {
        return definition.getEndStackIndex();
    }

    @Override
    public int getElementIndex(final int stackIndex) throws IllegalArgumentException
    {
        // The wrapped definition is queried first, so any exception it raises for the stack index
        // surfaces before translation is attempted.
        final int elementIndex = definition.getElementIndex(stackIndex);
        return translator.getDelegateElementIndex(stackIndex, elementIndex);
    }

    @Override
    public EqualityKey getEqualityKey()
    {
        return getTranslated().getEqualityKey();
    }

    private ContinuousFlowDefinition getTranslated()
    {
        if (translated == null)
        {
            final int startStackIndex = getStartStackIndex();
            final int endStackIndex = getEndStackIndex();
            final int leftStackIndex = getLeftStackIndex();
            final int rightStackIndex = getRightStackIndex();
            // One slot per stack from the left stack to the right stack inclusive; for example,
            // left 1 and right 3 give three slots, and slot 0 holds stack 1's translated index.
            final int[] elementIndices = new int[rightStackIndex-leftStackIndex+1];
            for(int stackIndex = leftStackIndex; stackIndex <= rightStackIndex; ++stackIndex)
            {
                elementIndices[stackIndex - leftStackIndex] = getElementIndex(stackIndex);
            }
            translated = new DefaultContinuousFlowDefinition(startStackIndex, endStackIndex, elementIndices);
        }
        return translated;
    }

    @Override
    public String toString()
    {
        // Shows the wrapped definition's own text followed by the translated index of every stack
        // from 0 up to the end stack.
        final int[] translated = new int[definition.getEndStackIndex()+1];
        for(int stackIndex = 0; stackIndex <= definition.getEndStackIndex(); ++stackIndex)
        {
            translated[stackIndex] = getElementIndex(stackIndex);
        }
        return definition.toString() + " -> " + Arrays.toString(translated);
    }
}
