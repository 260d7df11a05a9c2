/*
 * Renders a report's structured table element as an interactive TableNode. The constructor scans
 * every cell once and records, by (row, column), which cells refer to a stored object or to
 * another report element. The table model supplies formatted cell text and the layout model
 * supplies alignment and colours. The interactive handler reads the recorded map to decide
 * clickability and to act on clicks: object references are fetched and selected in the navigator,
 * and element references move the report editor. Focus and selection calls go straight to the
 * wrapped table node.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.clc.graphics.components.Focusable;
import com.zalvevio.api.clc.graphics.components.TableNode;
import com.zalvevio.api.clc.graphics.table.DefaultTableDisplayConstants;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

public class ReportStructuredTableNode extends ReportNode implements Focusable {

    /**
     * A cell that when clicked on opens an object by ID.
     */
    private static class ObjectReferenceClickableCell implements ClickableCell {

        /**
         * The id is what gets fetched on click; the name appears only in the not-found message.
         */
        private final String referObjectId;
        private final String referObjectName;

        public ObjectReferenceClickableCell(String referObjectId, String referObjectName) {
            super();
            this.referObjectId = referObjectId;
            this.referObjectName = referObjectName;
        }

        public String getReferObjectId() {
            return referObjectId;
        }

        public String getReferObjectName() {
            return referObjectName;
        }

    }

    private static class ElementReferenceClickableCell implements ClickableCell {
        /**
         * Identifies the report element that the editor navigates to when this cell is clicked.
         */
        private final ReportElementIdentifier referReportElement;

        public ElementReferenceClickableCell(ReportElementIdentifier referReportElement) {
            super();
            this.referReportElement = referReportElement;
        }

        public ReportElementIdentifier getReferReportElement() {
            return referReportElement;
        }

    }

    /**
     * Arbitrary marker interface for clickable cells.
     */
    private static interface ClickableCell {

    }

    /**
     * Adapts ReportTable alignment and cell colours to the layout model used by the TableNode.
     */
    private static class ReportTableAsTableLayoutModel extends ReportTableLayoutModel {
        private final ReportTable table;

        public ReportTableAsTableLayoutModel(ReportTable table) {
            super();
            this.table = table;
        }

        @Override
        public int getAlignment(int rowIndex, int columnIndex) {
            ReportTableValueAlign align = table.getAlign(rowIndex, columnIndex);
            // alignment codes used by the table layout: 0 = left, 1 = center, 2 = right
            switch (align) {
                case CENTER:
                    return 1;
                case LEFT:
                    return 0;
                case RIGHT:
                    return 2;
                // Any align outside the three cases throws instead of falling back to a default; a
                // null align fails at the switch with a NullPointerException.
                default:
                    /**
                     * Should never happen...
                     */
                    throw new IllegalArgumentException("Unexpected align " + align);
            }
        }

        @Override
        public Color getBackgroundColor(int rowIndex, int columnIndex) {
            ReportTableCell cell = table.getCell(rowIndex, columnIndex);
            Color backgroundColor = cell.getBackgroundColor();
            // A cell colour is passed with its row and column to DefaultTableDisplayConstants,
            // which decides the colour shown; cells without a colour use the base layout's
            // default.
            if (backgroundColor!=null) {
                return DefaultTableDisplayConstants.getRowBackgroundGivenColor(rowIndex, columnIndex, backgroundColor);
            } else {
                return super.getBackgroundColor(rowIndex, columnIndex);
            }
        }


    }

    /**
     * Read-only Swing table model over the ReportTable. Every column is typed as String, and each
     * value is the cell's text as produced by the model's own ReportTableCellValueFormatter.
     */
    private static class ReportTableAsTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final ReportTableCellValueFormatter formatter = new ReportTableCellValueFormatter();

        private final ReportTable table;

        public ReportTableAsTableModel(ReportTable table) {
            this.table = table;
        }

        @Override
        public int getRowCount() {
            return table.getRows().size();
        }

        @Override
        public int getColumnCount() {
            return table.getColumns().size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            ReportTableColumn column = table.getColumns().get(columnIndex);
            return column.getCaption();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getValueAt(int rowIndex, int columnIndex) {
            ReportTableCell cell = table.getCell(rowIndex,columnIndex);
            String formatted = formatter.format(cell);
            return formatted;
        }
    }

    /**
     * Inner, not static, so it can read the enclosing node's clickable map, editor and manager.
     */
    private class ReportStructuredTableNodeInteractiveHandler implements TableNode.InteractiveHandler {

        @Override
        public boolean isAnyCellInteractive() {
            // True as soon as a single cell holds a reference.
            return !rowAndColumnToClickable.isEmpty();
        }

        @Override
        public boolean isCellClickable(int rowIndex, int columnIndex) {
            return rowAndColumnToClickable.containsKey(clickableKey(rowIndex, columnIndex));
        }

        @Override
        public boolean cellClicked(int rowIndex, int columnIndex) {
            DoubleInt clickableKey = clickableKey(rowIndex, columnIndex);
            ClickableCell clickable = rowAndColumnToClickable.get(clickableKey);
            // For an object reference, the object is fetched by id and selected in the current
            // navigator of the current workspace. If the fetch throws PersistenceException, an
            // information message naming the object is shown on this node's component instead.
            if(clickable instanceof ObjectReferenceClickableCell){
                ObjectReferenceClickableCell objectClickable = (ObjectReferenceClickableCell) clickable;
                String objectId = objectClickable.getReferObjectId();
                PersistenceStructure ps;
                try {
                    ps = PersistenceModelManager.getInstance().fetch(objectId);
                    
                    manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(ps);
                } catch (PersistenceException e) {
                    String msg = "Element "+objectClickable.getReferObjectName()+" could not be located. The element was either not saved or it was subsequently deleted.";
                    ClcMessages.showInformation(getComponent(), msg, "Failed to get element");
                }            
            }else if(clickable instanceof ElementReferenceClickableCell){
                ElementReferenceClickableCell elementClickable = (ElementReferenceClickableCell) clickable;
                
                ReportElementIdentifier reportElementIdentifier = elementClickable.getReferReportElement();
                editor.navigateToElement(reportElementIdentifier);
            }else{
                // A cell absent from the map yields null from the lookup and lands in this branch.
                throw new IllegalStateException("Unexpected clickable at "+clickableKey+": "+clickable);
            }
            // Every click that gets this far reports true.
            return true;
        }
    }

    private final ReportEditor editor;
    private final WorkbenchManager manager;
    /**
     * Built once in the constructor, so it reflects the cells as they were when this node was
     * created.
     */
    private final Map<DoubleInt,ClickableCell> rowAndColumnToClickable;
    private final TableNode tableNode;

    public ReportStructuredTableNode(ReportStructuredTableElement reportStructuredTableElement, ReportEditor editor, Report report, WorkbenchManager manager, double width, Font font) {
        final ReportStructuredTableElement element = reportStructuredTableElement;
        this.editor = editor;
        this.manager = manager;

        this.setAcceptsStretching(true);

        ReportTable table = element.getTable();
        this.rowAndColumnToClickable = recordClickables(table);
        ReportTableAsTableModel tableModel = new ReportTableAsTableModel(table);
        ReportTableAsTableLayoutModel tableLayoutModel = new ReportTableAsTableLayoutModel(table);
        // Each column gets an equal share of the given width, but never less than 50. Example:
        // width 600 over 4 columns gives 150; over 20 columns it gives 30, which is raised to 50.
        final double minColWidth = Math.max(50, width / tableModel.getColumnCount());

        tableNode = TableNode.begin()
                .tableModel(tableModel)
                .layoutModel(tableLayoutModel)
                .editor(editor)
                .manager(manager)
                .colWidth(minColWidth)
                .rowHeight(20) // should this be configurable?
                .font(font)
                .showColumnHeadersIfPresent(true)
                .interactiveHandler(new ReportStructuredTableNodeInteractiveHandler())
                .finish();
        // Offsets the table vertically by the column header height; setFont sets this again
        // because the header height is read afresh after a font change.
        tableNode.setScalableOffset(0, tableNode.getColumnHeaderHeight());
        addChild(tableNode);
        // Must follow building the table node, because setSize reads the table node's width and
        // height.
        setSize();
        
        // The method reference calls editor.getContextGroup each time it is invoked, instead of
        // capturing one group now.
        addMouseInputListener(new ReportStructuredTableNodeOpenTable(editor::getContextGroup, manager, element, report));
    }


    @Override
    public void cleanup() {
        super.cleanup();
        // The wrapped table node is cleaned up after the base cleanup.
        tableNode.cleanup();
    }

    public double getWidth() {
        return tableNode.getWidth();
    }

    public double getHeight() {
        return tableNode.getHeight();
    }

    @Override
    public void setFont(Font font) {
        Font f = tableNode.getFont();
        // Only the face of the given font is used; the table's current style and size are kept.
        Font nFont = font.deriveFont( f.getStyle(), f.getSize() );
        tableNode.setFont(nFont);
        tableNode.setScalableOffset(0, tableNode.getColumnHeaderHeight());
    }

    /**
     * Example: a 300 by 120 table gets bounds from -10 to 310 horizontally and from -10 to 130
     * vertically.
     */
    @Override
    protected void setSize() {
        //size remains the same (except for the border) regardless of the zoom. 
        // moreover, to have mouse events outside the table we extend the selection 
        // surface of this node a tiny bit
        setSize(-10.0, getWidth() + 10.0, -10.0, getHeight() + 10.0);
    }

    @Override
    public boolean isInside(double x, double y) {
        // Hit testing uses only the table's own rectangle, not the 10-unit margin added in
        // setSize, so a point in that margin counts as outside.
        return 0 <= x && x <= getWidth()
                && 0 <= y && y <= getHeight();
    }


    //
    //   From Focusable
    //   --------------
    //

    @Override
    public boolean hasSelection() {
        // Selection and focus handling are delegated unchanged to the wrapped table node.
        return tableNode.hasSelection();
    }

    @Override
    public TransferHandler focusGained(InputMap inputMap, ActionMap actionMap) {
        return tableNode.focusGained(inputMap, actionMap);
    }


    @Override
    public void focusLost(InputMap inputMap, ActionMap actionMap) {
        tableNode.focusLost(inputMap, actionMap);
    }


    //
    //   More local stuff
    //   ----------------
    //

    /**
     * Keys are {@link DoubleInt}s built of (row,column) in {@link ReportTable}
     */
    private static Map<DoubleInt, ClickableCell> recordClickables(ReportTable table) {
        // Rows and cells are walked by index, so each key matches the row and column indices the
        // handler later receives.
        Map<DoubleInt, ClickableCell> result= new HashMap<>();
        List<ReportTableRow> rows = table.getRows();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            ReportTableRow row = rows.get(rowIndex);
            List<ReportTableCell> cells = row.getCells();
            for (int columnIndex = 0; columnIndex < cells.size(); columnIndex++) {
                ReportTableCell cell = cells.get(columnIndex);
                String referObjectId = cell.getReferObjectId();

                if(referObjectId != null){
                    String referObjectName = cell.getReferObjectName();
                    result.put(clickableKey(rowIndex, columnIndex), new ObjectReferenceClickableCell(referObjectId, referObjectName));
                }

                ReportElementIdentifier referReportElement = cell.getReferReportElement();
                // When a cell has both an object id and an element reference, this entry replaces
                // the object entry under the same key, so a click navigates within the report.
                if(referReportElement != null){
                    result.put(clickableKey(rowIndex, columnIndex), new ElementReferenceClickableCell(referReportElement));

                }

            }
        }
        return result;
    }
    private static DoubleInt clickableKey(int rowIndex, int columnIndex) {
        // Lookups in the handler build keys in the same (row, column) order, so a key matches only
        // if both indices are equal.
        return DoubleInt.with(rowIndex, columnIndex);
    }


}
