/*
 * Supplies the graphics printer with an SVG decorator whose clipless hook is empty, so calls that
 * toggle clipless drawing leave the Graphics2D untouched.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.print.fo.GraphicsPrinterSvgDecorator;

import java.awt.Graphics2D;

public class GraphicsPrinterNonInteractiveCanvasRendererFactory implements GraphicsPrinterCanvasRendererFactory
{
	@Override
	public GraphicsPrinterSvgDecorator createGraphicsPrinterSvgDecorator()
	{
		return new GraphicsPrinterSvgDecorator()
		{
			@Override
			public void setCliplessWhenClcSVGGraphics2D(Graphics2D g2d, boolean clipless)
			{
				// Intentionally does nothing.
			}
		};
	}
}
