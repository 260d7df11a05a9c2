/*
 * Adds a debug-menu action that only triggers garbage collection through MemoryUtil.runGC and logs
 * any exception instead of passing it on. It implements UserSettingsStateable but keeps no user
 * state: getUserState returns null and setUserState ignores its argument.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class CollectAction extends ClcAction implements UserSettingsStateable {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core,"CollectAction");

	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = -4592526975606076260L;

	public boolean appliesTo(Class<?>[] objectClasses) {
		return true;
	}

	public Serializable getUserState() {
		return null;
	}

	public void setUserState(Serializable theUserState) {

	}

	public void init(WorkbenchManager theManager) {
		super.init(theManager);
		// Assigns the inherited manager field directly, in addition to passing the same manager to
		// super.init.
		manager = theManager;
		StaticActionGroupDefinitions.DEBUG_CACHE_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Collect Garbage";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "gc()";
	}

	/**
	 * Unlike the other cache actions here, execute declares no checked exception, so a runGC
	 * failure is caught and logged with an empty message instead of reaching the caller.
	 */
	protected void execute(ActionEvent e) {
		try {
			MemoryUtil.runGC();
		} catch (Exception ex) {
			logger.error("",ex);
		}
	}

	/**
	 * Uses 20, where every other cache action in this group uses 10.
	 */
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
