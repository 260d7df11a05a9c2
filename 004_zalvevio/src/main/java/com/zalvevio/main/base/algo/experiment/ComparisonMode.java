/*
 * Enumerates two ways to test group means for equality: every pair of groups, or each group
 * against one chosen reference group, each with a short name and a longer description.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

public enum ComparisonMode implements Named, Described 
{
    ALLPAIRS("All pairs", "A test for equality of group means will be carried out for all pairs of groups"),
    AGAINSTREFERENCE("Against reference", "Select reference group against whose mean the mean of each of the other groups will be tested for equality");
    private ComparisonMode(String name, String description) 
    {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the long description rather than the short name, so anything rendering constants
     * through toString shows the full sentence.
     */
    @Override
    public String toString() 
    {
        return description;
    }
    @Override public String getDescription() { return description;}
    @Override public String getName() { return name;}
    final String name;
    final String description;    
}
