/*
 * Holds a two-index count table together with the axes that describe it: a major and a minor
 * indexed domain axis and a count value axis. The four parts are fixed at construction and exposed
 * through getters, and hashCode and equals combine all of them, so two instances are equal exactly
 * when each part is equal. For serialization, writeReplace copies the four references into a
 * SampleReportBiindexedCountsValue, and the static REPLACER casts them back to their interface
 * types to rebuild an instance through the package-private constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.CountAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.SampleReportBiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportBiindexedCountsValue;

import java.io.ObjectStreamException;

/**
 * All fields are final, but the axes and counts objects are stored as given and shared, not
 * copied.
 */
final class SampleReportBiindexedCountsImpl implements SampleReportBiindexedCounts, Replaceable {

    private final IndexedAxis majorDomainAxis;
    private final IndexedAxis minorDomainAxis;
    private final CountAxis valueAxis;
    private final BiindexedCounts counts;

    SampleReportBiindexedCountsImpl(IndexedAxis majorDomainAxis, IndexedAxis minorDomainAxis, CountAxis valueAxis, BiindexedCounts counts) {
        // Every part passes through Null.check before being stored; hashCode and equals later
        // dereference all four fields with no further checks.
        Null.check(majorDomainAxis, minorDomainAxis, valueAxis, counts);
        this.majorDomainAxis = majorDomainAxis;
        this.minorDomainAxis = minorDomainAxis;
        this.valueAxis = valueAxis;
        this.counts = counts;
    }

    public IndexedAxis getMajorDomainAxis() {
        return majorDomainAxis;
    }

    public IndexedAxis getMinorDomainAxis() {
        return minorDomainAxis;
    }

    public BiindexedCounts getCounts() {
        return counts;
    }

    public CountAxis getValueAxis() {
        return valueAxis;
    }

    @Override
    public int hashCode() {
        // Uses a multiplier of 31 over counts, the major axis, the minor axis and the value axis
        // in that order, matching the fields equals uses, so equal objects give equal hashes.
        // Example: if every part hashes to 0, the result is 31^4 = 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + counts.hashCode();
        result = prime * result + majorDomainAxis.hashCode();
        result = prime * result + minorDomainAxis.hashCode();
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
        // Requires an exact class match, so a different implementation of
        // SampleReportBiindexedCounts is never equal, even with equal parts.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SampleReportBiindexedCountsImpl other = (SampleReportBiindexedCountsImpl)obj;
        return majorDomainAxis.equals(other.majorDomainAxis)
                && minorDomainAxis.equals(other.minorDomainAxis)
                && valueAxis.equals(other.valueAxis)
                && counts.equals(other.counts);
    }

    /**
     * An implementation of the classic 'write replace' mechanism to
     * transform instances of this class into value objects.
     *
     * @return a SampleReportBiindexedCountsValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        // The value object receives the same four references; no copies are made.
        SampleReportBiindexedCountsValue result = new SampleReportBiindexedCountsValue();
        result.majorDomainAxis = this.majorDomainAxis;
        result.minorDomainAxis = this.minorDomainAxis;
        result.valueAxis = this.valueAxis;
        result.counts = this.counts;
        return result;
    }

    /**
     * Not supported; always throws an UnsupportedOperationException.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Restoration happens through REPLACER instead.
        throw new UnsupportedOperationException();
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportBiindexedCountsValue>(SampleReportBiindexedCountsImpl.class, SampleReportBiindexedCountsValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportBiindexedCountsValue value) {
            // The value's fields are cast back to their interface types and then go through the
            // same constructor, and its Null.check, as newly built instances.
            return new SampleReportBiindexedCountsImpl((IndexedAxis)value.majorDomainAxis, (IndexedAxis)value.minorDomainAxis, (CountAxis)value.valueAxis, (BiindexedCounts)value.counts);
        }
    };

}
