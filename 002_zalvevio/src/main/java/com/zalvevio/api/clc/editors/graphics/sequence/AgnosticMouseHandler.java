package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

/**
 * To make client code in the sequence graphical view easier to "read" in the
 * clc mouse listeners client code.
 */
public interface AgnosticMouseHandler {

	/**
	 * Coordinates come as doubles, whatever kind of mouse event produced them.
	 */
	void handleMouseMove(double x, double y, int j, int k, boolean b);

	void handlePopupTrigger(ClcMouseEvent m, double x, double y);

	void handleMouseLeave();

	void handleMouseClick(double x, double y);

	void handleMouseDoubleClick(double x, double y);

}
