/*
 * Callback notified through handleSaveEvent when a save event occurs.
 */
package com.zalvevio.client.thin.gui.admin;

public interface Savelistener {
    public void handleSaveEvent();
}
