package com.zalvevio.api.clc.graphics.framework;

import java.awt.Font;

/**
 * A DrawingNodeEnviromnent that is able to supply a default font 
 *
 */
public interface DrawingNodeEnvironmentWithFont extends DrawingNodeEnvironment {
	/**
	 * Abstract, so every implementing environment must supply a font.
	 */
	public Font getFont();
}
