/*
 * Re-renders a MetadataInfoPanel from its model whenever the model reports any change.
 */
package com.zalvevio.plugins.editors.structural;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ModelChangeListener implements ChangeListener {

    final MetadataInfoPanel infoPanel;

    ModelChangeListener(final MetadataInfoPanel infoPanel) {
        this.infoPanel = infoPanel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        infoPanel.refresh();
    }

}
