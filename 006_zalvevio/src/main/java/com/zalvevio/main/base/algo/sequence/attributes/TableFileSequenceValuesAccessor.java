/*
 * Gives access, per sequence, to the values in one row of an imported external table. Trimmed
 * headers accepted by the column predicate are mapped to column indexes, and the non-blank values
 * of the match column are mapped to the first row holding them. Both maps are built lazily on
 * first use. The constructor picks a row lookup strategy from the accessor chosen for the match
 * column. Each value lookup resolves a sequence to a row through that strategy, caches the result
 * for the last sequence seen, and reads the cell as trimmed formatted text.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyParseException;
import com.zalvevio.api.clc.base.taxonomy.format.TaxonomyParseTool;
import com.zalvevio.api.clc.util.tabular.TabularColumnType;
import com.zalvevio.api.clc.util.tabular.TabularFacade;
import com.zalvevio.api.clc.util.tabular.TabularFacadeManager;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessor;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessors;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyAccessorsContext;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.StartOfSequenceAccessor;
import com.zalvevio.main.base.algo.sequence.attributes.accessor.TaxonomyAccessor;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Class that provides access to values in an external table that can match a list of sequences.
 */
public class TableFileSequenceValuesAccessor implements SequenceValuesAccessor {
	/**
	 * Owned by this accessor and released in close().
	 */
	private final TabularImport tabularImport;
	private final String matchByColumnName;
	private final Predicate<String> includeColumn;
	private final TabularInterpreter interpreter;
	private final RowLookupStrategy rowLookupStrategy;

	/**
	 * Lazily built together with dupesExactMatch by getColumnNameToColumnIndex(); null until then.
	 */
	private Map<String, Integer> columnNameToColumnIndex;
	private Set<String> dupesExactMatch;
	private List<String> columnNames;
	/**
	 * Lazily built: non-blank, untrimmed formatted match-column value to the index of the first
	 * row holding it.
	 */
	private Map<String, Integer> matchColumnValueToRowIndex;
	/**
	 * One-entry cache keyed by the identity of the last sequence source; a null row index is
	 * cached too, so a miss is not recomputed for the same source.
	 */
	private Integer cachedRowIndex;
	private SingleSequenceSource cachedForSingleSequenceSource;

	/**
	 * Create instance to access values from the given tabular import that can be matched against
	 * the given context of sequence lists.
	 *
	 * @param tabularImport                 Table to access.
	 * @param matchByColumnName             Column to match against to find the row of the table
	 *                                      that is relevant for each sequence.
	 * @param includeColumn                 Predicate to select which columns to be considered for import.
	 * @param sequencePropertyAccessorsContext to allow determining how to match the given {@code matchByColumnName}
	 *                                      to the sequences.
	 */
	public TableFileSequenceValuesAccessor(TabularImport tabularImport,
										   String matchByColumnName,
										   Predicate<String> includeColumn,
										   SequencePropertyAccessorsContext sequencePropertyAccessorsContext) {
		this.tabularImport = tabularImport;
		this.matchByColumnName = matchByColumnName;
		this.includeColumn = includeColumn;
		this.interpreter = tabularImport.getInterpreter();
		// The strategy is chosen once here; an unsupported match column does not fail construction
		// but makes every later row lookup throw.
		this.rowLookupStrategy = getRowLookupStrategy(matchByColumnName, sequencePropertyAccessorsContext);
	}

	@Override
	public List<String> getColumnNames() {
		if (columnNames == null) {
			// Keys keep header order; a header that occurs several times appears only once.
			columnNames = new ArrayList<>(getColumnNameToColumnIndex().keySet());
		}

		return columnNames;
	}

	@Override
	public ColumnType getColumnType(String columnName) throws IllegalArgumentException {
		int columnIndex = getColumnIndexOf(columnName);
		TabularColumnType suggestedColumnType = interpreter.getSuggestedColumnType(columnIndex);
		// All five suggested types are exposed as strings; any other suggested type falls through
		// to the exception below.
		switch (suggestedColumnType) {
			case BOOLEAN:
			case INTEGER:
			case DECIMAL:
			case DATE:
			case STRING:
				return ColumnType.STRING;
		}

		throw new IllegalArgumentException("Unexpected column type " + suggestedColumnType);
	}


	@Override
	public boolean hasValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException {
		Integer rowIndex = getRowIndexOf(sss);
		// The column is resolved before the row check, so an unknown column throws even when no
		// row matches the sequence.
		int columnIndex = getColumnIndexOf(columnName);

		if (rowIndex != null) {
			return !interpreter.isBlank(rowIndex, columnIndex);
		}

		return false;
	}

	@Override
	public String getStringValue(SingleSequenceSource sss, String columnName) throws IllegalArgumentException {
		Integer rowIndex = getRowIndexOf(sss);

		if (rowIndex != null) {
			// The column is resolved only once a row is found, so an unknown column for an
			// unmatched sequence yields null instead of an exception.
			int columnIndex = getColumnIndexOf(columnName);
			return trim(interpreter.getFormattedValue(rowIndex, columnIndex));
		}

		return null;
	}

