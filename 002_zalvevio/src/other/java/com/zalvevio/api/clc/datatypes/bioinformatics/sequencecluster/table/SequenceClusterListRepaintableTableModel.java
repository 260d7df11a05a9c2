/*
 * Wraps a SequenceClusterList's typed table model for an editor, passing column, row and value
 * queries on to it. Column 0 values are wrapped as StringWithNumbers and the column reports that
 * class. A listener added in the constructor refreshes the whole table on every list event except
 * selection and sequence feature events, and cleanup removes it again. Default column visibility
 * hides columns the base model marks as secondary.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.StringWithNumbers;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

public class SequenceClusterListRepaintableTableModel extends RepaintableTableModel implements Cleanupable {

    private static final long serialVersionUID = -1377029617406240818L;
    private final SequenceClusterList list;
    private final TypedClcTableModel base;
    final private ObjectListener listener;

    public SequenceClusterListRepaintableTableModel(SequenceClusterList list) {
        this.list = list;
        // Taken once at construction; every query afterwards goes to this same model.
        base = list.getTableModel();
        listener = new ObjectListener() {

            public void eventOccurred(ObjectEvent e) {
                // Selection and sequence feature events are ignored so they do not cause a full
                // table refresh.
                if (e instanceof SelectionEvent) {
                    return;
                }
                if (e instanceof SequenceFeatureEvent) {
                    return;
                }
                // Every other event refreshes all table data rather than single rows.
                fireTableDataChanged();
            }

        };
        list.addListener(listener);
    }

    public String getHeaderText() {

        return base.getHeaderText();
    }

    public int getColumnCount() {
        return base.getColumnCount();
    }

    public int getRowCount() {
        return base.getRowCount();
    }

    public Class<?> getColumnClass(int i) {
        if (i == 0) {
            return StringWithNumbers.class;
        }
        return base.getColumnClass(i);
    }

    public Object getValueAt(int row, int col) {
        if (col == 0) {
            // The base value in column 0 is cast to String, so the base model must give strings
            // there.
            return new StringWithNumbers((String) base.getValueAt(row, col));
        }
        return base.getValueAt(row, col);
    }

    public String getToolTip(int col) {

        // Tooltips come from the base model's column descriptions.
        return base.getColumnDescription(col);
    }

    public String getColumnName(int col) {
        return base.getColumnName(col);

    }

    public void cleanup() {
        // Unregisters the listener added in the constructor.
        list.removeListener(listener);
    }

	public boolean[] getDefaultColumns() {
		// Keeps the length of the superclass array but recomputes each entry, showing every column
		// not marked secondary; for an eight-column reference table columns 0 to 5 are shown and 6
		// and 7 are hidden.
		boolean[] defaults =  super.getDefaultColumns();
		for (int i = 0; i < defaults.length; i++){
			defaults[i] = !base.containsSecondaryData(i);
		}
		return defaults;
	}
}
