package com.zalvevio.api.clc.graphics.framework;

/**
 * An environment that does not override isInteractive always draws non-interactively.
 */
public interface DrawingNodeEnvironmentWithIsInteractive extends DrawingNodeEnvironment {

	/**
	 * Used to determine if a DrawingNode should be drawn in interactive state. The default is false.
	 * 
	 * @return true if drawing should be drawn in interactive state
	 */
	default public boolean isInteractive() {
		return false;
	}
}
