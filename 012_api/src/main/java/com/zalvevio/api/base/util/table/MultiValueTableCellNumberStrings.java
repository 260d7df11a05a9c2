/*
 * Holds a table cell made of several NumberString entries, each with a text and an optional long,
 * and prepares its filter, sort and display views. The list is set either in the list constructor
 * or in restoreState, and in both cases init then derives the joined display string, the filter
 * doubles and the filter strings from it. Sorting hands both lists and COMPARATOR to
 * CollectionTools.compare. Persistence keeps only each entry's text, and REPLACER rebuilds the
 * entries and caches from those texts.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.MultiValueTableCellNumberStringsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MultiValueTableCellNumberStrings implements TableSorterObject<MultiValueTableCellNumberStrings>, FilterableTableEntry, Replaceable {
	
	/**
	 * Compares the long parts with Null.compare first, which receives null for entries without a
	 * number, and only on a tie falls back to a case-insensitive comparison of the texts.
	 */
	private static final Comparator<NumberString> COMPARATOR = new Comparator<NumberString>() {
		
		@Override
		public int compare(NumberString o1, NumberString o2) {
			final int c = Null.compare(o1.getLong(), o2.getLong());
			if(c != 0) {
				return c;
			}
			return o1.getString().compareToIgnoreCase(o2.getString());
		}
	};
	
	private static final long serialVersionUID = 1L;
	private List<NumberString> numberStrings;
	private String asString;
	private List<Double> filterDoubles;
	private List<String> filterStrings;
	
	public MultiValueTableCellNumberStrings() {
		
	}
	
	/**
	 * The list is kept by reference and read once by init, so later changes to it are not
	 * reflected in the cached string and filter lists.
	 */
	public MultiValueTableCellNumberStrings(List<NumberString> numberStrings) {
		this.numberStrings = numberStrings;
		init();
	}
	
	/**
	 * Returns a fresh ArrayList, so changes made by the caller don't reach the cell's own list or
	 * its caches.
	 */
	public List<NumberString> getNumberStrings() {
		return new ArrayList<NumberString>(numberStrings);
	}
	
	/**
	 * Only entries with a long add a double, so filterDoubles can be shorter than the list.
	 * filterStrings gets each entry's text and then the whole joined string: entries printing as A
	 * (with long 5) and B (without a long) give doubles [5.0] and strings [A, B, "A, B"].
	 */
	private void init() {
		filterDoubles = new ArrayList<Double>();
		filterStrings = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for(final NumberString numberString : numberStrings) {
			if(numberString.getLong() != null) {
				filterDoubles.add(numberString.getLong().doubleValue());
			}
			filterStrings.add(numberString.toString());
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(numberString.toString());
		}
		asString = sb.toString();
		filterStrings.add(asString);
	}
	
	@Override
	public String toString() {
		return asString;
	}
	
	@Override
	public int compareTo(MultiValueTableCellNumberStrings o) {
		return CollectionTools.compare(numberStrings, o.numberStrings, COMPARATOR);
	}
	
	@Override
	public List<Double> filterDoubles() {
		return filterDoubles;
	}
	
	@Override
	public List<String> filterStrings() {
		return filterStrings;
	}
	
	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		return Collections.emptyList();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((numberStrings == null) ? 0 : numberStrings.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		final MultiValueTableCellNumberStrings other = (MultiValueTableCellNumberStrings) obj;
		if(numberStrings == null) {
			if(other.numberStrings != null) {
				return false;
			}
		} else if(!numberStrings.equals(other.numberStrings)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Writes only getString of each entry, so the long part is not stored. Whatever long an entry
	 * has after loading comes from the NumberString constructor given that text.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MultiValueTableCellNumberStringsValue value = new MultiValueTableCellNumberStringsValue();
		value.numberStrings = new String[numberStrings.size()];
		for(int i = 0; i < numberStrings.size(); i++) {
			value.numberStrings[i] = numberStrings.get(i).getString();
		}
		return value;
	}
	
	/**
	 * Replaces the list with new entries built from the stored texts in their order, then reruns
	 * init so every cached view matches the rebuilt list.
	 */
	public void restoreState(Object valueObject) throws ObjectStreamException {
		MultiValueTableCellNumberStringsValue value = (MultiValueTableCellNumberStringsValue) valueObject;
		numberStrings = new ArrayList<NumberString>();
		for(final String numberString : value.numberStrings) {
			numberStrings.add(new NumberString(numberString));
		}
		init();
	}
	
	public static final Replacer<MultiValueTableCellNumberStringsValue> REPLACER = new AbstractReplacer<MultiValueTableCellNumberStringsValue>(MultiValueTableCellNumberStrings.class, MultiValueTableCellNumberStringsValue.class) {
		public int getTypeVersion() {
			return 0;
		}
		
		@Override
		public Replaceable getReplacementFor(MultiValueTableCellNumberStringsValue value) {
			MultiValueTableCellNumberStrings res = new MultiValueTableCellNumberStrings();
			try {
				res.restoreState(value);
			} catch(ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}
	};
	
	
}
