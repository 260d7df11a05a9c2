/*
 * Holds, in final fields, the parts of a two-index count plot: a major and a minor domain axis, a
 * count axis for the values, and the counts themselves. The constructor runs Null.check over all
 * four parts, and hashCode and equals then read them with no further null checks. Both methods use
 * all four fields, so equal objects share a hash. writeReplace copies the four references into a
 * SampleReportBiindexedCountsValue, and REPLACER casts them back to rebuild the instance.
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

final class SampleReportBiindexedCountsImpl implements SampleReportBiindexedCounts, Replaceable {

	private final IndexedAxis majorDomainAxis, minorDomainAxis;
	private final CountAxis valueAxis;
	private final BiindexedCounts counts;

	SampleReportBiindexedCountsImpl(IndexedAxis majorDomainAxis, IndexedAxis minorDomainAxis,
			CountAxis valueAxis, BiindexedCounts counts) {
		Null.check(majorDomainAxis, minorDomainAxis, valueAxis, counts);
		this.majorDomainAxis = majorDomainAxis;
		this.minorDomainAxis = minorDomainAxis;
		this.valueAxis = valueAxis;
		this.counts = counts;
	}

	@Override
	public IndexedAxis getMajorDomainAxis() {
		return majorDomainAxis;
	}

	@Override
	public IndexedAxis getMinorDomainAxis() {
		return minorDomainAxis;
	}

	@Override
	public BiindexedCounts getCounts() {
		return counts;
	}

	@Override
	public CountAxis getValueAxis() {
		return valueAxis;
	}

	/**
	 * Uses the usual 31-based hash over the four fields in a fixed order, so swapping the major
	 * and minor axes generally changes the hash, just as it changes the result of equals.
	 */
	@Override
	public int hashCode() {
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
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class is final, so this comparison acts as a plain type check before the cast.
		if (this.getClass() != obj.getClass())
			return false;

		SampleReportBiindexedCountsImpl other = (SampleReportBiindexedCountsImpl) obj;
		return majorDomainAxis.equals(other.majorDomainAxis)
				&& minorDomainAxis.equals(other.minorDomainAxis)
				&& valueAxis.equals( other.valueAxis)
				&& counts.equals( other.counts);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SampleReportBiindexedCountsValue value = new SampleReportBiindexedCountsValue();
		value.majorDomainAxis = majorDomainAxis;
		value.minorDomainAxis = minorDomainAxis;
		value.valueAxis = valueAxis;
		value.counts = counts;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportBiindexedCountsValue>(
			SampleReportBiindexedCountsImpl.class, SampleReportBiindexedCountsValue.class) {

		@Override
		public Replaceable getReplacementFor(SampleReportBiindexedCountsValue value) {
			// The value fields are cast back to their interface types, and a field of the wrong
			// type fails here with ClassCastException. The constructor's Null.check runs again on
			// the rebuilt parts.
			return new SampleReportBiindexedCountsImpl((IndexedAxis) value.majorDomainAxis,
					(IndexedAxis) value.minorDomainAxis, (CountAxis) value.valueAxis,
					(BiindexedCounts) value.counts);
		}
	};

}
