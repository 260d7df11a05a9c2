/*
 * Accepts every plugin agreement request by returning true, ignoring all arguments.
 */
package com.zalvevio.baseimplementation.plugin;

public class PluginAgreementDelegate {

	public boolean showPluginAgreement(String eulaText, boolean showThirdPartyDisclaimer, String pluginName) {
		return true;
	}
}
