/*
 * Decides which elements in neighbouring stacks of a Sankey plot may be joined by a flow: a left
 * and a right element count as linked when they share at least one member, as supplied by the
 * subclass through getMembers. Links are worked out lazily for each pair of adjacent stacks in
 * getForStackPair, stored as two index tables (left to right and right to left), and cached. After
 * the first call for a pair, the three public queries only look up arrays. getAccessor must
 * already describe every stack at the first query, since the cache is sized from its stack count
 * then.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElementIndexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DiscreteMembersPossiblyFlowHelper<T> {
    /**
     * One slot per pair of adjacent stacks, indexed by the left stack; the array is allocated on
     * first use and its slots are filled one at a time as pairs are queried.
     */
    private StackPairFlowIndicators[] perStackIndicators;
    protected abstract Collection<? extends T> getMembers(SankeyPlotElement element);
    protected abstract SankeyPlotAccessor getAccessor();
    /**
     * Returns whether the element at leftElementIndex shares a member with the element at
     * rightElementIndex in the next stack; a left element with no linked right element has a null
     * row and gives false.
     */
    public boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex, int rightElementIndex) {
        final StackPairFlowIndicators indicators = getForStackPair(leftStackIndex);
        final int[][] perLeftIndexRightIndicesWithFlows = indicators.getPerLeftIndexRightIndicesWithFlows();
        final int[] rightIndices = perLeftIndexRightIndicesWithFlows[leftElementIndex];
        if (rightIndices == null) {
            return false;
        }
        // binary search for longer arrays, linear scan otherwise
        if (rightIndices.length > 10) {
            // Binary search is valid because each row is sorted ascending, since the building loop
            // adds right indices in increasing order. Rows of more than ten entries use the search
            // and shorter rows use the loop below; both give the same answer.
            final int searchResult = Arrays.binarySearch(rightIndices, rightElementIndex);
            return searchResult >= 0;
        }
        for (int eachRightIndex: rightIndices) {
            if (rightElementIndex == eachRightIndex) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the pair whose left stack is stackIndex - 1 and passes every linked left-stack index
     * to the consumer in ascending order; nothing is passed when the row is null.
     */
    public void forEachPreviousElementWithPossibleFlowTo(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer prevElementIndexConsumer) {
        final StackPairFlowIndicators indicators = getForStackPair(stackIndex - 1);
        final int[][] perRightIndexLeftIndicesWithFlows = indicators.getPerRightIndexLeftIndicesWithFlows();
        final int[] leftIndices = perRightIndexLeftIndicesWithFlows[elementIndex];
        if (leftIndices != null) {
            for (int prevElementIndex: leftIndices) {
                prevElementIndexConsumer.accept(prevElementIndex);
            }
        }
    }
    /**
     * Mirror of the method above: reads the pair starting at stackIndex and passes the linked
     * right-stack indices in ascending order.
     */
    public void forEachNextElementWithPossibleFlowFrom(int stackIndex, int elementIndex, SankeyPlotElementIndexConsumer nextElementIndexConsumer) {
        final StackPairFlowIndicators indicators = getForStackPair(stackIndex);
        final int[][] perLeftIndexRightIndicesWithFlows = indicators.getPerLeftIndexRightIndicesWithFlows();
        final int[] rightIndices = perLeftIndexRightIndicesWithFlows[elementIndex];
        if (rightIndices != null) {
            for (int rightElementIndex: rightIndices) {
                nextElementIndexConsumer.accept(rightElementIndex);
            }
        }
    }
    private StackPairFlowIndicators getForStackPair(int leftStackIndex) {
        if (perStackIndicators == null) {
            final SankeyPlotAccessor accessor = getAccessor();
            // There is one gap between each two neighbouring stacks, so 4 stacks give slots 0 to
            // 2.
            perStackIndicators = new StackPairFlowIndicators[accessor.getStackCount() - 1];
        }
        // A filled slot is returned as it is; the shown code never clears slots, so later changes
        // to members are not seen for a pair already computed.
        final StackPairFlowIndicators cached = perStackIndicators[leftStackIndex];
        if (cached != null) {
            return cached;
        }
        final SankeyPlotAccessor accessor = getAccessor();
        final int leftElementCount = accessor.getElementCount(leftStackIndex);
        final List<Set<? extends T>> leftMembersSets = new ArrayList<>(leftElementCount);
        for (int elementIndex = 0; elementIndex < leftElementCount; elementIndex++) {
            final SankeyPlotElement element = accessor.getElement(leftStackIndex, elementIndex);
            final Collection<? extends T> members = getMembers(element);
            final Set<? extends T> membersSet;
            // Empty members get the shared empty set so the flow loop can skip them. An existing
            // Set is used directly for contains, and any other collection is copied into a HashSet
            // so each lookup is a hash probe.
            if (members.isEmpty()) {
                membersSet = Collections.emptySet();
            } else if (members instanceof Set) {
                membersSet = (Set<? extends T>)members;
            } else {
                membersSet = new HashSet<>(members);
            }
            leftMembersSets.add(membersSet);
        }
        final int rightStackIndex = leftStackIndex + 1;
        final int rightElementCount = accessor.getElementCount(rightStackIndex);
        final List<Collection<? extends T>> rightMembersCollections = new ArrayList<>(rightElementCount);
        for (int elementIndex = 0; elementIndex < rightElementCount; elementIndex++) {
            final SankeyPlotElement element = accessor.getElement(rightStackIndex, elementIndex);
            // Right members are kept as given, since they are only iterated, never searched.
            final Collection<? extends T> members = getMembers(element);
            rightMembersCollections.add(members);
        }
        // collect flows
        final List<List<Integer>> perLeftElementIndexRightElementIndices = new ArrayList<>(leftElementCount);
        for (int i = 0; i < leftElementCount; i++) {
            perLeftElementIndexRightElementIndices.add(new ArrayList<>());
        }
        final List<List<Integer>> perRightElementIndexLeftElementIndices = new ArrayList<>(rightElementCount);
        for (int i = 0; i < rightElementCount; i++) {
            perRightElementIndexLeftElementIndices.add(new ArrayList<>());
        }
        // A pair is linked as soon as one right member is found in the left set: left {a, b} and
        // right [c, b] link, while left {a} and right [c] do not. The outer loop runs over left
        // indices and the inner one over right indices, so both sets of index lists come out
        // ascending.
        for (int leftElementIndex = 0; leftElementIndex < leftElementCount; leftElementIndex++) {
            final Set<? extends T> leftMembersSet = leftMembersSets.get(leftElementIndex);
            if (leftMembersSet.isEmpty()) {
                continue;
            }
            final List<Integer> rightElementIndices = perLeftElementIndexRightElementIndices.get(leftElementIndex);
            for (int rightElementIndex = 0; rightElementIndex < rightElementCount; rightElementIndex++) {
                final Collection<? extends T> rightMembers = rightMembersCollections.get(rightElementIndex);
                if (rightMembers.isEmpty()) {
                    continue;
                }
                boolean anyOverlap = false;
                for (T rightMember: rightMembers) {
                    if (leftMembersSet.contains(rightMember)) {
                        anyOverlap = true;
                        break;
                    }
                }
                if (anyOverlap) {
                    rightElementIndices.add(rightElementIndex);
                    final List<Integer> leftElementIndices = perRightElementIndexLeftElementIndices.get(rightElementIndex);
                    leftElementIndices.add(leftElementIndex);
                }
            }
        }
        // convert
        final int[][] perLeftIndexRightIndicesWithFlows = toArray(perLeftElementIndexRightElementIndices);
        final int[][] perRightIndexLeftIndicesWithFlows = toArray(perRightElementIndexLeftElementIndices);
        final StackPairFlowIndicators result;
        result = new StackPairFlowIndicators(perLeftIndexRightIndicesWithFlows, perRightIndexLeftIndicesWithFlows);
        perStackIndicators[leftStackIndex] = result;
        return result;
    }

    /**
     * Both directions of one stack pair, describing the same links: the left table is indexed by
     * left element and lists linked right elements, and the right table does the reverse.
     */
    private static class StackPairFlowIndicators {
        private final int[][] perLeftIndexRightIndicesWithFlows;
        private final int[][] perRightIndexLeftIndicesWithFlows;
        public StackPairFlowIndicators(int[][] perLeftIndexRightIndicesWithFlows, int[][] perRightIndexLeftIndicesWithFlows) {
            this.perLeftIndexRightIndicesWithFlows = perLeftIndexRightIndicesWithFlows;
            this.perRightIndexLeftIndicesWithFlows = perRightIndexLeftIndicesWithFlows;
        }
        public int[][] getPerLeftIndexRightIndicesWithFlows() {
            return perLeftIndexRightIndicesWithFlows;
        }
        public int[][] getPerRightIndexLeftIndicesWithFlows() {
            return perRightIndexLeftIndicesWithFlows;
        }
    }

    /**
     * Leaves null for each empty list, so [[2, 5], [], [0]] becomes {{2, 5}, null, {0}}.
     */
    private static int[][] toArray(List<List<Integer>> listOfListOfIntegers) {
        final int[][] result = new int[listOfListOfIntegers.size()][];
        for (int i = 0; i < listOfListOfIntegers.size(); i++) {
            final List<Integer> listOfIntegers = listOfListOfIntegers.get(i);
            if (!listOfIntegers.isEmpty()) {
                final int[] array = new int[listOfIntegers.size()];
                for (int j = 0; j < listOfIntegers.size(); j++) {
                    array[j] = listOfIntegers.get(j);
                }
                result[i] = array;
            }
        }
        return result;
    }
}
