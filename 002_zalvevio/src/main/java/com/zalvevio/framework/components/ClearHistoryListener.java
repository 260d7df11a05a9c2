/*
 * When triggered, clears the history of the frame's object and refreshes the frame's text area
 * from the now-empty history.
 */
package com.zalvevio.framework.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearHistoryListener implements ActionListener {

    final HistoryFrame frame;

    ClearHistoryListener(HistoryFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        frame.object.clearHistory();
        frame.historyArea.setText(frame.object.getHistory().toString());
    }
}
