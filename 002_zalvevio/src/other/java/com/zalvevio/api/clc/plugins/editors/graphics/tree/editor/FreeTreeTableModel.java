/*
 * Tree table model that cuts a cell's right-click actions down to name and branch-length editing,
 * and reports that the metadata side panel view should not be added.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;

public class FreeTreeTableModel extends TreeTableModel {
	private static final long serialVersionUID = 6852153026824792174L;

	public FreeTreeTableModel(PhyloTree tree, TreeTableEditor.TableSelectionRestorer restoreSelectionListener, WorkbenchManager manager) {
		super(tree, restoreSelectionListener, manager);
	}
	
	@Override
	public ActionGroup getCellActionGroup(int rowViewIndex, int columnViewIndex, int[] selectedRowIndices, JTable table, MouseEvent event) {
		// Builds the full action group from the superclass first, then copies across only the
		// actions whose names match exactly. The raw-list cast lets the contained actions be
		// iterated as ClcAction.
		ActionGroup rightMouseActionGroup = super.getCellActionGroup(rowViewIndex, columnViewIndex, selectedRowIndices, table, event);
		ActionGroup freeVersionActionGroup = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
		for(ClcAction action : (List<ClcAction>) (List) rightMouseActionGroup.getContainedActions()) {
			if(action.getName().equals("Edit Name") || action.getName().equals("Edit Branch Length"))
				freeVersionActionGroup.addAction(action);
		}
		// Returns null instead of an empty group when neither action is present, for example when
		// the superclass offers only other actions.
		if(freeVersionActionGroup.isEmpty()) {
			return null;
		} else {
			return freeVersionActionGroup;
		}
	}
	
	protected boolean doAddSidePanelView(SidePanelView pComponent) {
		// Returns false only for MetadataLayoutView, so every other view may be added.
		return !(pComponent instanceof MetadataLayoutView);
	}
}
