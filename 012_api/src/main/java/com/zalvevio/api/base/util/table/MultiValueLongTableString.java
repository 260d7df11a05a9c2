/*
 * Groups several LongTableString values into one cell, joined by a separator that defaults to ",
 * ". getFullStrings joins the full texts and toString joins each element's shortened form, so the
 * display stays short while filtering sees every full text. Persistence copies the list into an
 * array in MultiValueLongTableStringValue. REPLACER rebuilds the cell through the private
 * constructor rather than through restoreState.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.MultiValueLongTableStringValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Container for several longtablestring entries.
 * </p>
 * 
 */
public class MultiValueLongTableString implements FilterableTableEntry, Replaceable{

	
	private static final String MULTI_VALUE_SEP = ", "; 

	private final List<LongTableString> longTableStrings;
	private final String separator;

	/**
	 * The list is stored as given, not copied, so later changes to it show in this cell.
	 */
	public MultiValueLongTableString(final List<LongTableString> longStrings, String separator) {
		this.longTableStrings = longStrings;
		this.separator = separator;
	}
	
	public MultiValueLongTableString(final List<LongTableString> longStrings) {
		this(longStrings, MULTI_VALUE_SEP);
	}
	
	private MultiValueLongTableString(MultiValueLongTableStringValue value) {
		// A missing array gives an empty list. Each element is cast to LongTableString, so the
		// stored array must hold such instances or a ClassCastException follows.
		this.longTableStrings = value.longTableStrings == null ? Collections.emptyList() : Arrays.stream(value.longTableStrings).map(v->(LongTableString) v).collect(Collectors.toList());
		this.separator = value.separator;
	}

	public String getFullStrings() {
		List<String> longStrings = longTableStrings.stream().map(s->s.getFullString()).collect(Collectors.toList());
		// Example: the full strings "a" and "b" with separator "; " give "a; b"; StringUtils.join
		// writes a null separator as empty.
		return StringUtils.join(longStrings, separator);
	}
	
	@Override
	public String toString() {
		// Each element is shortened on its own, so two 25-character strings give two 18-character
		// pieces around the separator.
		List<String> shortStrings = longTableStrings.stream().map(s->s.toString()).collect(Collectors.toList());
		return StringUtils.join(shortStrings, separator);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final MultiValueLongTableStringValue value = new MultiValueLongTableStringValue();
		value.longTableStrings = longTableStrings.toArray(new LongTableString[longTableStrings.size()]);
		value.separator = separator;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}
	
	public static final Replacer<?> REPLACER = new AbstractReplacer<MultiValueLongTableStringValue>(MultiValueLongTableString.class, MultiValueLongTableStringValue.class) {
		@Override
		public Replaceable getReplacementFor(final MultiValueLongTableStringValue value) {
			return new MultiValueLongTableString(value);
		}
	};

	@Override
	public List<Double> filterDoubles() {
		return Collections.emptyList();
	}

	@Override
	public List<String> filterStrings() {
		// Gives one filter entry per element, each the full text.
		return longTableStrings.stream().map(s->s.getFullString()).collect(Collectors.toList());
	}

	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		return Collections.emptyList();
	}
}
