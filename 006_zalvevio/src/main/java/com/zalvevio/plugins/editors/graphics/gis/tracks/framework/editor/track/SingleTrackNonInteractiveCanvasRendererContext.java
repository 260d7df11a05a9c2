/*
 * Identifies the single-track renderer context used for graphics export. Its ID serves as both the
 * class key and the name, and SingleTrackGraphicsExportPlugin looks the context up by this ID.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.ChromosomeNonInteractiveCanvasRendererContext;

public class SingleTrackNonInteractiveCanvasRendererContext extends ChromosomeNonInteractiveCanvasRendererContext implements SingleTrackCanvasRendererContext {
    public static final String PLUGIN_GROUP = "free";
    /**
     * Changing this value changes the key the export plugin looks up.
     */
    public static final String ID = "SingleTrackNonInteractiveCanvasRendererContext";
    private static final String NAME = ID;
    private static final double VERSION = 1.0;

    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
