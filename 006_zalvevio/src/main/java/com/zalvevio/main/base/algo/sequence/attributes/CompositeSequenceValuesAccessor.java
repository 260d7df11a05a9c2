/*
 * Merges several value accessors into one by sending each column to the first accessor, in
 * collection order, that lists it. The column-to-accessor map and the column list are built on
 * first use and then kept. Accessors or columns that appear later are therefore not seen. Column
 * names are matched as exact map keys, not through ColumnNames. Value lookups for a column that no
 * accessor lists throw IllegalArgumentException, and close closes every wrapped accessor.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompositeSequenceValuesAccessor implements SequenceValuesAccessor {

	private final Collection<SequenceValuesAccessor> valuesAccessors;

	// handle multiple identical column names => first come first served
	private Map<String, SequenceValuesAccessor> columnNameToAccessor;
	/**
	 * Copy of the map's keys in first-seen order, built once; later calls return this same list.
	 */
	private List<String> columnNames;
	
	public CompositeSequenceValuesAccessor(Collection<SequenceValuesAccessor> valuesAccessors) {
		this.valuesAccessors = valuesAccessors;
	}

	public List<String> getColumnNames() {
		if (columnNames == null) {
			// must make a new list - points into a map
			columnNames = new ArrayList<>(getColumnNameToAccessor().keySet());
		}
		return columnNames;
	}

	public ColumnType getColumnType(String columnName) {
		SequenceValuesAccessor accessor = getColumnNameToAccessor().get(columnName);
		return accessor.getColumnType(columnName);
	}

	@Override
	public boolean hasValue(SingleSequenceSource sss, String columnName) {
		SequenceValuesAccessor accessor = getAccessorForColumn(columnName);
		return accessor.hasValue(sss, columnName);
	}

	public String getStringValue(SingleSequenceSource sss, String columnName) {
		SequenceValuesAccessor accessor = getAccessorForColumn(columnName);
		return accessor.getStringValue(sss, columnName);
	}

	private SequenceValuesAccessor getAccessorForColumn(String columnName) {
		SequenceValuesAccessor accessor = getColumnNameToAccessor().get(columnName);
		if (accessor == null) {
			throw new IllegalArgumentException("No such column " + columnName);
		}
		return accessor;
	}
	
	/**
	 * Example: accessor A with columns [id, x] and accessor B with [x, y] give id->A, x->A and
	 * y->B, so the column order is id, x, y.
	 */
	private Map<String, SequenceValuesAccessor> getColumnNameToAccessor() {
		if (columnNameToAccessor == null) {
			// first come first served
			// => do not overwrite with later column names that have already been added
			Map<String, SequenceValuesAccessor> result = new LinkedHashMap<>();
			for (SequenceValuesAccessor valuesAccessor : valuesAccessors) {
				Collection<String> curColumnNames = valuesAccessor.getColumnNames();
				for (String columnName : curColumnNames) {
					if (!result.containsKey(columnName)) {
						result.put(columnName, valuesAccessor);
					}
				}
			}
			columnNameToAccessor = result;
		}
		return columnNameToAccessor;
	}

	/**
	 * Closes the wrapped accessors in collection order; a close that throws stops the loop before
	 * the rest are closed.
	 */
	public void close() {
		for (SequenceValuesAccessor valuesAccessor : valuesAccessors) {
			valuesAccessor.close();
		}
	}
}
