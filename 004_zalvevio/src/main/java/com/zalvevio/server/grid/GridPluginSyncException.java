/*
 * Checked exception for a grid worker plugin sync that cannot continue, optionally carrying a
 * cause.
 */
package com.zalvevio.server.grid;

public class GridPluginSyncException extends Exception {

    private static final long serialVersionUID = 1880351666769064919L;

    public GridPluginSyncException(String error) {
        super(error);
    }

    public GridPluginSyncException(String error, Exception e) {
        super(error, e);
    }
}
