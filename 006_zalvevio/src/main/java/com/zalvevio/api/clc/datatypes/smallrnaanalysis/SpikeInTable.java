/*
 * Holds the spike-in entries of one sample under its name and sums their ratios into a fraction of
 * all reads. For serialization it writes a value object with a copied entry list. REPLACER builds
 * a new table from that value, so restoreState has nothing to do.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SpikeInTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

public class SpikeInTable implements Replaceable {

	private final String sampleName;
	private final List<SpikeInTableEntry> entries;

	public SpikeInTable(String sampleName, List<SpikeInTableEntry> entries) {
		this.sampleName = sampleName;
		// The entry list is copied, so the caller's later changes do not reach this table.
		this.entries = new ArrayList<>(entries);
	}

	public String getSampleName() {
		return sampleName;
	}

	/**
	 * Returns the internal copy itself, which callers can still change.
	 */
	public List<SpikeInTableEntry> getEntries() {
		return entries;
	}

	/**
	 * Adds up each entry's ratio. Example: ratios 0.01 and 0.02 give 0.03; no entries give 0.
	 */
	public double getFractionOfAllReads() {
		double result = 0;
		for(SpikeInTableEntry entry : entries) {
			result += entry.getRatio();
		}
		return result;
	}

	@Override
	public String toString() {
		return sampleName + " : " + entries.toString();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SpikeInTableValue value = new SpikeInTableValue();
		value.sampleName = sampleName;
		// A second copy keeps the serialized value apart from this table's list.
		value.entries = new ArrayList<>(entries);
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Can not happen because the below replacer returns a SpikeInTable
	}

	/**
	 * Rebuilds a table from a stored value; the constructor copies the entries again.
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<SpikeInTableValue>(SpikeInTable.class, SpikeInTableValue.class) {

		@Override
		public Replaceable getReplacementFor(SpikeInTableValue value) {
			return new SpikeInTable(value.sampleName, value.entries);
		}

	};

}
