/*
 * Queued by DownloadThread to run on the event thread when the service returns an error result; it
 * refreshes the wizard buttons and shows the response's message and description on the step's
 * failure panel.
 */
package com.zalvevio.framework;

class ServiceErrorNotifier implements Runnable {
    final DownloadThread thread;

    ServiceErrorNotifier(DownloadThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.step.wizard.updateButtonsLater();
        thread.step
                .showFailure(
                        "The Web-Service was unable to generate the requested license...",
                        thread.step.licenseResponse.getMessage(),
                        thread.step.licenseResponse.getDescription());
    }
}
