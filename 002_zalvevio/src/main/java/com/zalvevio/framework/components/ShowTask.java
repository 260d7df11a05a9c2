/*
 * Makes an AboutDialog visible when run, so showAbout can queue the showing step on the Swing
 * event thread.
 */
package com.zalvevio.framework.components;

final class ShowTask implements Runnable {
    final AboutDialog dialog;

    ShowTask(AboutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.setVisible(true);
    }
}
