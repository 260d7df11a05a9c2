/*
 * Shows the tree's context menu at the position of a stored mouse event. Action states are
 * refreshed before the menu is rebuilt, so the rebuilt menu reflects them. Recycle-bin entries are
 * added to the popup before it is shown.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class ShowPopupRunnable implements Runnable {

    final MouseEvent event;
    final PersistenceModelNavigator navigator;

    ShowPopupRunnable(final PersistenceModelNavigator navigator, final MouseEvent e) {
        this.navigator = navigator;
        this.event = e;
    }

    public void run() {
        navigator.refreshActionStates();
        navigator.refreshPopupMenu();
        final JPopupMenu pop = this.navigator.popupManager.getPopup();
        RecycleBinMenu.populatePopupMenu(pop, navigator);
        // The event's x and y are used as coordinates relative to the tree.
        pop.show(navigator.tree, this.event.getX(), this.event.getY());
    }
}
