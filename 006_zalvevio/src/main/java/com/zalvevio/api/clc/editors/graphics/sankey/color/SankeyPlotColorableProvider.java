/*
 * Supplies the list of colorables a coloring panel works with and caches it between calls.
 * getRelevantColorables returns an empty list when the accessor is unavailable or has no stacks.
 * It returns the cached list while isUpToDate holds, and otherwise rebuilds it for the flow type
 * and records the accessor's up-to-date state. Continuous flows take their colorables from the
 * start stack only, so the cache also records the start stack index it was built for.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.color;

import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentTools;
import com.zalvevio.api.clc.graphics.sankey.FlowStartStackIndexSource;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotColorable;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowType;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SankeyPlotColorableProvider {

    private final SankeyPlotAccessorSource plotAccessorSource;

    private final FlowStartStackIndexSource flowStartStackIndexSource;

    /**
     * Null until the first successful build. It tags relevantColorables with the accessor state
     * they were computed from.
     */
    private SankeyPlotUpToDateState cachedItemsForToDateState;
    private List<? extends SankeyPlotColorable> relevantColorables;
    /**
     * Stays -1 until a continuous build records its start stack index; adjacent builds leave it
     * untouched.
     */
    private int cachedForFlowStartStackIndex = -1;

    public SankeyPlotColorableProvider(SankeyPlotAccessorSource plotAccessorSource, FlowStartStackIndexSource flowStartStackIndexSourceSuppler) {
        this.plotAccessorSource = plotAccessorSource;
        this.flowStartStackIndexSource = flowStartStackIndexSourceSuppler;
    }

    public List<? extends SankeyPlotColorable> getRelevantColorables() {
        // With a MutableSankeyPlotAccessorSource that has no accessor yet, this call throws
        // IllegalStateException.
        SankeyPlotAccessor accessor = this.plotAccessorSource.getAccessor();
        if (!accessor.isAvailable()) {
            return Collections.emptyList();
        }
       
        // The empty results returned above and below are never stored, so the cached list and
        // state keep their earlier values.
        if (isUpToDate(accessor)) {
            return this.relevantColorables;
        }

        List<? extends SankeyPlotStack> stacks = accessor.getStacks();
        if (stacks.isEmpty()) {
            return Collections.emptyList();
        }

        // The state is read before the list is built, so the cache is tagged with the state seen
        // when the build began.
        SankeyPlotUpToDateState upToDateState = accessor.getUpToDateState();
        List<? extends SankeyPlotColorable> newRelevantColorables = determineRelevantColorables(accessor);
        this.cachedItemsForToDateState = upToDateState;
        this.relevantColorables = newRelevantColorables;
        return this.relevantColorables;
       
    }

    /**
     * A hit needs a recorded state that the accessor still accepts. For continuous flows only, it
     * also needs an unchanged start stack index; adjacent flows ignore the index.
     */
    private boolean isUpToDate(SankeyPlotAccessor accessor) {
        if (this.cachedItemsForToDateState == null) {
            return false;
        }
        if (!accessor.isUpToDate(this.cachedItemsForToDateState)) {
            return false;
        }
        // There is one additional source of change: If the flow-type is "CONTINUOUS" and the
        // "filter down to one stack"-setting is changed, that does not cause an
        // isUpToDate-change. Thus, we have to explicitly test for a change in that situation.
        SankeyPlotFlowType flowType = accessor.getFlowType();
        if (SankeyPlotFlowType.CONTINUOUS == flowType) {
            int flowStartStackIndex = this.flowStartStackIndexSource.getFlowStartStackIndex();
            if (this.cachedForFlowStartStackIndex != flowStartStackIndex) {
                return false;
            }
        }

        return true;

    }

    /**
     * Only CONTINUOUS and ADJACENT are handled. Any other flow type that reaches a rebuild throws
     * IllegalArgumentException out of getRelevantColorables.
     */
    private List<? extends SankeyPlotColorable> determineRelevantColorables(SankeyPlotAccessor accessor) {

        SankeyPlotFlowType flowType = accessor.getFlowType();
        switch (flowType) {
            case CONTINUOUS:
                return determineRelevantColorablesContinuousFlows(accessor);
            case ADJACENT:
                return determineRelevantColorablesAdjacentFlows(accessor);
            default:
                throw new IllegalArgumentException("Unsupported flow-type " + flowType);
        }

    }

    /**
     * Keeps the first element for each coloring key, in start stack order. For example, keys A, B,
     * A give the first A and then B.
     */
    private List<? extends SankeyPlotColorable> determineRelevantColorablesContinuousFlows(SankeyPlotAccessor accessor) {
        Set<String> visitedKeysForColoring = new HashSet<>();
        int flowStartStackIndex = this.flowStartStackIndexSource.getFlowStartStackIndex();
        SankeyPlotStack startStack = accessor.getStack(flowStartStackIndex);
        List<? extends SankeyPlotElement> elements = startStack.getElements();
        List<SankeyPlotElement> result = new ArrayList<>(elements.size());
        for (SankeyPlotElement element : elements) {
            boolean added = visitedKeysForColoring.add(element.getKeyForColoring());
            if (added) {
                result.add(element);
            }
        }
        // Only continuous results depend on the index, so it is recorded here rather than in
        // getRelevantColorables.
        this.cachedForFlowStartStackIndex = flowStartStackIndex;
        return result;
    }

    private List<? extends SankeyPlotColorable> determineRelevantColorablesAdjacentFlows(SankeyPlotAccessor accessor) {
        List<? extends SankeyPlotStack> stacks = accessor.getStacks();
        // When elements are equivalent across stacks, the equivalence definitions themselves
        // become the colorables instead of individual elements.
        if (CrossStackEquivalentTools.hasCrossStackEquivalentElements(accessor)) {
            return CrossStackEquivalentTools.getEquivalenceDefinitions(accessor);
        } else {
            // Deduplication spans all stacks in order, so a key already taken from stack 0 is not
            // added again from stack 1.
            Set<String> visitedKeysForColoring = new HashSet<>();
            List<SankeyPlotElement> allElements = new ArrayList<>();
            for (SankeyPlotStack stack : stacks) {
                List<? extends SankeyPlotElement> elements = stack.getElements();
                for (SankeyPlotElement element : elements) {
                    boolean added = visitedKeysForColoring.add(element.getKeyForColoring());
                    if (added) {
                        allElements.add(element);
                    }
                }
            }
            return allElements;
        }

    }
}
