/*
 * Handles a pick in a cutter's site popup: the combo's selected index chooses the matching
 * RestrictionSite, the owner panel selects and centres that site in its sequence, and the popup is
 * hidden.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

class PopupSelectionListener implements ActionListener {
    private final List restrictionSites;
    private final JComboBox popUpComboBox;
    private final BasicComboPopup popUp;
    private final CutterClickListener clickListener;

    PopupSelectionListener(final CutterClickListener clickListener,
                           final JComboBox poppupComboBox,
                           final List restrictionSites,
                           final BasicComboPopup popUp) {
        this.clickListener = clickListener;
        this.popUpComboBox = poppupComboBox;
        this.restrictionSites = restrictionSites;
        this.popUp = popUp;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Index i maps to site i because formatSiteLabels built the combo items from this same
        // list in the same order.
        int index = this.popUpComboBox.getSelectedIndex();
        RestrictionSite site = (RestrictionSite)this.restrictionSites.get(index);
        this.clickListener.owner.navigateToSite(site);
        this.popUp.hide();
    }
}
