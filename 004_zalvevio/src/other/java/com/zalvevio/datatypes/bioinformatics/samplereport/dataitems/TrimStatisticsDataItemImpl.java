/*
 * Holds trim statistics: a list of descriptions, a list of short descriptions and a map from
 * statistic label to an array of longs. Null.check receives all three at construction. equals
 * compares the arrays by content. writeReplace and REPLACER pass the three references through a
 * TrimStatisticsDataItemValue and back through the public constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimStatisticsDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrimStatisticsDataItemImpl implements TrimStatisticsDataItem, Replaceable {

    final private List<String> description;
    final private List<String> shortDescription;
    /**
     * Keyed by statistic label. The lists, the map and the arrays are all kept by reference, so
     * later changes by the caller show through.
     */
    final private Map<String, long[]> statsMap;

    public TrimStatisticsDataItemImpl(List<String> description, List<String> shortDescription, Map<String, long[]> statsMap) {
        Null.check(new Object[]{description, shortDescription, statsMap});
        this.description = description;
        this.shortDescription = shortDescription;
        this.statsMap = statsMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TrimStatisticsDataItemImpl other = (TrimStatisticsDataItemImpl) obj;
        if (!other.description.equals(description)) {
            return false;
        }
        if (!other.shortDescription.equals(shortDescription)) {
            return false;
        }
        // The key sets must match first, so the loop below only looks up keys that exist in both
        // maps.
        if (!other.statsMap.keySet().equals(statsMap.keySet())) {
            return false;
        }
        for (Map.Entry<String, long[]> entry : other.statsMap.entrySet()) {
            // equals on a long[] tests identity, so Arrays.equals is used to compare each pair
            // element by element. For example, {1, 2} and a separate {1, 2} count as equal.
            if (!Arrays.equals(entry.getValue(), statsMap.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((description == null) ? 0 : description.hashCode());
        result = prime * result
                + ((shortDescription == null) ? 0 : shortDescription.hashCode());
        result = prime * result
                + ((statsMap == null) ? 0 : statsMap.hashCode());
        return result;
    }

    @Override
    public List<String> getDescriptions() {
        return description;
    }

    @Override
    public List<String> getShortDescription() {
        return shortDescription;
    }

    @Override
    public long[] getStatistics(String statLabel) {
        // Returns the stored array itself, not a copy, or null if the map holds no entry for the
        // label.
        return statsMap.get(statLabel);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrimStatisticsDataItemValue dat = new TrimStatisticsDataItemValue();
        dat.description = description;
        dat.shortDescription = shortDescription;
        dat.statsMap = statsMap;
        return dat;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<TrimStatisticsDataItemValue>(TrimStatisticsDataItemImpl.class, TrimStatisticsDataItemValue.class) {

        @Override
        public Replaceable getReplacementFor(TrimStatisticsDataItemValue object) {
            // Uses the public constructor, so Null.check also runs on values that are being
            // restored.
            return new TrimStatisticsDataItemImpl(object.description, object.shortDescription, object.statsMap);
        }

    };

}
