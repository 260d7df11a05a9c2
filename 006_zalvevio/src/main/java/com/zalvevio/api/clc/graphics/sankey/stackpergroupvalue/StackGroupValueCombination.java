/*
 * Holds the list of group values that identifies one stack. Its caption is built by the same
 * joining rule as element combinations, so stack and element captions look alike. Equality
 * compares the value lists.
 */
package com.zalvevio.api.clc.graphics.sankey.stackpergroupvalue;

import java.util.List;

public class StackGroupValueCombination {

    private final List<String> groupValues;
    private final String caption;

    /**
     * The list is kept by reference, and the caption is computed now, so later edits to the list
     * do not reach the caption.
     */
    public StackGroupValueCombination(List<String> groupValues) {
        this.groupValues = groupValues;
        caption = getCaption(groupValues);
    }

    public List<String> getGroupValues() {
        return groupValues;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int hashCode() {
        return groupValues.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StackGroupValueCombination that) {
            return this.groupValues.equals(that.groupValues);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return caption;
    }

    /**
     * Delegates so that stack captions use the " - " separator too, e.g. ["a", "b"] gives "a - b".
     */
    public static String getCaption(List<String> groupValues) {
        return ElementGroupValueCombination.getCaption(groupValues);
    }
}
