/*
 * Restricts the tree table so that cells offer only editing of names and branch lengths, and the
 * metadata layout side panel is left out.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

public class FreeTreeTableModel extends TreeTableModel {

	private static final long serialVersionUID = 6852153026824792174L;

	public FreeTreeTableModel(PhyloTree tree,
			TreeTableEditor.TableSelectionRestorer tableSelectionRestorer,
			WorkbenchManager manager) {
		super(tree, tableSelectionRestorer, manager);
	}
	
    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] rows, JTable jtable, MouseEvent mouseevent) {
    	// Builds the full action group from the superclass, then copies into a fresh group only
    	// the actions named exactly Edit Name or Edit Branch Length.
    	ActionGroup superCagroup = super.getCellActionGroup(row, col, rows, jtable,mouseevent);
        ActionGroup cagroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
        for (ClcAction action : superCagroup.getContainedActions()) {
        	if (action.getName().equals("Edit Name") || action.getName().equals("Edit Branch Length")) {
        		cagroup.addAction(action);
        	}
        }
        // Returns null instead of an empty group when neither action applies to the cell.
        if (cagroup.isEmpty()) {
            cagroup = null;
        }
        return cagroup;
    }
    
	protected boolean doAddSidePanelView(SidePanelView sidePanelView) {
		// False only for the metadata layout view, so every other side panel is accepted.
		return !(sidePanelView instanceof MetadataLayoutView);
	}
}
