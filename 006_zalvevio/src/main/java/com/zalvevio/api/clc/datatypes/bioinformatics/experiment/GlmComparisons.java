package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/**
 * The methods of analytical comparisons within experimental factors. Here we assume that each observation is
 * assigned to a unique group within the factor.
 */
public enum GlmComparisons implements Named, Described {
    /**
     * A single test for group equality among any of the groups within a factor is conducted.
     */
    ANOVALIKE("Across groups (ANOVA-like)", "Tests for differential expression between any groups, without choosing which pairs of groups to compare."),

    /**
     * A test for mean equality is carried out for all group pairs within that factor
     */
    ALLPAIRS("All group pairs", "A test for equality of group means will be carried out for all pairs of groups"),

    /**
     * A test for mean equality is carried out for all non-control groups against the control group
     */
    AGAINSTREFERENCE("Against control group", "Select control group against whose mean the mean of each of the other groups will be tested for equality");

    /**
     * Package-private and fixed per constant. getName gives the short label, while toString and
     * getDescription give the long text.
     */
    final String shortDisplayName;
    final String longDisplayName;

    GlmComparisons(String shortDescription, String longDescription) {
        shortDisplayName = shortDescription;
        longDisplayName = longDescription;
    }

    @Override
    public String toString() {
        // Returns the long description, not the short name, so anything that renders constants
        // through toString shows the long text.
        return longDisplayName;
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
