/*
 * Runs on the event thread after a successful download, refreshing the wizard buttons and then
 * showing the success panel.
 */
package com.zalvevio.framework;

class SuccessNotifier implements Runnable {
    final DownloadThread thread;

    SuccessNotifier(DownloadThread thread) {
        this.thread = thread;
    }

    public void run() {
        thread.step.wizard.updateButtonsLater();
        thread.step.showSuccess();
    }
}
