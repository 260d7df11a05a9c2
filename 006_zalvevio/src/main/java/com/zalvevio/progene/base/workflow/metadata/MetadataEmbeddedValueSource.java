/*
 * A metadata value source held wholly as a string table and tagged with the ClcUrl it came from.
 * getAsString writes the origin's name and URL, then the header and data rows from getTable,
 * encoding each cell and joining cells with '&' and rows with ';'. getFromString splits the text
 * at the same characters, rebuilds the ClcUrl through the parameter factory and passes the decoded
 * table to the table constructor. getMetadataClcUrl is unsupported, so the origin is reached
 * through getDerivedFromMetadataClcUrl or getSourceName.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.api.clc.util.EncodingUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of an embedded metadata value source. This is a metadata value source that can be carried
 * as a string: it is converted to a string with {@link #getAsString()} and read back with
 * {@link #getFromString(String)}.
 */
public class MetadataEmbeddedValueSource extends MetadataTableArrayValueSource {
    /**
     * getFromString splits on these raw characters, so encoded cells, names and URLs must not
     * contain them.
     */
    private static final char COLUMN_SEPARATOR_CHAR = '&';
    private static final char ROW_SEPARATOR_CHAR = ';';
    private static final String COLUMN_SEPARATOR = Character.toString(COLUMN_SEPARATOR_CHAR);
    private static final String ROW_SEPARATOR = Character.toString(ROW_SEPARATOR_CHAR);

    /**
     * Its name also serves as this source's name and as the name handed to the table parser.
     */
    private final ClcUrlBean derivedFromMetadataClcUrl;

    /**
     * Reuses columns and rows that are already parsed; MetadataFileAsValueSource.asEmbedded passes
     * its own lists here.
     */
    MetadataEmbeddedValueSource(List<String> availableColumns, List<MetadataValueSourceRowImpl> rows,
                                       ClcUrlBean derivedFromMetadataClcUrl) {
        super(availableColumns, rows);
        this.derivedFromMetadataClcUrl = derivedFromMetadataClcUrl;
    }

    /**
     * The superclass parses the table, header row first, and may throw
     * MetadataValueParseException.
     */
    MetadataEmbeddedValueSource(String[][] table,
                                       ClcUrlBean derivedFromMetadataClcUrl) throws MetadataValueParseException {
        super(table, derivedFromMetadataClcUrl.getName());
        this.derivedFromMetadataClcUrl = derivedFromMetadataClcUrl;
    }

    @Override
    public MetadataValueSourceType getSourceType() {
        return MetadataValueSourceType.EMBEDDED;
    }

    @Override
    public ClcUrlBean getMetadataClcUrl() {
        // Always throws; callers must use getDerivedFromMetadataClcUrl instead.
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    @Override
    public String getSourceName() {
        return derivedFromMetadataClcUrl.getName();
    }

    public ClcUrlBean getDerivedFromMetadataClcUrl() {
        return derivedFromMetadataClcUrl;
    }

    /**
     * Returns the table representation of this embedded metadata value source:
     * a header row with the column names, followed by one row per metadata row.
     * @return table representation of the metadata value source
     */
    public String[][] getTable() {
        // One extra slot holds the header: 2 columns and 3 rows give a 4-by-2 array.
        final String[][] values = new String[this.rows.size() + 1][];
        values[0] = availableColumns.toArray(new String[availableColumns.size()]);
        for (int i = 0; i < this.rows.size(); i++) {
            final MetadataValueSourceRowImpl row = this.rows.get(i);
            final String[] forRow = new String[availableColumns.size()];
            for (int j = 0; j < availableColumns.size(); j++) {
                final String columnName = availableColumns.get(j);
                // Cells are looked up by column name, so each row follows the header's column
                // order.
                final String value = row.getValueAt(columnName);
                forRow[j] = value;
            }
            values[i + 1] = forRow;
        }
        return values;
    }

    @Override
    public String toString() {
        return getSourceName() + " (as embedded)";
    }

    public static MetadataEmbeddedValueSource fromTable(String[][] table, ClcUrlBean derivedFromMetadataClcUrl) {
        try {
            return new MetadataEmbeddedValueSource(table, derivedFromMetadataClcUrl);
        } catch (MetadataValueParseException e) {
            // Turns the checked parse error into an unchecked one, so this path suits tables
            // already known to parse.
            throw new RuntimeException("Unexpected error in table", e);
        }
    }

    public String getAsString() {
        StringBuilder sb = new StringBuilder();
        // Example: origin N at URL U with header [a,b] and one row [1,2] gives
        // enc(N)&enc(U);enc(a)&enc(b);enc(1)&enc(2).
        sb.append(encode(derivedFromMetadataClcUrl.getName())).append(COLUMN_SEPARATOR);
        sb.append(encode(derivedFromMetadataClcUrl.getUrl()));
        final String[][] table = getTable();
        for (int i = 0; i < table.length; i++) {
            sb.append(ROW_SEPARATOR);
            final String[] row = table[i];
            for (int j = 0; j < row.length; j++) {
                if (j > 0) {
                    sb.append(COLUMN_SEPARATOR);
                }
                final String cell = row[j];
                sb.append(encode(cell));
            }
        }
        return sb.toString();
    }

    public static MetadataEmbeddedValueSource getFromString(String text) throws MetadataValueParseException {
        // The first row holds only the origin's name and URL, which come before the first ';'.
        final String derivedFromMetadataClcUrlRow = StringUtils.substringBefore(text, ROW_SEPARATOR);
        final String[] derivedFromMetadataClcUrlSegments = StringUtils.split(
                derivedFromMetadataClcUrlRow, COLUMN_SEPARATOR);
        // Empty parts are dropped by the split, so an empty encoded name or URL also fails here.
        if (derivedFromMetadataClcUrlSegments.length != 2) {
            throw new MetadataValueParseException("Unexpected first row: " + derivedFromMetadataClcUrlRow);
        }
        final String derivedFromName = decode(derivedFromMetadataClcUrlSegments[0]);
        final String derivedFromUrl = decode(derivedFromMetadataClcUrlSegments[1]);
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
        final ClcUrlBean derivedFromMetadataClcUrl = pf.createClcUrl(derivedFromName, derivedFromUrl);
        final String remainder = StringUtils.substringAfter(text, ROW_SEPARATOR);
        // The header row and the data rows follow the first ';'; empty lines are dropped by the
        // split.
        final String[] perLine = StringUtils.split(remainder, ROW_SEPARATOR);
        final List<List<String>> rows = new ArrayList<>(perLine.length);
        for (String line: perLine) {
            final String[] perCell = StringUtils.split(line, COLUMN_SEPARATOR);
            final List<String> row;
            row = new ArrayList<>(perCell.length);
            for (String cell: perCell) {
                final String decoded = decode(cell);
                row.add(decoded);
            }
            rows.add(row);
        }
        // The first decoded row becomes the header, as the table constructor expects.
        final String[][] table = toTable(rows);
        return new MetadataEmbeddedValueSource(table, derivedFromMetadataClcUrl);
    }

    /**
     * Returns a new array of both separator characters each time.
     */
    static char[] getMagicCharacters() {
        return new char[] {
                COLUMN_SEPARATOR_CHAR,
                ROW_SEPARATOR_CHAR
        };
    }

    private static String encode(String value) {
        // Whitespace at either end is removed and a blank value becomes null before encoding, so
        // that whitespace is lost on a round trip.
        final String trimmed = StringUtils.trimToNull(value);
        return EncodingUtil.encode(trimmed);
    }

    private static String decode(String value) {
        return EncodingUtil.decode(value);
    }

}
