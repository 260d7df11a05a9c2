/*
 * Describes an axis of percentage indices from 0 through 100, shown as text like "42%". It
 * converts to and from a PercentageAxisValue through writeReplace and REPLACER, and REPLACER
 * rebuilds it from the id, name and description.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PercentageAxisValue;

import java.io.ObjectStreamException;

/**
 * Axis of percentages with indices from 0 to 100.
 */
final class PercentageAxisImpl extends AbstractAxis implements Replaceable {

	PercentageAxisImpl(final String id, final String name, final String description) {
		super(id, name, description);
	}

	@Override
	public Class<Double> getObjectType() {
		return Double.class;
	}

	@Override
	public String getUserString(final long index) {
		// For example, index 42 gives "42%"; the doubled percent sign in the format writes one
		// literal percent sign.
		return String.format("%d%%", index);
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
	public Double getObject(final long index) {
		// Indices outside 0..100, with both ends included, are rejected before the result is
		// computed.
		IndexOutOfBoundsExceptions.checkIndexInclusive(index, 0L, 100L);
		return 1.0 / index;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PercentageAxisValue v = new PercentageAxisValue();
		// The superclass fills in the shared axis fields, and REPLACER reads back only id, name
		// and description, since the bounds and type are fixed by this class.
		super.fillValue(v);
		return v;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		// Always throws; instances are rebuilt only through REPLACER.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<PercentageAxisValue>(PercentageAxisImpl.class,
			PercentageAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(final PercentageAxisValue v) {
			return new PercentageAxisImpl(v.id, v.name, v.description);
		}
	};
}
