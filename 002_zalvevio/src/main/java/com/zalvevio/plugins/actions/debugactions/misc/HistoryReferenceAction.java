/*
 * Debug action that appends a test history entry to the first object selected in the project
 * navigator. The entry carries two fixed parameters, a comment, the object's own id and three
 * references that all point back to that same object.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class HistoryReferenceAction extends ClcAction {
	private static final long serialVersionUID = 1474479878442645256L;
	public static final String PLUGIN_GROUP = "free";

	public HistoryReferenceAction() {

	}

	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "History Reference";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "ref_action";
	}

	protected void execute(ActionEvent evt) {
		// Reads the selection from the navigator looked up by that class name rather than from the
		// current objects container; an empty selection makes index 0 throw.
		ClcObject obj = getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator(
				"com.zalvevio.api.free.projecttree.ProjectNavigator").getCurrentObjects()[0];
		HistoryEntry entry = new HistoryEntry("Testing object reference", manager);
		entry.addParameterEntry("Some Value", "10");
		entry.addParameterEntry("Some other value", "abe");
		entry.setComment("Testing some comment");
		entry.setObjectId(obj.getId());
		// The same object appears three times, so the entry holds duplicate references to the
		// object it is added to.
		ClcObject[] refs = {obj, obj, obj};
		entry.addReferredObjects(refs);
		obj.addHistory(entry);
	}

	public int getPreferredMenuLocation() {
		return 20;
	}

	public boolean isInToolBar() {
		return false;
	}
	
	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}
}
