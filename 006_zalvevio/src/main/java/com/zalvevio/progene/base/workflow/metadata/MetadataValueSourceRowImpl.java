/*
 * Holds one metadata row as a map from column name to cell value, filled through a Builder: begin,
 * one cell call per column, then finish.
 */
package com.zalvevio.progene.base.workflow.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores metadata for an object as column name to value pairs.
 */
public class MetadataValueSourceRowImpl implements MetadataValueSourceRow {
	private final Map<String, String> columnNameToValue;

	private MetadataValueSourceRowImpl(Map<String, String> columnNameToValue) {
		this.columnNameToValue = columnNameToValue;
	}

	@Override
	public String getValueAt(String columnName) {
		return columnNameToValue.get(columnName);
	}

	@Override
	public int hashCode() {
		// Equality and hash code stay those of Object, so two rows with identical cells are not
		// equal.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	public static Builder begin() {
		return new Builder();
	}
	
	public static class Builder {
		private final Map<String, String> columnNameToValue = new HashMap<>();

		public Builder() {
		}
		
		public Builder cell(String columnName, String columnValue) {
			columnNameToValue.put(columnName, columnValue);
			return this;
		}
		
		public MetadataValueSourceRowImpl finish() {
			// The builder's own map is passed over without a copy, so cells added after finish
			// also appear in the returned row; a repeated column name keeps the last value put.
			return new MetadataValueSourceRowImpl(columnNameToValue);
		}
	}
}
