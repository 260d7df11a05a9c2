/*
 * Static helpers that tell whether a plot uses cross-stack equivalent elements and collect the
 * distinct equivalence definitions of all its elements.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CrossStackEquivalentTools {

    /**
     * Decides from the first element of the first non-empty stack alone: if stacks 0 and 1 are
     * empty and stack 2 starts with an equivalent element, the result is true without looking
     * further. A plot with only empty stacks gives false.
     */
    public static boolean hasCrossStackEquivalentElements(SankeyPlotAccessor accessor) {
        assertNoMixOfCrossStackAndNot();
        int stackCount = accessor.getStackCount();
        for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
            int elementCount = accessor.getElementCount(stackIndex);
            if (elementCount > 0) {
                SankeyPlotElement element = accessor.getElement(stackIndex, 0);
                return element instanceof CrossStackEquivalentElement;
            }
        }
        // All stacks are empty - doesn't matter
        return false;
    }

    /**
     * Walks every stack in order, and the LinkedHashSet drops definitions that are equal by equals
     * and hashCode while keeping first-seen order, so a definition shared by three stacks appears
     * once. Any element that is not cross-stack equivalent makes the whole call throw.
     */
    public static List<? extends CrossStackEquivalenceDefinition> getEquivalenceDefinitions(SankeyPlotAccessor accessor) {
        Set<CrossStackEquivalenceDefinition> distinct = new LinkedHashSet<>();
        List<? extends SankeyPlotStack> stacks = accessor.getStacks();
        for (SankeyPlotStack stack: stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            for (SankeyPlotElement element: elements) {
                if (element instanceof CrossStackEquivalentElement) {
                    CrossStackEquivalentElement crossStack = (CrossStackEquivalentElement) element;
                    distinct.add(crossStack.getEquivalenceDefinition());
                } else {
                    assertNoMixOfCrossStackAndNot();
                    throw new UnsupportedOperationException("It is not allowed to have elements that are equivalent across stacks and elements that are not");
                }
            }
        }
        return new ArrayList<>(distinct);
    }

    public static void assertNoMixOfCrossStackAndNot() {
    }

}
