package com.zalvevio.api.clc.plugins.editors.graphics.gis.registry;

/**
 * Bundles the three registries used for tracks: session renderers, session view models and track
 * view models.
 */
public interface TrackRenderingToolkit {

    public TrackSessionRendererRegistry getSessionRendererRegistry();

    public TrackSessionViewModelRegistry getSessionViewModelRegistry();

    public TrackViewModelRegistry getViewModelRegistry();
}
