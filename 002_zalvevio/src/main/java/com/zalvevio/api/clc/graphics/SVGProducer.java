package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.PrintSetting;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * Implementers supply both a raster image through getImage and an SVG through createSVG.
 */
public interface SVGProducer extends ImageProducer {
	/** 
	 * 
	 * @param embedFonts font embedding flag
	 * @param printSetting specification of page sizes etc.
	 * @param activity whether to report progress as GUI etc.
	 * @return SVG representation
	 */
	public SVGGraphics2D createSVG(boolean embedFonts, PrintSetting printSetting, Activity activity);

	public boolean enableSVG();
}
