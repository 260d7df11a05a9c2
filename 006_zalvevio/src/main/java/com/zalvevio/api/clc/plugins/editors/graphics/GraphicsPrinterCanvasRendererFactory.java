/*
 * Creates the SVG decorator for printed graphics; the interactive factory returns an interactive
 * one.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.print.fo.GraphicsPrinterSvgDecorator;

public interface GraphicsPrinterCanvasRendererFactory {

	public GraphicsPrinterSvgDecorator createGraphicsPrinterSvgDecorator();
}
