/*
 * Builds a standalone tabular object from a report's structured table element when the "Open
 * Table" context action produces its object through getClcObjectToOpen. The table is named from
 * the report name and the parent's caption, headed with the ancestor path, then filled with column
 * names and cell values through a builder before a history entry records location, optional
 * identifier and source report. getElement, getColumnNames, fillTable and getTableId are the only
 * places that read the element, so a subclass can override them to push another element kind
 * through the same naming and history path.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportElementsParents;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.List;

/**
 * Keeps the element and report the table is built from; the manager is kept again here because the
 * history entry needs it.
 */
class ReportStructuredTableNodeOpenTable extends AddOpenClcObjectToContextGroupWhenActive {

    private final WorkbenchManager manager;
    private final ReportStructuredTableElement reportStructuredTableElement;
    private final Report report;

    public ReportStructuredTableNodeOpenTable(Source<ActionGroup> contextGroupSource, WorkbenchManager manager, ReportStructuredTableElement reportStructuredTableElement, Report report) {
        super("Open Table", contextGroupSource, manager);
        this.manager = manager;
        this.reportStructuredTableElement = reportStructuredTableElement;
        this.report = report;
    }

    protected ReportElement getElement() {
        return reportStructuredTableElement;
    }

    protected String[] getColumnNames() {
        ReportTable table = reportStructuredTableElement.getTable();
        String[] columnNames = new String[table.getColumnCount()];
        for (int col = 0 ; col < table.getColumnCount() ; col++) {
            // Each column's caption goes through getColumnName, so the result has exactly
            // getColumnCount entries with no empty names.
            columnNames[col] = getColumnName(((ReportTableColumn) table.getColumns().get(col)).getCaption(), col);
        }
        return columnNames;
    }

    /**
     * A caption that Null.isEmpty reports as empty gets a one-based name, so column index 0
     * becomes "Column 1" and index 3 becomes "Column 4".
     */
    protected static String getColumnName(String name, int columnIndex) {
        if (Null.isEmpty(name)) {
            return "Column " + (columnIndex + 1);
        } else {
            return name;
        }
    }

    protected void fillTable(GeneralClcTabular.Builder builder) {
        ReportTable table = reportStructuredTableElement.getTable();
        for (int row = 0 ; row < table.getRowCount() ;  row++) {
            // Each row must hold at least getColumnCount cells, otherwise rowCells.get throws;
            // extra cells beyond the column count are ignored.
            List<ReportTableCell> rowCells = ((ReportTableRow) table.getRows().get(row)).getCells();
            Serializable[] values = new Serializable[table.getColumnCount()];
            for (int col = 0 ; col < table.getColumnCount() ; col++) {
                // The cell's inner value is cast to Serializable, so a cell holding a
                // non-serializable value fails here with a ClassCastException.
                values[col] = (Serializable) rowCells.get(col).getValue().getValue();
            }
            builder.addRow(values);
        }
    }

    protected String getTableId() {
        ReportElementIdentifier identifier = reportStructuredTableElement.getIdentifier();
        // A null identifier yields null, which getClcObjectToOpen treats as having no identifier
        // to record.
        return identifier != null ? identifier.getAsString() : null;
    }

    /**
     * @return The names of the ancestors of the clicked element joined by " -> "
     * [+ a number if there are more than one Table in the parent element].
     */
    private String getTableHeaderText (ReportElement element, ReportElementsParents parents) {
        // Ancestor names are joined in the order getAncestorNames returns them.
        List<String> parentNames = parents.getAncestorNames(element);

        ReportCompositeElement parent = parents.getParent(element);
        int elementTableSiblingNumber = -1; // index of the current element among the sibling tables
        int tableSiblings = 0;
        if (parent != null){
            for (ReportElement sibling : parent.getReportElementList()) {
                // Only plain and structured table siblings are counted; other siblings leave the
                // counter unchanged.
                if (sibling instanceof ReportTableElement || sibling instanceof ReportStructuredTableElement) {
                    tableSiblings++;
                }
                // The counter is bumped before this identity check, so numbering is one-based:
                // with siblings [text, table A, table B] and element B, the count ends at 2 and B
                // gets number 2.
                if (sibling == element) {
                    elementTableSiblingNumber = tableSiblings;
                }
            }
            // A parent that does not list the element is an inconsistent report structure, so it
            // fails rather than producing a wrong number.
            if (elementTableSiblingNumber == -1) {
                throw new IllegalStateException("Element not found in report");
            }
        }
        String fullTableName = String.join(" -> ", parentNames) ;
        // The "Table n" suffix is added only when at least two tables share the parent, e.g.
        // "Report -> Section -> Table 2"; with no parent the count stays 0 and no suffix is added.
        if (tableSiblings >= 2) {
            fullTableName = fullTableName + " -> Table " + elementTableSiblingNumber;
        }
        return fullTableName;
    }

    private String getTableName(ReportElement element, ReportElementsParents parents) {
        String tableName;
        ReportCompositeElement parent = parents.getParent(element);
        // A missing parent or a caption that is blank after trimming falls back to "Table".
        if (parent != null && !parent.getCaption().trim().isEmpty()) {
            tableName = parent.getCaption().trim();
        }
        else {
            tableName = "Table";
        }
        return AlgoOutputNamingTools.createExtraTaggedName(report.getName(), tableName);
    }

    @Override
    protected GeneralClcTabular getClcObjectToOpen() {
        // The parents lookup is built on each call from the current report, so names reflect the
        // report as it is when the action runs.
        ReportElementsParents parents = new ReportElementsParents(report);
        GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder(getTableName(getElement(), parents), getTableHeaderText (getElement(), parents), getColumnNames());
        fillTable(builder);
        GeneralClcTabular clcObject = builder.finish();
        // The history entry is attached between startNoUndoBlock and endNoUndoBlock; the two calls
        // must stay paired.
        clcObject.startNoUndoBlock();
        HistoryEntry historyEntry = new HistoryEntry("Open Table", manager);
        // Location reuses the header text built by getTableHeaderText, so the history shows the
        // same ancestor path as the table.
        historyEntry.addParameterEntry("Location", clcObject.getHeaderText());
        String tableId = getTableId();
        if (tableId != null) {
            historyEntry.addParameterEntry("Table identifier", tableId);
        }
        historyEntry.addReferredObject(report);
        clcObject.addHistory(historyEntry);
        clcObject.endNoUndoBlock();
        return clcObject;
    }

}
