package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

/**
 * What a track session renderer shows: it lays out and draws the session data through the
 * renderer.
 *
 * @param <R> the renderer type
 */
public interface TrackSessionRendererPresentationModel<R extends TrackSessionRenderer<R>> extends Cleanupable {

    void layout(R renderer);

    /**
     * Draws the positions from start to end.
     */
    DrawingResult render(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end);

    /**
     * Called when the renderer has finished drawing.
     */
    void renderingDone(R renderer);
}
