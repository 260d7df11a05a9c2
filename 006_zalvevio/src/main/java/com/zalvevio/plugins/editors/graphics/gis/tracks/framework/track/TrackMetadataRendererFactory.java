package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

/**
 * <p>
 * TrackMetadataRendererFactory interface.
 * </p>
 *
 */
public interface TrackMetadataRendererFactory {

    /**
     * <p>
     * createRenderer.
     * </p>
     *
     * @return a
     *         {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataRenderer}
     *         object.
     */
    public TrackMetadataRenderer createRenderer();

}
