/*
 * Mirrors a group check box onto its member check boxes: after any change, the owner panel sets
 * every box in the group list to the group box's current state.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JCheckBox;

class CheckBoxGroupListener implements ItemListener {

    final JCheckBox checkBox;

    final List containedCheckBoxes;

    final RestrictionSitesPanel owner;

    /**
     * Creates a new instance of CheckBoxGroupListener
     */
    CheckBoxGroupListener(final RestrictionSitesPanel owner, JCheckBox box, List containedCheckBoxes) {
        this.owner = owner;
        this.checkBox = box;
        this.containedCheckBoxes = containedCheckBoxes;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Reads the box's current state rather than the event, so both a selection and a
        // deselection end in the matching bulk call on the same list.
        if (this.checkBox.isSelected()) {
			owner.selectBoxes(this.containedCheckBoxes);
        } else {
			owner.deselectBoxes(this.containedCheckBoxes);
        }
    }
}
