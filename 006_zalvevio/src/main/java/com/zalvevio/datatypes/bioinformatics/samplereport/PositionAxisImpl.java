/*
 * Open-ended position axis that starts at 0 and has no upper bound, where each index maps to
 * itself. Only id, name and description are stored. writeReplace hands them to PositionAxisValue
 * through the base class, and REPLACER rebuilds the axis from that value.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PositionAxisValue;

import java.io.ObjectStreamException;

final class PositionAxisImpl extends AbstractIndexedAxis implements Replaceable {

	PositionAxisImpl(String id, String name, String description) {
		super(id, name, description);
	}

	@Override
	public Long getMinIndex() {
		return 0L;
	}

	@Override
	public Long getMaxIndex() {
		// return null to indicate no fixed maxIndex
		return null;
	}

	@Override
	public Class<Integer> getObjectType() {
		return Integer.class;
	}


	@Override
	public Long getObject(long index) {
		// There is no range check, so any long, including a negative one, is returned as given.
		return Long.valueOf(index);
	}

	@Override
	public String getUserString(long index) {
		// Formats with locale grouping, so 1234567 reads as 1,234,567 in an English locale.
		return String.format("%,d", index);
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		PositionAxisValue value = new PositionAxisValue();
		super.writeReplaceAbstractIndexedAxis(value);
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<PositionAxisValue>(
			PositionAxisImpl.class, PositionAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(PositionAxisValue value) {
			return new PositionAxisImpl(value.id, value.name, value.description);
		}
	};

}
