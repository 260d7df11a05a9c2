package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.HighlightListener;

import javax.swing.event.MouseInputListener;

/**
 * A mouse dragger for selecting one position out of many.
 */
public interface PositionMouseDragger extends MouseInputListener, HighlightListener {

	// place-holder interface
	
}
