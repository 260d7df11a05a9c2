package com.zalvevio.api.clc.graphics.graph;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of constants used for drawing {@link DrawingNode} components in
 * a consistent manner.
 */
final public class GraphicNodeCommons {

    private GraphicNodeCommons() {
        // Avoid instantiation.        
    }
    
    /**
     * Rendering hints enabling antialiasing on text and shapes in {@link DrawingNode}s.
     * The quality hints are set first, any desktop font hints are merged in afterwards,
     * and finally KEY_FRACTIONALMETRICS is set to VALUE_FRACTIONALMETRICS_OFF.
     *
     * @see GraphicNodeCommons#FONT_RENDERING_CONTEXT_APPROXIMATIVE
     */
    public final static Map<Object, Object> GENERAL_HINTS;
    static {
        final Map<Object, Object> tmp = new HashMap<>();
        tmp.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        tmp.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        tmp.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        tmp.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        tmp.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // merge in the font hints provided through the desktop properties, if any
        final Map<?,?> desktopHints = (Map<?,?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if(desktopHints != null) {
            // Desktop hints override the quality hints above for any shared key.
            tmp.putAll(desktopHints);
        }

        // Fractional metrics stay off regardless of the desktop hints.
        tmp.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

        // This must stay above FONT_RENDERING_CONTEXT_APPROXIMATIVE, which reads this map. Static
        // initialisers run in textual order. The map cannot be modified afterwards.
        GENERAL_HINTS = Collections.unmodifiableMap(tmp);
    };

    /**
     * A FontRenderContext without transform, using the text antialiasing and
     * fractional metrics settings of {@link #GENERAL_HINTS}.
     * 
     * @see GraphicNodeCommons#GENERAL_HINTS
     */
    public final static FontRenderContext FONT_RENDERING_CONTEXT_APPROXIMATIVE = new FontRenderContext(
            null,
            GENERAL_HINTS.get(RenderingHints.KEY_TEXT_ANTIALIASING),
            GENERAL_HINTS.get(RenderingHints.KEY_FRACTIONALMETRICS)
    );
}
