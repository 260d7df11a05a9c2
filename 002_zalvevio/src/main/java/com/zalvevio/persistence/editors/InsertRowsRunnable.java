/*
 * Queues an insert of structures before a sibling. StructureListener hands it to runOrDefer, so it
 * may wait until a refresh ends. When run, it only posts an InsertRowsUpdater to the event thread,
 * which does the actual row work.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import javax.swing.SwingUtilities;

class InsertRowsRunnable implements Runnable
{
    /**
     * Sibling to insert before; may be null, in which case the rows are appended.
     */
    final PersistenceStructure beforeStructure;
    final PersistenceStructure[] insertedStructures;
    final StructureListener listener;

    InsertRowsRunnable(
        final StructureListener listener,
        final PersistenceStructure beforeStructure,
        final PersistenceStructure[] insertedStructures)
    {
        super();
        this.listener = listener;
        this.beforeStructure = beforeStructure;
        this.insertedStructures = insertedStructures;
    }

    @Override
	public void run()
    {
        // Row changes are made on the event thread, whichever thread runOrDefer used to call
        // run().
        SwingUtilities.invokeLater(new InsertRowsUpdater(this));
    }
}
