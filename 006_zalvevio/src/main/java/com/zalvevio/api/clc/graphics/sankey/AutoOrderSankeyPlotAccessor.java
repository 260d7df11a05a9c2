/*
 * Computes, for every stack of a delegate Sankey plot, a permutation that reorders its elements.
 * The first stack is ordered by descending size. Each later stack is ordered by the flow-weighted
 * mean of the new positions of the previous-stack elements that feed each element, with ties
 * broken by size. getPerStackElementIndexToOriginalIndex walks the stacks left to right, so each
 * stack's order depends on the order just computed for the one before it. For continuous flows, a
 * context object carries the positive-flow paths found so far from one stack to the next. The
 * up-to-date state only wraps the superclass state.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public abstract class AutoOrderSankeyPlotAccessor extends PermutedSankeyPlotAccessor {
    /**
     * Stack where ordering starts; every continuous path built here begins at this stack.
     */
    private static final int FLOW_START_STACK_INDEX = 0;
    
    @Override
    public SankeyPlotUpToDateState getUpToDateState() {
        // Wrapping the superclass state lets isUpToDate recognise states produced by this class
        // and unwrap them.
        SankeyPlotUpToDateState forDelegate = super.getUpToDateState();
        
        return new AutoOrderUpToDateState(forDelegate);
    }

    @Override
    public boolean isUpToDate(SankeyPlotUpToDateState upToDateState) {
        // A state of any other type is reported as not up to date; a wrapped state is unwrapped
        // and checked by the superclass.
        if (upToDateState instanceof AutoOrderUpToDateState) {
            AutoOrderUpToDateState autoOrderState = (AutoOrderUpToDateState) upToDateState;
            SankeyPlotUpToDateState forDelegate = autoOrderState.getForDelegate();
            
            return super.isUpToDate(forDelegate);
        } else {
            return false;
        }
    }

    /**
     * Result is indexed as [stack][new position] and holds original element indices. Stack 0 is
     * always written, so at least one stack is expected.
     */
    @Override
    protected int[][] getPerStackElementIndexToOriginalIndex() {
        SankeyPlotAccessor delegate = getDelegate();
        int stackCount = delegate.getStackCount();
        
        int[][] newPerStackElementIndexToOriginalIndex = new int[stackCount][];
        
        // first stack
        int startElementCount = delegate.getElementCount(FLOW_START_STACK_INDEX);
        ElementWithSize[] startWithSizes = new ElementWithSize[startElementCount];
        for (int elementIndex = 0; elementIndex < startElementCount; ++elementIndex) {
            double size = delegate.getSizeOfElement(FLOW_START_STACK_INDEX, elementIndex);
            startWithSizes[elementIndex] = new ElementWithSize(elementIndex, size);
        }
        // Sorts largest first; e.g. sizes [3, 7, 5] give the order [1, 2, 0].
        Arrays.sort(startWithSizes, ElementWithSizeComparator.INSTANCE);
        // With the sizes above, this array becomes [1, 2, 0], mapping new position to original
        // index.
        int[] startElementIndexToOriginalIndex = new int[startWithSizes.length];
        for (int thisElementIndex = 0; thisElementIndex < startWithSizes.length; ++thisElementIndex) {
            ElementWithSize withSize = startWithSizes[thisElementIndex];
            int originalElementIndex = withSize.getOriginalElementIndex();
            startElementIndexToOriginalIndex[thisElementIndex] = originalElementIndex;
        }
        

        SankeyPlotFlowType flowType = delegate.getFlowType();

        // Adjacent flows need no state, so the shared null context is kept; only CONTINUOUS
        // replaces it, and only then is the context cast later.
        ComputeWeightedFlowContext context
            = NullComputeWeightedFlowContext.NULL_INSTANCE;
        
        switch (flowType) {
            case CONTINUOUS:
                // continuous flows
                
                // we need to keep track of continuous flows
                
                // to simplify computation, keep track of the original element 
                // indices we need for each accumulated flow
                Collection<int[]> startOriginalElementIndicesWithFlow = new ArrayList<>(startElementCount);
                // Each first-stack element starts a one-element path, added in sorted order; later
                // stacks extend only paths that carry positive flow.
                for (int thisElementIndex = 0; thisElementIndex < startWithSizes.length; ++thisElementIndex) {
                    ElementWithSize withSize = startWithSizes[thisElementIndex];
                    int originalElementIndex = withSize.getOriginalElementIndex();
                    
                    startOriginalElementIndicesWithFlow.add(new int[]{originalElementIndex});
                }
                
                // Entry i holds the positive-flow paths ending at stack i; the continuous helper
                // reads entry stackIndex - 1, so entries must be appended in stack order.
                List<Collection<int[]>> perStackOriginalElementIndicesWithFlow 
                    = new ArrayList<>(stackCount);
                perStackOriginalElementIndicesWithFlow.add(startOriginalElementIndicesWithFlow);
                
                context = new ContinuousFlowComputeWeightedFlowContext(
                        perStackOriginalElementIndicesWithFlow
                    );
                break;
            default:
                // nothing
        }
        
        newPerStackElementIndexToOriginalIndex[FLOW_START_STACK_INDEX] 
            = startElementIndexToOriginalIndex;
        
        // Stacks must be processed strictly left to right, because each one reads the previous
        // stack's permutation and, for continuous flows, its path list.
        for (int stackIndex = FLOW_START_STACK_INDEX + 1; 
                stackIndex < stackCount; ++stackIndex) 
        {
            int elementCount = delegate.getElementCount(stackIndex);
            
            // inverse mapping of previous stack's element indices
            int[] prevStackElementIndexToOriginalIndex = newPerStackElementIndexToOriginalIndex[stackIndex - 1];
            // Inverts the previous permutation so a flow's original source index yields the
            // position it now occupies; e.g. [1, 2, 0] inverts to [2, 0, 1]. This assumes the
            // previous mapping is a permutation of 0..n-1.
            int[] prevStackOriginalIndexToElementIndex 
                = new int[prevStackElementIndexToOriginalIndex.length];
            for (int i = 0; i < prevStackElementIndexToOriginalIndex.length; ++i) {
                prevStackOriginalIndexToElementIndex[prevStackElementIndexToOriginalIndex[i]] = i;
            }
            
            switch (flowType) {
                case CONTINUOUS:
                    // A fresh collection is installed before the element loop because the
                    // continuous helper adds every surviving extended path to it.
                    Collection<int[]> originalElementIndicesWithFlows = new ArrayList<>();
                    ContinuousFlowComputeWeightedFlowContext cast = 
                        (ContinuousFlowComputeWeightedFlowContext) context
                    ;
                    cast.setOriginalElementIndicesWithFlowsForCurrentStack(
                            originalElementIndicesWithFlows
                        );
                    break;
                default:
                    // do nothing
                    break;
            }
            
            ElementWithFlowsAndSize[] elementsWithFlows = new ElementWithFlowsAndSize[elementCount];
            for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
                // An element with no positive incoming flow gets positive infinity here.
                double weightedPreviousElementIndex = computeWeightedPreviousElementIndex(
                    delegate, 
                    stackIndex, 
                    elementIndex, 
                    flowType, 
                    prevStackOriginalIndexToElementIndex,
                    context
                );
                double size = delegate.getSizeOfElement(stackIndex, elementIndex);
                
                ElementWithFlowsAndSize elementWithFlows = new ElementWithFlowsAndSize(
                    elementIndex, weightedPreviousElementIndex, size);
                elementsWithFlows[elementIndex] = elementWithFlows;
            }
            // Ascending weighted position puts each element near its sources. Ties, including all
            // unconnected elements at infinity, fall back to descending size.
            Arrays.sort(elementsWithFlows, ElementWithFlowsAndSizeComparator.INSTANCE);
            
            int[] elementIndexToOriginalIndex = new int[elementCount];
            for (int thisElementIndex = 0; thisElementIndex < elementsWithFlows.length; ++thisElementIndex) {
                ElementWithFlowsAndSize withFlows = elementsWithFlows[thisElementIndex];
                int originalElementIndex = withFlows.getOriginalElementIndex();
                elementIndexToOriginalIndex[thisElementIndex] = originalElementIndex;
            }
            newPerStackElementIndexToOriginalIndex[stackIndex] = elementIndexToOriginalIndex;
            
            switch (flowType) {
                case CONTINUOUS:
                    ContinuousFlowComputeWeightedFlowContext cast = 
                        (ContinuousFlowComputeWeightedFlowContext) context
                    ;
                    List<Collection<int[]>> perStackOriginalElementIndicesWithFlow_ = 
                        cast.getPerStackOriginalElementIndicesWithFlow();
                    
                    // Appending after the stack is finished makes the list index equal this
                    // stack's index when the next stack reads it.
                    perStackOriginalElementIndicesWithFlow_.add(
                            cast.getOriginalElementIndicesWithFlowsForCurrentStack()
                        );
                    
                    break;
                default:
                    // do nothing
            }
        }
        
        return newPerStackElementIndexToOriginalIndex;
    }
    
    /**
     * Throws for any flow type other than CONTINUOUS or ADJACENT. For CONTINUOUS, the context must
     * already hold the current stack's collection.
     */
    private static double computeWeightedPreviousElementIndex(
        SankeyPlotAccessor delegate, int stackIndex, int elementIndex, 
        SankeyPlotFlowType flowType, int[] prevStackOriginalIndexToElementIndex,
        ComputeWeightedFlowContext context) 
    {
        switch (flowType) {
            case CONTINUOUS: {
                ContinuousFlowComputeWeightedFlowContext cast = 
                    (ContinuousFlowComputeWeightedFlowContext) context
                ;
                List<Collection<int[]>> perStackOriginalElementIndicesWithFlow = 
                    cast.getPerStackOriginalElementIndicesWithFlow();
                Collection<int[]> originalElementIndicesWithFlowsForCurrentStack =
                    cast.getOriginalElementIndicesWithFlowsForCurrentStack();
        
                return computeWeightedPreviousElementIndexContinuousFlow(
                        delegate, stackIndex, elementIndex, 
                        prevStackOriginalIndexToElementIndex,
                        perStackOriginalElementIndicesWithFlow,
                        originalElementIndicesWithFlowsForCurrentStack
                    );
            }
            case ADJACENT:
                return computeWeightedPreviousElementIndexAdjacentFlow(
                        delegate, stackIndex, elementIndex, 
                        prevStackOriginalIndexToElementIndex
                    );
            default:
                throw new IllegalArgumentException(
                        "Unexpected flow-type " + flowType
                    );
        }
    }
    
    /**
     * Extends every stored path ending at the previous stack by this element, asks the delegate
     * for the flow along the whole path from stack 0, and weights the source's new position by
     * that flow.
     */
    private static double computeWeightedPreviousElementIndexContinuousFlow(
        SankeyPlotAccessor delegate, int stackIndex, int elementIndex, 
        int[] prevStackOriginalIndexToElementIndex,
        List<Collection<int[]>> perStackOriginalElementIndicesWithFlow,
        Collection<int[]> originalElementIndicesWithFlowsForCurrentStack) 
    {
        Collection<int[]> allPrevOriginalElementIndicesWithFlows 
            = perStackOriginalElementIndicesWithFlow.get(stackIndex - 1);
        
        double sumFlowTimesElementIndex = 0;
        double sumFlows = 0;

        for (int[] prevOriginalElementIndicesWithFlow: 
                allPrevOriginalElementIndicesWithFlows)
        {
            // The last entry of a path is its original element index in the previous stack.
            int leftElementIndex
                = prevOriginalElementIndicesWithFlow[prevOriginalElementIndicesWithFlow.length - 1];

            // Paths the delegate reports as unable to reach this element are skipped without
            // querying any flow.
            if (!delegate.hasPossiblyFlowAt(stackIndex - 1, leftElementIndex, stackIndex, elementIndex)) {
                continue;
            }

            // The copy leaves the stored previous path unchanged; the extra slot receives this
            // element's original index.
            int[] elementIndices = Arrays.copyOf(
                    prevOriginalElementIndicesWithFlow,
                    prevOriginalElementIndicesWithFlow.length + 1
                );
            elementIndices[prevOriginalElementIndicesWithFlow.length] = elementIndex;

            ContinuousFlowDefinition flowDefinition = new DefaultContinuousFlowDefinition(
                    FLOW_START_STACK_INDEX, stackIndex,
                    elementIndices
                );
            double flow = delegate.getContinuousFlow(flowDefinition);
            // Only positive flows are counted and kept for extension; e.g. flows 2 from position 0
            // and 6 from position 3 give (0*2 + 3*6) / 8 = 2.25.
            if (flow > 0) {
                originalElementIndicesWithFlowsForCurrentStack.add(elementIndices);
                int reorderedPrevElementIndex = prevStackOriginalIndexToElementIndex[leftElementIndex];
                sumFlowTimesElementIndex += flow * reorderedPrevElementIndex;
                sumFlows += flow;
            }
        }

        return computeWeightedPreviousElementIndex(sumFlows, sumFlowTimesElementIndex);
    }
    
    /**
     * Visits only previous elements the delegate reports as possibly flowing here, weighting each
     * by the larger of its left and right flow.
     */
    private static double computeWeightedPreviousElementIndexAdjacentFlow(
        SankeyPlotAccessor delegate, int stackIndex, int elementIndex, int[] prevStackOriginalIndexToElementIndex) 
    {
        // Holders are needed because the lambda may only capture effectively final locals, so it
        // cannot update plain doubles.
        DoubleHolder sumFlowTimesElementIndexHolder = new DoubleHolder();
        DoubleHolder sumFlowsHolder = new DoubleHolder();

        int previousStackIndex = stackIndex - 1;
        delegate.forEachPreviousElementWithPossibleFlowTo(
            stackIndex, elementIndex, 
            (int prevElementIndex) -> {
                AdjacentFlowDefinition flowDefinition = 
                    new DefaultAdjacentFlowDefinition(
                            previousStackIndex, prevElementIndex,
                            stackIndex, elementIndex
                        );
                AdjacentFlow flow = delegate.getAdjacentFlow(flowDefinition);
                // A null flow contributes neither weight nor position.
                if (flow != null) {
                    double flowToWeightBy = Math.max(
                            flow.getLeftFlow(), flow.getRightFlow()
                        );

                    int reorderedPrevElementIndex = prevStackOriginalIndexToElementIndex[prevElementIndex];
                    sumFlowTimesElementIndexHolder.value += flowToWeightBy * reorderedPrevElementIndex;
                    sumFlowsHolder.value += flowToWeightBy;
                }
            }
        ); 
        
        return computeWeightedPreviousElementIndex(sumFlowsHolder.value, 
                sumFlowTimesElementIndexHolder.value);
    }
    
    /**
     * Gives the weighted mean position, or positive infinity when the total flow is zero, which
     * sorts such elements after all connected ones.
     */
    private static double computeWeightedPreviousElementIndex(
            double sumFlows, double sumFlowTimesElementIndex
    ) {
            return (sumFlows > 0)
            ? sumFlowTimesElementIndex / sumFlows
            : Double.POSITIVE_INFINITY
        ;
    }

    /**
     * Wraps the given accessor so its stacks are presented in the computed order.
     */
    public static SankeyPlotAccessor withAutoOrder(SankeyPlotAccessor accessor) {
        return new AutoOrderSankeyPlotAccessorForGiven(accessor);
    }
    /**
     * Pairs a first-stack element's original index with its size for sorting.
     */
    private static class ElementWithSize {
        private final int originalElementIndex;
        private final double size;

        public ElementWithSize(int originalElementIndex, double size) {
            this.originalElementIndex = originalElementIndex;
            this.size = size;
        }

        public int getOriginalElementIndex() {
            return originalElementIndex;
        }

        public double getSize() {
            return size;
        }
    }

    private static class ElementWithSizeComparator implements Comparator<ElementWithSize> {
        public static final Comparator<ElementWithSize> INSTANCE 
            = new ElementWithSizeComparator();

        @Override
        public int compare(ElementWithSize o1, ElementWithSize o2) {
            // Reversed arguments put larger sizes first.
            return Double.compare(o2.getSize(), o1.getSize());
        }
    }

    /**
     * Sort key for later stacks: original index, weighted source position and size.
     */
    private static class ElementWithFlowsAndSize {
        private final int originalElementIndex;
        private final double weightedPreviousElement;
        private final double size;

        public ElementWithFlowsAndSize(int originalElementIndex, double weightedPreviousElement, double size) {
            this.originalElementIndex = originalElementIndex;
            this.weightedPreviousElement = weightedPreviousElement;
            this.size = size;
        }

        public int getOriginalElementIndex() {
            return originalElementIndex;
        }

        public double getWeightedPreviousElement() {
            return weightedPreviousElement;
        }

        public double getSize() {
            return size;
        }
    }

    private static class ElementWithFlowsAndSizeComparator implements Comparator<ElementWithFlowsAndSize> {
        public static final Comparator<ElementWithFlowsAndSize> INSTANCE 
            = new ElementWithFlowsAndSizeComparator();

        @Override
        public int compare(ElementWithFlowsAndSize o1, ElementWithFlowsAndSize o2) {
            // Double.compare orders infinity after every finite value, and two infinities compare
            // equal, so size then decides.
            int byPreviousElement = Double.compare(
                o1.getWeightedPreviousElement(), o2.getWeightedPreviousElement()
            );
            if (byPreviousElement != 0) {
                return byPreviousElement;
            }

            return Double.compare(o2.getSize(), o1.getSize());
        }
    }
    
    /**
     * Marker type that lets one context variable hold either the continuous or the null variant.
     */
    private interface ComputeWeightedFlowContext {}
    
    /**
     * Shared mutable state between the ordering loop and the continuous helper: the list grows by
     * one entry per stack, and the current collection is replaced before each stack.
     */
    private static class ContinuousFlowComputeWeightedFlowContext 
        implements ComputeWeightedFlowContext
    {
        private final List<Collection<int[]>> perStackOriginalElementIndicesWithFlow;
        private Collection<int[]> originalElementIndicesWithFlowsForCurrentStack;

        public ContinuousFlowComputeWeightedFlowContext(List<Collection<int[]>> perStackOriginalElementIndicesWithFlow) {
            this.perStackOriginalElementIndicesWithFlow = perStackOriginalElementIndicesWithFlow;
        }

        public List<Collection<int[]>> getPerStackOriginalElementIndicesWithFlow() {
            return perStackOriginalElementIndicesWithFlow;
        }

        public Collection<int[]> getOriginalElementIndicesWithFlowsForCurrentStack() {
            return originalElementIndicesWithFlowsForCurrentStack;
        }

        public void setOriginalElementIndicesWithFlowsForCurrentStack(
            Collection<int[]> originalElementIndicesWithFlows) 
        {
            this.originalElementIndicesWithFlowsForCurrentStack = originalElementIndicesWithFlows;
        }
    }
    
    /**
     * Placeholder context used for adjacent flows, which carry no state.
     */
    private static class NullComputeWeightedFlowContext implements ComputeWeightedFlowContext {
        public static final ComputeWeightedFlowContext NULL_INSTANCE
            = new NullComputeWeightedFlowContext();
    }
    
    /**
     * Concrete accessor built by withAutoOrder that supplies the delegate it was given.
     */
    private static class AutoOrderSankeyPlotAccessorForGiven 
        extends AutoOrderSankeyPlotAccessor 
    {
        private final SankeyPlotAccessor delegate;
        
        public AutoOrderSankeyPlotAccessorForGiven(SankeyPlotAccessor delegate) {
            this.delegate = delegate;
        }

        @Override
        protected SankeyPlotAccessor getDelegate() {
            return delegate;
        }
    }
    
    /**
     * Holds the superclass state so isUpToDate can tell its own states apart from others.
     */
    private static class AutoOrderUpToDateState implements SankeyPlotUpToDateState {
        private final SankeyPlotUpToDateState forDelegate;

        public AutoOrderUpToDateState(SankeyPlotUpToDateState forDelegate) {
            this.forDelegate = forDelegate;
        }
        
        public SankeyPlotUpToDateState getForDelegate() {
            return forDelegate;
        }
    }
    
    /**
     * Mutable accumulator that the adjacent-flow lambda can update.
     */
    private static class DoubleHolder {
        public double value = 0.0;
    }
}
