package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;

import java.awt.Color;
import java.util.List;

/**
 * Used for rendering TrackList Chromosome Renderers by generating stamps when hovering the mouse above
 * rows and dividers.
 *
 * @see TrackListChromosomeRendererPresentationModel
 */
public interface TrackListChromosomeRenderer {
	
	/**
	 * Calling this method renders a frame colored by the given colors.
	 *
	 * @param index     the index of the track to frame
	 * @param lineColor the color of the frame line
	 * @param fillColor the color used to fill the frame
	 */
	void drawFrame(int index, Color lineColor, Color fillColor);
	
	/**
	 * Calling this method highlights the area above the given index
	 * (identifying a track separator)
	 *
	 * @param index the index of interest
	 */
	void highlightTrackSeparator(int index, Color color);
	
	/**
	 * Calling this method highlights the whole area of the track corresponding to the index.
	 *
	 * @param index the index of interest
	 */
	void highlightTrack(int index, Color color);
	
	/**
	 * Set tracks to render.
	 *
	 * @param trackRenderers The track renderers of the tracklist.
	 */
	void setTrackRenderers(List<TrackRenderer> trackRenderers);
}
