/*
 * Loads a folder listing in the background and reports progress through an Activity.
 * RefreshRunnable builds this loader and runs it through BusyDialog.showBusyMessageWithProgress.
 * The loader fills a shared list with every structure from the iterator held by that
 * RefreshRunnable. It then stores the model's subclass data in a shared AtomicReference.
 * RefreshRunnable reads both after the dialog call returns.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class ActivityLoader implements Runnable
{
    /**
     * Parent activity; both child activities below are split off from it.
     */
    final Activity activity;
    /**
     * Output list owned by RefreshRunnable; run() appends to it in iterator order.
     */
    final List newPersistenceStructures;
    /**
     * Receives the result of buildSubclassData, which returns null in the base model.
     */
    final AtomicReference newSubclassDataStructure;
    final RefreshRunnable refreshRunnable;

    ActivityLoader(
        final RefreshRunnable runnable,
        final Activity activity,
        final List newPersistenceStructures,
        final AtomicReference newSubclassDataStructure)
    {
        this.refreshRunnable = runnable;
        this.activity = activity;
        this.newPersistenceStructures = newPersistenceStructures;
        this.newSubclassDataStructure = newSubclassDataStructure;
    }

    @Override
	public void run()
    {
        // Both children are taken with the same weight 0.5: the loading loop reports to the first,
        // and buildSubclassData gets the second.
        final Activity refreshActivity = activity.getChildActivity(0.5);
        final Activity subclassActivity = activity.getChildActivity(0.5);
        // The container's count is the denominator for progress. For example, 3 structures read
        // out of a count of 4 gives 0.75.
        final int count = refreshRunnable.handler.model.folder.getPersistenceContainer().count();
        // Loading the data
        int i = 0;

        // This loop drains the shared iterator, so it cannot be read again after run().
        while(refreshRunnable.res.hasNext())
        {
            final PersistenceStructure structure = (PersistenceStructure)refreshRunnable.res.next();
            newPersistenceStructures.add(structure);
            i++;
            refreshActivity.setProgress((double)i / count);
        }

        // buildSubclassData gets an unmodifiable view, so it can read the freshly loaded list but
        // cannot change it.
        newSubclassDataStructure.set(
            refreshRunnable.handler.model.buildSubclassData(
                Collections.unmodifiableList(newPersistenceStructures),
                subclassActivity));
    }
}
