/*
 * Renderer context contract for chromosome views: it adds a factory for each tracklet's
 * action-button node, the toolkit used to draw tracks, and whether drag and drop is offered on top
 * of the general canvas context.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNodeFactory;

/**
 * Extends {@link CanvasRendererContext} with features that are specific for chromosome renderers
 */
public interface ChromosomeCanvasRendererContext extends CanvasRendererContext {

    public TrackActionButtonsNodeFactory createTrackActionButtonsNodeFactory(final Tracklet<?> tracklet);

    public TrackRenderingToolkit getTrackRenderingToolkit();

    public boolean isDragAndDropSupported();

}
