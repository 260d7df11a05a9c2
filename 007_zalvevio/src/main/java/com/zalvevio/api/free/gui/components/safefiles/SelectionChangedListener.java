/*
 * Callback, with no arguments, run when a safe file browser's selection changes.
 */
package com.zalvevio.api.free.gui.components.safefiles;

public interface SelectionChangedListener
{

	public abstract void selectionChanged();
}
