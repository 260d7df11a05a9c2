/*
 * Select All button handler: it selects every cutter and group box while item events are muted,
 * then fires a single graph change.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectAllListener implements ActionListener {

    final RestrictionSitesPanel owner;

    SelectAllListener(final RestrictionSitesPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.suppressEvents = true;
        owner.selectAllCutters();
        owner.suppressEvents = false;
        owner.fireGraphChange();
    }
}
