/*
 * Turns a header-plus-data String[][] into per-row column maps and answers metadata lookups by
 * object name against them. The array constructor checks the shape and keeps the header row as the
 * column list. It then builds one MetadataValueSourceRowImpl per later row, with trimmed,
 * never-null cells. Subclasses can instead pass ready lists, and toTable helps them build the
 * array from nested lists. Lookups all go through getRow, which matches the object name against
 * the column-0 values of the rows. getMetadataValue first checks the column name, then either
 * reads the cell or throws with a sample of the known names.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.base.algo.metadata.AssociateMetadataTools;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Small metadata table built from a {@code String[][]}.
 */
public abstract class MetadataTableArrayValueSource implements MetadataValueByObjectNameSource, MetadataValueSource{ 
	/**
	 * Row 0 of the array is the header and data rows start at index 1, so a table of n arrays
	 * yields n - 1 rows.
	 */
	private static final int HEADER_ROW_INDEX = 0;
	private static final int FIRST_NON_HEADER_ROW_INDEX = HEADER_ROW_INDEX + 1;
	
	/**
	 * The index of the name column: 0
	 */
	public static final int OBJECT_NAME_COLUMN_INDEX = 0;

	/**
	 * The names of the columns in the metadata file.
	 * The first column is always the identity column.
	 */
	protected final List<String> availableColumns;
	/**
	 * The rows, in sequential order, excluding the header row.
	 */
	protected final List<MetadataValueSourceRowImpl> rows;

	/**
	 * Stores both lists as given, without the shape checks of the array constructor; lookups read
	 * the name column from index 0 of availableColumns.
	 */
	protected MetadataTableArrayValueSource(List<String> availableColumns, List<MetadataValueSourceRowImpl> rows) {
		this.availableColumns = availableColumns;
		this.rows = rows;
	}
	
	
	public MetadataTableArrayValueSource(String[][] table, String name) throws MetadataValueParseException {
		if (table.length == 0) {
			throw new MetadataValueParseException("No rows in table - expected at least headers");
		}
		
		// The header length fixes the column count and every later row must match it; for example,
		// a 3-column header with a 2-cell row fails at that row's index.
		final int expectColumnCount = table[HEADER_ROW_INDEX].length;
		if (expectColumnCount == 0) {
			throw new MetadataValueParseException("No columns in table");
		}
		
		for (int i = FIRST_NON_HEADER_ROW_INDEX; i < table.length; i++) {
			final int columnCount = table[i].length;
			if (columnCount != expectColumnCount) {
				throw new MetadataValueParseException("Uneven number of columns in table - " + columnCount + " in " + i + " vs " + expectColumnCount + " in first");
			}
		}

		//Headers
		availableColumns = new ArrayList<>(expectColumnCount);
		// Header names are taken untrimmed and become the keys of each row's cell map; two equal
		// header names map to one key, and the later column's value wins.
		for (int colIndex = 0; colIndex < expectColumnCount; colIndex++) {
			availableColumns.add(table[HEADER_ROW_INDEX][colIndex]);
		}
		
		rows = new ArrayList<>(table.length - 1);
		for (int rowIndex = FIRST_NON_HEADER_ROW_INDEX; rowIndex < table.length; rowIndex++) {
			MetadataValueSourceRowImpl.Builder rowBuilder = MetadataValueSourceRowImpl.begin();
			final String[] cells = table[rowIndex];
			for (int colIndex = 0; colIndex < expectColumnCount; colIndex++) {
				final String columnName = availableColumns.get(colIndex);
				final String columnValue = cells[colIndex];
				
				MetadataTableUtils.assertNullsAreTranslatedToBlank();
				// Null cells become the empty string and other cells lose surrounding whitespace,
				// so getValueAt returns a non-null value for every header name.
				final String trimmed = StringUtils.trimToEmpty(columnValue);
				
				rowBuilder.cell(columnName, trimmed);
			}
			final MetadataValueSourceRowImpl row = rowBuilder.finish();
			rows.add(row);
		}
	}
	
	
	@Override
	public List<String> getAvailableColumns() {
		return availableColumns;
	}

	@Override
	public MetadataValueSourceRow getRowForObject(WorkflowInputObject inputObject) throws NoAssociatedMetadataException {
		// Matches by the input object's name only; a null from getRow becomes
		// NoAssociatedMetadataException.
		final String objectName = inputObject.getName();
		final MetadataValueSourceRow row = getRow(objectName);
		if (row == null) {
			throw new NoAssociatedMetadataException("No row for " + inputObject);
		}
		return row;
	}
	
