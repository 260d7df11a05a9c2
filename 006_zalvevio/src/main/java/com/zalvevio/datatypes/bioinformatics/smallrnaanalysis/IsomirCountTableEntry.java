/*
 * Holds one isomiR row (name, sequence, read count and ambiguity flag), set by the constructor and
 * read through getters. Serialization goes through IsomirCountTableEntryValue: writeReplace copies
 * the four fields out, and REPLACER builds a fresh entry from them, while restoreState throws.
 */
package com.zalvevio.datatypes.bioinformatics.smallrnaanalysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.IsomirCountTableEntryValue;

import java.io.ObjectStreamException;

public class IsomirCountTableEntry implements Replaceable {

	private String name;

	private String sequence;

	private int count;

	private boolean ambiguous;

	public IsomirCountTableEntry(
			final String name,
			final String sequence,
			final int count,
			final boolean ambiguous) {
		this.name = name;
		this.sequence = sequence;
		this.count = count;
		this.ambiguous = ambiguous;
	}

	public String getName() {
		return name;
	}

	public String getSequence() {
		return sequence;
	}

	public int getCount() {
		return count;
	}

	public boolean isAmbiguous() {
		return ambiguous;
	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final IsomirCountTableEntryValue value = new IsomirCountTableEntryValue();
		value.name = this.name;
		value.sequence = this.sequence;
		value.count = this.count;
		value.ambiguous = this.ambiguous;

		return value;
	}


	/**
	 * Maps a stored IsomirCountTableEntryValue back to an entry by passing its four fields to the
	 * constructor, the reverse of writeReplace.
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<IsomirCountTableEntryValue>(
			IsomirCountTableEntry.class,
			IsomirCountTableEntryValue.class
	) {

		@Override
		public Replaceable getReplacementFor(final IsomirCountTableEntryValue value) {
			return new IsomirCountTableEntry(
					value.name,
					value.sequence,
					value.count,
					value.ambiguous
			);
		}
	};
}
