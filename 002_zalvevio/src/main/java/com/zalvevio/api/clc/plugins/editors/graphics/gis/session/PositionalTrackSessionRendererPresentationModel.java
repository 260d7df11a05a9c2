package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.graphics.BaseMouseModeHandler;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Super interface for presentation models that can render themselves from a start and end position and interact with the user as such.
 */
public interface PositionalTrackSessionRendererPresentationModel<R extends TrackSessionRenderer<R>> extends TrackSessionRendererPresentationModel<R>, BaseMouseModeHandler {
    /**
     * Unlike the other handlers, this one receives neither an event nor a position.
     */
    void handleMouseExited();
    void handleMouseMoved(MouseEvent e, int pos);
    void handleMouseClicked(MouseEvent e, int pos);
    void handleMouseWheelMoved(MouseWheelEvent e, int pos);
    void handleDrag(MouseEvent e, int pos, double dx, double dy);
}
