/*
 * Closes the given history frame by disposing it when its button fires.
 */
package com.zalvevio.framework.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener {

    final HistoryFrame frame;

    CloseListener(HistoryFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.dispose();
    }
}
