/*
 * Presentation model for a track that failed to load. It keeps the load exception and, on render,
 * passes the exception's short message to renderer.renderSessionFailure. Cleanup, layout and
 * renderingDone do nothing.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.failure;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * Presentation model for a failed track.
 * 
 */
public class FailedTrackSessionRendererPresentationModel implements TrackSessionRendererPresentationModel<FailedTrackSessionRenderer> {

	/**
	 * The exception supplies the text that render draws, through its short message.
	 */
	private final TrackDataAccessException exception;

	public FailedTrackSessionRendererPresentationModel(final Tracklet<?> tracklet, final TrackDataAccessException exception) {
		this.exception = exception;
	}

	/**
	 * Holds nothing that needs releasing.
	 */
	@Override
	public void cleanup() {
	}

	/**
	 * Nothing is laid out; the renderer draws only the failure message.
	 */
	@Override
	public void layout(final FailedTrackSessionRenderer renderer) {
	}

	@Override
	public DrawingResult render(final FailedTrackSessionRenderer renderer, final boolean drawOutline, final DrawingLayer drawingLayer, final int start, final int end) {
		// The outline flag, drawing layer and range are ignored, so every call draws the same
		// message, and the result is whatever the renderer returns.
		return renderer.renderSessionFailure(exception.getShortMessage());
	}

	/**
	 * No work is needed after rendering.
	 */
	@Override
	public void renderingDone(final FailedTrackSessionRenderer renderer) {
	}

}
