/*
 * Contract for a component that refreshes its contents on demand through reload.
 */
package com.zalvevio.client.thin.gui.admin;

public interface Reloadable {
    public void reload();
}
