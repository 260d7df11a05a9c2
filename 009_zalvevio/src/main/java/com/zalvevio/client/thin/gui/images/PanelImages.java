package com.zalvevio.client.thin.gui.images;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.DisclosurePanelImages;

/**
 * Images for a {@link com.google.gwt.user.client.ui.DisclosurePanel}.
 */
public interface PanelImages extends DisclosurePanelImages {

	/**
	 * Open icon.
	 */
	AbstractImagePrototype disclosurePanelOpen();

	/**
	 * Closed icon.
	 */
	AbstractImagePrototype disclosurePanelClosed();
	
}
