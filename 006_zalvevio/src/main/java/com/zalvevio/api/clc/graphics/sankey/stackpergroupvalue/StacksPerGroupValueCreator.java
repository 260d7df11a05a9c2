/*
 * Turns a sequence of entries into Sankey stacks, grouping first by the stack values each entry
 * yields and then by its element values within that stack. It runs in three stages. Entries are
 * bucketed into insertion-ordered maps, creating each element once and feeding it every matching
 * entry. Next, the stacks are filtered and ordered. Finally, each stack's elements are ordered
 * before `DefaultSankeyPlotStack` objects are built. Subclasses supply value extraction and
 * element creation, and can override the ordering, filtering and entry-accumulation hooks.
 */
package com.zalvevio.api.clc.graphics.sankey.stackpergroupvalue;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.graphics.sankey.DefaultSankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.support.CrossStackEquivalentElementOrderHelper;
import com.zalvevio.api.clc.util.string.StringSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class StacksPerGroupValueCreator<T, E extends StackPerGroupValueSankeyPlotElement> {

    public List<? extends SankeyPlotStack> createStacks(Iterable<? extends T> entries) {

        // Preprocess:
        Map<StackGroupValueCombination, Map<ElementGroupValueCombination, E>> stackValueToElementValueToElement = new LinkedHashMap<>();
        for (T entry : entries) {
            List<String> stackGroupValues = getStackGroupValues(entry);
            // Entries without stack values are dropped entirely and never reach any element.
            if (stackGroupValues == null) {
                continue;
            }
            StackGroupValueCombination stackValue = new StackGroupValueCombination(stackGroupValues);
            Map<ElementGroupValueCombination, E> elementValueToElement = stackValueToElementValueToElement.get(stackValue);
            // The stack is registered before the element values are checked. An entry with stack
            // values but null element values therefore still creates a stack, which may end up
            // with no elements.
            if (elementValueToElement == null) {
                elementValueToElement = new LinkedHashMap<>();
                stackValueToElementValueToElement.put(stackValue, elementValueToElement);
            }
            List<String> elementGroupValues = getElementGroupValues(entry);
            if (elementGroupValues == null) {
                continue;
            }
            ElementGroupValueCombination elementValue = new ElementGroupValueCombination(elementGroupValues);
            // Entries with equal element values in the same stack share one element, so
            // `addEntryToElement` may be called many times for the same element.
            E element = elementValueToElement.get(elementValue);
            if (element == null) {
                element = createElement(stackValue, elementValue);
                elementValueToElement.put(elementValue, element);
            }
            addEntryToElement(element, entry);
        }

        // Create stacks + elements (un-finished):
        List<? extends StackGroupValueCombination> stackValues = getFilteredAndOrderedStacks(stackValueToElementValueToElement.keySet());
        List<Pair<StackGroupValueCombination, Collection<E>>> perStackElements = new ArrayList<>(stackValues.size());
        for (StackGroupValueCombination stackValue : stackValues) {
            Map<ElementGroupValueCombination, E> elementValueToElement = stackValueToElementValueToElement.get(stackValue);
            // The collection is a live view of the map's values, in the order elements were first
            // created.
            perStackElements.add(Pair.of(stackValue, elementValueToElement.values()));
        }
        // Finish:
        List<Pair<StackGroupValueCombination, List<E>>> finishedPerStackElements = finishElements(perStackElements);

        // Create stacks:
        List<SankeyPlotStack> result = new ArrayList<>(stackValues.size());
        for (Pair<StackGroupValueCombination, List<E>> stackAndElements : finishedPerStackElements) {
            StackGroupValueCombination stackValue = stackAndElements.left();
            List<E> elements = stackAndElements.right();
            SankeyPlotStack stack = new DefaultSankeyPlotStack(stackValue.getCaption(), elements);
            result.add(stack);
        }
        return result;
    }

    /**
     * Gathers every element of every stack, in stack order and then creation order, into a single
     * `CrossStackEquivalentElementOrderHelper`. That helper then orders each stack's elements, so
     * all stacks are ordered against one shared basis.
     */
    protected List<Pair<StackGroupValueCombination, List<E>>> finishElements(List<Pair<StackGroupValueCombination, Collection<E>>> perStackElements) {
        Collection<E> allElements = new ArrayList<>();
        for (Pair<StackGroupValueCombination, Collection<E>> stackAndElements : perStackElements) {
            allElements.addAll(stackAndElements.right());
        }
        CrossStackEquivalentElementOrderHelper orderHelper = CrossStackEquivalentElementOrderHelper.byFirstEncounter(allElements);

        List<Pair<StackGroupValueCombination, List<E>>> result = new ArrayList<>(perStackElements.size());
        for (Pair<StackGroupValueCombination, Collection<E>> stackAndElements : perStackElements) {
            List<E> ordered = orderHelper.getOrdered(stackAndElements.right());
            result.add(Pair.of(stackAndElements.left(), ordered));
        }
        return result;
    }

    /**
     * Keeps every stack in the order its values were first seen, because the key set comes from a
     * `LinkedHashMap`.
     */
    protected List<? extends StackGroupValueCombination> getFilteredAndOrderedStacks(Set<? extends StackGroupValueCombination> stackValues) {
        return new ArrayList<>(stackValues);
    }

    protected abstract List<String> getStackGroupValues(T entry);

    protected abstract List<String> getElementGroupValues(T entry);

    protected abstract E createElement(StackGroupValueCombination stackValue, ElementGroupValueCombination elementValue);

    /**
     * Does nothing by default. Subclasses override it to accumulate entry data such as sizes into
     * the element.
     */
    protected void addEntryToElement(E element, T entry) {
    }

    /**
     * Keeps only the stacks whose caption is in the whitelist, in whitelist order. Example: stacks
     * with captions "a", "b", "c" and whitelist ["c", "x", "a"] give [c, a]. Captions that are not
     * found are skipped, and a caption listed twice appears twice. If two stack values share a
     * caption, the one seen later in the set wins.
     */
    protected static List<? extends StackGroupValueCombination> getFilteredAndOrderedStacksByWhiteList(Set<? extends StackGroupValueCombination> stackValues, List<? extends String> whiteList) {
        Map<String, StackGroupValueCombination> captionToStackValue = new HashMap<>();
        for (StackGroupValueCombination stackValue : stackValues) {
            captionToStackValue.put(stackValue.getCaption(), stackValue);
        }
        List<StackGroupValueCombination> result = new ArrayList<>(whiteList.size());
        for (String caption : whiteList) {
            StackGroupValueCombination stackValue = captionToStackValue.get(caption);
            if (stackValue != null) {
                result.add(stackValue);
            }
        }
        return result;
    }

    /**
     * Orders stacks by caption text, using whatever comparison `StringSorter.getSorted` applies.
     */
    protected static List<? extends StackGroupValueCombination> getOrderedStacksByCaption(Set<? extends StackGroupValueCombination> stackValues) {
        return StringSorter.getSorted(stackValues, StackGroupValueCombination::getCaption);
    }
}
