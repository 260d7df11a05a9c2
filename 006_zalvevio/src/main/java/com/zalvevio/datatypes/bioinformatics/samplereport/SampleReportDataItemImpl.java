/*
 * Holds one sample's report entry: a sample id, a string metadata map and typed data, all in final
 * fields. Public construction passes every argument through Null.check and copies the metadata
 * into its own HashMap. For serialization, writeReplace moves the fields into a
 * SampleReportDataItemValue. The static REPLACER turns such a value back into an instance through
 * the private constructor, which takes the value's fields as they are.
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

public final class SampleReportDataItemImpl implements SampleReportDataItem, Replaceable {

	private final String sampleId;

	private final Map<String, String> metadata;

	private final SampleReportTypedData typedData;

	public SampleReportDataItemImpl(final String sampleId, final Map<String, String> metadata,
			final SampleReportTypedData typedData) {
		Null.check(sampleId, metadata, typedData);
		this.sampleId = sampleId;
		// The copy keeps later changes to the caller's map out of this item. An immutable input
		// such as Collections.emptyMap() becomes a mutable empty HashMap here.
		this.metadata = copyMetadata(metadata);
		this.typedData = typedData;
	}

	private SampleReportDataItemImpl(final SampleReportDataItemValue value) {
		// The private constructor is reached only through REPLACER. It skips the null check and
		// the metadata copy, and it casts the stored typed data back to SampleReportTypedData.
		this.typedData = (SampleReportTypedData) value.typedData;
		this.sampleId = value.sampleId;
		this.metadata = value.metadata;
	}

	@Override
	public final String getSampleId() {
		return sampleId;
	}

	@Override
	public final Map<String, String> getMetadata() {
		// Returns the stored map itself, not a copy.
		return metadata;
	}

	@Override
	public final boolean sameContentsAs(final SampleReportDataItem other) {
		if (other == this)
			return true;
		if (other == null)
			return false;
		// Exact class equality is required. Because this class is final, that means the other item
		// is also a SampleReportDataItemImpl, which makes the cast below hold.
		if (this.getClass() != other.getClass())
			return false;
		final SampleReportDataItemImpl o = (SampleReportDataItemImpl) other;
		if (!sampleId.equals(o.sampleId))
			return false;
		if (!metadata.equals(o.metadata))
			return false;
		// Typed data is compared with its own equals, so two items match only as far as that
		// equals allows.
		if (!typedData.equals(o.typedData))
			return false;
		return true;
	}

	@Override
	public SampleReportTypedData getTypedData() {
		return typedData;
	}

	private Map<String, String> copyMetadata(final Map<String, String> metadata) {
		return new HashMap<String, String>(metadata);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final SampleReportDataItemValue value = new SampleReportDataItemValue();
		value.sampleId = this.sampleId;
		value.typedData = this.typedData;
		value.metadata = this.metadata;
		return value;
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		// Restoring goes through REPLACER and the private constructor instead, so this method
		// always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Pairs this class with its value class so that a serialized SampleReportDataItemValue is
	 * rebuilt as a SampleReportDataItemImpl. SampleReportFactoryImpl.getReplacers collects it.
	 */
	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportDataItemValue>(SampleReportDataItemImpl.class,
			SampleReportDataItemValue.class) {
		@Override
		public Replaceable getReplacementFor(final SampleReportDataItemValue value) {
			return new SampleReportDataItemImpl(value);
		}
	};

	@Override
	public String toString() {
		// Prints only the report type id, or null when the typed data or its report type is
		// absent.
		String typedDataString = typedData == null ? null
				: typedData.getReportType() == null ? null : typedData.getReportType().getId();
		return String.format("[sampleId=%s, typedData=%s, metadata=%s]", sampleId, typedDataString, metadata);
	}

}
