/*
 * Wraps a ReportTable together with print settings (the maximum columns per printed slice and
 * whether the left column repeats) as a report element. A nested Builder gathers raw rows of cells
 * and optional colours, format patterns, names and identifiers. It hands them to ReportTable.of
 * and wraps the result with the default print settings. Both visitor kinds receive the element
 * through visitTableElement, and content equality is delegated to ReportTableContentsChecker.
 * Serialization replaces the element with a ReportStructuredTableElementValue holding identifier,
 * table and print settings.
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

    private ReportTable reportTable;
    private int printMaxColumns;
    private boolean printRepeatLeftColumn;

    public ReportStructuredTableElement(ReportElementIdentifier identifier, ReportTable reportTable, int printMaxColumns, boolean printRepeatLeftColumn) {
        super(identifier);
        this.reportTable = reportTable;
        this.printMaxColumns = printMaxColumns;
        this.printRepeatLeftColumn = printRepeatLeftColumn;
    }

    /**
     * Defaults to at most 5 columns per printed slice without repeating the left column; build
     * uses this form, so builder-made elements always get these settings.
     */
    public ReportStructuredTableElement(ReportElementIdentifier identifier, ReportTable reportTable) {
        this(identifier, reportTable, 5, false);
    }

    public static Builder builder(ReportElementIdentifier identifier, List<List<Object>> table) {
        return new Builder(identifier, table);
    }

    /**
     * Each with-method stores its argument and returns the same builder for chaining. Anything not
     * set stays null, except the two representation strings, which start as N/A.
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

        private Builder(final ReportElementIdentifier identifier, final List<List<Object>> table) {
            this.identifier = identifier;
            this.table = table;
        }

        public Builder withColors(final List<List<Color>> colors) {
            this.colors = colors;
            return this;
        }

        public Builder withFormatPatterns(final Map<Class<?>, String> formatPatterns) {
            this.formatPatterns = formatPatterns;
            return this;
        }

        public Builder withColumnNames(final List<String> columnNames) {
            this.columnNames = columnNames;
            return this;
        }

        public Builder withColumnIdentifiers(final List<ReportTableColumnIdentifier> columnIdentifiers) {
            this.columnIdentifiers = columnIdentifiers;
            return this;
        }

        public Builder withNullRepresentation(final String nullRepresentation) {
            this.nullRepr = nullRepresentation;
            return this;
        }

        public Builder withNaNRepresentation(final String nanRepresentation) {
            this.nanRepr = nanRepresentation;
            return this;
        }

        public Builder withRowIdentifiers(final List<ReportTableRowIdentifier> rows) {
            this.rowIdentifiers = rows;
            return this;
        }

        /**
         * If no column names were given, fills in blank names sized to the first row so
         * ReportTable.of always receives a list; the other optional inputs are passed on even when
         * null.
         */
        public ReportStructuredTableElement build() {
            if (columnNames == null) {
                columnNames = getEmptyColumnNames(table);
            }
            final ReportTable reportTable = ReportTable.of(table, colors, formatPatterns, columnNames, columnIdentifiers, rowIdentifiers, nullRepr, nanRepr);
            return new ReportStructuredTableElement(identifier, reportTable);
        }
    }

    /**
     * Returns one empty string per cell of the first row: a table whose first row has 3 cells
     * gives three empty names, while an empty table gives a new empty ArrayList. The nCopies list
     * cannot be modified, unlike the empty case, and the column count comes only from row 0.
     */
    private static List<String> getEmptyColumnNames(List<List<Object>> table) {
        final List<String> columnNames;
        if (table.size() == 0) {
            columnNames = new ArrayList<>();
        } else {
            columnNames = Collections.nCopies(table.get(0).size(), "");
        }
        return columnNames;
    }

    /**
     * Blank state with a null identifier, a null table and a column limit of 0; restoreState
     * assigns all four fields again.
     */
    public ReportStructuredTableElement() {
        this(null, null, 0, false);
    }

    public ReportTable getTable() {
        return reportTable;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportStructuredTableElementValue value = new ReportStructuredTableElementValue();
        value.identifier = identifierToString(identifier);
        value.reportTable = reportTable;
        value.printMaxColumns = printMaxColumns;
        value.printRepeatLeftColumn = printRepeatLeftColumn;
        return value;
    }

    @Override
    public void restoreState(final Object value) throws ObjectStreamException {
        final ReportStructuredTableElementValue tableValue = (ReportStructuredTableElementValue) value;
        identifier = stringToIdentifier(tableValue.identifier);
        reportTable = (ReportTable) tableValue.reportTable;
        printMaxColumns = tableValue.printMaxColumns;
        printRepeatLeftColumn = tableValue.printRepeatLeftColumn;
    }

    @Override
    protected void acceptInner(final ClcReportVisitor visitor) {
        visitor.visitTableElement(this);
    }

    @Override
    protected void acceptInner(final ReportElementVisitor visitor) {
        visitor.visitTableElement(this);
    }

    /**
     * The copy shares the same ReportTable instance rather than duplicating it, and it takes only
     * the four fields passed here.
     */
    @Override
    public ReportStructuredTableElement createObject() {
        return new ReportStructuredTableElement(identifier, reportTable, printMaxColumns, printRepeatLeftColumn);
    }

    public int getPrintMaxColumns() {
        return printMaxColumns;
    }

    public boolean isPrintRepeatLeftColumn() {
        return printRepeatLeftColumn;
    }

    @Override
    protected boolean sameContentsAsInner(final AbstractReportElement objectInner) {
        final ReportTable other = ((ReportStructuredTableElement) objectInner).reportTable;
        if (reportTable != null && other != null) {
            return ReportTableContentsChecker.sameContents(reportTable, other);
        }
        return reportTable == null && other == null;
    }
}
