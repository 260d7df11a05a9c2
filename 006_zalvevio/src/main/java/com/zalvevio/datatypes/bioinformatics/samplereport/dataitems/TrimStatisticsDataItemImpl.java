/*
 * Holds trim statistics: a list of descriptions, a list of short descriptions, and a map from a
 * description string to an array of counts. The lists and the map are stored as given after a null
 * check, and the getters return them. Because long[] compares by identity, equals and hashCode
 * compare and hash the array contents themselves. Serialization goes through
 * TrimStatisticsDataItemValue, and REPLACER rebuilds the item through the public constructor.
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
import java.util.Objects;

public class TrimStatisticsDataItemImpl implements TrimStatisticsDataItem, Replaceable {
    private final List<String> description;
    private final List<String> shortDescription;
    /**
     * getStatistics looks up its arrays here by description string.
     */
    private final Map<String, long[]> statsMap;

    public TrimStatisticsDataItemImpl(List<String> description, List<String> shortDescription, Map<String, long[]> statsMap) {
        Null.check(description,shortDescription,statsMap);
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
        TrimStatisticsDataItemImpl other = (TrimStatisticsDataItemImpl)obj;
        // description list
        if(!other.description.equals(description)) {
            return false;
        }
        // short description list
        if(!other.shortDescription.equals(shortDescription)) {
            return false;
        }
        // statsMap
        if(!other.statsMap.keySet().equals(statsMap.keySet())) {
            return false;
        }
        for (Map.Entry<String, long[]> e : other.statsMap.entrySet()) {
            // Arrays.equals compares element by element, where the arrays' own equals would only
            // test identity.
            if (!Arrays.equals(e.getValue(), statsMap.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((shortDescription == null) ? 0 : shortDescription.hashCode());
        // hash the array contents, consistent with equals
        int statsHash = 0;
        if (statsMap != null) {
            // A sum of per-entry hashes does not depend on iteration order, so two maps with the
            // same entries hash alike whatever order their map type visits them in.
            for (Map.Entry<String, long[]> e : statsMap.entrySet()) {
                statsHash += Objects.hashCode(e.getKey()) ^ Arrays.hashCode(e.getValue());
            }
        }
        result = prime * result + statsHash;
        return result;
    }
    public List<String> getDescriptions() {
        return description;
    }
    public List<String> getShortDescription() {
        return shortDescription;
    }
    /**
     * Returns the stored array itself, and for the standard Map implementations a description with
     * no entry gives null.
     */
    public long[] getStatistics(String desc) {
        return statsMap.get(desc);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        TrimStatisticsDataItemValue value = new TrimStatisticsDataItemValue();
        value.description = this.description;
        value.shortDescription = this.shortDescription;
        value.statsMap = this.statsMap;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<TrimStatisticsDataItemValue>(TrimStatisticsDataItemImpl.class,TrimStatisticsDataItemValue.class) {
        @Override
        public Replaceable getReplacementFor(TrimStatisticsDataItemValue value) {
            // Goes through the public constructor, so a value with a null field fails the same
            // null check as direct construction.
            return new TrimStatisticsDataItemImpl(value.description, value.shortDescription, value.statsMap);
        }
    };
}
