/*
 * Lists the comparison modes for a GLM test, each with a short name and a longer description.
 * getName returns the short text, while getDescription and toString both return the long one.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum GlmComparisons implements Named, Described {
    ANOVALIKE ("Across groups (ANOVA-like)", "Tests for differential expression between any groups, without choosing which pairs of groups to compare." ),
    ALLPAIRS ("All group pairs", "A test for equality of group means will be carried out for all pairs of groups"),
    AGAINSTREFERENCE ("Against control group", "Select control group against whose mean the mean of each of the other groups will be tested for equality");

    final String shortDisplayName;
    final String longDisplayName;

    GlmComparisons(String shortDisplayName, String longDisplayName) {
        this.shortDisplayName = shortDisplayName;
        this.longDisplayName = longDisplayName;
        
    }

    @Override
    public String toString() {
        return this.longDisplayName;
    }

    @Override
    public String getDescription() {
        return longDisplayName;
    }

    @Override
    public String getName() {
        return shortDisplayName;

    }
}
