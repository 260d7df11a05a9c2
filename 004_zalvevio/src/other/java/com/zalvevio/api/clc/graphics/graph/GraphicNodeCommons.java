package com.zalvevio.api.clc.graphics.graph;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants that are commonly needed by all the graphic nodes in this
 * package.
 */
public final class GraphicNodeCommons {
	/**
	 * Holds only static constants and is never instantiated.
	 */
	private GraphicNodeCommons() {
	}

	/** General rendering hints to be used during painting */
	public final static Map<Object, Object> GENERAL_HINTS = new HashMap<Object, Object>();

	static { // create the general hints.
		GENERAL_HINTS.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		GENERAL_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		GENERAL_HINTS.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		GENERAL_HINTS.put(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		GENERAL_HINTS.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		// gather desktop font hints and put them
		Map<?, ?> desktopHints = (Map<?, ?>) Toolkit.getDefaultToolkit()
				.getDesktopProperty("awt.font.desktophints");
		// The property is null where the toolkit offers no desktop font hints, so the defaults
		// above stay as they are.
		if (desktopHints != null) {
			// Desktop hints come after the defaults, so they may replace the text antialiasing
			// entry; fractional metrics are still forced off afterwards.
			GENERAL_HINTS.putAll(desktopHints);
		}

		// fractional metrics off
		GENERAL_HINTS.put(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	/** A font rendering context for doing approximative text measurements */
	public final static FontRenderContext FONT_RENDERING_CONTEXT_APPROXIMATIVE = new FontRenderContext(
			null,
			GENERAL_HINTS.get(RenderingHints.KEY_TEXT_ANTIALIASING),
			GENERAL_HINTS.get(RenderingHints.KEY_FRACTIONALMETRICS));
}
