package com.zalvevio.api.free.gui.components.metadata;

/**
 * Indicates that the user has cancelled an action producing {@link MetadataAssociatedObjects}
 */
public class MetadataAssociatedObjectsCancelledException extends Exception {
	private static final long serialVersionUID = 1L;
}
