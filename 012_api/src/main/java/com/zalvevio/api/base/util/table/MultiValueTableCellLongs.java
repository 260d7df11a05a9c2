/*
 * Holds one table cell made of several long values and prepares the views a table needs to filter,
 * sort, show and persist it. Both constructors lead to init, which fills the cached display string
 * and filter doubles from the array, but the no-argument constructor leaves them null until
 * restoreState runs. For persistence, writeReplace hands out a value object carrying the array,
 * and REPLACER turns such an object back into a cell through the empty constructor and
 * restoreState.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.MultiValueTableCellLongsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MultiValueTableCellLongs implements TableSorterObject<MultiValueTableCellLongs>, FilterableTableEntry, Replaceable {
	
	private static final long serialVersionUID = 1L;
	private long[] longs;
	private String asString;
	private List<Double> filterDoubles;
	
	/**
	 * The array is kept as given, without a copy, and init reads it only once, so the caller must
	 * not change it afterwards or the cached string and filter doubles stop matching it.
	 */
	public MultiValueTableCellLongs(final long... longs) {
		this.longs=longs;
		init();
	}
	
	public MultiValueTableCellLongs() {
		
	}
	
	public List<Long> getLongs() {
		return ArrayTools.toList(longs, 0, longs.length);
	}
	
	/**
	 * Builds the comma-joined text and the doubles in array order: {3, 7} gives "3, 7" and [3.0,
	 * 7.0], while an empty array gives an empty string and an empty list.
	 */
	private void init() {
		filterDoubles = new ArrayList<Double>();
		StringBuilder sb=new StringBuilder();
		for(final long l:longs) {
			filterDoubles.add(Long.valueOf(l).doubleValue());
			if(sb.length()>0){
				sb.append(", ");
			}
			sb.append(l);
		}
		asString = sb.toString();
	}
	
	@Override
	public String toString() {
		return asString;
	}
	
	/**
	 * Orders element by element, and on a shared prefix puts the shorter array first: {1, 2}
	 * against {1, 2, 3} leaves the loop with i at 2, where Boolean.compare(false, true) gives -1.
	 * An empty array sorts before any non-empty one, and two empty arrays compare equal.
	 */
	@Override
	public int compareTo(final MultiValueTableCellLongs o) {
		if(longs.length > 0 && o.longs.length > 0) {
			int i = 0;
			do {
				final int comparison = Long.compare(longs[i], o.longs[i]);
				if(comparison != 0) {
					return comparison;
				}
				++i;
			} while(i < longs.length && i < o.longs.length);
			return Boolean.compare(i < longs.length, i < o.longs.length);
		} else {
			return Boolean.compare(longs.length > 0, o.longs.length > 0);
		}
	}
	
	@Override
	public List<Double> filterDoubles() {
		return filterDoubles;
	}
	
	@Override
	public List<String> filterStrings() {
		return Collections.singletonList(toString());
	}
	
	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		return Collections.emptyList();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(longs);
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
		final MultiValueTableCellLongs other = (MultiValueTableCellLongs) obj;
		if(!Arrays.equals(longs, other.longs)) {
			return false;
		}
		return true;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MultiValueTableCellLongsValue value = new MultiValueTableCellLongsValue();
		value.longs = longs;
		return value;
	}
	
	/**
	 * Expects the value object written by writeReplace, and init must run here because
	 * writeReplace stores only the array, so the cached string and doubles have to be rebuilt.
	 */
	public void restoreState(Object valueObject) throws ObjectStreamException {
		MultiValueTableCellLongsValue value = (MultiValueTableCellLongsValue) valueObject;
		longs = value.longs;
		init();
	}
	
	public static final Replacer<MultiValueTableCellLongsValue> REPLACER = new AbstractReplacer<MultiValueTableCellLongsValue>(MultiValueTableCellLongs.class, MultiValueTableCellLongsValue.class) {
		public int getTypeVersion() {
			return 0;
		}
		
		@Override
		public Replaceable getReplacementFor(MultiValueTableCellLongsValue value) {
			MultiValueTableCellLongs res = new MultiValueTableCellLongs();
			try {
				res.restoreState(value);
			} catch(ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return res;
		}
	};
	
	
}
