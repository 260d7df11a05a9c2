/*
 * Gives a cutter's popup icon hover feedback and, on click, opens a list of that cutter's
 * restriction sites just under the icon. Picking an entry is handled by PopupSelectionListener,
 * which moves the editor to the chosen site and closes the popup.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicComboPopup;

class CutterClickListener extends MouseAdapter {

    final SequenceCutter cutter;

    final RestrictionSitesPanel owner;

    CutterClickListener(final RestrictionSitesPanel owner, SequenceCutter cutter) {
        this.owner = owner;
        this.cutter = cutter;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        ((JLabel) e.getSource()).setIcon(RestrictionSitesPanel.hotIcon);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        ((JLabel) e.getSource()).setIcon(RestrictionSitesPanel.normalIcon);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mouseClicked(MouseEvent e) {
        List l = owner.cutterModel.getSites(cutter);
        // A cutter with no sites opens no popup.
        if (l.size() <= 0) {
            return;
        }
		// create the popup menu with the restriction sites
		final JComboBox popup_cb = new JComboBox(owner.formatSiteLabels(l));

        /*
         * deselect the selected item so that no item is already selected in the list box on startup
         */
        popup_cb.setSelectedItem(null);

        final BasicComboPopup popup = new BasicComboPopup(popup_cb);

        /* show max 8 items on startup */
        popup.getList().setVisibleRowCount(Math.min(8, l.size()));
        // The listener is added after the selection is cleared, so clearing it does not trigger
        // navigation. The same list l is passed on, so combo index i maps to site i.
        popup_cb.addActionListener(new PopupSelectionListener(this, popup_cb, l, popup));


        popup.pack();
        Component c = e.getComponent();
        // Right-aligns the popup with the icon and places it one pixel above the icon's bottom
        // edge. For example, an icon 16 wide and a popup 120 wide give x = -104.
        popup.show(c, c.getWidth() - popup.getPreferredSize().width, c.getHeight() - 1);
    }
}
