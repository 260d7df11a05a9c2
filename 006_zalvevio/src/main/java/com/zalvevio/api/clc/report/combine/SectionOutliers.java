/*
 * Holds outlier samples for one section, grouped first by element index and then by table column
 * index, and answers lookups down that two-level grouping. getSampleIdentifiers goes through
 * getTableColumnOutliers, so a missing element and a missing column both yield an empty set rather
 * than null. The collections passed in are stored by reference with no index built, so each lookup
 * is a linear scan in the collection's iteration order.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Collection;
import java.util.Collections;

public class SectionOutliers
{
    /**
     * Shared instance with no element entries, so every lookup on it falls through to an empty
     * set.
     */
    public static final SectionOutliers EMPTY = new SectionOutliers(Collections.emptySet());
    private final Collection<? extends ElementOutliers> elementOutliers;

    public SectionOutliers(Collection<? extends ElementOutliers> elementOutliers)
    {
        this.elementOutliers = elementOutliers;
    }

    public Collection<? extends ElementOutliers> getElementOutliers()
    {
        return elementOutliers;
    }

    /**
     * Returns the columns of the first entry whose element index matches; a later entry with the
     * same index is never reached. Example: with entries for indices 0 and 2, asking for 1 gives
     * an empty set.
     */
    public Collection<? extends TableColumnOutliers> getTableColumnOutliers(int elementIndex)
    {
        for (ElementOutliers each : elementOutliers)
        {
            if (elementIndex == each.getElementIndex())
            {
                return each.getPerColumnOutliers();
            }
        }
        return Collections.emptySet();
    }
    
    /**
     * Applies the same first-match rule at column level. For element 2 and column 3, it returns
     * the samples of the first column-3 entry inside the first element-2 entry.
     */
    public Collection<? extends SampleIdentifier> getSampleIdentifiers(int elementIndex, int tableColumnIndex)
    {
        Collection<? extends TableColumnOutliers> tableColumnOutliers = getTableColumnOutliers(elementIndex);
        for (TableColumnOutliers forColumn : tableColumnOutliers)
        {
            if (tableColumnIndex == forColumn.getTableColumnIndex())
            {
                return forColumn.getSampleIdentifiers();
            }
        }
        return Collections.emptySet();
    }

    public static class ElementOutliers
    {
        private final int elementIndex;
        private final Collection<? extends TableColumnOutliers> perColumnOutliers;

        public ElementOutliers(int elementIndex, Collection<? extends TableColumnOutliers> perColumnOutliers)
        {
            this.elementIndex = elementIndex;
            this.perColumnOutliers = perColumnOutliers;
        }

        public int getElementIndex()
        {
            return elementIndex;
        }

        public Collection<? extends TableColumnOutliers> getPerColumnOutliers()
        {
            return perColumnOutliers;
        }
    }
    
    public static class TableColumnOutliers
    {
        private final int tableColumnIndex;
        private final Collection<SampleIdentifier> sampleIdentifiers;

        public TableColumnOutliers(int tableColumnIndex, Collection<SampleIdentifier> sampleIdentifiers)
        {
            this.tableColumnIndex = tableColumnIndex;
            this.sampleIdentifiers = sampleIdentifiers;
        }

        public int getTableColumnIndex()
        {
            return tableColumnIndex;
        }

        public Collection<SampleIdentifier> getSampleIdentifiers()
        {
            return sampleIdentifiers;
        }
        
        @Override
        public String toString()
        {
            return tableColumnIndex + " - " + sampleIdentifiers;
        }
        
        /**
         * Unlike getSampleIdentifiers, this keeps scanning past a non-matching entry with the same
         * column index, so a sample listed only under a second entry for that column still yields
         * true. An empty collection gives false.
         */
        public static boolean hasSample(Collection<? extends TableColumnOutliers> tableColumnOutliers, int tableColumnIndex, SampleIdentifier sampleIdentifier)
        {
            for (TableColumnOutliers each : tableColumnOutliers)
            {
                if (tableColumnIndex == each.getTableColumnIndex())
                {
                    if (each.getSampleIdentifiers().contains(sampleIdentifier))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
