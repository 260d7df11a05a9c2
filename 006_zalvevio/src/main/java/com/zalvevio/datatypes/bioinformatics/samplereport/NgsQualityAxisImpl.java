/*
 * Fixed axis of quality values from 0 to 64 inclusive, where each index stands for itself as a
 * Byte. Only id, name and description are stored. writeReplace passes them to NgsQualityAxisValue
 * through the base class, and REPLACER rebuilds the axis from them.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.NgsQualityAxisValue;

import java.io.ObjectStreamException;

final class NgsQualityAxisImpl extends AbstractIndexedAxis implements Replaceable {

	NgsQualityAxisImpl(String id, String name, String description) {
		super(id, name, description);
	}

	@Override
	public Long getMinIndex() {
		return 0L;
	}

	@Override
	public Long getMaxIndex() {
		return 64L;
	}

	@Override
	public Class<Byte> getObjectType() {
		return Byte.class;
	}

	@Override
	public Byte getObject(long index) {
		// Indexes outside 0..64 are rejected before the cast, so the narrowing to byte never
		// wraps; for example, 64 becomes the byte 64.
		IndexOutOfBoundsExceptions.checkIndexInclusive(index, 0L, 64L);
		return (byte) index;
	}

	@Override
	public String getUserString(long index) {
		// Formats with grouping separators and does no range check, unlike getObject.
		return String.format("%,d", index);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		NgsQualityAxisValue value = new NgsQualityAxisValue();
		super.writeReplaceAbstractIndexedAxis(value);
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<NgsQualityAxisValue>(
			NgsQualityAxisImpl.class, NgsQualityAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(NgsQualityAxisValue value) {
			return new NgsQualityAxisImpl(value.id, value.name, value.description);
		}
	};
}
