/*
 * Wraps a ReportTable together with two print settings: the largest number of columns to print and
 * whether to repeat the left column. Instances come either from the constructors or from the
 * nested Builder, which gathers a raw row list plus optional colours, format patterns, names and
 * identifiers and hands them all to ReportTable.of in a single call. For serialization,
 * writeReplace copies the identifier string, the table and both print settings into a
 * ReportStructuredTableElementValue. restoreState reads those same fields back onto an instance
 * made with the no-argument constructor. Both visitor kinds are sent to visitTableElement, and
 * content comparison is delegated to ReportTableContentsChecker.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableContentsChecker;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportStructuredTableElementValue;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReportStructuredTableElement extends AbstractReportElement {

    /**
     * Held by reference: createObject passes this same reference to the copy, so the original and
     * the copy share one table.
     */
    private ReportTable reportTable;

    /**
     * Returned by getPrintMaxColumns; it is 5 after the two-argument constructor and 0 after the
     * no-argument constructor until restoreState sets it.
     */
    private int printMaxColumns;
    private boolean printRepeatLeftColumn;

    public ReportStructuredTableElement(ReportElementIdentifier identifier, ReportTable reportTable, int printMaxColumns, boolean printRepeatLeftColumn) {
        super(identifier);

        this.reportTable = reportTable;
        this.printMaxColumns = printMaxColumns;
        this.printRepeatLeftColumn = printRepeatLeftColumn;
    }

    public ReportStructuredTableElement(ReportElementIdentifier identifier, ReportTable reportTable) {
        // Defaults: at most 5 columns when printed, and the left column is not repeated.
        this(identifier, reportTable, 5, false);
    }

    public ReportStructuredTableElement(ReportElementIdentifier identifier, ReportTable reportTable, ReportStructuredTableElement inheritSettingsFrom) {
        // Only the two print settings are taken from inheritSettingsFrom; the identifier and table
        // come from the arguments. inheritSettingsFrom must be non-null, or the getter calls throw
        // a NullPointerException.
        this(identifier, reportTable, inheritSettingsFrom.getPrintMaxColumns(), inheritSettingsFrom.isPrintRepeatLeftColumn());
    }

    /**
     * <p>Builder for ReportStructuredTableElement</p>
     *
     * <p>Example with full ReportTable:</p>
     * <precode>
     *     ReportStructuredTableElement.builder(identifier, rounded)
     *         .withColors(differenceColors)
     *         .withFormatPatterns(formatPatterns)
     *         .withColumnNames(columnNames)
     *         .withColumnIdentifiers(columnIdentifiers)
     *         .withRowIdentifiers(rowIdentifiers)
     *         .withNullRepresentation("N/A")
     *         .withNaNRepresentation("N/A")
     *         .build()
     * </precode>
     */
    public static Builder builder(ReportElementIdentifier identifier, List<List<Object>> table) {
        return new Builder(identifier, table);
    }

    /**
     * Only the identifier and the row list are required. Any optional input left unset reaches
     * ReportTable.of as null, with two exceptions: build fills in the column names, and the null
     * and NaN texts default to "N/A".
     */
    public static class Builder {
        private final ReportElementIdentifier identifier;
        private final List<List<Object>> table;

        private List<List<Color>> colors;
        private Map<Class<?>, String> formatPatterns;
        private List<String> columnNames;
        private List<ReportTableColumnIdentifier> columnIdentifiers;
        private List<ReportTableRowIdentifier> rowIdentifiers;

        private String nullRepr = "N/A";
        private String nanRepr = "N/A";

        private Builder(ReportElementIdentifier identifier, List<List<Object>> table) {
            this.identifier = identifier;
            this.table = table;
        }

        /**
         * An optional input.
         */
        public Builder withColors(List<List<Color>> colors) {
            this.colors = colors;
            return this;
        }

        /**
         * An optional input.
         */
        public Builder withFormatPatterns(Map<Class<?>, String> formatPatterns) {
            this.formatPatterns = formatPatterns;
            return this;
        }

        /**
         * An optional input, empty names if not supplied.
         */
        public Builder withColumnNames(List<String> columnNames) {
            this.columnNames = columnNames;
            return this;
        }

        /**
         * An optional input.
         */
        public Builder withColumnIdentifiers(List<ReportTableColumnIdentifier> columnIdentifiers) {
            this.columnIdentifiers = columnIdentifiers;
            return this;
        }

        /**
         * An optional input.
         */
        public Builder withNullRepresentation(String nullRepr) {
            this.nullRepr = nullRepr;
            return this;
        }

        /**
         * An optional input.
         */
        public Builder withNaNRepresentation(String nanRepr) {
            this.nanRepr = nanRepr;
            return this;
        }

        /**
         * An optional input.
         */
        public Builder withRowIdentifiers(List<ReportTableRowIdentifier> rowIdentifiers) {
            this.rowIdentifiers = rowIdentifiers;
            return this;
        }

        public ReportStructuredTableElement build() {
            // Without supplied names, each column of the first row gets an empty name, so a first
            // row of 3 cells gives ["", "", ""]. The result is stored back into the builder, so a
            // second build call reuses those names.
            if (columnNames == null) columnNames = getEmptyColumnNames(table);

            return new ReportStructuredTableElement(identifier,
                    ReportTable.of(
                            table, colors, formatPatterns,
                            columnNames, columnIdentifiers, rowIdentifiers,
                            nullRepr, nanRepr));
        }
    }

    /**
     * The column count is taken from the first row only. An empty table gives an empty ArrayList;
     * otherwise Collections.nCopies returns an immutable list of empty strings.
     */
    private static List<String> getEmptyColumnNames(List<List<Object>> table) {
        List<String> columnNames;

        if (table.size() == 0) {
            columnNames = new ArrayList<>();
        } else {
            columnNames = Collections.nCopies(table.get(0).size(), "");
        }

        return columnNames;
    }

    /**
     * Leaves the identifier and table null and the settings at 0 and false; restoreState fills
     * them after deserialization.
     */
    public ReportStructuredTableElement() {
        this(null, null, 0, false);
    }

    public ReportTable getTable() {
        return reportTable;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportStructuredTableElementValue rv = new ReportStructuredTableElementValue();
        // The identifier is stored as a string and turned back into an identifier by
        // stringToIdentifier in restoreState.
        rv.identifier = identifierToString(identifier);
        rv.reportTable = reportTable;

        rv.printMaxColumns = printMaxColumns;
        rv.printRepeatLeftColumn = printRepeatLeftColumn;

        return rv;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        ReportStructuredTableElementValue rv = (ReportStructuredTableElementValue) value;
        identifier = stringToIdentifier(rv.identifier);
        // The stored table is cast back without a check, so a value of another type fails here
        // with a ClassCastException.
        this.reportTable = (ReportTable) rv.reportTable;

        printMaxColumns = rv.printMaxColumns;
        printRepeatLeftColumn = rv.printRepeatLeftColumn;
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        // Only the element itself is passed to the visitor; unlike ReportTableElement, no per-row
        // calls are made.
        visitor.visitTableElement(this);
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitTableElement(this);
    }

    @Override
    public ReportStructuredTableElement createObject() {
        // The copy reuses the same ReportTable instance rather than duplicating it.
        return new ReportStructuredTableElement(identifier, reportTable, printMaxColumns, printRepeatLeftColumn);
    }

    public int getPrintMaxColumns() {
        return printMaxColumns;
    }

    public boolean isPrintRepeatLeftColumn() {
        return printRepeatLeftColumn;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement o) {
        // Neither the identifier nor the print settings are compared; only the tables decide the
        // result. Two null tables count as the same, while a null table and a non-null table do
        // not.
        ReportStructuredTableElement that = (ReportStructuredTableElement) o;

        ReportTable thatReportTable = that.reportTable;

        if (this.reportTable != null && thatReportTable != null) {
            return ReportTableContentsChecker.sameContents(this.reportTable, thatReportTable);
        } else {
            return this.reportTable == null && thatReportTable == null;
        }
    }
}
