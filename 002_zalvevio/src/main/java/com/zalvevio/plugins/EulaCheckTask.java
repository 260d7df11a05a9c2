/*
 * Runnable that shows the license agreement dialog through PluginLicenseChecker.showEulaDialog and
 * stores the user's answer in a shared AtomicBoolean, so validate can read it after invokeAndWait
 * returns on its own thread.
 */
package com.zalvevio.plugins;

import java.util.concurrent.atomic.AtomicBoolean;

class EulaCheckTask implements Runnable {
	final AtomicBoolean result;
	final String eulaText;
	final boolean showThirdPartyDisclaimer;
	final String pluginName;
	final PluginLicenseChecker outer;

	EulaCheckTask(PluginLicenseChecker outer, AtomicBoolean result, String eulaText, boolean showThirdPartyDisclaimer, String pluginName) {
		this.outer = outer;
		this.result = result;
		this.eulaText = eulaText;
		this.showThirdPartyDisclaimer = showThirdPartyDisclaimer;
		this.pluginName = pluginName;
	}

	public void run() {
		boolean dialogResult = outer.showEulaDialog(eulaText, showThirdPartyDisclaimer, pluginName);
		result.set(dialogResult);
	}
}
