package com.zalvevio.api.clc.graphics.framework;

/**
 * The default does nothing, so repaint requests to such environments are ignored.
 */
public interface DrawingNodeEnvironmentWithRepaint extends DrawingNodeEnvironment {
	/**
	 * Request this environment to be repainted.
	 */
	public default void repaint() {}
}
