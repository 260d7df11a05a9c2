/*
 * Ties a two-index count table to the axes that describe it: a major domain axis, a minor domain
 * axis and a value axis. The constructor rejects null parts, and equals and hashCode rely on that
 * when they dereference every field. writeReplace packs the four parts into a
 * SampleReportBiindexedCountsValue. REPLACER unpacks such a value through the same checked
 * constructor, casting each field back to its type.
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
 * Implementation of {@link SampleReportBiindexedCounts}.
 */
final class SampleReportBiindexedCountsImpl implements SampleReportBiindexedCounts, Replaceable {

	/**
	 * All four parts are final, set only by the constructor and never null.
	 */
	private final IndexedAxis majorDomainAxis;

	private final IndexedAxis minorDomainAxis;

	private final BiindexedCounts counts;

	private final CountAxis valueAxis;

	SampleReportBiindexedCountsImpl(final IndexedAxis majorDomainAxis, final IndexedAxis minorDomainAxis,
			final CountAxis valueAxis, final BiindexedCounts counts) {
		// This check runs both for direct construction and for REPLACER, since both go through
		// this constructor.
		Null.check(majorDomainAxis, minorDomainAxis, valueAxis, counts);
		this.majorDomainAxis = majorDomainAxis;
		this.minorDomainAxis = minorDomainAxis;
		this.valueAxis = valueAxis;
		this.counts = counts;
	}

	@Override
	public IndexedAxis getMajorDomainAxis() {
		return this.majorDomainAxis;
	}

	@Override
	public IndexedAxis getMinorDomainAxis() {
		return this.minorDomainAxis;
	}

	@Override
	public BiindexedCounts getCounts() {
		return this.counts;
	}

	@Override
	public CountAxis getValueAxis() {
		return this.valueAxis;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier hash over all four fields. It stays consistent with equals
		// because equals compares the same four fields, only in a different order.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.counts.hashCode();
		result = prime * result + this.majorDomainAxis.hashCode();
		result = prime * result + this.minorDomainAxis.hashCode();
		result = prime * result + this.valueAxis.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so other implementations of the interface never compare
		// equal, even when their parts match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SampleReportBiindexedCountsImpl that = (SampleReportBiindexedCountsImpl) obj;
		if (!this.majorDomainAxis.equals(that.majorDomainAxis)) {
			return false;
		}
		if (!this.minorDomainAxis.equals(that.minorDomainAxis)) {
			return false;
		}
		if (!this.valueAxis.equals(that.valueAxis)) {
			return false;
		}
		if (!this.counts.equals(that.counts)) {
			return false;
		}
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The parts go into the value by reference.
		SampleReportBiindexedCountsValue v = new SampleReportBiindexedCountsValue();
		v.majorDomainAxis = this.majorDomainAxis;
		v.minorDomainAxis = this.minorDomainAxis;
		v.valueAxis = this.valueAxis;
		v.counts = this.counts;
		return v;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		// Always throws; instances are rebuilt only through REPLACER.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportBiindexedCountsValue>(SampleReportBiindexedCountsImpl.class,
			SampleReportBiindexedCountsValue.class) {
		@Override
		public Replaceable getReplacementFor(final SampleReportBiindexedCountsValue v) {
			// A value field of the wrong type throws ClassCastException here, and a null field
			// fails in the constructor's Null.check.
			return new SampleReportBiindexedCountsImpl((IndexedAxis) v.majorDomainAxis,
					(IndexedAxis) v.minorDomainAxis, (CountAxis) v.valueAxis, (BiindexedCounts) v.counts);
		}
	};
}
