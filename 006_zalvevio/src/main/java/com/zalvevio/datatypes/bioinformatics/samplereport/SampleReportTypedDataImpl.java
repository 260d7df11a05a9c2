/*
 * Pairs a report item type with a data object of any class. The public constructor rejects null
 * for either part. The private constructor, used only by REPLACER, takes both fields straight from
 * a SampleReportTypedDataValue without checks. Equality and hashing use both the data and the item
 * type.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTypedDataValue;

import java.io.ObjectStreamException;

public final class SampleReportTypedDataImpl implements SampleReportTypedData, Replaceable {

	private final SampleReportItemType sampleReportItemType;
	private final Object data;

	public SampleReportTypedDataImpl(SampleReportItemType sampleReportItemType, Object data) {
		// Both the item type and the data must be non-null.
		Null.check(sampleReportItemType, data);
		this.sampleReportItemType = sampleReportItemType;
		this.data = data;
	}

	private SampleReportTypedDataImpl(SampleReportTypedDataValue value) {
		// No null checks are made here, so the fields take whatever the stored value holds.
		this.sampleReportItemType = (SampleReportItemType) value.sampleReportType;
		this.data = value.data;
	}

	//-------------------------------------------------------------
	///// SampleReportTypedData
	//-------------------------------------------------------------

	@Override
	public SampleReportItemType getReportType() {
		return this.sampleReportItemType;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getData(Class<T> clazz) {
		// The clazz argument is not consulted: the stored object is cast to T without a check, so
		// a mismatch surfaces as a ClassCastException where the caller uses the result.
		return (T) this.data;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both fields are dereferenced, which relies on their being non-null as the public
		// constructor ensures.
		result = prime * result + data.hashCode();
		result = prime * result + sampleReportItemType.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, then compares the data first and the item type second.
		if (getClass() != obj.getClass())
			return false;
		SampleReportTypedDataImpl other = (SampleReportTypedDataImpl) obj;
		if (!this.data.equals(other.data))
			return false;
		if (!this.sampleReportItemType.equals(other.sampleReportItemType))
			return false;
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SampleReportTypedDataValue value = new SampleReportTypedDataValue();
		// The value holds the same references as this instance, not copies.
		value.sampleReportType = this.sampleReportItemType;
		value.data = this.data;
		return value;
	}

	@Override
	public void restoreState(Object data) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypedDataValue>(
		SampleReportTypedDataImpl.class, SampleReportTypedDataValue.class) {

		@Override
		public Replaceable getReplacementFor(SampleReportTypedDataValue value) {
			return new SampleReportTypedDataImpl(value);
		}
	};

	@Override
	public Class<?> getDataType() {
		// Gives the runtime class of the stored object, which may be a subclass of whatever class
		// the caller expects.
		return this.data.getClass();
	}

}
