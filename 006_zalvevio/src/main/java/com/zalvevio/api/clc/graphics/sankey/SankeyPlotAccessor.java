package com.zalvevio.api.clc.graphics.sankey;

import java.util.Collection;
import java.util.List;

/**
 * Model of a Sankey plot: stacks of elements, plus flows of one flow type. The structural defaults
 * all derive from getStacks.
 */
public interface SankeyPlotAccessor {

    //--- For constructing the model ---//

    /**
     * The stacks holding the elements.
     *
     * @return The stacks.
     */
    List<? extends SankeyPlotStack> getStacks();

    /**
     * The element at the given stack and element index.
     *
     * @return The actual element.
     */
    default SankeyPlotElement getElement(int stackIndex, int elementIndex) {
        // Out-of-range indices throw from List.get.
        SankeyPlotStack stack = getStacks().get(stackIndex);
        List<? extends SankeyPlotElement> elements = stack.getElements();
        return elements.get(elementIndex);
    }


    double getSizeOfElement(SankeyPlotElement element);

    SankeyPlotFlowType getFlowType();

    /**
     * For the case of flow type: ContinuousFlow.
     *
     * @param flowDefinition The flow definition
     * @return The size of the flow.
     */
    default double getContinuousFlow(
            ContinuousFlowDefinition flowDefinition
    ) throws IllegalArgumentException, UnsupportedOperationException {
        // Accessors whose getFlowType is CONTINUOUS must override this method; the default always
        // throws.
        throw new UnsupportedOperationException("This method must be implemented for flow type " + SankeyPlotFlowType.CONTINUOUS);
    }


    /**
     * For the case of flow type: AdjacentFlow.
     */
    default AdjacentFlow getAdjacentFlow(
            AdjacentFlowDefinition flowDefinition
    ) throws IllegalArgumentException, UnsupportedOperationException {
        // Accessors whose getFlowType is ADJACENT must override this method; the default always
        // throws.
        throw new UnsupportedOperationException("This method must be implemented for flow type " + SankeyPlotFlowType.ADJACENT);
    }

    default int getStackCount() {
        return getStacks().size();
    }

    default int getElementCount(int stackIndex) {
        return getStacks().get(stackIndex).getElements().size();
    }

    default SankeyPlotStack getStack(int stackIndex) {
        return getStacks().get(stackIndex);
    }

    default double getSizeOfElement(int stackIndex, int elementIndex) {
        SankeyPlotStack stack = getStacks().get(stackIndex);
        List<? extends SankeyPlotElement> elements = stack.getElements();
        SankeyPlotElement element = elements.get(elementIndex);
        return getSizeOfElement(element);
    }

    default boolean isAvailable() {
        return true;
    }

    default String getUnavailableMessage() {
        // Any accessor that can return false from isAvailable must also override this method,
        // because the default throws.
        throw new UnsupportedOperationException("Override this if overriding isAvailable");
    }

    /**
     * Indicates whether there may be a flow between the two elements.
     * The result may be true although there is in reality no such flow.
     *
     * @return true if there might be a flow, false if it is guaranteed that there is no flow
     */
    default boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex) {
        // By default every pair counts as a possible flow, so the neighbour scans below visit
        // every element of the adjacent stack.
        return true;
    }

    /**
     * For all elements not guaranteed to have zero flow with the given element, call the consumer.
     * This means that it may be called for elements, which in fact do not have any flow.
     */
    default void forEachPreviousElementWithPossibleFlowTo(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer prevElementIndexConsumer) {
        // Requires stackIndex of at least 1. Consumers receive indices in ascending order.
        int prevStackIndex = stackIndex - 1;
        int prevElementCount = getElementCount(prevStackIndex);
        for (int prevElementIndex = 0; prevElementIndex < prevElementCount; prevElementIndex++) {
            if (hasPossiblyFlowAt(prevStackIndex, prevElementIndex, stackIndex, elementIndex)) {
                prevElementIndexConsumer.accept(prevElementIndex);
            }
        }
    }

    /**
     * For all elements not guaranteed to have zero flow with the given element, call the consumer.
     * This means that it may be called for elements, which in fact do not have any flow.
     */
    default void forEachNextElementWithPossibleFlowFrom(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer nextElementIndexConsumer) {
        // Requires a stackIndex below the last stack. Consumers receive indices in ascending
        // order.
        int nextStackIndex = stackIndex + 1;
        int nextElementCount = getElementCount(nextStackIndex);
        for (int nextElementIndex = 0; nextElementIndex < nextElementCount; nextElementIndex++) {
            if (hasPossiblyFlowAt(stackIndex, elementIndex, nextStackIndex, nextElementIndex)) {
                nextElementIndexConsumer.accept(nextElementIndex);
            }
        }
    }


    default boolean isUpToDate(SankeyPlotUpToDateState upToDateState) {
        // Default accessors never change, so only the IMMUTABLE marker counts as current. Changing
        // accessors must override this method and getUpToDateState together.
        if (upToDateState instanceof ImmutableSankeyPlotUpToDateState) {
            return true;
        }
        return false;
    }

    default SankeyPlotUpToDateState getUpToDateState() {
        return ImmutableSankeyPlotUpToDateState.IMMUTABLE;
    }

    //--- For giving details info for elements and flows ---//

    default boolean isDetailsForElementsSupported() {
        return false;
    }

    default String getDetailsForElement(SankeyPlotElement element) {
        throw new UnsupportedOperationException("Override this method to give details for elements");
    }

    default String getDetailsForElements(Collection<? extends SankeyPlotElement> elements) {
        // Joins the details with "; "; an empty collection yields "". This only works if
        // getDetailsForElement is overridden, since its default throws.
        StringBuilder sb = new StringBuilder();
        for (SankeyPlotElement element : elements) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(getDetailsForElement(element));
        }
        return sb.toString();
    }

    default boolean isDetailsForFlowsSupported() {
        return false;
    }

    default String getDetailsForContinuousFlow(ContinuousFlowSegmentDefinition flowDefinition) {
        throw new UnsupportedOperationException("Override this method to give details for flows");
    }

    default String getDetailsForContinuousFlows(Collection<? extends ContinuousFlowSegmentDefinition> flowDefinitions) {
        // Same joining rule, relying on an overridden getDetailsForContinuousFlow.
        StringBuilder sb = new StringBuilder();
        for (ContinuousFlowSegmentDefinition flowDefinition : flowDefinitions) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(getDetailsForContinuousFlow(flowDefinition));
        }
        return sb.toString();
    }

    default String getDetailsForAdjacentFlow(AdjacentFlowDefinition flowDefinition) {
        throw new UnsupportedOperationException("Override this method to give details for flows");
    }

    default String getDetailsForAdjacentFlows(Collection<? extends AdjacentFlowDefinition> flowDefinitions) {
        // Same joining rule, relying on an overridden getDetailsForAdjacentFlow.
        StringBuilder sb = new StringBuilder();
        for (AdjacentFlowDefinition flowDefinition : flowDefinitions) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(getDetailsForAdjacentFlow(flowDefinition));
        }
        return sb.toString();
    }

    //--- For locking the accessor while reading ---//

    default void lockForReading() {
    }

    /**
     * By default there is no locking, so this always succeeds and lock and unlock do nothing.
     */
    default boolean tryLockForReading() {
        return true;
    }

    default void unlockForReading() {
    }


}
