package com.zalvevio.api.free.actions.framework;

import java.awt.event.ActionEvent;

/**
 * Told when a {@link ClcAction} has been performed.
 */
public interface ClcActionPerformListener {

    /**
     * @param action the action performed
     * @param e the event that performed it
     */
    public void clcActionPerformed(ClcAction action, ActionEvent e);
}
