package com.zalvevio.framework.general;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse releases on the bubble popup to the manager.
 */
class HintPopupManager$BubbleMouseListener extends MouseAdapter {
    /**
     * Keeps the manager so releases can be passed to its static dispatch method.
     */
    HintPopupManager$BubbleMouseListener(HintPopupManager m) {
        manager = m;
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        HintPopupManager.dispatchMouseRelease(manager, e);
    }
    final HintPopupManager manager;
}
