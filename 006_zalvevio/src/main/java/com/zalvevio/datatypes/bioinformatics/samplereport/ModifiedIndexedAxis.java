/*
 * Wraps an existing IndexedAxis with a fixed index range and a caller-supplied label for each
 * index, so getObject and getUserString both return those labels. The id is built by prefixing the
 * source axis id, while name and description are copied from it. For serialization, writeReplace
 * fills a ModifiedIndexedAxisValue with the base axis fields plus the range and labels. REPLACER
 * rebuilds the axis from that value through the private constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class ModifiedIndexedAxis extends AbstractIndexedAxis implements Replaceable {

	final long minIndex;
	final long maxIndex;
	/**
	 * Labels are looked up by offset from minIndex. The array is stored as passed, without a copy.
	 */
	final String[] userStrings;

	public ModifiedIndexedAxis(long min, long max, String[] userStrings, IndexedAxis axis) {
		super("ModifiedIndexedAxis_" + axis.getId(), axis.getName(), axis.getDescription());
		// Requires exactly max - min labels: for min 10 and max 13 that means three strings. A
		// null array fails here with NullPointerException when its length is read.
		if (max - min != userStrings.length) {
			throw new IllegalArgumentException(
					"Invalid userStrings. There need to be a string for every index");
		}
		this.minIndex = min;
		this.maxIndex = max;
		this.userStrings = userStrings;
	}

	private ModifiedIndexedAxis(ModifiedIndexedAxisValue value) {
		super(value.id, value.name, value.description);
		this.minIndex = value.minIndex;
		this.maxIndex = value.maxIndex;
		this.userStrings = value.userStrings;
	}

	@Override
	public Class<?> getObjectType() {
		return String.class;
	}

	@Override
	public Long getMinIndex() {
		return minIndex;
	}

	@Override
	public Long getMaxIndex() {
		return maxIndex;
	}

	@Override
	public Object getObject(long index) {
		// Index 12 with minIndex 10 maps to array slot 2. The long difference is narrowed to int
		// before the lookup.
		int i = (int) (index - minIndex);
		return userStrings[i];
	}

	@Override
	public String getUserString(long index) {
		int i = (int) (index - minIndex);
		return userStrings[i];
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ModifiedIndexedAxisValue value = new ModifiedIndexedAxisValue();
		super.writeReplaceAbstractAxis(value);
		value.minIndex = this.minIndex;
		value.maxIndex = this.maxIndex;
		value.userStrings = this.userStrings;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<ModifiedIndexedAxisValue>(
			ModifiedIndexedAxis.class, ModifiedIndexedAxisValue.class) {
		@Override
		public Replaceable getReplacementFor(ModifiedIndexedAxisValue value) {
			return new ModifiedIndexedAxis(value);
		}
	};

	/**
	 * Compares the base fields, the range and the labels, using Arrays.equals so equal but
	 * distinct label arrays still match. A null other throws NullPointerException at the class
	 * comparison.
	 */
	public boolean sameContentsAs(ModifiedIndexedAxis other) {
		if (this == other)
			return true;
		if (other.getClass() != this.getClass())
			return false;

		return this.getId().equals(other.getId()) &&
				this.getName().equals(other.getName()) &&
				this.getDescription().equals(other.getDescription()) &&
				this.minIndex == other.minIndex &&
				this.maxIndex == other.maxIndex &&
				Arrays.equals(this.userStrings, other.userStrings);
	}
}
