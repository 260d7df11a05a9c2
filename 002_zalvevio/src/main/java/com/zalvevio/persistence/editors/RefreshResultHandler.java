/*
 * Receives the asynchronous folder listing for a refresh. On a result, it runs a RefreshRunnable
 * on the event thread and blocks until that finishes. On a persistence error, it logs a warning
 * and ends the refreshing state through RefreshDoneRunnable. Both paths are how refresh() started
 * by FolderTableModel ends.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.IteratorResultHandler;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import javax.swing.SwingUtilities;

class RefreshResultHandler extends IteratorResultHandler
{
    final FolderTableModel model;

    RefreshResultHandler(final FolderTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
	protected void handleResult(final Iterator<PersistenceStructure> i)
    {
        try
        {
            // invokeAndWait keeps the iterator's caller waiting until the rows are rebuilt. Swing
            // throws an Error if this is called on the event thread itself, so handleResult must
            // be called from another thread.
            SwingUtilities.invokeAndWait(new RefreshRunnable(this, i));
        }
        catch(final InterruptedException | InvocationTargetException e)
        {
            // An interruption, or an exception thrown inside RefreshRunnable, is logged here and
            // not rethrown.
            FolderTableModel.LOGGER.error("", e);
        }
    }

    @Override
	protected void handleException(final PersistenceException exception)
    {
        FolderTableModel.LOGGER.warn("", exception);
        // Clearing the flag on the event thread lets later refresh() calls run again and replays
        // any queued insert or remove.
        SwingUtilities.invokeLater(new RefreshDoneRunnable(this));
    }
}
