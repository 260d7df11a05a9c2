/*
 * Builds and holds, for each stack and element, the weights used to draw the flows that reach an
 * element from the stack before it. All sizes are divided by the value from
 * SankeyPlotFlowsTools.getMaxSumSizes. create walks the stacks from left to right. Elements in the
 * leftmost stack get no parts; every later element gets one part for each previous element whose
 * adjacent flow the accessor returns as non-null. getForElement reads the finished arrays, and
 * getMinNonZeroWeight scans them once and caches the smallest positive element weight.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.process.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SankeyPlotAdjacentFlows {

    /**
     * Stack 0 has no previous stack, so createLeftFlows builds its flows and they never have
     * parts.
     */
    private static final int LEFT_STACK_INDEX = 0;

    /**
     * Shared zero-length result for a plot with no stacks; for it getMinNonZeroWeight returns
     * positive infinity.
     */
    private static final SankeyPlotElementAdjacentFlow[][] EMPTY_PER_STACK_FLOWS = new SankeyPlotElementAdjacentFlow[0][];
    /**
     * Indexed as [stackIndex][elementIndex] and kept as the array passed in.
     */
    private final SankeyPlotElementAdjacentFlow[][] perStackFlows;
    /**
     * Null until the first getMinNonZeroWeight call, which stores the result here and returns it
     * on later calls.
     */
    private Double minNonZeroWeight = null;

    public SankeyPlotAdjacentFlows(SankeyPlotElementAdjacentFlow[][] perStackFlows) {
        this.perStackFlows = perStackFlows;
    }

    /**
     * Zero and negative weights are skipped, so the result is positive infinity when there are no
     * elements or no element weight is above zero. Example: weights 0.0, 0.25 and 0.1 give 0.1.
     */
    public double getMinNonZeroWeight() {
        if (minNonZeroWeight == null) {
            double result = Double.POSITIVE_INFINITY;
            for (SankeyPlotElementAdjacentFlow[] flows : perStackFlows) {
                for (SankeyPlotElementAdjacentFlow flow : flows) {
                    double weight = flow.getElementWeight();
                    if (weight > 0) {
                        result = Math.min(result, weight);
                    }
                }
            }
            minNonZeroWeight = result;
        } 
        return minNonZeroWeight;
    }
    
    public interface SankeyPlotElementAdjacentFlow {
        /**
         * Empty for leftmost-stack elements and for elements with no non-null incoming flow; in
         * both cases it is the shared Collections.emptyList, which cannot be added to.
         */
        List<? extends SankeyPlotElementAdjacentFlowPart> getParts();
        /**
         * The element's size divided by the maxSumSizes used in create.
         */
        double getElementWeight();
    }
    
    public interface SankeyPlotElementAdjacentFlowPart {
        /**
         * @return The element index in the previous stack, that this part comes from
         */
        int getPrevElementIndex();
        
        /**
         * @return The portion of link width, measured in portions of total width, and where 0.0 = 0.0% of total, and 1.0 = 100.0% of total.
         */
        double getFromWeight(); 
        
        /**
         * @return The weight to draw for this part. The value is a portion, where 0.0 = 0.0%, and 1.0 = 100.0%
         */
        double getToWeight(); 
        
        /**
         * Holds the previous and current stack and element indexes this part was built from.
         */
        AdjacentFlowDefinition getFlowDefinition();
    }
    
    /**
     * Value holder filled once by create or createLeftFlows.
     */
    private static class SankeyPlotElementAdjacentFlowImpl implements SankeyPlotElementAdjacentFlow {

        private final List<? extends SankeyPlotElementAdjacentFlowPartImpl> parts;
        private final double elementWeight;
        
        public SankeyPlotElementAdjacentFlowImpl(List<? extends SankeyPlotElementAdjacentFlowPartImpl> parts, double elementWeight) {
            this.parts = parts;
            this.elementWeight = elementWeight;
        }

        @Override
        public List<? extends SankeyPlotElementAdjacentFlowPartImpl> getParts() {
            return parts;
        }

        @Override
        public double getElementWeight() {
            return elementWeight;
        }
        
    }
    
    private static class SankeyPlotElementAdjacentFlowPartImpl implements SankeyPlotElementAdjacentFlowPart {

        private final int prevElementIndex;
        private final double fromWeight;
        private final double toWeight;
        private final AdjacentFlowDefinition flowDefinition;
        
        public SankeyPlotElementAdjacentFlowPartImpl(int prevElementIndex, double fromWeight, double toWeight, AdjacentFlowDefinition flowDefinition) {
            this.prevElementIndex = prevElementIndex;
            this.fromWeight = fromWeight;
            this.toWeight = toWeight;
            this.flowDefinition = flowDefinition;
        }

        @Override
        public int getPrevElementIndex() {
            return prevElementIndex;
        }

        @Override
        public double getFromWeight() {
            return fromWeight;
        }

        @Override
        public double getToWeight() {
            return toWeight;
        }

        @Override
        public AdjacentFlowDefinition getFlowDefinition() {
            return flowDefinition;
        }

    }

    /**
     * Only the upper bounds are checked. A negative index reaches the array access and throws
     * ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
     */
    public SankeyPlotElementAdjacentFlow getForElement(int stackIndex, int elementIndex) {
        if (stackIndex >= perStackFlows.length) {
            throw new IllegalArgumentException("Invalid stack index " + stackIndex + " - expected " + perStackFlows.length + " stacks");
        }
        SankeyPlotElementAdjacentFlow[] flows = perStackFlows[stackIndex];
        if (elementIndex >= flows.length) {
            throw new IllegalArgumentException("Invalid element index " + elementIndex + " at stack " + stackIndex + " - expected  " + flows.length + " elements");
        }
        return flows[elementIndex];
    }

    /**
     * Example with maxSumSizes 200: an element of size 50 gets weight 0.25, and an incoming flow
     * with left 20 and right 30 becomes a part with fromWeight 0.1 and toWeight 0.15.
     */
    public static SankeyPlotAdjacentFlows create(SankeyPlotAccessor accessor, Activity activity) {
        int stackCount = accessor.getStackCount();
        if (stackCount == 0) {
            return new SankeyPlotAdjacentFlows(EMPTY_PER_STACK_FLOWS);
        }
        double maxSumSizes = SankeyPlotFlowsTools.getMaxSumSizes(accessor);
        SankeyPlotElementAdjacentFlowImpl[][] perStackFlows = new SankeyPlotElementAdjacentFlowImpl[stackCount][];
        perStackFlows[LEFT_STACK_INDEX] = createLeftFlows(accessor, maxSumSizes);
        for (int stackIndex = 1; stackIndex < stackCount; stackIndex++) {
            // The lambda below may only capture effectively final locals, so the loop counters are
            // copied into finals.
            final int finalStackIndex = stackIndex;
            int elementCount = accessor.getElementCount(stackIndex);
            SankeyPlotElementAdjacentFlowImpl[] flows = new SankeyPlotElementAdjacentFlowImpl[elementCount];
            final int prevStackIndex = stackIndex - 1;
            for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {

                final int finalElementIndex = elementIndex;
                
                // The lambda cannot reassign a local list, so this holder carries it. It starts
                // with the shared empty list, so elements without flows allocate nothing, and it
                // is replaced by a new ArrayList on the first non-null flow.
                AtomicReference<List<SankeyPlotElementAdjacentFlowPartImpl>> partsHolder = new AtomicReference<>(Collections.emptyList());
                accessor.forEachPreviousElementWithPossibleFlowTo(stackIndex, elementIndex, prevElementIndex -> {
                    AdjacentFlowDefinition flowDefinition = new DefaultAdjacentFlowDefinition(prevStackIndex, prevElementIndex, finalStackIndex, finalElementIndex);
                    AdjacentFlow flow = accessor.getAdjacentFlow(flowDefinition);
                    // A null result adds no part for this previous element.
                    if (flow != null) {
                        List<SankeyPlotElementAdjacentFlowPartImpl> flowParts = partsHolder.get();
                        if (flowParts.isEmpty()) {
                            flowParts = new ArrayList<>();
                            partsHolder.set(flowParts);
                        }
                        // Both sides use the same maxSumSizes as the element weights, so all
                        // weights are on one scale across every stack.
                        double leftWeight = flow.getLeftFlow() / maxSumSizes;
                        double rightWeight = flow.getRightFlow() / maxSumSizes;
                        SankeyPlotElementAdjacentFlowPartImpl part = new SankeyPlotElementAdjacentFlowPartImpl(prevElementIndex, leftWeight, rightWeight, flowDefinition);
                        flowParts.add(part);
                    }
                });
                double size = accessor.getSizeOfElement(stackIndex, elementIndex);
                double elementWeight = size / maxSumSizes;
                List<SankeyPlotElementAdjacentFlowPartImpl> parts = partsHolder.get();
                flows[elementIndex] = new SankeyPlotElementAdjacentFlowImpl(parts, elementWeight);
            }
            perStackFlows[stackIndex] = flows;
            // Reports stackIndex out of stackCount, so the last value reported is stackCount - 1
            // of stackCount.
            activity.setProgress(stackIndex, stackCount);
        }
        return new SankeyPlotAdjacentFlows(perStackFlows);
    }

    /**
     * Element weights for stack 0, computed in the same way as for later stacks but with no parts.
     */
    private static SankeyPlotElementAdjacentFlowImpl[] createLeftFlows(SankeyPlotAccessor accessor, double maxSumSizes) {
        int leftElementCount = accessor.getElementCount(LEFT_STACK_INDEX);
        SankeyPlotElementAdjacentFlowImpl[] leftFlows = new SankeyPlotElementAdjacentFlowImpl[leftElementCount];
        for (int elementIndex=0; elementIndex < leftElementCount; elementIndex++) {
            double size = accessor.getSizeOfElement(LEFT_STACK_INDEX, elementIndex);
            double elementWeight = size / maxSumSizes;
            leftFlows[elementIndex] = new SankeyPlotElementAdjacentFlowImpl(Collections.emptyList(), elementWeight);
        }
        return leftFlows;
    }

}
