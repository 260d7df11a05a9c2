/*
 * Keeps the table in step with the folder's persistence container. A content change triggers a
 * refresh unless one is already running. Inserts reload the structures list, then either refresh
 * fully (when the custom attributes changed) or queue a row insert. Removals queue a row removal.
 * Any running search is aborted before either. Queued work goes through runOrDefer, so it waits
 * while a refresh is running.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;

class StructureListener implements PersistenceListener
{
    final FolderTableModel model;

    StructureListener(final FolderTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
	public void contentChanged()
    {
        // Skipping while refreshing avoids starting a second listing over the one in progress;
        // refresh() would also return early.
        if(!model.refreshing)
        {
            model.refresh();
        }
    }

    @Override
	public void metaDataChanged()
    {
    }

    @Override
	public void dirtyChanged(final boolean isDirty)
    {
    }

    @Override
	public void structuresInserted(
        final PersistenceStructure[] structures,
        final PersistenceStructure sibling)
    {
        model.editor.abortSearch();
        // The structures list is reloaded before the row insert, so the custom-attribute model
        // already sees the new entries.
        model.loadStructures();

        // New or reordered attributes change the column layout, so a full refresh rebuilds the
        // columns rather than inserting rows.
        if(model.attributesChanged())
        {
            model.refresh();
        }
        else
        {
            model.runOrDefer(new InsertRowsRunnable(this, sibling, structures));
        }
    }

    @Override
	public void structuresRemoved(final PersistenceStructure[] structures)
    {
        model.editor.abortSearch();
        // Unlike inserts, the structures list is not reloaded here; removeRow drops the matching
        // entry from it instead.
        model.runOrDefer(new RemoveRowsRunnable(this, structures));
    }
}
