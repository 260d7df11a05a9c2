/*
 * Declares two images as a GWT ImageBundle; each method returns a prototype from which image
 * widgets are made.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.ImageBundle;

public interface ModelTreeImageBundle extends ImageBundle {

	public AbstractImagePrototype rotatingclockFast();

	public AbstractImagePrototype trans16x16();
	
}
