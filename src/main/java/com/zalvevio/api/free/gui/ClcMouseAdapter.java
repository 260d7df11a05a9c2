package com.zalvevio.api.free.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A mouse adapter that calls {@link #handlePopup(MouseEvent)} when the platform's popup trigger
 * happens. The trigger comes with the press on some platforms and with the release on others, so
 * both are checked.
 */
public class ClcMouseAdapter extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            handlePopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            handlePopup(e);
        }
    }

    /**
     * Called when a popup menu should be shown for the event. Does nothing unless overridden.
     */
    protected void handlePopup(MouseEvent e) {
    }
}
