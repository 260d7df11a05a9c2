/*
 * Gives each group of a category a default double value derived from a min–max range, spread by
 * the groups' own numeric values when every group name parses as a number and by list position
 * otherwise.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.List;
import java.util.Map;

final class CategoryDoubleValues extends CategoryValue<Double> {
    private final double min;
    private final double max;
    public CategoryDoubleValues(AbstractMetadataLayoutModel model, double min, double max){
        super(model);
        this.min = min;
        this.max = max;
    }
    @Override
    public Object saveValueToModel(Double value) {
        return value;
    }

    @Override
    public Double loadValueFromModel(Object object) {
        return (Double)object;
    }
    /**
     * Null parses as 0.0, while any other unparsable string yields null, which the caller treats
     * as "not all groups are numbers".
     */
    private Double toDouble(String str) {
        if(str == null)
            return 0.0;
        try {
            return Double.valueOf(str);
        } catch(NumberFormatException e) {
            return null;
        }
    }
    @Override
    protected Double getNewValue(String category, String group, Map<String, Double> otherGroupsValues) {
        if(group == null)
            return 0d;
        List<String> groups = getModel().getCategoryGroups(category);
        boolean allGroupsAreNumbers = true;
        double minGroup = Double.MAX_VALUE;
        double maxGroup = -Double.MAX_VALUE;
        for(String groupIt : groups) {
            Double groupItDouble = toDouble(groupIt);
            if(groupItDouble == null) {
                allGroupsAreNumbers = false;
                break;
            }
            if(groupItDouble < minGroup)
                minGroup = groupItDouble;
            if(groupItDouble > maxGroup)
                maxGroup = groupItDouble;
        }
        // The lowest 20% of the range is kept as a floor. With min 0, max 10 and groups "1" and
        // "3", minSize is 2; group "3" gives groupSize 10 and so 2+0.8*10=10, and group "1" gives
        // 2.
        double minSizePercentage = 0.2;
        double minSize = min + (max - min) * minSizePercentage;
        if(allGroupsAreNumbers) {
            Double groupDouble = toDouble(group);
            double groupSize = min + (max - min) * (groupDouble - minGroup) / (maxGroup - minGroup);
            return minSize + (1 - minSizePercentage) * groupSize;
        } else {
            // Position-based spread. With three groups, min 0 and max 10, index 1 gives 10*1/2=5
            // and so 2+0.8*5=6. The product is a double, so the division is not integer division.
            int groupsIndex = groups.indexOf(group);
            return minSize + (1 - minSizePercentage) * (min + (max - min)*groupsIndex / (groups.size() - 1));
        }

    }
}
