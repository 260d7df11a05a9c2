/*
 * Checked exception that carries only a message given by its caller.
 */
package com.zalvevio.server.managers;

public class NotEnoughResources extends Exception {

    private static final long serialVersionUID = -2890070818021917210L;

	public NotEnoughResources(String message) {
		super(message);
	}
	
}
