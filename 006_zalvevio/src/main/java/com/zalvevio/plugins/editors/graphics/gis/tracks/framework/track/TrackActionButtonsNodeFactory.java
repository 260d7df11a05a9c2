package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

/**
 * <p>
 * TrackActionButtonsNodeFactory interface.
 * </p>
 *
 */
public interface TrackActionButtonsNodeFactory {

    /**
     * <p>
     * createRenderer.
     * </p>
     *
     * @param presentationModel a
     *                          {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.DefaultTrackRendererPresentationModel}
     *                          object.
     * @return a
     *         {@link com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackActionButtonsNode}
     *         object.
     */
    public TrackActionButtonsNode createRenderer(DefaultTrackRendererPresentationModel presentationModel);

}
