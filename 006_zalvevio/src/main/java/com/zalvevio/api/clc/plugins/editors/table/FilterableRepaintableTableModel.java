/*
 * Adapts a TypedClcTableModel, supplied by subclasses through getTableModel, into a repaintable
 * table model that supports column filtering. It passes cell values, counts, names and column
 * classes to that model. It derives filter support from the column class and hides secondary-data
 * columns by default. A single left-click on a cell is treated as a row selection. The selection
 * goes first to the superclass and then to each registered SelectionListener.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

public abstract class FilterableRepaintableTableModel extends RepaintableTableModel implements FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept in an ArrayList, so a listener added twice is notified twice, and each remove call
     * drops one occurrence.
     */
    private final Collection<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    protected abstract TypedClcTableModel getTableModel();

    @Override
    public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event)
    {
        // Reacts only to button 1 with a click count of 1. Double clicks and other buttons do not
        // change the selection.
        if (1 == event.getButton() && 1 == event.getClickCount())
        {
            rowsSelected(selectedRows);
        }
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return getTableModel().getValueAt(row, column);
    }

    @Override
    public int getRowCount()
    {
        return getTableModel().getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return getTableModel().getColumnCount();
    }

    @Override
    public String getColumnName(int column)
    {
        return getTableModel().getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return getTableModel().getColumnClass(columnIndex);
    }

    /**
     * A column can be filtered numerically when its class is Number or a subclass; for example, an
     * Integer column returns true.
     */
    @Override
    public boolean canFilterDouble(int filterableTableEntryColumnIndex)
    {
        Class<?> columnClass = getColumnClass(filterableTableEntryColumnIndex);
        return Number.class.isAssignableFrom(columnClass);
    }

    @Override
    public boolean canFilterString(int filterableTableEntryColumnIndex)
    {
        Class<?> columnClass = getColumnClass(filterableTableEntryColumnIndex);
        // String filtering needs a column class assignable to String.
        return String.class.isAssignableFrom(columnClass);
    }

    @Override
    public boolean canfilterRegion(int filterableTableEntryColumnIndex)
    {
        return false;
    }

    /**
     * Columns that the model reports as holding secondary data start hidden, and all other columns
     * start visible.
     */
    @Override
    public boolean[] getDefaultColumns()
    {
        TypedClcTableModel tm = getTableModel();
        int columnCount = tm.getColumnCount();
        boolean[] result = new boolean[columnCount];
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
            result[columnIndex] = !tm.containsSecondaryData(columnIndex);
        }
        return result;
    }

    @Override
    public void rowsSelected(int[] rows)
    {
        // The superclass handles the selection first, and then listeners are told in the order
        // they were added.
        super.rowsSelected(rows);
        for (SelectionListener selectionListener : selectionListeners)
        {
            selectionListener.onRowsSelected(rows);
        }
    }

    public void addSelectionListener(SelectionListener listener)
    {
        this.selectionListeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener)
    {
        this.selectionListeners.remove(listener);
    }

    public interface SelectionListener
    {
        public void onRowsSelected(int[] rows);
    }
}
