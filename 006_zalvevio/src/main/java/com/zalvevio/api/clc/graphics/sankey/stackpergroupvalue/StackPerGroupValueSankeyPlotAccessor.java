/*
 * Answers adjacent-flow queries for plots where elements are matched between neighbouring stacks
 * by equal element group values. On the first query, `ensureInitialized` links each element to the
 * one element in the next stack with the same combination, if there is one, and precomputes that
 * flow from both elements' sizes. It also records the reverse link. Every query method reads these
 * two cached tables, so any element has at most one next and one previous flow partner. The stacks
 * must not change after the first query, because the tables are never rebuilt.
 */
package com.zalvevio.api.clc.graphics.sankey.stackpergroupvalue;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlow;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElementIndexConsumer;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StackPerGroupValueSankeyPlotAccessor implements SankeyPlotAccessor {

    /**
     * Marks a right-stack element that no left-stack element matched. It is safe as a sentinel
     * because real indices are never negative.
     */
    private static final int NO_PREVIOUS_ELEMENT_WITH_FLOW = -1;

    /**
     * Indexed [left stack][left element], with one row per adjacent pair, so its length is stack
     * count minus one. A null entry means no equal combination exists in the next stack.
     */
    private NeighbourAndFlow[][] perStackNeighbourAndFlows;
    /**
     * Indexed [left stack][right element], giving the matching left element index or the sentinel.
     */
    private int[][] perStackPreviousElementWithFlow;

    @Override
    public StackPerGroupValueSankeyPlotElement getElement(int stackIndex, int elementIndex) {
        // Assumes every element this accessor serves is a `StackPerGroupValueSankeyPlotElement`.
        // Any other type throws `ClassCastException`.
        return (StackPerGroupValueSankeyPlotElement) SankeyPlotAccessor.super.getElement(stackIndex, elementIndex);
    }

    @Override
    public void forEachNextElementWithPossibleFlowFrom(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer nextElementIndexConsumer) {
        ensureInitialized();
        NeighbourAndFlow[] neighboursAndFlows = perStackNeighbourAndFlows[stackIndex];
        NeighbourAndFlow neighbourAndFlow = neighboursAndFlows[elementIndex];
        if (neighbourAndFlow != null) {
            nextElementIndexConsumer.accept(neighbourAndFlow.getRightElementIndex());
        }
    }

    @Override
    public void forEachPreviousElementWithPossibleFlowTo(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer prevElementIndexConsumer) {
        ensureInitialized();
        // Rows are keyed by the left stack, so the row for the pair ending at `stackIndex` is
        // `stackIndex - 1`. Passing stack 0 gives index -1 and an array index exception.
        int[] previousElementWithFlow = perStackPreviousElementWithFlow[stackIndex - 1];
        int prevElementIndex = previousElementWithFlow[elementIndex];
        if (NO_PREVIOUS_ELEMENT_WITH_FLOW != prevElementIndex) {
            prevElementIndexConsumer.accept(prevElementIndex);
        }
    }

    @Override
    public boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex) {
        ensureInitialized();
        NeighbourAndFlow[] neighbourAndFlows = perStackNeighbourAndFlows[leftStackIndex];
        NeighbourAndFlow neighbourAndFlow = neighbourAndFlows[leftElementIndex];
        if (neighbourAndFlow == null) {
            return false;
        }
        // True only for the single precomputed partner. Any other right element index has no flow.
        if (rightElementIndex == neighbourAndFlow.getRightElementIndex()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public AdjacentFlow getAdjacentFlow(AdjacentFlowDefinition flowDefinition) {
        ensureInitialized();

        int stackIndex = flowDefinition.getLeftStackIndex();
        NeighbourAndFlow[] neighbourAndFlows = perStackNeighbourAndFlows[stackIndex];
        int leftElementIndex = flowDefinition.getLeftElementIndex();
        NeighbourAndFlow neighbourAndFlow = neighbourAndFlows[leftElementIndex];
        // Null means the left element has no partner. The next check also returns null when the
        // requested right element is not the partner.
        if (neighbourAndFlow == null) {
            return null;
        }
        int rightElementIndex = flowDefinition.getRightElementIndex();
        if (rightElementIndex == neighbourAndFlow.getRightElementIndex()) {
            return neighbourAndFlow.getFlow();
        } else {
            return null;
        }
    }

    /**
     * Builds the tables lazily on the first query. Both fields are assigned only at the very end,
     * so an exception partway through leaves them null, and the next query runs the whole build
     * again.
     */
    private void ensureInitialized() {
        if (perStackNeighbourAndFlows == null) {
            int stackCount = getStackCount();
            // Flows need a pair of stacks, so zero or one stack is rejected rather than producing
            // empty tables.
            if (stackCount < 2) {
                throw new IllegalStateException("Did not expect to be queried for adjacent flows when there is " + stackCount + " stack(s)");
            }
            // First pass: checks every stack, including the last, for two elements with the same
            // combination. A duplicate would make the match to the neighbouring stack ambiguous.
            List<Map<ElementGroupValueCombination, Integer>> perStackGroupValueToElementIndex = new ArrayList<>(stackCount);
            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                int elementCount = getElementCount(stackIndex);
                Map<ElementGroupValueCombination, Integer> groupValueToElementIndex = new HashMap<>(elementCount);
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    StackPerGroupValueSankeyPlotElement element = getElement(stackIndex, elementIndex);
                    ElementGroupValueCombination combination = element.getElementGroupValueCombination();
                    Integer existingElementIndex = groupValueToElementIndex.get(combination);
                    if (existingElementIndex != null) {
                        throw new IllegalStateException("Get two elements with " + combination + " in stack " + stackIndex + " - at " + existingElementIndex + " and then " + elementIndex);
                    }
                    groupValueToElementIndex.put(combination, elementIndex);
                }
                perStackGroupValueToElementIndex.add(groupValueToElementIndex);
            }
            // One row per adjacent stack pair: stacks 0..n-1 give pairs 0..n-2.
            NeighbourAndFlow[][] newPerStackNeighbourAndFlows = new NeighbourAndFlow[stackCount - 1][];
            int[][] newPerStackPreviousElementWithFlow = new int[stackCount - 1][];
            for (int stackIndex = 0; stackIndex < stackCount - 1; stackIndex++) {
                int nextStackIndex = stackIndex + 1;
                int nextElementCount = getElementCount(nextStackIndex);
                // Rebuilds the combination-to-index map for the right stack of this pair, so that
                // each left element can be matched with a single hash lookup.
                Map<ElementGroupValueCombination, Integer> nextGroupValueToElementIndex = new HashMap<>(nextElementCount);
                for (int nextElementIndex = 0; nextElementIndex < nextElementCount; nextElementIndex++) {
                    StackPerGroupValueSankeyPlotElement nextElement = getElement(nextStackIndex, nextElementIndex);
                    ElementGroupValueCombination nextCombination = nextElement.getElementGroupValueCombination();
                    Integer existingElementIndex = nextGroupValueToElementIndex.get(nextCombination);
                    if (existingElementIndex != null) {
                        throw new IllegalStateException("Get two elements with " + nextCombination + " in stack " + nextStackIndex + " - at " + existingElementIndex + " and then " + nextElementIndex);
                    }
                    nextGroupValueToElementIndex.put(nextCombination, nextElementIndex);
                }
                int elementCount = getElementCount(stackIndex);
                NeighbourAndFlow[] neighbourAndFlows = new NeighbourAndFlow[elementCount];
                // Sized by the right stack's element count, and pre-filled with the sentinel so
                // that unmatched right elements read as having no previous element.
                int[] previousElementWithFlow = new int[nextElementCount];
                Arrays.fill(previousElementWithFlow, NO_PREVIOUS_ELEMENT_WITH_FLOW);
                for (int elementIndex = 0; elementIndex < elementCount; elementIndex++) {
                    StackPerGroupValueSankeyPlotElement element = getElement(stackIndex, elementIndex);
                    ElementGroupValueCombination combination = element.getElementGroupValueCombination();
                    // Example: left stack [A, B] and right stack [B, C]. A finds nothing, so its
                    // entry stays null. B finds right index 0, so `neighbourAndFlows` becomes
                    // [null, (0, flow)] and `previousElementWithFlow` becomes [1, -1].
                    Integer nextElementIndex = nextGroupValueToElementIndex.get(combination);
                    if (nextElementIndex != null) {
                        StackPerGroupValueSankeyPlotElement nextElement = getElement(nextStackIndex, nextElementIndex);
                        double sizeOfLeft = getSizeOfElement(element);
                        double sizeOfRight = getSizeOfElement(nextElement);
                        // The flow is built from the left and right element sizes, so each matched
                        // pair gets a fixed flow value here, and later queries return that same
                        // object.
                        AdjacentFlow flow = new AdjacentFlow(sizeOfLeft, sizeOfRight);
                        NeighbourAndFlow neighbourAndFlow = new NeighbourAndFlow(nextElementIndex, flow);
                        neighbourAndFlows[elementIndex] = neighbourAndFlow;
                        previousElementWithFlow[nextElementIndex] = elementIndex;
                    }
                }
                newPerStackNeighbourAndFlows[stackIndex] = neighbourAndFlows;
                newPerStackPreviousElementWithFlow[stackIndex] = previousElementWithFlow;
            }
            this.perStackNeighbourAndFlows = newPerStackNeighbourAndFlows;
            this.perStackPreviousElementWithFlow = newPerStackPreviousElementWithFlow;
        }
    }

    @Override
    public boolean isDetailsForFlowsSupported() {
        // Only the fixed left-size/right-size flow is available, with no finer breakdown per flow.
        return false;
    }

    @Override
    public SankeyPlotFlowType getFlowType() {
        return SankeyPlotFlowType.ADJACENT;
    }

    /**
     * Pairs the matched right element index with its precomputed flow, so a single array slot
     * answers both "which neighbour" and "how much".
     */
    private static class NeighbourAndFlow {
        private final int rightElementIndex;
        private final AdjacentFlow flow;

        public NeighbourAndFlow(int rightElementIndex, AdjacentFlow flow) {
            this.rightElementIndex = rightElementIndex;
            this.flow = flow;
        }

        public int getRightElementIndex() {
            return rightElementIndex;
        }

        public AdjacentFlow getFlow() {
            return flow;
        }
    }


}