	public boolean hasMatchColumn() {
		return getColumnNames().contains(matchByColumnName);
	}

	public Set<String> getDuplicateColumnNames() {
		Set<String> result = new LinkedHashSet<>();

		// Called for its side effects: it forces the column map, which fills dupesExactMatch, and
		// throws IllegalArgumentException if the match column is not among the included columns.
		getMatchColumnValueToRowIndex();
		result.addAll(dupesExactMatch);

		if (!UpdateSequenceAttributesInListFlags.isColumnNamesCaseSensitive()) {
			// The column names are already unique, so exact duplicates come only from
			// dupesExactMatch; this pairwise pass adds each pair that ColumnNames.matches pairs
			// when names are not treated as case sensitive.
			List<String> colNames = getColumnNames();
			for (int i = 0; i < colNames.size(); i++) {
				String lhsColumnName = colNames.get(i);
				for (int j = i + 1; j < colNames.size(); j++) {
					String rhsColumnName = colNames.get(j);
					if (ColumnNames.matches(lhsColumnName, rhsColumnName)) {
						result.add(lhsColumnName);
						result.add(rhsColumnName);
					}
				}
			}
		}

		return result;
	}

	private Map<String, Integer> getColumnNameToColumnIndex() {
		if (columnNameToColumnIndex == null) {
			int columnCount = interpreter.getColumnCount();
			Map<String, Integer> result = new LinkedHashMap<>();
			Set<String> dupes = new LinkedHashSet<>();
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				// The header is trimmed before the predicate, so " Name" and "Name" count as the
				// same column.
				String header = trim(tabularImport.getHeader(columnIndex));
				if (includeColumn.test(header)) {
					// A repeated header overwrites the earlier index, so the last column wins;
					// with headers "Name" at 0 and "Name" at 1, "Name" maps to 1 and is recorded
					// as a duplicate.
					Integer existingColumnIndex = result.put(header, columnIndex);
					if (existingColumnIndex != null) {
						dupes.add(header);
					}
				}
			}
			
			this.columnNameToColumnIndex = result;
			this.dupesExactMatch = dupes;
		}
		
