package com.zalvevio.client.thin.gui.dialogs.safefiles;

import com.zalvevio.client.thin.model.safefile.SafeFileLocation;

/**
 * Receives a chosen safe file location; the dialog passes null on cancel.
 */
public interface SelectionChangeListener {

	public void elementSelected(SafeFileLocation location);

}
