/*
 * Adds a debug-menu action that opens a new cache meter window on each run. execute builds a
 * CacheStatistics from 750 and hands it to a CacheMeterFrame, which it sets always-on-top and
 * shows.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.CacheStatistics;
import com.zalvevio.framework.components.CacheMeterFrame;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ShowCacheMeterAction extends ClcAction {

	private static final long serialVersionUID = 3581998205586034161L;

	public boolean appliesTo(Class<?>[] objectClasses) {
		return true;
	}

	/**
	 * The parameter shadows the inherited manager field, and super.init receives it.
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_CACHE_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}


	public String getName() {
		return "Show Cache'O'Meter";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "show cache meter";
	}

	protected void execute(ActionEvent event) {
		// A fresh frame and statistics object are created on every click and no reference to them
		// is kept, so repeated clicks open separate windows.
		CacheMeterFrame cacheMeterFrame = new CacheMeterFrame(new CacheStatistics(750));
		cacheMeterFrame.setAlwaysOnTop(true);
		cacheMeterFrame.setVisible(true);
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
