/*
 * Action listener that, when its button fires, replaces the quick-start panel's editor content
 * with the HTML string captured at construction.
 */
package com.zalvevio.framework.workspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuickStartButtonListener implements ActionListener {

    final String htmlString;
    final QuickStartPanel panel;

    QuickStartButtonListener(QuickStartPanel panel, String htmlString) {
        this.panel = panel;
        this.htmlString = htmlString;
    }

    public void actionPerformed(ActionEvent e) {
        this.panel.editorPane.setText(this.htmlString);
    }
}
