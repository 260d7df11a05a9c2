/*
 * Event-thread task that replaces the dialog's body with a centered label holding the dialog's
 * message; it is used when page loading fails.
 */
package com.zalvevio.framework.components;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

class ShowMessageTask implements Runnable {

    final MessageDialog dialog;

    ShowMessageTask(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.contentPanel.removeAll();
        dialog.contentPanel.add(new JLabel(dialog.message, SwingConstants.CENTER), BorderLayout.CENTER);
        dialog.contentPanel.revalidate();
        dialog.contentPanel.repaint();
    }
}
