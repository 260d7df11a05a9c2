package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The ActionGroupPlugin adds menus and menu items to the main bar in the application.
 * 
 * ActionGroupPlugins are used to create new menu items in the menus and toolbar.
 *
 */
public abstract class ActionGroupPlugin implements ClcWorkbenchPlugin {
	
	
	public WorkbenchManager getManager(){
		return WorkbenchManager.getSharedInstance();
	}
	
	
	public abstract String getName();

	public abstract ActionGroup getParent();

	int mnemonic = 0;


	
	public void setMnemonic(int mnemonic) {
		this.mnemonic = mnemonic;
	}
	/**
	 * ClcActions that <b>shall appear in this ActionGroup</b>.
	 */
	public Collection<ClcAction> getInitialActionList() {
		return new ArrayList<ClcAction>();

	}

	/**
	 * Default in this method is false.
	 * @return whether this ActionGroup shall be added to the toolbar.
	 */
	protected boolean isInToolBar() {
		return false;
	}
	public abstract ActionGroup.GroupType getType();
	public ClcIcon getOpenIcon() {
		// A new icon object is created on every call.
		return new DefaultClcIcon("navigator/folder_open_flat"); // Default
	}

	public ClcIcon getCloseIcon() {
		return new DefaultClcIcon("navigator/folder_closed_flat");
	}

	/**
	 * Where to place this group when building the menubar or toolbar.
	 * ActionGroups will be sorted by this value.
	 * @return
	 */
	public int getPreferredMenuLocation() {
		return 50;
	}
	public String getToolbarDescription(){
		return getName();
	}

	public ActionGroup createActionGroup(WorkbenchManager manager){
		// Passing getParent() makes the new group add itself to that parent's children.
		ActionGroup ags = new ActionGroup(manager,getClassKey(), getName(), getType(), getParent(),getOpenIcon(),getCloseIcon());
		ags.setIsInToolBar(isInToolBar());
		ags.setToolbarDescription(getToolbarDescription());
		ags.setPreferredMenuLocation(getPreferredMenuLocation());
		final Collection<ClcAction> actions = getInitialActionList();
		for(Iterator<ClcAction> iterator = actions.iterator(); iterator.hasNext();){
			ClcAction clcAction = iterator.next();
			// Each action is initialised with the shared WorkbenchManager, not the manager
			// argument, before it joins the group.
			clcAction.init(getManager());
			ags.addAction(clcAction);
		}
		
		// The group is registered only after its initial actions are in place. A zero mnemonic
		// leaves the group's default.
		getManager().getActionManager().registerActionGroup(ags);
		if (mnemonic != 0)
			ags.setMnemonic(mnemonic);
		return ags;
	}

}
