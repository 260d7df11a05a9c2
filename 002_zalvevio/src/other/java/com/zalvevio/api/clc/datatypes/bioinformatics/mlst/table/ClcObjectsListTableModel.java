/*
 * Table model that lists an array of ClcObjects, one row per object. Its five columns are the
 * object itself, its description, the dates of its first and last history entries, and its owner.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Date;
import java.util.List;

/**
 * TableModel backing the Table of objects.
 */
public final class ClcObjectsListTableModel extends RepaintableTableModel
{
    private static final long serialVersionUID = -3664754612787597587L;

    private static final String[] HEADERS = { "Element", "Description", "Creation", "Last Modification", "Owner" };
    /**
     * The caller's array is stored without copying, so later changes to its elements show up in
     * the table.
     */
    private final ClcObject[] objects;

    public ClcObjectsListTableModel(final ClcObject[] objects)
    {
        this.objects = objects;
    }

    @Override
    public int getColumnCount()
    {
        return HEADERS.length;
    }

    @Override
    public String getColumnName(final int columnIndex)
    {
        return HEADERS[columnIndex];
    }

    @Override
    public int getRowCount()
    {
        return objects.length;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
        // Every cell lookup reads the history, even for columns that need no dates. Each object
        // must have at least one history entry. With a single entry, the creation and
        // last-modification columns show the same date.
        final ClcObject object = objects[rowIndex];
        final List entries     = object.getHistory().getEntries();
        final HistoryEntry clone = (HistoryEntry) entries.get(0);
        final HistoryEntry last = (HistoryEntry) entries.get(entries.size() - 1);
        final Date clonedDate = clone.getDate();
        final Date lastDate = last.getDate();
        switch (columnIndex)
        {
            case 0: return object;
            case 1: return object.getDescription();
            case 2: return clonedDate;
            case 3: return lastDate;
            case 4: return object.getOwner();
            // An out-of-range column returns the row's object, just as column 0 does.
            default: return objects[rowIndex];
        }
    }

}
