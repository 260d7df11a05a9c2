/*
 * Wraps one Region as a table cell that can be sorted by start, filtered as text, as numbers or as
 * a region, and written to a byte stream. The display string and filter doubles are computed from
 * the region on first use and kept in transient fields. filterRegions exposes an inner
 * RegionTableEntry whose position test reads the outer region, so it follows whatever region this
 * cell holds.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RegionTableEntryImpl implements FilterableTableEntry, TableSorterObject<RegionTableEntryImpl>, BytePackable {
	
	private static final long serialVersionUID = -5897733586763265325L;
	
	private Region region;
	
	/**
	 * Null means not yet computed; because these fields are transient, a deserialized cell starts
	 * with null and recomputes them on first use.
	 */
	private transient String stringRepresentation = null;
	private transient List<Double> filterDoubles = null;
	/**
	 * Supports only contains, toString and hashCode. Packing, unpacking and compareTo throw
	 * UnsupportedOperationException, and equals holds only for the very same object.
	 */
	private RegionTableEntry<RegionTableEntryImpl> regionTableEntry = new RegionTableEntry<RegionTableEntryImpl>() {
		private static final long serialVersionUID = 1L;
		
		public void pack(BytePackingOutputStream stream) throws IOException {
			throw new UnsupportedOperationException();
		}
		
		public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public int compareTo(RegionTableEntryImpl o) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean contains(int position) {
			return RegionTableEntryImpl.this.region.isInRegion(position,true);
		}
		
		@Override
		public String toString(){
			return RegionTableEntryImpl.this.toString();
		}
		
		@Override
		public boolean equals(Object o){
			return this==o;
		}
		
		@Override
		public int hashCode(){
			return RegionTableEntryImpl.this.hashCode();
		}
	};
	
	/**
	 * Leaves region null until unpack fills it, so until then toString, filterDoubles and
	 * compareTo would throw NullPointerException.
	 */
	public RegionTableEntryImpl() {}
	
	public RegionTableEntryImpl(Region region) {
		this.region = region;
	}
	
	public void pack(BytePackingOutputStream stream) throws IOException {
		stream.packObject(region, false);
	}
	
	public void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
		region = (Region) stream.unpackObject();
	}
	
	@Override
	public int compareTo(RegionTableEntryImpl o) {
		return Region.ASCENDING_START_COMPARATOR.compare(region, o.region);
	}
	
	@Override
	public String toString() {
		if(stringRepresentation == null) {
			stringRepresentation = region.toUserString();
		}
		return stringRepresentation;
	}
	
	/**
	 * Adds two numbers per interval in iteration order: the first position's minimum plus one, and
	 * the last position's maximum. An interval with first minimum 9 and last maximum 20 gives 10.0
	 * and 20.0.
	 */
	@Override
	public List<Double> filterDoubles() {
		if(filterDoubles == null) {
			filterDoubles = new ArrayList<Double>();
			for(Interval interval : region) {
				filterDoubles.add(interval.getFirstPos().getMin() + 1.0);
				filterDoubles.add(Double.valueOf(interval.getLastPos().getMax()));
			}
		}
		return filterDoubles;
	}
	
	@Override
	public List<String> filterStrings() {
		return Collections.singletonList(toString());
	}
	
	@Override
	public List<RegionTableEntry<?>> filterRegions() {
		// Returns the same inner entry object on every call, so its identity-based equals matches
		// across calls.
		return CreateList.of(regionTableEntry);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((region == null) ? 0 : region.hashCode());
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
		final RegionTableEntryImpl other = (RegionTableEntryImpl) obj;
		if(region == null) {
			if(other.region != null) {
				return false;
			}
		} else if(!region.equals(other.region)) {
			return false;
		}
		return true;
	}
	
	
}
