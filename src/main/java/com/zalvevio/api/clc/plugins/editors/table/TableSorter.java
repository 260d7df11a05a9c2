/*
 * Keeps an ordered list of sort keys and two index arrays, built lazily, that map view rows to
 * wrapped-model rows and back; any change to the keys or the row order sets the arrays to null,
 * and the next lookup rebuilds them with a sort. Header clicks and setSortingStatus change the
 * keys, while changes in the wrapped model arrive through handleTableChanged, which passes on
 * updates that cannot move rows and re-sorts for the rest. Around each re-sort, the selection of
 * the attached ClcTable is read through the old arrays and set again through the new ones.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.gui.components.ClcTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another table model sorted by one or more columns. Clicking
 * a column header of the table (see setTableHeader) cycles that column through ascending,
 * descending and not sorted; with the control key held, the column is added to the sort keys
 * already there. modelIndex and viewIndex translate row indices between this model and the
 * wrapped one.
 */
public class TableSorter extends AbstractTableModel implements Cleanupable {

    private static final long serialVersionUID = 1L;

    /**
     * The values -1, 0 and 1 take part in arithmetic: a header click adds or subtracts one and
     * wraps around, and compareRows negates the comparison only for DESCENDING.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    /**
     * A change of the values in one column of a table model. A sorter re-sorts only when the
     * column is one of its sort keys.
     */
    public static class ColumnDataChangedEvent extends TableModelEvent {
        private static final long serialVersionUID = 1L;

        public ColumnDataChangedEvent(TableModel source, int column) {
            // Rows 0 to Integer.MAX_VALUE with UPDATE mark every row of the one column as changed;
            // handleTableChanged tells this event apart by its class.
            super(source, 0, Integer.MAX_VALUE, column, UPDATE);
        }
    }

