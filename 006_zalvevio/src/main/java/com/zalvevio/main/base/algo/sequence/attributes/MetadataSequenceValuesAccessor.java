/*
 * Reads per-sequence values from a metadata lookup and exposes only the columns that the given
 * predicate accepts. Values are looked up per sequence list, so only sources that wrap a sequence
 * list can have values. Every column is reported as a string column. The filtered column list is
 * computed on the first request and kept.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableAsMetadataLookup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.common.SequenceListAsSingleSequenceSource;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class MetadataSequenceValuesAccessor implements SequenceValuesAccessor {

	private final MetadataLookup metadataLookup;
	private final Predicate<String> includeColumn;
	
	/**
	 * Filtered column names, filled on the first call to getColumnNames and reused afterward.
	 */
	private List<String> columnNames;
	
	public MetadataSequenceValuesAccessor(MetadataLookup metadataLookup, Predicate<String> includeColumn) {
		this.metadataLookup = metadataLookup;
		this.includeColumn = includeColumn;
	}

	public List<String> getColumnNames() {
		if (columnNames == null) {
			List<String> byMetadataLookup = metadataLookup.getColumnNames();
			// need to filter
			List<String> result = new ArrayList<>();
			// Keeps the lookup's order; for example, lookup columns [a, "", b] with a predicate
			// that accepts only non-blank names give [a, b].
			for (String columnName : byMetadataLookup) {
				if (includeColumn.test(columnName)) {
					result.add(columnName);
				}
			}
			columnNames = result;
		}
		return columnNames;
	}

	public ColumnType getColumnType(String columnName) throws IllegalArgumentException {
		return ColumnType.STRING;
	}

	public boolean hasValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException {
		// must be a sequence list because metadata lookup is on that
		SequenceList sequenceList = tryGetSequenceList(sss);
		// A source that is not backed by a sequence list has no value for any column; it is
		// reported as absent instead of failing.
		if (sequenceList == null) {
			return false;
		}
		
		MetadataValue metadataValue = metadataLookup.getValue(sequenceList, columnName);
		return metadataValue != null;
	}

	public String getStringValue(SingleSequenceSource sss, String columnName)
			throws IllegalArgumentException {
		// must be a sequence list because metadata lookup is on that
		SequenceList sequenceList = tryGetSequenceList(sss);
		// Unlike in hasValue, a null list from a source that is not a list is passed straight to
		// getValueOrFail.
		MetadataValue metadataValue = metadataLookup.getValueOrFail(sequenceList, columnName);
		return metadataValue.getStringValue();
	}

	private SequenceList tryGetSequenceList(SingleSequenceSource sss) {
		if (sss instanceof SequenceListAsSingleSequenceSource) {
			return ((SequenceListAsSingleSequenceSource) sss).getSequenceList();
		}
		return null;
	}

	public void close() {
		// do nothing
	}

	public static MetadataSequenceValuesAccessor of(MetadataLookup metadataLookup, Predicate<String> includeColumn) {
		return new MetadataSequenceValuesAccessor(metadataLookup, includeColumn);
	}

	/**
	 * Builds a lookup over one metadata table object, then delegates to the factory above.
	 */
	public static MetadataSequenceValuesAccessor of(MetadataTableObject metadataTableObject,
			ApplicationContext context, Predicate<String> includeColumn) {
		MetadataLookup metadataLookup = new MetadataTableAsMetadataLookup(metadataTableObject, context);
		return of(metadataLookup, includeColumn);
	}
}
