package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.base.algo.metadata.PrefixKeyMatcher;
import com.zalvevio.progene.base.workflow.WorkflowSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation for all tabular metadata sources
 * <p>
 * This implementation uses these rules for the metadata table design:
 * <ul>
 * <li>The first column always holds the identifiers
 * <li>Column headers and values are strings
 * </ul>
 */
abstract class MetadataTableBase implements NamedObjectMetadata, MetadataSource {

	protected final MetadataTable table;

	MetadataTableBase(MetadataTable table) {
		this.table = table;
	}

	/**
	 * Transform representation of the table in string array to the type-extended version
	 * 
	 * @param array
	 *            string array with table
	 * @throws MetadataRowException
	 *             error during table transformation
	 */
	public MetadataTableBase(String[][] array, String sourceName) throws MetadataRowException {
		// The first row is the header, so a valid array has at least one row; a header-only array
		// gives a table with no rows.
		if (array.length == 0)
			throw new MetadataRowException("No rows in table - expected at least headers");

		int columnCount = array[0].length;
		if (columnCount == 0)
			throw new MetadataRowException("No columns in table");
		// Every data row must have exactly as many cells as the header. The reported row number
		// counts the header as 0.
		for (int i = 1; i < array.length; ++i) {
			int rowCount = array[i].length;
			if (rowCount != columnCount)
				throw new MetadataRowException("Uneven number of columns in table - " + rowCount + " in " + i + " vs " + columnCount + " in first");
		}

		List<MetadataColumn<?>> columns = new ArrayList<>();
		// Every column is created as STRING, matching the rule that headers and values are
		// strings.
		for (int i = 0; i < columnCount; ++i)
			columns.add(MetadataColumn.newInstance("column" + i, array[0][i], null, MetadataColumnType.STRING));
		MetadataTable.Builder builder = MetadataTable.build(sourceName, columns);

		for (int i = 1; i < array.length; ++i) {
			MetadataRow.Builder rowBuilder = MetadataRow.build();
			for (int column = 0; column < columnCount; ++column)
				rowBuilder.put(columns.get(column), array[i][column]);
			builder.add(rowBuilder.done());
		}
		this.table = builder.done();
	}

	@Override
	public List<MetadataColumn<?>> getColumns() throws MetadataBuildException {
		return table.columns();
	}

	@Override
	public List<String> getColumnNames() {
		return table.columns().stream().map(MetadataColumn::name).collect(Collectors.toList());
	}

	@Override
	public Map<? extends WorkflowSource, MetadataRow> getRows(Collection<? extends WorkflowSource> objects) {
		// Keeps input order; only objects with a matching row are included, and equal objects
		// collapse to one entry.
		Map<WorkflowSource, MetadataRow> map = new LinkedHashMap<>();
		for (WorkflowSource sourceObject : objects) {
			MetadataRow metadata = findRow(sourceObject.getName());
			if (metadata != null)
				map.put(sourceObject, metadata);
		}
		return map;
	}

	@Override
	public String getValueByName(String objectName, String columnName) throws MetadataBuildException {
		// The column is resolved first, so an unknown column is reported even when the object is
		// also missing.
		MetadataColumn<?> column = findColumn(columnName);
		MetadataRow row = findRow(objectName);
		if (row == null) {
			/*
			 * List up to 5 known names in the error message
			 */
			List<MetadataRow> rows = table.rows();
			MetadataColumn<?> firstColumn = table.columns().get(0);
			List<String> allNames = rows.stream().map(metadataRow -> metadataRow.stringAt(firstColumn)).filter(Objects::nonNull)
					.collect(Collectors.toList());

			StringBuilder message = new StringBuilder();
			message.append("Object not present in metadata file: \"").append(objectName).append("\"; found ");
			// Example: with 8 known names the message lists the first 5 followed by "(and 3
			// more)". Rows without an identifier are left out.
			int sampleSize = 5;
			if (allNames.size() > sampleSize) {
				List<String> sample = allNames.subList(0, sampleSize);
				message.append(StringUtils.join(sample, ", "));
				message.append(" (and ").append(allNames.size() - sampleSize).append(" more)");
			} else {
				message.append(StringUtils.join(allNames, ", "));
			}
			String error = message.toString();
			throw new MetadataBuildException(error);
		}
		return MetadataTableUtils.getStringValue(row, column);
	}

	/**
	 * Finds column by its name. Check the column names in dataFile for exact match
	 * 
	 * @param columnName
	 *            name of column we need row from
	 * @throws MetadataBuildException
	 *             if column is missing or null name was provided
	 */
	private MetadataColumn<?> findColumn(String columnName) throws MetadataBuildException {
		if (columnName == null)
			throw new MetadataBuildException("Queried for null column");
		for (MetadataColumn<?> column : table.columns())
			if (columnName.equals(column.name()))
				return column;
		throw new MetadataBuildException("Column not present in metadata file: " + columnName + "; had " + getColumnNames());
	}

	/**
	 * Finds row in the table associated with given source object. Tries to find the longest match of defined names with provided
	 * objectName
	 * 
	 * @param objectName
	 *            object name to find in table
	 * @return metadata row for search object
	 */
	private MetadataRow findRow(String objectName) {
		MetadataColumn<?> firstColumn = table.columns().get(0);
		// Rebuilt on every call, so each lookup costs time proportional to the row count. Rows
		// with a null identifier are skipped, and when identifiers repeat, the last such row wins.
		TreeMap<String, Integer> prefixMap = new TreeMap<>();
		for (int row = 0; row < table.rowCount(); ++row) {
			String value = table.rows().get(row).stringAt(firstColumn);
			if (value == null)
				continue;
			prefixMap.put(value, row);
		}
		Optional<String> prefix = PrefixKeyMatcher.longestPrefixKey(prefixMap, objectName);
		if (prefix.isPresent())
			return table.rows().get(prefixMap.get(prefix.get()));
		return null;
	}

	@Override
	public String getValue(WorkflowSource stepInputSource, String columnName) throws MetadataBuildException {
		return getValueByName(stepInputSource.getName(), columnName);
	}

	/**
	 * Transform list of rows to the list of array of strings. Collects data about number columns to properly fill arrays
	 * 
	 * @param rows
	 *            data in typed form
	 * @throws MetadataRowException
	 *             thrown if the table is empty
	 */
	protected static String[][] toStringArray(List<List<String>> rows) throws MetadataRowException {
		if (rows.isEmpty())
			throw new MetadataRowException("The table is empty");
		// The first row fixes the width: shorter rows leave null cells and longer rows are cut.
		// Example: width 3 and row ["a"] give ["a", null, null].
		int columnCount = rows.get(0).size();
		String[][] table = new String[rows.size()][columnCount];
		for (int r = 0; r < rows.size(); ++r) {
			List<String> row = rows.get(r);
			for (int col = 0; col < Math.min(row.size(), columnCount); ++col) {
				String cell = row.get(col);
				// Cells are trimmed, and blank cells become null.
				table[r][col] = StringUtils.trimToNull(cell);
			}
		}
		return table;
	}

}
