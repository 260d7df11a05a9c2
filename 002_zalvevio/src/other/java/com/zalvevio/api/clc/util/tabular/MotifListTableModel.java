/*
 * Shows a motif list as a four-column table of name, motif, description and type, reading each
 * cell from the list's per-column lists by row index. A listener registered in the constructor
 * fires a data-changed event whenever the list changes, and cleanup removes that same listener.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class MotifListTableModel extends RepaintableTableModel implements Cleanupable
{
    private static final long serialVersionUID = -1779153516244052894L;
    private MotifList motifList;
    /**
     * Kept in a field so that cleanup can remove exactly the instance that was registered.
     */
    final MotifList.DataChangeListener listener;
    private static String[] columnNames = new String[] { "Name", "Motif", "Description", "Type" };

    public MotifListTableModel(MotifList motifList)
    {
        this.motifList = motifList;
        listener = new MotifList.DataChangeListener()
        {

            public void dataChanged()
            {
                fireTableDataChanged();
            }
        };
        motifList.addDataChangeListener(listener);

    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        // The row count follows the names list only, and the other lists are indexed with the same
        // row numbers.
        return motifList.getNames().size();
    }

    public String getColumnName(int i)
    {
        return columnNames[i];
    }

    public Object getValueAt(int i, int j)
    {
        switch (j)
        {
            case 0:
                return motifList.getNames().get(i);
            case 1:
                return motifList.getMotifs().get(i);
            case 2:
                return motifList.getDescriptions().get(i);
            case 3:
                return motifList.getTypes().get(i);
            // Column indices outside 0 to 3 give null.
            default:
                return null;
        }
    }

    public void cleanup()
    {
        motifList.removeDataChangeListener(listener);
    }
}
