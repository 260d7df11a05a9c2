/*
 * Holds the data for an indexed count plot: an indexed domain axis, a count value axis and the
 * indexed counts. All three are required non-null and never change after construction. Equality
 * and the hash code use all three parts, so two instances are equal exactly when their axes and
 * counts are. Serialization goes through SampleReportIndexedCountsValue: writeReplace copies the
 * three fields into it, and REPLACER casts them back and calls the constructor, which repeats the
 * null checks.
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

    SampleReportIndexedCountsImpl(IndexedAxis domainAxis, CountAxis valueAxis, IndexedCounts data) {
        Null.check(domainAxis);
        Null.check(valueAxis);
        Null.check(data);
        this.domainAxis = domainAxis;
        this.valueAxis = valueAxis;
        counts = data;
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

    @Override
    public int hashCode() {
        // Combines the three hashes as result = 31 * result + h, starting at 1, in the order
        // counts, domain axis, value axis. That gives 29791 + 961*h(counts) + 31*h(domain) +
        // h(value), wrapping on int overflow.
        final int prime = 31;
        int result = 1;
        result = prime * result + counts.hashCode();
        result = prime * result + domainAxis.hashCode();
        result = prime * result + valueAxis.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so other implementations of SampleReportIndexedCounts never
        // compare equal to this one.
        if (getClass() != obj.getClass())
            return false;
        final SampleReportIndexedCountsImpl other = (SampleReportIndexedCountsImpl) obj;
        if (!domainAxis.equals(other.domainAxis))
            return false;
        if (!valueAxis.equals(other.valueAxis))
            return false;
        if (!counts.equals(other.counts))
            return false;
        return true;
    }

    public Object writeReplace() throws ObjectStreamException {
        final SampleReportIndexedCountsValue value = new SampleReportIndexedCountsValue();
        value.domainAxis = domainAxis;
        value.valueAxis = valueAxis;
        value.counts = counts;
        return value;
    }

    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Each field is cast back to its axis or counts type; a value holding another type fails with
     * ClassCastException, and a null field fails the constructor's null check.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportIndexedCountsValue>(SampleReportIndexedCountsImpl.class, SampleReportIndexedCountsValue.class) {
        public Replaceable getReplacementFor(SampleReportIndexedCountsValue replace) {
            return new SampleReportIndexedCountsImpl((IndexedAxis) replace.domainAxis, (CountAxis) replace.valueAxis,
                    (IndexedCounts) replace.counts);
        }
    };
}
