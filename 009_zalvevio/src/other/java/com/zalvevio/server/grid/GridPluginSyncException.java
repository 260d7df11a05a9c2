/*
 * Checked exception with message and optional cause; its static stopRequested flag lets
 * GridWorkerPluginManager abandon work.
 */
package com.zalvevio.server.grid;

public class GridPluginSyncException extends Exception {

	private static final long serialVersionUID = 1880351666769064919L;
	public static boolean stopRequested=false;

	public GridPluginSyncException(String message) {
		super(message);
	}

	public GridPluginSyncException(String message, Exception cause) {
		super(message,cause);
	}
}
