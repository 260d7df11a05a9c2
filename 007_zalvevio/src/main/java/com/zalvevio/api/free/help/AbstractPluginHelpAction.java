package com.zalvevio.api.free.help;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.help.HelpBroker;
import javax.swing.JComponent;

/**
 * Base for a menu action that opens a plugin's help set. Subclasses supply the help set name and
 * the top-level help ID.
 */
public abstract class AbstractPluginHelpAction extends ClcAction {

	
	private static final long serialVersionUID = -5304520543661352517L;
	
	public static final String PLUGIN_GROUP = "free";
	
	
	
	@Override
	public final boolean appliesTo(Class<?>[] typeList) {
		// Returns true for any selection, so the help action is available whatever types are
		// selected.
		return true;
	}



	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}
	
	

	/**
	 * This action is never in the tool bar
	 */
	@Override
	public final boolean isInToolBar() {
		return false;
	}



	/**
	 * This action must be in the menu
	 */
	@Override
	public final boolean isInMenu() {
		return true;
	}



	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/manual");
	}



	/**
	 * No component in the tool bar
	 */
	@Override
	public final JComponent getToolbarComponent() {
		return null;
	}



	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Runs after super.init and registers into whatever group getActionGroup returns, so
		// overriding that method moves the action.
		getActionGroup().addAction(this);		
	}



	@Override
	final protected void execute(ActionEvent e) {
		HelpBroker broker = HelpFetcher.fetchHelpBroker(getHelpSetName(), getName());
		// When no broker is found for the help set, the click does nothing. Otherwise the page
		// opens in the secondary window named "main".
		if (broker != null) {
			broker.showID(getHelpID(), "javax.help.SecondaryWindow", "main");
		}
	}
	
	
	


	/**
	 * Override to get a different location
	 * Default implementation is the location for action for the help plugins
	 * in the menu
	 */
	protected  ActionGroup getActionGroup() {
		return StaticActionGroupDefinitions.HELP_PLUGIN_ACTION_SUB_GROUP;
	}
	
	
	/**
	 * The specific help set name for the plugin
	 */
	protected abstract String getHelpSetName();
	
	/**
	 * The id for the top level in the help file.
	 * This id must be unique for each plugin
	 */
	protected abstract String getHelpID();

}