		return columnNameToColumnIndex;
	}

	private int getColumnIndexOf(String columnName) throws IllegalArgumentException {
		Integer columnIndex = getColumnNameToColumnIndex().get(columnName);
		if (columnIndex == null) {
			throw new IllegalArgumentException("No such column " + columnName);
		}
		
		return columnIndex;
	}

	private Integer getRowIndexOf(SingleSequenceSource sss) {
		// Identity comparison: hasValue and getStringValue are typically called for several
		// columns of the same source in turn, and the strategy runs only once per source.
		if (sss != cachedForSingleSequenceSource) {
			cachedRowIndex = rowLookupStrategy.getRowIndex(sss);
			cachedForSingleSequenceSource = sss;
		}

		return cachedRowIndex;
	}

	private Map<String, Integer> getMatchColumnValueToRowIndex() {
		if (matchColumnValueToRowIndex == null) {
			Map<String, Integer> result = new LinkedHashMap<>();
			int columnIndex = getColumnIndexOf(matchByColumnName);
			for (int rowIndex = 0; rowIndex < interpreter.getRowCount(); rowIndex++) {
				String value = interpreter.getFormattedValue(rowIndex, columnIndex);
				// Blank cells are skipped, and for a repeated value the first row is kept; with
				// "A" in rows 3 and 7, "A" maps to 3.
				if (StringUtils.isNotBlank(value) && !result.containsKey(value)) {
					result.put(value, rowIndex);
				}
			}
			
			this.matchColumnValueToRowIndex = result;
		}
		
		return matchColumnValueToRowIndex;
	}

	@Override
	public void close() {
		tabularImport.close();
	}

	/**
	 * Imports with default settings; the caller owns the returned import and must close it.
	 */
	static TabularImport importTable(File file,
									 Activity activity)
			throws TabularImportException {
		TabularFacade tabularFacade = TabularFacadeManager.getTabularFacade();
		TabularImportSettings settings = TabularImportSettings.begin().finish();
		TabularImport tabularImport = tabularFacade.importTabular(file, settings, activity);
		return tabularImport;
	}

	public static TableFileSequenceValuesAccessor of(File file,
													 String matchByColumnName,
													 Predicate<String> includeColumn,
													 SequencePropertyAccessorsContext sequencePropertyAccessorsContext,
													 Activity activity) throws TabularImportException {
		// The table is read before construction, so import failures surface as
		// TabularImportException from this factory.
		TabularImport tabularImport = importTable(file, activity);
		return new TableFileSequenceValuesAccessor(tabularImport, matchByColumnName, includeColumn,
				sequencePropertyAccessorsContext);
	}
	
	private RowLookupStrategy getRowLookupStrategy(String matchByColumnName,
			SequencePropertyAccessorsContext sequencePropertyAccessorsContext) {
		SequencePropertyAccessor accessor = SequencePropertyAccessors
				.getSequencePropertyAccessor(matchByColumnName, sequencePropertyAccessorsContext);
		if (accessor instanceof StartOfSequenceAccessor) {
			return new MatchByStartOfSequenceRowLookupStrategy();
		}
		else if (accessor instanceof TaxonomyAccessor) {
			return new TaxonomyRowLookupStrategy();
		}
		else if (accessor instanceof SequencePropertyGetter) {
			return new SequencePropertyRowLookupStrategy((SequencePropertyGetter) accessor);
		}

		// Match columns that have no accessor of the three handled kinds fall back to a strategy
		// that throws on use.
		return new UnsupportedRowLookupStrategy(matchByColumnName);
	}
	
	private static String trim(String s) {
		return StringUtils.trim(s);
	}
	
	private interface RowLookupStrategy {
		Integer getRowIndex(SingleSequenceSource sss);
	}

	private class SequencePropertyRowLookupStrategy implements RowLookupStrategy {
		private final SequencePropertyGetter getter;

		public SequencePropertyRowLookupStrategy(SequencePropertyGetter getter) {
			this.getter = getter;
		}

		@Override
		public Integer getRowIndex(SingleSequenceSource sss) {
			// The sequence property is compared exactly with the untrimmed table values; a
			// property with no table entry gives a null row.
			String propertyValue = getter.getValue(sss, matchByColumnName);
			return getMatchColumnValueToRowIndex().get(propertyValue);
		}
	}

	private class MatchByStartOfSequenceRowLookupStrategy implements RowLookupStrategy {

		public MatchByStartOfSequenceRowLookupStrategy() {
		}

		@Override
		public Integer getRowIndex(SingleSequenceSource sss) {
			// Scans every match value and keeps the longest one the sequence starts with,
			// comparing case sensitively. For sequence "ACGTAC" with "AC" in row 0 and "ACGT" in
			// row 2, row 2 is returned. Null is returned when no value is a prefix.
			String sequenceString = sss.getFromBasicSequence(bs -> bs.getString());

			int longestPrefixLength = 0;
			Integer bestRowIndex = null;

			for (Map.Entry<String, Integer> entry : getMatchColumnValueToRowIndex().entrySet()) {
				String columnValue = entry.getKey();
				if (sequenceString.startsWith(columnValue)) {
					int prefixLength = columnValue.length();
					if (prefixLength > longestPrefixLength) {
						bestRowIndex = entry.getValue();
						longestPrefixLength = prefixLength;
					}
				}
			}

			return bestRowIndex;
		}
	}

	private class TaxonomyRowLookupStrategy implements RowLookupStrategy {
		private Map<String, Integer> normalizedTaxonomyToRowIndex;

		public TaxonomyRowLookupStrategy() {
		}

		@Override
		public Integer getRowIndex(SingleSequenceSource sss) {
			String taxonomy = sss.getFromBasicSequence(bs -> bs.getTaxonomy());
			// Sequences without a taxonomy never match a row.
			if (StringUtils.isBlank(taxonomy)) {
				return null;
			}

			// Exact comparison with the table values is tried first.
			Integer rowIndexByExact = getMatchColumnValueToRowIndex().get(taxonomy);
			if (rowIndexByExact != null) {
				return rowIndexByExact;
			}

			// The sequence taxonomy is looked up as is, so it matches here when it equals the
			// normalized form of a table value.
			Integer rowIndexByNormalizedInTable = getNormalizedTaxonomyToRowIndex().get(taxonomy);
			if (rowIndexByNormalizedInTable != null) {
				return rowIndexByNormalizedInTable;
			}

			return null;
		}

		private Map<String, Integer> getNormalizedTaxonomyToRowIndex() {
			if (normalizedTaxonomyToRowIndex == null) {
				// Built once per strategy from the match map in row order; when several table
				// values normalize to the same string, the later row overwrites the earlier one.
				Map<String, Integer> result = new HashMap<>();

				for (Map.Entry<String, Integer> entry : getMatchColumnValueToRowIndex().entrySet()) {
					String columnValue = entry.getKey();
					try {
						String normalized = TaxonomyParseTool.normalize(columnValue);
						// Blank normalized results are skipped so they can never be matched.
						if (StringUtils.isNotBlank(normalized)) {
							result.put(normalized, entry.getValue());
						}
					}
					catch (TaxonomyParseException e) {
						// values that cannot be parsed as taxonomy are skipped
					}
				}

				normalizedTaxonomyToRowIndex = result;
			}

			return normalizedTaxonomyToRowIndex;
		}
	}

	private static class UnsupportedRowLookupStrategy implements RowLookupStrategy {
		private final String columnName;

		public UnsupportedRowLookupStrategy(String columnName) {
			this.columnName = columnName;
		}

		@Override
		public Integer getRowIndex(SingleSequenceSource sss) {
			// Any hasValue or getStringValue call on this accessor propagates this exception.
			throw new UnsupportedOperationException("Don't know how to look up by " + columnName);
		}
	}
}
