/*
 * Describes an axis of position indices that starts at 0 and has no upper bound. Each index stands
 * for itself and is shown with digit grouping. writeReplace and REPLACER convert it to and from a
 * PositionAxisValue carrying the id, name and description.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PositionAxisValue;

import java.io.ObjectStreamException;

/**
 * Axis of positions starting at 0 with no upper bound.
 */
final class PositionAxisImpl extends AbstractAxis implements Replaceable {

	PositionAxisImpl(final String id, final String name, final String description) {
		super(id, name, description);
	}

	@Override
	public Class<Integer> getObjectType() {
		return Integer.class;
	}

	@Override
	public String getUserString(final long index) {
		// The comma flag adds grouping separators for the default locale, so in an English locale
		// 1234567 shows as "1,234,567".
		return String.format("%,d", index);
	}

	@Override
	public Long getMinIndex() {
		return 0L;
	}

	@Override
	public Long getMaxIndex() {
		// null stands for no upper bound, so callers must test for it before unboxing.
		return null;
	}

	@Override
	public Long getObject(final long index) {
		// The index itself is the position, returned boxed as a Long.
		return index;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PositionAxisValue v = new PositionAxisValue();
		super.fillValue(v);
		return v;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<PositionAxisValue>(PositionAxisImpl.class,
			PositionAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(final PositionAxisValue v) {
			return new PositionAxisImpl(v.id, v.name, v.description);
		}
	};
}
