/*
 * Wraps a delegate Sankey accessor and exposes only the elements that the subclass hook picks for
 * each stack. It can also drop elements that do not lie on a chain of flows from the first stack
 * to the last. Results are rebuilt lazily: getStacks and isAvailable call ensureUpToDate, which
 * compares a snapshot of the delegate's up-to-date state and, when stale, takes a new snapshot and
 * calls recreate. recreate computes the surviving delegate indices per stack, then builds the
 * filtered stacks and the index translator from that same array. An all-empty result marks the
 * accessor unavailable.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.graphics.sankey.delegate.DelegateIndicesTranslator;
import com.zalvevio.api.clc.graphics.sankey.delegate.DelegatingSankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.delegate.IdentityDelegateIndicesTranslator;
import com.zalvevio.api.clc.graphics.sankey.delegate.ReorderElementsIndicesTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public abstract class FilteredSankeyPlotAccessor extends DelegatingSankeyPlotAccessor {
    /**
     * Both forward flow passes begin from this stack, and every continuous flow query spans from
     * it to the current stack.
     */
    private static final int FLOW_START_STACK_INDEX = 0;
    public static final String NO_SURVIVORS_FLOW_UNAVAILABLE_MESSAGE =
        "There are no flows passing through all layers after filtering";
    public static final String NO_SURVIVORS_ELEMENTS_UNAVAILABLE_MESSAGE =
        "There are no elements remaining after filtering";
    public static final boolean DEFAULT_REMOVE_NOT_REACHABLE_BY_FLOW = true;
    /**
     * When true, flow-based removal runs only if some stack's include list is shorter than its
     * element count, so an unfiltered plot keeps elements without through-flows.
     */
    public static final boolean DEFAULT_REMOVE_NOT_REACHABLE_BY_FLOW_ONLY_WHEN_FILTERED = true;
    
    /**
     * Sentinel returned by the forward passes when some stack keeps no elements; it is null and
     * compared with ==, so a forward pass must not return null for any other reason.
     */
    private static final List<Set<Pair<Integer, Integer> /* elementIndexOfLeft, elementIndexOfRight */>> 
        PER_STACK_PAIRS_WITH_FLOWS_NO_SURVIVORS = null;
    
    /**
     * Snapshot of the delegate's up-to-date state from the last rebuild; null means no rebuild has
     * happened yet, which makes isFilteredUpToDate false.
     */
    private SankeyPlotUpToDateState delegateUpToDateState;
    
    private List<SankeyPlotStack> filteredStacks;

    /**
     * Identity until a rebuild finds survivors; after that it is built from the same per-stack
     * index arrays as filteredStacks.
     */
    private DelegateIndicesTranslator indicesTranslator = IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE;
    
    /**
     * Set only by recreate; true when filtering left every stack empty, which isAvailable reports
     * as unavailable.
     */
    private boolean noneAfterFiltering;

    @Override
    public List<? extends SankeyPlotStack> getStacks() {
        // Rebuilds first if the delegate changed; the list returned is the one from the last
        // rebuild, and it is empty after an empty or all-filtered result.
        ensureUpToDate();
        return filteredStacks;
    }
    
    @Override
    public boolean isAvailable() {
        // The delegate is checked before rebuilding because ensureUpToDate does nothing while the
        // delegate is unavailable.
        if (!super.isAvailable()) {
            return false;
        }
        ensureUpToDate();
        return !noneAfterFiltering;
    }
    
    @Override
    public String getUnavailableMessage() {
        if (!super.isAvailable()) {
            return super.getUnavailableMessage();
        }
        // The message depends only on isRemoveNotReachableByFlow, not on which step actually
        // emptied the stacks.
        if (isRemoveNotReachableByFlow()) {
            return NO_SURVIVORS_FLOW_UNAVAILABLE_MESSAGE;
        }
        return NO_SURVIVORS_ELEMENTS_UNAVAILABLE_MESSAGE;
    }
    
    protected boolean isFilteredUpToDate() {
        // A null snapshot means the filtered stacks were never built, so a rebuild is forced.
        return delegateUpToDateState != null && 
                getDelegate().isUpToDate(delegateUpToDateState);
    }
    
    protected void onUpdatingFiltered() {
        // The snapshot is taken before recreate runs, so the next check compares the delegate
        // against its state at the start of this rebuild.
        SankeyPlotUpToDateState newUpToDateState = getDelegate().getUpToDateState();
        delegateUpToDateState = newUpToDateState;
    }
    
    /**
     * Protected hooks that return the class defaults; subclasses override them to change how
     * flow-based removal applies.
     */
    protected boolean isRemoveNotReachableByFlow() {
        return DEFAULT_REMOVE_NOT_REACHABLE_BY_FLOW;
    }
    
    protected boolean isRemoveNotReachableByFlowOnlyWhenFiltered() {
        return DEFAULT_REMOVE_NOT_REACHABLE_BY_FLOW_ONLY_WHEN_FILTERED;
    }

    protected void ensureUpToDate() {
        ensureUpToDate(NullActivity.INSTANCE);
    }
    
    public void ensureUpToDate(Activity activity) {
        // While the delegate is unavailable nothing is rebuilt, so the previous filtered stacks
        // and translator stay in place.
        if (!super.isAvailable()) {
            return;
        }
        if (isFilteredUpToDate()) {
            return;
        }
        onUpdatingFiltered();
        recreate(activity);
    }
        
    @Override
    public boolean hasPossiblyFlowAt(int leftStackIndex, int leftElementIndex, int rightStackIndex,
            int rightElementIndex) {
        // Passes the indices unchanged to the parent implementation and applies no extra check of
        // its own.
        return super.hasPossiblyFlowAt(leftStackIndex, leftElementIndex, rightStackIndex, rightElementIndex);
    }


    
    protected void recreate(Activity activity) {
        SankeyPlotAccessor delegate = getDelegate();
        List<? extends SankeyPlotStack> stacks = delegate.getStacks();
        // A delegate without stacks does not count as filtered away, so the accessor stays
        // available with an empty stack list.
        if (stacks.isEmpty()) {
            initToEmpties();
            noneAfterFiltering = false;
            return;
        }
        int[][] perStackFilteredElementIndices = getSurvivingElementIndicesPerStack(delegate, activity);
        // isNone is true only when every stack is empty; a result where just some stacks are empty
        // still builds stacks, including the empty ones.
        if (isNone(perStackFilteredElementIndices)) {
            noneAfterFiltering = true;
            initToEmpties();
            return;
        }
        // The filtered stacks list delegate elements in the order of these arrays, and the
        // translator is built from the same arrays, so the two agree.
        indicesTranslator = new ReorderElementsIndicesTranslator(perStackFilteredElementIndices);
        List<SankeyPlotStack> newFilteredStacks = new ArrayList<>(perStackFilteredElementIndices.length);
        for (int stackIndex = 0; stackIndex < perStackFilteredElementIndices.length; ++stackIndex) {
            int[] filteredElementIndices = perStackFilteredElementIndices[stackIndex];
            List<SankeyPlotElement> survivingElements = new ArrayList<>(filteredElementIndices.length);
        
            for (int elementIndex : filteredElementIndices) {
                // Elements are fetched by delegate index in include-list order, and each filtered
                // stack keeps the caption of its delegate stack.
                SankeyPlotElement element = delegate.getElement(stackIndex, elementIndex);
                survivingElements.add(element);
            }
            SankeyPlotStack stack = stacks.get(stackIndex);
            SankeyPlotStack filteredStack = new DefaultSankeyPlotStack(stack.getCaption(), survivingElements);
            newFilteredStacks.add(filteredStack);
        }
        noneAfterFiltering = false;
        filteredStacks = newFilteredStacks;
    }
    
    private void initToEmpties() {
        filteredStacks = Collections.emptyList();
    }
    
    /**
     * @param delegate The delegate to get info from if needed
     * @param activity the activity to receive progress
     * @return index of sorted surviving elements per stack
     */
    private int[][] getSurvivingElementIndicesPerStack(SankeyPlotAccessor delegate, Activity activity) {
        if (isConsiderFlows(delegate)) {
            return getSurvivingElementIndicesPerStackConsideringFlows(delegate, activity);
        }
        return getSurvivingElementIndicesPerStackNotConsideringFlow(delegate, activity);
    }

    /**
     * Flow-based removal needs the option enabled and more than one stack. With only-when-filtered
     * set, at least one stack must also be narrowed by the include hook. Example: two stacks of 4
     * and 3 elements with include lists null and {0,2} count as filtered, since 3 > 2.
     */
    private boolean isConsiderFlows(SankeyPlotAccessor delegate) {
        if (!isRemoveNotReachableByFlow()) {
            return false;
        }
        // No effect for single stack plots
        if (delegate.getStackCount() == 1) {
            return false;
        }
        if (isRemoveNotReachableByFlowOnlyWhenFiltered()) {
            return isAnyElementFilteredAway(delegate);
        }
        return true;
    }

    private boolean isAnyElementFilteredAway(SankeyPlotAccessor delegate) {
        int stackCount = delegate.getStackCount();
        for (int stackIndex = 0; stackIndex < stackCount; ++stackIndex) {
            int[] elementIndices = getElementIndicesToIncludeOrNullForAll(stackIndex);
            if (elementIndices != null) {
                int elementCount = delegate.getElementCount(stackIndex);
                // A null list keeps all elements, so only a non-null list shorter than the
                // delegate's count counts as filtering.
                if (elementCount > elementIndices.length) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns each stack's include list as is, without looking at flows, so single stacks may come
     * out empty while others keep elements.
     */
    private int[][] getSurvivingElementIndicesPerStackNotConsideringFlow(SankeyPlotAccessor delegate, Activity activity) {
        int stackCount = delegate.getStackCount();
        int[][] result = new int[stackCount][];
        for (int stackIndex = 0; stackIndex < stackCount; ++stackIndex) {
            int[] elementIndices = getElementIndicesToInclude(stackIndex);
            result[stackIndex] = elementIndices;
            activity.setProgress(stackIndex, stackCount);
        }
        return result;
    }

    /**
     * Runs two passes. The forward pass keeps only pairs reachable from stack 0; the backward pass
     * drops pairs whose right element has no surviving pair into the next stack. Survivors
     * therefore lie on a chain of pairs spanning all stacks. Forward list entry i holds the pairs
     * between stacks i and i+1.
     */
    private int[][] getSurvivingElementIndicesPerStackConsideringFlows(SankeyPlotAccessor delegate, Activity activity) {
        // Child activity shares are 0.6 for the forward pass and 0.2 for the backward pass; the
        // final setProgress(1.0) on the parent covers the rest.
        double forwardRelativeProgress = 0.6;
        double backwardRelativeProgress = 0.2;
        int stackCount = delegate.getStackCount();
        Activity forwardActivity = activity.getChildActivity(forwardRelativeProgress);
        forwardActivity.setCurrentActivity("Filtering by flows left to right");
        List<Set<Pair<Integer, Integer> /* elementIndexOfLeft, elementIndexOfRight */>> 
            perStackPairsWithFlowsGoingForward = getPerStackPairsWithFlowsGoingForward(delegate, forwardActivity);
        if (PER_STACK_PAIRS_WITH_FLOWS_NO_SURVIVORS == perStackPairsWithFlowsGoingForward) {
            return createSurvivingWhenNone(stackCount);
        }
        List<Set<Pair<Integer, Integer> /* elementIndexOfLeft, elementIndexOfRight */>> 
            perStackPairsWithFlowsGoingBackwards = new ArrayList<>(stackCount - 1);
        // The last forward set needs no pruning because no stack lies to its right, so it seeds
        // the backward list.
        perStackPairsWithFlowsGoingBackwards.add(
                perStackPairsWithFlowsGoingForward.get(perStackPairsWithFlowsGoingForward.size() - 1));
        Activity backwardsActivity = activity.getChildActivity(backwardRelativeProgress);
        backwardsActivity.setCurrentActivity("Filtering by flows right to left");
        int backwardsProgressIndex = 0;
        int backwardsProgressCount = stackCount - 1;
        // Walks from the second-to-last stack down to stack 1, each time pruning the forward set
        // between stackIndex-1 and stackIndex. Example with three stacks: forward sets are
        // {(0,0),(1,1)} and {(0,2)}. At stackIndex 1 the left ends of {(0,2)} are {0}, so only
        // (0,0) stays and element 1 of the first two stacks is dropped.
        for (int stackIndex = stackCount - 2; stackIndex > 0; --stackIndex) {
            Set<Pair<Integer, Integer> /* elementIndexOfLeft, elementIndexOfRight */> forNext = 
                    perStackPairsWithFlowsGoingBackwards.get(perStackPairsWithFlowsGoingBackwards.size() - 1);
            Set<Integer> thisStackElementIndicesHavingFlowToNext = new HashSet<>();
            for (Pair<Integer, Integer> nextPair : forNext) {
                thisStackElementIndicesHavingFlowToNext.add(nextPair.left());
            }
            Set<Pair<Integer, Integer>> forThisBeforeCheckingAgainstNext = perStackPairsWithFlowsGoingForward.get(stackIndex - 1);
            Set<Pair<Integer, Integer> /* elementIndexOfLeft, elementIndexOfRight */> forThisAfterCheckingAgainstNext
                = new LinkedHashSet<>();
            for (Pair<Integer, Integer> pair : forThisBeforeCheckingAgainstNext) {
                if (thisStackElementIndicesHavingFlowToNext.contains(pair.right())) {
                    forThisAfterCheckingAgainstNext.add(pair);
                }
            }
            if (forThisAfterCheckingAgainstNext.isEmpty()) {
                // Blocked, no surviving elements in this layer
                return createSurvivingWhenNone(stackCount);
            }
            perStackPairsWithFlowsGoingBackwards.add(forThisAfterCheckingAgainstNext);
            backwardsActivity.setProgress(backwardsProgressIndex, backwardsProgressCount);
            ++backwardsProgressIndex;
        }
        // backwards I was using add, need to go forward
        Collections.reverse(perStackPairsWithFlowsGoingBackwards);
        activity.setCurrentActivity("Finalizing columns");
        int[][] result = new int[stackCount][];
        
        // After the reversal, entry i again holds the pairs between stacks i and i+1. Stack 0
        // therefore takes the left ends of entry 0, and each later stack takes the right ends of
        // the entry before it.
        Set<Pair<Integer, Integer>> forFirstAndSecond = perStackPairsWithFlowsGoingBackwards.get(0);
        boolean[] survivingFirstIndicesMarker = new boolean[delegate.getElementCount(0)];
        for (Pair<Integer, Integer> pair : forFirstAndSecond) {
            survivingFirstIndicesMarker[pair.left()] = true;
        }
        result[0] = selectSurvivingElementIndices(0, survivingFirstIndicesMarker);
        
        for (int stackIndex = 1; stackIndex < stackCount; ++stackIndex) {
            Set<Pair<Integer, Integer>> pairs = perStackPairsWithFlowsGoingBackwards.get(stackIndex - 1);
            boolean[] survivingIndicesMarker = new boolean[delegate.getElementCount(stackIndex)];
            for (Pair<Integer, Integer> pair : pairs) {
                survivingIndicesMarker[pair.right()] = true;
            }
            result[stackIndex] = selectSurvivingElementIndices(stackIndex, survivingIndicesMarker);        
            
        }
        activity.setProgress(1.0);
        return result;
    }

    /**
     * Counts the marked entries, then walks the include list in its own order and keeps the marked
     * indices, so survivors follow include order, not index order. Marks only come from included
     * indices, which fills the result exactly. Example: include {3,0,2} with marks at 0 and 3
     * gives {3,0}.
     */
    private int[] selectSurvivingElementIndices(int stackIndex, boolean[] survivorMarkers) {
        int survivorCount = 0;
        for (boolean marker : survivorMarkers) {
            if (marker) {
                ++survivorCount;
            }
        }
        int[] result = new int[survivorCount];
        
        int nextSurvivorIndex = 0;
        int[] elementIndicesToInclude = getElementIndicesToInclude(stackIndex);
        for (int elementIndex : elementIndicesToInclude) {
            if (survivorMarkers[elementIndex]) {
                result[nextSurvivorIndex] = elementIndex;
                ++nextSurvivorIndex;
            }
        }
        return result;
    }

    private List<Set<Pair<Integer, Integer>>> getPerStackPairsWithFlowsGoingForward(SankeyPlotAccessor delegate, 
                    Activity activity) {
        // Only continuous and adjacent flow types are handled; any other type throws
        // IllegalArgumentException.
        SankeyPlotFlowType flowType = delegate.getFlowType();
        switch (flowType) {
        case CONTINUOUS:
            return getPerStackPairsWithFlowsGoingForwardContinuous(delegate, activity);
        case ADJACENT:
            return getPerStackPairsWithFlowsGoingForwardAdjacent(delegate, activity);
        default:
            throw new IllegalArgumentException("Unexpected flowType " + flowType);
        }
    }
    
    /**
     * Tracks whole paths from stack 0. Each surviving path to the previous stack is extended by
     * each included element and kept only if the delegate reports positive continuous flow along
     * the whole path. The number of kept paths can grow as the product of survivors per stack.
     */
    private List<Set<Pair<Integer, Integer>>> getPerStackPairsWithFlowsGoingForwardContinuous(SankeyPlotAccessor delegate, 
            Activity activity) {
        
        List<int[]> goingForwards = new ArrayList<>();
        int[] elementIndicesToIncludeForStart = getElementIndicesToInclude(FLOW_START_STACK_INDEX);
        
        goingForwards.add(elementIndicesToIncludeForStart);
        
        List<Collection<int[]>> perStackElementIndicesHavingFlows = new ArrayList<>();
        Collection<int[]> elementIndicesHavingFlowsFromStart = new ArrayList<>(elementIndicesToIncludeForStart.length);
        for (int startElementIndex : elementIndicesToIncludeForStart) {
            elementIndicesHavingFlowsFromStart.add(new int[] {startElementIndex});
        }
        perStackElementIndicesHavingFlows.add(elementIndicesHavingFlowsFromStart);
        int stackCount = delegate.getStackCount();
        List<Set<Pair<Integer, Integer>>> perStackPairsWithFlowsGoingForward = new ArrayList<>(stackCount - 1);

        for (int stackIndex = FLOW_START_STACK_INDEX + 1; stackIndex < stackCount; ++stackIndex) {
            Collection<int[]> allElementIndicesHavingFlowsForPrevious = perStackElementIndicesHavingFlows.get(stackIndex - 1);
            Collection<int[]> allElementIndicesHavingFlowsForThis = new ArrayList<>();
            int[] elementIndicesToInclude = getElementIndicesToInclude(stackIndex);
            Set<Pair<Integer, Integer>> pairsWithFlows = new LinkedHashSet<>();
            for (int elementIndex : elementIndicesToInclude) {
                for (int[] elementIndicesHavingFlowsForPrevious : allElementIndicesHavingFlowsForPrevious) {
                    int[] tryElementIndices = Arrays.copyOf(elementIndicesHavingFlowsForPrevious, 
                            elementIndicesHavingFlowsForPrevious.length + 1);
                    tryElementIndices[elementIndicesHavingFlowsForPrevious.length] = elementIndex;
                    ContinuousFlowDefinition flowDefinition = new DefaultContinuousFlowDefinition(FLOW_START_STACK_INDEX,
                            stackIndex, tryElementIndices);
                    double flow = delegate.getContinuousFlow(flowDefinition);

                    // Zero or negative flow drops the path. The recorded pair is the path's last
                    // two elements, and the set merges duplicate pairs that come from different
                    // paths.
                    if (flow > 0) {
                        allElementIndicesHavingFlowsForThis.add(tryElementIndices);
                        // This is also a pair where flows are surviving the filtering
                        int prevElementIndex = elementIndicesHavingFlowsForPrevious[elementIndicesHavingFlowsForPrevious.length - 1];
                        pairsWithFlows.add(Pair.of(prevElementIndex, elementIndex));
                    }
                }
            }
            // A stack with no surviving path ends the pass with the sentinel, since no path can
            // then span all stacks.
            if (allElementIndicesHavingFlowsForThis.isEmpty()) {
                return PER_STACK_PAIRS_WITH_FLOWS_NO_SURVIVORS;
            }
            perStackElementIndicesHavingFlows.add(allElementIndicesHavingFlowsForThis);
            perStackPairsWithFlowsGoingForward.add(pairsWithFlows);
        }        
        return perStackPairsWithFlowsGoingForward;
    }

    /**
     * An adjacent flow counts as present whenever the delegate returns a non-null flow object for
     * its definition.
     */
    private List<Set<Pair<Integer, Integer>>> getPerStackPairsWithFlowsGoingForwardAdjacent(SankeyPlotAccessor delegate,
            Activity activity) {
        return getPerStackPairsWithFlowsGoingForwardAdjacent(delegate, activity, 
                flowDefinition -> {
                            AdjacentFlow flow = delegate.getAdjacentFlow(flowDefinition);
                            return flow != null;
                            }
                );
    }
    
    /**
     * Unlike the continuous pass, only neighbouring stacks are checked. An included element
     * survives if any surviving element of the previous stack passes the predicate with it, and
     * every such pair is recorded. Example: previous survivors {0,2}, and element 1 with a flow
     * only from 2 survives with pair (2,1).
     */
    private List<Set<Pair<Integer, Integer>>> getPerStackPairsWithFlowsGoingForwardAdjacent(SankeyPlotAccessor delegate,
            Activity activity, Predicate<AdjacentFlowDefinition> predicate) {
        int[] elementIndicesToIncludeForStart = getElementIndicesToInclude(FLOW_START_STACK_INDEX);
        
        int[] prevSurvivingElementIndices = elementIndicesToIncludeForStart;
        int stackCount = delegate.getStackCount();
        List<Set<Pair<Integer, Integer>>> perStackPairsWithFlowsGoingForward = new ArrayList<>(stackCount - 1);

        for (int stackIndex = FLOW_START_STACK_INDEX + 1; stackIndex < stackCount; ++stackIndex) {
            
            int prevStackIndex = stackIndex - 1;
            int[] elementIndicesToInclude = getElementIndicesToInclude(stackIndex);
            List<Integer> survivingElementIndices = new ArrayList<>();
            Set<Pair<Integer, Integer>> pairsWithFlows = new LinkedHashSet<>();
            for (int elementIndex : elementIndicesToInclude) {
                boolean shouldSurvive = false;
                for (int prevElementIndex : prevSurvivingElementIndices) {
                    AdjacentFlowDefinition flowDefinition = new DefaultAdjacentFlowDefinition(prevStackIndex, 
                            prevElementIndex, stackIndex, elementIndex);
                    if (predicate.test(flowDefinition)) {
                        pairsWithFlows.add(Pair.of(prevElementIndex, elementIndex));
                        shouldSurvive = true;
                    }
                }
                if (shouldSurvive) {
                    survivingElementIndices.add(elementIndex);
                }
            }
            // A stack that keeps no element ends the pass with the sentinel.
            if (survivingElementIndices.isEmpty()) {
                return PER_STACK_PAIRS_WITH_FLOWS_NO_SURVIVORS;
            }
            perStackPairsWithFlowsGoingForward.add(pairsWithFlows);
            int[] survivingElementIndicesArray = new int[survivingElementIndices.size()];
            for (int i = 0; i < survivingElementIndices.size(); ++i) {
                survivingElementIndicesArray[i] = survivingElementIndices.get(i);
            }
            // Only this stack's survivors feed the next stack, so an element not reachable from
            // stack 0 never starts a pair.
            prevSurvivingElementIndices = survivingElementIndicesArray;
            activity.setProgress(stackIndex, stackCount);
            
        }

        return perStackPairsWithFlowsGoingForward;
    }

    private static int[][] createSurvivingWhenNone(int stackCount) {
        // Gives one empty array per stack, which isNone recognises as no survivors.
        return new int[stackCount][0];
    }

    /**
     * Also returns true for zero stacks, since no array has any entry.
     */
    private static boolean isNone(int[][] perStackElementIndices) {
        for (int[] elementIndices : perStackElementIndices) {
            if (elementIndices.length > 0) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected DelegateIndicesTranslator getIndicesTranslator() {
        return indicesTranslator;
    }
    
    /**
     * A null include list is expanded to 0 .. count-1 of the delegate stack, so callers always get
     * an array.
     */
    private int[] getElementIndicesToInclude(int stackIndex) {
        int[] elementIndices = getElementIndicesToIncludeOrNullForAll(stackIndex);
        if (elementIndices != null) {
            return elementIndices;
        }
        int elementCount = getDelegate().getElementCount(stackIndex);
        int[] defaultElementIndices = new int[elementCount];
        for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
            defaultElementIndices[elementIndex] = elementIndex;
        }
        return defaultElementIndices;
        
    }
    /**
     * Indicates which element indices to include, or null to include all
     * @param stackIndex stack index to get elements for
     * @return indices of elements to keep and to sort for surviving, null means all
     */
    protected abstract int[] getElementIndicesToIncludeOrNullForAll(int stackIndex);
}
