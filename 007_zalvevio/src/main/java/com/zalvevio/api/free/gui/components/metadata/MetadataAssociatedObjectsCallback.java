/*
 * A cancellation hook whose checkStop throws MetadataAssociatedObjectsCancelledException to abort.
 */
package com.zalvevio.api.free.gui.components.metadata;

public interface MetadataAssociatedObjectsCallback {
	void checkStop() throws MetadataAssociatedObjectsCancelledException;
}
