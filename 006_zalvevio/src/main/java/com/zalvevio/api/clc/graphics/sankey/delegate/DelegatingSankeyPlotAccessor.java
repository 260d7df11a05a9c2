/*
 * Forwards every SankeyPlotAccessor call to a delegate supplied by a subclass, rewriting element
 * indices on the way when the subclass supplies a translator other than the shared identity
 * instance. Calls that carry flow definitions wrap them in the Delegate*Definition classes, so the
 * delegate reads its own element indices while stack indices stay the same. The
 * neighbour-iteration methods translate the queried index forward, map each neighbour the delegate
 * reports back through the inverse, drop those with no inverse, and sort them before feeding the
 * caller's consumer. Stacks, sizes, flow type, state, element details, availability and read locks
 * pass straight through.
 */
package com.zalvevio.api.clc.graphics.sankey.delegate;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlow;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElementIndexConsumer;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowType;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class DelegatingSankeyPlotAccessor implements SankeyPlotAccessor
{
    /**
     * Looked up again by every forwarded call; nothing here caches the result.
     */
    protected abstract SankeyPlotAccessor getDelegate();

    @Override
    public List<? extends SankeyPlotStack> getStacks()
    {
        return getDelegate().getStacks();
    }

    @Override
    public double getSizeOfElement(SankeyPlotElement element)
    {
        // The element is passed as given; only indices inside flow definitions and the neighbour
        // queries are translated.
        return getDelegate().getSizeOfElement(element);
    }

    @Override
    public SankeyPlotFlowType getFlowType()
    {
        return getDelegate().getFlowType();
    }

    @Override
    public double getContinuousFlow(ContinuousFlowDefinition flowDefinition)
            throws IllegalArgumentException, UnsupportedOperationException
    {
        // With the identity translator the definition reaches the delegate as is; otherwise the
        // delegate receives a wrapper.
        final ContinuousFlowDefinition forDelegate = getContinuousFlowDefinitionForDelegate(flowDefinition);
        return getDelegate().getContinuousFlow(forDelegate);
    }

    @Override
    public AdjacentFlow getAdjacentFlow(AdjacentFlowDefinition flowDefinition)
            throws IllegalArgumentException, UnsupportedOperationException
    {
        final AdjacentFlowDefinition forDelegate = getAdjacentFlowDefinitionForDelegate(flowDefinition);
        return getDelegate().getAdjacentFlow(forDelegate);
    }

    @Override
    public boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex)
    {
        // No identity shortcut is needed here, since the identity translator hands back the same
        // element indices; stack indices are never translated.
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        final int delegateLeftElementIndex = translator.getDelegateElementIndex(leftStackIndex, leftElementIndex);
        final int delegateRightElementIndex = translator.getDelegateElementIndex(rightStackIndex, rightElementIndex);
        return getDelegate().hasPossiblyFlowAt(leftStackIndex, delegateLeftElementIndex, rightStackIndex, delegateRightElementIndex);
    }

    @Override
    public void forEachPreviousElementWithPossibleFlowTo(final int stackIndex, final int elementIndex, final SankeyPlotElementIndexConsumer prevElementIndexConsumer)
    {
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        // Compared by reference, so a different translator object that also maps every index to
        // itself still takes the collecting path below.
        if (translator != IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE)
        {
            final int delegateElementIndex = translator.getDelegateElementIndex(stackIndex, elementIndex);
            // Results are buffered because the inverse mapping can change their relative order;
            // they are sorted before any reach the consumer.
            final List<Integer> prevElementIndices = new ArrayList<>();
            getDelegate().forEachPreviousElementWithPossibleFlowTo(stackIndex, delegateElementIndex, delegatePrevElementIndex -> {
                // Neighbours lie in the previous stack, so that stack's inverse table is used;
                // delegate elements outside the reordering map to NO_INVERSE_ELEMENT_INDEX and are
                // skipped. Example: if the delegate reports 0 and 2 and the inverse maps them to 3
                // and 1, the consumer receives 1 then 3.
                final int prevElementIndex = translator.getInverseElementIndex(stackIndex-1, delegatePrevElementIndex);
                if (DelegateIndicesTranslator.NO_INVERSE_ELEMENT_INDEX != prevElementIndex)
                {
                    prevElementIndices.add(prevElementIndex);
                }
            });
            // An empty list means the consumer is never called.
            if (prevElementIndices.size() > 0)
            {
                Collections.sort(prevElementIndices);
                for(int prevElementIndex : prevElementIndices)
                {
                    prevElementIndexConsumer.accept(prevElementIndex);
                }
            }
        }
        else
        {
            // The consumer goes straight to the delegate, so indices arrive in whatever order the
            // delegate emits them.
            getDelegate().forEachPreviousElementWithPossibleFlowTo(stackIndex, elementIndex, prevElementIndexConsumer);
        }
    }

    @Override
    public void forEachNextElementWithPossibleFlowFrom(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer nextElementIndexConsumer)
    {
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        if (translator != IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE)
        {
            final int delegateElementIndex = translator.getDelegateElementIndex(stackIndex, elementIndex);
            final List<Integer> nextElementIndices = new ArrayList<>();
            getDelegate().forEachNextElementWithPossibleFlowFrom(stackIndex, delegateElementIndex, delegateNextElementIndex -> {
                // Next elements lie in the following stack, hence stackIndex+1 for the inverse
                // lookup.
                final int nextElementIndex = translator.getInverseElementIndex(stackIndex+1, delegateNextElementIndex);
                if (DelegateIndicesTranslator.NO_INVERSE_ELEMENT_INDEX != nextElementIndex)
                {
                    nextElementIndices.add(nextElementIndex);
                }
            });
            // Sorted ascending in this accessor's indices, as in the previous-element case.
            if (nextElementIndices.size() > 0)
            {
                Collections.sort(nextElementIndices);
                for(int nextElementIndex : nextElementIndices)
                {
                    nextElementIndexConsumer.accept(nextElementIndex);
                }
            }
        }
        else
        {
            getDelegate().forEachNextElementWithPossibleFlowFrom(stackIndex, elementIndex, nextElementIndexConsumer);
        }
    }

    @Override
    public SankeyPlotUpToDateState getUpToDateState()
    {
        return getDelegate().getUpToDateState();
    }

    @Override
    public boolean isUpToDate(SankeyPlotUpToDateState upToDateState)
    {
        return getDelegate().isUpToDate(upToDateState);
    }

    @Override
    public boolean isAvailable()
    {
        return getDelegate().isAvailable();
    }

    @Override
    public String getUnavailableMessage()
    {
        return getDelegate().getUnavailableMessage();
    }

    @Override
    public boolean isDetailsForElementsSupported()
    {
        return getDelegate().isDetailsForElementsSupported();
    }

    @Override
    public String getDetailsForElement(SankeyPlotElement element)
    {
        return getDelegate().getDetailsForElement(element);
    }

    @Override
    public String getDetailsForElements(Collection<? extends SankeyPlotElement> elements)
    {
        return getDelegate().getDetailsForElements(elements);
    }

    @Override
    public boolean isDetailsForFlowsSupported()
    {
        return getDelegate().isDetailsForFlowsSupported();
    }

    @Override
    public String getDetailsForContinuousFlow(ContinuousFlowSegmentDefinition flowDefinition)
    {
        // Wrapped the same way as for flow values, so details are looked up with the delegate's
        // element indices.
        final ContinuousFlowSegmentDefinition forDelegate = getContinuousFlowSegmentDefinitionForDelegate(flowDefinition);
        return getDelegate().getDetailsForContinuousFlow(forDelegate);
    }

    @Override
    public String getDetailsForContinuousFlows(Collection<? extends ContinuousFlowSegmentDefinition> flowDefinitions)
    {
        // Each definition is wrapped separately into a list sized to the input; a null collection
        // fails at size().
        final Collection<ContinuousFlowSegmentDefinition> forDelegate = new ArrayList<>(flowDefinitions.size());
        for(ContinuousFlowSegmentDefinition flowDefinition : flowDefinitions)
        {
            forDelegate.add(getContinuousFlowSegmentDefinitionForDelegate(flowDefinition));
        }
        return getDelegate().getDetailsForContinuousFlows(forDelegate);
    }

    @Override
    public String getDetailsForAdjacentFlow(AdjacentFlowDefinition flowDefinition)
    {
        final AdjacentFlowDefinition forDelegate = getAdjacentFlowDefinitionForDelegate(flowDefinition);
        return getDelegate().getDetailsForAdjacentFlow(forDelegate);
    }

    @Override
    public String getDetailsForAdjacentFlows(Collection<? extends AdjacentFlowDefinition> flowDefinitions)
    {
        // Same per-item wrapping as for continuous flow segments.
        final Collection<AdjacentFlowDefinition> forDelegate = new ArrayList<>(flowDefinitions.size());
        for(AdjacentFlowDefinition flowDefinition : flowDefinitions)
        {
            forDelegate.add(getAdjacentFlowDefinitionForDelegate(flowDefinition));
        }
        return getDelegate().getDetailsForAdjacentFlows(forDelegate);
    }

    @Override
    public void lockForReading()
    {
        // Each lock call reaches the delegate through getDelegate, so lock and unlock land on the
        // same object only if getDelegate returns the same delegate between them.
        getDelegate().lockForReading();
    }

    @Override
    public boolean tryLockForReading()
    {
        return getDelegate().tryLockForReading();
    }

    @Override
    public void unlockForReading()
    {
        getDelegate().unlockForReading();
    }

    /**
     * Returns the input unchanged for the identity translator, else a new wrapper bound to the
     * current translator.
     */
    protected ContinuousFlowDefinition getContinuousFlowDefinitionForDelegate(final ContinuousFlowDefinition flowDefinition)
    {
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        if (translator != IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE )
        {
            return new DelegateContinuousFlowDefinition(translator, flowDefinition);
        }
        return flowDefinition;
    }

    /**
     * Like the continuous flow case, but the wrapper also translates the segment's start element
     * index.
     */
    protected ContinuousFlowSegmentDefinition getContinuousFlowSegmentDefinitionForDelegate(final ContinuousFlowSegmentDefinition flowDefinition)
    {
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        if (translator != IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE )
        {
            return new DelegateContinuousFlowSegmentDefinition(translator, flowDefinition);
        }
        return flowDefinition;
    }

    /**
     * Adjacent definitions get both their left and right element indices translated by the
     * wrapper.
     */
    protected AdjacentFlowDefinition getAdjacentFlowDefinitionForDelegate(final AdjacentFlowDefinition flowDefinition)
    {
        final DelegateIndicesTranslator translator = getIndicesTranslator();
        if (translator != IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE )
        {
            return new DelegateAdjacentFlowDefinition(translator, flowDefinition);
        }
        return flowDefinition;
    }

    /**
     * Subclasses of {@link DelegatingSankeyPlotAccessor} should override this method if they reorder the elements in each stack.
     * @return a mapping from new element index to original element index (stack index -> element index -> original element index)
     */
    protected DelegateIndicesTranslator getIndicesTranslator()
    {
        // The shared identity instance is what every reference check in this class looks for, so
        // keeping this default turns all translation steps into pass-throughs.
        return IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE;
    }

}
