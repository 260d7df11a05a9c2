/*
 * Holds a string whose full text is kept for filtering and lookup, while toString gives a
 * shortened form for display. Persistence goes through LongTableStringValue: writeReplace stores
 * the full text, and REPLACER rebuilds a new instance from it, so restoreState is never needed and
 * throws.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.LongTableStringValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Class for long strings that should be shortened in the UI.
 * </p>
 * 
 */
public class LongTableString implements FilterableTableEntry, Replaceable{

	private static final int MAX_LENGTH = 20;
	private static final int SUFFIX_PREFIX_LENGTH = 8;
	private final String fullString;
	
	public LongTableString(String fullString) {
		this.fullString = fullString;
	}
	
	private LongTableString(LongTableStringValue value) {
		this(value.fullString);
	}

	public String getFullString() {
		return fullString;
	}
	
	@Override
	public String toString() {
		// Strings over 20 characters keep 8 characters at each end, joined by "..". A 25-letter
		// string A to Y becomes "ABCDEFGH..RSTUVWXY", 18 characters, while a 20-character string
		// is returned as is.
		if (fullString.length() > MAX_LENGTH) {
			 return fullString.substring(0, SUFFIX_PREFIX_LENGTH) + ".." + fullString.substring(fullString.length() - SUFFIX_PREFIX_LENGTH, fullString.length()); 
		} else {
			return fullString;
		}
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		final LongTableStringValue value = new LongTableStringValue();
		value.fullString = fullString;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}
	
	public static final Replacer<?> REPLACER = new AbstractReplacer<LongTableStringValue>(LongTableString.class, LongTableStringValue.class) {
		@Override
		public Replaceable getReplacementFor(final LongTableStringValue value) {
			return new LongTableString(value);
		}
	};

	@Override
	public List<Double> filterDoubles() {
		return Collections.emptyList();
	}

	@Override
	public List<String> filterStrings() {
		// Filtering matches the full text, not the shortened display form.
		return Arrays.asList(fullString);
	}
	
	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		return Collections.emptyList();
	}
}
