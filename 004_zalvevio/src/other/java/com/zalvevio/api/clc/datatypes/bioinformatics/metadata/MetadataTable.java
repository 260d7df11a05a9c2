/*
 * Holds a named, immutable table of metadata rows with a fixed list of columns. Tables are made
 * only through Builder: build() takes the name and columns, add() copies each row restricted to
 * those columns, and done() hands the collected lists to the private constructor. After done() the
 * builder rejects further calls. The constructor indexes columns by id, so column(id) is a map
 * lookup.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One table with metadata about entities like sequences, consensus, etc.
 * 
 * The table is internally immutable.
 *
 */
public final class MetadataTable {
	
	private final String name;
	private final List<MetadataColumn<?>> columns;
	private final Map<String, MetadataColumn<?>> columnMap;
	private final List<MetadataRow> rows;

	public static Builder build(String name, List<? extends MetadataColumn<?>> columns) {
		return new Builder(name, columns);
	}
	
	/**
	 * Internal constructor
	 */
	private MetadataTable(String name, List<MetadataColumn<?>> columns, List<MetadataRow> rows) {
		this.name = Objects.requireNonNull(name);
		this.columns = Objects.requireNonNull(columns);
		// If two columns share an id, the later one wins in the map, while columns keeps both.
		this.columnMap = new HashMap<>();
		for (MetadataColumn<?> column : columns) {
			columnMap.put(column.id(), column);
		}
		this.rows = Objects.requireNonNull(rows);
	}

	public String name() {
		return name;
	}
	
	public List<MetadataRow> rows() {
		// Returns a read-only view over the internal list, not a copy.
		return Collections.unmodifiableList(rows);
	}
	
	public int rowCount() {
		return rows.size();
	}
	
	public List<MetadataColumn<?>> columns() {
		return Collections.unmodifiableList(columns);
	}
	
	/**
	 * Returns the first column with the KEY constraint, or null when no column has it.
	 */
	public MetadataColumn<?> keyColumn() {
		for (MetadataColumn<?> column : columns) {
			if (column.constraint() == MetadataColumnConstraint.KEY) {
				return column;
			}
		}
		return null;
	}
	
	public <T> MetadataColumn<T> column(final String id) {
		Objects.requireNonNull(id);
		@SuppressWarnings("unchecked")
		final MetadataColumn<T> result = (MetadataColumn<T>)columnMap.get(id);
		// Returns null for an unknown id. The cast is unchecked, so a mismatched T only shows up
		// later as a ClassCastException where the value is used.
		return result;
	}
	
	@Override
	public String toString() {
		return "MetadataTable["+name+", "+columns+", "+rows.size()+"]";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MetadataTable)) return false;
		MetadataTable that = (MetadataTable) o;
		// columnMap is left out because it is derived entirely from columns.
		return this.name.equals(that.name)
				&& this.columns.equals(that.columns)
				&& this.rows.equals(that.rows);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name, columns, rows);
	}
	
	public static final class Builder {
		private final String name;
		private final List<MetadataColumn<?>> columns;
		private final List<MetadataRow> rows;
		private final MetadataRow.Builder rowBuilder;
		private boolean done;
		
		Builder(String name, List<? extends MetadataColumn<?>> columns) {
			this.name = Objects.requireNonNull(name);
			this.columns = new ArrayList<>(columns);
			this.rows = new ArrayList<>();
			rowBuilder = MetadataRow.build();
		}
		
		public Builder add(final MetadataRow row) {
			checkDone();
			Objects.requireNonNull(row);
			
			// Only the table's columns are copied. For example, with columns A and B, a row
			// holding A=1 and C=2 is stored as A=1 alone. rowBuilder is reused for every row,
			// which works because its done() clears the collected values; a row with none of the
			// columns becomes MetadataRow.EMPTY.
			for (MetadataColumn<?> column : columns) {
				if (row.definedAt(column)) {
					rowBuilder.put(column, row.valueAt(column));
				}
			}
			rows.add(rowBuilder.done());
			
			return this;
		}
		
		public MetadataTable done() {
			checkDone();
			// The lists are passed to the table without copying, so checkDone must block later add
			// calls from changing a built table.
			done = true;
			return new MetadataTable(name, columns, rows);
		}
		
		private void checkDone() {
			if (done) {
				throw new IllegalStateException("Building is already complete");
			}
		}
	}
	
}
