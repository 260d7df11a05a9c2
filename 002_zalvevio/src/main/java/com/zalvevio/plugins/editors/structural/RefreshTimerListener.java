/*
 * Fired once by the scheduleRefresh timer on the Swing event thread. It loads the associations,
 * which clears the refreshing flag, and then notifies the listeners.
 */
package com.zalvevio.plugins.editors.structural;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshTimerListener implements ActionListener {
    final MetadataAssociationsModel model;

    RefreshTimerListener(final MetadataAssociationsModel model) {
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        model.loadAssociations();
        model.fireStateChanged();
    }

}
