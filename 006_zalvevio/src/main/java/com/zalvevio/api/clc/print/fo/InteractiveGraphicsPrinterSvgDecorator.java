/*
 * Sets clipless mode to false on any ClcSVGGraphics2D passed in and leaves other graphics objects
 * untouched.
 */
package com.zalvevio.api.clc.print.fo;

import java.awt.Graphics2D;

public class InteractiveGraphicsPrinterSvgDecorator implements GraphicsPrinterSvgDecorator {

	@Override
	public void setCliplessWhenClcSVGGraphics2D(Graphics2D g2d, boolean clipless) {
		if (g2d instanceof GraphicsPrinter.ClcSVGGraphics2D)
			((GraphicsPrinter.ClcSVGGraphics2D) g2d).setClipless(false);
	}

}
