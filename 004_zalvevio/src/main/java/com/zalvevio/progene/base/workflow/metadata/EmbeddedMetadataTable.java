package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Table automation - predefined data stored in parameter as an encoded string.
 * <p>
 * The rows are separated by <code>;</code>, and the fields within a row by <code>&</code>. The first row holds the table name and URL. Each field is encoded with
 * Base64 or by marker <code>-null-</code> which stands for a blank value. Currently there is no direct marker for empty
 * string as <code>null</code> is handled as that.
 */
public class EmbeddedMetadataTable extends MetadataTableBase {

	/**
	 * Base64 output never contains ';', '&' or '-', so these separators and the null marker cannot
	 * clash with an encoded field.
	 */
	private static final String ROW_SEPARATOR = Character.toString(';');
	private static final String NULL_MARKER_SEPARATOR = Character.toString('&');

	/**
	 * Name and URL of the table
	 */
	private final ClcUrlBean urlBean;

	/**
	 * Create embedded table from base table part
	 * 
	 * @param table
	 *            table data
	 * @param urlBean
	 *            base name of table represented as CLC URL bean
	 */
	EmbeddedMetadataTable(MetadataTable table, ClcUrlBean urlBean) {
		super(table);
		this.urlBean = urlBean;
	}

	/**
	 * Create embedded table from data matrix
	 * 
	 * @param matrix
	 *            data matrix
	 * @param urlBean
	 *            base name of table represented as CLC URL bean
	 */
	EmbeddedMetadataTable(String[][] matrix, ClcUrlBean urlBean) throws MetadataRowException {
		super(matrix, urlBean.getName());
		this.urlBean = urlBean;
	}

	@Override
	public MetadataValueSourceType getSourceType() {
		return MetadataValueSourceType.EMBEDDED;
	}

	@Override
	public ClcUrlBean getUrl() {
		// Embedded tables are identified through getUrlBean instead.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public String getDisplayName() {
		return urlBean.getName();
	}

	public ClcUrlBean getUrlBean() {
		return urlBean;
	}

	/**
	 * Extract untyped table
	 * 
	 * @return table in string matrix form
	 */
	public String[][] toMatrix() {
		MetadataTable table = this.table;
		List<MetadataColumn<?>> columns = table.columns();
		List<MetadataRow> rows = table.rows();
		// Row 0 holds the column names; data rows follow, and missing values stay null.
		String[][] matrix = new String[rows.size() + 1][];
		matrix[0] = columns.stream().map(MetadataColumn::name).toArray(String[]::new);
		for (int r = 0; r < rows.size(); ++r) {
			MetadataRow row = rows.get(r);
			matrix[r + 1] = columns.stream().map(row::stringAt).toArray(String[]::new);
		}
		return matrix;
	}

	@Override
	public String toString() {
		return getDisplayName() + " (as embedded)";
	}

	/**
	 * Create embedded table without risk of exceptions
	 * 
	 * @param matrix
	 *            source matrix
	 * @param urlBean
	 *            table name
	 * @return embedded variant of table
	 */
	public static EmbeddedMetadataTable create(String[][] matrix, ClcUrlBean urlBean) {
		// For matrices already known to be well-formed; a failure becomes an unchecked
		// RuntimeException.
		try {
			return new EmbeddedMetadataTable(matrix, urlBean);
		} catch (MetadataRowException e) {
			throw new RuntimeException("Unexpected error in table", e);
		}
	}

	/**
	 * Transform table to one-line encoded string
	 * 
	 * @return string that encodes this table
	 */
	public String encode() {
		// Layout: name&url, then ';' before the header row and before each data row, with cells
		// joined by '&'. Example: name "T" with a blank URL starts "VA==&-null-".
		StringBuilder sb = new StringBuilder();
		sb.append(encodeField(urlBean.getName())).append(NULL_MARKER_SEPARATOR);
		sb.append(encodeField(urlBean.getUrl()));
		String[][] cells = toMatrix();
		for (int row = 0; row < cells.length; ++row) {
			// Add a separator between all rows
			sb.append(ROW_SEPARATOR);
			String[] rowCells = cells[row];
			for (int col = 0; col < rowCells.length; ++col) {
				// Data separator only between cells
				if (col > 0)
					sb.append(NULL_MARKER_SEPARATOR);

				sb.append(encodeField(rowCells[col]));
			}
		}
		return sb.toString();
	}

	/**
	 * Restore string back to the table.
	 * 
	 * @param encodedTable
	 *            table in serialized form
	 * @return restored table
	 * @throws MetadataRowException
	 */
	public static EmbeddedMetadataTable decode(String encodedTable) throws MetadataRowException {
		String firstRow = StringUtils.substringBefore(encodedTable, ROW_SEPARATOR);
		// The name row must have exactly two fields, name and URL; a blank one still counts
		// because it is written as the null marker.
		String[] nameParts = StringUtils.split(firstRow, NULL_MARKER_SEPARATOR);
		if (nameParts.length != 2)
			throw new MetadataRowException("Unexpected first row: " + firstRow);
		String nameText = decodeField(nameParts[0]);
		String urlText = decodeField(nameParts[1]);
		ClcUrlBean outerUrl = ParameterFactoryManager.getParameterFactory().createClcUrl(nameText, urlText);

		String remainingData = StringUtils.substringAfter(encodedTable, ROW_SEPARATOR);
		// StringUtils.split drops empty tokens, so an empty cell survives only because it is
		// written as "-null-". With no rows after the name row, toStringArray throws for an empty
		// table.
		String[] rows = StringUtils.split(remainingData, ROW_SEPARATOR);
		List<List<String>> storageRows = new ArrayList<>(rows.length);
		for (String row : rows) {
			String[] cells = StringUtils.split(row, NULL_MARKER_SEPARATOR);
			List<String> storageRow = new ArrayList<>(cells.length);
			for (String cell : cells)
				storageRow.add(decodeField(cell));
			storageRows.add(storageRow);
		}

		String[][] stringArray = toStringArray(storageRows);
		return new EmbeddedMetadataTable(stringArray, outerUrl);
	}

	/**
	 * Method to encode string in valid Base64 and mark blank values properly
	 * 
	 * @param source
	 *            string to encode
	 * @return Base64-encoded or <code>-null-</code> if input is blank
	 */
	private static String encodeField(String source) {
		// Whitespace-only values are also written as the null marker, so they come back as null.
		// Both directions use the platform default charset, so encoder and decoder must share it
		// for non-ASCII text to match.
		return StringUtils.isBlank(source) ? "-null-" : Base64.getEncoder().encodeToString(source.getBytes());
	}

	/**
	 * Decode field encoded by {@link EmbeddedMetadataTable#encodeField(String)}
	 * 
	 * @param encoded
	 *            Base64-encoded field or <code>-null-</code>
	 * @return Decoded field or <code>null</code> if input is <code>-null-</code>
	 */
	private static String decodeField(String encoded) {
		return "-null-".equals(encoded) ? null : new String(Base64.getDecoder().decode(encoded));
	}

}
