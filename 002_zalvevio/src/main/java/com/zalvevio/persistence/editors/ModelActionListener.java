/*
 * Turns an action event into a full model refresh, then posts a DataChangedRunnable to the event
 * thread. That runnable repaints and clears the folder's dirty flag. The name-edit action and the
 * custom-attribute model use it as their callback after an edit.
 */
package com.zalvevio.persistence.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ModelActionListener implements ActionListener
{
    final FolderTableModel model;

    ModelActionListener(final FolderTableModel model)
    {
        super();
        this.model = model;
    }

    @Override
	public void actionPerformed(final ActionEvent e)
    {
        // refresh() returns at once if a refresh is already running, but the data-changed task is
        // posted either way.
        model.refresh();
        SwingUtilities.invokeLater(new DataChangedRunnable(this));
    }
}
