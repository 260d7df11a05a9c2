package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue2;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One row in a {@link MetadataTable}.
 */
public final class MetadataRow implements Replaceable {
	// Immutable
	
	private final Map<String, Object> values;
	private final List<MetadataExternalReference> externalReferences;

	/**
	 * Shared empty row. Builder.done() and REPLACER return this same instance when nothing is set,
	 * so empty rows from those paths are identical objects.
	 */
	private static final MetadataRow EMPTY = new MetadataRow(new LinkedHashMap<>());

	public static MetadataRow empty() {
		return EMPTY;
	}

	public static Builder build() {
		return new Builder();
	}

	/**
	 * Internal constructor
	 */
	private MetadataRow(Map<String, Object> values) {
		this(values, Collections.emptyList());
	}

    private MetadataRow(Map<String, Object> values, List<MetadataExternalReference> externalReferences) {
        this.values = values;
        this.externalReferences = Collections.unmodifiableList(externalReferences);
    }

	/**
	 * Has the table row been defined at the column.
	 */
	public boolean definedAt(final MetadataColumn<?> column) {
		return values.containsKey(column.id());
	}
	
	/**
	 * Get value of column.
	 */
	@SuppressWarnings("unchecked")
	public <T> T valueAt(final MetadataColumn<T> column) {
        final String id = column.id();
		final Object o = values.get(id);
		// The cast uses the column type's class. A stored value of another class throws
		// ClassCastException, and an undefined column yields null.
		return column.type().asClass().cast(o);
	}
	
	/**
	 * The value of the column as a string.
	 */
	public String stringAt(final MetadataColumn<?> column) {
		return column.type().asString(valueAt(column));
	}

	/**
	 * Get the content of the row as a map from column id to a value. The type of the value is dependent on the column
	 * type.
	 */
	public Map<String, Object> asMap() {
		// The copy keeps insertion order, and changes to it do not reach this row.
		return new LinkedHashMap<>(values);
	}
	
	public Builder rebuild() {
		// The builder gets its own copies, so edits through it leave this row unchanged.
		return new Builder(new LinkedHashMap<>(values), new ArrayList<MetadataExternalReference>(externalReferences));
	}

	/**
	 * Create row that is like this row, but where undefined at the columns.
	 */
	public MetadataRow undefinedAt(Collection<MetadataColumn<?>> columns) {
		Builder builder = rebuild();
		for (MetadataColumn<?> column : columns) {
			builder.remove(column);
		}
		MetadataRow result = builder.done();
		// Removal can only shrink the map, so equal sizes mean nothing was removed and this row is
		// returned as is.
		return (result.values.size()) == values.size() ? this : result;
	}

	/**
	 * Create row that is this row with added null values for the requested columns.
	 */
	public MetadataRow definedAt(Collection<MetadataColumn<?>> columns) {
		final Builder builder = rebuild();
		
		for (MetadataColumn<?> column : columns) {
			if (!definedAt(column)) {
				// Null marks the column as defined but empty. definedAt tests containsKey, so a
				// null value still counts as defined.
				builder.put(column, null);
			}
		}
		
		final MetadataRow result = builder.done();
		// Only additions happen here, so equal sizes mean no column was added.
		final boolean changed = result.values.size() != values.size();
		return changed ? result : this;
	}

	/**
	 * Append the values columns from the parameter to this row and return the result. Requires there to be no common
	 * keys between the two rows.
	 * 
	 * @param r the row to append. Must have no columns in common with this row.
	 * @return a new object with the result.
	 */
	public MetadataRow disjointUnion(MetadataRow r) {
		// If one side has no values, the other row is returned without building a new one.
		if (values.isEmpty()) {
			return Objects.requireNonNull(r);
		} else if (Objects.requireNonNull(r).values.isEmpty()) {
			return this;
		}

		Map<String, Object> union = new LinkedHashMap<>(values);
		union.putAll(r.values);
		// Example: rows with 3 and 2 columns whose union has 4 entries shared one column id.
		if (union.size() != values.size() + r.values.size()) {
			// inputs have one or more columns in common, which is not allowed
			throw new IllegalArgumentException("Rows are not disjoint");
		}
		return new MetadataRow(union);
	}

