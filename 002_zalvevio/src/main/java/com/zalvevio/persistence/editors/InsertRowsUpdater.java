/*
 * Inserts rows on the event thread, just before the sibling row, or at the end when there is no
 * sibling or it isn't found. Afterwards it refreshes both the built-in and the custom-attribute
 * table models.
 */
package com.zalvevio.persistence.editors;

class InsertRowsUpdater implements Runnable
{
    final InsertRowsRunnable insertRowsRunnable;

    InsertRowsUpdater(final InsertRowsRunnable runnable)
    {
        super();
        this.insertRowsRunnable = runnable;
    }

    @Override
	public void run()
    {
        int row = -1;

        // Both a null sibling and an id that isn't found (indexOfStructure gives -1) fall through
        // to append.
        if(insertRowsRunnable.beforeStructure != null){
            row = insertRowsRunnable.listener.model.indexOfStructure(insertRowsRunnable.beforeStructure);
        }
        if(row < 0)
        {
            row = insertRowsRunnable.listener.model.rows.size();
        }
        // The inserted rows stay in order. For example, with 5 rows and the sibling at index 2,
        // three structures go to rows 2, 3 and 4, and the sibling moves to 5.
        for(int i = 0; i < insertRowsRunnable.insertedStructures.length; i++)
        {
            insertRowsRunnable.listener.model.insertRow(insertRowsRunnable.insertedStructures[i], row + i);
        }
        insertRowsRunnable.listener.model.fireTableDataChanged();
        insertRowsRunnable.listener.model.customTableModel.fireTableDataChanged();
    }
}
