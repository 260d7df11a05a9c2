/*
 * Holds a list of ClusterSummary objects as a ClusterSummaryDataItem, with equality and hashing
 * based on that list. writeReplace wraps the list in a ClusterSummaryDataItemValue. REPLACER
 * rebuilds an item from such a value through the private constructor, which casts the stored
 * Object back to a list. No constructor copies the list, so every item made from another item or
 * value shares the same list instance.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class ClusterSummaryDataItemImpl implements ClusterSummaryDataItem, Replaceable
{
    private List<ClusterSummary> summaries;
    /**
     * Keeps the given list by reference; summaries must be non-null for hashCode and equals, which
     * call methods on it directly.
     */
    public ClusterSummaryDataItemImpl(List<ClusterSummary> summaries)
    {
    this.summaries = summaries;
    }

    /**
     * Shares the other item's list, so later changes to that list show through both items.
     */
    public ClusterSummaryDataItemImpl(ClusterSummaryDataItemImpl  other)
    {
    this(other.summaries);
    }

    /**
     * The cast is unchecked: a non-List value fails here with ClassCastException, but wrong
     * element types are only found when the elements are read.
     */
    @SuppressWarnings("unchecked")
    private ClusterSummaryDataItemImpl(ClusterSummaryDataItemValue clusterSummaryDataItemValue)
    {
    this((List<ClusterSummary>) clusterSummaryDataItemValue.summaries);
    }
    public List<ClusterSummary> getSummaries()
    {
    return summaries;
    }
    /**
     * Result is 31 * 1 + summaries.hashCode(); for a list hash of 10 that gives 41, so equal lists
     * always give equal hashes.
     */
    @Override
    public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    result = prime * result + summaries.hashCode(); 
    return result;
    }

    @Override
    public boolean equals(Object obj)
    {
    if (this == obj)
    {
        return true;
    }
    if (obj == null)
    {
        return false;
    }
    // Requires the exact same runtime class, so a subclass instance is never equal to a
    // ClusterSummaryDataItemImpl.
    if (getClass() != obj.getClass())
    {
        return false;
    }
    ClusterSummaryDataItemImpl other = (ClusterSummaryDataItemImpl) obj;
    if (!summaries.equals(other.summaries))
    {
        return false;  
    }
    return true;
    }

    /**
     * The value object shares this item's list rather than a copy.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    ClusterSummaryDataItemValue clusterSummaryDataItemValue = new ClusterSummaryDataItemValue();
    clusterSummaryDataItemValue.summaries = summaries;
    return clusterSummaryDataItemValue;
    }

    /**
     * Does nothing; an item read back from a value is built by REPLACER instead.
     */
    @Override
    public void restoreState(Object object) throws ObjectStreamException
    {
    }

    /**
     * Pairs this class with its value class; getReplacementFor hands the value to the private
     * constructor, which does the cast.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryDataItemValue>( ClusterSummaryDataItemImpl.class, ClusterSummaryDataItemValue.class )
    {
    public Replaceable getReplacementFor( ClusterSummaryDataItemValue clusterSummaryDataItemValue)
    {
        return new ClusterSummaryDataItemImpl(clusterSummaryDataItemValue);
    }
    };
}