    private static final Comparator<Object> NATURAL_COMPARATOR = new Comparator<Object>() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object o1, Object o2) {
            // Natural order is used only when o1 is Comparable and o2 is of o1's class or a
            // subclass of it; otherwise both are compared as text, ignoring case, so Integer 10
            // against String "9" compares "10" with "9" and gives a negative result.
            if (o1 instanceof Comparable && o2 != null && o1.getClass().isInstance(o2)) {
                return ((Comparable) o1).compareTo(o2);
            }
            return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
        }
    };

    private static final class Directive {
        final int column;
        final int direction;

        Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    private TableModel tableModel;
    /**
     * Sort keys in priority order; compareRows moves on to the next key only on a tie. A changed
     * direction replaces the immutable Directive at the same index.
     */
    private final List<Directive> sortingColumns = new ArrayList<>();
    /**
     * viewToModel[v] is the wrapped-model row shown at view row v, and modelToView is its inverse;
     * null means stale, and the array is rebuilt on its next use.
     */
    private int[] viewToModel;
    private int[] modelToView;

    private JTableHeader tableHeader;
    private final MouseAdapter headerMouseListener;
    private final TableModelListener tableModelListener;
    private ClcTable clcTable;
    private GeneralTableEditor tableEditor;

    public TableSorter(TableModel tableModel) {
        this.headerMouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                JTableHeader header = (JTableHeader) e.getSource();
                TableColumnModel columnModel = header.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                if (viewColumn < 0) {
                    return;
                }
                // The view column is converted to the model column because the user may have moved
                // columns.
                int column = columnModel.getColumn(viewColumn).getModelIndex();
                if (column < 0) {
                    return;
                }
                // The status is read before any clearing, so a plain click on the only sorted
                // column still moves it on in the cycle; clearSortingStatus empties only the key
                // list and leaves any cached arrays, which setSortingStatus then uses to read the
                // selection.
                int status = getSortingStatus(column);
                if (!e.isControlDown()) {
                    clearSortingStatus();
                }
                // Cycles ascending, descending, not sorted; shift goes the other way.
                status = status + (e.isShiftDown() ? -1 : 1);
                // Adding 4 keeps the number positive: from ASCENDING a click gives 2 and (2+4)%3-1
                // = -1, DESCENDING; from DESCENDING, 0 gives 4%3-1 = 0; with shift from
                // NOT_SORTED, -1 gives 3%3-1 = -1.
                status = (status + 4) % 3 - 1;
                setSortingStatus(column, status);
            }
        };
        this.tableModelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                handleTableChanged(e);
            }
        };
        // Both listener fields must be set before this call, because setTableModel registers
        // tableModelListener.
        setTableModel(tableModel);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * Moves the listener from the old model to the new one and drops the cached order; the sort
     * keys stay, so the new model is sorted by the same column indices, and with a null model the
     * row and column counts are 0.
     */
    public void setTableModel(TableModel tableModel) {
        if (this.tableModel != null) {
            this.tableModel.removeTableModelListener(tableModelListener);
        }
        this.tableModel = tableModel;
        if (this.tableModel != null) {
            this.tableModel.addTableModelListener(tableModelListener);
        }
        clearSortingState();
        fireTableStructureChanged();
    }

    public JTableHeader getTableHeader() {
        return tableHeader;
    }

    /**
     * Lets clicks on the header change the sorting, and shows the sorting in the header.
     */
    public void setTableHeader(JTableHeader tableHeader) {
        // The old header loses the click listener and gets back the renderer it had before
        // wrapping, so setting the same header twice does not wrap its renderer twice.
        if (this.tableHeader != null) {
            this.tableHeader.removeMouseListener(headerMouseListener);
            TableCellRenderer renderer = this.tableHeader.getDefaultRenderer();
            if (renderer instanceof SortableHeaderRenderer) {
                this.tableHeader.setDefaultRenderer(((SortableHeaderRenderer) renderer).delegate);
            }
        }
        this.tableHeader = tableHeader;
        if (this.tableHeader != null) {
            this.tableHeader.addMouseListener(headerMouseListener);
            this.tableHeader.setDefaultRenderer(new SortableHeaderRenderer(this.tableHeader.getDefaultRenderer()));
        }
    }

    /**
     * The table showing this model; its row selection is kept on the same rows of the wrapped
     * model when the sorting changes.
     */
    public void setClcTable(ClcTable clcTable) {
        this.clcTable = clcTable;
    }

    public void setTableEditor(GeneralTableEditor tableEditor) {
        this.tableEditor = tableEditor;
    }

    protected GeneralTableEditor getTableEditor() {
        return tableEditor;
    }

    public boolean isSorting() {
        return !sortingColumns.isEmpty();
    }

    public int getSortingStatus(int column) {
        for (Directive directive : sortingColumns) {
            if (directive.column == column) {
                return directive.direction;
            }
        }
        return NOT_SORTED;
    }

    /**
     * Sets the sorting of one column: ASCENDING, DESCENDING or NOT_SORTED. A newly sorted column
     * becomes the last sort key.
     */
    public void setSortingStatus(int column, int status) {
        // The selection is taken in wrapped-model rows before the keys change, while the cached
        // order still matches what the table shows.
        int[] selection = getSelectedModelRows();
        Directive existing = null;
        for (Directive directive : sortingColumns) {
            if (directive.column == column) {
                existing = directive;
            }
        }
        // An existing key keeps its place in the priority: with keys [2 asc, 0 asc], setting
        // column 2 to DESCENDING gives [2 desc, 0 asc]. NOT_SORTED removes the key, and for a
        // column that has no key it changes nothing, though the table is still refreshed.
        if (existing != null) {
            int index = sortingColumns.indexOf(existing);
            if (status == NOT_SORTED) {
                sortingColumns.remove(index);
            } else {
                sortingColumns.set(index, new Directive(column, status));
            }
        } else if (status != NOT_SORTED) {
            sortingColumns.add(new Directive(column, status));
        }
        sortingStatusChanged(selection);
    }

    /**
     * Sets the sorting of every column at once, column i getting statuses[i].
     */
    public void setSortingStatus(int[] statuses) {
        int[] selection = getSelectedModelRows();
        sortingColumns.clear();
        // Priority follows the column index: {0, -1, 1} makes column 1 descending the first key
        // and column 2 ascending the second.
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i] != NOT_SORTED) {
                sortingColumns.add(new Directive(i, statuses[i]));
            }
        }
        sortingStatusChanged(selection);
    }

    private void clearSortingStatus() {
        sortingColumns.clear();
    }

    private void sortingStatusChanged(int[] selectedModelRows) {
        // The cache is dropped first so the data change is read through a fresh sort; the data
        // change lets the table clear its selection, and only after that is the selection set
        // again. The header repaint redraws the arrows.
        clearSortingState();
        fireTableDataChanged();
        restoreSelection(selectedModelRows);
        if (tableHeader != null) {
            tableHeader.repaint();
        }
    }

    private int[] getSelectedModelRows() {
        // Null when no table is attached or the table shows another model, whose view rows are not
        // this model's rows; each selected row is translated through the current order.
        if (clcTable == null || clcTable.getModel() != this) {
            return null;
        }
        int[] rows = clcTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = modelIndex(rows[i]);
        }
        return rows;
    }

    private void restoreSelection(int[] modelRows) {
        if (modelRows == null || modelRows.length == 0 || clcTable == null) {
            return;
        }
        ListSelectionModel selectionModel = clcTable.getSelectionModel();
        // Adjusting mode turns the clear and the additions into one change for selection
        // listeners; rows that are gone (viewIndex -1) are skipped.
        selectionModel.setValueIsAdjusting(true);
        selectionModel.clearSelection();
        for (int modelRow : modelRows) {
            int viewRow = viewIndex(modelRow);
            if (viewRow >= 0) {
                selectionModel.addSelectionInterval(viewRow, viewRow);
            }
        }
        selectionModel.setValueIsAdjusting(false);
    }

    private void clearSortingState() {
        viewToModel = null;
        modelToView = null;
    }

    /**
     * The comparator for the values of a column. The default orders Comparable values of the same
     * class naturally and anything else by its text.
     */
    protected Comparator<Object> getComparator(int column) {
        return NATURAL_COMPARATOR;
    }

    private int compareRows(int row1, int row2) {
        for (Directive directive : sortingColumns) {
            int column = directive.column;
            Object o1 = tableModel.getValueAt(row1, column);
            Object o2 = tableModel.getValueAt(row2, column);
            int comparison;
            // Null comes before any value in ascending order and after it in descending order,
            // because the direction flips this result as well.
            if (o1 == null && o2 == null) {
                comparison = 0;
            } else if (o1 == null) {
                comparison = -1;
            } else if (o2 == null) {
                comparison = 1;
            } else {
                comparison = getComparator(column).compare(o1, o2);
            }
            if (comparison != 0) {
                return directive.direction == DESCENDING ? -comparison : comparison;
            }
        }
        // Rows that tie on every key keep wrapped-model order in both directions: equal rows 2 and
        // 5 always show 2 first.
        return Integer.compare(row1, row2);
    }

    private int[] getViewToModel() {
        if (viewToModel == null) {
            int rowCount = tableModel.getRowCount();
            // Integers are boxed because Arrays.sort takes a comparator only for object arrays;
            // with no sort keys the order stays the identity.
            Integer[] rows = new Integer[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
            if (isSorting()) {
                Arrays.sort(rows, this::compareRows);
            }
            viewToModel = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                viewToModel[i] = rows[i];
            }
        }
        return viewToModel;
    }

    private int[] getModelToView() {
        if (modelToView == null) {
            int[] v2m = getViewToModel();
            modelToView = new int[v2m.length];
            for (int i = 0; i < v2m.length; i++) {
                // Inverts the permutation: viewToModel {2, 0, 1} gives modelToView {1, 2, 0}.
                modelToView[v2m[i]] = i;
            }
        }
        return modelToView;
    }

    /**
     * @return the row of the wrapped model shown at the view row, or -1 when there is none
     */
    public int modelIndex(int viewIndex) {
        int[] v2m = getViewToModel();
        return viewIndex < 0 || viewIndex >= v2m.length ? -1 : v2m[viewIndex];
    }

    /**
     * @return the view row showing the row of the wrapped model, or -1 when there is none
     */
    public int viewIndex(int modelIndex) {
        int[] m2v = getModelToView();
        return modelIndex < 0 || modelIndex >= m2v.length ? -1 : m2v[modelIndex];
    }

    private void handleTableChanged(TableModelEvent e) {
        // With no sort keys the order is the identity, so the event is passed on with the same
        // rows and this model as source; the cache is dropped because the row count may have
        // changed.
        if (!isSorting()) {
            clearSortingState();
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
            return;
        }
        // A structure change (HEADER_ROW) is passed on as it is, after the cached order is
        // dropped.
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            clearSortingState();
            fireTableChanged(e);
            return;
        }
        int column = e.getColumn();
        // A whole-column change in a column that is not a sort key cannot move rows, so that
        // column is repainted over all rows without a re-sort.
        if (e instanceof ColumnDataChangedEvent && column != TableModelEvent.ALL_COLUMNS && getSortingStatus(column) == NOT_SORTED) {
            fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1, column, TableModelEvent.UPDATE));
            return;
        }
        // A one-row update in a column that is not a sort key keeps the order too; the row is
        // translated to its view row, and this path is taken only when the inverse array is
        // already cached.
        if (e.getFirstRow() == e.getLastRow() && column != TableModelEvent.ALL_COLUMNS && getSortingStatus(column) == NOT_SORTED
                && e.getType() == TableModelEvent.UPDATE && modelToView != null) {
            int viewIndex = viewIndex(e.getFirstRow());
            fireTableChanged(new TableModelEvent(this, viewIndex, viewIndex, column, TableModelEvent.UPDATE));
            return;
        }
        // Any other change may move, add or remove rows, so the selection is read through the old
        // order, then the rows are re-sorted and the selection is set again.
        int[] selection = getSelectedModelRows();
        clearSortingState();
        fireTableDataChanged();
        restoreSelection(selection);
    }

    @Override
    public int getRowCount() {
        return tableModel == null ? 0 : tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel == null ? 0 : tableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Row arguments are view rows, translated to wrapped-model rows before the call is passed
        // on; column indices pass through unchanged.
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        tableModel.setValueAt(aValue, modelIndex(row), column);
    }

    /**
     * Stops listening to the wrapped model and to the header, and lets go of the table and editor.
     */
    @Override
    public void cleanup() {
        // Removes the header listener and gives the header back its own renderer; the wrapped
        // model is kept, and only its listener is removed.
        setTableHeader(null);
        if (tableModel != null) {
            tableModel.removeTableModelListener(tableModelListener);
        }
        clcTable = null;
        tableEditor = null;
    }

    /**
     * Draws the header as before, with an arrow for the sort direction of sorted columns.
     */
    private final class SortableHeaderRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;

        SortableHeaderRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                label.setHorizontalTextPosition(JLabel.LEFT);
                // The header column is a view index; converting it keeps the arrow on the correct
                // column after the user moves columns.
                int modelColumn = table == null ? column : table.convertColumnIndexToModel(column);
                int status = getSortingStatus(modelColumn);
                label.setIcon(status == NOT_SORTED ? null : new ArrowIcon(status == DESCENDING, label.getFont().getSize()));
            }
            return c;
        }
    }

    private static final class ArrowIcon implements Icon {
        private final boolean descending;
        private final int size;

        ArrowIcon(boolean descending, int size) {
            this.descending = descending;
            // Half the font size, at least 6: a 12-point font gives 6 and a 20-point font gives
            // 10.
            this.size = Math.max(6, size / 2);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c == null ? Color.GRAY : c.getForeground();
            g.setColor(color);
            int w = size;
            // A triangle size wide and size/2+1 high, centred vertically: with size 6 it is 4 high
            // and starts 1 pixel below y; descending points down, ascending points up.
            int h = size / 2 + 1;
            int top = y + (getIconHeight() - h) / 2;
            int[] xs = { x, x + w, x + w / 2 };
            int[] ys = descending ? new int[] { top, top, top + h } : new int[] { top + h, top + h, top };
            g.fillPolygon(xs, ys, 3);
        }

        @Override
        public int getIconWidth() {
            // Two pixels wider than the triangle, which is painted from the left edge of the icon.
            return size + 2;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
