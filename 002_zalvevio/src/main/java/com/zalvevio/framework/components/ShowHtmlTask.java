/*
 * Event-thread task that replaces the dialog's loading label with the loaded editor pane inside a
 * scroll pane.
 */
package com.zalvevio.framework.components;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

class ShowHtmlTask implements Runnable {

    final JEditorPane htmlArea;
    final MessageDialog dialog;

    ShowHtmlTask(MessageDialog dialog, JEditorPane htmlArea) {
        this.dialog = dialog;
        this.htmlArea = htmlArea;
    }

    @Override
    public void run() {
        dialog.contentPanel.removeAll();
        dialog.contentPanel.add(new JScrollPane(htmlArea), BorderLayout.CENTER);
        // Revalidate lays out the new child and repaint clears the removed label.
        dialog.contentPanel.revalidate();
        dialog.contentPanel.repaint();

    }
}
