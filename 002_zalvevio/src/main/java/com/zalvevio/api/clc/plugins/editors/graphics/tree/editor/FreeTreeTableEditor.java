package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

/**
 * Table editor for displaying tree as a table. 
 * 
 * This version does not display metadata. 
 */
public class FreeTreeTableEditor extends TreeTableEditor {
	
	public static final String PLUGIN_GROUP = "free";
	
	@Override
	protected RepaintableTableModel newTreeTableModel(PhyloTree pDocument) {
		// This table model keeps only a few cell actions and refuses the metadata side panel.
		return new FreeTreeTableModel(pDocument, new TableSelectionRestorerImpl(), getManager());
	}
	
	@Override
	protected void addButtonsBelowTable() {
	}
}
