/*
 * Runs the blocking license web-service request for a DownloadStatusStep on its own thread and
 * reports the result back to that step. It picks the evaluation or order-ID call from
 * step.evaluation and pauses briefly. An error result queues a ServiceErrorNotifier; otherwise, in
 * plugin mode, it replaces the feature's license files with the returned contents, then sets
 * step.finished and queues a SuccessNotifier. Any exception along the way reaches the outer catch,
 * which shows a connection failure on the step.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.webservice.lmx.LMXWebServiceProxy;

import java.net.UnknownHostException;

import javax.swing.SwingUtilities;

class DownloadThread extends Thread {
    /**
     * The step is both the input (mode, order ID, wizard) and the output (licenseResponse,
     * finished) of this thread.
     */
    final DownloadStatusStep step;

    DownloadThread(DownloadStatusStep step) {
        super();
        this.step = step;
    }

    public void run() {
        try {
            LMXWebServiceProxy proxy = new LMXWebServiceProxy();
            try {
            	// The two calls differ only in the order ID that getLicense also takes.
            	if (step.evaluation) {
            		step.licenseResponse = proxy.requestEvaluationLicense(
                            step.wizard.getFeatureName(),
                            step.wizard.getMajorVersion(),
                            step.wizard.getMinorVersion(), 
                            LmxCenter.getInstance().getHostId(), 
                            Platform.getCurrentOS(),
    						step.wizard.licenseManager.getLocalHostName());
            	} else 
            		step.licenseResponse = proxy.getLicense(step.requestId,
            				step.wizard.getFeatureName(), step.wizard.getMajorVersion(),
            				step.wizard.getMinorVersion(), 
            				LmxCenter.getInstance().getHostId(), 
            				Platform.getCurrentOS(), 
            				step.wizard.licenseManager.getLocalHostName()); 
            } catch (Exception e) {
            	throw e;
            }

            try {
                // A 300 ms pause before the result is checked; an interruption is ignored.
                Thread.sleep(300);
            } catch (Exception e) {
            }

            try {
                // On an error result finished stays false, so the step can still go back or retry;
                // the failure display is queued on the event thread.
                if (step.licenseResponse.isError()) {
                    SwingUtilities.invokeLater(new ServiceErrorNotifier(this));
                    return;
                }
            } catch (Exception e) {
                throw e;
            }

            try {
            	// In plugin mode the license is saved here, the same steps LicenseSaver performs
            	// in other modes.
            	if (step.wizard.isPlugin()) {
            		LmxCenter.getInstance().removeFilesWithFeature(step.wizard.getFeatureName());
            		step.wizard.licenseManager.saveFeatureToFile(
            				step.licenseResponse.getLicenseFileContents(),
            				step.wizard.getFeatureName() + ".lic");
            	}
            } catch (Exception e) {
            	throw e;
            } 

            // finished is set before the notifier is queued, so the button refresh it triggers
            // already sees the completed state.
            step.finished = true;
            SwingUtilities.invokeLater(new SuccessNotifier(this));
        } catch (Exception e) {
            DownloadStatusStep.log.error("", e);

            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
            // The detail text comes from the exception's cause only: a cause of
            // UnknownHostException with message "host" gives "Unknown host: host", any other cause
            // gives its own message, and no cause leaves "Unknown error".
            String message = "Unknown error";

            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof UnknownHostException)
                    message = "Unknown host: " + cause.getMessage();
                else
                    message = cause.getMessage();
            }

            step.showFailure(
                    "The License Web-Service could not be contacted...", message,
                    "There are many possible reasons for this:\n"
                            + "    -  The License Web-Service may be temporarily unavailable.\n"
                            + "    -  You may not be able to connect to the internet.\n"
                            + "    -  Your proxy configuration may be incorrect.");
        }
    }
}
