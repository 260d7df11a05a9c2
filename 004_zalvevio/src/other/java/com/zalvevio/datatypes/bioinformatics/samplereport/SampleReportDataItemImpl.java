/*
 * Holds one report entry: the id of the sample it belongs to, a string metadata map, and typed
 * data whose report type decides which paragraph groups the entry can join. The public constructor
 * requires all three parts and copies the metadata, so later changes by the caller don't reach the
 * item. The value-based constructor used by REPLACER takes the stored map as it is.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportDataItemValue;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link SampleReportDataItem}.
 */
public final class SampleReportDataItemImpl implements SampleReportDataItem, Replaceable {

	private final String sampleId;

	/**
	 * getMetadata returns this map directly, so callers can change it.
	 */
	private final Map<String, String> metadata;

	private final SampleReportTypedData typedData;

	/**
	 * Defines the properties of the report item. The metadata argument may be empty, but not {@code null}.
	 */
	public SampleReportDataItemImpl(final String sampleId, final Map<String, String> metadata,
			final SampleReportTypedData typedData) {
		super();
		// An empty metadata map is accepted; only null is rejected.
		Null.check(sampleId, metadata, typedData);
		this.sampleId = sampleId;
		this.metadata = copyMetadata(metadata);
		this.typedData = typedData;
	}

	/**
	 * This path neither checks nor copies, so the fields are exactly what the value held.
	 */
	private SampleReportDataItemImpl(final SampleReportDataItemValue v) {
		super();
		this.typedData = (SampleReportTypedData) v.typedData;
		this.sampleId = v.sampleId;
		this.metadata = v.metadata;
	}

	@Override
	public final String getSampleId() {
		return this.sampleId;
	}

	@Override
	public final Map<String, String> getMetadata() {
		return this.metadata;
	}

	@Override
	public final boolean sameContentsAs(final SampleReportDataItem other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Requires an exact class match, so other implementations of the interface never match.
		if (getClass() != other.getClass()) {
			return false;
		}
		final SampleReportDataItemImpl that = (SampleReportDataItemImpl) other;
		if (!this.sampleId.equals(that.sampleId)) {
			return false;
		}
		// Metadata is compared with Map.equals, so the order of entries doesn't matter.
		if (!this.metadata.equals(that.metadata)) {
			return false;
		}
		// typedData is compared with equals, not with a content comparison.
		if (!this.typedData.equals(that.typedData)) {
			return false;
		}
		return true;
	}

	@Override
	public SampleReportTypedData getTypedData() {
		return this.typedData;
	}

	private Map<String, String> copyMetadata(final Map<String, String> metadata) {
		return new HashMap<>(metadata);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final SampleReportDataItemValue value = new SampleReportDataItemValue();
		value.sampleId = this.sampleId;
		value.typedData = this.typedData;
		// The metadata map goes into the value by reference.
		value.metadata = this.metadata;
		return value;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		// Always throws; instances are rebuilt only through REPLACER.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportDataItemValue>(SampleReportDataItemImpl.class,
			SampleReportDataItemValue.class) {
		@Override
		public Replaceable getReplacementFor(final SampleReportDataItemValue v) {
			return new SampleReportDataItemImpl(v);
		}
	};

	@Override
	public String toString() {
		String reportTypeId = null;
		// The null tests matter for items built from a value, whose typedData is not checked; in
		// that case the report type id prints as null.
		if (this.typedData != null && this.typedData.getReportType() != null) {
			reportTypeId = this.typedData.getReportType().getId();
		}
		// Only the report type id is printed in place of the typed data itself.
		return String.format("[sampleId=%s, typedData=%s, metadata=%s]", this.sampleId, reportTypeId,
				this.metadata);
	}
}
