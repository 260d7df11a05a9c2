/*
 * Minimal renderer context for drawing a heat map object without an editor: it supplies identity
 * values, creates no editor model and leaves mouse listeners unwrapped.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.AbstractNonInteractiveCanvasRendererContext;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessibleObject;

import javax.swing.event.MouseInputListener;

public class HeatMapNonInteractiveCanvasRendererContext
        extends AbstractNonInteractiveCanvasRendererContext<GraphicsEditorModel, HeatMapAccessibleObject> {
    /**
     * The fully qualified class name serves as both class key and display name.
     */
    private static final String CLASS_KEY =
            "com.zalvevio.main.base.graph.export.HeatMapNonInteractiveCanvasRendererContext";
    private static final String NAME = CLASS_KEY;
    private static final double VERSION = 1.0;

    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected GraphicsEditorModel createEditorModel() {
        // Returns null, so no editor model is attached to this context.
        return null;
    }

    @Override
    public MouseInputListener decorateWithAutoPan(final MouseInputListener mouseInputListener) {
        // Passes the listener through unchanged, so no auto-pan behaviour is added.
        return mouseInputListener;
    }
}
