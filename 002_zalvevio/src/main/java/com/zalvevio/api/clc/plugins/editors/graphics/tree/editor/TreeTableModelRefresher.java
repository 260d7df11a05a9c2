/*
 * Refreshes a tree table model: it saves the selection, fires structure changes on the metadata
 * table model and the model, then on a later event-queue pass repeats both, restores the selection
 * and clears the updating flag.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import javax.swing.SwingUtilities;

class TreeTableModelRefresher implements Runnable
{
	final TreeTableModel model;
	TreeTableModelRefresher(TreeTableModel model)
	{
		this.model = model;
	}
	@Override
	public void run() 
	{
		model.saveSelection();
	    model.metadataTableModel.fireTableStructureChanged();
        model.fireTableStructureChanged();
        SwingUtilities.invokeLater(new Runnable() 
        {
			@Override
			public void run() 
			{
    		    model.metadataTableModel.fireTableStructureChanged();
				model.fireTableStructureChanged();
				model.loadSelection();
				model.isCurrentlyUpdatingTree = false;
				// A tree update requested while this refresh was running is run once here, after
				// the flag is cleared.
				if (model.shouldUpdateTreeAgain)
				{
					model.shouldUpdateTreeAgain = false;
					model.updateTree(true);
				}
			}
		});
	}
}
