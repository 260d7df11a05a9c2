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

/**
 * A Table model for the SequenceClusterList.
 * 
 * 
 */
public class SequenceClusterListRepaintableTableModel extends RepaintableTableModel implements Cleanupable {

	private static final long serialVersionUID = -1377029617406240818L;

	private final SequenceClusterList list;

	private final TypedClcTableModel base;

	private final ObjectListener listener;

    /**
     * Create new table model.
     * @param list the list that the table model should be based on.
     */
	public SequenceClusterListRepaintableTableModel(final SequenceClusterList list) {
		this.list = list;
		base = list.getTableModel();

		listener = new ObjectListener() {
            /**
             * Update the table contents when changes are made to the list.
             */
			public void eventOccurred(final ObjectEvent event) {
				if (event instanceof SelectionEvent) {
					return;
				}
				if (event instanceof SequenceFeatureEvent) {
					return;
				}
				fireTableDataChanged();
			}

		};
		list.addListener(listener);
	}

    /**
     * Get the header text of the table.
     * @return the header text of the table
     */
	public String getHeaderText() {
		return base.getHeaderText();
	}

    /**
     * Get the columns count of the table. This is the same as the one
     * from the base model.
     * @return the columns count of the table from the base model.
     */
	public int getColumnCount() {
		return base.getColumnCount();
	}

    /**
     * Get the row count of the table, i.e. the number of clusters.
     * @return the number of rows in the table
     */
	public int getRowCount() {
		return base.getRowCount();
	}

    /**
     * Get the class of column columnIndex.
     * @param columnIndex the index of the column
     * @return the result.
     */
	public Class<?> getColumnClass(final int columnIndex) {
		if (columnIndex == 0) {
			return StringWithNumbers.class;
		}
		return base.getColumnClass(columnIndex);
	}

    /**
     * The value in column column and row row of the table.
     * @param row the row
     * @param column the column
     * @return the result
     */
	public Object getValueAt(final int row, final int column) {
		if (column == 0) {
			return new StringWithNumbers((String) base.getValueAt(row, column));
		}
		return base.getValueAt(row, column);
	}

    /**
     * Get the tooltip of the column columnIndex.
     * @param columnIndex the index of the column
     * @return the tooltip
     */
	public String getToolTip(final int columnIndex) {
		return base.getColumnDescription(columnIndex);
	}

    /**
     * The name of the column columnIndex.
     * @param columnIndex the column
     * @return the name of the column
     */
	public String getColumnName(final int columnIndex) {
		return base.getColumnName(columnIndex);
	}

	/**
	 * Remove listeners on the sequence cluster list.
	 */
	public void cleanup() {
		list.removeListener(listener);
	}

	/**
	 * Which columns are shown by default.
	 * 
	 * @return array of visibility flags, one per column.
	 */
	public boolean[] getDefaultColumns() {
		final boolean[] result = super.getDefaultColumns();
		for (int i = 0; i < result.length; i++) {
			result[i] = !base.containsSecondaryData(i);
		}
		return result;
	}

}
