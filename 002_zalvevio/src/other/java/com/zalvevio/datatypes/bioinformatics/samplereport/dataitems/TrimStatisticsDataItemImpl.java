/*
 * Holds two description lists and a map from key to long array for trim statistics, with getters
 * over them. The constructor rejects nulls via Null.check. equals compares the lists with their
 * own equals and the arrays by content. writeReplace and REPLACER move the three references to and
 * from a TrimStatisticsDataItemValue without copying them.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.TrimStatisticsDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrimStatisticsDataItemImpl implements TrimStatisticsDataItem, Replaceable{
	
	private final List<String> description;
	private final List<String> shortDescription;
	private final Map<String, long[]> statsMap;
	
	public TrimStatisticsDataItemImpl(List<String> description, List<String> shortDescription, Map<String, long[]> statsMap) {
		Null.check(description, shortDescription, statsMap);
		this.description = description;
		this.shortDescription = shortDescription;
		this.statsMap = statsMap;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrimStatisticsDataItemImpl other = (TrimStatisticsDataItemImpl) obj;
		if (!other.description.equals(this.description))
			return false;
		if (!other.shortDescription.equals(this.shortDescription))
			return false;
		// Key sets are compared first, so the loop below only has to check values; for example,
		// keys {a} against {a, b} fail here.
		if (!other.statsMap.keySet().equals(this.statsMap.keySet()))
			return false;
		// Arrays.equals compares element by element, so two maps holding different array objects
		// with the same numbers at each key are equal; a null array equals only a null array.
		for (Map.Entry<String, long[]> longArray : other.statsMap.entrySet()) {
			if (!Arrays.equals(longArray.getValue(), this.statsMap.get(longArray.getKey())))
				return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the fields in order: description, short description, then map.
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((shortDescription == null) ? 0 : shortDescription.hashCode());
		return prime * result + ((statsMap == null) ? 0 : statsMap.hashCode());
	}
	
	@Override
	public List<String> getDescriptions() {
		return this.description;
	}

	@Override
	public List<String> getShortDescription() {
		return this.shortDescription;
	}

	@Override
	public long[] getStatistics(String key) {
		// Returns null for a key not in the map; the array returned is the stored one, not a copy,
		// so writing to it changes this item.
		return this.statsMap.get(key);
	}
	
	public Object writeReplace() throws ObjectStreamException {
		TrimStatisticsDataItemValue value = new TrimStatisticsDataItemValue();
		value.description = this.description;
		value.shortDescription = this.shortDescription;
		value.statsMap = this.statsMap;
		return value;
	}
	
	@Override
	public void restoreState(Object arg0) throws ObjectStreamException {
		// Always throws UnsupportedOperationException; instances come back through REPLACER.
		throw new UnsupportedOperationException();
	}
	
	public static final Replacer<?> REPLACER = new AbstractReplacer<TrimStatisticsDataItemValue>(TrimStatisticsDataItemImpl.class, TrimStatisticsDataItemValue.class) {
		@Override
		public Replaceable getReplacementFor(TrimStatisticsDataItemValue object) {
			TrimStatisticsDataItemValue vObj = (TrimStatisticsDataItemValue) object;
			// Passes the value's fields straight to the public constructor, so a value with any
			// null field is rejected there.
			return new TrimStatisticsDataItemImpl(vObj.description,	vObj.shortDescription, vObj.statsMap);
		}
	};
}
