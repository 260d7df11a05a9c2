/*
 * Adds a Find in Navigation Area menu action that reveals the current editor's object in a
 * navigator. The action starts disabled in init(), and a workspace listener keeps it enabled
 * exactly while the current container is an Editor. On execution it looks up the navigator
 * registered as "persistencemodel_navigator", makes it the current navigator and selects the
 * editor's object in it.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class FindObjectAction extends ClcAction {

    private static final long serialVersionUID = 7017638682267743490L;
	public static final String ID = "find_object";
	public static final String PLUGIN_GROUP = "free";

	/**
	 * Ignores the selected types and follows the enabled state that the container listener
	 * maintains.
	 */
	public boolean appliesTo(Class<?>[] typeList) {
		return isEnabled();
	}

	public String getName() {
		return "Find in Navigation Area";
	}
	
	public String getToolTip() {
		// Puts the platform's Control or Command key name into the shortcut hint.
		return getName() + " (" + Platform.getControlOrCommandShortName() + "+click on element tab)";
	}

	public double getVersion() {
		return 1.0d;
	}

		
	public String getClassKey() {
		return ID;
	}

	public int getPreferredMenuLocation() {return 20;}

	public boolean isInToolBar() {
		return false;
	}
	
	public boolean isInMenu() {
		return true;
	}

    public JComponent getToolbarComponent() {
        return null;
    }

    public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/find_in_project");
	}

	public void init(WorkbenchManager manager) {
		super.init(manager);
        // Stays disabled until the listener first reports an Editor as the current container.
        setEnabled(false);
        manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {

            public void currentContainerChanged(CurrentObjectsContainer old, CurrentObjectsContainer current) {
				setEnabled(current instanceof Editor);
				
            }
        });
        StaticActionGroupDefinitions.UTILITIES_FIND_GROUP.addAction(this);
        putValue(MNEMONIC_KEY, KeyEvent.VK_F);

	}
	
	/**
	 * Does nothing if there is no current editor, the editor has no object, or the navigator is
	 * not found; otherwise the navigator is made current before the selection is set.
	 */
	protected void execute(ActionEvent e) {
        Editor ce = manager.getEditorManager().getCurrentEditor();
        if (ce != null) {
            ClcObject o = ce.getObject();
            if (o != null) {
            	Navigator nav = manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
            	if(nav != null) {
            		manager.getWorkspaceManager().getCurrentWorkspace().setCurrentNavigator(nav);
            		nav.setSelectedStructure(o);
            	}
            }
        }
	}
}
