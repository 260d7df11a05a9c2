/*
 * Records which column index belongs to each VariantAttribute, and, per AlleleColumn, which index
 * belongs to each partial allele number. Lookups return null for any column or allele number never
 * set. maxIndex tracks the largest partial allele number passed to setNestedValue and never drops
 * below FIRST_INDEX. modificationCount rises by one on every set call, so callers can compare two
 * readings to see whether the map changed between them.
 */
package com.zalvevio.base.algo;

import java.util.HashMap;
import java.util.Map;

public class ColumnIndexMap {

    public static final int FIRST_INDEX = 1;
    private final Map<VariantAttribute, Integer> valuesByColumn = new HashMap<VariantAttribute, Integer>();
    private final Map<AlleleColumn, Map<Integer, Integer>> nestedValues = new HashMap<AlleleColumn, Map<Integer, Integer>>();
    private int maxIndex;
    private int modificationCount;

    public ColumnIndexMap() {
        maxIndex = FIRST_INDEX;
        modificationCount = 0;
    }

    public void setValue(final VariantAttribute column, final int index) {
        valuesByColumn.put(column, index);
        modificationCount++;
    }

    /**
     * The inner map for a column is created on first use, and a repeated allele number overwrites
     * its earlier index. For example, with allele numbers 1 and 3 set, maxIndex becomes 3, which
     * is the allele number, not the stored index.
     */
    public void setNestedValue(final AlleleColumn column, final int partialAllele, final int index) {
        if (!nestedValues.containsKey(column)) {
            final Map<Integer, Integer> newMap = new HashMap<Integer, Integer>();
            nestedValues.put(column, newMap);
        }
        final Map<Integer, Integer> innerMap = nestedValues.get(column);
        innerMap.put(Integer.valueOf(partialAllele), Integer.valueOf(index));
        maxIndex = Math.max(maxIndex, partialAllele);
        modificationCount++;
    }

    public Integer getValue(final VariantAttribute info) {

        if (valuesByColumn.containsKey(info)) {
            return valuesByColumn.get(info);
        } else {
            return null;
        }
    }

    public Integer getNestedValue(final AlleleColumn column, final Integer partialAlleleIndex) {
        if (!nestedValues.containsKey(column)) {
            return null;
        }
        final Map<Integer, Integer> innerMap = nestedValues.get(column);
        if (innerMap.containsKey(partialAlleleIndex)) {
            return innerMap.get(partialAlleleIndex);
        } else {
            return null;
        }
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public int getModificationCount() {
        return modificationCount;
    }
}
