/*
 * Implements ServerImportExecuter with fixed answers: every check returns false, both list getters
 * return null and importFiles does nothing, so callers always see no server plugin and no login.
 */
package com.zalvevio.api.free.actions;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

public class ServerImportExecuterImpl implements ServerImportExecuter {

	public ServerImportExecuterImpl() {
	}

	@Override
	public boolean isServerPluginAvailable() {
		return false;
	}


	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public List<String> getGridPresets() {
		// Callers get null here, not an empty list, so they must check before iterating.
		return null;
	}

	@Override
	public void importFiles(ImporterData impData) {
		
	}

	@Override
	public List<ImportPlugin> getImportPlugins(WorkbenchManager workbenchManager) {
		return null;
	}

	@Override
	public boolean isServerAbleToExecute() {
		return false;
	}

}
