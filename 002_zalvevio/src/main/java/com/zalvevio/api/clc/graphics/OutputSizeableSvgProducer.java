package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.print.PrintSetting;

import java.awt.Rectangle;

/**
 * A graphics producer that can report its output size before producing an image or SVG output.
 */

public interface OutputSizeableSvgProducer extends SVGProducer {
	
	/** 
	 * Gets the output size of the specified print setting as a bounding rectangle.
	 * 
	 * @param setting the PrintSetting to use for output.
	 * @return the output size as a bounding rectangle
	 */
	public Rectangle getOutputSize(PrintSetting setting); 
	
	/**
	 * The number of buffers to use when producing the output.
	 * 
	 * @return the number of buffers
	 */
	public int getBufferCount();

}
