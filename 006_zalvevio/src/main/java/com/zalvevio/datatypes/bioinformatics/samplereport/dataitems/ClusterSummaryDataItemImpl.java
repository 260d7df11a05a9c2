/*
 * Holds a list of cluster summaries as one report data item. Equality and hash code depend only on
 * that list. For serialization, writeReplace puts the list into a ClusterSummaryDataItemValue, and
 * REPLACER builds a new item from such a value through the private constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class ClusterSummaryDataItemImpl implements ClusterSummaryDataItem, Replaceable {

    private List<ClusterSummary> summaries;

    /**
     * Stores the given list itself, not a copy, so the caller and this item share it. The list
     * must not be null, because hashCode and equals call methods on it.
     */
    public ClusterSummaryDataItemImpl(List<ClusterSummary> summaries) {
        this.summaries = summaries;
    }

    /**
     * Shares the other item's list instead of copying it, so the two items stay equal as long as
     * that list is unchanged.
     */
    public ClusterSummaryDataItemImpl(ClusterSummaryDataItemImpl other) {
        this(other.summaries);
    }

    private ClusterSummaryDataItemImpl(ClusterSummaryDataItemValue value) {
        // The raw cast lets the value's list be taken as a list of ClusterSummary.
        this((List) value.summaries);
    }

    public List<ClusterSummary> getSummaries() {
        return summaries;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: an empty list has List.hashCode 1, so the result is 31 * 1 + 1 = 32.
        result = prime * result + summaries.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClusterSummaryDataItemImpl other = (ClusterSummaryDataItemImpl) obj;
        if (!summaries.equals(other.summaries))
            return false;
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClusterSummaryDataItemValue value = new ClusterSummaryDataItemValue();
        value.summaries = summaries;
        return value;
    }

    /**
     * Restores nothing here; a deserialized item is a new instance built by REPLACER.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryDataItemValue>(ClusterSummaryDataItemImpl.class, ClusterSummaryDataItemValue.class) {
        @Override
        public Replaceable getReplacementFor(ClusterSummaryDataItemValue value) {
            return new ClusterSummaryDataItemImpl(value);
        }
    };


}
