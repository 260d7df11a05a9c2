/*
 * Holds a plot of indexed counts: a domain axis, a count axis and the counts themselves. The three
 * parts are fixed once built. The constructor rejects nulls, and equality and hashing take all
 * three parts into account. For storage, writeReplace copies the three references into a
 * SampleReportIndexedCountsValue. REPLACER casts them back to their types and builds a new
 * instance through the same checking constructor.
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
     * All three parts are required; a null part fails at Null.check, so the fields are non-null in
     * any instance built through this constructor.
     */
    SampleReportIndexedCountsImpl(IndexedAxis domainAxis, CountAxis valueAxis, IndexedCounts counts) {
        Null.check(domainAxis);
        Null.check(valueAxis);
        Null.check(counts);
        this.domainAxis = domainAxis;
        this.valueAxis = valueAxis;
        this.counts = counts;
    }

    //-------------------------------------------------------------
    ///// SampleReportIndexedCounts implementation
    //-------------------------------------------------------------

    @Override
    public IndexedAxis getDomainAxis() {
        return this.domainAxis;
    }

    @Override
    public CountAxis getValueAxis() {
        return this.valueAxis;
    }

    @Override
    public IndexedCounts getCounts() {
        return this.counts;
    }

    //-------------------------------------------------------------
    ///// Object implementation
    //-------------------------------------------------------------

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the three hashes in the fixed order counts, domain axis, value axis; equals
        // compares the same three fields, so equal objects get equal hashes.
        result = prime * result + ((this.counts == null) ? 0 : this.counts.hashCode());
        result = prime * result + ((this.domainAxis == null) ? 0 : this.domainAxis.hashCode());
        result = prime * result + ((this.valueAxis == null) ? 0 : this.valueAxis.hashCode());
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
        // Requires the exact same class, so another implementation of SampleReportIndexedCounts
        // holding the same parts is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SampleReportIndexedCountsImpl other = (SampleReportIndexedCountsImpl) obj;
        // The fields are used without null checks because the constructor rejected nulls.
        return this.domainAxis.equals(other.domainAxis) &&
            this.valueAxis.equals(other.valueAxis) &&
            this.counts.equals(other.counts);
    }

    //-------------------------------------------------------------
    ///// Replacement
    //-------------------------------------------------------------

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value holds the same object references as this instance, not copies.
        SampleReportIndexedCountsValue value = new SampleReportIndexedCountsValue();
        value.domainAxis = this.domainAxis;
        value.valueAxis = this.valueAxis;
        value.counts = this.counts;
        return value;
    }

    @Override
    public void restoreState(Object data) throws ObjectStreamException {
        // Instances are never restored in place; REPLACER builds a new one from the stored value.
        throw new UnsupportedOperationException();
    }

    static final Replacer<?> REPLACER =
        new AbstractReplacer<SampleReportIndexedCountsValue>(SampleReportIndexedCountsImpl.class, SampleReportIndexedCountsValue.class) {

            @Override
            public Replaceable getReplacementFor(SampleReportIndexedCountsValue value) {
                // The casts bring back the typed parts: a stored value holding another type throws
                // ClassCastException, and a null part fails the constructor's checks.
                return new SampleReportIndexedCountsImpl((IndexedAxis) value.domainAxis, (CountAxis) value.valueAxis,
                    (IndexedCounts) value.counts);
            }

        };

}
