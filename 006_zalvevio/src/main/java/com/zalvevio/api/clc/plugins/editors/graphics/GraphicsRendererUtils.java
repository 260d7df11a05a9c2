/*
 * Holds the error template that the interactive factory formats with the context's class name.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

public class GraphicsRendererUtils {

	public static final String NON_EDITOR_ENVIRONMENT_MESSAGE_TEMPLATE =
            "Unable to create an interactive component in a non-editor rendering context (context was [%s])";
}
