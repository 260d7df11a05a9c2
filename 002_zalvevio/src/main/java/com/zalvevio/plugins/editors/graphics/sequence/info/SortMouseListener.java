/*
 * Makes each sort icon label behave like a button. Clicking applies that sort through the panel's
 * sortBy, hovering shows the hot icon, and leaving restores the normal icon unless that sort is
 * the active one. The active-sort flags set by sortBy are what tie the hover state to the current
 * sort.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SortMouseListener extends MouseAdapter {

    final RestrictionSitesPanel.SortType sortType;

    final RestrictionSitesPanel owner;

    SortMouseListener(final RestrictionSitesPanel owner, RestrictionSitesPanel.SortType sortType) {
        this.owner = owner;
        this.sortType = sortType;
    }

    /**
     * sortBy also marks this label as active, so its hot icon survives the next mouse exit.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        owner.sortBy(this.sortType);
    }

    /**
     * Hovering always switches to the hot icon, whether or not this sort is active.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        switch(sortType) {
            case ALPHABETICAL:
                owner.alphabeticalLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_alphabetically", ClcIconType.HOT));
                break;
            case CUT_SITES:
                owner.cutSitesLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_cut_sites", ClcIconType.HOT));
                break;
            case OVERHANG_TYPE:
                owner.overhangLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_overhang", ClcIconType.HOT));
                break;
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // The sorted flags keep the active sort's hot icon after the pointer leaves. For example,
        // with cut-site sort active, leaving the cut-site label keeps it hot, while leaving the
        // alphabetical label switches it back to normal.
        switch(sortType) {
            case ALPHABETICAL:
                if(!owner.sortedAlphabetically) {
                    owner.alphabeticalLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_alphabetically", ClcIconType.NORMAL));
                }
                break;
            case CUT_SITES:
                if(!owner.sortedByCutSites) {
                    owner.cutSitesLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_cut_sites", ClcIconType.NORMAL));
                }
                break;
            case OVERHANG_TYPE:
                if(!owner.sortedByOverhang) {
                    owner.overhangLabel.setIcon(RestrictionSitesPanel.getIcon("editors/restrictionsites_sort_overhang", ClcIconType.NORMAL));
                }
                break;
        }
    }
}
