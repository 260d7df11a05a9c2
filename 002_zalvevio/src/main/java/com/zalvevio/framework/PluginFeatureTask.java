/*
 * Callable that LicenseResolver runs through Edt.executeAndWait to resolve a plugin's license
 * error with dialogs. The Integer it returns becomes the resolver's signal code.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.xformation.lmx.LmxStatus;
import com.xformation.lmx.LmxException;

import java.util.concurrent.Callable;

class PluginFeatureTask implements Callable<Integer> {

	final LicenseResolver resolver;
	final LmxException lmxException;
	final LicensablePlugin plugin;

	PluginFeatureTask(LicenseResolver R, LmxException E, LicensablePlugin P) {
		resolver = R;
		lmxException = E;
		plugin = P;
	}

	@Override
	public Integer call() throws Exception {
		// Same rule as the application path: a missing feature reaches the problem dialog only
		// when a license server is in use.
		if (lmxException.getErrorCode() != LmxStatus.LMX_FEATURE_NOT_FOUND || resolver.licenseManager.getLicenseServerConfig().isUseLicenseServerEnabled()) {
			LicenseProblemDialog licenseProblem = new LicenseProblemDialog(resolver.workbenchManager.getCurrentMainFrame(), resolver.licenseManager, lmxException,
					plugin);
			int status = licenseProblem.showDialog();
			// Problem dialog results 1 and 2 return at once; any other result, or a skipped
			// dialog, falls through to the license wizard.
			if (status == 1) {
				return 1;
			} else if (status == 2) {
				return 2;
			}
		}

		// -------------LICENSE WIZARD ------------------
		LicenseWizard licenseWizard = new LicenseWizard(resolver.workbenchManager.getCurrentMainFrame(), plugin, false);
		int wStatus = licenseWizard.showAndGetResult();
		// Wizard result 1 is passed on as it is, and every other result becomes 3.
		if (wStatus == 1) {
			return 1;
		} else {
			return 3;
		}

	}

}
