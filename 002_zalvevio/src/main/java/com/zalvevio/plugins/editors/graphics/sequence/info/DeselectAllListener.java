/*
 * Deselect All button handler: it clears every cutter and group box while item events are muted,
 * then fires one graph change rather than one per box.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeselectAllListener implements ActionListener {

    final RestrictionSitesPanel owner;

    DeselectAllListener(final RestrictionSitesPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.suppressEvents = true;
        owner.deselectAllCutters();
        owner.suppressEvents = false;
        owner.fireGraphChange();
    }
}
