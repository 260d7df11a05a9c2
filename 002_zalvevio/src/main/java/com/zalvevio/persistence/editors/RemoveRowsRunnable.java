/*
 * Queues the removal of structures from the table. StructureListener passes it to runOrDefer, so
 * it may wait until a refresh ends. When run, it posts a RemoveRowsUpdater to the event thread.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import javax.swing.SwingUtilities;

class RemoveRowsRunnable implements Runnable
{
    final PersistenceStructure[] removedStructures;
    final StructureListener listener;

    RemoveRowsRunnable(
        final StructureListener listener,
        final PersistenceStructure[] removedStructures)
    {
        super();
        this.listener = listener;
        this.removedStructures = removedStructures;
    }

    @Override
	public void run()
    {
        SwingUtilities.invokeLater(new RemoveRowsUpdater(this));
    }
}
