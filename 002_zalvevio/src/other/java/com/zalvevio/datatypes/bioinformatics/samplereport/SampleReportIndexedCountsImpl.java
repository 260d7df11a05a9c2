/*
 * Plot data for a sample report: an indexed domain axis, a count value axis and the indexed counts
 * plotted on them. All three are required and final, and equality and hashing cover exactly these
 * three fields, so equal objects hash alike. For serialization writeReplace copies the fields into
 * a SampleReportIndexedCountsValue, and REPLACER casts them back into a new instance.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportIndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportIndexedCountsValue;

import java.io.ObjectStreamException;

final class SampleReportIndexedCountsImpl implements SampleReportIndexedCounts, Replaceable {

    private final IndexedAxis domainAxis;
    private final CountAxis valueAxis;
    private final IndexedCounts counts;

    /**
     * Passes the stored fields through the checking constructor, so a value with a null field
     * fails on rebuild.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportIndexedCountsValue>(SampleReportIndexedCountsImpl.class, SampleReportIndexedCountsValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportIndexedCountsValue value) {
            return new SampleReportIndexedCountsImpl((IndexedAxis) value.domainAxis, (CountAxis) value.valueAxis,
                    (IndexedCounts) value.counts);
        }
    };

    /**
     * A null for any argument is rejected before any field is set.
     */
    SampleReportIndexedCountsImpl(IndexedAxis domainAxis, CountAxis valueAxis, IndexedCounts counts) {
        Null.check(domainAxis);
        Null.check(valueAxis);
        Null.check(counts);
        this.domainAxis = domainAxis;
        this.valueAxis = valueAxis;
        this.counts = counts;
    }

    public IndexedAxis getDomainAxis() {
        return domainAxis;
    }

    public CountAxis getValueAxis() {
        return valueAxis;
    }

    public IndexedCounts getCounts() {
        return counts;
    }

    /**
     * Mixes counts, then domain axis, then value axis, each step multiplying the running result by
     * 31 before adding the next hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + counts.hashCode();
        result = prime * result + domainAxis.hashCode();
        result = prime * result + valueAxis.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so another implementation of the interface is never equal to
        // this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SampleReportIndexedCountsImpl other = (SampleReportIndexedCountsImpl) obj;
        if (!domainAxis.equals(other.domainAxis)) {
            return false;
        }
        if (!valueAxis.equals(other.valueAxis)) {
            return false;
        }
        // Reached only when both axes already match.
        return counts.equals(other.counts);
    }

    /**
     * Holds the same object references, so reading back yields an object equal to this one.
     */
    public Object writeReplace() throws ObjectStreamException {
        SampleReportIndexedCountsValue value = new SampleReportIndexedCountsValue();
        value.domainAxis = domainAxis;
        value.valueAxis = valueAxis;
        value.counts = counts;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
}
