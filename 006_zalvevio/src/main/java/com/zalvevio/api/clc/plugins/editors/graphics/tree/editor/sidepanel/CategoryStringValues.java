/*
 * Picks a default string for a new group by choosing the candidate from getValues that the
 * category's other groups use least, so new groups tend to get distinct values.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CategoryStringValues extends CategoryValue<String> {
    public Object saveValueToModel(String value){
        return value;
    }
    public CategoryStringValues(AbstractMetadataLayoutModel model) {
        super(model);
    }
    @Override
    public String loadValueFromModel(Object object) {
        return (String)object;
    }
    @Override
    protected String getNewValue(
            String category,
            String group,
            Map<String, String> otherGroupsValues) {
        if(group == null) // Default
            return "None";
        // Every candidate starts at zero so unused ones can win, and LinkedHashMap keeps the
        // getValues order, which decides ties.
        Map<String, Integer> otherValuesSeenAmounts = new LinkedHashMap<>();
        for(String s : getValues()) {
            otherValuesSeenAmounts.put(s, 0);
        }
        // Get the list of counts of the other values
        for(Map.Entry<String, String> entry: otherGroupsValues.entrySet()) {
            String value = entry.getValue();
            Integer seenAmount = otherValuesSeenAmounts.get(value);
            // Values outside the candidate list are counted too, so they can also be chosen.
            if(seenAmount == null)
                seenAmount = 0;
            otherValuesSeenAmounts.put(value, seenAmount+1);
        }
        // Ignore the default
        otherValuesSeenAmounts.remove("None");
        // Find the least seen value that is not none
        String leastSeenValue = null;
        int leastSeenAmount = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> entry : otherValuesSeenAmounts.entrySet()) {
            String value = entry.getKey();
            Integer seenAmount = entry.getValue();
            // Strict less-than keeps the first entry on ties. For example, candidates A, B and C
            // with other groups using A and B give counts 1, 1 and 0, so C is returned.
            if(seenAmount < leastSeenAmount) {
                leastSeenValue = value;
                leastSeenAmount = seenAmount;
            }
        }
        // Null only when no entry is left, for example with no candidates and no other values.
        return leastSeenValue == null ? getDefaultValue() : leastSeenValue;
    }
    protected abstract Iterable<String> getValues();
    protected abstract String getDefaultValue();
}
