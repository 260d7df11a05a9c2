/*
 * Converts a stack's element index into the delegate's index for that stack, and back again.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

public interface DelegateIndicesTranslator
{
    public static final int NO_INVERSE_ELEMENT_INDEX = -1;

    public int getDelegateElementIndex(final int stackIndex, final int elementIndex);

    public int getInverseElementIndex(final int stackIndex, final int delegateElementIndex);
}
