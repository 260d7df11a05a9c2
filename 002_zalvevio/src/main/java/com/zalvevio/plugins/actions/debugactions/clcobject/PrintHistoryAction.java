/*
 * Debug menu action that writes every history entry of each selected object to standard output.
 * init adds it to the debug object group once the base class holds the manager. execute walks the
 * current selection object by object, printing each entry's string form followed by a blank line.
 */
package com.zalvevio.plugins.actions.debugactions.clcobject;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;

public class PrintHistoryAction extends ClcAction {
	private static final long serialVersionUID = 1390876075232382352L;
	
	public PrintHistoryAction() {

	}

	public boolean appliesTo(Class<?>[] classes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_CLCOBJECT_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Print History of Object to Console";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "print history";
	}

	protected void execute(ActionEvent evt) {
		ClcObject[] objects =
			manager.getWorkspaceManager()
				.getCurrentObjectsContainer()
				.getCurrentObjects();
		// A null selection ends the loop at once, so nothing is printed.
		for (int i = 0; (objects != null) && (i < objects.length); i++) {
			List<HistoryEntry> entries = objects[i].getHistory().getEntries();
			// Entries print in the order the list returns them, and the extra println leaves an
			// empty line after each one as a separator.
			for (HistoryEntry entry : entries) {
				System.out.println(entry);
				System.out.println();
			}
		}
	}

	public int getPreferredMenuLocation() {
		return 10;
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