	/**
	 * Returns a row where values from another row overwrite those in this row at the specified columns.
	 * 
	 * @param keys specifices the keys that will be overwritten if included in both rows. Cannot be null.
	 * @param other the row to get values from. Cannot be null.
	 */
	public MetadataRow overwritten(final Collection<MetadataColumn<?>> keys, final MetadataRow other) {
		Objects.requireNonNull(keys);
		Objects.requireNonNull(other);

		boolean hasChanged = false;
		final MetadataRow.Builder rowBuilder = rebuild();

		for (MetadataColumn<?> key : keys) {
			// Only columns defined in the other row are copied. Columns undefined there keep this
			// row's value.
			if (other.definedAt(key)) {
				rowBuilder.put(key, other.valueAt(key));
				hasChanged = true;
			}
		}

		if (getExternalReferences().equals(other.getExternalReferences())) {
			rowBuilder.setExternalReferences(other.getExternalReferences());
			hasChanged = true;
		}

		// Returns this when nothing was copied, so callers can compare rows by identity.
		return hasChanged ? rowBuilder.done() : this;
	}

	public List<MetadataExternalReference> getExternalReferences() {
		return externalReferences;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof MetadataRow)) return false;
		MetadataRow that = (MetadataRow) o;
		return this.values.equals(that.values)
				&& Objects.equals(this.externalReferences, that.externalReferences);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(values, externalReferences);
	}
	
	@Override
	public String toString() {
		return "MetadataRow"+values;
	}

	public static final class Builder {

		private final Map<String, Object> values;
		private final List<MetadataExternalReference> externalReferences;

		Builder() {
			this(new LinkedHashMap<>(), new ArrayList<>());
		}

		Builder(Map<String, Object> values, List<MetadataExternalReference> externalReferences) {
			this.values = values;
			this.externalReferences = externalReferences;
		}
		
		/**
		 * Set a value at a column.
		 */
		public Builder put(MetadataColumn<?> column, Object value) {
			// The value is checked before coercion, and the coerced value is what gets stored.
			if (!column.type().accepts(value)) {
				throw new IllegalArgumentException("Type mismatch. Column '" + column.name() + "' does not accept value '"
						+ value + "'");
			}

			final Object v = column.type().coerce(value);
			values.put(column.id(), v);

			return this;
		}

		public Builder addExternalReference(MetadataExternalReference reference) {
			externalReferences.add(reference);
			return this;
		}

		public Builder setExternalReferences(List<MetadataExternalReference> references) {
			externalReferences.clear();
			externalReferences.addAll(references);
			return this;
		}

		/**
		 * Remove value.
		 */
		public Builder remove(MetadataColumn<?> column) {
			values.remove(column.id());
			return this;
		}

		public MetadataRow done() {
			// A builder with no values and no references always yields the shared EMPTY row.
			if (values.isEmpty() && externalReferences.isEmpty()) {
				return MetadataRow.EMPTY;
			}
			MetadataRow result = new MetadataRow(new LinkedHashMap<>(values), new ArrayList<>(externalReferences));
			// Values are cleared so the same builder can start the next row. MetadataTable.Builder
			// reuses one builder this way.
			values.clear();
			return result;
		}
	}
	
	@Override
	public void restoreState(final Object stream) throws ObjectStreamException {
		// Rows are restored through REPLACER and REPLACER2, never through this method.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MetadataRowValue result;
		// Rows without references are written as MetadataRowValue. Only rows with references use
		// MetadataRowValue2.
		if (Null.isEmpty(externalReferences)) {
			result = new MetadataRowValue();
		} else {
			MetadataRowValue2 resultWithUrl = new MetadataRowValue2();
			resultWithUrl.externalReferences = externalReferences.stream()
					.map(MetadataExternalReference::toValueObject)
					.toArray(MetadataRowValue2.MetadataTableExternalReferenceValue[]::new);
			result = resultWithUrl;
		}
		// The values map is handed over directly rather than copied.
		result.values = this.values;
		return result;
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowValue>(MetadataRow.class, MetadataRowValue.class) {
		@Override
		public Replaceable getReplacementFor(final MetadataRowValue replaceable) {
			// An empty stored map is read back as the shared EMPTY row.
			if (replaceable.values.isEmpty()) {
				return MetadataRow.EMPTY;
			} else {
				return new MetadataRow(replaceable.values);
			}
		}
	};

	static final Replacer<?> REPLACER2 = new AbstractReplacer<MetadataRowValue2>(MetadataRow.class, MetadataRowValue2.class) {
		@Override
		public int getTypeVersion() {
			// MetadataRowValue2 is registered as type version 1.
			return 1;
		}

		@Override
		public Replaceable getReplacementFor(final MetadataRowValue2 replaceable) {
			List<MetadataExternalReference> references = Arrays.stream(replaceable.externalReferences)
					.map(MetadataExternalReference::new)
					.collect(Collectors.toList());
			return new MetadataRow(replaceable.values, references);
		}
	};
}
