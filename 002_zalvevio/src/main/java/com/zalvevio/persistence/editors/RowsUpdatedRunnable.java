/*
 * Fires one row-updated event per listed index on the event thread. For example, rows {2, 7} give
 * two single-row events.
 */
package com.zalvevio.persistence.editors;

class RowsUpdatedRunnable implements Runnable
{
    final int[] rows;
    final FolderTableModel model;

    RowsUpdatedRunnable(
        final FolderTableModel model,
        final int[] rows)
    {
        super();
        this.model = model;
        this.rows = rows;
    }

    @Override
	public void run()
    {
        for(int i = 0; i < rows.length; i++)
        {
            model.fireTableRowsUpdated(rows[i], rows[i]);
        }
    }
}
