/*
 * Rebuilds the table rows on the event thread from a fresh listing. It runs an ActivityLoader
 * under a busy dialog with progress, which drains the iterator into a local list and computes
 * subclass data. The model's rows are then replaced in listing order. onDataLoaded gets the
 * subclass data, both table models fire a full change, and setRefreshing(false) replays any
 * updates deferred during the refresh.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.base.process.GeneralActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class RefreshRunnable implements Runnable
{
    /**
     * Raw iterator over the listing; ActivityLoader casts each element to PersistenceStructure.
     */
    final Iterator res;
    final RefreshResultHandler handler;
    RefreshRunnable(final RefreshResultHandler handler, final Iterator res)
    {
        super();
        this.handler = handler;
        this.res = res;
    }
    @Override
	public void run()
    {
        // Make data for default model
        final List<PersistenceStructure> newPersistenceStructures = new ArrayList<>();
        // AtomicReference carries the loader's result out to this method, which reads it after the
        // dialog call.
        final AtomicReference<Object> newSubclassDataStructure = new AtomicReference<>();
        final GeneralActivity activity = new GeneralActivity();
        final Runnable runnable = new ActivityLoader(
            this,
            activity,
            newPersistenceStructures,
            newSubclassDataStructure);

        // The code after this call reads the loader's outputs, so it relies on this call returning
        // only after the loader has finished.
        BusyDialog.showBusyMessageWithProgress(
            "Refreshing...",
            handler.model.workbenchManager.getCurrentMainFrame(),
            activity,
            runnable);

        // Update model
        handler.model.rows.clear();

        // Rows are reinserted from index 0 upward, so the row order is the iterator order. The
        // structures list is not touched here.
        int index = 0;

        for(final PersistenceStructure structure : newPersistenceStructures)
        {
            handler.model.insertRow(structure, index++);
        }

        // Update subclass data
        handler.model.onDataLoaded(newSubclassDataStructure.get());

        // Fire event
        handler.model.fireTableDataChanged();
        // The custom-attribute model is fired too, so its columns pick up the new rows.
        handler.model.customTableModel.fireTableDataChanged();

        // Must come last: replayed inserts and removes look rows up by id and so need the rebuilt
        // rows.
        handler.model.setRefreshing(false);
    }
}
