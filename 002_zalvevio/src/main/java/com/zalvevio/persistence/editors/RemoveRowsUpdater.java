/*
 * Removes each given structure's row on the event thread, matching by id, and then fires a full
 * change on both table models.
 */
package com.zalvevio.persistence.editors;

class RemoveRowsUpdater implements Runnable
{
    final RemoveRowsRunnable removeRowsRunnable;

    RemoveRowsUpdater(final RemoveRowsRunnable runnable)
    {
        super();
        this.removeRowsRunnable = runnable;
    }

    @Override
	public void run()
    {
        for(int i = 0; i < removeRowsRunnable.removedStructures.length; i++)
        {
            // removeRow skips a structure whose id is not in the rows, so stale or duplicate
            // entries are harmless.
            removeRowsRunnable.listener.model.removeRow(removeRowsRunnable.removedStructures[i]);
        }

        removeRowsRunnable.listener.model.customTableModel.fireTableDataChanged();
        removeRowsRunnable.listener.model.fireTableDataChanged();
    }
}