	@Override
	public String getMetadataValue(String objectName, String columnName) throws MetadataValueException {
		// The column is checked before the row is sought, so an unknown column fails even when the
		// object has no row.
		checkColumn(columnName);
		
		final MetadataValueSourceRow foundRow = getRow(objectName);

		if (foundRow != null) {
			final String value = foundRow.getValueAt(columnName);
			return value;
		}
		
		//List available IDs in the error message.
		
		final String objectNameColumn = availableColumns.get(OBJECT_NAME_COLUMN_INDEX);
		final List<String> foundNames = new ArrayList<>();
		for (MetadataValueSourceRow row : rows) {
			final String valueOfNameColumn = row.getValueAt(objectNameColumn);
			if (valueOfNameColumn != null) {
				foundNames.add(valueOfNameColumn);
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Object not present in metadata file: \"").append(objectName).append("\"; found ");
		// At most five names go into the message; with 7 names it lists the first 5 and appends
		// (and 2 more).
		final int showFoundNamesCount = 5;
		if (foundNames.size() > showFoundNamesCount) {
			final List<String> truncatedFoundNames = foundNames.subList(0, showFoundNamesCount);
			sb.append(StringUtils.join(truncatedFoundNames, ", "));
			sb.append(" (and ").append(foundNames.size() - showFoundNamesCount).append(" more)");
		} else {
			sb.append(StringUtils.join(foundNames, ", "));
		}
		
		final String msg = sb.toString();
		throw new MetadataValueException(msg);
	}
	
	public List<? extends MetadataValueSourceRow> getRows() {
		return rows;
	}

	private void checkColumn(String columnName) throws MetadataValueException {
		if (columnName == null) {
			throw new MetadataValueException("Queried for null column");
		}
		// The match is exact and case-sensitive, through List.contains.
		if (!availableColumns.contains(columnName)) {
			throw new MetadataValueException("Column not present in metadata file: " + columnName + "; had " + availableColumns);
		}
	}
	
	private MetadataValueSourceRow getRow(String objectName) {
		final String objectNameColumn = availableColumns.get(OBJECT_NAME_COLUMN_INDEX);

		// The name-to-index map is rebuilt on every call from the current rows; when two rows
		// share a name, the later index overwrites the earlier one, so the last such row is
		// returned.
		final TreeMap<String, Integer> keyIdMap = new TreeMap<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			final MetadataValueSourceRowImpl row = rows.get(rowIndex);
			final String columnString = row.getValueAt(objectNameColumn);
			
			//Null was not allow in the parsing:
			if (columnString != null) {
				keyIdMap.put(columnString, rowIndex);
			}
		}
		
		final NavigableSet<String> keySet = keyIdMap.navigableKeySet();
		// The choice of key among the sorted names is left to AssociateMetadataTools; an empty
		// result makes this method return null rather than throw.
		final Optional<String> optionalKey = AssociateMetadataTools.findLongestMatchingKeyPrefix(keySet, objectName);
		if (optionalKey.isPresent()) {
			final String key = optionalKey.get();
			final int index = keyIdMap.get(key);
			return rows.get(index);
		}
		
		return null;
	}


	@Override
	public String getMetadataValue(WorkflowInputObject inputObject, String column) throws MetadataValueException {
		final String objectName = inputObject.getName();
		return getMetadataValue(objectName, column);
	}

	/**
	 * Builds a rectangular array sized by the header row. Shorter rows leave null in their missing
	 * cells and longer rows are cut at the header width, so the array constructor's column-count
	 * check always passes.
	 */
	protected static String[][] toTable(List<List<String>> rows) throws MetadataValueParseException {
		if (rows.isEmpty()) {
			throw new MetadataValueParseException("The table is empty");
		}
		final List<String> headerRow = rows.get(HEADER_ROW_INDEX);
		final int columnCount = headerRow.size();
		
		String[][] table = new String[rows.size()][columnCount];
		for (int i = 0; i < rows.size(); i++) {
			final List<String> cells = rows.get(i);
			for (int j = 0; j < Math.min(cells.size(), columnCount); j++) {
				final String cell = cells.get(j);
				table[i][j] = toCell(cell);
			}
		}
		return table;
	}

	/**
	 * Blank or whitespace-only cells become null here, and the array constructor later turns those
	 * nulls into empty strings.
	 */
	protected static String toCell(String s) {
		return StringUtils.trimToNull(s);
	}
}
