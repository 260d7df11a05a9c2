/*
 * Runs on the event thread after a model-triggered refresh: it tells listeners that all table data
 * changed and clears the folder's dirty flag.
 */
package com.zalvevio.persistence.editors;

class DataChangedRunnable implements Runnable
{
    final ModelActionListener listener;

    DataChangedRunnable(final ModelActionListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
	public void run()
    {
        listener.model.fireTableDataChanged();
        listener.model.folder.setDirty(false);
    }
}
