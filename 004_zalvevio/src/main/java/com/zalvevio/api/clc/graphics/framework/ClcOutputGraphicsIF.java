/*
 * Contract that turns an array of inactive components into an array of root drawing nodes.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface ClcOutputGraphicsIF
{
	public RootDrawingNode [] getInactiveGraphics ( ClcObject [] inactiveComponents );
}
