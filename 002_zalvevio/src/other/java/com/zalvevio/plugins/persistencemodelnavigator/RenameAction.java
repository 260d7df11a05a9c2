/*
 * A menu action bound to F2 that asks the persistence model navigator of the current workspace to
 * rename its selected structure. It applies only to a single selected type that is neither a
 * recycle bin nor a location. init places it in the edit-organize group.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.datatypes.project.RecycleBinObject;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class RenameAction extends ClcAction {
 
	private static final long serialVersionUID = 3214655797204815077L;
	public static final String PLUGIN_GROUP= "free";
	
	@Override
	public boolean appliesTo(Class[] objects) {
		// For one folder type the result is true. For two selected types, or a single
		// LocationObject or RecycleBinObject type, it is false, as it is for null.
		if (objects != null && 
			objects.length == 1 &&
			!RecycleBinObject.class.isAssignableFrom(objects[0]) &&
			!LocationObject.class.isAssignableFrom(objects[0])
		)
			return true;
		
		return false;  
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		this.manager = manager;

		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		
		StaticActionGroupDefinitions.EDIT_ORGANIZE_GROUP.addAction(this);
	}
	
	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/rename");
	}
	
	@Override
	public String getName() {
		return "Rename";
	}

	@Override
	public double getVersion() {return 1.0;}

	@Override
	public String getClassKey() {
		return "rename_action";
	}
	
	/**
	 * The rename always goes to the navigator with id "persistencemodel_navigator", not to the
	 * workspace's current navigator.
	 */
	@Override
	protected void execute(ActionEvent e) throws Exception {
		((PersistenceModelNavigator)manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator")).renameSelectedStructure();
	}
		
	@Override
	public int getPreferredMenuLocation() {
		return 80;
	}
	
	@Override
	public boolean isInToolBar() {
		return false;
	}
	
	@Override
	public boolean isInMenu() {
		return true;
	}
	
	/**
	 * No toolbar component is supplied, matching isInToolBar returning false.
	 */
	@Override
	public JComponent getToolbarComponent() {
		return null;
	}
}
