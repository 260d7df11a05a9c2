package com.zalvevio.api.free.gui.components.metadata;

/**
 * A {@link MetadataAssociatedObjectsCallback} which does nothing
 */
public class NullMetadataAssociatedObjectsCallback implements MetadataAssociatedObjectsCallback {
	
	public static final MetadataAssociatedObjectsCallback NULL_INSTANCE = new NullMetadataAssociatedObjectsCallback();

	@Override
	public void checkStop() {
		// nothing to do
	}
}
