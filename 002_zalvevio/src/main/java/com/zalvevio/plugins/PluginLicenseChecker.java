/*
 * Validator that asks the user to accept a plugin's license in a PluginAgreementDialog over the
 * current main frame. The dialog is always opened on the Swing event dispatch thread: directly
 * when validate already runs there, otherwise by blocking in invokeAndWait on an EulaCheckTask,
 * which writes the answer into an AtomicBoolean.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.PassThroughValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

public class PluginLicenseChecker extends PassThroughValidator {
	@Override
	public boolean validate(final String eulaText, final boolean showThirdPartyDisclaimer, final String pluginName) {
		// the dialog is always shown on the event dispatch thread
		if (SwingUtilities.isEventDispatchThread())
			return showEulaDialog(eulaText, showThirdPartyDisclaimer, pluginName);
		else {
		    final AtomicBoolean result = new AtomicBoolean();
			try {
				SwingUtilities.invokeAndWait(new EulaCheckTask(this, result, eulaText, showThirdPartyDisclaimer, pluginName));
			} catch (InvocationTargetException | InterruptedException e) {
			    // An interrupted wait or an exception thrown by the dialog counts as not accepted.
			    result.set(false);
			}
			return result.get();
		}
	}

	final boolean showEulaDialog(String eulaText, boolean showThirdPartyDisclaimer, String pluginName) {
		final PluginAgreementDialog dialog = new PluginAgreementDialog(WorkbenchManager.getSharedInstance().getCurrentMainFrame(), eulaText, showThirdPartyDisclaimer, pluginName);
		return dialog.showDialog();
	}
}
