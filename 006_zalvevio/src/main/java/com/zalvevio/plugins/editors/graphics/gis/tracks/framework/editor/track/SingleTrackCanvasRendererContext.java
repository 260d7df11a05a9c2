/*
 * Marks renderer contexts for single-track canvases, adding nothing to the chromosome context it
 * extends.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.ChromosomeCanvasRendererContext;

public interface SingleTrackCanvasRendererContext extends ChromosomeCanvasRendererContext {}
