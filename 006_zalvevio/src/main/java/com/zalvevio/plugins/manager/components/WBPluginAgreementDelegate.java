/*
 * Shows a plugin licence dialog owned by the workbench main frame and returns the user's answer to
 * whichever thread asks. On the event thread the dialog is shown directly. From any other thread
 * the caller blocks in invokeAndWait, and an AtomicBoolean carries the answer out of the runnable.
 * An interrupt, or an exception thrown while showing the dialog, counts as declining.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.plugin.PluginAgreementDelegate;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * {@link PluginAgreementDelegate} that can show an EULA to the user in the Workbench
 *
 */
public class WBPluginAgreementDelegate extends PluginAgreementDelegate {

    @Override
    public boolean showPluginAgreement(final String eulaText,
            final boolean showThirdPartyDisclaimer, final String pluginName) {

        // invokeAndWait cannot be called from the event thread itself, so this branch avoids it.
        if (SwingUtilities.isEventDispatchThread()) {
            return showAgreement(eulaText, showThirdPartyDisclaimer, pluginName);

        } else {
            final AtomicBoolean result = new AtomicBoolean();
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                   @Override
                   public void run() {
                       result.set(WBPluginAgreementDelegate.this.showAgreement(eulaText,
                               showThirdPartyDisclaimer, pluginName));
                   }
                });
            } catch (final InvocationTargetException | InterruptedException e) {
                result.set(false);
            }
            return result.get();
        }
    }

    private final boolean showAgreement(final String eulaText,
            final boolean showThirdPartyDisclaimer, final String pluginName) {
        final PluginAgreementDialog d = new PluginAgreementDialog(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                eulaText, showThirdPartyDisclaimer, pluginName);
        return d.showDialog();

    }
}
