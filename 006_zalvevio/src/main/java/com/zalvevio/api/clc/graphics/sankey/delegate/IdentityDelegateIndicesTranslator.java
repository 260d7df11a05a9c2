/*
 * Leaves every element index unchanged in both directions; DelegatingSankeyPlotAccessor compares
 * against IDENTITY_INSTANCE by reference to skip all wrapping and buffering.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

public final class IdentityDelegateIndicesTranslator implements DelegateIndicesTranslator
{
    public static final DelegateIndicesTranslator IDENTITY_INSTANCE = new IdentityDelegateIndicesTranslator();

    @Override
    public int getDelegateElementIndex(final int stackIndex, final int elementIndex)
    {
        return elementIndex;
    }

    @Override
    public int getInverseElementIndex(final int stackIndex, final int delegateElementIndex)
    {
        return delegateElementIndex;
    }
}
