/*
 * Fixed percentage axis over indexes 0 to 100 inclusive, labelled with a percent sign. Only id,
 * name and description are stored. writeReplace hands them to PercentageAxisValue through the base
 * class, and REPLACER recreates the axis from that value.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PercentageAxisValue;

import java.io.ObjectStreamException;

final class PercentageAxisImpl extends AbstractIndexedAxis implements Replaceable {

	PercentageAxisImpl(String id, String name, String description) {
		super(id, name, description);
	}

	@Override
	public Long getMinIndex() {
		return 0L;
	}

	@Override
	public Long getMaxIndex() {
		return 100L;
	}

	@Override
	public Class<Double> getObjectType() {
		return Double.class;
	}


	@Override
	public Double getObject(long index) {
		// Indexes outside 0..100 are rejected first.
		IndexOutOfBoundsExceptions.checkIndexInclusive(index, 0, 100);
		return 1.0/index;
	}

	@Override
	public String getUserString(long index) {
		// Index 37 becomes "37%", because the doubled percent sign yields a literal percent. No
		// range check is done here.
		return String.format("%d%%", index);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PercentageAxisValue value = new PercentageAxisValue();
		super.writeReplaceAbstractIndexedAxis(value);
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<PercentageAxisValue>(
			PercentageAxisImpl.class, PercentageAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(PercentageAxisValue value) {
			return new PercentageAxisImpl(value.id, value.name, value.description);
		}
	};

}
