/*
 * Presents the delegate accessor's stacks with each stack's elements rearranged by an index table
 * that a subclass supplies, keeping each stack's caption. The permuted stacks and the matching
 * index translator are rebuilt lazily whenever the delegate reports that the state captured at the
 * last rebuild is no longer current.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.graphics.sankey.delegate.DelegateIndicesTranslator;
import com.zalvevio.api.clc.graphics.sankey.delegate.DelegatingSankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.delegate.IdentityDelegateIndicesTranslator;
import com.zalvevio.api.clc.graphics.sankey.delegate.ReorderElementsIndicesTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PermutedSankeyPlotAccessor extends DelegatingSankeyPlotAccessor {

    private List<? extends SankeyPlotStack> stacks;
    private SankeyPlotUpToDateState stacksForUpToDateState;
    private DelegateIndicesTranslator indicesTranslator = IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE;

    @Override
    public List<? extends SankeyPlotStack> getStacks() {
        ensureUpToDate();
        return stacks;
    }

    public void ensureUpToDate() {
        // A null state means no rebuild has happened yet. The state is read before rebuilding and
        // stored only after the rebuild succeeds, so if recreateStacks throws, the next call tries
        // again.
        if (stacksForUpToDateState == null || !getDelegate().isUpToDate(stacksForUpToDateState)) {
            SankeyPlotUpToDateState newState = getDelegate().getUpToDateState();
            recreateStacks();
            stacksForUpToDateState = newState;
        }
    }

    private void recreateStacks() {
        SankeyPlotAccessor delegate = getDelegate();
        int stackCount = delegate.getStackCount();
        // With no stacks, the subclass table is never requested.
        if (stackCount == 0) {
            stacks = Collections.emptyList();
            indicesTranslator = IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE;
        } else {
            // Row s maps each position of permuted stack s to an index in the delegate's stack s,
            // and the row's length sets the new stack's size; for a stack [a, b, c], the row {2,
            // 0, 1} gives [c, a, b].
            int[][] perStackElementIndexToOriginalIndex = getPerStackElementIndexToOriginalIndex();
            List<SankeyPlotStack> newStacks = new ArrayList<>(stackCount);
            for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
                int[] elementIndexToOriginalIndex = perStackElementIndexToOriginalIndex[stackIndex];
                SankeyPlotStack stack = delegate.getStack(stackIndex);
                List<? extends SankeyPlotElement> originalElements = stack.getElements();
                List<SankeyPlotElement> permutedElements = new ArrayList<>(elementIndexToOriginalIndex.length);
                for (int originalIndex: elementIndexToOriginalIndex) {
                    SankeyPlotElement element = originalElements.get(originalIndex);
                    permutedElements.add(element);
                }
                SankeyPlotStack newStack = new DefaultSankeyPlotStack(stack.getCaption(), permutedElements);
                newStacks.add(newStack);
            }
            stacks = newStacks;
            // An identity table keeps the shared identity translator instead of building a
            // reordering one.
            if (isIdentity(perStackElementIndexToOriginalIndex)) {
                indicesTranslator = IdentityDelegateIndicesTranslator.IDENTITY_INSTANCE;
            } else {
                indicesTranslator = new ReorderElementsIndicesTranslator(perStackElementIndexToOriginalIndex);
            }
        }
    }

    private static boolean isIdentity(int[][] perStackElementIndexToOriginalIndex) {
        for (int[] elementIndexToOriginalIndex: perStackElementIndexToOriginalIndex) {
            for (int i = 0; i < elementIndexToOriginalIndex.length; i++) {
                if (i != elementIndexToOriginalIndex[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    protected abstract int[][] getPerStackElementIndexToOriginalIndex();

    @Override
    protected DelegateIndicesTranslator getIndicesTranslator() {
        // Returns the translator from the last rebuild without checking that it is current, so it
        // matches getStacks only once getStacks or ensureUpToDate has run.
        return indicesTranslator;
    }

}
