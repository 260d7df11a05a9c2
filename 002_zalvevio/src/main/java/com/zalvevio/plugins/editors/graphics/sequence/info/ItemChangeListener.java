/*
 * Redraws the graph when a cutter check box or the label-mode combo changes, unless the panel is
 * in the middle of a bulk update.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

class ItemChangeListener implements ItemListener {

    final RestrictionSitesPanel owner;

    ItemChangeListener(final RestrictionSitesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (owner.suppressEvents) {
            return;
        }
        // A combo box reports both the old item's deselection and the new item's selection. Only
        // SELECTED counts, so one choice gives one redraw.
        if (e.getSource() instanceof JComboBox && e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        owner.fireGraphChange();
    }
}
