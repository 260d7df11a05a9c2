/*
 * Runs the dialog's page load on its own thread, keeping the fetch off the event thread.
 */
package com.zalvevio.framework.components;

class PageLoaderThread extends Thread {

    final MessageDialog dialog;

    PageLoaderThread(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.loadPage();
    }
}
