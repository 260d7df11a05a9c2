/*
 * Presentation model for drawing one track on one chromosome. `layout` lazily creates a track
 * renderer from the track's tracklet for that chromosome and hands it to the chromosome renderer.
 * `render`, `getHeightModel` and `cleanup` all dereference that track renderer without a null
 * check, so `layout` must have run first. Only the bottom-most drawing layer is painted, with a
 * fixed light background. The height model comes from the editor model, keyed by the track
 * renderer's current session.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.model.SingleTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRendererPresentationModel;

import java.awt.Color;

public class DefaultSingleTrackChromosomeRendererPresentationModel implements SingleTrackChromosomeRendererPresentationModel {
	/**
	 * One colour is used both for the chromosome renderer's background and for the track
	 * renderer's model, so the two areas match.
	 */
	private static final Color BACKGROUND_COLOR = new Color(240, 240, 255);
	private final SingleTrackEditorModel editorModel;
	private final Chromosome chromosome;
	private final Track<?> track;
	private final TrackRendererFactory trackRendererFactory;

	private TrackRenderer trackRenderer;

	public DefaultSingleTrackChromosomeRendererPresentationModel(
		SingleTrackEditorModel editorModel,
		Chromosome chromosome,
		Track<?> track,
		TrackRendererFactory trackRendererFactory
	) {
		this.editorModel = editorModel;
		this.chromosome = chromosome;
		this.track = track;
		this.trackRendererFactory = trackRendererFactory;
	}

	public void layout(SingleTrackChromosomeRenderer renderer, double scaleX) {
		// The renderer is built on the first `layout` and reused afterwards; `scaleX` plays no
		// part.
		if (trackRenderer == null) trackRenderer = trackRendererFactory.createRenderer(track.getTracklet(chromosome));
		renderer.updateTrackRenderer(trackRenderer);
	}

	public DrawingResult render(SingleTrackChromosomeRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
		// Other layers draw nothing and still report `NORMAL`; `drawOutline`, `start` and `end`
		// are not used.
		if (DrawingLayer.isBottomMost(drawingLayer)) {
			TrackRendererPresentationModel trackPresentationModel = trackRenderer.getModel();
			trackPresentationModel.setBackgroundColor(BACKGROUND_COLOR);
			renderer.drawBackground(BACKGROUND_COLOR);
		}
		return DrawingResult.NORMAL;
	}

	public HeightModel getHeightModel() {
		// With `DefaultSingleTrackEditorModel`, a `HeightModel` request returns the side panel's
		// height model whatever session is passed.
		return editorModel.getTrackSessionViewModel(HeightModel.class, trackRenderer.getModel().getCurrentSession());
	}

	public Track<?> getTrack() {
		return track;
	}

	public void cleanup() {
		// This throws if `layout` never ran, because the track renderer is only created there.
		trackRenderer.cleanup();
	}
}
