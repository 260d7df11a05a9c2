/*
 * Translates element indices through a per-stack table whose entry at a new index holds the
 * original index, and back through an inverse table built on the first getInverseElementIndex
 * call. The table passed to the constructor is stored as given and read directly by
 * getDelegateElementIndex, which throws an ArrayIndexOutOfBoundsException for stack or element
 * indices outside it.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

import java.util.Arrays;

/**
 * A {@link DelegateIndicesTranslator} that translates element indexes in the (new) order of each stack to the
 * (original) order, and back.
 *
 */
public class ReorderElementsIndicesTranslator implements DelegateIndicesTranslator
{

    private final int[][] perStackElementIndexToOriginalIndex;

    /**
     * Null until ensureInverseComputed runs; afterwards reused for every inverse lookup.
     */
    private int[][] perStackOriginalIndexToElementIndex;

    public ReorderElementsIndicesTranslator(final int[][] perStackElementIndexToOriginalIndex)
    {
        this.perStackElementIndexToOriginalIndex = perStackElementIndexToOriginalIndex;
    }

    @Override
    public int getDelegateElementIndex(int stackIndex, int elementIndex)
    {
        return perStackElementIndexToOriginalIndex[stackIndex][elementIndex];
    }

    @Override
    public int getInverseElementIndex(int stackIndex, int delegateElementIndex)
    {
        ensureInverseComputed();
        final int[] originalIndexToElementIndex = perStackOriginalIndexToElementIndex[stackIndex];
        // Original indices past the end of this stack's inverse table have no new index.
        if (delegateElementIndex < originalIndexToElementIndex.length)
        {
            return originalIndexToElementIndex[delegateElementIndex];
        }
        else
        {
            return DelegateIndicesTranslator.NO_INVERSE_ELEMENT_INDEX;
        }
    }

    private void ensureInverseComputed()
    {
        if (perStackOriginalIndexToElementIndex == null)
        {
            final int[][] result = new int[perStackElementIndexToOriginalIndex.length][];
            for(int stackIndex = 0; stackIndex < perStackElementIndexToOriginalIndex.length; ++stackIndex)
            {
                // Starting at -1 gives an empty inverse table for a stack with no elements.
                int maxElementIndex = -1;
                final int[] elementIndexToOriginalIndex = perStackElementIndexToOriginalIndex[stackIndex];
                for(int originalElementIndex : elementIndexToOriginalIndex)
                {
                    maxElementIndex = Math.max(maxElementIndex, originalElementIndex);

                }
                final int[] originalIndexToElementIndex = new int[maxElementIndex+1];
                Arrays.fill(originalIndexToElementIndex, DelegateIndicesTranslator.NO_INVERSE_ELEMENT_INDEX);
                for(int elementIndex = 0; elementIndex < elementIndexToOriginalIndex.length; ++elementIndex)
                {
                    // Example: row {2, 0} yields inverse {1, -1, 0}, so original 1 has no new
                    // index; if an original index repeats, the last element index written wins.
                    originalIndexToElementIndex[elementIndexToOriginalIndex[elementIndex]] = elementIndex;
                }
                result[stackIndex] = originalIndexToElementIndex;
            }
            perStackOriginalIndexToElementIndex = result;
        }
    }


}
