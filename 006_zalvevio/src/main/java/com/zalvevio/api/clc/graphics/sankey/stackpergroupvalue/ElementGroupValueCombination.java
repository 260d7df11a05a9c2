/*
 * Holds the list of group values that identifies an element within a stack, and serves as the
 * element's cross-stack equivalence key. The caption is derived once in the constructor by joining
 * the values with " - ". Equality and hashing use only the list, so a caption can match while the
 * objects stay unequal.
 */
package com.zalvevio.api.clc.graphics.sankey.stackpergroupvalue;

import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ElementGroupValueCombination implements CrossStackEquivalenceDefinition {

    public static final String GROUP_VALUE_CAPTION_SEPARATOR = " - ";

    private final List<String> groupValues;
    private final String caption;

    /**
     * The list is stored as given, not copied, so changing it afterwards would change the equality
     * and hash but not the already computed caption.
     */
    public ElementGroupValueCombination(List<String> groupValues) {
        this.groupValues = groupValues;
        caption = getCaption(groupValues);
    }

    public List<String> getGroupValues() {
        return groupValues;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public int hashCode() {
        // Follows `List.hashCode`, consistent with `equals`, which compares the lists element by
        // element.
        return groupValues.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ElementGroupValueCombination that) {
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
     * Example: ["2020", "north"] gives "2020 - north". The one-element list ["2020 - north"] gives
     * the same caption but is not equal to it.
     */
    public static String getCaption(List<String> groupValues) {
        return StringUtils.join(groupValues, GROUP_VALUE_CAPTION_SEPARATOR);
    }
}
