package com.zalvevio.api.clc.base.taxonomy;

import java.util.stream.IntStream;

public class TaxonomyInfoHelper {

    public static String getTaxonomyAtLevel(final TaxonomyInfo info, ZoologicalTaxonomyLevel level) {
        return info.getTaxonomyAtLevel(level);
    }

    public static String[] toStringArray(final TaxonomyInfo info) {
        // last level with a defined taxonomy level
        int nLevels = 0;
        int iLevel = 0;
        for (ZoologicalTaxonomyLevel l : ZoologicalTaxonomyLevel.values()) {
            iLevel++;
            // This relies on enum declaration order. For example, with only kingdom and class set,
            // nLevels is 3 and the array holds kingdom, "" and class.
            if (!getTaxonomyAtLevel(info, l).isBlank()) nLevels = iLevel;
        }

        // When every level is blank, the result is an empty array.
        if (nLevels == 0) return new String[0];

        // we found a last defined level,
        // let's truncate the array at that level
        return IntStream.range(0,nLevels).mapToObj(i -> getTaxonomyAtLevel(info, ZoologicalTaxonomyLevel.values()[i])).toArray(String[]::new);
    }
}
